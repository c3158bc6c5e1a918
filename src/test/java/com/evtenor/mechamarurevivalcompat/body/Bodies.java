package com.evtenor.mechamarurevivalcompat.body;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.config.AdminConfigValues;
import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;
import com.evtenor.mechamarurevivalcompat.mixin.MechaAbiltiesProcedureMixin;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.SelectPuppetPacket;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModItems;
import cursedfate.network.CursedfateModVariables;

import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Test support for the body tests: placing a puppet and transferring into it, settings, sent packets. */
final class Bodies {
    private Bodies() {
    }

    /** The player places a puppet with the target mod's item on a stone block at pos; returns it. */
    static UltimateMechamaruEntity place(Game game, ServerPlayer player, BlockPos pos) {
        Game.useOnTop(player, new ItemStack(CursedfateModItems.MECHAMARU_ITEM.get()), game.floor(player, pos));
        return player.m_284548_().m_6443_(UltimateMechamaruEntity.class, new AABB(pos).m_82400_(1.0D), p -> true).get(0);
    }

    /**
     * The player places a puppet at pos, casts Transfer (the injector at the head of
     * MechaAbiltiesProcedure.execute) and picks that puppet on the monitor; returns the parked body.
     */
    static PlayerCloneEntity enterPuppet(Game game, ServerPlayer player, BlockPos pos) {
        UltimateMechamaruEntity puppet = place(game, player, pos);
        // Past the world's first ticks (a carry toggle counts as just made before game time 4).
        game.tick(5);
        CursedfateModVariables.PlayerVariables vars = Game.vars(player);
        vars.AbilityToCast = 44.0D;
        vars.AbilityNumHeld = 1.0D;
        vars.AbilityNum1 = 44.0D;
        Injector.call(MechaAbiltiesProcedureMixin.class, "mechamaruRevivalCompat$transferWithoutOverlap", null,
                player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, new CallbackInfo("execute", true));
        NetworkHandler.getChannel().sendToServer(new SelectPuppetPacket(puppet.m_20149_()));
        assertTrue(vars.InMechamaruForm);
        return (PlayerCloneEntity) player.m_284548_().m_8791_(UUID.fromString(vars.MechamaruPlayeCloneUUID));
    }

    /** Changes one server setting (a component of AdminConfigValues) through the config's apply. */
    static void setting(MinecraftServer server, String name, Object value) {
        MechamaruServerConfig config = MechamaruServerConfig.get(server);
        RecordComponent[] components = AdminConfigValues.class.getRecordComponents();
        Object[] args = new Object[components.length];
        Class<?>[] types = new Class<?>[components.length];
        try {
            for (int i = 0; i < components.length; i++) {
                types[i] = components[i].getType();
                args[i] = components[i].getName().equals(name) ? value : components[i].getAccessor().invoke(config.values());
            }
            config.apply(AdminConfigValues.class.getDeclaredConstructor(types).newInstance(args));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static <T> List<T> sent(ServerPlayer player, Class<T> type) {
        return player.f_8906_.f_9742_.standinSent.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** A private field of a packet. */
    static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
