// Stand-in for net.minecraft.nbt.Tag (the mod's build host): the common type of all NBT values.
package net.minecraft.nbt;

public interface Tag {
    // Type ids, as the mod passes them to contains(key, type) / getList(key, type).
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    /** contains(key, TAG_ANY_NUMERIC) matches every numeric tag. */
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    /** Deep copy. */
    Tag m_6426_();
}
