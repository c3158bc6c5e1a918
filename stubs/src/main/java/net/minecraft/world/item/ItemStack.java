// Stand-in for net.minecraft.world.item.ItemStack (the mod's build host): an item, a count, an optional tag and an optional custom name.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;
    @Nullable
    private Component customName;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** isEmpty. */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || count <= 0;
    }

    /** getItem (null for the empty stack). */
    public Item m_41720_() {
        // Minecraft gives the air item for an empty stack rather than null.
        return m_41619_() ? null : item;
    }

    /** is(item). */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** is(tag). */
    public boolean m_204117_(TagKey<Item> tag) {
        return !m_41619_() && item.standinTags.contains(tag);
    }

    /** getDestroySpeed. */
    public float m_41691_(BlockState state) {
        return m_41619_() ? 1.0F : item.standinDestroySpeed(this, state);
    }

    /** isCorrectToolForDrops: a tool on the blocks it is made for. */
    public boolean m_41735_(BlockState state) {
        return !m_41619_() && item.standinMineable != null && state.m_204336_(item.standinMineable);
    }

    /** getUseAnimation. */
    public UseAnim m_41780_() {
        return m_41619_() ? UseAnim.NONE : item.standinUseAnimation(this);
    }

    /** getCount. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void standinSetCount(int count) {
        this.count = count;
    }

    /** shrink. */
    public void m_41774_(int amount) {
        this.count -= amount;
    }

    public void standinGrow(int amount) {
        this.count += amount;
    }

    /** The item's max stack size for this stack (Forge asks the item per stack). */
    public int standinMaxStackSize() {
        return m_41619_() ? 64 : item.getMaxStackSize(this);
    }

    /** copy: a deep copy (the empty stack copies to itself). */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        copy.customName = customName;
        return copy;
    }

    /** getTag. */
    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag. */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** getTagElement: the compound under key, or null. */
    @Nullable
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    /** removeTagKey. */
    public void m_41749_(String key) {
        if (tag == null) return;
        tag.m_128473_(key);
        if (tag.m_128456_()) tag = null;
    }

    /** setHoverName. */
    public ItemStack m_41714_(@Nullable Component name) {
        // The name is kept in its own field, not in the tag's display compound as in Minecraft, so
        // getTag and removeTagKey never see it.
        this.customName = name;
        return this;
    }

    /** The custom name set with setHoverName, or null. */
    @Nullable
    public Component standinCustomName() {
        return customName;
    }

    /** The shown name: the custom name, else the item's name for this stack. */
    public Component standinHoverName() {
        return customName != null ? customName : item.m_7626_(this);
    }

    /**
     * Stand-in: the tooltip a player is shown for this stack: its name, the item's own lines
     * (appendHoverText), then ItemTooltipEvent may add more.
     */
    public java.util.List<Component> standinTooltip(@Nullable net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(standinHoverName());
        item.m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    /** Saves id, count, tag and custom name text (used when a player or item is saved). */
    public CompoundTag standinSave() {
        CompoundTag out = new CompoundTag();
        if (m_41619_()) return out;
        out.m_128359_("id", String.valueOf(item.standinKey()));
        out.m_128405_("Count", count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        if (customName != null) out.m_128359_("Name", customName.getString());
        return out;
    }

    /** Loads a stack saved with standinSave; unknown ids load as the empty stack. */
    public static ItemStack standinLoad(CompoundTag in) {
        if (in == null || !in.m_128441_("id")) return f_41583_;
        ResourceLocation id = ResourceLocation.m_135820_(in.m_128461_("id"));
        Item item = Items.standinById(id);
        if (item == null && id != null) item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128451_("Count"));
        if (in.m_128441_("tag")) stack.tag = in.m_128469_("tag").m_6426_();
        if (in.m_128441_("Name")) stack.customName = Component.m_237113_(in.m_128461_("Name"));
        return stack;
    }

    @Override
    public String toString() {
        return m_41619_() ? "0 air" : count + " " + item;
    }
}
