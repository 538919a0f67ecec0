// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** The array tags (byte[], int[], long[]). */
public final class ArrayTag implements Tag {
    private final byte id;
    private final Object array;

    public ArrayTag(byte id, Object array) {
        this.id = id;
        this.array = array;
    }

    public Object array() {
        return array;
    }

    @Override
    public Tag m_6426_() {
        return switch (id) {
            case TAG_BYTE_ARRAY -> new ArrayTag(id, ((byte[]) array).clone());
            case TAG_INT_ARRAY -> new ArrayTag(id, ((int[]) array).clone());
            default -> new ArrayTag(id, ((long[]) array).clone());
        };
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public String m_7916_() {
        // This prints Java list text such as [1, 2] for every kind of array, whereas the game's
        // getAsString writes tag syntax with a type prefix and suffixes, such as [B;1B,2B] for a
        // byte array.
        return switch (id) {
            case TAG_BYTE_ARRAY -> Arrays.toString((byte[]) array);
            case TAG_INT_ARRAY -> Arrays.toString((int[]) array);
            default -> Arrays.toString((long[]) array);
        };
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE_ARRAY -> {
                byte[] a = (byte[]) array;
                out.writeInt(a.length);
                out.write(a);
            }
            case TAG_INT_ARRAY -> {
                int[] a = (int[]) array;
                out.writeInt(a.length);
                for (int v : a) out.writeInt(v);
            }
            default -> {
                long[] a = (long[]) array;
                out.writeInt(a.length);
                for (long v : a) out.writeLong(v);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayTag t && t.id == id && Arrays.deepEquals(new Object[] {array}, new Object[] {t.array});
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {array});
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
