// Stand-in for net.minecraft.util.Mth (the mod's build host): the maths helpers the mod calls.
package net.minecraft.util;

public class Mth {
    /** clamp (double) */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp (float) */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp (int) */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** sin of radians */
    public static float m_14031_(float radians) {
        // Exact Math.sin, as with cos below; the game's Mth reads a lookup table, so results
        // differ slightly.
        return (float) Math.sin(radians);
    }

    /** cos of radians */
    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    /** sqrt */
    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    /** floor (double) to int */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** floor (float) to int */
    public static int m_14143_(float value) {
        return (int) Math.floor(value);
    }

    /** ceil (float) to int */
    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    /** lerp (double): start + delta * (end - start) */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** lerp (float) */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** lerp (int): start + floor(delta * (end - start)) */
    public static int m_269140_(float delta, int start, int end) {
        return start + m_14143_(delta * (end - start));
    }

    /** wrapDegrees: the same angle in [-180, 180). */
    public static float m_14177_(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    /** rotLerp: lerp between angles the short way round. */
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }
}
