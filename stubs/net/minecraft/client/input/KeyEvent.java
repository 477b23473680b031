// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent (the host is not served here): only the members this
// mod calls. Key codes are SDL3 scancodes, as the game's input layer uses (H = 11, J = 13).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int ENTER = 40, ESCAPE = 41, BACKSPACE = 42, TAB = 43, SPACE = 44,
            RIGHT = 79, LEFT = 80, DOWN = 81, UP = 82, KP_ENTER = 88;
    public static final int MOD_SHIFT = 1;

    public boolean isSelection() {
        return key == ENTER || key == SPACE || key == KP_ENTER;
    }

    public boolean isEscape() {
        return key == ESCAPE;
    }

    public boolean isCycleFocus() {
        return key == TAB;
    }

    public boolean isLeft() {
        return key == LEFT;
    }

    public boolean isRight() {
        return key == RIGHT;
    }

    public boolean isUp() {
        return key == UP;
    }

    public boolean isDown() {
        return key == DOWN;
    }

    public boolean hasShiftDown() {
        return (modifiers & MOD_SHIFT) != 0;
    }
}
