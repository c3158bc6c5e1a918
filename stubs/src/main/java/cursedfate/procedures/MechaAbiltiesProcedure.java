// Stand-in for cursedfate.procedures.MechaAbiltiesProcedure (the mod's build host): the instant Mechamaru abilities; the stand-in's do nothing.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class MechaAbiltiesProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
    }
}
