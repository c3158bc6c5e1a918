package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenor.mechamarurevivalcompat.mixin.EntityRendererAccessor;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantManager;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModEntities;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class ModeledPuppetVisuals {

    /**
     * This is 9216, the square of 96, compared directly against m_20280_ of the camera entity. The
     * check is skipped when there is no camera entity.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 96.0 * 96.0;
    private static final String MODELED_DUMMY_TAG = "MechamaruAdditionsModeledDummy";
    /**
     * The clones are created here and never added to the level's entity list; they exist only to
     * be rendered.
     */
    private static final Map<UUID, PlayerCloneEntity> MODELED_DUMMIES = new ConcurrentHashMap<>();
    /**
     * Holds the puppet tick count seen on the last frame, so walk animation advances at most once
     * per tick.
     */
    private static final Map<UUID, Integer> MODELED_DUMMY_ANIMATION_TICKS = new ConcurrentHashMap<>();

    private ModeledPuppetVisuals() {
    }

    public static void clearRuntimeState() {
        MODELED_DUMMIES.clear();
        MODELED_DUMMY_ANIMATION_TICKS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Every other stage returns immediately, so this work runs once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        Entity cameraEntity = minecraft.m_91288_();
        MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();

        // Each puppet must pass the type, variant, distance and three entity checks below before
        // it is drawn.
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof UltimateMechamaruEntity puppet)) {
                continue;
            }
            if (PuppetVariantManager.variant(entity) != PuppetVariant.MODELED) {
                continue;
            }
            if (cameraEntity != null && entity.m_20280_(cameraEntity) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            if (entity.m_20145_()) {
                continue;
            }
            if (entity.m_20177_(minecraft.f_91074_)) {
                continue;
            }
            if (entity instanceof LivingEntity livingEntity && livingEntity.m_21023_(MobEffects.f_19609_)) {
                continue;
            }

            renderModeledPuppet(
                    minecraft,
                    event.getPoseStack(),
                    buffer,
                    event.getCamera().m_90583_().f_82479_,
                    event.getCamera().m_90583_().f_82480_,
                    event.getCamera().m_90583_().f_82481_,
                    puppet,
                    event.getPartialTick()
            );
        }

        // This is called once after the loop, after every puppet has drawn into the same buffer
        // source.
        buffer.m_109911_();
    }

    public static boolean isModeledDummy(PlayerCloneEntity entity) {
        return entity != null && entity.getPersistentData().m_128471_(MODELED_DUMMY_TAG);
    }

    private static void renderModeledPuppet(
            Minecraft minecraft,
            PoseStack poseStack,
            MultiBufferSource buffer,
            double cameraX,
            double cameraY,
            double cameraZ,
            UltimateMechamaruEntity puppet,
            float partialTick
    ) {
        UUID ownerUuid = puppet.m_21805_();
        if (ownerUuid == null) {
            return;
        }

        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }

        // An existing dummy is kept only if it belongs to the current client level; otherwise a
        // fresh one replaces it. If creation returns null, compute removes the entry, and the
        // puppet is skipped this frame.
        PlayerCloneEntity dummy = MODELED_DUMMIES.compute(puppet.m_20148_(), (uuid, existing) -> {
            if (existing != null && existing.m_9236_() == minecraft.f_91073_) {
                return existing;
            }
            PlayerCloneEntity created = CursedfateModEntities.PLAYER_CLONE.get().m_20615_(minecraft.f_91073_);
            if (created != null) {
                created.getPersistentData().m_128379_(MODELED_DUMMY_TAG, true);
            }
            return created;
        });
        if (dummy == null) {
            return;
        }

        copyModeledState(minecraft, puppet, dummy, ownerUuid, partialTick);

        // Placement uses the puppet's position, blended by partialTick between its previous and
        // current coordinates and made relative to the camera. The dummy's copied position is not
        // used for this.
        double x = Mth.m_14139_(partialTick, puppet.f_19790_, puppet.m_20185_()) - cameraX;
        double y = Mth.m_14139_(partialTick, puppet.f_19791_, puppet.m_20186_()) - cameraY;
        double z = Mth.m_14139_(partialTick, puppet.f_19792_, puppet.m_20189_()) - cameraZ;
        int packedLight = LevelRenderer.m_109541_(minecraft.f_91073_, puppet.m_20183_());

        EntityRenderer<? super PlayerCloneEntity> renderer = minecraft.m_91290_().m_114382_(dummy);
        EntityRendererAccessor accessor = (EntityRendererAccessor) renderer;
        // The shadow radius is zeroed for this one draw. The finally block restores it, even if
        // rendering throws, so later draws by this renderer keep their radius.
        float oldShadow = accessor.mechamaruAdditions$shadowRadius();
        accessor.mechamaruAdditions$shadowRadius(0.0F);
        try {
            minecraft.m_91290_().m_114384_(dummy, x, y, z, dummy.m_146908_(), partialTick, poseStack, buffer, packedLight);
        } finally {
            accessor.mechamaruAdditions$shadowRadius(oldShadow);
        }
    }

    private static void copyModeledState(
            Minecraft minecraft,
            UltimateMechamaruEntity puppet,
            PlayerCloneEntity dummy,
            UUID ownerUuid,
            float partialTick
    ) {
        // The tag is written again every frame, so a dummy reused from the map always still
        // carries it.
        dummy.getPersistentData().m_128379_(MODELED_DUMMY_TAG, true);
        dummy.m_7105_(true);
        dummy.m_21816_(ownerUuid);

        dummy.f_19797_ = puppet.f_19797_;
        // Both the current position and all three sets of previous-position fields are copied, so
        // any interpolation the renderer does on the dummy matches the puppet.
        dummy.m_6034_(puppet.m_20185_(), puppet.m_20186_(), puppet.m_20189_());
        dummy.f_19854_ = puppet.f_19854_;
        dummy.f_19855_ = puppet.f_19855_;
        dummy.f_19856_ = puppet.f_19856_;
        dummy.f_19790_ = puppet.f_19790_;
        dummy.f_19791_ = puppet.f_19791_;
        dummy.f_19792_ = puppet.f_19792_;
        dummy.m_20256_(puppet.m_20184_());
        dummy.m_146922_(puppet.m_146908_());
        dummy.m_146926_(puppet.m_146909_());
        dummy.f_19859_ = puppet.f_19859_;
        dummy.f_19860_ = puppet.f_19860_;
        dummy.m_5616_(puppet.m_6080_());
        dummy.f_20886_ = puppet.f_20886_;
        dummy.m_5618_(puppet.f_20883_);
        dummy.f_20884_ = puppet.f_20884_;
        dummy.f_20916_ = puppet.f_20916_;
        dummy.f_20917_ = puppet.f_20917_;
        dummy.f_20919_ = puppet.f_20919_;
        dummy.m_20124_(puppet.m_20089_());
        dummy.m_6853_(puppet.m_20096_());

        // Copy the owner's armor slots; both hands stay empty on the clone.
        LivingEntity owner = ownerEntity(minecraft, ownerUuid);
        if (owner != null) {
            // Each armour slot gets an m_41777_ copy of the owner's stack rather than the stack
            // itself.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND) {
                    continue;
                }
                dummy.m_8061_(slot, owner.m_6844_(slot).m_41777_());
            }
            dummy.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            dummy.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            // The dummy takes the owner's m_5446_ name when the owner is found, and otherwise
            // falls back to the puppet's m_7770_.
            dummy.m_6593_(owner.m_5446_());
        } else {
            dummy.m_6593_(puppet.m_7770_());
        }

        copyWalkAnimation(puppet, dummy, puppet.m_20148_(), partialTick);

        dummy.m_20340_(false);
    }

    private static void copyWalkAnimation(
            UltimateMechamaruEntity puppet,
            PlayerCloneEntity dummy,
            UUID key,
            float partialTick
    ) {
        // The puppet's speed is sampled at this partialTick and set on the dummy each frame.
        float speed = puppet.f_267362_.m_267711_(partialTick);
        dummy.f_267362_.m_267771_(speed);
        Integer previousTick = MODELED_DUMMY_ANIMATION_TICKS.put(key, puppet.f_19797_);
        // The animation advances only on a new puppet tick. For example, frames seen at ticks 10,
        // 10 and 11 advance on the first (no earlier entry), skip the second, and advance again on
        // the third.
        if (previousTick == null || previousTick != puppet.f_19797_) {
            dummy.f_267362_.m_267566_(speed, 1.0F);
        }
    }

    /**
     * Scans every entity in the client level for a LivingEntity with a matching UUID. The cost is
     * linear in entity count, paid per puppet per frame, and the result is null when there is no
     * level or no match.
     */
    private static LivingEntity ownerEntity(Minecraft minecraft, UUID ownerUuid) {
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return null;
        }
        for (Entity entity : level.m_104735_()) {
            if (entity instanceof LivingEntity living && ownerUuid.equals(living.m_20148_())) {
                return living;
            }
        }
        return null;
    }
}
