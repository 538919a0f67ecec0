package com.evsatec.client.qol;

import com.evsatec.qol.BackpackStateS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the backpack.
 *
 * <p>The server opens a plain 6-row chest menu titled {@code evsatec.qol.backpack.title};
 * this class swaps the opening chest screen for {@link BackpackScreen} while keeping
 * the same menu.
 *
 * <p>The latest backpack state arrives in its own packet and is kept here; an open
 * {@link BackpackScreen} is told about each update.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class BackpackClient {
    /**
     * Must match the title key the server gives the backpack's chest menu; isBackpack compares it
     * exactly.
     */
    public static final String TITLE_KEY = "evsatec.qol.backpack.title";

    /**
     * Null until the first state packet arrives, so every reader must handle null. It is only
     * replaced here, never cleared.
     */
    @Nullable private static BackpackStateS2C state;

    private BackpackClient() {}

    @Nullable
    static BackpackStateS2C state() {
        return state;
    }

    /**
     * The state is stored before the screen is told, so a screen reading state() inside onState
     * already sees the new value. Only a BackpackScreen that is open right now is notified.
     */
    public static void accept(BackpackStateS2C msg) {
        state = msg;
        if (Minecraft.m_91087_().f_91080_ instanceof BackpackScreen screen) {
            screen.onState(msg);
        }
    }

    /**
     * A null title, or one whose contents are not translatable, never counts. A chest that only
     * shows the same text is therefore not taken for the backpack.
     */
    static boolean isBackpack(Component title) {
        return title != null
                && title.m_214077_() instanceof TranslatableContents contents
                && TITLE_KEY.equals(contents.m_237508_());
    }

    /** Replaces the backpack's chest screen with {@link BackpackScreen}. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onOpening(ScreenEvent.Opening event) {
        Screen next = event.getNewScreen();
        // A BackpackScreen is skipped, so this handler never wraps a screen it has already
        // replaced.
        if (!(next instanceof ContainerScreen container) || next instanceof BackpackScreen) return;
        if (!isBackpack(container.m_96636_())) return;
        // Anything but a 6-row chest is not the backpack. Leave it be.
        if (((ChestMenu) container.m_6262_()).m_39265_() != 6) return;

        Minecraft mc = Minecraft.m_91087_();
        // With no player there is no inventory to hand over, so the plain chest screen stays.
        if (mc.f_91074_ == null) return;
        event.setNewScreen(new BackpackScreen(
                (ChestMenu) container.m_6262_(), mc.f_91074_.m_150109_(), container.m_96636_()));
    }
}
