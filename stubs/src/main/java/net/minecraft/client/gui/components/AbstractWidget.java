// Stand-in for net.minecraft.client.gui.components.AbstractWidget (the mod's build host): a widget with bounds, a message and a focused flag.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    // setMessage
    public void m_93666_(Component message) {
        this.message = message;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Unlike Minecraft, which also requires the widget to be active and visible, this stub
        // checks only the bounds.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Draws nothing and tracks no hover state here, unlike Minecraft, whose render does both when
     * the widget is visible.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    // Stand-in accessors, so a test can find a widget and click inside it.
    public Component standinMessage() {
        return message;
    }

    public int standinX() {
        return x;
    }

    public int standinY() {
        return y;
    }

    public int standinWidth() {
        return width;
    }

    public int standinHeight() {
        return height;
    }
}
