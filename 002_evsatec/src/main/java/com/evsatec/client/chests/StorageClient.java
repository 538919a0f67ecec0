package com.evsatec.client.chests;

import com.evsatec.chests.StorageStateS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Runs at LOW priority, so screens substituted by handlers at normal priority are the ones checked
 * here.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class StorageClient {

    /* Translation key of the storage title, used to recognise the menu. */
    public static final String TITLE_KEY = "evsatec.chests.title";

    /**
     * Holds the last message received. It stays null until the first arrives and is kept while no
     * StorageScreen is showing.
     */
    @Nullable
    private static StorageStateS2C state;

    private StorageClient() {
    }

    @Nullable
    static StorageStateS2C state() {
        return state;
    }

    /** State from the server: we store it and refresh the screen if already open. */
    public static void accept(StorageStateS2C msg) {
        state = msg;
        if (Minecraft.m_91087_().f_91080_ instanceof StorageScreen screen) {
            screen.onState(msg);
        }
    }

    /**
     * Matches the translation key, not the rendered text, so it holds in every language. A literal
     * title with the same text does not match.
     */
    static boolean isStorage(Component title) {
        return title != null
                && title.m_214077_() instanceof TranslatableContents tc
                && TITLE_KEY.equals(tc.m_237508_());
    }

    /** Swaps only the screen of the real six-row storage menu. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onOpening(ScreenEvent.Opening event) {
        // A StorageScreen is itself a container screen. Excluding it keeps the swap from replacing
        // its own result. Titled menus whose value is not 6 keep their plain screen.
        if (!(event.getNewScreen() instanceof ContainerScreen chest)
                || event.getNewScreen() instanceof StorageScreen
                || !isStorage(chest.m_96636_())
                || chest.m_6262_().m_39265_() != 6) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The replacement takes a value from this player. Without one the original screen opens
        // unchanged.
        if (mc.f_91074_ == null) {
            return;
        }
        event.setNewScreen(new StorageScreen(chest.m_6262_(),
                mc.f_91074_.m_150109_(), chest.m_96636_()));
    }
}
