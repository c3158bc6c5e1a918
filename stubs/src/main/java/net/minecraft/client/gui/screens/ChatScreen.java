// Stand-in for net.minecraft.client.gui.screens.ChatScreen (the mod's build host): the chat screen.
package net.minecraft.client.gui.screens;

public class ChatScreen extends Screen {
}
