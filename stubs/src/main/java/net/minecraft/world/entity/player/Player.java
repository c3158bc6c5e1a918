// Stand-in for net.minecraft.world.entity.player.Player (the mod's build host): game profile, inventory, menus, abilities, food, permission level, messages kept for reading, forced pose, player tick events and death drops.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
    public static final EntityType<Player> STANDIN_TYPE = new EntityType<>((type, level) -> null, "Player", 0.6F, 1.8F);

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final AbstractContainerMenu f_36095_; // the player's own inventory menu
    public AbstractContainerMenu f_36096_; // the open menu (the inventory menu when none is open)
    private Pose forcedPose;

    // Stand-in: the permission level (0 = none, 2 = may run op commands, 4 = owner); the server may give op.
    public int standinPermissionLevel;
    // Stand-in: every message the player was told (chat and action bar), in order, so tests can read them.
    public final List<Component> standinMessages = new ArrayList<>();
    // Stand-in: the subset of standinMessages that went to the action bar.
    public final List<Component> standinActionBar = new ArrayList<>();

    protected Player(Level level, GameProfile profile) {
        super(STANDIN_TYPE, level);
        this.gameProfile = profile;
        m_20084_(profile.getId());
        AbstractContainerMenu menu = new AbstractContainerMenu(0) {
        };
        for (int i = 0; i < inventory.m_6643_(); i++) {
            menu.f_38839_.add(new Slot(inventory, i, 0, 0));
        }
        this.f_36095_ = menu;
        this.f_36096_ = menu;
    }

    // getGameProfile
    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    // getInventory
    public Inventory m_150109_() {
        return inventory;
    }

    // getAbilities
    public Abilities m_150110_() {
        return abilities;
    }

    // onUpdateAbilities: would resend the abilities to the client
    public void m_6885_() {
    }

    // getFoodData
    public FoodData m_36324_() {
        return foodData;
    }

    // hasPermissions(level)
    public boolean m_20310_(int level) {
        return standinPermissionLevel >= level;
    }

    // The player's game mode; a plain player is in survival (ServerPlayer keeps the real one).
    protected GameType standinGameType() {
        return GameType.SURVIVAL;
    }

    // isCreative
    public boolean m_7500_() {
        return standinGameType() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return standinGameType() == GameType.SPECTATOR;
    }

    // ---- messages ----
    // displayClientMessage(message, actionBar)
    public void m_5661_(Component message, boolean actionBar) {
        standinMessages.add(message);
        if (actionBar) {
            standinActionBar.add(message);
        }
    }

    // sendSystemMessage (chat)
    public void m_213846_(Component message) {
        m_5661_(message, false);
    }

    // ---- pose ----
    // Forge: a pose that overrides the computed one until set back to null
    public void setForcedPose(Pose pose) {
        this.forcedPose = pose;
    }

    public Pose getForcedPose() {
        return forcedPose;
    }

    @Override
    public Pose m_20089_() {
        return forcedPose != null ? forcedPose : super.m_20089_();
    }

    // getViewYRot(partialTick): the view yaw between last tick's and this tick's
    public float m_5675_(float partialTick) {
        return f_19859_ + (m_146908_() - f_19859_) * partialTick;
    }

    @Override
    public float m_20192_() {
        // Fixed for every pose, unlike Minecraft, where a player's eyes sit lower when crouching,
        // swimming or sleeping.
        return 1.62F;
    }

    // ---- equipment lives in the inventory ----
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.standinIndex());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.standinIndex(), stack);
        }
    }

    // drop(stack, includeThrowerName): throws the stack as an item entity at eye height; null for an empty stack
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) {
            return null;
        }
        // includeThrowerName is ignored here and the item gets no motion, while Minecraft records
        // the thrower when asked and throws the item forward with a little random spread.
        ItemEntity item = new ItemEntity(level, m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        item.m_32010_(40);
        if (level != null && !level.m_5776_()) {
            level.m_7967_(item);
        }
        return item;
    }

    // ---- damage and death ----
    // Invulnerable abilities (creative, spectator) block damage that does not bypass invulnerability.
    @Override
    public boolean m_6673_(DamageSource source) {
        return super.m_6673_(source) || abilities.f_35934_ && !source.standinBypassesInvulnerability();
    }

    // A dead player drops the whole inventory.
    @Override
    protected List<ItemStack> standinDeathDrops() {
        // Always everything, unlike Minecraft, which keeps the inventory when the keepInventory
        // game rule is on.
        return inventory.standinTakeAll();
    }

    // A dead player stays in its level (dead, health 0) until the server respawns it.
    @Override
    protected void standinAfterDeath() {
    }

    // ---- ticking ----
    // tick: PlayerTickEvent START, the living tick, PlayerTickEvent END
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    // ---- save / load ----
    @Override
    public CompoundTag saveStandin() {
        CompoundTag tag = super.saveStandin();
        tag.m_128365_("abilities", abilities.standinSave());
        tag.m_128365_("food", foodData.standinSave());
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        return tag;
    }

    @Override
    public void loadStandin(CompoundTag tag) {
        super.loadStandin(tag);
        if (tag.m_128441_("abilities")) {
            abilities.standinLoad(tag.m_128469_("abilities"));
        }
        if (tag.m_128441_("food")) {
            foodData.standinLoad(tag.m_128469_("food"));
        }
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
    }
}
