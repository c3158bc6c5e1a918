package com.evtenor.mechamarurevivalcompat.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.level.ServerPlayer;

import standin.Client;

/** Test support for the client jobs: one game with Dev's client connected, drawn labels, what each side got. */
final class ClientSide implements AutoCloseable {
    final Game game;
    final ServerPlayer dev;
    final Minecraft mc;

    ClientSide(Path world) {
        game = new Game(world);
        dev = game.login("Dev", true);
        mc = Client.connect(dev);
    }

    /** The texts the open screen draws in one frame. */
    static List<String> shown() {
        // Renders a fresh frame, so the texts match the screen as it is now.
        Client.renderFrame();
        return Client.standinLastFrame.standinPlacedTexts.stream().map(GuiGraphics.StandinText::text).toList();
    }

    /** Clicks the middle of the last drawn text equal to label (a drawn button or a card's title). */
    static void click(String label, int button) {
        Client.renderFrame();
        // When several drawn texts match, the one drawn last is clicked.
        GuiGraphics.StandinText text = Client.standinLastFrame.standinPlacedTexts.stream()
                .filter(t -> t.text().equals(label)).reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError("no " + label + " drawn in " + shown()));
        Client.click(text.centerX(), text.centerY(), button);
    }

    /** Clicks the middle of the open screen's widget with this message (a button's label, a box's name). */
    static void press(String message) {
        AbstractWidget widget = Minecraft.m_91087_().f_91080_.standinChildren().stream()
                .filter(w -> w instanceof AbstractWidget a && a.standinMessage().getString().equals(message))
                .map(AbstractWidget.class::cast).findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + message));
        Client.click(widget.standinX() + widget.standinWidth() / 2.0D, widget.standinY() + widget.standinHeight() / 2.0D, 0);
    }

    /** Replaces the focused box's text by typing, as a player does. */
    static void retype(String text) {
        Client.tapKey(269);
        // Always taps 24 times, whatever the box holds.
        for (int i = 0; i < 24; i++) Client.tapKey(259);
        Client.type(text);
    }

    /** The mod channel messages the server received from Dev's client, of one type. */
    <T> List<T> received(Class<T> type) {
        return dev.f_8906_.f_9742_.standinReceived.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The server sends Dev's client a packet through the mod's channel. */
    void send(Object packet) {
        // Fails the test when the send does not go through.
        assertTrue(NetworkHandler.sendToPlayer(dev, packet));
    }

    /** The state a client class keeps (a private static field). */
    static Object state(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // A null instance reads the field statically, so only static fields work here.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Leaves the world, lets the client tick once more without it (as the title screen does), stops the server. */
    @Override
    public void close() {
        // The client leaves before the server stops; game.close comes last.
        Client.disconnect();
        Client.tick();
        game.close();
    }
}
