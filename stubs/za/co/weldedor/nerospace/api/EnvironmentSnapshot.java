// Stand-in for nerospace's za.co.weldedor.nerospace.api.EnvironmentSnapshot (not served here): the environment read at a position.
package za.co.weldedor.nerospace.api;

public record EnvironmentSnapshot(boolean loaded, Atmosphere atmosphere) {
    public enum Atmosphere { PRESSURIZED, BREATHABLE, VACUUM }
}
