// Stand-in for cursedfate.init.CursedfateModItems (the mod's build host): the target mod's puppet item, registered into ForgeRegistries.ITEMS.
package cursedfate.init;

import cursedfate.item.MechamaruItemItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class CursedfateModItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, "cursedfate");

    public static final RegistryObject<Item> MECHAMARU_ITEM = REGISTRY.register("mechamaru_item", MechamaruItemItem::new);
}
