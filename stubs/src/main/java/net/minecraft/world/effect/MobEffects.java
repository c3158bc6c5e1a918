// Stand-in for net.minecraft.world.effect.MobEffects (the mod's build host): the vanilla effects the mod names.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19597_ = new MobEffect(); // slowness
    public static final MobEffect f_19609_ = new MobEffect(); // invisibility
    public static final MobEffect f_19613_ = new MobEffect(); // weakness
    public static final MobEffect f_19606_ = new MobEffect(); // resistance
}
