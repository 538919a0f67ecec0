// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Gives a mob its goal selector, look, move and navigation controls, target, persistence and drop
 * chances, and runs its own AI step each server tick while alive.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    @Nullable private LivingEntity target;
    protected net.minecraft.world.entity.ai.control.LookControl f_21342_ = new net.minecraft.world.entity.ai.control.LookControl(this);
    protected net.minecraft.world.entity.ai.control.MoveControl f_21343_ = new net.minecraft.world.entity.ai.control.MoveControl(this);
    protected net.minecraft.world.entity.ai.navigation.PathNavigation f_21344_ = new net.minecraft.world.entity.ai.navigation.PathNavigation(this);
    private boolean persistenceRequired;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.m_8099_();
    }

    protected Mob() { this(null, null); }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D).m_22266_(Attributes.f_22281_);
    }

    protected void m_8099_() { }

    public net.minecraft.world.entity.ai.control.LookControl m_21563_() { return f_21342_; }

    public net.minecraft.world.entity.ai.control.MoveControl m_21566_() { return f_21343_; }

    public net.minecraft.world.entity.ai.navigation.PathNavigation m_21573_() { return f_21344_; }

    public boolean m_6935_(Player player) { return true; }

    protected void m_8024_() { }

    /** tick: on the server a living mob then runs its own AI step (customServerAiStep) */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && !m_21224_()) m_8024_();
    }

    protected boolean m_8028_() { return false; }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Nullable public LivingEntity m_5448_() { return target; }

    public void m_6710_(@Nullable LivingEntity target) { this.target = target; }

    public void m_21530_() { this.persistenceRequired = true; }

    public void m_21409_(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    public boolean m_6785_(double distance) { return !persistenceRequired; }

    public boolean m_6573_(Player player) { return false; }

    /**
     * Sends only armor and shields to their own slots; the game also places items such as elytra
     * on the chest.
     */
    public static EquipmentSlot m_147233_(net.minecraft.world.item.ItemStack stack) {
        net.minecraft.world.item.Item item = stack.m_41720_();
        if (item instanceof net.minecraft.world.item.ArmorItem armor) return armor.m_40402_();
        if (item instanceof net.minecraft.world.item.ShieldItem) return EquipmentSlot.OFFHAND;
        return EquipmentSlot.MAINHAND;
    }
}
