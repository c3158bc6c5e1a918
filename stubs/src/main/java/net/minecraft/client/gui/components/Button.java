// Stand-in for net.minecraft.client.gui.components.Button (the mod's build host): a button that runs its press action when left-clicked inside its bounds.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    // builder(message, onPress)
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Unlike Minecraft, this stub plays no click sound and ignores the active and visible
        // flags; only the left button and bounds count.
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onPress();
        return true;
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        // bounds(x, y, width, height)
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        // build
        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
