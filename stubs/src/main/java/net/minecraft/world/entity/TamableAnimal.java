// Stand-in for net.minecraft.world.entity.TamableAnimal (the mod's build host): a mob with an owner (by UUID), tame and sitting flags.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Mob {
    private UUID ownerUUID;
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    // getOwnerUUID
    public UUID m_21805_() {
        return ownerUUID;
    }

    // setOwnerUUID
    public void m_21816_(UUID owner) {
        this.ownerUUID = owner;
    }

    // isTame
    public boolean m_21824_() {
        return tame;
    }

    // setTame
    public void m_7105_(boolean tame) {
        this.tame = tame;
    }

    // tame(player): tamed and owned by that player
    public void m_21828_(Player player) {
        m_7105_(true);
        m_21816_(player.m_20148_());
    }

    // getOwner: the owner as a living entity, looked up by UUID among the online players (any
    // level), else in this entity's level; null when not found
    public LivingEntity m_269323_() {
        if (ownerUUID == null) {
            return null;
        }
        // Minecraft looks only in this entity's level, so an owner in another dimension gives null
        // there but not here.
        if (m_20194_() != null) {
            ServerPlayer player = m_20194_().m_6846_().m_11259_(ownerUUID);
            if (player != null) {
                return player;
            }
        }
        if (level != null) {
            for (Player player : level.m_6907_()) {
                if (ownerUUID.equals(player.m_20148_())) {
                    return player;
                }
            }
        }
        return null;
    }

    // setOrderedToSit
    public void m_21839_(boolean sit) {
        this.orderedToSit = sit;
    }

    // isOrderedToSit
    public boolean m_21827_() {
        return orderedToSit;
    }

    // setInSittingPose
    public void m_21837_(boolean sitting) {
        this.inSittingPose = sitting;
    }

    // isInSittingPose
    public boolean m_21825_() {
        return inSittingPose;
    }

    @Override
    public CompoundTag saveStandin() {
        CompoundTag tag = super.saveStandin();
        if (ownerUUID != null) {
            tag.m_128362_("Owner", ownerUUID);
        }
        tag.m_128379_("Tame", tame);
        tag.m_128379_("Sitting", orderedToSit);
        return tag;
    }

    @Override
    public void loadStandin(CompoundTag tag) {
        super.loadStandin(tag);
        ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        tame = tag.m_128471_("Tame");
        orderedToSit = tag.m_128471_("Sitting");
        inSittingPose = orderedToSit;
    }
}
