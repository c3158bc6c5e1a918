// Stand-in for cursedfate.procedures.AbilityCooldownSetProcedure (the mod's build host): puts the held ability slot on cooldown.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AbilityCooldownSetProcedure {
    // Sets the cooldown of the slot in AbilityNumHeld (1 to 22) to the given amount, unless the
    // world has NoCooldown, and syncs the variables.
    public static void execute(LevelAccessor world, Entity entity, double cooldown) {
        if (entity == null || CursedfateModVariables.MapVariables.get(world).NoCooldown) {
            return;
        }
        entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            int slot = (int) cap.AbilityNumHeld;
            if (slot < 1 || slot > 22) {
                return;
            }
            try {
                CursedfateModVariables.PlayerVariables.class.getField("abilitycooldown" + slot).setDouble(cap, cooldown);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            cap.syncPlayerVariables(entity);
        });
    }
}
