package com.evsatec.guildworks;

import com.evsatec.EvsaTec;

import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Patrullero trabajador DB Galaxy. No tiene IA propia más allá de flotar y
 * mirar al jugador: lo mueve un {@link Controller} externo desde el tick del
 * servidor. Todo el estado que pinta el cliente (skin, estado, título, vida,
 * postura, acción, ataque, vuelo, carga, herramienta, necesidades y frase)
 * vive en datos sincronizados, y los setters solo escriben ante cambios reales.
 */
public class PatrolWorkerEntity extends PathfinderMob {

    // ---- Máquina de estados ----
    public static final byte IDLE = 0;
    public static final byte WORK = 1;
    public static final byte GUARD = 2;
    public static final byte FIGHT = 3;
    public static final byte KO = 4;
    public static final byte STRIKE = 5;
    public static final byte FOLLOW = 6;
    public static final byte REST = 7;
    public static final byte COOK = 8;
    public static final byte HAUL = 9;

    // ---- Acción visible ----
    public static final byte A_NONE = 0;
    public static final byte A_MINE = 1;
    public static final byte A_CHOP = 2;
    public static final byte A_PLANT = 3;
    public static final byte A_HARVEST = 4;
    public static final byte A_FISH = 5;
    public static final byte A_COOK = 6;
    public static final byte A_GUARD = 7;
    public static final byte A_REST = 8;
    public static final byte A_PROTEST = 9;
    public static final byte A_DEPOSIT = 10;
    public static final byte A_SIT = 11;
    public static final byte A_MINE_DMZ = 12;
    public static final byte A_COOK_LOW = 13;
    public static final byte A_EXHAUSTED = 14;

    // ---- Tipos de ataque (5 bits bajos de ATTACK) ----
    public static final int K_JAB_R = 1;
    public static final int K_JAB_L = 2;
    public static final int K_PUNCH_R = 3;
    public static final int K_PUNCH_L = 4;
    public static final int K_KICK_R = 5;
    public static final int K_KICK_L = 6;
    public static final int K_HEAVY = 7;
    public static final int K_KI_SHOT = 8;
    public static final int K_KI_VOLLEY = 9;
    public static final int K_KI_BALL = 10;
    public static final int K_KI_WAVE = 11;
    public static final int K_WAVE = 12;
    public static final int K_EAT = 13;
    public static final int K_DRINK = 14;
    public static final int K_TYPES = 32;

    // ---- Tipo de herramienta ----
    public static final byte T_NONE = 0, T_PICKAXE = 1, T_AXE = 2, T_HOE = 3, T_ROD = 4, T_SPOON = 5, T_SHOVEL = 6;
    /** Rangos de herramienta (0..TIERS-1). */
    public static final int TIERS = 5;
    public static final int NEED_OK = 0, NEED_LOW = 1, NEED_CRITICAL = 2, NEED_EMPTY = 3;

    // ---- Carga Ki ----
    /** Sin carga. */
    public static final byte CH_NONE = 0;
    /** Cargando una bola. */
    public static final byte CH_BALL = 1;
    /** Cargando una onda. */
    public static final byte CH_WAVE = 2;
    /** Carga lista, sin lanzar. */
    public static final byte CH_READY = 3;

    // Flags de vuelo (bit).
    private static final byte F_FLYING = 1, F_FAST = 2;
    /** Número de skins disponibles. */
    public static final int SKINS = 6;

    // ---- Datos sincronizados con el cliente ----
    private static final EntityDataAccessor<Integer> SKIN = SynchedEntityData.m_135353_(PatrolWorkerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.m_135353_(PatrolWorkerEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<String> TITLE = SynchedEntityData.m_135353_(PatrolWorkerEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> HP = SynchedEntityData.m_135353_(PatrolWorkerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> LOOK = SynchedEntityData.m_135353_(PatrolWorkerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> ACTION = SynchedEntityData.m_135353_(PatrolWorkerEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> ATTACK = SynchedEntityData.m_135353_(PatrolWorkerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> FLAGS = SynchedEntityData.m_135353_(PatrolWorkerEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> CHARGE = SynchedEntityData.m_135353_(PatrolWorkerEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> TOOL = SynchedEntityData.m_135353_(PatrolWorkerEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> NEEDS = SynchedEntityData.m_135353_(PatrolWorkerEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<String> SPEECH = SynchedEntityData.m_135353_(PatrolWorkerEntity.class, EntityDataSerializers.f_135030_);

    /** Decide qué entidades son enemigas del patrullero (reemplazable). */
    public static BiPredicate<PatrolWorkerEntity, Entity> ENEMY = (w, e) -> e instanceof Enemy;

    /** Hook de alimentación al hacer clic; PASS = no aplica. */
    public static volatile Feeder FEED = (p, w, h) -> InteractionResult.PASS;

    /** Vínculo con la base y cerebro externo (null = sin cerebro, se retira solo). */
    @Nullable private UUID workerId;
    @Nullable private String baseId;
    @Nullable private Controller controller;
    @Nullable private Entity foe;

    public PatrolWorkerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Both calls run once at construction, before bind, so they hold whether or not a
        // controller is ever attached.
        m_21530_();
        // Writes 0 for every equipment slot, including the hands that the tick keeps empty.
        for (EquipmentSlot slot : EquipmentSlot.values()) m_21409_(slot, 0f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22281_, 4.0)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22278_, 0.4);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Every accessor must be registered here with its default before any getter or setter
        // runs. HP starts at 1.0, meaning full health as a fraction.
        f_19804_.m_135372_(SKIN, 0);
        f_19804_.m_135372_(STATE, IDLE);
        f_19804_.m_135372_(TITLE, "");
        f_19804_.m_135372_(HP, 1.0f);
        f_19804_.m_135372_(LOOK, 0);
        f_19804_.m_135372_(ACTION, A_NONE);
        f_19804_.m_135372_(ATTACK, 0);
        f_19804_.m_135372_(FLAGS, (byte) 0);
        f_19804_.m_135372_(CHARGE, CH_NONE);
        f_19804_.m_135372_(TOOL, (byte) 0);
        f_19804_.m_135372_(NEEDS, (byte) 0);
        f_19804_.m_135372_(SPEECH, "");
    }

    @Override
    protected void m_8099_() {
        // Goals mínimos: el resto lo mueve el controller desde el tick.
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Goal priorities are 0 and 9 only. No movement or attack goals are registered, so without
        // a controller the entity just floats and looks around.
        f_21345_.m_25352_(9, new LookAtPlayerGoal(this, Player.class, 6.0f));
    }

    // ---- Vínculo con la base ----
    public void bind(UUID workerId, String baseId, Controller controller) {
        this.workerId = workerId;
        this.baseId = baseId;
        this.controller = controller;
    }

    @Nullable public UUID workerId() { return workerId; }
    @Nullable public String baseId() { return baseId; }
    @Nullable public Controller controller() { return controller; }

    // ---- Accesores de estado ----
    public int getSkin() { return f_19804_.m_135370_(SKIN); }

    public void setSkin(int skin) { f_19804_.m_135381_(SKIN, Math.floorMod(skin, SKINS)); }

    public int getLook() { return f_19804_.m_135370_(LOOK); }

    public void setLook(int look) {
        if (f_19804_.m_135370_(LOOK) != look) f_19804_.m_135381_(LOOK, look);
    }

    public byte getState() { return f_19804_.m_135370_(STATE); }

    public void setState(byte state) {
        if (f_19804_.m_135370_(STATE) != state) f_19804_.m_135381_(STATE, state);
    }

    public byte getAction() { return f_19804_.m_135370_(ACTION); }

    public void setAction(byte action) {
        if (f_19804_.m_135370_(ACTION) != action) f_19804_.m_135381_(ACTION, action);
    }

    public int getAttack() { return f_19804_.m_135370_(ATTACK); }

    /** Lanza un ataque: secuencia en los bits altos para que el valor SIEMPRE cambie, tipo en los 5 bajos. */
    public void triggerAttack(int kind) {
        // The 26-bit sequence occupies bits 5 to 31. Starting from 0, K_KI_SHOT (8) writes
        // (1<<5)|8 = 40, and repeating it writes 72. The value always differs, so the client sees
        // a repeated attack of the same kind.
        int seq = (f_19804_.m_135370_(ATTACK) >>> 5) + 1;
        // The mask keeps seq<<5 inside 32 bits. After 2^26 triggers the sequence wraps to 0. A
        // kind above 31 is cut to its low 5 bits, which is why K_TYPES is 32.
        f_19804_.m_135381_(ATTACK, ((seq & 0x3FFFFFF) << 5) | (kind & 0x1F));
    }

    public static int attackKind(int value) { return value & 0x1F; }

    public boolean isFlying() { return (f_19804_.m_135370_(FLAGS) & F_FLYING) != 0; }

    public boolean isFlyingFast() { return (f_19804_.m_135370_(FLAGS) & F_FAST) != 0; }

    public void setFlight(boolean flying, boolean fast) {
        // The fast bit is only set while flying, so setFlight(false, true) stores 0 and
        // isFlyingFast reports false.
        byte bits = (byte) ((flying ? F_FLYING : 0) | (flying && fast ? F_FAST : 0));
        if (f_19804_.m_135370_(FLAGS) != bits) f_19804_.m_135381_(FLAGS, bits);
    }

    public byte getCharge() { return f_19804_.m_135370_(CHARGE); }

    public void setCharge(byte charge) {
        if (f_19804_.m_135370_(CHARGE) != charge) f_19804_.m_135381_(CHARGE, charge);
    }

    // ---- Herramienta: 0=nada, o (tipo<<3)|rango ----
    public byte getTool() { return f_19804_.m_135370_(TOOL); }

    public void setTool(int kind, int tier) {
        // Kind takes bits 3 to 6 and tier takes bits 0 to 2, with tier clamped to 0..TIERS-1. For
        // example, setTool(T_AXE, 3) stores (2<<3)|3 = 19, and tier 9 becomes 4. Any kind of 0 or
        // less stores 0 whatever the tier.
        byte encoded = kind <= 0 ? 0 : (byte) (((kind & 0xF) << 3) | Math.max(0, Math.min(TIERS - 1, tier)));
        if (f_19804_.m_135370_(TOOL) != encoded) f_19804_.m_135381_(TOOL, encoded);
    }

    public static int toolKind(byte tool) { return (tool >> 3) & 0xF; }

    /**
     * Three bits allow up to 7, but setTool never writes a tier above TIERS-1 (4).
     */
    public static int toolTier(byte tool) { return tool & 0x7; }

    // ---- Necesidades: hambre en los bits 0-1, sed en los bits 2-3 ----
    public int hungerStage() { return f_19804_.m_135370_(NEEDS) & 3; }

    public int thirstStage() { return (f_19804_.m_135370_(NEEDS) >> 2) & 3; }

    public void setNeeds(int hungerStage, int thirstStage) {
        // Each stage is masked to 0..3 (NEED_OK..NEED_EMPTY). Hunger 2 with thirst 1 packs to 2 |
        // (1<<2) = 6.
        byte packed = (byte) ((hungerStage & 3) | ((thirstStage & 3) << 2));
        if (f_19804_.m_135370_(NEEDS) != packed) f_19804_.m_135381_(NEEDS, packed);
    }

    public String getSpeech() { return f_19804_.m_135370_(SPEECH); }

    public void setSpeech(String line) {
        // A null line is stored as the empty string, so getSpeech never returns null. setTitle
        // below does the same.
        String value = line == null ? "" : line;
        if (!f_19804_.m_135370_(SPEECH).equals(value)) f_19804_.m_135381_(SPEECH, value);
    }

    public String getTitle() { return f_19804_.m_135370_(TITLE); }

    public void setTitle(String title) {
        String text = title == null ? "" : title;
        if (!f_19804_.m_135370_(TITLE).equals(text)) f_19804_.m_135381_(TITLE, text);
    }

    public float getHpFraction() { return f_19804_.m_135370_(HP); }

    public void setHpFraction(float fraction) {
        float clamped = Math.max(0f, Math.min(1f, fraction));
        // The value is clamped to 0..1 and only resent when it moves more than 0.004. A change
        // from 0.500 to 0.503 is not sent to clients.
        if (Math.abs(f_19804_.m_135370_(HP) - clamped) > 0.004f) f_19804_.m_135381_(HP, clamped);
    }

    public boolean isKnockedOut() { return getState() == KO; }

    /** Objetivo de combate actual: nunca se trata como aliado. */
    public void setFoe(@Nullable Entity foe) { this.foe = foe; }

    /**
     * Aliados: uno mismo, jugadores, otros patrulleros y todo lo que no
     * sea enemigo (salvo el objetivo de combate).
     */
    @Override
    public boolean m_7307_(Entity other) {
        if (other == null) return false;
        // These checks run before the foe check. A player or another patroller set as foe is still
        // treated as an ally.
        if (other == this || other instanceof Player || other instanceof PatrolWorkerEntity) return true;
        if (super.m_7307_(other)) return true;
        if (other == foe) return false;
        // Solo el servidor consulta ENEMY; en el cliente basta con Enemy.
        if (m_9236_().f_46443_) return !(other instanceof Enemy);
        try {
            // If the replaceable predicate throws, the result falls back to the plain Enemy test
            // instead of propagating out of the ally check.
            return !ENEMY.test(this, other);
        } catch (RuntimeException e) {
            return !(other instanceof Enemy);
        }
    }

    // ---- Bucle principal ----
    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (controller == null) {
            // Sin cerebro: se retira pasados 40 ticks.
            if (f_19797_ > 40) m_146870_();
            return;
        }
        // Nunca lleva objetos en las manos.
        if (!m_21205_().m_41619_()) m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        if (!m_21206_().m_41619_()) m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        try {
            controller.tick(this);
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.error("[DB Galaxy] Patrullero {}: {}", workerId, e.toString());
            // A controller exception is logged and the entity is discarded, so the same failure
            // cannot repeat on every following tick.
            m_146870_(); // estado corrupto: fuera.
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // On the server with a controller, the controller alone decides the damage and its result
        // is returned. The vanilla hurt path is not run unless the controller calls hurtVisual.
        if (!m_9236_().f_46443_ && controller != null) return controller.hurt(this, source, amount);
        return super.m_6469_(source, amount);
    }

    /** Golpe casi nulo (0.01) por la ruta vanilla, para el efecto visual de daño. */
    public boolean hurtVisual(DamageSource source) {
        // This calls super directly, bypassing the override above, so a controller can call it
        // from inside hurt without re-entering itself.
        return super.m_6469_(source, 0.01f);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Sin daño por caída.
        return false;
    }

    @Override
    public boolean canTrample(BlockState state, BlockPos pos, float fallDistance) {
        // Nunca pisotea cultivos.
        return false;
    }

    /**
     * Clic derecho: con el comunicador en la mano se deja pasar; en el
     * servidor se intenta primero alimentar (FEED) y si no, el hook de
     * GuildWorks.
     */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // A communicator in the clicked hand is checked first, on both sides, and always passes
        // through to the item.
        if (player.m_21120_(hand).m_41720_() instanceof GwItems.CommunicatorItem) return InteractionResult.PASS;
        // The client answers SUCCESS without consulting any hook. All feeding and menu logic runs
        // on the server only.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            try {
                InteractionResult fed = FEED.feed(sp, this, hand);
                // Feeding takes priority. Only a PASS from FEED reaches the GuildWorks interaction
                // hook.
                if (fed != InteractionResult.PASS) return fed;
                return GuildWorksHooks.workerInteract.interact(sp, this, hand);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.error("[DB Galaxy] Clic en patrullero: {}", e.toString());
                return InteractionResult.PASS;
            }
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        Controller previous = controller;
        // The controller and foe are cleared before the super call and before notifying. Code that
        // runs during removal sees no controller, so hurt takes the vanilla path and the tick does
        // not call the controller.
        controller = null; // se suelta antes de avisar al controller
        foe = null;
        super.m_142687_(reason);
        if (previous != null) {
            try {
                // An exception from removed is logged only. Removal has already happened and is
                // not undone.
                previous.removed(this);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.error("[DB Galaxy] Patrullero quitado: {}", e.toString());
            }
        }
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public boolean m_6094_() {
        // Returns false only while knocked out.
        return !isKnockedOut();
    }

    @Override
    protected boolean m_8028_() {
        return false;
    }

    /** Alimentación de un patrullero por un jugador. */
    @FunctionalInterface
    public interface Feeder {
        InteractionResult feed(ServerPlayer player, PatrolWorkerEntity worker, InteractionHand hand);
    }

    /** Cerebro externo de un patrullero. */
    public interface Controller {
        /** Un tick de servidor del patrullero. */
        void tick(PatrolWorkerEntity worker);

        /** Gestiona un golpe en el servidor; su resultado es el de hurt. */
        boolean hurt(PatrolWorkerEntity worker, DamageSource source, float amount);

        /** Aviso al quitar la entidad. */
        void removed(PatrolWorkerEntity worker);
    }
}
