// Stand-in for net.minecraft.ChatFormatting (the mod's build host): the text colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    /**
     * Only two values, unlike Minecraft's enum of every colour and format code.
     */
    DARK_GRAY,
    GRAY
}
