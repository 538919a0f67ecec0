// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The game's player, with the members of GeckoLib's {@link GeoAnimatable} that the host mod mixes into it for its
 * animated model. The mixin adds the interface only at run time, so the client players declare it (here
 * javac would turn down the mod's {@code player instanceof GeoAnimatable} checks).
 */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final GameProfile gameProfile;
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    @javax.annotation.Nullable public net.minecraft.world.entity.projectile.FishingHook f_36083_;
    private final java.util.Map<net.minecraft.stats.Stat<?>, Integer> stats = new java.util.HashMap<>();
    public float f_36101_;
    private AnimatableInstanceCache geoCache;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        if (profile != null && profile.getId() != null) this.m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory, level == null || level.f_46443_, this);
        this.f_36096_ = f_36095_;
        if (pos != null) this.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    protected Player() { this(null, null, 0.0F, new GameProfile(UUID.randomUUID(), "Player")); }

    public GameProfile m_36316_() { return gameProfile; }

    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    /**
     * Uses a custom name if set; the game ignores custom names and formats the profile name by
     * team, with click and hover events.
     */
    public Component m_5446_() { return m_8077_() ? m_7770_() : m_7755_(); }

    public String m_6302_() { return gameProfile.getName(); }

    public Inventory m_150109_() { return inventory; }

    public Abilities m_150110_() { return abilities; }

    public boolean m_7500_() { return abilities.f_35937_; }

    /**
     * Always false here; in the game this is abstract and answered by the player's game mode.
     */
    public boolean m_5833_() { return false; }

    public net.minecraft.world.scores.Scoreboard m_36329_() { return m_9236_().m_6188_(); }

    public boolean m_36337_() { return false; }

    /**
     * Shows every part; the game reads the client's skin settings from entity data.
     */
    public boolean m_36170_(PlayerModelPart part) { return true; }

    public void m_36334_() { this.f_36101_ = 0; }

    public void m_5661_(Component message, boolean actionBar) { }

    public void m_213846_(Component message) { m_5661_(message, false); }

    public void m_36246_(net.minecraft.stats.Stat<?> stat) { m_36222_(stat, 1); }

    /**
     * Tallies stats in a map that statValue reads; the game's base player does nothing here and
     * only the server player records stats.
     */
    public void m_36222_(net.minecraft.stats.Stat<?> stat, int amount) { stats.merge(stat, amount, Integer::sum); }

    public int statValue(net.minecraft.stats.Stat<?> stat) { return stats.getOrDefault(stat, 0); }

    public void m_36399_(float exhaustion) {
        if (!abilities.f_35934_ && !m_9236_().f_46443_) foodData.m_38703_(exhaustion);
    }

    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    public void m_6915_() { this.f_36096_ = this.f_36095_; }

    /** The host's controllers play its own animations (none here). */
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) { }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        if (geoCache == null) geoCache = GeckoLibUtil.createInstanceCache((GeoAnimatable) this);
        return geoCache;
    }

    public double getTick(Object player) { return f_19797_; }
}
