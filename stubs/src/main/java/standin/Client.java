// Stand-in for the game client's session (the mod's build host): connects the one Minecraft to a server player, mirrors that player's level into a ClientLevel each tick, runs client ticks and feeds keyboard/mouse input.
package standin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Client {
    // Server entities within this distance of the player are mirrored into the client level.
    public static final double MIRROR_RANGE = 128.0D;
    public static final double DEFAULT_FOV = 70.0D;

    private static UUID playerId;
    private static boolean started;
    private static double mouseX;
    private static double mouseY;
    // What the last frame showed (renderFrame): its GUI graphics (the texts drawn) and the living entities rendered.
    public static GuiGraphics standinLastFrame;
    public static final java.util.List<Entity> standinDrawnEntities = new java.util.ArrayList<>();
    public static boolean standinCrosshairShown;

    private Client() {
    }

    public static boolean isConnected() {
        return playerId != null;
    }

    /**
     * Connects the client to this server player: a LocalPlayer with the same id, UUID and profile
     * in a ClientLevel mirroring the player's level, a connection, and client-bound packets handled.
     */
    public static synchronized Minecraft connect(ServerPlayer player) {
        if (isConnected()) disconnect();
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = new ClientLevel(player.m_9236_());
        LocalPlayer local = new LocalPlayer(level, player.m_36316_());
        local.m_20234_(player.m_19879_());
        copyState(player, local);
        level.standinAddEntity(local);
        minecraft.standinSetSession(new ClientPacketListener(), local, level, new User(player.m_36316_()));
        playerId = player.m_20148_();
        started = true;
        ClientBridge.standinClientPlayer = player;
        ClientBridge.enabled = true;
        mirror(minecraft, player);
        return minecraft;
    }

    /** Disconnects: closes the screen and clears the player, level and connection; client-bound packets stop. */
    public static synchronized void disconnect() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null) minecraft.m_91152_(null);
        minecraft.standinSetSession(null, null, null, null);
        if (ClientBridge.standinClientPlayer != null && ClientBridge.standinClientPlayer.m_20148_().equals(playerId)) {
            ClientBridge.standinClientPlayer = null;
        }
        ClientBridge.enabled = false;
        playerId = null;
    }

    /**
     * One client tick (once a client has connected in this JVM; it keeps ticking without a level
     * after a disconnect): ClientTickEvent START, the screen's tick, the mirror of the server
     * player's level, the local player's movement input (MovementInputUpdateEvent), particles,
     * ClientTickEvent END.
     */
    public static synchronized void tick() {
        if (!started) return;
        Minecraft minecraft = Minecraft.m_91087_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_86600_();
        // Client-side entities are never ticked here; their state comes only from the mirror
        // below.
        if (isConnected()) {
            ServerPlayer player = serverPlayer();
            if (player == null) {
                disconnect();
            } else {
                mirror(minecraft, player);
                tickInput(minecraft);
            }
        }
        minecraft.f_91061_.m_107388_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    // The connected player's current server entity (it may be a new one after a respawn), or null once logged out.
    private static ServerPlayer serverPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_6846_().m_11259_(playerId);
    }

    private static void tickInput(Minecraft minecraft) {
        LocalPlayer local = minecraft.f_91074_;
        if (local == null) return;
        local.f_108618_.standinTick(minecraft.f_91066_);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(local, local.f_108618_));
        // Sprinting starts with the sprint key while moving forward and ends when forward movement stops.
        if (minecraft.f_91066_.f_92091_.m_90857_() && local.f_108618_.f_108567_ > 0.0F) local.m_6858_(true);
        if (local.f_108618_.f_108567_ <= 0.0F) local.m_6858_(false);
    }

    // ---- the mirror ----

    private static void mirror(Minecraft minecraft, ServerPlayer player) {
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer local = minecraft.f_91074_;
        if (level == null || local == null) return;
        Level serverLevel = player.m_9236_();
        if (level.standinServerLevel() != serverLevel) {
            // The player changed dimension: a new client level, the local player moves into it.
            level.standinDropEntity(local);
            level = new ClientLevel(serverLevel);
            local.standinSetLevel(level);
            level.standinAddEntity(local);
            minecraft.standinSetSession(minecraft.m_91403_(), local, level, minecraft.m_91094_());
        }
        if (local.m_19879_() != player.m_19879_()) {
            level.standinDropEntity(local);
            local.m_20234_(player.m_19879_());
            level.standinAddEntity(local);
        }
        copyState(player, local);

        Set<Entity> kept = new HashSet<>();
        kept.add(local);
        double range = MIRROR_RANGE * MIRROR_RANGE;
        for (Entity entity : serverLevel.standinEntities()) {
            if (entity.m_213877_() || entity.m_20148_().equals(player.m_20148_())) continue;
            if (entity.m_20280_(player) > range) continue;
            Entity copy = level.m_6815_(entity.m_19879_());
            if (copy == null || !copy.m_20148_().equals(entity.m_20148_())) {
                if (copy != null) level.standinDropEntity(copy);
                copy = newCopy(entity, level);
                if (copy == null) continue;
                level.standinAddEntity(copy);
            }
            copyState(entity, copy);
            kept.add(copy);
        }
        for (Entity copy : level.standinEntities()) {
            if (!kept.contains(copy)) level.standinDropEntity(copy);
        }
    }

    // A client-side copy of the same class (other players are plain AbstractClientPlayers), with the
    // entity's saved state except its persistent data and capabilities, which are not sent to clients.
    private static Entity newCopy(Entity entity, ClientLevel level) {
        Entity copy;
        try {
            copy = entity instanceof Player player
                    ? new AbstractClientPlayer(level, player.m_36316_())
                    : entity.m_6095_().m_20615_(level);
        } catch (RuntimeException e) {
            return null;
        }
        if (copy == null) return null;
        CompoundTag tag = entity.saveStandin();
        tag.m_128473_("ForgeData");
        tag.m_128473_("ForgeCaps");
        copy.loadStandin(tag);
        copy.m_20234_(entity.m_19879_());
        copy.m_20084_(entity.m_20148_());
        return copy;
    }

    // What the server sends each tick: position, rotation, motion, pose flags, name, tick count, health.
    private static void copyState(Entity from, Entity to) {
        to.m_20343_(from.m_20185_(), from.m_20186_(), from.m_20189_());
        to.f_19854_ = from.f_19854_;
        to.f_19855_ = from.f_19855_;
        to.f_19856_ = from.f_19856_;
        to.f_19790_ = from.f_19790_;
        to.f_19791_ = from.f_19791_;
        to.f_19792_ = from.f_19792_;
        to.m_146922_(from.m_146908_());
        to.m_146926_(from.m_146909_());
        to.f_19859_ = from.f_19859_;
        to.f_19860_ = from.f_19860_;
        to.m_20256_(from.m_20184_());
        to.m_6853_(from.m_20096_());
        to.m_20124_(from.m_20089_());
        to.m_20260_(from.m_6144_());
        to.m_6842_(from.m_20145_());
        to.m_6593_(from.m_7770_());
        to.f_19797_ = from.f_19797_;
        if (from instanceof LivingEntity source && to instanceof LivingEntity target) {
            target.f_20883_ = source.f_20883_;
            target.f_20884_ = source.f_20884_;
            target.f_20885_ = source.f_20885_;
            target.f_20886_ = source.f_20886_;
            target.f_20916_ = source.f_20916_;
            target.f_20919_ = source.f_20919_;
            AttributeInstance max = source.m_21051_(Attributes.f_22276_);
            AttributeInstance targetMax = target.m_21051_(Attributes.f_22276_);
            if (max != null && targetMax != null) targetMax.m_22100_(max.m_22115_());
            target.m_21153_(source.m_21223_());
        }
    }

    // ---- input ----

    // Modifier bits of the held keys: shift 1, control 2, alt 4.
    private static int modifiers() {
        // GLFW can also report the super bit (8) and lock bits; they are never set here.
        Set<Integer> held = InputConstants.standinHeldKeys;
        int mods = 0;
        if (held.contains(340) || held.contains(344)) mods |= 1;
        if (held.contains(341) || held.contains(345)) mods |= 2;
        if (held.contains(342) || held.contains(346)) mods |= 4;
        return mods;
    }

    /**
     * A key goes down (GLFW key code): it is held; an open screen gets keyPressed, otherwise the key
     * mappings bound to it go down; then InputEvent.Key (press) is posted.
     */
    public static synchronized void pressKey(int key) {
        Minecraft minecraft = Minecraft.m_91087_();
        InputConstants.standinHeldKeys.add(key);
        int mods = modifiers();
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            // The scancode is always 0 here, where GLFW gives the key's platform scancode.
            screen.m_7933_(key, 0, mods);
        } else {
            KeyMapping.standinSet(new InputConstants.Key(InputConstants.Type.KEYSYM, key), true);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, 1, mods));
    }

    /** A key comes up: no longer held, its key mappings go up, InputEvent.Key (release) is posted. */
    public static synchronized void releaseKey(int key) {
        InputConstants.standinHeldKeys.remove(key);
        KeyMapping.standinSet(new InputConstants.Key(InputConstants.Type.KEYSYM, key), false);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, 0, modifiers()));
    }

    /** Presses and releases a key. */
    public static void tapKey(int key) {
        pressKey(key);
        releaseKey(key);
    }

    /** Types text into the open screen, one character at a time. */
    public static synchronized void type(String text) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) return;
        for (char c : text.toCharArray()) screen.charTyped(c, modifiers());
    }

    /**
     * A mouse click at GUI position (x, y): InputEvent.MouseButton.Pre (canceling stops the click),
     * then the open screen's mouseClicked (or, with no screen, the mappings bound to the button go
     * down), InputEvent.MouseButton.Post; then the release the same way.
     */
    public static synchronized void click(double x, double y, int button) {
        Minecraft minecraft = Minecraft.m_91087_();
        mouseX = x;
        mouseY = y;
        int mods = modifiers();
        InputConstants.Key key = new InputConstants.Key(InputConstants.Type.MOUSE, button);
        if (!MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, 1, mods))) {
            Screen screen = minecraft.f_91080_;
            if (screen != null) {
                screen.m_6375_(x, y, button);
            } else {
                KeyMapping.standinSet(key, true);
            }
            MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, 1, mods));
        }
        if (!MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, 0, mods))) {
            KeyMapping.standinSet(key, false);
            if (minecraft.f_91080_ != null) minecraft.f_91080_.standinMouseReleased();
            MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, 0, mods));
        }
    }

    /** The mouse moves to GUI position (x, y); the open screen gets mouseMoved. */
    public static synchronized void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen != null) screen.m_94757_(x, y);
    }

    /** The wheel turns at GUI position (x, y) (positive = up); the open screen gets mouseScrolled. */
    public static synchronized void scroll(double x, double y, double delta) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen != null) screen.m_6050_(x, y, delta);
    }

    /** The window takes a new size in pixels; an open screen is initialised again for the new GUI size. */
    public static synchronized void resizeWindow(int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91268_().standinWidth = width;
        minecraft.m_91268_().standinHeight = height;
        Screen screen = minecraft.f_91080_;
        if (screen != null) screen.standinInit(minecraft, minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_());
    }

    // ---- one frame (nothing is drawn) ----

    /**
     * One frame: the field of view (ViewportEvent.ComputeFov), the level's entities through the entity
     * render dispatcher (all but the camera's own in first person), then, unless the GUI is hidden, the HUD
     * (RenderGuiEvent.Pre, each overlay's Pre/Post, RenderGuiEvent.Post; a canceled Pre
     * skips what it covers), then the open screen's render. Answers the field of view.
     */
    public static synchronized double renderFrame() {
        Minecraft minecraft = Minecraft.m_91087_();
        ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(DEFAULT_FOV);
        MinecraftForge.EVENT_BUS.post(fov);
        GuiGraphics graphics = new GuiGraphics();
        standinLastFrame = graphics;
        standinDrawnEntities.clear();
        standinCrosshairShown = false;
        Entity camera = minecraft.m_91288_();
        if (minecraft.f_91073_ != null && camera != null) {
            for (Entity entity : minecraft.f_91073_.m_104735_()) {
                if (entity == camera && minecraft.f_91066_.m_92176_().m_90612_()) continue;
                // Partial tick is fixed here (1 for entities, 0 for the screen below), where the
                // game passes each frame's fraction of a tick.
                minecraft.m_91290_().m_114384_(entity, entity.m_20185_() - camera.m_20185_(), entity.m_20186_() - camera.m_20186_(),
                        entity.m_20189_() - camera.m_20189_(), entity.m_146908_(), 1.0F, new PoseStack(), minecraft.m_91269_().m_110104_(), 0xF000F0);
            }
        }
        if (minecraft.f_91073_ != null && !minecraft.f_91066_.f_92062_) {
            if (!MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(minecraft.m_91268_(), graphics))) {
                for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
                    if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(minecraft.m_91268_(), graphics, overlay.type()))) {
                        if (overlay == VanillaGuiOverlay.CROSSHAIR) standinCrosshairShown = true;
                        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(minecraft.m_91268_(), graphics, overlay.type()));
                    }
                }
                MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(minecraft.m_91268_(), graphics));
            }
        }
        Screen screen = minecraft.f_91080_;
        if (screen != null) screen.m_88315_(graphics, (int) mouseX, (int) mouseY, 0.0F);
        return fov.getFOV();
    }
}
