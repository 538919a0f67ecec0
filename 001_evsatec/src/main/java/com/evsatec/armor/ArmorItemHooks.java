package com.evsatec.armor;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Hooks de uso de los items del módulo de armaduras. El uso en servidor se delega
 * en un {@link Handler} registrado con {@link #set}; en cliente solo se devuelve
 * éxito.
 */
public final class ArmorItemHooks {

    public static final String TUNE_ALPHA = "tune:alpha";
    public static final String TUNE_BETA = "tune:beta";
    public static final String TUNE_OMEGA = "tune:omega";
    public static final String FRAGMENT = "fragment";
    public static final String BLUEPRINT = "blueprint";
    public static final String LEVEL_ORB = "level_orb";
    public static final String PRESTIGE_ORB = "prestige_orb";

    public interface Handler {
        /**
         * @param hook tipo de item usado
         * @return si hubo efecto; decide entre consumir y fallar.
         */
        boolean use(Player player, ItemStack stack, String hook);
    }

    /**
     * Volatile, so a handler installed from one thread is visible to the thread running item use.
     */
    private static volatile Handler handler;

    private ArmorItemHooks() {}

    public static void set(Handler h) {
        handler = h;
    }

    static InteractionResultHolder<ItemStack> use(Level level, Player player,
                                                  InteractionHand hand, String hook) {
        ItemStack stack = player.m_21120_(hand);
        // The handler is consulted only when f_46443_ is false.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        // Read once into a local so a concurrent set() cannot swap it between the null check and
        // the call.
        Handler h = handler;
        if (h == null) return InteractionResultHolder.m_19098_(stack);
        // The handler's result picks m_19096_ when it had an effect and m_19100_ otherwise.
        return h.use(player, stack, hook)
                ? InteractionResultHolder.m_19096_(stack)
                : InteractionResultHolder.m_19100_(stack);
    }
}
