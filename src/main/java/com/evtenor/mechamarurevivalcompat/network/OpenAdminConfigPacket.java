/*
 * Carries a full AdminConfigValues snapshot across the channel and, on receipt, passes it to
 * ClientPacketDispatch under "open_admin_config" on the main thread. encode and decode delegate to
 * writeValues and readValues. Those two are package-visible, so any class in this package can
 * write or read the same thirty-five-field layout. The layout has no field tags or length prefix:
 * it is only correct while both methods walk the fields in the same order.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.config.AdminConfigValues;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class OpenAdminConfigPacket {
    /**
     * This holds the value as given; encode reads every accessor, so it must be non-null by the
     * time the packet is sent.
     */
    private final AdminConfigValues values;

    public OpenAdminConfigPacket(AdminConfigValues values) {
        this.values = values;
    }

    public static void encode(OpenAdminConfigPacket msg, FriendlyByteBuf buf) {
        writeValues(buf, msg.values);
    }

    public static OpenAdminConfigPacket decode(FriendlyByteBuf buf) {
        return new OpenAdminConfigPacket(readValues(buf));
    }

    /**
     * enqueueWork moves the dispatch onto the main thread, because network handlers run on a netty
     * thread. setPacketHandled(true) is set straight after queuing, not after the work runs.
     */
    public static void handle(OpenAdminConfigPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientPacketDispatch.run("open_admin_config", msg.values));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Each boolean is written with writeBoolean and each int with m_130130_, in a fixed order that
     * readValues mirrors step for step. Inserting a field in the middle would shift every later
     * read on a peer that still uses the old order.
     */
    static void writeValues(FriendlyByteBuf buf, AdminConfigValues values) {
        buf.writeBoolean(values.loadTransferChunks());
        buf.m_130130_(values.maxPuppets());
        buf.m_130130_(values.maxStandardPuppets());
        buf.m_130130_(values.maxModeledPuppets());
        buf.m_130130_(values.maxDrillPuppets());
        buf.m_130130_(values.maxScoutPuppets());
        buf.m_130130_(values.maxReinforcedPuppets());
        buf.writeBoolean(values.heavenlyRestriction());
        buf.writeBoolean(values.selfDestructEnabled());
        buf.m_130130_(values.heavenlyCeMaxBonus());
        buf.writeBoolean(values.loadCameraChunks());
        buf.m_130130_(values.maxCameras());
        buf.writeBoolean(values.drillMiningDestruction());
        buf.writeBoolean(values.drillBuiltInPickaxeEnabled());
        buf.m_130130_(values.drillBuiltInPickaxeSpeedPercent());
        buf.writeBoolean(values.allowCopiedPuppetManipulation());
        buf.writeBoolean(values.traceCompassDrops());
        buf.m_130130_(values.traceCompassLifetimeSeconds());
        buf.m_130130_(values.drillOreLatticeRange());
        buf.m_130130_(values.breachRushDamageTenths());
        buf.m_130130_(values.heavyAdvanceBurstDamageTenths());
        buf.m_130130_(values.flamethrowerDamageTenths());
        buf.m_130130_(values.flamethrowerRangeBlocks());
        buf.m_130130_(values.siegeCannonDamageTenths());
        buf.m_130130_(values.siegeCannonOutputDivisor());
        buf.m_130130_(values.selfDestructDamageTenths());
        buf.m_130130_(values.bunkerGuardResistanceLevel());
        buf.m_130130_(values.scoutEnergyDrainPercent());
        buf.writeBoolean(values.remoteDeploymentEnabled());
        buf.m_130130_(values.maxDeploymentRemotes());
        buf.m_130130_(values.deploymentCooldownSeconds());
        buf.m_130130_(values.deploymentMaxDelaySeconds());
        buf.m_130130_(values.deploymentMaxDistanceBlocks());
        // flamethrowerSetsFire and deploymentMinDelaySeconds are written last even though the
        // constructor takes flamethrowerSetsFire earlier. Any new field has to go after them so
        // that the optional-tail checks in readValues still line up.
        buf.writeBoolean(values.flamethrowerSetsFire());
        buf.m_130130_(values.deploymentMinDelaySeconds());
    }

    /**
     * Reads into locals first because the wire order and the constructor order differ.
     * flamethrowerSetsFire is read after deploymentMaxDistanceBlocks, but it is passed between
     * flamethrowerRangeBlocks and siegeCannonDamageTenths.
     */
    static AdminConfigValues readValues(FriendlyByteBuf buf) {
        boolean loadTransferChunks = buf.readBoolean();
        int maxPuppets = buf.m_130242_();
        int maxStandardPuppets = buf.m_130242_();
        int maxModeledPuppets = buf.m_130242_();
        int maxDrillPuppets = buf.m_130242_();
        int maxScoutPuppets = buf.m_130242_();
        int maxReinforcedPuppets = buf.m_130242_();
        boolean heavenlyRestriction = buf.readBoolean();
        boolean selfDestructEnabled = buf.readBoolean();
        int heavenlyCeMaxBonus = buf.m_130242_();
        boolean loadCameraChunks = buf.readBoolean();
        int maxCameras = buf.m_130242_();
        boolean drillMiningDestruction = buf.readBoolean();
        boolean drillBuiltInPickaxeEnabled = buf.readBoolean();
        int drillBuiltInPickaxeSpeedPercent = buf.m_130242_();
        boolean allowCopiedPuppetManipulation = buf.readBoolean();
        boolean traceCompassDrops = buf.readBoolean();
        int traceCompassLifetimeSeconds = buf.m_130242_();
        int drillOreLatticeRange = buf.m_130242_();
        int breachRushDamageTenths = buf.m_130242_();
        int heavyAdvanceBurstDamageTenths = buf.m_130242_();
        int flamethrowerDamageTenths = buf.m_130242_();
        int flamethrowerRangeBlocks = buf.m_130242_();
        int siegeCannonDamageTenths = buf.m_130242_();
        int siegeCannonOutputDivisor = buf.m_130242_();
        int selfDestructDamageTenths = buf.m_130242_();
        int bunkerGuardResistanceLevel = buf.m_130242_();
        int scoutEnergyDrainPercent = buf.m_130242_();
        boolean remoteDeploymentEnabled = buf.readBoolean();
        int maxDeploymentRemotes = buf.m_130242_();
        int deploymentCooldownSeconds = buf.m_130242_();
        int deploymentMaxDelaySeconds = buf.m_130242_();
        int deploymentMaxDistanceBlocks = buf.m_130242_();
        // The last two fields are optional so shorter payloads still decode.
        boolean flamethrowerSetsFire = buf.readableBytes() > 0 && buf.readBoolean();
        // The value falls back to 5 when nothing is left. For example, a payload that carries the
        // boolean but not this int decodes the boolean and then uses 5.
        int deploymentMinDelaySeconds = buf.readableBytes() > 0 ? buf.m_130242_() : 5;
        // The argument order here follows the constructor, not the wire; check each position by
        // name when editing.
        return new AdminConfigValues(
                loadTransferChunks,
                maxPuppets,
                maxStandardPuppets,
                maxModeledPuppets,
                maxDrillPuppets,
                maxScoutPuppets,
                maxReinforcedPuppets,
                heavenlyRestriction,
                selfDestructEnabled,
                heavenlyCeMaxBonus,
                loadCameraChunks,
                maxCameras,
                drillMiningDestruction,
                drillBuiltInPickaxeEnabled,
                drillBuiltInPickaxeSpeedPercent,
                allowCopiedPuppetManipulation,
                traceCompassDrops,
                traceCompassLifetimeSeconds,
                drillOreLatticeRange,
                breachRushDamageTenths,
                heavyAdvanceBurstDamageTenths,
                flamethrowerDamageTenths,
                flamethrowerRangeBlocks,
                flamethrowerSetsFire,
                siegeCannonDamageTenths,
                siegeCannonOutputDivisor,
                selfDestructDamageTenths,
                bunkerGuardResistanceLevel,
                scoutEnergyDrainPercent,
                remoteDeploymentEnabled,
                maxDeploymentRemotes,
                deploymentCooldownSeconds,
                deploymentMaxDelaySeconds,
                deploymentMaxDistanceBlocks,
                deploymentMinDelaySeconds
        );
    }
}
