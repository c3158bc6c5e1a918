// Stand-in for net.minecraft.sounds.SoundEvents (the mod's build host): the built-in sounds the mod plays (nothing plays; each is named after its field; the ones the mod reads with value() are holders).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * Each sound here is an unregistered SoundEvent located at minecraft:sound_ plus its field name,
 * unlike the game, which registers every one under its own sound id; the Holder fields wrap theirs
 * in direct holders.
 */
public class SoundEvents {
    public static final SoundEvent f_11672_ = make("f_11672_");
    public static final SoundEvent f_11736_ = make("f_11736_");
    public static final SoundEvent f_11738_ = make("f_11738_");
    public static final SoundEvent f_11739_ = make("f_11739_");
    public static final SoundEvent f_11767_ = make("f_11767_");
    public static final SoundEvent f_11852_ = make("f_11852_");
    public static final SoundEvent f_11860_ = make("f_11860_");
    public static final SoundEvent f_11913_ = make("f_11913_");
    public static final SoundEvent f_12009_ = make("f_12009_");
    public static final SoundEvent f_12011_ = make("f_12011_");
    public static final SoundEvent f_12012_ = make("f_12012_");
    public static final SoundEvent f_12019_ = make("f_12019_");
    public static final SoundEvent f_12089_ = make("f_12089_");
    public static final SoundEvent f_12090_ = make("f_12090_");
    public static final Holder<SoundEvent> f_12208_ = Holder.m_205709_(make("f_12208_"));
    public static final Holder<SoundEvent> f_12209_ = Holder.m_205709_(make("f_12209_"));
    public static final Holder<SoundEvent> f_12216_ = Holder.m_205709_(make("f_12216_"));
    public static final SoundEvent f_12311_ = make("f_12311_");
    public static final SoundEvent f_12376_ = make("f_12376_");
    public static final Holder<SoundEvent> f_12377_ = Holder.m_205709_(make("f_12377_"));
    public static final SoundEvent f_12471_ = make("f_12471_");
    public static final Holder<SoundEvent> f_12490_ = Holder.m_205709_(make("f_12490_"));
    public static final SoundEvent f_12516_ = make("f_12516_");
    public static final SoundEvent f_12520_ = make("f_12520_");
    public static final SoundEvent f_12563_ = make("f_12563_");
    public static final SoundEvent f_144119_ = make("f_144119_");
    public static final SoundEvent f_144243_ = make("f_144243_");
    public static final SoundEvent f_215772_ = make("f_215772_");
    public static final SoundEvent f_276532_ = make("f_276532_");

    private static SoundEvent make(String field) {
        return new SoundEvent(new ResourceLocation("minecraft", "sound_" + field));
    }
}
