// Stand-in for net.minecraft.client.player.Input (the mod's build host): the local player's movement input for one tick, worked out from the movement keys.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class Input {
    public float f_108566_; // left impulse (+1 left, -1 right)
    public float f_108567_; // forward impulse (+1 forward, -1 back)
    public boolean f_108568_; // up (forward key)
    public boolean f_108569_; // down (back key)
    public boolean f_108570_; // left
    public boolean f_108571_; // right
    public boolean f_108572_; // jumping
    public boolean f_108573_; // shiftKeyDown (sneaking)

    // Stand-in: reads the movement keys' down state, as one client tick does.
    public void standinTick(Options options) {
        f_108568_ = options.f_92085_.m_90857_();
        f_108569_ = options.f_92087_.m_90857_();
        f_108570_ = options.f_92086_.m_90857_();
        f_108571_ = options.f_92088_.m_90857_();
        // Impulses are never scaled for sneaking, unlike Minecraft's keyboard input.
        f_108567_ = f_108568_ == f_108569_ ? 0.0F : (f_108568_ ? 1.0F : -1.0F);
        f_108566_ = f_108570_ == f_108571_ ? 0.0F : (f_108570_ ? 1.0F : -1.0F);
        f_108572_ = options.f_92089_.m_90857_();
        f_108573_ = options.f_92090_.m_90857_();
    }
}
