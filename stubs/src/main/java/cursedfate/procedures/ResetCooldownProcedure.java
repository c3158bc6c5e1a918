// Stand-in for cursedfate.procedures.ResetCooldownProcedure (the mod's build host): a command body that clears the ability cooldowns of the entity named by its "name" argument.
package cursedfate.procedures;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import cursedfate.network.CursedfateModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;

public class ResetCooldownProcedure {
    public static void execute(CommandContext<CommandSourceStack> arguments) {
        Entity entity;
        try {
            entity = EntityArgument.m_91452_(arguments, "name");
        } catch (CommandSyntaxException e) {
            return;
        }
        entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            try {
                for (int slot = 1; slot <= 22; slot++) {
                    CursedfateModVariables.PlayerVariables.class.getField("abilitycooldown" + slot).setDouble(cap, 0.0);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            cap.syncPlayerVariables(entity);
        });
    }
}
