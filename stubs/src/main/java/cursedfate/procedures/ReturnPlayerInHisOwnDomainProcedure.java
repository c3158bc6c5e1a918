// Stand-in for cursedfate.procedures.ReturnPlayerInHisOwnDomainProcedure (the mod's build host): whether the entity is inside its own domain; never, in the stand-in.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ReturnPlayerInHisOwnDomainProcedure {
    public static boolean execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        return false;
    }
}
