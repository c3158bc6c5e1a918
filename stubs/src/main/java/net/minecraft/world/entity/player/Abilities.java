// Stand-in for net.minecraft.world.entity.player.Abilities (the mod's build host): a player's flight, build and invulnerability flags and speeds.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean f_35934_; // invulnerable
    public boolean f_35935_; // flying
    public boolean f_35936_; // may fly
    public boolean f_35937_; // instant build (creative)
    public boolean f_35938_ = true; // may build
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    // getFlyingSpeed
    public float m_35942_() {
        return flyingSpeed;
    }

    // setFlyingSpeed
    public void m_35943_(float speed) {
        this.flyingSpeed = speed;
    }

    // getWalkingSpeed
    public float m_35947_() {
        return walkingSpeed;
    }

    // setWalkingSpeed
    public void m_35948_(float speed) {
        this.walkingSpeed = speed;
    }

    public CompoundTag standinSave() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("invulnerable", f_35934_);
        tag.m_128379_("flying", f_35935_);
        tag.m_128379_("mayfly", f_35936_);
        tag.m_128379_("instabuild", f_35937_);
        tag.m_128379_("mayBuild", f_35938_);
        tag.m_128350_("flySpeed", flyingSpeed);
        tag.m_128350_("walkSpeed", walkingSpeed);
        return tag;
    }

    public void standinLoad(CompoundTag tag) {
        f_35934_ = tag.m_128471_("invulnerable");
        f_35935_ = tag.m_128471_("flying");
        f_35936_ = tag.m_128471_("mayfly");
        f_35937_ = tag.m_128471_("instabuild");
        // The game reads mayBuild only when the key is present and otherwise keeps true; this stub
        // reads it regardless, so a tag without the key turns building off.
        f_35938_ = tag.m_128471_("mayBuild");
        // The game reads both speeds only when flySpeed is present; this stub reads them
        // regardless, so a tag without them sets both speeds to 0.
        flyingSpeed = tag.m_128457_("flySpeed");
        walkingSpeed = tag.m_128457_("walkSpeed");
    }
}
