/*
 * Declares the mod's items in the mechamaru_additions item register: four puppet upgrade items
 * that differ only by PuppetVariant, the camera block item, the puppet capsule and the deployment
 * remote. The upgrades, the camera and the capsule share the same property chain (16 passed to
 * m_41487_, Rarity.UNCOMMON), while the remote gets 1 and Rarity.RARE. The camera item wraps the
 * block from MechamaruAdditionsBlocks, so the block register must be filled before this one.
 */
package com.evtenor.mechamarurevivalcompat.init;

import com.evtenor.mechamarurevivalcompat.item.DeploymentRemoteItem;
import com.evtenor.mechamarurevivalcompat.item.PuppetCapsuleItem;
import com.evtenor.mechamarurevivalcompat.item.PuppetUpgradeItem;
import com.evtenor.mechamarurevivalcompat.item.TinyMechamaruCameraItem;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Items introduced by Mechamaru: Additions.
 */
public final class MechamaruAdditionsItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(
            ForgeRegistries.ITEMS,
            "mechamaru_additions"
    );

    /**
     * PuppetUpgradeItem builds its tooltip key as tooltip.mechamaru_additions. plus variant.id()
     * plus _puppet_upgrade, so every upgrade added here needs a matching language entry.
     */
    public static final RegistryObject<Item> MODELED_PUPPET_UPGRADE =
            REGISTRY.register("modeled_puppet_upgrade", () -> upgrade(PuppetVariant.MODELED));

    public static final RegistryObject<Item> DRILL_PUPPET_UPGRADE =
            REGISTRY.register("drill_puppet_upgrade", () -> upgrade(PuppetVariant.DRILL));

    public static final RegistryObject<Item> SCOUT_PUPPET_UPGRADE =
            REGISTRY.register("scout_puppet_upgrade", () -> upgrade(PuppetVariant.SCOUT));

    public static final RegistryObject<Item> REINFORCED_PUPPET_UPGRADE =
            REGISTRY.register("reinforced_puppet_upgrade", () -> upgrade(PuppetVariant.REINFORCED));

    /**
     * Shares the registry name tiny_mechamaru_camera with the block and the block entity type,
     * which links the placed block to this item.
     */
    public static final RegistryObject<Item> TINY_MECHAMARU_CAMERA = REGISTRY.register(
            "tiny_mechamaru_camera",
            () -> new TinyMechamaruCameraItem(
                    MechamaruAdditionsBlocks.TINY_MECHAMARU_CAMERA.get(),
                    new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)
            )
    );

    public static final RegistryObject<Item> PUPPET_CAPSULE = REGISTRY.register(
            "puppet_capsule",
            () -> new PuppetCapsuleItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON))
    );

    public static final RegistryObject<Item> DEPLOYMENT_REMOTE = REGISTRY.register(
            "deployment_remote",
            () -> new DeploymentRemoteItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE))
    );

    private MechamaruAdditionsItems() {
    }

    /**
     * Builds one upgrade item per call; each upgrade supplier above calls this, so every variant
     * gets its own instance with identical properties.
     */
    private static Item upgrade(PuppetVariant variant) {
        return new PuppetUpgradeItem(variant, new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON));
    }
}
