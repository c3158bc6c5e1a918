/*
 * Immutable record of one camera's id, name, place, view angles and status.
 */
package com.evtenor.mechamarurevivalcompat.camera;

public record CameraEntry(
    String id,
    String name,
    String dimension,
    int x,
    int y,
    int z,
    float yaw,
    float pitch,
    boolean loaded,
    boolean destroyed,
    long lastSeenTicks
) {}
