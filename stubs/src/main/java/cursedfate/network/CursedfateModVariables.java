// Stand-in for cursedfate.network.CursedfateModVariables (the mod's build host): the target mod's per-player variables capability and its world-wide map variables.
package cursedfate.network;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public class CursedfateModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {
    });

    // The client-side copies, one per player UUID: a client-side player's capability is this
    // object, and syncPlayerVariables writes into it.
    private static final Map<UUID, PlayerVariables> CLIENT_COPIES = new ConcurrentHashMap<>();
    private static MapVariables clientMapVariables = new MapVariables();

    // Called by the stand-in loader with the mod event bus: registers the capability and the
    // listeners that attach it to players, keep it across respawn and sync it at login.
    public static void standinRegister(IEventBus modBus) {
        modBus.addListener((RegisterCapabilitiesEvent event) -> event.register(PlayerVariables.class));
        MinecraftForge.EVENT_BUS.addGenericListener(Entity.class, CursedfateModVariables::attach);
        MinecraftForge.EVENT_BUS.addListener(CursedfateModVariables::onClone);
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> sync(event.getEntity()));
    }

    public static PlayerVariables standinClientCopy(UUID player) {
        return CLIENT_COPIES.computeIfAbsent(player, id -> new PlayerVariables());
    }

    private static void attach(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player player) {
            event.addCapability(new ResourceLocation("cursedfate", "player_variables"), new Provider(player));
        }
    }

    // The new player body keeps all variables. After a death the old body's capabilities are
    // invalidated, so they are revived for the copy and invalidated again.
    private static void onClone(PlayerEvent.Clone event) {
        if (event.isWasDeath()) {
            event.getOriginal().reviveCaps();
        }
        PlayerVariables original = event.getOriginal().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        PlayerVariables copy = event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (original != null && copy != null) {
            copy.standinCopyFrom(original);
        }
        if (event.isWasDeath()) {
            event.getOriginal().invalidateCaps();
        }
    }

    private static void sync(Entity entity) {
        entity.getCapability(PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> vars.syncPlayerVariables(entity));
    }

    // Server-side players keep their own variables (saved with the player); a client-side player's
    // capability resolves to the client copy for its UUID.
    private static final class Provider implements ICapabilitySerializable<CompoundTag> {
        private final Player player;
        private final PlayerVariables own = new PlayerVariables();
        private final LazyOptional<PlayerVariables> optional;

        Provider(Player player) {
            this.player = player;
            this.optional = LazyOptional.of(this::resolve);
        }

        private PlayerVariables resolve() {
            boolean client = player.m_9236_() != null && player.m_9236_().m_5776_();
            return client ? standinClientCopy(player.m_20148_()) : own;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return PLAYER_VARIABLES_CAPABILITY.orEmpty(cap, optional);
        }

        @Override
        public CompoundTag serializeNBT() {
            return resolve().standinSave();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            resolve().standinLoad(tag);
        }
    }

    public static class PlayerVariables {
        public String Technique = "";
        public String Menu = "";
        public String MechamaruUUID = "";
        public String MechamaruPlayeCloneUUID = "";
        public String DimensionMechamaruID = "";
        public String DimensionMechamaruPlayerID = "";
        public boolean InMechamaruForm = false;
        public boolean MechamaruSheild = false;
        public boolean MechamaruDrilMoveActive = false;
        public boolean AbilityTickPerformanceFix = false;
        public boolean Chant = false;
        public boolean DivergenFist = false;
        public boolean Flow = false;
        public boolean InfinityToggled = false;
        public boolean MaximumOutput = false;
        public boolean PresetSwich = false;
        public boolean QuickUseBar = false;
        public boolean RCT = false;
        public boolean SixEyes = false;
        public boolean holdability = false;
        public boolean holdability1 = false;
        public boolean holdability2 = false;
        public boolean holdability3 = false;
        public boolean holdability4 = false;
        public boolean holdability5 = false;
        public boolean holdability6 = false;
        public boolean holdability7 = false;
        public boolean holdability8 = false;
        public boolean holdability9 = false;
        public boolean holdability10 = false;
        public boolean holdability11 = false;
        public double CursedEnegry = 0.0;
        public double CursedEnegryMax = 0.0;
        public double CEMastery = 0.0;
        public double InnateMasteryXp = 0.0;
        public double AbilityToCast = 0.0;
        public double AbilityToBind = 0.0;
        public double AbilityNumHeld = 0.0;
        public double CopyId = 0.0;
        public double CopyNumHeld = 0.0;
        public double CurrentBindingVow = 0.0;
        public double ChantDamageBoost = 0.0;
        public double ChantNum = 0.0;
        public double ChantNumber = 0.0;
        public double ChantTickDown = 0.0;
        public double MechDashNum = 0.0;
        public double PlayerHealthPre = 0.0;
        public double TickFix = 0.0;
        public double CombatModeType = 0.0;
        public double selectedslottoactivate = 0.0;
        public double CoordsOfMechX = 0.0;
        public double CoordsOfMechY = 0.0;
        public double CoordsOfMechZ = 0.0;
        public double CoordsOfCloneX = 0.0;
        public double CoordsOfCloneY = 0.0;
        public double CoordsOfCloneZ = 0.0;
        public double MenuAbilitySlotId1 = 0.0;
        public double MenuAbilitySlotId2 = 0.0;
        public double MenuAbilitySlotId3 = 0.0;
        public double MenuAbilitySlotId4 = 0.0;
        public double MenuAbilitySlotId5 = 0.0;
        public double MenuAbilitySlotId6 = 0.0;
        public double AbilityNum1 = 0.0;
        public double AbilityNum2 = 0.0;
        public double AbilityNum3 = 0.0;
        public double AbilityNum4 = 0.0;
        public double AbilityNum5 = 0.0;
        public double AbilityNum6 = 0.0;
        public double AbilityNum7 = 0.0;
        public double AbilityNum8 = 0.0;
        public double AbilityNum9 = 0.0;
        public double AbilityNum10 = 0.0;
        public double AbilityNum11 = 0.0;
        public double AbilityNum12 = 0.0;
        public double AbilityNum13 = 0.0;
        public double AbilityNum14 = 0.0;
        public double AbilityNum15 = 0.0;
        public double AbilityNum16 = 0.0;
        public double AbilityNum17 = 0.0;
        public double AbilityNum18 = 0.0;
        public double AbilityNum19 = 0.0;
        public double AbilityNum20 = 0.0;
        public double AbilityNum21 = 0.0;
        public double AbilityNum22 = 0.0;
        public double abilitycooldown1 = 0.0;
        public double abilitycooldown2 = 0.0;
        public double abilitycooldown3 = 0.0;
        public double abilitycooldown4 = 0.0;
        public double abilitycooldown5 = 0.0;
        public double abilitycooldown6 = 0.0;
        public double abilitycooldown7 = 0.0;
        public double abilitycooldown8 = 0.0;
        public double abilitycooldown9 = 0.0;
        public double abilitycooldown10 = 0.0;
        public double abilitycooldown11 = 0.0;
        public double abilitycooldown12 = 0.0;
        public double abilitycooldown13 = 0.0;
        public double abilitycooldown14 = 0.0;
        public double abilitycooldown15 = 0.0;
        public double abilitycooldown16 = 0.0;
        public double abilitycooldown17 = 0.0;
        public double abilitycooldown18 = 0.0;
        public double abilitycooldown19 = 0.0;
        public double abilitycooldown20 = 0.0;
        public double abilitycooldown21 = 0.0;
        public double abilitycooldown22 = 0.0;

        // Copies every variable to the client-side copy of this server player.
        public void syncPlayerVariables(Entity entity) {
            if (entity instanceof ServerPlayer player) {
                standinClientCopy(player.m_20148_()).standinCopyFrom(this);
            }
        }

        public void standinCopyFrom(PlayerVariables other) {
            if (other == this) {
                return;
            }
            try {
                for (Field field : fields()) {
                    field.set(this, field.get(other));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        public CompoundTag standinSave() {
            CompoundTag tag = new CompoundTag();
            try {
                for (Field field : fields()) {
                    Object value = field.get(this);
                    if (value instanceof String s) {
                        tag.m_128359_(field.getName(), s);
                    } else if (value instanceof Boolean b) {
                        tag.m_128379_(field.getName(), b);
                    } else {
                        tag.m_128347_(field.getName(), (Double) value);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return tag;
        }

        public void standinLoad(CompoundTag tag) {
            try {
                for (Field field : fields()) {
                    String key = field.getName();
                    if (!tag.m_128441_(key)) {
                        continue;
                    }
                    if (field.getType() == String.class) {
                        field.set(this, tag.m_128461_(key));
                    } else if (field.getType() == boolean.class) {
                        field.setBoolean(this, tag.m_128471_(key));
                    } else {
                        field.setDouble(this, tag.m_128459_(key));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Field[] fields() {
            return java.util.Arrays.stream(PlayerVariables.class.getDeclaredFields())
                    .filter(f -> Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()))
                    .toArray(Field[]::new);
        }
    }

    // World-wide variables, kept in the overworld's saved data.
    public static class MapVariables extends SavedData {
        public static final String DATA_NAME = "cursedfate_mapvars";
        public boolean NoCooldown = false;
        public boolean WorldDestruction = false;

        public static MapVariables get(LevelAccessor world) {
            if (world instanceof ServerLevel level) {
                return level.m_7654_().m_129783_().m_8895_().m_164861_(MapVariables::load, MapVariables::new, DATA_NAME);
            }
            return clientMapVariables;
        }

        private static MapVariables load(CompoundTag tag) {
            MapVariables vars = new MapVariables();
            vars.NoCooldown = tag.m_128471_("NoCooldown");
            vars.WorldDestruction = tag.m_128471_("WorldDestruction");
            return vars;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("NoCooldown", NoCooldown);
            tag.m_128379_("WorldDestruction", WorldDestruction);
            return tag;
        }
    }
}
