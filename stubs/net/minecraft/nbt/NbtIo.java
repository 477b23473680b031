// Stand-in for Minecraft's net.minecraft.nbt.NbtIo (the host is not served here): writes a CompoundTag to a gzip file of its own simple binary layout and reads it back.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int BYTE = 1, INT = 3, LONG = 4, DOUBLE = 6, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    private NbtIo() {
    }

    /**
     * The output is gzipped, while the game's NbtIo.write stores plain NBT and gzips only in
     * writeCompressed.
     */
    public static void write(CompoundTag tag, Path path) throws IOException {
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            writeTag(out, tag);
        }
    }

    public static CompoundTag read(Path path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            if (readTag(in) instanceof CompoundTag c) {
                return c;
            }
            throw new IOException("Root tag is not a compound: " + path);
        }
    }

    private static void writeTag(DataOutputStream out, Tag tag) throws IOException {
        if (tag instanceof ByteTag t) {
            out.writeByte(BYTE);
            out.writeByte(t.value());
        } else if (tag instanceof IntTag t) {
            out.writeByte(INT);
            out.writeInt(t.value());
        } else if (tag instanceof LongTag t) {
            out.writeByte(LONG);
            out.writeLong(t.value());
        } else if (tag instanceof DoubleTag t) {
            out.writeByte(DOUBLE);
            out.writeDouble(t.value());
        } else if (tag instanceof StringTag t) {
            out.writeByte(STRING);
            writeString(out, t.value());
        } else if (tag instanceof ListTag t) {
            out.writeByte(LIST);
            out.writeInt(t.size());
            for (Tag e : t) {
                writeTag(out, e);
            }
        } else if (tag instanceof CompoundTag t) {
            // Each compound entry is preceded by a true byte and the compound ends with a false
            // byte, where standard NBT ends it with a zero end tag. Lists carry no element type,
            // and the root carries no name, so these files do not match the game's NBT layout.
            out.writeByte(COMPOUND);
            for (Map.Entry<String, Tag> e : t.tags.entrySet()) {
                out.writeBoolean(true);
                writeString(out, e.getKey());
                writeTag(out, e.getValue());
            }
            out.writeBoolean(false);
        } else if (tag instanceof IntArrayTag t) {
            out.writeByte(INT_ARRAY);
            out.writeInt(t.value().length);
            for (int v : t.value()) {
                out.writeInt(v);
            }
        } else if (tag instanceof LongArrayTag t) {
            out.writeByte(LONG_ARRAY);
            out.writeInt(t.value().length);
            for (long v : t.value()) {
                out.writeLong(v);
            }
        } else {
            throw new IOException("Cannot write tag " + tag);
        }
    }

    private static Tag readTag(DataInputStream in) throws IOException {
        int type = in.readByte();
        switch (type) {
            case BYTE: return new ByteTag(in.readByte());
            case INT: return new IntTag(in.readInt());
            case LONG: return new LongTag(in.readLong());
            case DOUBLE: return new DoubleTag(in.readDouble());
            case STRING: return new StringTag(readString(in));
            case LIST: {
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) {
                    list.add(readTag(in));
                }
                return list;
            }
            case COMPOUND: {
                CompoundTag tag = new CompoundTag();
                while (in.readBoolean()) {
                    String key = readString(in);
                    tag.tags.put(key, readTag(in));
                }
                return tag;
            }
            case INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return new IntArrayTag(a);
            }
            case LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return new LongArrayTag(a);
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }

    /**
     * Strings are an int byte count followed by standard UTF-8, not the two-byte count and
     * modified UTF-8 that the game's NBT uses.
     */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
