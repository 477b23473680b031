// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.map.MapAreaStyle (not served here): fill and outline colours of an area.
package za.co.weldedor.nerolandcore.map;

public record MapAreaStyle(int fillArgb, int strokeArgb) {
    public static MapAreaStyle of(int fillArgb, int strokeArgb) {
        return new MapAreaStyle(fillArgb, strokeArgb);
    }
}
