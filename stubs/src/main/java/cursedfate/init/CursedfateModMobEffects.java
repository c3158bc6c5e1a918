// Stand-in for cursedfate.init.CursedfateModMobEffects (the mod's build host): the target mod's mob effects the compat applies or checks, registered into ForgeRegistries.MOB_EFFECTS; they have no effect of their own here.
package cursedfate.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class CursedfateModMobEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "cursedfate");

    public static final RegistryObject<MobEffect> ABILITY_DISABLE = REGISTRY.register("ability_disable", MobEffect::new);
    public static final RegistryObject<MobEffect> CHROMATIC_ABERRATION = REGISTRY.register("chromatic_aberration", MobEffect::new);
    public static final RegistryObject<MobEffect> CUTSCENE = REGISTRY.register("cutscene", MobEffect::new);
    public static final RegistryObject<MobEffect> GRAYSCALE = REGISTRY.register("grayscale", MobEffect::new);
    public static final RegistryObject<MobEffect> IMPACT_FRAME = REGISTRY.register("impact_frame", MobEffect::new);
    public static final RegistryObject<MobEffect> IN_VEIL = REGISTRY.register("in_veil", MobEffect::new);
    public static final RegistryObject<MobEffect> LAPSE_BLUE_FADE = REGISTRY.register("lapse_blue_fade", MobEffect::new);
    public static final RegistryObject<MobEffect> MECHAMARU_SWITCH_COOLDOWN = REGISTRY.register("mechamaru_switch_cooldown", MobEffect::new);
    public static final RegistryObject<MobEffect> MOVEMENT_STUN = REGISTRY.register("movement_stun", MobEffect::new);
    public static final RegistryObject<MobEffect> NO_FALL_DAMAGE = REGISTRY.register("no_fall_damage", MobEffect::new);
    public static final RegistryObject<MobEffect> RED_DARK_SKY = REGISTRY.register("red_dark_sky", MobEffect::new);
    public static final RegistryObject<MobEffect> SHAKE_HEAVY = REGISTRY.register("shake_heavy", MobEffect::new);
    public static final RegistryObject<MobEffect> SHAKE_LIGHT = REGISTRY.register("shake_light", MobEffect::new);
    public static final RegistryObject<MobEffect> STOP_CURSED_ENERGY_REGEN = REGISTRY.register("stop_cursed_energy_regen", MobEffect::new);
}
