package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantManager;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModEntities;
import cursedfate.network.CursedfateModVariables;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class ControlledPuppetModelRenderer {
    /**
     * Reused across frames and only replaced when the level changes, so the entity state carries
     * over between frames.
     */
    private static final Map<UUID, UltimateMechamaruEntity> DUMMIES = new ConcurrentHashMap<>();
    private static final Map<UUID, PlayerCloneEntity> MODELED_DUMMIES = new ConcurrentHashMap<>();
    /**
     * Stores the player tick count from the last frame, which copyWalkAnimation compares against
     * to detect a new tick.
     */
    private static final Map<UUID, Integer> DUMMY_ANIMATION_TICKS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> MODELED_DUMMY_ANIMATION_TICKS = new ConcurrentHashMap<>();
    /**
     * Written to each modeled dummy's persistent data when it is created and again on every frame.
     */
    private static final String MODELED_DUMMY_TAG = "MechamaruAdditionsModeledDummy";
    /**
     * The minimum horizontal velocity length for a scout to count as flying flat; 0.62 or more
     * qualifies.
     */
    private static final double SCOUT_FLAT_FLIGHT_SPEED = 0.62D;

    private ControlledPuppetModelRenderer() {
    }

    /**
     * After this, the next render of each controlled player creates fresh dummies and restarts the
     * tick tracking.
     */
    public static void clearRuntimeState() {
        DUMMIES.clear();
        MODELED_DUMMIES.clear();
        DUMMY_ANIMATION_TICKS.clear();
        MODELED_DUMMY_ANIMATION_TICKS.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player) || !isControlledMechamaru(player)) {
            return;
        }

        PuppetVariant variant = ClientPuppetVariantVisuals.variantFor(player);
        Minecraft mc = Minecraft.m_91087_();
        // Players for which m_20177_ with the local player is true are left to the normal render.
        if (mc.f_91073_ == null || mc.f_91074_ == null || player.m_20177_(mc.f_91074_)) {
            return;
        }

        // Left to the normal render when the local player is the camera entity and the
        // m_92176_().m_90612_() check holds.
        if (mc.f_91074_ == player
                && mc.m_91288_() == player
                && mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }

        // The MODELED path cancels only when a dummy exists, so a failed creation falls back to
        // the normal player render.
        if (variant == PuppetVariant.MODELED) {
            if (renderModeledPlayer(player, event, mc)) {
                event.setCanceled(true);
            }
            return;
        }

        // compute swaps the dummy in one step per key. If creation returns null, no mapping is
        // stored, and creation is tried again on the next frame.
        UltimateMechamaruEntity dummy = DUMMIES.compute(player.m_20148_(), (uuid, existing) -> {
            if (existing != null && existing.m_9236_() == mc.f_91073_) {
                return existing;
            }
            return CursedfateModEntities.ULTIMATE_MECHAMARU.get().m_20615_(mc.f_91073_);
        });
        if (dummy == null) {
            return;
        }

        copyPlayerState(player, dummy, event.getPartialTick(), variant);
        // The variant is set after the state copy and before rendering, so the renderer sees the
        // current variant.
        PuppetVariantManager.setVariant(dummy, variant);

        EntityRenderer<? super UltimateMechamaruEntity> renderer = mc.m_91290_().m_114382_(dummy);
        // The push and pop keep any transforms from the dummy's renderer out of the stack the
        // player event shares.
        event.getPoseStack().m_85836_();
        renderer.m_7392_(dummy, player.m_146908_(), event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
        event.getPoseStack().m_85849_();
        event.setCanceled(true);
    }

    private static boolean renderModeledPlayer(AbstractClientPlayer player, RenderPlayerEvent.Pre event, Minecraft mc) {
        PlayerCloneEntity dummy = MODELED_DUMMIES.compute(player.m_20148_(), (uuid, existing) -> {
            if (existing != null && existing.m_9236_() == mc.f_91073_) {
                return existing;
            }
            PlayerCloneEntity created = CursedfateModEntities.PLAYER_CLONE.get().m_20615_(mc.f_91073_);
            if (created != null) {
                // The tag is set as soon as the clone exists, before any state is copied into it.
                created.getPersistentData().m_128379_(MODELED_DUMMY_TAG, true);
            }
            return created;
        });
        if (dummy == null) {
            return false;
        }

        copyModeledPlayerState(player, dummy, event.getPartialTick());
        EntityRenderer<? super PlayerCloneEntity> renderer = mc.m_91290_().m_114382_(dummy);
        // Unlike the mechamaru path, the pose stack is not pushed or popped around this render.
        renderer.m_7392_(dummy, player.m_146908_(), event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
        return true;
    }

    private static void copyPlayerState(AbstractClientPlayer player, UltimateMechamaruEntity dummy, float partialTick, PuppetVariant variant) {
        // In flat scout flight, pitch is zeroed, and head and body yaw follow the current yaw,
        // with their older values taking the previous yaw.
        boolean scoutFlatFlight = variant == PuppetVariant.SCOUT && isScoutFlatFlight(player);

        dummy.f_19797_ = player.f_19797_;
        dummy.m_20234_(player.m_19879_());
        dummy.m_20084_(player.m_20148_());
        dummy.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        dummy.f_19854_ = player.f_19854_;
        dummy.f_19855_ = player.f_19855_;
        dummy.f_19856_ = player.f_19856_;
        dummy.f_19790_ = player.f_19790_;
        dummy.f_19791_ = player.f_19791_;
        dummy.f_19792_ = player.f_19792_;
        dummy.m_20256_(player.m_20184_());
        // True when the player's m_20068_ is true, or, for the local player only, when
        // ScoutEnergyHud reports flight active.
        dummy.m_20242_(player.m_20068_() || (player == Minecraft.m_91087_().f_91074_ && ScoutEnergyHud.isFlightActive()));
        dummy.m_146922_(player.m_146908_());
        dummy.m_146926_(scoutFlatFlight ? 0.0F : player.m_146909_());
        dummy.f_19859_ = player.f_19859_;
        dummy.f_19860_ = scoutFlatFlight ? 0.0F : player.f_19860_;
        dummy.m_5616_(scoutFlatFlight ? player.m_146908_() : player.m_6080_());
        dummy.f_20886_ = scoutFlatFlight ? player.f_19859_ : player.f_20886_;
        dummy.m_5618_(scoutFlatFlight ? player.m_146908_() : player.f_20883_);
        dummy.f_20884_ = scoutFlatFlight ? player.f_19859_ : player.f_20884_;
        dummy.m_21559_(player.m_5737_() == HumanoidArm.LEFT);
        dummy.f_20916_ = player.f_20916_;
        dummy.f_20917_ = player.f_20917_;
        dummy.f_20919_ = player.f_20919_;
        Pose pose = player.m_20089_();
        boolean swimming = pose == Pose.SWIMMING;
        // Swimming takes precedence: a swimming player is never marked crouching, even when
        // m_6047_ or m_6144_ is true.
        boolean crouching = !swimming && (player.m_6047_() || player.m_6144_());
        dummy.m_20260_(crouching);
        // If neither swimming nor crouching applies, the player's own pose is kept.
        dummy.m_20124_(swimming ? Pose.SWIMMING : crouching ? Pose.CROUCHING : pose);
        dummy.m_6853_(player.m_20096_());
        dummy.m_6593_(player.m_5446_());
        dummy.m_20340_(true);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            dummy.m_8061_(slot, player.m_6844_(slot).m_41777_());
        }
        copyBaseHeldVisuals(player, dummy);
        PuppetAnimationHelper.copyAnimationState(player, dummy);
        copyWalkAnimation(player, dummy, player.m_20148_(), DUMMY_ANIMATION_TICKS, partialTick);
    }

    /**
     * Speed alone is not enough; flight must also hold. For example, a horizontal speed of 0.7
     * with m_20068_ true counts, but 0.5 does not.
     */
    private static boolean isScoutFlatFlight(AbstractClientPlayer player) {
        boolean localFlight = player == Minecraft.m_91087_().f_91074_ && ScoutEnergyHud.isFlightActive();
        return (player.m_20068_() || localFlight)
                && player.m_20184_().m_165924_() >= SCOUT_FLAT_FLIGHT_SPEED;
    }

    /**
     * Same copy as for the mechamaru dummy, except there is no flat-flight override and no
     * m_20242_ call. Also, the tag and m_7105_(true) are reapplied, and the UUID goes through
     * m_21816_.
     */
    private static void copyModeledPlayerState(AbstractClientPlayer player, PlayerCloneEntity dummy, float partialTick) {
        dummy.getPersistentData().m_128379_(MODELED_DUMMY_TAG, true);
        dummy.m_7105_(true);
        dummy.m_21816_(player.m_20148_());
        dummy.f_19797_ = player.f_19797_;
        dummy.m_20234_(player.m_19879_());
        dummy.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        dummy.f_19854_ = player.f_19854_;
        dummy.f_19855_ = player.f_19855_;
        dummy.f_19856_ = player.f_19856_;
        dummy.f_19790_ = player.f_19790_;
        dummy.f_19791_ = player.f_19791_;
        dummy.f_19792_ = player.f_19792_;
        dummy.m_20256_(player.m_20184_());
        dummy.m_146922_(player.m_146908_());
        dummy.m_146926_(player.m_146909_());
        dummy.f_19859_ = player.f_19859_;
        dummy.f_19860_ = player.f_19860_;
        dummy.m_5616_(player.m_6080_());
        dummy.f_20886_ = player.f_20886_;
        dummy.m_5618_(player.f_20883_);
        dummy.f_20884_ = player.f_20884_;
        dummy.m_21559_(player.m_5737_() == HumanoidArm.LEFT);
        dummy.f_20916_ = player.f_20916_;
        dummy.f_20917_ = player.f_20917_;
        dummy.f_20919_ = player.f_20919_;
        Pose pose = player.m_20089_();
        boolean swimming = pose == Pose.SWIMMING;
        boolean crouching = !swimming && (player.m_6047_() || player.m_6144_());
        dummy.m_20260_(crouching);
        dummy.m_20124_(swimming ? Pose.SWIMMING : crouching ? Pose.CROUCHING : pose);
        dummy.m_6853_(player.m_20096_());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            dummy.m_8061_(slot, player.m_6844_(slot).m_41777_());
        }
        copyBaseHeldVisuals(player, dummy);
        PuppetAnimationHelper.copyAnimationState(player, dummy);
        dummy.m_6593_(player.m_5446_());
        dummy.m_20340_(true);
        copyWalkAnimation(player, dummy, player.m_20148_(), MODELED_DUMMY_ANIMATION_TICKS, partialTick);
    }

    /**
     * Passes the player's drill and shield flags, its tick count and the "MechDrillNum" and
     * "MechShieldNum2" values to PuppetArmVisualPose for the dummy.
     */
    private static void copyBaseHeldVisuals(AbstractClientPlayer player, LivingEntity dummy) {
        PuppetArmVisualPose.VisualState visualState = PuppetArmVisualPose.visualState(player);
        PuppetArmVisualPose.updateStartTicks(
                dummy,
                visualState.drill(),
                visualState.shield(),
                player.f_19797_,
                player.getPersistentData().m_128459_("MechDrillNum"),
                player.getPersistentData().m_128459_("MechShieldNum2"));
    }

    private static void copyWalkAnimation(
            AbstractClientPlayer player,
            LivingEntity dummy,
            UUID key,
            Map<UUID, Integer> animationTicks,
            float partialTick) {
        // The interpolated speed is copied on every frame, so the pose stays smooth between ticks.
        float renderSpeed = player.f_267362_.m_267711_(partialTick);
        dummy.f_267362_.m_267771_(renderSpeed);

        // Advance the walk cycle only once per game tick, even if rendered several times
        Integer previousTick = animationTicks.put(key, player.f_19797_);
        // If a player is rendered three times in tick 100, the first put returns 99 or null and
        // advances the cycle; the next two return 100 and leave it alone.
        if (previousTick == null || previousTick != player.f_19797_) {
            dummy.f_267362_.m_267566_(renderSpeed, 1.0F);
        }
    }

    /**
     * A player counts as controlled if either ClientPuppetVariantVisuals or the capability flag
     * says so.
     */
    private static boolean isControlledMechamaru(Entity entity) {
        AtomicBoolean result = new AtomicBoolean(ClientPuppetVariantVisuals.isControlled(entity));
        entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            if (cap.InMechamaruForm) {
                result.set(true);
            }
        });
        return result.get();
    }
}
