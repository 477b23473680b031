package za.co.weldedor.neroevents.payload.debris;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

/**
 * A wreck described as a stack of character grids, one layer per Y level.
 *
 * <p>Authored JSON (one file per wreck under {@code neroevents/wrecks/}):
 * <pre>
 * {
 *   "size": [sx, sy, sz],
 *   "loot_blocks": 1,
 *   "layers": [ { "y": 0, "rows": ["PPPP", "PcCP", ... (sz rows of sx chars)] }, ... ]
 * }
 * </pre>
 * Layer {@code y} ranges from {@code -1} (the ground plane) to {@code sy - 1}. Each layer holds
 * {@code sz} rows of {@code sx} characters; an absent layer is an all-air plane. The number of
 * crate cells must equal {@code loot_blocks}.
 *
 * <p>Legend:
 * <ul>
 *   <li>{@code P} hull plating, {@code S} scorched panel, {@code C} crate facing north,
 *       {@code c} crate facing west</li>
 *   <li>{@code n} {@code e} {@code s} {@code w} bent strut facing north/east/south/west</li>
 *   <li>{@code .} empty</li>
 * </ul>
 */
public record WreckLayout(int sizeX, int sizeY, int sizeZ, int lootBlocks, List<Placement> placements) {

    public enum Kind { HULL_PLATING, SCORCHED_PANEL, BENT_STRUT, SALVAGE_CRATE }

    /** One occupied cell in the layout's own (unrotated) coordinate space. */
    public record Placement(int x, int y, int z, Kind kind, Direction facing) {
    }

    /** One authored layer of the wire form. */
    public record Layer(int y, List<String> rows) {
        static final Codec<Layer> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                        Codec.INT.fieldOf("y").forGetter(Layer::y),
                        Codec.STRING.listOf().fieldOf("rows").forGetter(Layer::rows)
                ).apply(inst, Layer::new));
    }

    /** The authored wire form. */
    public record Raw(List<Integer> size, int lootBlocks, List<Layer> layers) {
        static final Codec<Raw> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                        Codec.INT.listOf().fieldOf("size").forGetter(Raw::size),
                        Codec.INT.fieldOf("loot_blocks").forGetter(Raw::lootBlocks),
                        Layer.CODEC.listOf().fieldOf("layers").forGetter(Raw::layers)
                ).apply(inst, Raw::new));
    }

    /**
     * Decoding runs every check in fromRaw and can fail; encoding through toRaw always succeeds.
     */
    public static final Codec<WreckLayout> CODEC = Raw.CODEC.comapFlatMap(WreckLayout::fromRaw, WreckLayout::toRaw);

    /**
     * The list is copied, so later changes to the caller's list do not reach this layout and the
     * stored list cannot be modified.
     */
    public WreckLayout {
        placements = List.copyOf(placements);
    }

    /**
     * Validates in one pass and stops at the first error. Cells are kept in reading order: layer
     * order as authored, then z, then x.
     */
    static DataResult<WreckLayout> fromRaw(Raw raw) {
        if (raw.size().size() != 3) {
            return DataResult.error(() -> "size must be [x, y, z]");
        }
        int sx = raw.size().get(0);
        int sy = raw.size().get(1);
        int sz = raw.size().get(2);
        // Each axis must be between 1 and 16, so a 17-wide wreck is rejected even though it is
        // well formed.
        if (sx < 1 || sy < 1 || sz < 1 || sx > 16 || sy > 16 || sz > 16) {
            return DataResult.error(() -> "size out of range 1..16");
        }
        List<Placement> out = new ArrayList<>();
        int crates = 0;
        // Layers with the same y are not merged. Each one adds its own cells, and its crates count
        // toward loot_blocks again.
        for (Layer layer : raw.layers()) {
            int y = layer.y();
            // The floor layer may sit at -1 (the ground cell); nothing may sink through it.
            if (y < -1 || y > sy - 1) {
                return DataResult.error(() -> "layer y " + y + " outside -1.." + (sy - 1));
            }
            if (layer.rows().size() != sz) {
                return DataResult.error(() -> "layer y " + y + " has " + layer.rows().size()
                        + " rows, expected " + sz);
            }
            // The row index is z and the character index within a row is x, so
            // rows.get(0).charAt(0) is cell (0, y, 0).
            for (int z = 0; z < sz; z++) {
                String row = layer.rows().get(z);
                if (row.length() != sx) {
                    final int zz = z;
                    return DataResult.error(() -> "layer y " + y + " row " + zz + " is "
                            + row.length() + " cells, expected " + sx);
                }
                for (int x = 0; x < sx; x++) {
                    char c = row.charAt(x);
                    // Empty cells produce no placement, so placements lists only occupied cells.
                    if (c == '.') {
                        continue;
                    }
                    Optional<Placement> cell = cell(c, x, y, z);
                    if (cell.isEmpty()) {
                        return DataResult.error(() -> "unknown cell '" + c + "'");
                    }
                    if (cell.get().kind() == Kind.SALVAGE_CRATE) {
                        crates++;
                    }
                    out.add(cell.get());
                }
            }
        }
        // Checked after every layer is read, so a crate count mismatch is reported only when the
        // grid itself is valid.
        if (crates != raw.lootBlocks()) {
            int found = crates;
            return DataResult.error(() -> "loot_blocks " + raw.lootBlocks()
                    + " but " + found + " crate cell(s)");
        }
        // Stores the counted crates; the check above has already shown this equals
        // raw.lootBlocks().
        return DataResult.success(new WreckLayout(sx, sy, sz, crates, out));
    }

    /**
     * Returns empty for any character outside the legend, and fromRaw turns that into a decode
     * error.
     */
    private static Optional<Placement> cell(char c, int x, int y, int z) {
        return switch (c) {
            case 'P' -> Optional.of(new Placement(x, y, z, Kind.HULL_PLATING, Direction.NORTH));
            case 'S' -> Optional.of(new Placement(x, y, z, Kind.SCORCHED_PANEL, Direction.NORTH));
            // 'c' is the west-facing crate variant.
            case 'C' -> Optional.of(new Placement(x, y, z, Kind.SALVAGE_CRATE, Direction.NORTH));
            case 'c' -> Optional.of(new Placement(x, y, z, Kind.SALVAGE_CRATE, Direction.WEST));
            case 'n' -> Optional.of(new Placement(x, y, z, Kind.BENT_STRUT, Direction.NORTH));
            case 'e' -> Optional.of(new Placement(x, y, z, Kind.BENT_STRUT, Direction.EAST));
            case 's' -> Optional.of(new Placement(x, y, z, Kind.BENT_STRUT, Direction.SOUTH));
            case 'w' -> Optional.of(new Placement(x, y, z, Kind.BENT_STRUT, Direction.WEST));
            default -> Optional.empty();
        };
    }

    /**
     * Rebuilds the wire form from placements. A decoded layout never has a cell below -1, so the
     * loop starts at 0, or at -1 when the ground plane holds a cell.
     */
    Raw toRaw() {
        // With no placements this is 0, and only the all-air layers 0..sizeY-1 are written.
        int minY = placements.stream().mapToInt(Placement::y).min().orElse(0);
        List<Layer> layers = new ArrayList<>();
        for (int y = Math.min(0, minY); y < sizeY; y++) {
            // A plane is written when anything sits on it, or unconditionally at or above y 0.
            char[][] grid = new char[sizeZ][sizeX];
            for (char[] row : grid) {
                Arrays.fill(row, '.');
            }
            boolean any = false;
            for (Placement p : placements) {
                if (p.y() == y) {
                    grid[p.z()][p.x()] = letter(p);
                    any = true;
                }
            }
            if (any || y >= 0) {
                List<String> rows = new ArrayList<>();
                for (char[] row : grid) {
                    rows.add(new String(row));
                }
                layers.add(new Layer(y, rows));
            }
        }
        return new Raw(List.of(sizeX, sizeY, sizeZ), lootBlocks, layers);
    }

    /**
     * Inverse of cell(). A crate facing WEST is written as 'c'; any other crate facing is written
     * as 'C'.
     */
    private static char letter(Placement p) {
        return switch (p.kind()) {
            case HULL_PLATING -> 'P';
            case SCORCHED_PANEL -> 'S';
            case SALVAGE_CRATE -> p.facing() == Direction.WEST ? 'c' : 'C';
            case BENT_STRUT -> switch (p.facing()) {
                case EAST -> 'e';
                case SOUTH -> 's';
                case WEST -> 'w';
                default -> 'n';
            };
        };
    }

    /** Rotates the whole wreck about the Y axis in clockwise quarter turns. */
    public WreckLayout rotate(Rotation rotation) {
        // Counter-clockwise 90 is done as three clockwise quarter turns.
        int steps = switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
        };
        WreckLayout out = this;
        for (int i = 0; i < steps; i++) {
            out = out.clockwise();
        }
        return out;
    }

    private WreckLayout clockwise() {
        List<Placement> turned = new ArrayList<>(placements.size());
        for (Placement p : placements) {
            // One quarter-turn clockwise (viewed from above), mapping grid (x, z) inside the
            // swapped (sz, sx) box. Facings turn with the block.
            turned.add(new Placement(sizeZ - 1 - p.z(), p.y(), p.x(), p.kind(), p.facing().getClockWise()));
        }
        // The box swaps its X and Z extents. Example: sizeX 4, sizeZ 2, cell (3, y, 0) becomes
        // (2-1-0, y, 3) = (1, y, 3) in a 2-wide, 4-deep box.
        return new WreckLayout(sizeZ, sizeY, sizeX, lootBlocks, turned);
    }

    /** The number of crate cells in this wreck. */
    public long crateCells() {
        // Counted from the cells, not read from lootBlocks. Rotation keeps every cell, so the
        // count stays the same.
        return placements.stream().filter(p -> p.kind() == Kind.SALVAGE_CRATE).count();
    }
}
