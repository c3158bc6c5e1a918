/*
 * Changes how two kinds of entity take part in physical contact, by running before several Entity
 * methods and overriding or cancelling them. A carried body is a PlayerCloneEntity that
 * CarriedBodyState reports as carried. It cannot be pushed, picked or collided with, ignores both
 * kinds of push, and has a zero-size box on the server side. A puppet is any
 * UltimateMechamaruEntity that is not a camera placeholder. It is only made unpushable and immune
 * to both pushes; it stays pickable and keeps its normal bounding box and collision.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.evtenor.mechamarurevivalcompat.CarriedBodyState;
import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityCarriedBodyCollisionMixin {
    @Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
    private void mechamaruAdditions$carriedBodyNotPushable(CallbackInfoReturnable<Boolean> cir) {
        // Both kinds of entity report false, so the game's entity-pushing step leaves them in
        // place.
        if (mechamaruAdditions$isCarriedBody((Entity) (Object) this)
                || mechamaruAdditions$isIdlePuppet((Entity) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isPickable", at = @At("HEAD"), cancellable = true)
    private void mechamaruAdditions$carriedBodyNotPickable(CallbackInfoReturnable<Boolean> cir) {
        // Only carried bodies are excluded, so puppets can still be picked by the crosshair.
        if (mechamaruAdditions$isCarriedBody((Entity) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "getBoundingBox", at = @At("HEAD"), cancellable = true)
    private void mechamaruAdditions$carriedBodyEmptyBounds(CallbackInfoReturnable<AABB> cir) {
        Entity self = (Entity) (Object) this;
        // Applies only when the level is not client side. The returned box is a single point at
        // the entity's x, y, z, with min equal to max, so on the server nothing overlaps it, while
        // the client keeps the real box.
        if (!self.m_9236_().m_5776_() && mechamaruAdditions$isCarriedBody(self)) {
            cir.setReturnValue(new AABB(self.m_20185_(), self.m_20186_(), self.m_20189_(),
                    self.m_20185_(), self.m_20186_(), self.m_20189_()));
        }
    }

    @Inject(method = "canCollideWith", at = @At("HEAD"), cancellable = true)
    private void mechamaruAdditions$carriedBodyNoCollision(Entity other, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // Checks both sides, so an ordinary entity touching a carried body also gets false.
        if (mechamaruAdditions$isCarriedBody(self) || mechamaruAdditions$isCarriedBody(other)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void mechamaruAdditions$carriedBodyNoEntityPush(Entity other, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // A push is cancelled if either the pusher or the pushed entity is a carried body or a
        // puppet.
        if (mechamaruAdditions$isCarriedBody(self) || mechamaruAdditions$isCarriedBody(other)
                || mechamaruAdditions$isIdlePuppet(self) || mechamaruAdditions$isIdlePuppet(other)) {
            ci.cancel();
        }
    }

    @Inject(method = "push(DDD)V", at = @At("HEAD"), cancellable = true)
    private void mechamaruAdditions$carriedBodyNoVectorPush(double x, double y, double z, CallbackInfo ci) {
        // The velocity-vector push is cancelled for the receiving entity too, so knock-style
        // nudges do not move it.
        if (mechamaruAdditions$isCarriedBody((Entity) (Object) this)
                || mechamaruAdditions$isIdlePuppet((Entity) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * Requires both the clone type and the carried flag; an uncarried clone behaves normally.
     */
    private static boolean mechamaruAdditions$isCarriedBody(Entity entity) {
        return entity instanceof PlayerCloneEntity && CarriedBodyState.isCarried(entity);
    }

    /**
     * Any UltimateMechamaruEntity counts except a camera placeholder, which keeps default push
     * behaviour.
     */
    private static boolean mechamaruAdditions$isIdlePuppet(Entity entity) {
        return entity instanceof UltimateMechamaruEntity
                && !MechamaruCameraManager.isCameraPlaceholder(entity);
    }
}
