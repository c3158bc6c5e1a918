/*
 * Client input handling for the Mechamaru form. Number-key actions and sneak plus ability presses
 * become packets to the server, and movement input is zeroed while a camera view, selection screen
 * or monitor screen is active. Held movement keys are sent as flight input every other tick. Two
 * static fields form a short per-player window, opened by shift actions, during which
 * shouldSuppressMonitorOpen returns true; clearRuntimeState or an expired or foreign window closes
 * it.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.evtenor.mechamarurevivalcompat.PuppetTechniqueAccess;
import com.evtenor.mechamarurevivalcompat.network.MechamaruControlPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.ScoutFlightInputPacket;
import com.evtenor.mechamarurevivalcompat.network.ShiftTransferIntentPacket;

import cursedfate.init.CursedfateModKeyMappings;
import cursedfate.network.CursedfateModVariables;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class ClientMechamaruControls {
    /**
     * Compared with == against the double stored in an ability slot, so only an exact 44.0 counts
     * as the transfer ability.
     */
    private static final double TRANSFER_ABILITY = 44.0D;
    /**
     * Last tick, counted in the player's own tick counter, at which monitor opening is still
     * suppressed; 0 together with a null owner means no window.
     */
    private static int suppressMonitorOpenUntilTick;
    /**
     * UUID of the player who opened the window; a window held by any other player is treated as
     * stale.
     */
    private static UUID suppressMonitorOpenPlayer;

    private ClientMechamaruControls() {
    }

    /**
     * Resets both window fields together so a window never survives with half its state.
     */
    public static void clearRuntimeState() {
        suppressMonitorOpenUntilTick = 0;
        suppressMonitorOpenPlayer = null;
    }

    /**
     * Does nothing without a local player. The shift path opens the suppression window first, so a
     * monitor opened by the same press is refused. It then stops any camera view, sends control
     * code 1 and closes a selection or monitor screen if one is shown. The plain path only sends
     * code 0.
     */
    public static void handleOneKey(boolean shiftDown) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }

        if (shiftDown) {
            suppressMonitorOpenBriefly(minecraft);
            if (ClientCameraViewController.hasActiveCameraView()) {
                ClientCameraViewController.stop();
            }
            NetworkHandler.getChannel().sendToServer(new MechamaruControlPacket(1));
            if (minecraft.f_91080_ instanceof PuppetSelectionScreen || minecraft.f_91080_ instanceof CameraMonitorScreen) {
                minecraft.m_91152_(null);
            }
            return;
        }

        NetworkHandler.getChannel().sendToServer(new MechamaruControlPacket(0));
    }

    /**
     * Returns true while a recent shift action for the local player should keep the camera monitor
     * from opening. Stale or foreign state is cleared.
     */
    public static boolean shouldSuppressMonitorOpen() {
        Minecraft minecraft = Minecraft.m_91087_();
        // A null local player, no owner, or an owner UUID that differs from the current player all
        // clear the state and return false.
        if (minecraft.f_91074_ == null || suppressMonitorOpenPlayer == null
            || !suppressMonitorOpenPlayer.equals(minecraft.f_91074_.m_20148_())) {
            clearRuntimeState();
            return false;
        }

        // Window expired, or tick count is out of range (e.g. after a respawn).
        if (minecraft.f_91074_.f_19797_ > suppressMonitorOpenUntilTick || suppressMonitorOpenUntilTick - minecraft.f_91074_.f_19797_ > 40) {
            clearRuntimeState();
            return false;
        }

        return true;
    }

    /**
     * Public entry point for callers outside this class; it uses the current client instance.
     */
    public static void suppressMonitorOpenBriefly() {
        suppressMonitorOpenBriefly(Minecraft.m_91087_());
    }

    private static void suppressMonitorOpenBriefly(Minecraft minecraft) {
        if (minecraft.f_91074_ != null) {
            // The window lasts five ticks past the player's current tick count; with no local
            // player, any earlier state is left unchanged.
            suppressMonitorOpenUntilTick = minecraft.f_91074_.f_19797_ + 5;
            suppressMonitorOpenPlayer = minecraft.f_91074_.m_20148_();
        }
    }

    /**
     * Only key presses are handled, never repeats or releases, and only with no screen open and
     * sneak down. The form must be active with puppet access, and the key must map to a slot whose
     * ability is the transfer ability. On a match it opens the suppression window and sends the
     * transfer intent.
     */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        if (event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null || !sneakModifierDown(minecraft, event.getKey())) {
            return;
        }

        CursedfateModVariables.PlayerVariables vars = cursedFateCap(minecraft);
        if (vars == null || !vars.InMechamaruForm || !PuppetTechniqueAccess.hasPuppetManipulationAccess(minecraft.f_91074_, vars)) {
            return;
        }
        if (pressedTransferAbility(vars, event.getKey(), event.getScanCode())) {
            suppressMonitorOpenBriefly(minecraft);
            NetworkHandler.getChannel().sendToServer(new ShiftTransferIntentPacket());
        }
    }

    /**
     * Mouse counterpart of onKeyInput, with the same gate and the same result.
     */
    @SubscribeEvent
    public static void onMouseInput(InputEvent.MouseButton.Pre event) {
        if (event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null || !sneakMouseModifierDown(minecraft, event.getButton())) {
            return;
        }

        CursedfateModVariables.PlayerVariables vars = cursedFateCap(minecraft);
        if (vars == null || !vars.InMechamaruForm || !PuppetTechniqueAccess.hasPuppetManipulationAccess(minecraft.f_91074_, vars)) {
            return;
        }
        if (pressedTransferMouseAbility(vars, event.getButton())) {
            suppressMonitorOpenBriefly(minecraft);
            NetworkHandler.getChannel().sendToServer(new ShiftTransferIntentPacket());
        }
    }

    /**
     * Takes the mapping's own down state first. If that is false, a keyboard-bound sneak counts
     * when the event key is the bound key or GLFW reports it pressed. A scancode binding only
     * compares the event key with the bound value, and a mouse-bound sneak returns false.
     */
    private static boolean sneakModifierDown(Minecraft minecraft, int eventKey) {
        if (minecraft.f_91066_.f_92090_.m_90857_()) {
            return true;
        }

        InputConstants.Key key = minecraft.f_91066_.f_92090_.getKey();
        if (key.m_84868_() == InputConstants.Type.KEYSYM) {
            return eventKey == key.m_84873_()
                || GLFW.glfwGetKey(minecraft.m_91268_().m_85439_(), key.m_84873_()) == GLFW.GLFW_PRESS;
        }
        if (key.m_84868_() == InputConstants.Type.SCANCODE) {
            return eventKey == key.m_84873_();
        }
        return false;
    }

    /**
     * Uses the mapping's down state first. A mouse-bound sneak then counts when the button matches
     * or GLFW reports it pressed, a keyboard-bound sneak counts when GLFW reports the key pressed,
     * and a scancode binding returns false.
     */
    private static boolean sneakMouseModifierDown(Minecraft minecraft, int button) {
        if (minecraft.f_91066_.f_92090_.m_90857_()) {
            return true;
        }

        InputConstants.Key key = minecraft.f_91066_.f_92090_.getKey();
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            return button == key.m_84873_()
                || GLFW.glfwGetMouseButton(minecraft.m_91268_().m_85439_(), key.m_84873_()) == GLFW.GLFW_PRESS;
        }
        if (key.m_84868_() == InputConstants.Type.KEYSYM) {
            return GLFW.glfwGetKey(minecraft.m_91268_().m_85439_(), key.m_84873_()) == GLFW.GLFW_PRESS;
        }
        return false;
    }

    /**
     * While frozen, both movement impulse floats and all six input flags are zeroed, and the
     * player gets m_6858_(false), so no movement reaches the player.
     */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!shouldFreezeMovement(minecraft)) {
            return;
        }

        event.getInput().f_108566_ = 0.0F;
        event.getInput().f_108567_ = 0.0F;
        event.getInput().f_108568_ = false;
        event.getInput().f_108569_ = false;
        event.getInput().f_108570_ = false;
        event.getInput().f_108571_ = false;
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_6858_(false);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so this runs once per client tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Sends nothing while any screen is open, and only on even tick counts, so there is at
        // most one packet every other tick.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null || minecraft.f_91074_.f_19797_ % 2 != 0) {
            return;
        }

        boolean forward = minecraft.f_91066_.f_92085_.m_90857_();
        boolean back = minecraft.f_91066_.f_92087_.m_90857_();
        boolean left = minecraft.f_91066_.f_92086_.m_90857_();
        boolean right = minecraft.f_91066_.f_92088_.m_90857_();
        boolean jump = minecraft.f_91066_.f_92089_.m_90857_();
        boolean descend = minecraft.f_91066_.f_92090_.m_90857_();
        // Sprint counts when either the key is held or the player's m_20142_ state is true.
        boolean isSprinting = minecraft.f_91066_.f_92091_.m_90857_() || minecraft.f_91074_.m_20142_();

        // When every input is false, no packet is sent for that tick.
        if (forward || back || left || right || jump || descend || isSprinting) {
            NetworkHandler.getChannel().sendToServer(
                new ScoutFlightInputPacket(forward, back, left, right, jump, descend, isSprinting)
            );
        }
    }

    /**
     * Freezing needs a local player and either an active camera view or one of the two screens
     * open.
     */
    private static boolean shouldFreezeMovement(Minecraft minecraft) {
        return minecraft.f_91074_ != null
            && (ClientCameraViewController.hasActiveCameraView()
            || minecraft.f_91080_ instanceof PuppetSelectionScreen
            || minecraft.f_91080_ instanceof CameraMonitorScreen);
    }

    /**
     * Requires a non-null local player; every caller checks this first. Returns null when the
     * capability is absent.
     */
    private static CursedfateModVariables.PlayerVariables cursedFateCap(Minecraft minecraft) {
        AtomicReference<CursedfateModVariables.PlayerVariables> out = new AtomicReference<>();
        minecraft.f_91074_.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(out::set);
        return out.get();
    }

    /**
     * Checks mappings in order and takes the first match. ABILITY_1 to ABILITY_7 map to slots 1 to
     * 7, or 8 to 14 when PresetSwich is set. The quick keys map to 15 to 18, or 19 to 22, but only
     * with QuickUseBar. Slot 0 means no match and gives false.
     */
    private static boolean pressedTransferAbility(CursedfateModVariables.PlayerVariables vars, int keyCode, int scanCode) {
        int slot = 0;
        if (CursedfateModKeyMappings.ABILITY_1.m_90832_(keyCode, scanCode)) {
            slot = vars.PresetSwich ? 8 : 1;
        } else if (CursedfateModKeyMappings.ABILITY_2.m_90832_(keyCode, scanCode)) {
            slot = vars.PresetSwich ? 9 : 2;
        } else if (CursedfateModKeyMappings.ABILITY_3.m_90832_(keyCode, scanCode)) {
            slot = vars.PresetSwich ? 10 : 3;
        } else if (CursedfateModKeyMappings.ABILITY_4.m_90832_(keyCode, scanCode)) {
            slot = vars.PresetSwich ? 11 : 4;
        } else if (CursedfateModKeyMappings.ABILITY_5.m_90832_(keyCode, scanCode)) {
            slot = vars.PresetSwich ? 12 : 5;
        } else if (CursedfateModKeyMappings.ABILITY_6.m_90832_(keyCode, scanCode)) {
            slot = vars.PresetSwich ? 13 : 6;
        } else if (CursedfateModKeyMappings.ABILITY_7.m_90832_(keyCode, scanCode)) {
            slot = vars.PresetSwich ? 14 : 7;
        } else if (vars.QuickUseBar && CursedfateModKeyMappings.QUICK_ABILITY_1.m_90832_(keyCode, scanCode)) {
            slot = vars.PresetSwich ? 19 : 15;
        } else if (vars.QuickUseBar && CursedfateModKeyMappings.QUICK_ABILITY_2.m_90832_(keyCode, scanCode)) {
            slot = vars.PresetSwich ? 20 : 16;
        } else if (vars.QuickUseBar && CursedfateModKeyMappings.QUICK_ABILITY_3.m_90832_(keyCode, scanCode)) {
            slot = vars.PresetSwich ? 21 : 17;
        } else if (vars.QuickUseBar && CursedfateModKeyMappings.QUICK_ABILITY_4.m_90832_(keyCode, scanCode)) {
            slot = vars.PresetSwich ? 22 : 18;
        } else if (vars.CombatModeType == 1.0D && CursedfateModKeyMappings.ABILITY_USE_FOR_COMBAT_TYPE_2.m_90832_(keyCode, scanCode)) {
            // The cast truncates, so 3.9 becomes 3. Only 1 to 7 are accepted, offset by 7 under
            // PresetSwich: a selection of 3 with PresetSwich reads slot 10.
            int selected = (int) vars.selectedslottoactivate;
            slot = selected >= 1 && selected <= 7 ? selected + (vars.PresetSwich ? 7 : 0) : 0;
        }

        return slot >= 1 && slot <= 22 && abilityForSlot(vars, slot) == TRANSFER_ABILITY;
    }

    /**
     * Mirrors pressedTransferAbility with the same slot table and offsets, but matches mappings by
     * mouse button.
     */
    private static boolean pressedTransferMouseAbility(CursedfateModVariables.PlayerVariables vars, int button) {
        int slot = 0;
        if (CursedfateModKeyMappings.ABILITY_1.m_90830_(button)) {
            slot = vars.PresetSwich ? 8 : 1;
        } else if (CursedfateModKeyMappings.ABILITY_2.m_90830_(button)) {
            slot = vars.PresetSwich ? 9 : 2;
        } else if (CursedfateModKeyMappings.ABILITY_3.m_90830_(button)) {
            slot = vars.PresetSwich ? 10 : 3;
        } else if (CursedfateModKeyMappings.ABILITY_4.m_90830_(button)) {
            slot = vars.PresetSwich ? 11 : 4;
        } else if (CursedfateModKeyMappings.ABILITY_5.m_90830_(button)) {
            slot = vars.PresetSwich ? 12 : 5;
        } else if (CursedfateModKeyMappings.ABILITY_6.m_90830_(button)) {
            slot = vars.PresetSwich ? 13 : 6;
        } else if (CursedfateModKeyMappings.ABILITY_7.m_90830_(button)) {
            slot = vars.PresetSwich ? 14 : 7;
        } else if (vars.QuickUseBar && CursedfateModKeyMappings.QUICK_ABILITY_1.m_90830_(button)) {
            slot = vars.PresetSwich ? 19 : 15;
        } else if (vars.QuickUseBar && CursedfateModKeyMappings.QUICK_ABILITY_2.m_90830_(button)) {
            slot = vars.PresetSwich ? 20 : 16;
        } else if (vars.QuickUseBar && CursedfateModKeyMappings.QUICK_ABILITY_3.m_90830_(button)) {
            slot = vars.PresetSwich ? 21 : 17;
        } else if (vars.QuickUseBar && CursedfateModKeyMappings.QUICK_ABILITY_4.m_90830_(button)) {
            slot = vars.PresetSwich ? 22 : 18;
        } else if (vars.CombatModeType == 1.0D && CursedfateModKeyMappings.ABILITY_USE_FOR_COMBAT_TYPE_2.m_90830_(button)) {
            int selected = (int) vars.selectedslottoactivate;
            slot = selected >= 1 && selected <= 7 ? selected + (vars.PresetSwich ? 7 : 0) : 0;
        }

        return slot >= 1 && slot <= 22 && abilityForSlot(vars, slot) == TRANSFER_ABILITY;
    }

    /**
     * Slots outside 1 to 22 return 0.0, which never equals TRANSFER_ABILITY.
     */
    private static double abilityForSlot(CursedfateModVariables.PlayerVariables vars, int slot) {
        return switch (slot) {
            case 1 -> vars.AbilityNum1;
            case 2 -> vars.AbilityNum2;
            case 3 -> vars.AbilityNum3;
            case 4 -> vars.AbilityNum4;
            case 5 -> vars.AbilityNum5;
            case 6 -> vars.AbilityNum6;
            case 7 -> vars.AbilityNum7;
            case 8 -> vars.AbilityNum8;
            case 9 -> vars.AbilityNum9;
            case 10 -> vars.AbilityNum10;
            case 11 -> vars.AbilityNum11;
            case 12 -> vars.AbilityNum12;
            case 13 -> vars.AbilityNum13;
            case 14 -> vars.AbilityNum14;
            case 15 -> vars.AbilityNum15;
            case 16 -> vars.AbilityNum16;
            case 17 -> vars.AbilityNum17;
            case 18 -> vars.AbilityNum18;
            case 19 -> vars.AbilityNum19;
            case 20 -> vars.AbilityNum20;
            case 21 -> vars.AbilityNum21;
            case 22 -> vars.AbilityNum22;
            default -> 0.0D;
        };
    }
}
