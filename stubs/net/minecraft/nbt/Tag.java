// Stand-in for Minecraft's NBT Tag (host: Minecraft), only what vmodplus calls.
package net.minecraft.nbt;

/**
 * One NBT value with its type id; {@link CompoundTag} is the keyed kind.
 */
public class Tag {

    public static final int TAG_INT = 3;
    public static final int TAG_LONG = 4;
    public static final int TAG_DOUBLE = 6;
    public static final int TAG_BYTE_ARRAY = 7;
    public static final int TAG_COMPOUND = 10;

    final int type;
    final Object value;

    Tag(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    /** A deep copy. */
    public Tag m_6426_() {
        return new Tag(type, value instanceof byte[] bytes ? bytes.clone() : value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
