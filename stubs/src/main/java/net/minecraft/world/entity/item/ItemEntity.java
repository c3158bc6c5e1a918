// Stand-in for net.minecraft.world.entity.item.ItemEntity (the mod's build host): an item stack lying in the world; it despawns when its age reaches Forge's lifespan.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public static final EntityType<ItemEntity> STANDIN_TYPE = new EntityType<>(ItemEntity::new, "Item", 0.25F, 0.25F);

    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    public int lifespan = 6000; // Forge: ticks until the item despawns

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(STANDIN_TYPE, level);
        m_7678_(x, y, z, 0.0F, 0.0F);
        this.item = stack;
    }

    // getItem
    public ItemStack m_32055_() {
        return item;
    }

    // setPickUpDelay
    public void m_32010_(int ticks) {
        this.pickupDelay = ticks;
    }

    public int standinPickupDelay() {
        return pickupDelay;
    }

    public int standinAge() {
        return age;
    }

    // getAge
    public int m_32059_() {
        return age;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Unlike the game, which never counts down a pickup delay of 32767 and never ages an item
        // whose age is -32768, this stub counts both down or up every tick, and it does no
        // movement or merging.
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        age++;
        // Unlike Forge, where an expire event lets a listener extend the lifespan, this stub posts
        // no event and discards the item as soon as its age reaches the lifespan.
        if (!m_213877_() && (age >= lifespan || item.m_41619_())) {
            m_146870_();
        }
    }

    @Override
    public CompoundTag saveStandin() {
        CompoundTag tag = super.saveStandin();
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
        tag.m_128405_("Lifespan", lifespan);
        tag.m_128365_("Item", item.standinSave());
        return tag;
    }

    @Override
    public void loadStandin(CompoundTag tag) {
        super.loadStandin(tag);
        age = tag.m_128451_("Age");
        pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128441_("Lifespan")) {
            lifespan = tag.m_128451_("Lifespan");
        }
        if (tag.m_128441_("Item")) {
            item = ItemStack.standinLoad(tag.m_128469_("Item"));
        }
    }
}
