// Stand-in for net.minecraft.world.entity.player.Inventory (the mod's build host): a player's 36 main slots, 4 armour slots and offhand slot, and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_)); // main slots (0-8 hotbar)
    public final List<ItemStack> f_35975_ = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_)); // armour, feet first
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_)); // offhand
    public int f_35977_; // selected hotbar slot
    public final Player f_35978_;
    public int standinChanges; // how many times setChanged was called

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    // getSelected
    public ItemStack m_36056_() {
        // Minecraft gives the empty stack when the selected slot is outside the hotbar (0-8); this
        // stub reads any main slot and throws past 35.
        return f_35974_.get(f_35977_);
    }

    // add: moves the stack into the selected slot if empty, else the first empty main slot (the
    // given stack is left empty); false when there is no empty slot. No merging with equal stacks.
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        int slot = f_35974_.get(f_35977_).m_41619_() ? f_35977_ : -1;
        for (int i = 0; i < f_35974_.size() && slot < 0; i++) {
            if (f_35974_.get(i).m_41619_()) {
                slot = i;
            }
        }
        if (slot < 0) {
            return false;
        }
        f_35974_.set(slot, stack.m_41777_());
        stack.m_41774_(stack.m_41613_());
        m_6596_();
        return true;
    }

    // Every non-empty stack, taken out of the inventory (the death drops).
    public List<ItemStack> standinTakeAll() {
        List<ItemStack> taken = new ArrayList<>();
        for (List<ItemStack> list : List.of(f_35974_, f_35975_, f_35976_)) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).m_41619_()) {
                    taken.add(list.get(i));
                    list.set(i, ItemStack.f_41583_);
                }
            }
        }
        return taken;
    }

    // Container numbering: 0-35 main, 36-39 armour, 40 offhand.
    private List<ItemStack> listFor(int slot) {
        return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_;
    }

    private int indexFor(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override
    public int m_6643_() {
        return 41;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return listFor(slot).get(indexFor(slot));
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        listFor(slot).set(indexFor(slot), stack);
    }

    @Override
    public void m_6596_() {
        standinChanges++;
    }
}
