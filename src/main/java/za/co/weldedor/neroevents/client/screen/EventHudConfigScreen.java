/*
 * Lays out a centred panel of toggle, scale and reset buttons around a scaled miniature of the
 * game window, in which the three HUD elements are drawn as boxes at the positions the shared
 * HudSettings computes. A mouse press hit-tests those boxes and starts a drag, mouseDragged keeps
 * the box inside the miniature, and mouseReleased turns the drop point back into
 * miniature-relative coordinates for HudSettings.dropAt. Every change, whether a button, a drop,
 * an arrow nudge or a reset, goes through changed(), which saves, replaces the footer feedback and
 * refreshes the button labels. The geometry methods depend on leftPos and topPos, so they only
 * give sensible results after init has run.
 */
package za.co.weldedor.neroevents.client.screen;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.client.ConsoleLayout;
import za.co.weldedor.neroevents.client.EventColours;
import za.co.weldedor.neroevents.client.EventsClient;
import za.co.weldedor.neroevents.client.HudSettings;
import za.co.weldedor.neroevents.client.widget.EventButton;
import za.co.weldedor.neroevents.client.hud.EventHud;
import za.co.weldedor.neroevents.client.widget.Feedback;
import za.co.weldedor.neroevents.client.widget.Hull;
import za.co.weldedor.neroevents.client.widget.WidgetText;

/**
 * Place three elements with a miniature of the screen: drag one near an anchor to snap it, or
 * drag it free to put it anywhere. The arrow keys move the selected element, one unit a tap and
 * ten with shift.
 */
public class EventHudConfigScreen extends Screen {
	@Nullable
	private final Screen parent;

	/**
	 * Keyed by toggle so refresh can relabel each button from the current settings; rebuilt on
	 * every init.
	 */
	private final Map<HudSettings.Toggle, EventButton> toggles = new EnumMap<>(HudSettings.Toggle.class);
	private final EventButton[] scales = new EventButton[HudSettings.SCALES.length];

	/**
	 * Top-left corner of the panel; every button box, the miniature area and the anchor label are
	 * offsets from this point.
	 */
	private int leftPos;
	private int topPos;

	/** Footer message: the hint until a change reports whether it was saved. */
	@Nullable
	private Feedback feedback;

	// Null when nothing is being dragged.
	@Nullable
	private HudSettings.Element dragging;
	/**
	 * Starts on the pill so the arrow keys work before anything has been clicked; a click that
	 * hits a box replaces it.
	 */
	@Nullable
	private HudSettings.Element selected = HudSettings.Element.PILL;
	/**
	 * Top-left corner of the dragged box in GUI coordinates, clamped in mouseDragged and read by
	 * elementRect, drawMiniature and mouseReleased.
	 */
	private double dragX;
	private double dragY;

	/** Where the grab landed on the element, so it does not jump under the cursor. */
	private double grabDx;
	private double grabDy;

	/**
	 * The parent is restored in onClose and may be null.
	 */
	public EventHudConfigScreen(@Nullable Screen parent) {
		super(Component.translatable("hud.neroevents.config.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// Integer division floors, so an odd leftover pixel goes to the right or bottom margin.
		this.leftPos = (this.width - ConsoleLayout.HUD_PANEL_W) / 2;
		this.topPos = (this.height - ConsoleLayout.HUD_PANEL_H) / 2;
		// Without this, buttons from an earlier init would stay in the map and refresh would keep
		// relabelling them.
		this.toggles.clear();

		HudSettings.Toggle[] all = HudSettings.Toggle.values();
		for (int i = 0; i < all.length; i++) {
			HudSettings.Toggle toggle = all[i];
			ConsoleLayout.Box box = ConsoleLayout.toggle(i);
			EventButton button = addRenderableWidget(EventButton.of(this.leftPos + box.x0(), this.topPos + box.y0(),
					box.width(), box.height(), Component.empty(), b -> flip(toggle)));
			button.setIntent(false);
			button.setHelp(Component.translatable(toggle.nameKey() + ".help"));
			this.toggles.put(toggle, button);
		}

		for (int i = 0; i < this.scales.length; i++) {
			// Copied into a local so the lambda captures a fixed index rather than the loop
			// variable.
			int index = i;
			ConsoleLayout.Box box = ConsoleLayout.scaleButton(i);
			this.scales[i] = addRenderableWidget(EventButton.of(this.leftPos + box.x0(), this.topPos + box.y0(),
					box.width(), box.height(),
					Component.translatable("hud.neroevents.config.scale." + i), b -> setScale(index)));
			this.scales[i].setIntent(false);
			this.scales[i].setHelp(Component.translatable("hud.neroevents.config.scale.help"));
		}

		ConsoleLayout.Box reset = ConsoleLayout.resetButton();
		EventButton resetButton = addRenderableWidget(EventButton.of(this.leftPos + reset.x0(), this.topPos + reset.y0(),
				reset.width(), reset.height(), Component.translatable("hud.neroevents.config.reset"), b -> reset()));
		resetButton.setIntent(false);
		resetButton.setHelp(Component.translatable("hud.neroevents.config.reset.help"));

		// Only seeded once, so a re-init keeps the last result shown.
		if (this.feedback == null) {
			this.feedback = Feedback.hint(Component.translatable("hud.neroevents.config.hint",
					EventsClient.dismissKeyName()));
		}
		// Makes labels and selection states match the stored settings before the first frame.
		refresh();
	}

	private HudSettings settings() {
		return EventsClient.hudSettings();
	}

	private void refresh() {
		HudSettings s = settings();
		for (var entry : this.toggles.entrySet()) {
			boolean on = s.on(entry.getKey());
			entry.getValue().setMessage(Component.translatable("hud.neroevents.config.toggle",
					Component.translatable(entry.getKey().nameKey()),
					Component.translatable(on ? "hud.neroevents.config.on" : "hud.neroevents.config.off")));
			entry.getValue().setSelected(on);
		}
		for (int i = 0; i < this.scales.length; i++) {
			if (this.scales[i] != null) {
				// Only the button whose index equals the current scale index is marked selected.
				this.scales[i].setSelected(s.scaleIndex() == i);
			}
		}
	}

	// Saved on every change; the outcome is shown in the footer.
	private void changed() {
		// The in-memory settings are already changed at this point; a failed save only changes the
		// footer to the deny message.
		boolean ok = EventsClient.saveHudSettings();
		this.feedback = ok
				? Feedback.ok(Component.translatable("hud.neroevents.config.saved"))
				: Feedback.deny(Component.translatable("hud.neroevents.config.not_saved"));
		refresh();
	}

	private void flip(HudSettings.Toggle toggle) {
		settings().set(toggle, !settings().on(toggle));
		changed();
	}

	private void setScale(int index) {
		settings().setScaleIndex(index);
		changed();
	}

	private void reset() {
		settings().reset();
		changed();
	}

	@Override
	public void onClose() {
		// Hands control back to whatever screen opened this one, which may be none.
		EventsClient.setScreen(this.parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/** Screen width in GUI units, never zero. */
	private int screenW() {
		// Guards the divisions in mini and elementSize against a zero-sized window.
		return Math.max(1, this.width);
	}

	private int screenH() {
		return Math.max(1, this.height);
	}

	/**
	 * The miniature of the screen, scaled to fit {@link ConsoleLayout#MINIATURE} and centred in it.
	 *
	 * @return {@code int[]{x, y, w, h}}
	 */
	private int[] mini() {
		ConsoleLayout.Box area = ConsoleLayout.MINIATURE;
		// Fits the window's aspect into the area: for a 160x90 area and a 400x300 window the scale
		// is min(0.4, 0.3) = 0.3, giving 120x90 with the x offset (160 - 120) / 2 = 20.
		double scale = Math.min((double) area.width() / screenW(), (double) area.height() / screenH());
		// The 16 px floor keeps the miniature usable on a tiny window, even if it then spills past
		// the area.
		int w = Math.max(16, (int) Math.round(screenW() * scale));
		int h = Math.max(16, (int) Math.round(screenH() * scale));
		int x = this.leftPos + area.x0() + (area.width() - w) / 2;
		int y = this.topPos + area.y0() + (area.height() - h) / 2;
		return new int[] {x, y, w, h};
	}

	private int[] elementSize(HudSettings.Element element, int miniW) {
		// Miniature pixels per screen unit times the HUD scale: with miniW 120, a 400 wide window
		// and scale 1.0 this is 0.3, so a 100 wide element draws 30 px wide; the floors of 8 and 4
		// keep tiny boxes clickable.
		double s = (double) miniW / screenW() * settings().scale();
		// Sizes of the rendered elements at scale 1.
		int[] real = switch (element) {
			case PILL -> new int[] {EventHud.PILL_W, EventHud.PILL_H};
			case BANNER -> new int[] {EventHud.BANNER_W, EventHud.BANNER_H};
			case OBJECTIVES -> new int[] {EventHud.OBJECTIVE_W, 36};
		};
		return new int[] {Math.max(8, (int) Math.round(real[0] * s)), Math.max(4, (int) Math.round(real[1] * s))};
	}

	/**
	 * @return {@code int[]{x, y, w, h}}, where objectives stacked against the pill read where they
	 *     actually render rather than where they sit.
	 */
	private int[] elementRect(HudSettings.Element element) {
		int[] m = mini();
		int[] size = elementSize(element, m[2]);

		// While dragging, the element follows the cursor exactly.
		if (element == this.dragging) {
			return new int[] {(int) Math.round(this.dragX), (int) Math.round(this.dragY), size[0], size[1]};
		}

		HudSettings s = settings();
		// HudSettings returns offsets inside the miniature from its size and the element's size,
		// so adding the miniature origin gives GUI coordinates.
		int x = m[0] + s.x(element, m[2], size[0]);
		int y = m[1] + s.y(element, m[3], size[1]);

		if (element == HudSettings.Element.OBJECTIVES && this.dragging != HudSettings.Element.PILL
				&& s.sharesSpot(HudSettings.Element.OBJECTIVES, HudSettings.Element.PILL)) {
			int[] pill = elementSize(HudSettings.Element.PILL, m[2]);
			int pillY = m[1] + s.y(HudSettings.Element.PILL, m[3], pill[1]);
			// Leaves a 1 px gap from the pill, for example a pill at y 40 with height 6 puts the
			// objectives at y 47 when it stacks down.
			y = s.anchor(HudSettings.Element.PILL).stacksDown() ? pillY + pill[1] + 1 : pillY - size[1] - 1;
		}
		return new int[] {x, y, size[0], size[1]};
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mx = event.x();
		double my = event.y();
		// Hit-tested in reverse draw order, so the one on top is the one that moves.
		for (HudSettings.Element element : new HudSettings.Element[] {
				HudSettings.Element.OBJECTIVES, HudSettings.Element.PILL, HudSettings.Element.BANNER}) {
			int[] r = elementRect(element);
			if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
				this.dragging = element;
				this.selected = element;
				// Remembering the grab offset and starting dragX/dragY at the box's own corner
				// stops the box from jumping when the drag begins.
				this.grabDx = mx - r[0];
				this.grabDy = my - r[1];
				this.dragX = r[0];
				this.dragY = r[1];
				return true;
			}
		}
		// A miss on every box lets the buttons receive the click.
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		if (this.dragging != null) {
			int[] m = mini();
			// Only the top-left corner is clamped, to at most 2 px short of the far edge, so a box
			// can overhang right or bottom but never vanish; with a miniature at x 20 and width
			// 120, a cursor at 200 with grabDx 5 clamps to 138.
			this.dragX = Math.max(m[0], Math.min(m[0] + m[2] - 2, event.x() - this.grabDx));
			this.dragY = Math.max(m[1], Math.min(m[1] + m[3] - 2, event.y() - this.grabDy));
			return true;
		}
		return super.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		HudSettings.Element element = this.dragging;
		if (element != null) {
			int[] m = mini();
			int[] size = elementSize(element, m[2]);
			// Cleared before the save so elementRect, which changed() and the next frame rely on,
			// reads the stored position rather than the drag position.
			this.dragging = null;
			// Passes the corner relative to the miniature, both sizes and the snap radius so
			// HudSettings can decide between an anchor and a free spot.
			settings().dropAt(element, this.dragX - m[0], this.dragY - m[1], size[0], size[1],
					m[2], m[3], ConsoleLayout.SNAP_RADIUS);
			changed();
			return true;
		}
		return super.mouseReleased(event);
	}

	/**
	 * Arrows move the selected element while nothing is being dragged, in screen units: one per
	 * press, ten with shift.
	 */
	private boolean nudgeSelected(KeyEvent event) {
		HudSettings.Element element = this.selected;
		if (element == null || this.dragging != null) {
			return false;
		}
		int step = event.hasShiftDown() ? 10 : 1;
		// Left is checked before right and up before down, so a key event gives at most one step
		// per axis.
		int px = event.isLeft() ? -step : event.isRight() ? step : 0;
		int py = event.isUp() ? -step : event.isDown() ? step : 0;
		if (px == 0 && py == 0) {
			return false;
		}
		// Takes the real window size, since the steps are in screen units rather than miniature
		// pixels.
		settings().nudge(element, px, py, screenW(), screenH());
		changed();
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Arrow keys nudge first; anything else goes to the screen as usual.
		return nudgeSelected(event) || super.keyPressed(event);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The body goes first so the widgets drawn by super appear on top of the panel.
		drawBody(graphics, mouseX, mouseY);
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	private void drawBody(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		int x = this.leftPos;
		int y = this.topPos;
		int w = ConsoleLayout.HUD_PANEL_W;
		int h = ConsoleLayout.HUD_PANEL_H;
		Hull.panel(graphics, x, y, w, h);
		WidgetText.drawFitted(graphics, this.font, this.title, x + 8, y + 6,
				w - 16, EventColours.TITLE);
		WidgetText.drawFitted(graphics, this.font,
				Component.translatable("hud.neroevents.config.subtitle"),
				x + 8, y + 17, w - 16,
				EventColours.SUBTLE);
		Hull.footer(graphics, this.font, x, y, w, h, ConsoleLayout.FOOTER_H, this.feedback);
		drawMiniature(graphics, mouseX, mouseY);
	}

	private void drawMiniature(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		ConsoleLayout.Box area = ConsoleLayout.MINIATURE;
		graphics.fill(this.leftPos + area.x0(), this.topPos + area.y0(), this.leftPos + area.x1(), this.topPos + area.y1(),
				EventColours.TROUGH);

		int[] m = mini();
		// Drawn one pixel outside the miniature so the border does not cover its edge pixels.
		graphics.outline(m[0] - 1, m[1] - 1, m[2] + 2, m[3] + 2, EventColours.EDGE);

		// While dragging, the anchor the element would snap to is highlighted.
		HudSettings.Anchor magnet = null;
		HudSettings.Element element = this.dragging;
		if (element != null) {
			int[] size = elementSize(element, m[2]);
			// Uses the box centre relative to the miniature and the same snap radius given to
			// dropAt to pick the anchor to highlight.
			magnet = HudSettings.Anchor.within(this.dragX + size[0] / 2.0 - m[0],
					this.dragY + size[1] / 2.0 - m[1], m[2], m[3], ConsoleLayout.SNAP_RADIUS).orElse(null);
		}
		for (HudSettings.Anchor anchor : HudSettings.Anchor.values()) {
			// Clamped to the last pixel so anchors on the right or bottom edge stay inside the
			// miniature.
			int ax = m[0] + Math.min(m[2] - 1, anchor.pointX(m[2]));
			int ay = m[1] + Math.min(m[3] - 1, anchor.pointY(m[3]));
			int colour = anchor == magnet ? 0xFFD6ECFF : 0xFF5F8FAD;
			// The magnet anchor draws as a 5 px square (radius 2) and the others as 3 px squares
			// (radius 1).
			int r = anchor == magnet ? 2 : 1;
			graphics.fill(ax - r, ay - r, ax + r + 1, ay + r + 1, colour);
		}

		// Drawn in the reverse of the hit-test order, so the box painted last is the one a click
		// picks.
		for (HudSettings.Element e : new HudSettings.Element[] {
				HudSettings.Element.BANNER, HudSettings.Element.PILL, HudSettings.Element.OBJECTIVES}) {
			int[] r = elementRect(e);
			boolean on = switch (e) {
				case PILL -> settings().on(HudSettings.Toggle.COUNTDOWN);
				case BANNER -> settings().on(HudSettings.Toggle.BANNER);
				case OBJECTIVES -> settings().on(HudSettings.Toggle.OBJECTIVES);
			};
			// An element whose toggle is off is drawn as a dim translucent box; the pill follows
			// the countdown toggle.
			graphics.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], on ? EventColours.HUD_BODY : 0x60000000);
			graphics.outline(r[0], r[1], r[2], r[3], e == this.selected ? 0xFFD6ECFF : EventColours.EDGE);
			// Accent strip along the left edge.
			graphics.fill(r[0], r[1], r[0] + 1, r[1] + r[3], EventColours.opaque(0xFF9A3C));

			boolean hover = mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3];
			// No tooltip while dragging, so it does not follow the box around.
			if (hover && this.dragging == null) {
				List<FormattedCharSequence> tip = this.font.split(
						Component.translatable("hud.neroevents.config.drag", Component.translatable(e.nameKey())), 200);
				graphics.setTooltipForNextFrame(this.font, tip, mouseX, mouseY);
			}
		}

		HudSettings.Element interest = this.selected;
		if (interest != null) {
			// Uses the free wording when the element has no anchor, otherwise names the anchor it
			// is attached to.
			Component anchor = Component.translatable(settings().isFree(interest)
					? "hud.neroevents.config.anchor_name.free"
					: "hud.neroevents.config.anchor_name",
					Component.translatable(interest.nameKey()),
					Component.translatable(settings().anchor(interest).nameKey()));
			WidgetText.drawCentredFitted(graphics, this.font, anchor,
					this.leftPos + area.x0() + area.width() / 2, this.topPos + ConsoleLayout.ANCHOR_NAME_Y,
					area.width() + 8, EventColours.TITLE);
		}
	}
}
