// Stand-in for net.minecraft.world.effect.MobEffectInstance (the mod's build host): an effect with duration and amplifier, saved to and loaded from NBT.
package net.minecraft.world.effect;

import net.minecraft.nbt.CompoundTag;

/**
 * Keeps an effect's duration, amplifier and display flags and saves them under Id, Amplifier,
 * Duration, Ambient, ShowParticles and ShowIcon, with Id being the effect's creation-order number,
 * not its registry id. A stronger update simply overwrites this instance, unlike the game, which
 * keeps the weaker, longer-lasting effect hidden and brings it back afterwards.
 */
public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    // getEffect
    public MobEffect m_19544_() {
        return effect;
    }

    // getDuration
    public int m_19557_() {
        return duration;
    }

    // getAmplifier
    public int m_19564_() {
        return amplifier;
    }

    // update: a stronger, or equally strong and longer, instance of the same effect replaces this one's values
    public boolean m_19558_(MobEffectInstance other) {
        if (other.effect != effect) {
            return false;
        }
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && other.duration > duration) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient || other.visible != visible || other.showIcon != showIcon) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    // One tick passes; false once the effect has run out.
    public boolean standinTick() {
        if (duration > 0) {
            duration--;
        }
        return duration > 0;
    }

    // save
    public CompoundTag m_19555_(CompoundTag tag) {
        tag.m_128405_("Id", effect.standinId());
        tag.m_128405_("Amplifier", amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }

    // load: null when the tag names no known effect
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        if (!tag.m_128441_("Id")) {
            return null;
        }
        MobEffect effect = MobEffect.standinById(tag.m_128451_("Id"));
        if (effect == null) {
            return null;
        }
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128451_("Amplifier"),
                tag.m_128471_("Ambient"), tag.m_128471_("ShowParticles"), tag.m_128471_("ShowIcon"));
    }

    @Override
    public String toString() {
        return "MobEffectInstance[" + effect.standinId() + " x" + (amplifier + 1) + ", " + duration + " ticks]";
    }
}
