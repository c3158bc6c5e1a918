/*
 * Tracks puppets as an insertion-ordered map from uuid to PuppetRef, together with a selected
 * uuid, a controlled uuid and an optional parked player body status. A puppet is selectable while
 * it is neither destroyed nor capsuled. When the selected puppet is removed or destroyed, or the
 * getter or load finds it unselectable, the selection falls back to the first selectable puppet in
 * map order, or to an empty string. In the same cases the controlled uuid is cleared rather than
 * moved. State persists through save and load as NBT, and copyFrom rebuilds every entry and status
 * from another instance.
 */
package com.evtenor.mechamarurevivalcompat.puppet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class MechamaruPuppetData {
    private static final String PUPPETS = "Puppets";
    private static final String SELECTED_PUPPET_UUID = "SelectedPuppetUuid";
    private static final String CONTROLLED_PUPPET_UUID = "ControlledPuppetUuid";
    private static final String PARKED_PLAYER_STATUS = "ParkedPlayerStatus";

    /**
     * Map order decides which puppet firstSelectableUuid falls back to and the order in which save
     * writes the list; overwriting an existing key keeps its place.
     */
    private final Map<String, PuppetRef> puppets = new LinkedHashMap<>();
    /**
     * An empty string stands for no selection, as it does for controlledPuppetUuid below.
     */
    private String selectedPuppetUuid = "";
    private String controlledPuppetUuid = "";
    private BodyStatus parkedPlayerStatus = BodyStatus.empty();
    /**
     * Separates a status that was set or loaded from the empty placeholder, because
     * parkedPlayerStatus itself is never null; save writes the status only when this is true.
     */
    private boolean hasParkedPlayerStatus = false;

    /**
     * Callers get a new list in map order, so changing it does not touch the map.
     */
    public List<PuppetRef> puppets() {
        return new ArrayList<>(puppets.values());
    }

    public int size() {
        return puppets.size();
    }

    public PuppetRef get(String uuid) {
        return puppets.get(clean(uuid));
    }

    public boolean contains(String uuid) {
        return puppets.containsKey(clean(uuid));
    }

    /**
     * Stores ref under its own uuid, which, unlike the lookups, is not passed through clean. A
     * blank or null name inherits the name of the entry it replaces. The selection moves to ref
     * when asked to, or when the current selection is blank or no longer selectable.
     */
    public void addOrUpdate(PuppetRef ref, boolean makeSelected) {
        PuppetRef existing = puppets.get(ref.uuid());
        if (existing != null && (ref.name() == null || ref.name().isBlank())) {
            ref.setName(existing.name());
        }
        puppets.put(ref.uuid(), ref);
        if (makeSelected || selectedPuppetUuid.isBlank() || !isSelectable(selectedPuppetUuid)) {
            selectedPuppetUuid = ref.uuid();
        }
    }

    /**
     * Removing the selected puppet moves the selection to the first remaining selectable one;
     * removing the controlled puppet clears control.
     */
    public void remove(String uuid) {
        String cleaned = clean(uuid);
        puppets.remove(cleaned);
        if (cleaned.equals(selectedPuppetUuid)) {
            selectedPuppetUuid = firstSelectableUuid();
        }
        if (cleaned.equals(controlledPuppetUuid)) {
            controlledPuppetUuid = "";
        }
    }

    /**
     * Repairs the stored selection on read, so calling it can change state; returns an empty
     * string when no puppet is selectable.
     */
    public String selectedPuppetUuid() {
        if (selectedPuppetUuid.isBlank() || !isSelectable(selectedPuppetUuid)) {
            selectedPuppetUuid = firstSelectableUuid();
        }
        return selectedPuppetUuid;
    }

    /**
     * Returns false and leaves the selection as it was for unknown, destroyed or capsuled puppets.
     */
    public boolean select(String uuid) {
        String cleaned = clean(uuid);
        if (!isSelectable(cleaned)) {
            return false;
        }
        selectedPuppetUuid = cleaned;
        return true;
    }

    public String controlledPuppetUuid() {
        return controlledPuppetUuid;
    }

    /**
     * Requires only that the puppet is present, not selectable, and then makes it both selected
     * and controlled; unknown uuids are ignored.
     */
    public void markControlled(String uuid) {
        String cleaned = clean(uuid);
        if (puppets.containsKey(cleaned)) {
            selectedPuppetUuid = cleaned;
            controlledPuppetUuid = cleaned;
        }
    }

    /**
     * The replacement becomes selected and control is cleared. With no controlled entry, the
     * replacement is simply put into the map. Otherwise any other entry already under the
     * replacement's uuid is dropped. For example, with A, B (controlled), C and a replacement
     * carrying C's uuid, the result is A followed by the replacement.
     */
    public void replaceControlledWith(PuppetRef replacement) {
        String oldControlled = controlledPuppetUuid;
        PuppetRef old = oldControlled.isBlank() ? null : puppets.get(oldControlled);
        // A blank or null name on the replacement inherits the old puppet's name.
        if (old != null && (replacement.name() == null || replacement.name().isBlank())) {
            replacement.setName(old.name());
        }
        if (old == null) {
            puppets.put(replacement.uuid(), replacement);
        } else {
            // Put the replacement where the old controlled puppet was, keeping the order of the others.
            Map<String, PuppetRef> reordered = new LinkedHashMap<>();
            for (PuppetRef ref : puppets.values()) {
                if (ref.uuid().equals(oldControlled)) {
                    reordered.put(replacement.uuid(), replacement);
                } else if (!ref.uuid().equals(replacement.uuid())) {
                    reordered.put(ref.uuid(), ref);
                }
            }
            puppets.clear();
            puppets.putAll(reordered);
        }
        selectedPuppetUuid = replacement.uuid();
        controlledPuppetUuid = "";
    }

    public void markDestroyed(String uuid) {
        markDestroyed(uuid, "signal lost");
    }

    /**
     * Unknown uuids are ignored; a found ref records the cause, and then selection and control are
     * released by afterDestroyed.
     */
    public void markDestroyed(String uuid, String cause) {
        PuppetRef ref = puppets.get(clean(uuid));
        if (ref == null) {
            return;
        }
        ref.markDestroyed(cause);
        afterDestroyed(ref);
    }

    public void markDestroyed(String uuid, String dimension, double x, double y, double z, long gameTime, String cause) {
        PuppetRef ref = puppets.get(clean(uuid));
        if (ref == null) {
            return;
        }
        ref.markDestroyed(dimension, x, y, z, gameTime, cause);
        afterDestroyed(ref);
    }

    /**
     * Shared by the markDestroyed overloads: a destroyed selected puppet hands the selection to
     * the first selectable one, and a destroyed controlled puppet leaves none controlled.
     */
    private void afterDestroyed(PuppetRef ref) {
        if (ref.uuid().equals(selectedPuppetUuid)) {
            selectedPuppetUuid = firstSelectableUuid();
        }
        if (ref.uuid().equals(controlledPuppetUuid)) {
            controlledPuppetUuid = "";
        }
    }

    public void clearControlled() {
        controlledPuppetUuid = "";
    }

    public BodyStatus parkedPlayerStatus() {
        return parkedPlayerStatus;
    }

    public boolean hasParkedPlayerStatus() {
        return hasParkedPlayerStatus;
    }

    /**
     * Passing null stores the empty placeholder and lowers the flag, which is how a parked status
     * is cleared.
     */
    public void setParkedPlayerStatus(BodyStatus status) {
        this.parkedPlayerStatus = status == null ? BodyStatus.empty() : status;
        this.hasParkedPlayerStatus = status != null;
    }

    /**
     * Replaces all state with other's. Each PuppetRef is rebuilt, and its status is copied through
     * a save and load round trip, as is the parked status. Uuids are copied as they are, without
     * clean or selection repair.
     */
    public void copyFrom(MechamaruPuppetData other) {
        puppets.clear();
        for (PuppetRef ref : other.puppets()) {
            puppets.put(ref.uuid(), new PuppetRef(
                    ref.uuid(),
                    ref.name(),
                    ref.dimension(),
                    ref.x(),
                    ref.y(),
                    ref.z(),
                    BodyStatus.load(ref.status().save()),
                    ref.lastSeenGameTime(),
                    ref.destroyed(),
                    ref.variant(),
                    ref.capsuled(),
                    ref.capsuleHolder(),
                    ref.deploymentGeneration(),
                    ref.deathCause()
            ));
        }
        this.selectedPuppetUuid = other.selectedPuppetUuid;
        this.controlledPuppetUuid = other.controlledPuppetUuid;
        this.parkedPlayerStatus = BodyStatus.load(other.parkedPlayerStatus.save());
        this.hasParkedPlayerStatus = other.hasParkedPlayerStatus;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (PuppetRef ref : puppets.values()) {
            list.add(ref.save());
        }
        tag.m_128365_(PUPPETS, list);
        tag.m_128359_(SELECTED_PUPPET_UUID, selectedPuppetUuid);
        tag.m_128359_(CONTROLLED_PUPPET_UUID, controlledPuppetUuid);
        // Leaving the key out when nothing is parked lets load restore hasParkedPlayerStatus from
        // the key's presence.
        if (hasParkedPlayerStatus) {
            tag.m_128365_(PARKED_PLAYER_STATUS, parkedPlayerStatus.save());
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        puppets.clear();
        // Element type 10 is the NBT compound type; entries for which PuppetRef.load yields
        // nothing are dropped.
        ListTag list = tag.m_128437_(PUPPETS, 10);
        for (int i = 0; i < list.size(); i++) {
            PuppetRef.load(list.m_128728_(i)).ifPresent(ref -> puppets.put(ref.uuid(), ref));
        }
        selectedPuppetUuid = clean(tag.m_128461_(SELECTED_PUPPET_UUID));
        controlledPuppetUuid = clean(tag.m_128461_(CONTROLLED_PUPPET_UUID));
        hasParkedPlayerStatus = tag.m_128425_(PARKED_PLAYER_STATUS, 10);
        parkedPlayerStatus = hasParkedPlayerStatus
                ? BodyStatus.load(tag.m_128469_(PARKED_PLAYER_STATUS))
                : BodyStatus.empty();
        // Repairs a stale selection after loading, while an empty one is left for
        // selectedPuppetUuid() to fill. A controlled uuid that is missing, destroyed or capsuled
        // is cleared.
        if (!selectedPuppetUuid.isBlank() && !isSelectable(selectedPuppetUuid)) {
            selectedPuppetUuid = firstSelectableUuid();
        }
        if (!controlledPuppetUuid.isBlank() && !isSelectable(controlledPuppetUuid)) {
            controlledPuppetUuid = "";
        }
    }

    /**
     * First puppet in map order that is neither destroyed nor capsuled, or an empty string.
     */
    private String firstSelectableUuid() {
        return puppets.values().stream()
                .filter(ref -> !ref.destroyed() && !ref.capsuled())
                .map(PuppetRef::uuid)
                .findFirst()
                .orElse("");
    }

    private boolean isSelectable(String uuid) {
        PuppetRef ref = puppets.get(clean(uuid));
        return ref != null && !ref.destroyed() && !ref.capsuled();
    }

    // Null and a literal pair of quotes both count as no uuid.
    private static String clean(String uuid) {
        return uuid == null || "\"\"".equals(uuid) ? "" : uuid;
    }
}
