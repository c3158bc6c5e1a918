// Stand-in for cursedfate.procedures.AbilityTicks4Procedure (the mod's build host): the held-ability tick; the stand-in's does nothing.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AbilityTicks4Procedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
    }
}
