// Stand-in for net.minecraft.client.gui.screens.ChatScreen (the mod's build host): the chat input, opened with some starting text (nothing is sent; Enter closes it).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;
    private EditBox input;

    public ChatScreen(String initial) {
        super(Component.m_237113_("Chat"));
        this.initial = initial;
    }

    @Override
    protected void m_7856_() {
        input = new EditBox(f_96547_, 4, f_96544_ - 12, f_96543_ - 4, 12, Component.m_237113_("chat"));
        input.m_94199_(256);
        input.m_94144_(initial);
        m_142416_(input);
        m_7522_(input);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257 || keyCode == 335) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // Stand-in: the input field (its text starts as the text the screen was opened with).
    public EditBox standinInput() {
        return input;
    }
}
