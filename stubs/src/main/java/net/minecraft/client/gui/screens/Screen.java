// Stand-in for net.minecraft.client.gui.screens.Screen (the mod's build host): a GUI screen with its widgets; init on open and resize, input dispatched to the widgets, Esc closes.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_; // title
    protected Minecraft f_96541_; // minecraft
    protected Font f_96547_; // font
    public int f_96543_; // width (GUI units)
    public int f_96544_; // height
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    // hasShiftDown: either shift key is held
    public static boolean m_96638_() {
        return InputConstants.standinHeldKeys.contains(340) || InputConstants.standinHeldKeys.contains(344);
    }

    /** Called by Minecraft.setScreen and on a resize: takes the size, drops the old widgets and runs init. */
    public void standinInit(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    // init: adds the widgets
    protected void m_7856_() {
    }

    // removed: the screen was replaced or closed
    public void m_7861_() {
    }

    // onClose
    public void m_7379_() {
        (f_96541_ != null ? f_96541_ : Minecraft.m_91087_()).m_91152_(null);
    }

    // isPauseScreen
    public boolean m_7043_() {
        return true;
    }

    // Whether Esc closes the screen.
    public boolean shouldCloseOnEsc() {
        return true;
    }

    // tick
    public void m_86600_() {
    }

    // addRenderableWidget
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    // clearWidgets
    protected void m_169413_() {
        renderables.clear();
        children.clear();
        focused = null;
    }

    // setFocused: the old focused widget loses focus, the new one gets it
    public void m_7522_(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }

    // Stand-in: the widgets (input order) and the focused one, for tests.
    public List<GuiEventListener> standinChildren() {
        return new ArrayList<>(children);
    }

    public GuiEventListener standinFocused() {
        return focused;
    }

    // renderBackground: draws nothing
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : new ArrayList<>(renderables)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    // The screen itself always counts as focused.
    @Override
    public void m_93692_(boolean focused) {
    }

    @Override
    public boolean m_93696_() {
        return true;
    }

    // The first widget that takes the click gets the focus.
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                dragging = button == 0;
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        for (GuiEventListener child : new ArrayList<>(children)) child.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    // Scrolling goes to the widget under the mouse.
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            // Each widget under the mouse is tried in turn here; Minecraft's screen offers the
            // scroll only to the first one.
            if (child.isMouseOver(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    // Esc closes the screen (if it allows that); other keys go to the focused widget.
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Tab and arrow keys do nothing here; Minecraft's screen moves the focus between widgets
        // with them.
        if (keyCode == 256 && shouldCloseOnEsc()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        return focused != null && focused.charTyped(c, modifiers);
    }

    // Stand-in: the mouse was released (ends a drag).
    public void standinMouseReleased() {
        dragging = false;
    }
}
