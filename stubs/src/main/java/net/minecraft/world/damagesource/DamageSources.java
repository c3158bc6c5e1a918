// Stand-in for net.minecraft.world.damagesource.DamageSources (the mod's build host): makes the damage sources the mod asks for.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSources {
    // genericKill: ignores invulnerability
    public DamageSource m_287172_() {
        return new DamageSource("genericKill", null, null, true);
    }

    // playerAttack
    public DamageSource m_269075_(net.minecraft.world.entity.player.Player player) {
        return new DamageSource("player", player, player);
    }

    // explosion(direct, causing)
    public DamageSource m_269036_(Entity direct, Entity causing) {
        return new DamageSource(causing != null && direct != null ? "explosion.player" : "explosion", direct, causing);
    }
}
