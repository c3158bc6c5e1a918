// Stand-in for net.minecraft.nbt.ListTag (the mod's build host): an ordered list of tags that all share one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    /** Type id of the elements; 0 while the list is empty. */
    public byte getElementType() {
        return items.isEmpty() ? 0 : items.get(0).getId();
    }

    private void checkType(Tag tag) {
        if (tag == null) throw new NullPointerException("ListTag cannot hold null");
        byte type = getElementType();
        if (type != 0 && type != tag.getId())
            throw new UnsupportedOperationException("Tag of type " + tag.getId() + " added to a list of type " + type);
    }

    @Override
    public Tag get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, Tag tag) {
        checkType(tag);
        items.add(index, tag);
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (items.size() > 1) checkType(tag);
        return items.set(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return items.remove(index);
    }

    /** getCompound(index): the compound at index, or a new empty one if out of range or not a compound. */
    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    /** getString(index): the string at index, or "" if out of range or not a string. */
    public String m_128778_(int index) {
        if (index >= 0 && index < items.size() && items.get(index) instanceof StringTag s) return s.value();
        return "";
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : items) copy.items.add(t.m_6426_());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && l.items.equals(items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
