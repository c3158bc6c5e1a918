// Stand-in for cursedfate.item.MechamaruItemItem (the mod's build host): the puppet item; used on a block it places a puppet owned by the user one block above.
package cursedfate.item;

import cursedfate.init.CursedfateModEntities;
import cursedfate.entity.UltimateMechamaruEntity;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class MechamaruItemItem extends Item {
    public MechamaruItemItem() {
        super(new Item.Properties());
    }

    // appendHoverText (the compat's tooltip mixin targets it)
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
    }

    // useOn
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        BlockPos pos = context.m_8083_().m_7494_();
        Player player = context.m_43723_();
        UltimateMechamaruEntity puppet = CursedfateModEntities.ULTIMATE_MECHAMARU.get().m_20615_(level);
        puppet.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, player == null ? 0.0F : player.m_146908_(), 0.0F);
        if (player != null) {
            puppet.m_21828_(player);
        }
        level.m_7967_(puppet);
        context.m_43722_().m_41774_(1);
        return InteractionResult.SUCCESS;
    }
}
