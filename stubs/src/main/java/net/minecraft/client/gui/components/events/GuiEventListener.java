// Stand-in for net.minecraft.client.gui.components.events.GuiEventListener (the mod's build host): something that takes mouse and keyboard input; by default it takes none.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    // mouseMoved
    default void m_94757_(double mouseX, double mouseY) {
    }

    // mouseClicked: true when the click was taken
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    // mouseDragged
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    // mouseScrolled
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    // keyPressed(GLFW key, scancode, modifiers)
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    // a typed character
    default boolean charTyped(char c, int modifiers) {
        return false;
    }

    // whether the point is inside
    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    // setFocused
    void m_93692_(boolean focused);

    // isFocused
    boolean m_93696_();
}
