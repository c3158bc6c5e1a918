/*
 * Sets up one Forge SimpleChannel shared by every packet type in this package, registers
 * thirty-two message classes under fixed indices 0 to 31, and provides send helpers that skip any
 * player whose connection has not registered the channel. init has to run before any packet is
 * sent or received, because an unregistered class cannot be encoded or decoded. The initialized
 * flag turns repeat calls into no-ops. On both sides, a peer is accepted if it reports the same
 * version string or reports the channel as missing. For players whose connection lacks the
 * channel, the send helpers drop the packet instead of sending it.
 */
package com.evtenor.mechamarurevivalcompat.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkHandler {
    /**
     * acceptsRemoteVersion compares this string by exact equality, so a peer with any other value
     * is refused. Any change to a packet layout or to the index list below needs a new value;
     * otherwise a mismatched peer connects and misreads bytes.
     */
    private static final String VERSION = "38";

    /**
     * The same predicate is passed for both the client-side and the server-side check, so the
     * version rule is symmetric in both directions.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mechamaru_additions", "main"),
            () -> VERSION,
            NetworkHandler::acceptsRemoteVersion,
            NetworkHandler::acceptsRemoteVersion
    );

    /**
     * This flag is set before the first registration, and init tests it on entry.
     */
    private static boolean initialized;

    private NetworkHandler() {
    }

    public static void init() {
        // Returning early keeps a second call from registering the same indices and classes again.
        if (initialized) {
            return;
        }

        initialized = true;
        // The integer is the wire id that travels with each packet, so both sides must map each
        // class to the same index. New types should take 32 and up. Renumbering or reordering
        // existing entries would make a peer decode one packet as another, unless VERSION changes
        // too.
        CHANNEL.registerMessage(0, ResetClientEntityStatePacket.class,
                ResetClientEntityStatePacket::encode,
                ResetClientEntityStatePacket::decode,
                ResetClientEntityStatePacket::handle);
        CHANNEL.registerMessage(1, TransferVisualsPacket.class,
                TransferVisualsPacket::encode,
                TransferVisualsPacket::decode,
                TransferVisualsPacket::handle);
        CHANNEL.registerMessage(2, OpenPuppetSelectionPacket.class,
                OpenPuppetSelectionPacket::encode,
                OpenPuppetSelectionPacket::decode,
                OpenPuppetSelectionPacket::handle);
        CHANNEL.registerMessage(3, SelectPuppetPacket.class,
                SelectPuppetPacket::encode,
                SelectPuppetPacket::decode,
                SelectPuppetPacket::handle);
        CHANNEL.registerMessage(4, ControlledPuppetStatePacket.class,
                ControlledPuppetStatePacket::encode,
                ControlledPuppetStatePacket::decode,
                ControlledPuppetStatePacket::handle);
        CHANNEL.registerMessage(5, RemovePuppetPacket.class,
                RemovePuppetPacket::encode,
                RemovePuppetPacket::decode,
                RemovePuppetPacket::handle);
        CHANNEL.registerMessage(6, RenamePuppetPacket.class,
                RenamePuppetPacket::encode,
                RenamePuppetPacket::decode,
                RenamePuppetPacket::handle);
        CHANNEL.registerMessage(7, CapturePuppetSnapshotPacket.class,
                CapturePuppetSnapshotPacket::encode,
                CapturePuppetSnapshotPacket::decode,
                CapturePuppetSnapshotPacket::handle);
        CHANNEL.registerMessage(8, MechamaruControlPacket.class,
                MechamaruControlPacket::encode,
                MechamaruControlPacket::decode,
                MechamaruControlPacket::handle);
        CHANNEL.registerMessage(9, DetonationCinematicPacket.class,
                DetonationCinematicPacket::encode,
                DetonationCinematicPacket::decode,
                DetonationCinematicPacket::handle);
        CHANNEL.registerMessage(10, ScoutFlightInputPacket.class,
                ScoutFlightInputPacket::encode,
                ScoutFlightInputPacket::decode,
                ScoutFlightInputPacket::handle);
        CHANNEL.registerMessage(11, OpenCameraMonitorPacket.class,
                OpenCameraMonitorPacket::encode,
                OpenCameraMonitorPacket::decode,
                OpenCameraMonitorPacket::handle);
        CHANNEL.registerMessage(12, RemoveCameraPacket.class,
                RemoveCameraPacket::encode,
                RemoveCameraPacket::decode,
                RemoveCameraPacket::handle);
        CHANNEL.registerMessage(13, SaveCameraAnglePacket.class,
                SaveCameraAnglePacket::encode,
                SaveCameraAnglePacket::decode,
                SaveCameraAnglePacket::handle);
        CHANNEL.registerMessage(14, ControlledPuppetVisualPacket.class,
                ControlledPuppetVisualPacket::encode,
                ControlledPuppetVisualPacket::decode,
                ControlledPuppetVisualPacket::handle);
        CHANNEL.registerMessage(15, RenameCameraPacket.class,
                RenameCameraPacket::encode,
                RenameCameraPacket::decode,
                RenameCameraPacket::handle);
        CHANNEL.registerMessage(16, ScoutEnergyPacket.class,
                ScoutEnergyPacket::encode,
                ScoutEnergyPacket::decode,
                ScoutEnergyPacket::handle);
        CHANNEL.registerMessage(17, OreHighlightPacket.class,
                OreHighlightPacket::encode,
                OreHighlightPacket::decode,
                OreHighlightPacket::handle);
        CHANNEL.registerMessage(18, VariantHudPacket.class,
                VariantHudPacket::encode,
                VariantHudPacket::decode,
                VariantHudPacket::handle);
        CHANNEL.registerMessage(19, TransferLookedPuppetPacket.class,
                TransferLookedPuppetPacket::encode,
                TransferLookedPuppetPacket::decode,
                TransferLookedPuppetPacket::handle);
        CHANNEL.registerMessage(20, OpenAdminConfigPacket.class,
                OpenAdminConfigPacket::encode,
                OpenAdminConfigPacket::decode,
                OpenAdminConfigPacket::handle);
        CHANNEL.registerMessage(21, UpdateAdminConfigPacket.class,
                UpdateAdminConfigPacket::encode,
                UpdateAdminConfigPacket::decode,
                UpdateAdminConfigPacket::handle);
        CHANNEL.registerMessage(22, CameraSessionPacket.class,
                CameraSessionPacket::encode,
                CameraSessionPacket::decode,
                CameraSessionPacket::handle);
        CHANNEL.registerMessage(23, StartCameraLivePacket.class,
                StartCameraLivePacket::encode,
                StartCameraLivePacket::decode,
                StartCameraLivePacket::handle);
        CHANNEL.registerMessage(24, RemoteSnapshotPacket.class,
                RemoteSnapshotPacket::encode,
                RemoteSnapshotPacket::decode,
                RemoteSnapshotPacket::handle);
        CHANNEL.registerMessage(25, StopCameraViewPacket.class,
                StopCameraViewPacket::encode,
                StopCameraViewPacket::decode,
                StopCameraViewPacket::handle);
        CHANNEL.registerMessage(26, ShiftTransferIntentPacket.class,
                ShiftTransferIntentPacket::encode,
                ShiftTransferIntentPacket::decode,
                ShiftTransferIntentPacket::handle);
        CHANNEL.registerMessage(27, DeploymentVisualPacket.class,
                DeploymentVisualPacket::encode,
                DeploymentVisualPacket::decode,
                DeploymentVisualPacket::handle);
        CHANNEL.registerMessage(28, OpenDeploymentRequestPacket.class,
                OpenDeploymentRequestPacket::encode,
                OpenDeploymentRequestPacket::decode,
                OpenDeploymentRequestPacket::handle);
        CHANNEL.registerMessage(29, DeploymentResponsePacket.class,
                DeploymentResponsePacket::encode,
                DeploymentResponsePacket::decode,
                DeploymentResponsePacket::handle);
        CHANNEL.registerMessage(30, ClearCursedFateAnimationPacket.class,
                ClearCursedFateAnimationPacket::encode,
                ClearCursedFateAnimationPacket::decode,
                ClearCursedFateAnimationPacket::handle);
        CHANNEL.registerMessage(31, CarriedBodyStatePacket.class,
                CarriedBodyStatePacket::encode,
                CarriedBodyStatePacket::decode,
                CarriedBodyStatePacket::handle);
    }

    public static SimpleChannel getChannel() {
        return CHANNEL;
    }

    /**
     * Returns false without sending when isRemotePresent fails. A true result only means the
     * packet was handed to the channel for that one player, not that the client has processed it.
     */
    public static boolean sendToPlayer(ServerPlayer player, Object packet) {
        if (!isRemotePresent(player)) {
            return false;
        }

        // The supplier always yields the player already checked above, so the packet goes to
        // exactly that one connection.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        return true;
    }

    /**
     * source must be non-null, because source.m_20194_() is called on it directly. Each recipient
     * goes through sendToPlayer, so players without the channel are skipped silently. The boolean
     * results are discarded, so the caller cannot tell how many players actually received the
     * packet.
     */
    public static void sendToInstalledClients(ServerPlayer source, Object packet) {
        // When m_20194_() returns null there is no player list to walk, so the packet falls back
        // to the source alone, still subject to the presence check.
        if (source.m_20194_() == null) {
            sendToPlayer(source, packet);
            return;
        }

        // Every player in the list returned by m_11314_() is tried, including the source itself,
        // which therefore gets one copy and not two.
        for (ServerPlayer player : source.m_20194_().m_6846_().m_11314_()) {
            sendToPlayer(player, packet);
        }
    }

    /**
     * The checks run left to right and short-circuit, so a null player, a null f_8906_ or a null
     * f_8906_.f_9742_ yields false before the channel is queried, avoiding a NullPointerException.
     */
    private static boolean isRemotePresent(ServerPlayer player) {
        return player != null
                && player.f_8906_ != null
                && player.f_8906_.f_9742_ != null
                && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    /**
     * The peer passes when it reports the channel as missing, or when its string equals VERSION
     * exactly. For example, "38" is accepted and "37" is rejected.
     */
    private static boolean acceptsRemoteVersion(String version) {
        return NetworkRegistry.acceptMissingOr(VERSION::equals).test(version);
    }
}
