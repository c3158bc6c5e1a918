// Stand-in for net.minecraft.world.damagesource.DamageSource (the mod's build host): what hurt an entity (message id, causing and direct entity).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;
    /**
     * The game reads this from damage type tags; here it is a flag.
     */
    private final boolean bypassesInvulnerability;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity, boolean bypassesInvulnerability) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.bypassesInvulnerability = bypassesInvulnerability;
    }

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this(msgId, directEntity, causingEntity, false);
    }

    // getMsgId
    public String m_19385_() {
        return msgId;
    }

    // getEntity: the entity responsible (e.g. the shooter)
    public Entity m_7639_() {
        return causingEntity;
    }

    // getDirectEntity: the entity that made contact (e.g. the arrow)
    public Entity m_7640_() {
        return directEntity;
    }

    // True for kills that ignore invulnerability (generic kill, /kill).
    public boolean standinBypassesInvulnerability() {
        return bypassesInvulnerability;
    }

    @Override
    public String toString() {
        return "DamageSource(" + msgId + ")";
    }
}
