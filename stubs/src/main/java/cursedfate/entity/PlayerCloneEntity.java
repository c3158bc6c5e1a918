// Stand-in for cursedfate.entity.PlayerCloneEntity (the mod's build host): the player's parked body, a tamable living entity with the members it inherits.
package cursedfate.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class PlayerCloneEntity extends TamableAnimal {
    public PlayerCloneEntity(EntityType<? extends PlayerCloneEntity> type, Level level) {
        super(type, level);
    }
}
