// Stand-in for net.minecraft.client.Options (the mod's build host): the client options the mod reads and its key mappings (the stand-in's default keys).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement"); // W
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement"); // A
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement"); // S
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement"); // D
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement"); // space
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement"); // left shift
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement"); // left control
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay"); // left button
    public final KeyMapping f_92098_ = new KeyMapping("key.chat", 84, "key.categories.multiplayer"); // T
    public final KeyMapping f_92100_ = new KeyMapping("key.command", 47, "key.categories.multiplayer"); // slash

    public boolean f_92062_; // hideGui
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5D);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>(false);

    // getCameraType
    public CameraType m_92176_() {
        return cameraType;
    }

    // setCameraType
    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }

    // sensitivity
    public OptionInstance<Double> m_231964_() {
        return sensitivity;
    }

    // invertYMouse
    public OptionInstance<Boolean> m_231820_() {
        return invertYMouse;
    }

    // getBackgroundOpacity(default): the stand-in keeps no text-background option, so the caller's default applies.
    public float m_92141_(float defaultOpacity) {
        return defaultOpacity;
    }
}
