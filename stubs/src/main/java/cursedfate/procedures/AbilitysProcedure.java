// Stand-in for cursedfate.procedures.AbilitysProcedure (the mod's build host): only its message helper, which tells the player a plain chat line.
package cursedfate.procedures;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class AbilitysProcedure {
    public static void sendMessage(Entity entity, String message) {
        if (entity instanceof Player player) {
            player.m_5661_(Component.m_237113_(message), false);
        }
    }
}
