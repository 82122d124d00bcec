// Stand-in for Minecraft's CompoundTag (host: Minecraft), only what vmodplus and its example call.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A typed key-value map; a getter for a missing key gives the type's empty value.
 */
public class CompoundTag extends Tag {

    /**
     * Sorted keys here; Minecraft keeps them in a HashMap.
     */
    private final Map<String, Tag> tags = new TreeMap<>();

    public CompoundTag() {
        super(TAG_COMPOUND, null);
    }

    /** contains: the key holds a value of that type id. */
    public boolean m_128425_(String key, int type) {
        // Type 99 matches nothing here; Minecraft treats it as any numeric type.
        Tag t = tags.get(key);
        return t != null && t.type == type;
    }

    public Tag m_128423_(String key) { return tags.get(key); }

    public int m_128451_(String key) { return number(key).intValue(); }

    public void m_128405_(String key, int value) { tags.put(key, new Tag(TAG_INT, value)); }

    public long m_128454_(String key) { return number(key).longValue(); }

    public void m_128356_(String key, long value) { tags.put(key, new Tag(TAG_LONG, value)); }

    public double m_128459_(String key) { return number(key).doubleValue(); }

    public void m_128347_(String key, double value) { tags.put(key, new Tag(TAG_DOUBLE, value)); }

    public byte[] m_128463_(String key) {
        return m_128425_(key, TAG_BYTE_ARRAY) ? (byte[]) tags.get(key).value : new byte[0];
    }

    public void m_128382_(String key, byte[] value) { tags.put(key, new Tag(TAG_BYTE_ARRAY, value)); }

    public CompoundTag m_128469_(String key) {
        return m_128425_(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag();
    }

    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); }

    public void m_128473_(String key) { tags.remove(key); }

    public boolean m_128456_() { return tags.isEmpty(); }

    public Set<String> m_128431_() { return tags.keySet(); }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    /**
     * Merges other into this: a compound under a key both hold is merged key by key, any other
     * value of other replaces this one's.
     */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag theirs && tags.get(e.getKey()) instanceof CompoundTag ours) {
                ours.m_128391_(theirs);
            } else {
                tags.put(e.getKey(), e.getValue().m_6426_());
            }
        }
        return this;
    }

    /** A numeric value of any type, as numbers are read whatever type they were written as. */
    private Number number(String key) {
        Tag t = tags.get(key);
        return t != null && t.value instanceof Number n ? n : 0;
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
