// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage (the host is not served here): saved data kept under <world>/data/<namespace>/<path>.dat as NBT.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Works on the calling thread; the game's saveAndJoin writes on background I/O and waits.
 */
public class DimensionDataStorage {
    private final Path dataDir;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataDir, HolderLookup.Provider registries) { this.dataDir = dataDir; }

    private Path file(SavedDataType<?> type) {
        return dataDir.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    /** The cached data, else the file decoded with the type's codec, else a fresh one; an unreadable file throws. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T have = (T) cache.get(type);
        if (have != null) return have;
        Path file = file(type);
        T data;
        if (Files.exists(file)) {
            try {
                // A bad file throws here; the game logs it and starts from fresh data.
                Tag tag = NbtIo.read(file).get("data");
                if (tag == null) throw new IllegalStateException("no data in " + file);
                data = type.codec().parse(NbtOps.INSTANCE, tag).result()
                        .orElseThrow(() -> new IllegalStateException("could not decode " + file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            data = type.constructor().get();
        }
        cache.put(type, data);
        return data;
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) { cache.put(type, data); }

    /** Writes every dirty entry and clears its flag. */
    @SuppressWarnings("unchecked")
    public void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (!data.isDirty()) return;
            Tag tag = ((SavedDataType<SavedData>) type).codec().encodeStart(NbtOps.INSTANCE, data).result()
                    .orElseThrow(() -> new IllegalStateException("could not encode " + type.id()));
            // Writes no DataVersion next to data, unlike the game.
            CompoundTag root = new CompoundTag();
            root.put("data", tag);
            try {
                Files.createDirectories(file(type).getParent());
                NbtIo.write(root, file(type));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }
}
