/*
 * Holds the record of one puppet body: its uuid, last known dimension and position, body status,
 * variant, capsule state, deployment generation and death cause, and converts it to and from a
 * CompoundTag. The constructors chain down to the last one, which normalizes input: a null status
 * becomes BodyStatus.empty(), a blank variant becomes "standard", a null holder becomes empty, a
 * negative generation becomes 0 and a blank cause becomes "signal lost". The mutators move the ref
 * between three states, seen in the world, held in a capsule, and destroyed. Each method that
 * moves it into one of these states resets the flags of the others.
 */
package com.evtenor.mechamarurevivalcompat.puppet;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class PuppetRef {
    /**
     * Keys of the saved tag; load reads the same constants, so renaming one leaves data saved
     * under the old key unread.
     */
    private static final String UUID = "Uuid";
    private static final String NAME = "Name";
    private static final String DIMENSION = "Dimension";
    private static final String X = "X";
    private static final String Y = "Y";
    private static final String Z = "Z";
    private static final String HEALTH = "Health";
    private static final String MAX_HEALTH = "MaxHealth";
    private static final String STATUS = "Status";
    private static final String LAST_SEEN_GAME_TIME = "LastSeenGameTime";
    private static final String DESTROYED = "Destroyed";
    private static final String VARIANT = "Variant";
    private static final String CAPSULED = "Capsuled";
    private static final String CAPSULE_HOLDER = "CapsuleHolder";
    private static final String DEPLOYMENT_GENERATION = "DeploymentGeneration";
    private static final String DEATH_CAUSE = "DeathCause";

    /**
     * The uuid is the only final field and the only value load insists on, since a blank uuid
     * makes load return empty.
     */
    private final String uuid;
    private String name;
    private String dimension;
    private double x;
    private double y;
    private double z;
    private BodyStatus status;
    private long lastSeenGameTime;
    private boolean destroyed;
    private String variant;
    private boolean capsuled;
    private String capsuleHolder;
    private int deploymentGeneration;
    private String deathCause;

    /**
     * Shortest form: builds the status from raw health values and defaults to not destroyed,
     * variant "standard", not capsuled, no holder, generation 0 and cause "signal lost", the last
     * coming from cleanDeathCause("").
     */
    public PuppetRef(String uuid, String name, String dimension, double x, double y, double z, float health, float maxHealth, long lastSeenGameTime) {
        this(uuid, name, dimension, x, y, z, BodyStatus.of(health, maxHealth), lastSeenGameTime, false);
    }

    public PuppetRef(String uuid, String name, String dimension, double x, double y, double z, BodyStatus status, long lastSeenGameTime) {
        this(uuid, name, dimension, x, y, z, status, lastSeenGameTime, false);
    }

    public PuppetRef(String uuid, String name, String dimension, double x, double y, double z, BodyStatus status, long lastSeenGameTime, boolean destroyed) {
        this(uuid, name, dimension, x, y, z, status, lastSeenGameTime, destroyed, "standard");
    }

    public PuppetRef(String uuid, String name, String dimension, double x, double y, double z, BodyStatus status, long lastSeenGameTime, boolean destroyed, String variant) {
        this(uuid, name, dimension, x, y, z, status, lastSeenGameTime, destroyed, variant, false, "", 0);
    }

    public PuppetRef(String uuid,
                     String name,
                     String dimension,
                     double x,
                     double y,
                     double z,
                     BodyStatus status,
                     long lastSeenGameTime,
                     boolean destroyed,
                     String variant,
                     boolean capsuled,
                     String capsuleHolder,
                     int deploymentGeneration) {
        this(uuid, name, dimension, x, y, z, status, lastSeenGameTime, destroyed, variant, capsuled, capsuleHolder, deploymentGeneration, "");
    }

    public PuppetRef(String uuid,
                     String name,
                     String dimension,
                     double x,
                     double y,
                     double z,
                     BodyStatus status,
                     long lastSeenGameTime,
                     boolean destroyed,
                     String variant,
                     boolean capsuled,
                     String capsuleHolder,
                     int deploymentGeneration,
                     String deathCause) {
        this.uuid = uuid;
        this.name = name;
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.status = status == null ? BodyStatus.empty() : status;
        this.lastSeenGameTime = lastSeenGameTime;
        this.destroyed = destroyed;
        this.variant = cleanVariant(variant);
        this.capsuled = capsuled;
        this.capsuleHolder = capsuleHolder == null ? "" : capsuleHolder;
        this.deploymentGeneration = Math.max(0, deploymentGeneration);
        this.deathCause = cleanDeathCause(deathCause);
    }

    public String uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String dimension() {
        return dimension;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public float health() {
        return status.health();
    }

    public float maxHealth() {
        return status.maxHealth();
    }

    public BodyStatus status() {
        return status;
    }

    public void setStatus(BodyStatus status) {
        this.status = status == null ? BodyStatus.empty() : status;
    }

    public long lastSeenGameTime() {
        return lastSeenGameTime;
    }

    public boolean destroyed() {
        return destroyed;
    }

    public String variant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = cleanVariant(variant);
    }

    public boolean capsuled() {
        return capsuled;
    }

    public String capsuleHolder() {
        return capsuleHolder;
    }

    public int deploymentGeneration() {
        return deploymentGeneration;
    }

    public String deathCause() {
        return deathCause;
    }

    /**
     * Bumps and returns the counter, so a generation of 3 becomes 4; the max guard keeps the
     * result at 1 or more.
     */
    public int nextDeploymentGeneration() {
        deploymentGeneration = Math.max(0, deploymentGeneration) + 1;
        return deploymentGeneration;
    }

    /**
     * Moves the ref into a capsule without touching position or status; the cause is set to the
     * empty string directly rather than passing through cleanDeathCause.
     */
    public void markCapsuled(String holderName) {
        this.capsuled = true;
        this.capsuleHolder = holderName == null ? "" : holderName;
        this.destroyed = false;
        this.deathCause = "";
    }

    /**
     * Tracks a capsule as it moves with its holder: position, holder and time change while status
     * is left as it was, and the destroyed flag and cause are cleared just as in markCapsuled.
     */
    public void updateCapsuleLocation(String dimension, double x, double y, double z, String holderName, long lastSeenGameTime) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.capsuled = true;
        this.capsuleHolder = holderName == null ? "" : holderName;
        this.lastSeenGameTime = lastSeenGameTime;
        this.destroyed = false;
        this.deathCause = "";
    }

    public void clearCapsuled() {
        this.capsuled = false;
        this.capsuleHolder = "";
    }

    public void updateLocation(String dimension, double x, double y, double z, float health, float maxHealth, long lastSeenGameTime) {
        updateLocation(dimension, x, y, z, BodyStatus.of(health, maxHealth), lastSeenGameTime);
    }

    /**
     * A sighting in the world: besides position, status and time, it clears the destroyed flag,
     * cause and capsule state, so a ref seen again after markDestroyed or markCapsuled counts as
     * live and unheld.
     */
    public void updateLocation(String dimension, double x, double y, double z, BodyStatus status, long lastSeenGameTime) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        setStatus(status);
        this.lastSeenGameTime = lastSeenGameTime;
        this.destroyed = false;
        this.deathCause = "";
        clearCapsuled();
    }

    public void markDestroyed() {
        markDestroyed("signal lost");
    }

    /**
     * Health goes to 0 through status.withHealth, and the capsule state is cleared so the ref is
     * not reported as both destroyed and held. A null or blank cause is stored as "signal lost",
     * the same text the no-argument overload passes.
     */
    public void markDestroyed(String cause) {
        this.status = status.withHealth(0.0F);
        this.destroyed = true;
        this.deathCause = cleanDeathCause(cause);
        clearCapsuled();
    }

    /**
     * Records where and when the body was lost before delegating, so the saved position is the
     * place of loss rather than the last sighting.
     */
    public void markDestroyed(String dimension, double x, double y, double z, long lastSeenGameTime, String cause) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.lastSeenGameTime = lastSeenGameTime;
        markDestroyed(cause);
    }

    /**
     * Health and max health are written twice, as flat floats and inside the Status compound from
     * status.save(), so load can rebuild the status from either form.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(UUID, uuid);
        tag.m_128359_(NAME, name);
        tag.m_128359_(DIMENSION, dimension);
        tag.m_128347_(X, x);
        tag.m_128347_(Y, y);
        tag.m_128347_(Z, z);
        tag.m_128350_(HEALTH, health());
        tag.m_128350_(MAX_HEALTH, maxHealth());
        tag.m_128365_(STATUS, status.save());
        tag.m_128356_(LAST_SEEN_GAME_TIME, lastSeenGameTime);
        tag.m_128379_(DESTROYED, destroyed);
        tag.m_128359_(VARIANT, variant);
        tag.m_128379_(CAPSULED, capsuled);
        tag.m_128359_(CAPSULE_HOLDER, capsuleHolder);
        tag.m_128405_(DEPLOYMENT_GENERATION, deploymentGeneration);
        tag.m_128359_(DEATH_CAUSE, deathCause);
        return tag;
    }

    /**
     * Returns empty for a missing or blank uuid. The Status compound wins when present, otherwise
     * the status is built from the flat Health and MaxHealth floats. Every other field passes
     * through the full constructor, so loaded values get the same normalization as new refs.
     */
    public static Optional<PuppetRef> load(CompoundTag tag) {
        String uuid = tag.m_128461_(UUID);
        if (uuid == null || uuid.isBlank()) {
            return Optional.empty();
        }

        // 10 is the compound tag type id
        BodyStatus status = tag.m_128425_(STATUS, 10)
                ? BodyStatus.load(tag.m_128469_(STATUS))
                : BodyStatus.of(tag.m_128457_(HEALTH), tag.m_128457_(MAX_HEALTH));
        return Optional.of(new PuppetRef(
                uuid,
                tag.m_128461_(NAME),
                tag.m_128461_(DIMENSION),
                tag.m_128459_(X),
                tag.m_128459_(Y),
                tag.m_128459_(Z),
                status,
                tag.m_128454_(LAST_SEEN_GAME_TIME),
                tag.m_128471_(DESTROYED),
                tag.m_128461_(VARIANT),
                tag.m_128471_(CAPSULED),
                tag.m_128461_(CAPSULE_HOLDER),
                tag.m_128451_(DEPLOYMENT_GENERATION),
                tag.m_128461_(DEATH_CAUSE)
        ));
    }

    /**
     * Null or blank becomes "standard", matching PuppetVariant.byId's fallback; any other string
     * is kept exactly, without trimming or lowercasing.
     */
    private static String cleanVariant(String variant) {
        return variant == null || variant.isBlank() ? "standard" : variant;
    }

    /**
     * Shared by the constructor and markDestroyed so both treat a blank cause the same way.
     */
    private static String cleanDeathCause(String cause) {
        return cause == null || cause.isBlank() ? "signal lost" : cause;
    }
}
