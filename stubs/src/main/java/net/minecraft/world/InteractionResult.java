// Stand-in for net.minecraft.world.InteractionResult (the mod's build host): the outcome of a use/interaction.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    /**
     * The game's enum also has CONSUME_PARTIAL.
     */
    FAIL;

    // consumesAction: the use was handled (no further handling).
    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME;
    }

    // sidedSuccess: SUCCESS on the client side, CONSUME on the server side.
    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
