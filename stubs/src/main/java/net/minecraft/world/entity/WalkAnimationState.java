// Stand-in for net.minecraft.world.entity.WalkAnimationState (the mod's build host): a living entity's limb-swing speed and position.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    // speed(partialTick): between last tick's and this tick's speed
    public float m_267711_(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    // setSpeed
    public void m_267771_(float speed) {
        this.speed = speed;
    }

    // update(target, factor): the speed moves toward the target by the factor and the limbs advance by it
    public void m_267566_(float target, float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }
}
