// Stand-in for cursedfate.procedures.AbilityReturnDescrisionProcedure (the mod's build host): a line of the held ability's description; the stand-in knows no descriptions.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;

public class AbilityReturnDescrisionProcedure {
    public static String execute(Entity entity, double returntextline) {
        return "";
    }
}
