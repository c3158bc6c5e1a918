// Stand-in for cursedfate.entity.UltimateMechamaruEntity (the mod's build host): the puppet, a tamable living entity with the members it inherits.
package cursedfate.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class UltimateMechamaruEntity extends TamableAnimal {
    public UltimateMechamaruEntity(EntityType<? extends UltimateMechamaruEntity> type, Level level) {
        super(type, level);
    }
}
