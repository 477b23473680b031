/*
 * A horizontal row of Tab widgets, placed left to right with no gaps. The bar owns the selected
 * index, and every inner Tab reads it to decide its highlight. A click, or the selection key, on
 * an active tab that is not already selected passes that tab's index to onSelect. It does not
 * change the selection itself, so the caller must call select() for the highlight to move.
 */
package za.co.weldedor.neroevents.client.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import za.co.weldedor.neroevents.client.EventColours;

/**
 * The tab switcher: a row of selectable views of which one is selected.
 */
public final class TabBar {
	public static final int TAB_HEIGHT = 14;

	private final List<Tab> tabs = new ArrayList<>();
	private final IntConsumer onSelect;
	/**
	 * The selected index starts at 0, is changed only by select(), and is not range-checked.
	 */
	private int selected;

	public TabBar(int x, int y, int[] widths, List<Component> labels, List<Component> tooltips, IntConsumer onSelect) {
		this.onSelect = onSelect;
		int tx = x;
		for (int i = 0; i < labels.size(); i++) {
			// When widths is shorter than labels, the last width is reused: widths {40, 30} with
			// three labels gives 40, 30, 30.
			int w = widths[Math.min(i, widths.length - 1)];
			Tab tab = new Tab(tx, y, w, i, labels.get(i));
			tab.setIntent(false);
			// tooltips may be shorter than labels, and tabs past its end get no help text.
			if (i < tooltips.size()) {
				tab.setHelp(tooltips.get(i));
			}
			tabs.add(tab);
			tx += w;
		}
	}

	/** The tabs, read-only, for the screen to register as children. */
	public List<? extends EventWidget> widgets() {
		return Collections.unmodifiableList(tabs);
	}

	/** Show {@code index} as the selected tab without firing the click handler. */
	public void select(int index) {
		selected = index;
	}

	public int selected() {
		return selected;
	}

	public void setVisible(int index, boolean visible) {
		// An index outside the tab range is ignored.
		if (index >= 0 && index < tabs.size()) {
			tabs.get(index).visible = visible;
		}
	}

	private final class Tab extends EventWidget {
		private final int index;

		Tab(int x, int y, int w, int index, Component label) {
			super(x, y, w, TAB_HEIGHT, label);
			this.index = index;
		}

		private void press() {
			// An inactive tab, or a press on the tab that is already selected, does nothing.
			if (active && index != selected) {
				onSelect.accept(index);
			}
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			press();
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			// A hidden tab does not take the key. Any active, visible tab plays the click sound
			// and consumes the key, even when press() then does nothing because the tab is already
			// selected.
			if (active && visible && event.isSelection()) {
				playDownSound(Minecraft.getInstance().getSoundManager());
				press();
				return true;
			}
			return false;
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
			int x = getX();
			int y = getY();
			int w = getWidth();
			int h = getHeight();
			boolean isSelected = index == selected;
			boolean hot = hot();

			if (hot && !isSelected) {
				g.fill(x, y, x + w, y + h, EventColours.BUTTON_HOVER);
			}
			// The text colour follows this priority: disabled text when the tab is inactive,
			// otherwise TITLE when the tab is selected or hot, otherwise SUBTLE.
			int text = !active ? EventColours.DISABLED_TEXT : isSelected || hot ? EventColours.TITLE : EventColours.SUBTLE;
			WidgetText.drawCentredFitted(g, Minecraft.getInstance().font, getMessage(), x + w / 2, y + 3, w - 2, text);

			if (isSelected) {
				// The selected tab gets a 2-pixel underline along its bottom edge, inset 3 pixels
				// from each side.
				g.fill(x + 3, y + h - 2, x + w - 3, y + h, 0xFFD6ECFF);
			}
		}
	}
}
