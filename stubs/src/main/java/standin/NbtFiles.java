// Stand-in for Minecraft's NBT file I/O (the mod's build host): saves and loads a CompoundTag in the stand-in's own simple binary format.
package standin;

import net.minecraft.nbt.*;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Format: magic int, then the root compound's payload. A compound payload is a run of
 * (type byte, UTF key, payload) ended by a 0 byte; a list payload is element type byte, int count,
 * payloads.
 */
public final class NbtFiles {
    private static final int MAGIC = 0x534E4254; // "SNBT"

    private NbtFiles() {
    }

    /** Writes the tag to path (parent folders are created; the file is replaced atomically where possible). */
    public static void write(CompoundTag tag, Path path) {
        try {
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                out.writeInt(MAGIC);
                writePayload(tag, out);
            }
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailed) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Minecraft's NbtIo passes a checked IOException on to the caller, whereas this stub
            // wraps the failure in an UncheckedIOException.
            throw new UncheckedIOException("Could not write " + path, e);
        }
    }

    /** Reads a tag written by {@link #write}; null if the file does not exist. */
    public static CompoundTag read(Path path) {
        if (!Files.exists(path)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            // Files written by Minecraft's own NbtIo begin with a tag type byte rather than this
            // magic number, so this stub rejects them, and Minecraft cannot read the files this
            // stub writes.
            if (in.readInt() != MAGIC) throw new IOException("Not a stand-in NBT file: " + path);
            return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + path, e);
        }
    }

    public static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof CompoundTag c) {
            for (String key : c.getAllKeys()) {
                Tag child = c.get(key);
                out.writeByte(child.getId());
                writeString(out, key);
                writePayload(child, out);
            }
            out.writeByte(0);
        } else if (tag instanceof ListTag l) {
            out.writeByte(l.getElementType());
            out.writeInt(l.size());
            for (Tag child : l) writePayload(child, out);
        } else if (tag instanceof StringTag s) {
            writeString(out, s.value());
        } else if (tag instanceof IntArrayTag a) {
            int[] v = a.value();
            out.writeInt(v.length);
            for (int i : v) out.writeInt(i);
        } else if (tag instanceof NumericTag n) {
            switch (n.getId()) {
                case Tag.TAG_BYTE -> out.writeByte(n.value().byteValue());
                case Tag.TAG_INT -> out.writeInt(n.value().intValue());
                case Tag.TAG_LONG -> out.writeLong(n.value().longValue());
                case Tag.TAG_FLOAT -> out.writeFloat(n.value().floatValue());
                // Every numeric id other than byte, int, long and float is stored here as an
                // 8-byte double, whereas real NBT stores a short as 2 bytes; readPayload has no
                // branch for such ids, so a tag written this way cannot be read back.
                default -> out.writeDouble(n.value().doubleValue());
            }
        } else {
            throw new IOException("Unknown tag type " + tag.getClass().getName());
        }
    }

    public static Tag readPayload(int type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (int t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = readString(in);
                    c.m_128365_(key, readPayload(t, in));
                }
                return c;
            }
            case Tag.TAG_LIST -> {
                int elementType = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(readPayload(elementType, in));
                return l;
            }
            case Tag.TAG_STRING -> {
                return new StringTag(readString(in));
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] v = new int[in.readInt()];
                for (int i = 0; i < v.length; i++) v[i] = in.readInt();
                return new IntArrayTag(v);
            }
            case Tag.TAG_BYTE -> {
                return new NumericTag(Tag.TAG_BYTE, in.readByte());
            }
            case Tag.TAG_INT -> {
                return new NumericTag(Tag.TAG_INT, in.readInt());
            }
            case Tag.TAG_LONG -> {
                return new NumericTag(Tag.TAG_LONG, in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                return new NumericTag(Tag.TAG_FLOAT, in.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                return new NumericTag(Tag.TAG_DOUBLE, in.readDouble());
            }
            default -> throw new IOException("Unknown tag type id " + type);
        }
    }

    // Strings as int length + UTF-8 bytes (DataOutput.writeUTF stops at 64 KiB).
    private static void writeString(DataOutput out, String s) throws IOException {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInput in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }
}
