// Stand-in for net.minecraft.world.entity.Entity (the mod's build host): position, rotation, motion, ids, names, flags, riding, removal, persistent data and a save/load of them.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity extends net.minecraftforge.common.capabilities.CapabilityProvider<Entity> {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        // the entity is gone for good (not just unloaded or moved)
        public boolean standinDestroys() {
            return destroy;
        }
    }

    private final EntityType<?> type;
    protected Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private final RandomSource random = RandomSource.m_216327_();

    private double x, y, z;
    private AABB bb;
    // previous-tick position (xo, yo, zo) and the older render position (xOld, yOld, zOld)
    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    private float yRot, xRot;
    // previous-tick yaw and pitch
    public float f_19859_, f_19860_;
    private Vec3 deltaMovement = new Vec3(0.0D, 0.0D, 0.0D);

    public float f_19789_; // fall distance
    public boolean f_19794_; // no physics (no collision)
    public int f_19797_; // tick count
    public int f_19802_; // invulnerable (hurt cooldown) ticks
    public boolean f_19864_; // hurt marked: motion must be resent
    public boolean f_19812_; // has impulse: motion was changed from outside

    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean onGround;
    private int remainingFireTicks;
    private int airSupply = 300;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // getType
    public EntityType<?> m_6095_() {
        return type;
    }

    // ---- identity ----
    // getId
    public int m_19879_() {
        return id;
    }

    // setId
    public void m_20234_(int id) {
        this.id = id;
    }

    // getUUID
    public UUID m_20148_() {
        return uuid;
    }

    // setUUID
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    // getStringUUID
    public String m_20149_() {
        return uuid.toString();
    }

    // getRandom
    public RandomSource m_217043_() {
        return random;
    }

    // ---- level / server ----
    // level
    public Level m_9236_() {
        return level;
    }

    // setLevel (the level that holds the entity; used when it changes dimension)
    public void standinSetLevel(Level level) {
        this.level = level;
    }

    // getServer
    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    // damageSources
    public DamageSources m_269291_() {
        return new DamageSources();
    }

    // ---- position ----
    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    // position
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    // blockPosition
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    // getEyeHeight
    public float m_20192_() {
        return m_20206_() * 0.85F;
    }

    // getEyeY
    public double m_20188_() {
        return y + m_20192_();
    }

    // getEyePosition
    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    // setPosRaw: moves the entity without touching the old position
    public void m_20343_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = standinMakeBoundingBox();
    }

    // setPos
    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
    }

    // absMoveTo: position and rotation, old position follows (no interpolation)
    public void m_19890_(double x, double y, double z, float yaw, float pitch) {
        m_20343_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        m_146922_(yaw);
        m_146926_(pitch);
        f_19859_ = yaw;
        f_19860_ = pitch;
    }

    // moveTo: like absMoveTo, and the render position follows too
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_19890_(x, y, z, yaw, pitch);
        f_19790_ = x;
        f_19791_ = y;
        f_19792_ = z;
    }


    // setOldPosAndRot: previous-tick and render positions and rotations take the current values
    public void m_146867_() {
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    private AABB standinMakeBoundingBox() {
        float w = (type == null ? 0.6F : type.standinWidth()) / 2.0F;
        return new AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w);
    }

    // getBoundingBox: from position and the type's size, unless set since the last move
    public AABB m_20191_() {
        if (bb == null) {
            bb = standinMakeBoundingBox();
        }
        return bb;
    }

    // setBoundingBox: kept until the entity next moves or refreshes its dimensions
    public void m_20011_(AABB box) {
        this.bb = box;
    }

    // getBbHeight
    public float m_20206_() {
        return type == null ? 1.8F : type.standinHeight();
    }

    // refreshDimensions: the size is fixed by the type here, so the box is rebuilt from the position
    public void m_6210_() {
        bb = standinMakeBoundingBox();
    }

    // distanceToSqr(x, y, z)
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // distanceToSqr(Vec3)
    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    // distanceToSqr(Entity)
    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }


    // ---- rotation ----
    // getYRot
    public float m_146908_() {
        return yRot;
    }

    // getXRot
    public float m_146909_() {
        return xRot;
    }

    // setYRot
    public void m_146922_(float yaw) {
        if (Float.isFinite(yaw)) {
            this.yRot = yaw;
        }
    }

    // setXRot
    public void m_146926_(float pitch) {
        if (Float.isFinite(pitch)) {
            this.xRot = pitch;
        }
    }

    // getYHeadRot (plain entities have no head)
    public float m_6080_() {
        return 0.0F;
    }

    // setYHeadRot
    public void m_5616_(float yaw) {
    }

    // setYBodyRot
    public void m_5618_(float yaw) {
    }

    // ---- motion ----
    // getDeltaMovement
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    // setDeltaMovement(Vec3)
    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    // setDeltaMovement(x, y, z)
    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    // onGround
    public boolean m_20096_() {
        return onGround;
    }

    // setOnGround
    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    // ---- flags ----
    // isInvulnerable
    public boolean m_20147_() {
        return invulnerable;
    }

    // setInvulnerable
    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    // isInvulnerableTo: the invulnerable flag blocks every source that does not bypass it
    public boolean m_6673_(DamageSource source) {
        // There is no exception for creative players here; in the game their damage gets past the
        // invulnerable flag.
        return m_213877_() || invulnerable && !source.standinBypassesInvulnerability();
    }

    // isNoGravity
    public boolean m_20068_() {
        return noGravity;
    }

    // setNoGravity
    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    // setSilent
    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    // isInvisibleTo: an invisible entity is hidden from every player
    public boolean m_20177_(net.minecraft.world.entity.player.Player player) {
        // The player is ignored here; the game also shows an invisible entity to spectators and to
        // teammates who can see invisible friends.
        return m_20145_();
    }

    // isDiscrete: shown crouched
    public boolean m_20163_() {
        return m_6144_();
    }

    // isInWater
    public boolean m_20069_() {
        // Only the block at the entity's position is checked here; the game reads a flag it sets
        // each tick from the whole bounding box.
        return level != null && level.m_8055_(m_20183_()).m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13131_);
    }

    // Forge's isInFluidType: in any fluid
    public boolean isInFluidType() {
        // Only water counts here; Forge counts any fluid type.
        return m_20069_();
    }

    // getEyePosition(partialTick): between the old and the current eye position
    public Vec3 m_20299_(float partialTick) {
        return new Vec3(f_19854_ + (x - f_19854_) * partialTick, f_19855_ + (y - f_19855_) * partialTick + m_20192_(), f_19856_ + (z - f_19856_) * partialTick);
    }

    // lerpTo: the client moves there (at once here)
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // This also resets the previous-tick position and rotation, which the game's plain lerpTo
        // leaves alone.
        m_19890_(x, y, z, yaw, pitch);
    }

    private boolean silent;

    // isInvisible
    public boolean m_20145_() {
        return invisible;
    }

    // setInvisible
    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    // isShiftKeyDown
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    // setShiftKeyDown
    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    // isCrouching
    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    // getPose
    public Pose m_20089_() {
        return pose;
    }

    // setPose
    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    // isSpectator
    public boolean m_5833_() {
        return false;
    }

    // getRemainingFireTicks
    public int m_20094_() {
        return remainingFireTicks;
    }

    // setRemainingFireTicks
    public void m_7311_(int ticks) {
        this.remainingFireTicks = ticks;
    }

    // clearFire
    public void m_20095_() {
        // A negative count stays as it is here; the game sets zero in every case.
        if (remainingFireTicks > 0) {
            remainingFireTicks = 0;
        }
    }



    // setAirSupply
    public void m_20301_(int air) {
        this.airSupply = air;
    }

    // getMaxAirSupply
    public int m_6062_() {
        return 300;
    }

    // ---- names ----
    // getCustomName
    public Component m_7770_() {
        return customName;
    }

    // setCustomName
    public void m_6593_(Component name) {
        this.customName = name;
    }

    // hasCustomName
    public boolean m_8077_() {
        return customName != null;
    }

    // setCustomNameVisible
    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    // isCustomNameVisible
    public boolean m_20151_() {
        return customNameVisible;
    }

    // getName: the custom name, else the type's name
    public Component m_7755_() {
        if (customName != null) {
            return customName;
        }
        // A literal text here; the game uses the type's translatable description.
        return Component.m_237113_(type == null ? getClass().getSimpleName() : type.standinName());
    }

    // getDisplayName
    public Component m_5446_() {
        return m_7755_();
    }

    // ---- tags and persistent data ----
    // getTags
    public Set<String> m_19880_() {
        return tags;
    }

    // addTag
    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    // removeTag
    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    // Forge: data other mods keep on the entity; saved with it
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // ---- riding ----
    // getVehicle
    public Entity m_20202_() {
        return vehicle;
    }

    // isPassenger
    public boolean m_20159_() {
        return vehicle != null;
    }

    // isVehicle
    public boolean m_20160_() {
        return !passengers.isEmpty();
    }


    // startRiding(vehicle, force)
    public boolean m_7998_(Entity vehicle, boolean force) {
        // The force flag is ignored here; without force the game also asks rider and vehicle
        // whether the ride is allowed.
        if (vehicle == this || vehicle == null || vehicle.level != level || this.vehicle == vehicle) {
            return false;
        }
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) {
            if (v == this) {
                return false;
            }
        }
        m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    // stopRiding
    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // ejectPassengers
    public void m_20153_() {
        for (Entity passenger : new ArrayList<>(passengers)) {
            passenger.m_8127_();
        }
    }

    // ---- removal ----
    // isRemoved
    public boolean m_213877_() {
        return removalReason != null;
    }


    // isAlive
    public boolean m_6084_() {
        return !m_213877_();
    }

    // remove(reason): marks the entity removed, takes it off its vehicle and passengers, and its level drops it
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) {
            return;
        }
        removalReason = reason;
        // The entity leaves its vehicle for every reason here; the game does so only when the
        // reason destroys the entity.
        m_8127_();
        m_20153_();
        if (reason.standinDestroys()) {
            invalidateCaps();
        }
        if (level != null) {
            level.standinDropEntity(this);
        }
    }

    // Clears the removed mark (an entity brought back into a level, e.g. after changing dimension).
    public void standinUnsetRemoved() {
        removalReason = null;
    }

    // discard
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    // kill
    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    // hurt: plain entities take no damage
    public boolean m_6469_(DamageSource source, float amount) {
        // The game's base hurt also marks the entity hurt unless it is invulnerable to the source;
        // this stub changes nothing.
        return false;
    }

    // ---- ticking ----
    // tick
    public void m_8119_() {
        m_6075_();
    }

    // baseTick: remembers last tick's position and rotation, counts ticks, burns fire down
    public void m_6075_() {
        f_19790_ = f_19854_ = x;
        f_19791_ = f_19855_ = y;
        f_19792_ = f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        // Fire only counts down here; the game's baseTick also deals burn damage.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        if (f_19802_ > 0) {
            f_19802_--;
        }
    }

    // ---- save / load (the stand-in server uses these for players across relog and for saved entities) ----
    public CompoundTag saveStandin() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("UUID", uuid);
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Invisible", invisible);
        tag.m_128379_("CustomNameVisible", customNameVisible);
        if (customName != null) {
            tag.m_128359_("CustomName", customName.getString());
        }
        ListTag tagList = new ListTag();
        for (String t : tags) {
            tagList.add(StringTag.m_129297_(t));
        }
        tag.m_128365_("Tags", tagList);
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        CompoundTag caps = serializeCaps();
        if (caps != null) {
            tag.m_128365_("ForgeCaps", caps);
        }
        return tag;
    }

    public void loadStandin(CompoundTag tag) {
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        m_7678_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        m_20334_(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) {
            airSupply = tag.m_128451_("Air");
        }
        invulnerable = tag.m_128471_("Invulnerable");
        noGravity = tag.m_128471_("NoGravity");
        invisible = tag.m_128471_("Invisible");
        customNameVisible = tag.m_128471_("CustomNameVisible");
        customName = tag.m_128441_("CustomName") ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        tags.clear();
        ListTag tagList = tag.m_128437_("Tags", 8);
        for (int i = 0; i < tagList.size(); i++) {
            tags.add(tagList.m_128778_(i));
        }
        persistentData = tag.m_128441_("ForgeData") ? tag.m_128469_("ForgeData").m_6426_() : null;
        if (tag.m_128441_("ForgeCaps")) {
            deserializeCaps(tag.m_128469_("ForgeCaps"));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_7755_().getString() + " id=" + id + " " + x + "," + y + "," + z + "]";
    }
}
