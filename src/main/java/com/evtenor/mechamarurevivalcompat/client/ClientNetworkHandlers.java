/*
 * Routes server-sent client actions to the client handler or screen that acts on them. Each action
 * is a string name with a positional Object array of arguments. dispatch casts every argument to
 * the type its case expects, so the sender must supply values in exactly that order and those
 * types; otherwise a ClassCastException or ArrayIndexOutOfBoundsException is thrown. Three cases
 * go through private helpers that update client state held elsewhere or decide whether a screen
 * may open.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.CarriedBodyState;
import com.evtenor.mechamarurevivalcompat.camera.CameraEntry;
import com.evtenor.mechamarurevivalcompat.config.AdminConfigValues;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetSelectionEntry;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class ClientNetworkHandlers {
    private ClientNetworkHandlers() {
    }

    /**
     * For the two cases whose helpers take primitive parameters, the boxed casts unbox on the
     * call. A null at an int or boolean position there throws NullPointerException rather than
     * passing a default.
     */
    public static void dispatch(String action, Object... args) {
        switch (action) {
            case "scout_energy" -> ScoutEnergyHud.update(
                    (Integer) args[0],
                    (Boolean) args[1],
                    (Boolean) args[2],
                    (Integer) args[3],
                    (Boolean) args[4]);
            case "capture_puppet_snapshot" -> PuppetSnapshotStore.captureNow((String) args[0], (String) args[1]);
            // The two trailing booleans map to controlling and then closeMonitor.
            case "controlled_puppet_state" -> controlledPuppetState(
                    (String) args[0],
                    (String) args[1],
                    (String) args[2],
                    (Boolean) args[3],
                    (Boolean) args[4]);
            // args[1] may be null, in which case carriedBodyState relies on the id lookup alone.
            case "carried_body_state" -> carriedBodyState(
                    (Integer) args[0],
                    (UUID) args[1],
                    (Boolean) args[2]);
            case "start_camera_live" -> ClientCameraViewController.startFromServer(
                    (CameraEntry) args[0],
                    (Boolean) args[1]);
            case "stop_camera_view" -> ClientCameraViewController.forceStop((Boolean) args[0]);
            // Replaces the current screen with a deployment request built from eight arguments.
            // args[7] is passed as a raw List, so its element type is not checked here.
            case "open_deployment_request" -> Minecraft.m_91087_().m_91152_(new DeploymentRequestScreen(
                    (UUID) args[0],
                    (UUID) args[1],
                    (String) args[2],
                    (String) args[3],
                    (Integer) args[4],
                    (Integer) args[5],
                    (Integer) args[6],
                    (List) args[7]));
            case "open_admin_config" -> Minecraft.m_91087_().m_91152_(new AdminConfigScreen(
                    (AdminConfigValues) args[0]));
            // Unchecked cast: a list with other element types is not rejected here and only fails
            // when its elements are read later.
            case "open_puppet_selection" -> openPuppetSelection((List<PuppetSelectionEntry>) args[0]);
            case "reset_entity_state" -> ClientEntityStateResetter.reset(
                    (Integer) args[0],
                    (Float) args[1],
                    (Boolean) args[2],
                    (Boolean) args[3],
                    (Boolean) args[4]);
            case "controlled_puppet_visual" -> ClientPuppetVariantVisuals.set(
                    (Integer) args[0],
                    (String) args[1],
                    (Boolean) args[2]);
            case "clear_cursed_fate_animation" -> ClientCursedFateAnimationReset.clear((Integer) args[0]);
            case "open_camera_monitor" -> CameraMonitorScreen.open((List<CameraEntry>) args[0]);
            case "variant_hud" -> VariantHudOverlay.show(
                    (String) args[0],
                    (String) args[1],
                    (String) args[2],
                    (Integer) args[3],
                    (Integer) args[4],
                    (Boolean) args[5]);
            // Raw List cast; ClientOreHighlights.show treats the elements as BlockPos and keeps at
            // most 512 of them.
            case "ore_highlights" -> ClientOreHighlights.show((List) args[0]);
            case "deployment_visual" -> ClientDeploymentVisuals.show(
                    (Double) args[0],
                    (Double) args[1],
                    (Double) args[2],
                    (String) args[3],
                    (Boolean) args[4],
                    (Integer) args[5]);
            // Thirteen arguments form two groups of an int, three doubles and two floats (args 0
            // to 5 and 6 to 11), followed by a boolean at args[12].
            case "transfer_visuals" -> ClientTransferVisuals.apply(
                    (Integer) args[0],
                    (Double) args[1],
                    (Double) args[2],
                    (Double) args[3],
                    (Float) args[4],
                    (Float) args[5],
                    (Integer) args[6],
                    (Double) args[7],
                    (Double) args[8],
                    (Double) args[9],
                    (Float) args[10],
                    (Float) args[11],
                    (Boolean) args[12]);
            case "remote_snapshot" -> ClientCameraViewController.startRemoteSnapshot(
                    (String) args[0],
                    (String) args[1],
                    (String) args[2],
                    (Double) args[3],
                    (Double) args[4],
                    (Double) args[5],
                    (Float) args[6],
                    (Float) args[7]);
            case "detonation_cinematic" -> ClientDetonationCinematic.start((Integer) args[0]);
            // Unrecognised action names are ignored without error.
            default -> {
            }
        }
    }

    /**
     * When controlling is false, the uuid, name and variant are replaced by empty strings whatever
     * was sent, so a release message needs no meaningful values in those slots.
     */
    private static void controlledPuppetState(
            String puppetUuid,
            String puppetName,
            String variant,
            boolean controlling,
            boolean closeMonitor) {
        PuppetSnapshotStore.setControlledPuppet(controlling ? puppetUuid : "", controlling ? puppetName : "");
        ClientPuppetVariantVisuals.setLocalControlledVariant(controlling ? variant : "");
        // The selection screen is closed only when control is taken and closeMonitor is set.
        // Releasing control leaves any open monitor alone.
        if (controlling && closeMonitor) {
            PuppetSelectionScreen.closeAfterTransfer(puppetUuid);
        }
    }

    /**
     * The flag is recorded in CarriedBodyState before the f_91073_ check, so the stored state
     * changes even when no entity can be updated yet.
     */
    private static void carriedBodyState(int entityId, UUID entityUuid, boolean carried) {
        CarriedBodyState.setClientState(entityId, entityUuid, carried);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Entity entity = minecraft.f_91073_.m_6815_(entityId);
        // Fall back to a UUID lookup when the id is not known on this client yet
        if (entity == null && entityUuid != null) {
            // Linear scan over every entity from m_104735_; it runs only when the id lookup found
            // nothing and a UUID was sent.
            for (Entity candidate : minecraft.f_91073_.m_104735_()) {
                if (entityUuid.equals(candidate.m_20148_())) {
                    entity = candidate;
                    break;
                }
            }
        }
        // If neither lookup finds the entity, only the stored client state reflects the change.
        if (entity != null) {
            CarriedBodyState.apply(entity, carried);
        }
    }

    /**
     * An already open PuppetSelectionScreen always receives the new entries. Otherwise the screen
     * opens only when ClientMechamaruControls does not ask to suppress it.
     */
    private static void openPuppetSelection(List<PuppetSelectionEntry> entries) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof PuppetSelectionScreen
                || !ClientMechamaruControls.shouldSuppressMonitorOpen()) {
            PuppetSelectionScreen.open(entries);
        }
    }
}
