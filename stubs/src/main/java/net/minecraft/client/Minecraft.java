// Stand-in for net.minecraft.client.Minecraft (the mod's build host): the one client of this JVM: its player, level, connection and screen (set by standin.Client), options, font, window and the render helpers (which draw nothing).
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

import com.mojang.authlib.properties.PropertyMap;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

/**
 * Built on first call, unlike Minecraft, whose one client instance exists from startup.
 */
public class Minecraft {
    private static Minecraft instance;

    @Nullable
    public LocalPlayer f_91074_; // player
    @Nullable
    public ClientLevel f_91073_; // level
    @Nullable
    public Screen f_91080_; // screen
    @Nullable
    public HitResult f_91077_; // hitResult: what the crosshair points at (nothing unless a test sets it)
    public final Font f_91062_ = new Font(); // font
    public final Options f_91066_ = new Options(); // options
    public final MouseHandler f_91067_ = new MouseHandler(); // mouseHandler
    public final ParticleEngine f_91061_ = new ParticleEngine(); // particleEngine
    // gameDirectory: a temporary folder unless the system property standin.gameDir names one
    public File f_91069_;

    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    @Nullable
    private ClientPacketListener connection;
    @Nullable
    private Entity cameraEntity;
    @Nullable
    private User user;
    private EntityModelSet entityModels;
    private EntityRenderDispatcher entityRenderDispatcher;
    private ItemRenderer itemRenderer;
    private TextureManager textureManager;
    private RenderBuffers renderBuffers;
    private SkinManager skinManager;
    private RenderTarget mainRenderTarget;

    private Minecraft() {
        String dir = System.getProperty("standin.gameDir");
        try {
            f_91069_ = dir != null ? new File(dir) : Files.createTempDirectory("standin-client").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // getInstance
    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * setScreen: the old screen is told it was removed; the new one (if any) is initialised with
     * the window's GUI size.
     */
    public void m_91152_(@Nullable Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        // A null screen stays null here, unlike Minecraft, which opens the title screen when no
        // level is loaded or the death screen when the player is dead.
        f_91080_ = screen;
        if (screen != null) screen.standinInit(this, window.m_85445_(), window.m_85446_());
    }

    // getWindow
    public Window m_91268_() {
        return window;
    }

    // getConnection (null when not connected)
    @Nullable
    public ClientPacketListener m_91403_() {
        return connection;
    }

    // getCameraEntity
    @Nullable
    public Entity m_91288_() {
        return cameraEntity;
    }

    // setCameraEntity
    public void m_91118_(@Nullable Entity entity) {
        cameraEntity = entity;
    }

    // getSoundManager
    public SoundManager m_91106_() {
        return soundManager;
    }

    // getUser: the connected player's profile
    public User m_91094_() {
        // With no session this gives a user with no profile, unlike Minecraft, which always has
        // the signed-in user.
        return user == null ? new User(null) : user;
    }

    // getProfileProperties: the signed-in user's profile properties (none in the stand-in)
    public PropertyMap m_91095_() {
        return m_91094_().m_92548_() == null ? new PropertyMap() : m_91094_().m_92548_().getProperties();
    }

    // getEntityModels
    public synchronized EntityModelSet m_167973_() {
        if (entityModels == null) entityModels = new EntityModelSet();
        return entityModels;
    }

    // getEntityRenderDispatcher
    public synchronized EntityRenderDispatcher m_91290_() {
        if (entityRenderDispatcher == null) entityRenderDispatcher = new EntityRenderDispatcher(m_167973_());
        return entityRenderDispatcher;
    }

    // getItemRenderer
    public synchronized ItemRenderer m_91291_() {
        if (itemRenderer == null) itemRenderer = new ItemRenderer();
        return itemRenderer;
    }

    // getTextureManager
    public synchronized TextureManager m_91097_() {
        if (textureManager == null) textureManager = new TextureManager();
        return textureManager;
    }

    // renderBuffers
    public synchronized RenderBuffers m_91269_() {
        if (renderBuffers == null) renderBuffers = new RenderBuffers();
        return renderBuffers;
    }

    // getSkinManager
    public synchronized SkinManager m_91109_() {
        if (skinManager == null) skinManager = new SkinManager();
        return skinManager;
    }

    // getMainRenderTarget: the window's size in pixels
    public synchronized RenderTarget m_91385_() {
        if (mainRenderTarget == null) mainRenderTarget = new RenderTarget(window.standinWidth, window.standinHeight);
        mainRenderTarget.standinWidth = window.standinWidth;
        mainRenderTarget.standinHeight = window.standinHeight;
        return mainRenderTarget;
    }

    /** Stand-in: standin.Client sets the connection, player, level and user when it connects and clears them when it disconnects. */
    public void standinSetSession(@Nullable ClientPacketListener connection, @Nullable LocalPlayer player,
                                  @Nullable ClientLevel level, @Nullable User user) {
        this.connection = connection;
        this.f_91074_ = player;
        this.f_91073_ = level;
        this.user = user;
        this.cameraEntity = player;
    }
}
