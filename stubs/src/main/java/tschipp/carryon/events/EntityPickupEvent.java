// Stand-in for tschipp.carryon.events.EntityPickupEvent (the mod's build host): posted when a player is about to pick up an entity with Carry On; canceling stops the pickup.
package tschipp.carryon.events;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class EntityPickupEvent extends Event {
    public final ServerPlayer player;
    public final Entity target;

    public EntityPickupEvent(ServerPlayer player, Entity target) {
        this.player = player;
        this.target = target;
    }
}
