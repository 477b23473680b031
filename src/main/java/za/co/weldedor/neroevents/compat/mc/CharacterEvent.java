package za.co.weldedor.neroevents.compat.mc;

/**
 * Typed-character event: the character's codepoint and the active key modifiers.
 */
public record CharacterEvent(int codepoint, int modifiers) {
}
