/*
 * Server-to-client message for a styled HUD notice with style, title, subtitle, duration, color
 * and a critical flag, handled on the client under variant_hud. Every limit is applied in the
 * constructor, and decode also goes through it, so both sides hold the same trimmed and clamped
 * values.
 */
package com.evtenor.mechamarurevivalcompat.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class VariantHudPacket {
    private final String style;
    private final String title;
    private final String subtitle;
    private final int duration;
    private final int color;
    private final boolean critical;

    public VariantHudPacket(String style, String title, String subtitle, int duration, int color, boolean critical) {
        // Length caps apply after trimming: style 24, title 48 and subtitle 80 characters.
        this.style = safe(style, 24);
        this.title = safe(title, 48);
        this.subtitle = safe(subtitle, 80);
        // Duration is clamped to 8..140: 3 becomes 8, 200 becomes 140, and 60 stays 60.
        this.duration = Math.max(8, Math.min(140, duration));
        // Masking keeps only the low 24 bits, so 0xFF112233 becomes 0x112233 and the stored value
        // is never negative.
        this.color = color & 0xFFFFFF;
        this.critical = critical;
    }

    public static void encode(VariantHudPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.style);
        buf.m_130070_(msg.title);
        buf.m_130070_(msg.subtitle);
        buf.m_130130_(msg.duration);
        buf.m_130130_(msg.color);
        buf.writeBoolean(msg.critical);
    }

    public static VariantHudPacket decode(FriendlyByteBuf buf) {
        return new VariantHudPacket(buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(VariantHudPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientPacketDispatch.run("variant_hud", msg.style, msg.title, msg.subtitle, msg.duration, msg.color, msg.critical));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Null becomes an empty string; otherwise the value is trimmed first and then cut. A
     * 30-character style that trims to 26 characters is cut to its first 24.
     */
    private static String safe(String value, int maxLength) {
        String clean = value == null ? "" : value.trim();
        return clean.length() > maxLength ? clean.substring(0, maxLength) : clean;
    }
}
