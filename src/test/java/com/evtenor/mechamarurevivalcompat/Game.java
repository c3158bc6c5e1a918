package com.evtenor.mechamarurevivalcompat;

import com.evtenor.mechamarurevivalcompat.config.AdminConfigValues;
import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;
import com.evtenor.mechamarurevivalcompat.mixin.MechaAbiltiesProcedureMixin;

import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModItems;
import cursedfate.network.CursedfateModVariables;

import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import standin.Host;

/**
 * Test support: one game started by the stand-in host on a world folder, driven as players drive
 * it. Stop it with close().
 */
public final class Game implements AutoCloseable {
    public final MinecraftServer server;

    public Game(Path world) {
        server = Host.start(world);
    }

    /** Logs a player in; with the technique, the player is a Puppet Manipulation user with cursed energy to spare. */
    public ServerPlayer login(String name, boolean puppetTechnique) {
        ServerPlayer player = server.login(name);
        if (puppetTechnique) {
            CursedfateModVariables.PlayerVariables vars = vars(player);
            vars.Technique = PuppetTechniqueAccess.PUPPET_TECHNIQUE;
            vars.CursedEnegry = 1000.0D;
            vars.CursedEnegryMax = 1000.0D;
        }
        return player;
    }

    public static CursedfateModVariables.PlayerVariables vars(ServerPlayer player) {
        // Null when the player has no such capability; the callers here use the result without
        // checking.
        return player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Puts a stone floor block at pos, so it can be clicked. */
    public BlockPos floor(ServerPlayer player, BlockPos pos) {
        player.m_284548_().m_7731_(pos, Blocks.STANDIN_STONE.m_49966_(), 3);
        return pos;
    }

    /** The player holds the stack in the main hand and right-clicks the top of the block at pos. */
    public static InteractionResult useOnTop(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return player.f_8941_.standinUseItemOn(InteractionHand.MAIN_HAND, pos, Direction.UP);
    }

    /** What the player was told (chat and action bar), as text. */
    public static List<String> told(ServerPlayer player) {
        return player.standinMessages.stream().map(Component::getString).toList();
    }

    /** The player places a puppet with the target mod's item on a stone block at pos; returns it. */
    public UltimateMechamaruEntity place(ServerPlayer player, BlockPos pos) {
        useOnTop(player, new ItemStack(CursedfateModItems.MECHAMARU_ITEM.get()), floor(player, pos));
        // Takes the first puppet in the box at pos.m_7494_() grown by 1.0 on each side. get(0)
        // throws IndexOutOfBoundsException if no puppet was placed there.
        return player.m_284548_().m_6443_(UltimateMechamaruEntity.class, new AABB(pos.m_7494_()).m_82400_(1.0D), p -> true).get(0);
    }

    /** The player holds the ability in slot 1, off cooldown, as while casting it. */
    public static void ready(ServerPlayer player, double ability) {
        CursedfateModVariables.PlayerVariables vars = vars(player);
        vars.AbilityToCast = ability;
        vars.AbilityNumHeld = 1.0D;
        vars.AbilityNum1 = ability;
        vars.abilitycooldown1 = 0.0D;
    }

    /** The player casts the ability (ready, then MechaAbiltiesProcedureMixin's injector at the head of execute, as Mixin calls it). */
    public static CallbackInfo cast(ServerPlayer player, double ability) {
        ready(player, ability);
        // Made cancellable so the injector can cancel it without Mixin throwing. The caller reads
        // the returned ci to see whether it did.
        CallbackInfo ci = new CallbackInfo("execute", true);
        Merged.inject(MechaAbiltiesProcedureMixin.class, "mechamaruRevivalCompat$transferWithoutOverlap", null,
                player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ci);
        return ci;
    }

    /** The values with the named components replaced (the others copied through AdminConfigValues' record components). */
    public static AdminConfigValues with(AdminConfigValues values, Map<String, ?> changes) {
        RecordComponent[] parts = AdminConfigValues.class.getRecordComponents();
        Object[] args = new Object[parts.length];
        Class<?>[] types = new Class<?>[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                types[i] = parts[i].getType();
                // containsKey is used rather than a null check from get, so a change mapped to
                // null replaces the value with null. Null for a primitive component makes
                // newInstance throw IllegalArgumentException.
                args[i] = changes.containsKey(parts[i].getName()) ? changes.get(parts[i].getName()) : parts[i].getAccessor().invoke(values);
            }
            // Record components come in declaration order, which is also the canonical
            // constructor's parameter order, so types finds that constructor. Names in changes
            // that match no component are ignored.
            return AdminConfigValues.class.getDeclaredConstructor(types).newInstance(args);
        } catch (ReflectiveOperationException e) {
            // Checked reflection failures become test failures, so callers need not declare them.
            throw new AssertionError(e);
        }
    }

    /** Changes server settings through the config's apply: the current values with the named ones replaced. */
    public void settings(Map<String, ?> changes) {
        MechamaruServerConfig config = MechamaruServerConfig.get(server);
        // Built from the current values, so settings not named in changes keep their values.
        config.apply(with(config.values(), changes));
    }

    /** The packets of a type the player was sent. */
    public static <T> List<T> sent(ServerPlayer player, Class<T> type) {
        // Keeps the order the packets were sent in, and includes subclasses of type.
        return player.f_8906_.f_9742_.standinSent.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** A private field of a packet. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object packet, String name) {
        try {
            // getDeclaredField looks only at the packet's own class, not its superclasses. A field
            // that is missing there ends as an AssertionError.
            Field field = packet.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // Unchecked cast: a wrong T only fails with ClassCastException where the caller uses
            // the result.
            return (T) field.get(packet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
