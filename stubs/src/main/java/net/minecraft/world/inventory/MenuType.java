// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39957_ = new MenuType<>(ChestMenu::m_39234_);
    public static final MenuType<ChestMenu> f_39958_ = new MenuType<>(ChestMenu::m_39236_);
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>(ChestMenu::m_39246_);
    public static final MenuType<ChestMenu> f_39960_ = new MenuType<>(ChestMenu::m_39255_);
    public static final MenuType<ChestMenu> f_39961_ = new MenuType<>(ChestMenu::m_39258_);
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>(ChestMenu::m_39237_);
    public static final MenuType<CraftingMenu> f_39968_ = new MenuType<>(CraftingMenu::new);

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int id, Inventory inventory);
    }

    private final MenuSupplier<T> constructor;

    /**
     * The supplier is only stored; nothing here builds menus from it, unlike the game.
     */
    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }
}
