// Stand-in for com.mojang.math.Axis (the mod's build host): rotations about the positive X, Y and Z axes as real quaternions.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians); // +X
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians); // +Y
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians); // +Z

    Quaternionf standinRotation(float radians);

    // rotationDegrees
    default Quaternionf m_252977_(float degrees) {
        return standinRotation(degrees * ((float) Math.PI / 180.0F));
    }
}
