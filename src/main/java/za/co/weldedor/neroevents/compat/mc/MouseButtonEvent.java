package za.co.weldedor.neroevents.compat.mc;

/**
 * Mouse-button event carrying the cursor coordinates and the button.
 */
public record MouseButtonEvent(double x, double y, int button) {
}
