/*
 * Lists the puppet upgrade variants with their saved ids and display names, and derives each
 * variant's render scales from a base scale per variant.
 */
package com.evtenor.mechamarurevivalcompat.variant;

import java.util.Locale;

public enum PuppetVariant {
    STANDARD("standard", "Standard"),
    MODELED("modeled", "Modeled"),
    DRILL("drill", "Drill"),
    SCOUT("scout", "Scout"),
    REINFORCED("reinforced", "Reinforced");

    public static final float CURSED_FATE_CONTROLLED_RENDER_SCALE = 0.9375F;
    public static final float AVERAGE_PUPPET_RENDER_SCALE = 1.0625F;

    private final String id;
    private final String displayName;

    PuppetVariant(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * The next two methods divide this by a reference scale: SCOUT gives 0.9 / 0.9375 = 0.96
     * controlled and 0.9 / 1.0625 ≈ 0.847 for attachments, REINFORCED gives 1.25 for attachments,
     * and STANDARD and DRILL get exactly 1.0.
     */
    public float renderScaleToPlayer() {
        return switch (this) {
            case MODELED -> 1.000F;
            case SCOUT -> 0.900F;
            case REINFORCED -> 1.328125F;
            default -> AVERAGE_PUPPET_RENDER_SCALE;
        };
    }

    public float controlledRenderScaleMultiplier() {
        return renderScaleToPlayer() / CURSED_FATE_CONTROLLED_RENDER_SCALE;
    }

    public float attachmentRenderScale() {
        return renderScaleToPlayer() / AVERAGE_PUPPET_RENDER_SCALE;
    }

    /**
     * Trims and lowercases before matching ids, so " Drill " resolves to DRILL; null, blank or
     * unknown ids all fall back to STANDARD.
     */
    public static PuppetVariant byId(String id) {
        if (id == null || id.isBlank()) {
            return STANDARD;
        }
        String clean = id.trim().toLowerCase(Locale.ROOT);
        for (PuppetVariant variant : values()) {
            if (variant.id.equals(clean)) {
                return variant;
            }
        }
        return STANDARD;
    }
}
