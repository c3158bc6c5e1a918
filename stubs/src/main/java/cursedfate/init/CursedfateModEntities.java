// Stand-in for cursedfate.init.CursedfateModEntities (the mod's build host): the target mod's two entity types, registered into ForgeRegistries.ENTITY_TYPES.
package cursedfate.init;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class CursedfateModEntities {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "cursedfate");

    public static final RegistryObject<EntityType<UltimateMechamaruEntity>> ULTIMATE_MECHAMARU = REGISTRY.register("ultimate_mechamaru",
            () -> new EntityType<>(UltimateMechamaruEntity::new, "cursedfate:ultimate_mechamaru", 0.6F, 1.8F));

    public static final RegistryObject<EntityType<PlayerCloneEntity>> PLAYER_CLONE = REGISTRY.register("player_clone",
            () -> new EntityType<>(PlayerCloneEntity::new, "cursedfate:player_clone", 0.6F, 1.8F));
}
