// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu (the mod's build host): an open menu's slots and the stack on the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>(); // slots
    public final int f_38840_; // container id
    private ItemStack carried = ItemStack.f_41583_;
    public int standinBroadcasts; // how many times the menu was sent to the client

    protected AbstractContainerMenu(int containerId) {
        this.f_38840_ = containerId;
    }

    // addSlot
    protected Slot m_38897_(Slot slot) {
        // Minecraft's addSlot also gives the slot its index in the menu; this stub does not.
        f_38839_.add(slot);
        return slot;
    }

    // getCarried
    public ItemStack m_142621_() {
        return carried;
    }

    // setCarried
    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    // broadcastChanges: would resend changed slots to the client; counted here
    public void m_38946_() {
        standinBroadcasts++;
    }
}
