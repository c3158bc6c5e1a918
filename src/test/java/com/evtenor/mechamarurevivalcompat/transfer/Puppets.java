package com.evtenor.mechamarurevivalcompat.transfer;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.config.AdminConfigValues;
import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;
import com.evtenor.mechamarurevivalcompat.mixin.MechaAbiltiesProcedureMixin;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModItems;
import cursedfate.network.CursedfateModVariables;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Test support for the transfer tests: placing puppets, casting Transfer, settings, sent packets. */
final class Puppets {
    private Puppets() {
    }

    /** The player places a puppet with the target mod's item on a stone block at pos; returns it. */
    static UltimateMechamaruEntity place(Game game, ServerPlayer player, BlockPos pos) {
        Game.useOnTop(player, new ItemStack(CursedfateModItems.MECHAMARU_ITEM.get()), game.floor(player, pos));
        return player.m_284548_().m_6443_(UltimateMechamaruEntity.class, new AABB(pos).m_82400_(1.0D), p -> true).get(0);
    }

    /** The player holds Transfer (ability 44) in slot 1, off cooldown, as while casting it. */
    static void ready(ServerPlayer player) {
        CursedfateModVariables.PlayerVariables vars = Game.vars(player);
        vars.AbilityToCast = 44.0D;
        vars.AbilityNumHeld = 1.0D;
        vars.AbilityNum1 = 44.0D;
        vars.abilitycooldown1 = 0.0D;
    }

    /** Casts Transfer: the mixin's injector at the head of MechaAbiltiesProcedure.execute, as Mixin calls it. */
    static CallbackInfo cast(ServerPlayer player) {
        ready(player);
        CallbackInfo ci = new CallbackInfo("execute", true);
        try {
            Method injector = MechaAbiltiesProcedureMixin.class.getDeclaredMethod("mechamaruRevivalCompat$transferWithoutOverlap",
                    LevelAccessor.class, double.class, double.class, double.class, Entity.class, CallbackInfo.class);
            injector.setAccessible(true);
            injector.invoke(null, player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ci);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return ci;
    }

    /** Changes one server setting (a component of AdminConfigValues) through the config's apply. */
    static void setting(MinecraftServer server, String name, Object value) {
        MechamaruServerConfig config = MechamaruServerConfig.get(server);
        AdminConfigValues values = config.values();
        RecordComponent[] components = AdminConfigValues.class.getRecordComponents();
        Object[] args = new Object[components.length];
        Class<?>[] types = new Class<?>[components.length];
        try {
            for (int i = 0; i < components.length; i++) {
                types[i] = components[i].getType();
                args[i] = components[i].getName().equals(name) ? value : components[i].getAccessor().invoke(values);
            }
            config.apply(AdminConfigValues.class.getDeclaredConstructor(types).newInstance(args));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The packets of a type the player was sent. */
    static <T> List<T> sent(ServerPlayer player, Class<T> type) {
        return player.f_8906_.f_9742_.standinSent.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** A private field of a packet. */
    static Object field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Entity> List<T> all(ServerLevel level, Class<T> type) {
        return level.m_6443_(type, new AABB(-1.0E7D, -1.0E4D, -1.0E7D, 1.0E7D, 1.0E4D, 1.0E7D), e -> true);
    }

    static PlayerCloneEntity clone(ServerLevel level) {
        List<PlayerCloneEntity> clones = all(level, PlayerCloneEntity.class);
        return clones.isEmpty() ? null : clones.get(0);
    }
}
