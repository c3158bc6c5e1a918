/*
 * Creates a compass item that points toward a stored target position and dimension, and enforces
 * the item's short life on the server. When dropTrace is called, it drops a renamed stack that
 * carries a flag, two deadlines, the target and a fixed noise value. The Forge event handlers then
 * find such stacks in held items, inventories, open menus and dropped entities. They refresh the
 * Lodestone keys that aim the needle, or remove the stack once either deadline passes. Stacks
 * placed in any container other than the player's own inventory are destroyed. Right-clicking a
 * trace shows a coarse reading of direction and range.
 */
package com.evtenor.mechamarurevivalcompat;

import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;

import cursedfate.network.CursedfateModVariables;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PuppetTraceCompassHandler {
	/**
	 * NBT keys written by dropTrace and read back by every other method. isTrace depends on
	 * TRACE_TAG being true.
	 */
	private static final String TRACE_TAG = "MechamaruAdditionsPuppetTrace";
	private static final String EXPIRES_AT = "ExpiresAt";
	private static final String TARGET_DIMENSION = "TargetDimension";
	private static final String TARGET_X = "TargetX";
	private static final String TARGET_Y = "TargetY";
	private static final String TARGET_Z = "TargetZ";
	private static final String NOISE = "Noise";
	private static final String EXPIRES_AT_MS = "ExpiresAtMs";
	private static final String LIFETIME_TICKS = "LifetimeTicks";

	/**
	 * Returns without dropping anything if an argument is null, if the config turns drops off, or
	 * if the target dimension ID is blank or is exactly two quote characters.
	 */
	public static void dropTrace(ServerPlayer owner, ServerLevel dropLevel, double x, double y, double z,
			CursedfateModVariables.PlayerVariables cap) {
		if (owner == null || dropLevel == null || cap == null || cap.DimensionMechamaruPlayerID == null
				|| cap.DimensionMechamaruPlayerID.isBlank() || "\"\"".equals(cap.DimensionMechamaruPlayerID))
			return;
		if (!MechamaruServerConfig.get(dropLevel).traceCompassDrops())
			return;
		int lifetimeTicks = traceLifetimeTicks(dropLevel);

		var compass = new ItemStack(Items.f_42522_);
		compass.m_41714_(Component.m_237113_("Severed Signal Compass"));
		CompoundTag tag = compass.m_41784_();
		tag.m_128379_(TRACE_TAG, true);
		// The game-time deadline is counted in overworld ticks by serverTime. The wall-clock
		// deadline below uses 50 ms per tick, so 600 ticks gives 30000 ms. The stack expires as
		// soon as either deadline passes.
		tag.m_128356_(EXPIRES_AT, serverTime(dropLevel.m_7654_()) + lifetimeTicks);
		tag.m_128356_(EXPIRES_AT_MS, System.currentTimeMillis() + lifetimeTicks * 50L);
		tag.m_128405_(LIFETIME_TICKS, lifetimeTicks);
		tag.m_128359_(TARGET_DIMENSION, cap.DimensionMechamaruPlayerID);
		// finiteOr takes the owner's position as the fallback. The stored clone coordinate is used
		// unless it is NaN or infinite.
		tag.m_128347_(TARGET_X, finiteOr(owner.m_20185_(), cap.CoordsOfCloneX));
		tag.m_128347_(TARGET_Y, finiteOr(owner.m_20186_(), cap.CoordsOfCloneY));
		tag.m_128347_(TARGET_Z, finiteOr(owner.m_20189_(), cap.CoordsOfCloneZ));
		// The upper bits of the owner's UUID are mixed with a per-drop long. The result is stored,
		// so a trace's direction error stays the same on every reading.
		tag.m_128356_(NOISE, owner.m_217043_().m_188505_() ^ owner.m_20148_().getMostSignificantBits());
		updateNeedle(compass, dropLevel.m_46472_().m_135782_().toString());

		// The drop appears 0.35 blocks above the given point. Its lifespan matches the trace
		// lifetime, so the entity does not outlast the deadlines.
		ItemEntity drop = new ItemEntity(dropLevel, x, y + 0.35, z, compass);
		drop.m_32010_(10);
		drop.lifespan = lifetimeTicks;
		dropLevel.m_7967_(drop);
	}

	@SubscribeEvent
	public void onEntityJoinLevel(EntityJoinLevelEvent event) {
		// Only runs on the server side and only for item entities that hold a trace.
		if (event.getLevel().m_5776_() || !(event.getEntity()instanceof ItemEntity ie))
			return;
		ItemStack stack = ie.m_32055_();
		if (!isTrace(stack))
			return;
		// Item entities loaded from disk or re-added get their lifespan reset from the stored
		// deadlines, counted from the age they keep, so reloading never gives a trace a fresh
		// lifespan.
		if (isExpired(ie.m_20194_(), stack))
			ie.m_146870_();
		else
			ie.lifespan = ie.m_32059_() + Math.max(1, remainingTicks(ie.m_20194_(), stack));
	}

	@SubscribeEvent
	public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
		// Both the expired path and the live path cancel the event with SUCCESS, so the item's
		// default use never runs for a trace.
		if (!(event.getEntity()instanceof ServerPlayer player))
			return;
		ItemStack stack = event.getItemStack();
		if (!isTrace(stack))
			return;
		if (expireIfNeeded(player, stack)) {
			event.setCancellationResult(InteractionResult.SUCCESS);
			event.setCanceled(true);
			return;
		}
		updateNeedle(stack, player.m_9236_().m_46472_().m_135782_().toString());
		player.m_5661_(Component.m_237113_(reading(player, stack)), true);
		// A null hand falls back to the main hand.
		player.m_21011_(event.getHand() == null ? InteractionHand.MAIN_HAND : event.getHand(), true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		event.setCanceled(true);
	}

	@SubscribeEvent
	public void onTooltip(ItemTooltipEvent event) {
		if (!isTrace(event.getItemStack()))
			return;
		event.getToolTip().add(Component.m_237115_("tooltip.mechamaru_additions.trace_compass.use")
				.m_130940_(ChatFormatting.GRAY));
		event.getToolTip().add(Component.m_237115_("tooltip.mechamaru_additions.trace_compass.expire")
				.m_130940_(ChatFormatting.DARK_GRAY));
	}

	@SubscribeEvent
	public void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs only in the END phase on the server, and only on every fifth tick of the player, to
		// limit how often inventories are scanned.
		if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()
				|| !(event.player instanceof ServerPlayer player) || player.f_19797_ % 5 != 0)
			return;
		Inventory inventory = player.m_150109_();
		boolean changed = false;
		// Walks the three inventory lists, then the open menu. updateOrExpire returns true for any
		// trace, so the inventory is marked changed on every pass while one is held.
		for (ItemStack stack : inventory.f_35974_)
			changed |= updateOrExpire(player, stack);
		for (ItemStack stack : inventory.f_35976_)
			changed |= updateOrExpire(player, stack);
		for (ItemStack stack : inventory.f_35975_)
			changed |= updateOrExpire(player, stack);
		changed |= purgeForeignContainerSlots(player, player.f_36096_);
		if (changed)
			inventory.m_6596_();
	}

	@SubscribeEvent
	public void onContainerOpen(PlayerContainerEvent.Open event) {
		if (event.getEntity()instanceof ServerPlayer player)
			purgeForeignContainerSlots(player, event.getContainer());
	}

	@SubscribeEvent
	public void onContainerClose(PlayerContainerEvent.Close event) {
		if (event.getEntity()instanceof ServerPlayer player)
			purgeForeignContainerSlots(player, event.getContainer());
	}

	/**
	 * Returns false only for stacks that are not traces. It returns true for expired and live
	 * traces alike, so callers resync whenever a trace is present.
	 */
	private static boolean updateOrExpire(ServerPlayer player, ItemStack stack) {
		if (!isTrace(stack))
			return false;
		if (expireIfNeeded(player, stack))
			return true;
		updateNeedle(stack, player.m_9236_().m_46472_().m_135782_().toString());
		return true;
	}

	private static boolean expireIfNeeded(ServerPlayer player, ItemStack stack) {
		if (!isExpired(player.m_20194_(), stack))
			return false;
		// Shrinking by the full count leaves an empty stack in place. Callers holding the same
		// reference see it as gone.
		stack.m_41774_(stack.m_41613_());
		return true;
	}

	private static boolean purgeForeignContainerSlots(ServerPlayer player, AbstractContainerMenu menu) {
		if (menu == null)
			return false;
		boolean changed = false;
		// The stack on the cursor belongs to no slot, so it is checked separately. It is cleared
		// from the menu when it expires.
		ItemStack carried = menu.m_142621_();
		if (isTrace(carried)) {
			boolean expired = expireIfNeeded(player, carried);
			if (expired)
				menu.m_142503_(ItemStack.f_41583_);
			else
				updateNeedle(carried, player.m_9236_().m_46472_().m_135782_().toString());
			changed = true;
		}
		Inventory inventory = player.m_150109_();
		for (Slot slot : menu.f_38839_) {
			ItemStack stack = slot.m_7993_();
			if (!isTrace(stack))
				continue;
			// Slots whose container is the player's own inventory are kept and only refreshed or
			// expired.
			if (slot.f_40218_ == inventory) {
				changed |= updateOrExpire(player, stack);
				continue;
			}
			// traces are not allowed to be stored outside the player's own inventory
			stack.m_41774_(stack.m_41613_());
			// The slot is emptied as well as the stack shrunk, and then marked changed, so the
			// container saves the removal.
			slot.m_5852_(ItemStack.f_41583_);
			slot.m_6654_();
			changed = true;
		}
		if (changed)
			menu.m_38946_();
		return changed;
	}

	private static boolean isTrace(ItemStack stack) {
		// Empty stacks and other items yield no tag, so only the item created in dropTrace with
		// the flag set counts.
		CompoundTag tag = stack.m_41619_() || !stack.m_150930_(Items.f_42522_) ? null : stack.m_41783_();
		return tag != null && tag.m_128471_(TRACE_TAG);
	}

	private static boolean isExpired(MinecraftServer server, ItemStack stack) {
		CompoundTag tag = stack.m_41784_();
		long expiresAt = tag.m_128454_(EXPIRES_AT);
		long expiresAtMs = tag.m_128454_(EXPIRES_AT_MS);
		// A deadline of zero or less, such as a missing key, is ignored. A stack with neither
		// deadline never expires.
		return expiresAt > 0L && serverTime(server) > expiresAt
				|| expiresAtMs > 0L && System.currentTimeMillis() > expiresAtMs;
	}

	/**
	 * Takes the sooner of the two deadlines and clamps it to 1 through the stored lifetime. For
	 * example, with 100 game ticks left and 4960 ms left, the wall-clock value is (4960+49)/50 =
	 * 100. The result is 100.
	 */
	private static int remainingTicks(MinecraftServer server, ItemStack stack) {
		CompoundTag tag = stack.m_41784_();
		long gameTicks = Math.max(1L, tag.m_128454_(EXPIRES_AT) - serverTime(server));
		long wallTicks = Math.max(1L, (tag.m_128454_(EXPIRES_AT_MS) - System.currentTimeMillis() + 49L) / 50L);
		return Mth.m_14045_((int)Math.min(gameTicks, wallTicks), 1, storedLifetimeTicks(tag));
	}

	private static int traceLifetimeTicks(ServerLevel level) {
		// Converts config seconds to ticks and clamps the result to 1..72000. For example, 600 s
		// gives 12000 ticks, and 4000 s gives 72000.
		return Mth.m_14045_(MechamaruServerConfig.get(level).traceCompassLifetimeSeconds() * 20, 1, 72000);
	}

	private static int storedLifetimeTicks(CompoundTag tag) {
		int fallback = 300;
		// Uses 300 ticks when the stack has no stored lifetime.
		int ticks = tag.m_128441_(LIFETIME_TICKS) ? tag.m_128451_(LIFETIME_TICKS) : fallback;
		return Mth.m_14045_(ticks, 1, 72000);
	}

	private static void updateNeedle(ItemStack stack, String currentDimension) {
		CompoundTag tag = stack.m_41784_();
		String targetDimension = tag.m_128461_(TARGET_DIMENSION);
		// In any other dimension, the Lodestone keys are removed so the needle has no target.
		if (!targetDimension.equals(currentDimension)) {
			tag.m_128473_("LodestonePos");
			tag.m_128473_("LodestoneDimension");
			tag.m_128473_("LodestoneTracked");
			return;
		}
		CompoundTag pos = new CompoundTag();
		// Coordinates are floored to block positions, so -3.2 becomes -4.
		pos.m_128405_("X", Mth.m_14107_(tag.m_128459_(TARGET_X)));
		pos.m_128405_("Y", Mth.m_14107_(tag.m_128459_(TARGET_Y)));
		pos.m_128405_("Z", Mth.m_14107_(tag.m_128459_(TARGET_Z)));
		tag.m_128365_("LodestonePos", pos);
		tag.m_128359_("LodestoneDimension", targetDimension);
		tag.m_128379_("LodestoneTracked", false);
	}

	private static String reading(ServerPlayer player, ItemStack stack) {
		CompoundTag tag = stack.m_41784_();
		String targetDimension = tag.m_128461_(TARGET_DIMENSION);
		String currentDimension = player.m_9236_().m_46472_().m_135782_().toString();
		if (!targetDimension.equals(currentDimension))
			return "signal: " + dimensionName(targetDimension);
		// Only horizontal distance counts. The height difference is ignored.
		double dx = tag.m_128459_(TARGET_X) - player.m_20185_();
		double dz = tag.m_128459_(TARGET_Z) - player.m_20189_();
		double distance = Math.sqrt(dx * dx + dz * dz);
		return "signal: " + direction(dx, dz, distance, tag.m_128454_(NOISE)) + ", " + range(distance);
	}

	private static String direction(double dx, double dz, double distance, long noise) {
		// 0° maps to E and 90° maps to S, following the order of the names array.
		double angle = Math.toDegrees(Math.atan2(dz, dx));
		if (angle < 0)
			angle += 360;
		// farther targets get a fixed, per-trace angular offset derived from the noise value
		double error = distance >= 2000 ? 67.5 : distance >= 1000 ? 45 : distance >= 500 ? 22.5 : 0;
		if (error > 0) {
			// floorMod puts the noise in 0..20000, which maps to a unit value from -1.0 to 1.0.
			// For example, with a unit of 1.0 at 1500 blocks the error is 45: 90° becomes 135°,
			// and (135+22.5)/45 floors to 3, which gives SW instead of S.
			double unit = Math.floorMod(noise, 20001L) / 10000.0 - 1.0;
			angle = Math.floorMod(Mth.m_14107_(angle + unit * error), 360);
		}
		String[] names = {"E", "SE", "S", "SW", "W", "NW", "N", "NE"};
		// Adding 22.5 centres each 45° sector on its name. floorMod wraps 360° back to E.
		int index = Math.floorMod(Mth.m_14107_((angle + 22.5) / 45.0), names.length);
		return names[index];
	}

	/**
	 * The bands at 500, 1000 and 2000 match the error thresholds in direction, so the wording
	 * tells the player how much to trust the heading.
	 */
	private static String range(double distance) {
		if (distance < 25)
			return "under 25 blocks away";
		if (distance < 50)
			return "25-50 blocks away";
		if (distance < 100)
			return "50-100 blocks away";
		if (distance < 250)
			return "100-250 blocks away";
		if (distance < 500)
			return "250-500 blocks away";
		if (distance < 1000)
			return "at least 500 blocks away";
		if (distance < 2000)
			return "at least 500 blocks away, too far for a clean range";
		return "at least 500 blocks away, but too far to know for sure";
	}

	private static String dimensionName(String dimension) {
		if (Level.f_46428_.m_135782_().toString().equals(dimension))
			return "Overworld";
		if (Level.f_46429_.m_135782_().toString().equals(dimension))
			return "The Nether";
		if (Level.f_46430_.m_135782_().toString().equals(dimension))
			return "The End";
		// Unknown IDs keep only the text after the colon, with underscores changed to spaces, in
		// upper case. For example, "mod:dark_realm" becomes "DARK REALM". Without a colon the
		// whole string is used.
		String path = dimension == null ? "" : dimension.substring(dimension.indexOf(':') + 1);
		return path.replace('_', ' ').toUpperCase(Locale.ROOT);
	}

	private static long serverTime(MinecraftServer server) {
		// A null server yields 0. At time 0 the game-time deadline cannot have passed yet.
		return server == null ? 0 : server.m_129783_().m_46467_();
	}

	/**
	 * Returns the value when it is finite. Otherwise it returns the fallback.
	 */
	private static double finiteOr(double fallback, double value) {
		return Double.isFinite(value) ? value : fallback;
	}

}
