// Stand-in for cursedfate.procedures.ReturnPlayerClashingProcedure (the mod's build host): whether the entity is in a domain clash; never, in the stand-in.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ReturnPlayerClashingProcedure {
    public static boolean execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        return false;
    }
}
