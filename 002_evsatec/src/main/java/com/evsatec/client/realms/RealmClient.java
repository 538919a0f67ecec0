package com.evsatec.client.realms;

import com.evsatec.EvsaTec;
import com.evsatec.armor3d.A3Registry;
import com.evsatec.client.CinematicClient;
import com.evsatec.client.SceneCamera;
import com.evsatec.client.armor3d.Armor3DModels;
import com.evsatec.client.armor3d.Armor3DRender;
import com.evsatec.client.assetsync.ClientAssets;
import com.evsatec.client.assetsync.ServerSound;
import com.evsatec.client.snow.SnowFx;
import com.evsatec.client.styles.Emitters;
import com.evsatec.client.styles.StyleClient;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.realms.RealmDef;
import com.evsatec.styles.StyleDef;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Cliente del indice de Mundos.
 *
 * <p>Dos caminos:
 * <ul>
 *   <li><b>Por habilidad</b>: el servidor pide un mundo por su clave; cada instancia envejece, sigue
 *       su curva y sus emisores van pegados al anclaje.</li>
 *   <li><b>Reposo pasivo</b>: un arma o un equipo con mundo propio lo muestran alrededor del jugador
 *       mientras se cumpla su condicion; al dejar de cumplirse se apaga despacio.</li>
 * </ul>
 * Cada tick cliente recalcula las instancias, sus emisores y su sonido ambiente. El dibujo corre en
 * {@code RealmRender}.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RealmClient {
  private RealmClient() {}

  /** Un mundo activo, anclado a una entidad o a una posicion fija. */
  public static final class Instance {
    /** Clave estable: {@code "src:<entityId>:<n>"} (por habilidad) o {@code "idle:<playerId>"}. */
    final String key;
    final RealmDef def;
    /** Entidad a la que se sigue, o -1 si el anclaje esta fijo. */
    final int entityId;
    /** Pie del mundo cuando no hay entidad que seguir. */
    double x, y, z;
    /** Pasivo (del arma o del equipo), sin vida fija. */
    final boolean idle;
    /** El mundo del jugador local, no el de otro. */
    final boolean self;
    float radius;
    /** 0..1, cuanto se nota. */
    float intensity;
    /** En ticks; -1 = sin vida fija (el pasivo). */
    int life;
    int age;
    float growTicks;
    float fadeTicks;
    /** Fuerza efectiva y su valor del tick anterior, ya con el crecimiento y el decaimiento. */
    float strength;
    float prevStrength;
    /** Radio pintado y su valor del tick anterior. */
    float rad;
    float prevRad;
    /** Pasivo: si la condicion lo quiere encima en este tick. */
    boolean wanted = true;
    /** Termino su vida; se apaga antes de borrarlo. */
    boolean ending;
    int endedAt;
    final RandomSource rnd;
    /**
     * Entidad marcador local en el sitio del mundo cuando el anclaje es fijo, para que los emisores
     * tengan a donde mirar. No existe para el servidor.
     */
    @Nullable Entity marker;
    int soundIn;
    /**
     * Cuanto deja ver este mundo aqui: baja a 0 en 4 ticks mientras hay una escena de por medio y
     * vuelve en 12; ver {@link #clearForScene}.
     */
    float layers = 1.0F;
    float prevLayers = 1.0F;
    /** Ticks que el mundo sigue oculto despues de la ultima escena. */
    int sceneHold;

    Instance(String key, RealmDef def, int entityId, double x, double y, double z, boolean idle, boolean self,
        float radius, float intensity, int life, float grow, float fade) {
      this.key = key;
      this.def = def;
      this.entityId = entityId;
      this.x = x;
      this.y = y;
      this.z = z;
      this.idle = idle;
      this.self = self;
      this.radius = radius;
      this.intensity = intensity;
      this.life = life;
      // The def gives grow and fade in seconds, and 20 ticks make one second. Both are kept at 1
      // tick or more, so the strength steps never divide by zero. For example, grow 0.5 gives 10
      // ticks and fade 0 gives 1 tick.
      this.growTicks = Math.max(1, grow * 20.0F);
      this.fadeTicks = Math.max(1, fade * 20.0F);
      // The seed mixes the key hash with nanoTime, so two instances that share a key do not draw
      // the same particle sequence.
      this.rnd = RandomSource.m_216335_(key.hashCode() * 31L + System.nanoTime());
      // The first ambient sound comes after 10 calls to ambient. Those calls only happen on ticks
      // where the strength is above 0.25 and an anchor exists.
      this.soundIn = 10;
    }

    public RealmDef def() {
      return def;
    }

    public float radius(float pt) {
      return Mth.m_14179_(pt, prevRad, rad);
    }

    public float strength(float pt) {
      return Mth.m_14179_(pt, prevStrength, strength);
    }

    /** Cuanto deja ver este mundo aqui; 0 dentro de una escena. */
    public float layers(float pt) {
      return Mth.m_14179_(pt, prevLayers, layers);
    }

    /** Factor real con el que se pinta el mundo: la fuerza y si hay una escena encima. */
    public float layerStrength(float pt) {
      return strength(pt) * layers(pt);
    }

    /** Centro del mundo en coordenadas del mundo, ya con el anclaje y la altura de la def. */
    public Vec3 center(ClientLevel level, float pt) {
      Vec3 feetPos = feet(level, pt);
      return new Vec3(feetPos.f_82479_, feetPos.f_82480_ + this.def.centerY, feetPos.f_82481_);
    }

    /** Los pies del mundo: la entidad seguida, o la posicion fija. */
    public Vec3 feet(ClientLevel level, float pt) {
      // If the followed entity is not in the level, this falls back to the stored position, which
      // is where the instance was created.
      if (this.entityId >= 0) {
        Entity e = level.m_6815_(this.entityId);
        if (e != null) {
          return new Vec3(
              Mth.m_14139_(pt, e.f_19854_, e.m_20185_()), Mth.m_14139_(pt, e.f_19855_, e.m_20186_()),
              Mth.m_14139_(pt, e.f_19856_, e.m_20189_()));
        }
      }
      return new Vec3(this.x, this.y, this.z);
    }

    /** Edad con tiempo parcial, en ticks. */
    public float age(float pt) {
      return this.age + pt;
    }
  }

  /** id -> def ya validada (las malas no entran y se avisan). */
  private static Map<String, RealmDef> defs = Map.of();
  private static boolean hooked;
  /**
   * key -> instancia. {@code LinkedHashMap} para podar las mas viejas en orden de nacimiento.
   */
  private static final Map<String, Instance> ACTIVE = new LinkedHashMap<>();
  private static int sourceSeq;
  private static final double IDLE_RANGE = 48.0;

  private static void hook() {
    if (hooked) {
      return;
    }
    // The flag is set before the listener is added, so the listener is registered only once.
    hooked = true;
    ClientAssets.addListener(RealmClient::rebuild);
    rebuild();
  }

  /** Ultimo json y def por clave del indice, para reutilizar las defs que no cambian. */
  private static Map<String, JsonObject> lastJson = Map.of();
  private static Map<String, RealmDef> lastByKey = Map.of();

  private static void rebuild() {
    Map<String, RealmDef> map = new HashMap<>();
    Map<String, JsonObject> json = new HashMap<>();
    Map<String, RealmDef> byKey = new HashMap<>();
    JsonObject realms = ClientAssets.index().getAsJsonObject("realms");
    JsonObject list = realms == null ? null : realms.getAsJsonObject("defs");
    if (list != null) {
      for (Map.Entry<String, JsonElement> e : list.entrySet()) {
        if (!e.getValue().isJsonObject()) {
          continue;
        }
        JsonObject o = e.getValue().getAsJsonObject();
        // Mismo json bajo la misma clave: reaprovecha la def ya parseada.
        RealmDef d = o.equals(lastJson.get(e.getKey())) ? lastByKey.get(e.getKey()) : null;
        if (d == null) {
          try {
            d = RealmDef.parse(o, null);
          } catch (RuntimeException ex) {
            EvsaTec.LOGGER.warn("[Mundos] {} vino mal escrito: {}", e.getKey(), ex.toString());
          }
        }
        if (d == null) {
          continue;
        }
        // Defs are keyed by their own id, not by the index key. If two entries share an id, the
        // one iterated later wins.
        map.put(d.id, d);
        // A deep copy is stored, so later changes to the index cannot make the next equals
        // comparison match by accident.
        json.put(e.getKey(), o.deepCopy());
        byKey.put(e.getKey(), d);
      }
    }
    lastJson = json;
    lastByKey = byKey;
    defs = Map.copyOf(map);
    // Las instancias se quedan pegadas al objeto con que nacieron: tras una recarga caen las que
    // apunten a una def que ya no existe o que cambio.
    ACTIVE.values().removeIf(in -> defs.get(in.def.id) != in.def);
  }

  // -------------------------------------------------------------------------------------------
  // API para los sitios que disparan mundos.
  // -------------------------------------------------------------------------------------------

  /** La def con ese id, o null si no existe. */
  @Nullable public static RealmDef def(String id) {
    hook();
    return defs.get(id);
  }

  /** Todas las defs cargadas, por id. */
  public static Map<String, RealmDef> defs() {
    hook();
    return defs;
  }

  /** Lo que la capa de mundos debe pintar ahora: los vivos y los que se estan apagando. */
  static List<Instance> visible() {
    List<Instance> out = new ArrayList<>(ACTIVE.size());
    for (Instance in : ACTIVE.values()) {
      // An instance whose strength was at or below 0.003 on both this tick and the last is
      // skipped. Nothing visible remains to interpolate.
      if (in.strength <= 0.003F && in.prevStrength <= 0.003F) {
        continue;
      }
      out.add(in);
    }
    return out;
  }

  // -------------------------------------------------------------------------------------------
  // Registro de mundos por habilidad (lo pide el paquete)
  // -------------------------------------------------------------------------------------------

  /**
   * Enciende el mundo {@code realm} sobre {@code e}. Los valores negativos o cero de radio, grow y
   * fade toman los de la def.
   */
  public static void spawn(Entity e, String realm, float radius, int ticks, float grow, float fade, float power,
      boolean follow, boolean self) {
    hook();
    if (!GalaxyConfig.client().realms) {
      return;
    }
    // Mundos ajenos solo si la opcion de cliente lo permite.
    if (!self && !GalaxyConfig.client().realmsOthers) {
      return;
    }
    RealmDef d = defs.get(realm);
    if (d == null) {
      EvsaTec.LOGGER.debug("[Mundos] el servidor pidio el mundo {} y no esta en el indice", realm);
      return;
    }
    // sourceSeq never resets, so one entity can hold several ability instances at once, each with
    // its own key.
    String key = "src:" + e.m_19879_() + ":" + sourceSeq++;
    Instance in = new Instance(key, d, follow ? e.m_19879_() : -1, e.m_20185_(), e.m_20186_(), e.m_20189_(), false, self,
        radius > 0 ? radius : d.radius, Mth.m_14036_(power, 0.0F, 1.0F),
        Math.max(1, ticks), grow >= 0 ? grow : d.grow, fade >= 0 ? fade : d.fade);
    // A fixed anchor needs a local marker. Without one, anchor stays null, and emitters and sound
    // are skipped.
    if (!follow) {
      in.marker = marker(e.m_9236_(), e.m_20185_(), e.m_20186_(), e.m_20189_());
    }
    ACTIVE.put(key, in);
    // The cap is 24 instances. The oldest entries by insertion order are dropped first, and idle
    // instances count toward the cap too.
    while (ACTIVE.size() > 24) {
      Iterator<Instance> it = ACTIVE.values().iterator();
      it.next();
      it.remove();
    }
  }

  /** Apaga las instancias por habilidad de una entidad. */
  public static void stopSource(int entityId) {
    // The trailing colon keeps entity 12 from matching the keys of entity 123.
    String prefix = "src:" + entityId + ":";
    for (Instance in : ACTIVE.values()) {
      if (in.key.startsWith(prefix) && !in.ending) {
        in.ending = true;
        in.endedAt = in.age;
      }
    }
  }

  @Nullable
  private static Entity marker(Level level, double x, double y, double z) {
    try {
      Entity m = EntityType.f_147036_.m_20615_(level);
      if (m != null) {
        m.m_6034_(x, y, z);
      }
      return m;
    } catch (RuntimeException e) {
      // Any failure while creating the marker leaves the instance without an anchor. It still ages
      // and fades.
      return null;
    }
  }

  // -------------------------------------------------------------------------------------------
  // Tick: edades, fuerzas, pasivos, emisores y sonido
  // -------------------------------------------------------------------------------------------

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    // This runs once per tick, after the END phase. While paused, ages and strengths freeze.
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    Minecraft mc = Minecraft.m_91087_();
    ClientLevel level = mc.f_91073_;
    if (level == null || mc.f_91074_ == null || mc.m_91104_()) {
      return;
    }
    hook();
    boolean on = GalaxyConfig.client().realms;
    // La escena local es una por tick, no por instancia: se calcula una vez aqui.
    boolean localScene = GalaxyConfig.client().realmsClearInScenes && localScene();

    // ---- Pasivos: barrido de los jugadores cercanos por su equipo o arma.
    Map<String, Boolean> seen = new HashMap<>();
    if (on && !defs.isEmpty() && !Armor3DModels.isEmpty()) {
      for (Player pl : level.m_6907_()) {
        if (!(pl instanceof AbstractClientPlayer p) || p.m_5833_() || !p.m_6084_()) {
          continue;
        }
        boolean self = p == mc.f_91074_;
        // The distance is compared squared: 48 × 48 = 2304.
        if (!self && (!GalaxyConfig.client().realmsOthers || p.m_20280_(mc.f_91074_) > IDLE_RANGE * IDLE_RANGE)) {
          continue;
        }
        if (p.m_20145_() && !self) {
          continue; // un jugador invisible no muestra su mundo a los demas
        }
        A3Registry.RealmUse use = idleUse(p);
        if (use == null) {
          continue;
        }
        RealmDef d = defs.get(use.id());
        if (d == null) {
          continue;
        }
        String key = "idle:" + p.m_19879_();
        seen.put(key, Boolean.TRUE);
        Instance in = ACTIVE.get(key);
        // A new or changed def starts at strength 0, so it fades in and does not pop.
        if (in == null || in.def != d) {
          in = new Instance(key, d, p.m_19879_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), true, self,
              use.radius() > 0 ? use.radius() : d.radius, use.intensity(), -1, d.grow, d.fade);
          in.prevStrength = 0;
          in.strength = 0;
          ACTIVE.put(key, in);
        }
        // wanted is recomputed every tick from the current condition.
        in.wanted = when(p, use.when());
      }
    }

    // ---- Edades y fuerzas.
    Iterator<Instance> it = ACTIVE.values().iterator();
    while (it.hasNext()) {
      Instance in = it.next();
      // The previous values are saved before any update, so the partial-tick interpolation spans
      // exactly one tick.
      in.prevStrength = in.strength;
      in.prevRad = in.rad;
      in.prevLayers = in.layers;
      in.age++;

      // El anclaje es la entidad en vivo si se sigue a una, o el marcador si es fijo.
      Entity anchor = in.entityId >= 0 ? level.m_6815_(in.entityId) : in.marker;
      clearForScene(in, localScene);
      // Una entidad seguida que ya no esta (o murio) termina el mundo.
      boolean gone = in.entityId >= 0 && (anchor == null || !anchor.m_6084_());
      if (in.idle) {
        // An idle instance whose player was not found in this tick's sweep fades out.
        if (!seen.containsKey(in.key) || gone) {
          in.wanted = false;
        }
      } else if (!in.ending && (gone || (in.life > 0 && in.age >= in.life))) {
        in.ending = true;
        in.endedAt = in.age;
      }

      if (!on) {
        // Con los mundos desactivados todos se apagan con su curva de apagado.
        in.wanted = false;
      }
      boolean show = in.idle ? in.wanted : !in.ending;
      float target = show ? in.intensity : 0.0F;
      // With intensity 0.8 and grow 2 s (40 ticks, capped to 12), up is about 0.067 per tick. With
      // fade 1 s (20 ticks), down is 0.04 per tick.
      float up = in.intensity / Math.max(1, Math.min(in.growTicks, 12));   // sube en como mucho 12 ticks
      float down = in.intensity / in.fadeTicks;                             // y baja con el fade de la def
      if (in.strength < target) {
        in.strength = Math.min(target, in.strength + up);
      } else {
        in.strength = Math.max(target, in.strength - down);
      }

      // El radio crece mientras nace; si se esta apagando se queda como estaba y solo baja la fuerza.
      if (show) {
        // k is the strength relative to intensity. The floor of 0.001 avoids dividing by zero.
        float k = in.strength / Math.max(0.001F, in.intensity);   // el pasivo crece con su fuerza
        // Idle radius follows its strength. Ability radius follows age over growTicks.
        float g = Mth.m_14036_(in.idle ? k : in.age / in.growTicks, 0.0F, 1.0F);
        // Smoothstep: g = 0.25 gives 0.156, g = 0.5 stays 0.5, and g = 1 stays 1. The radius is
        // never less than 0.15.
        g = g * g * (3 - 2 * g);                                // smoothstep, entrada blanda
        in.rad = Math.max(0.15F, in.radius * g);
      }
      // prevRad is still 0 only before the first radius was set.
      if (in.prevRad <= 0) {
        in.prevRad = in.rad; // recien nacido: sin interpolar desde 0
      }

      // Idle instances leave once they are at zero and no longer wanted. Ability instances leave
      // once they are at zero and ending.
      if (in.strength <= 0 && (in.idle ? !in.wanted : in.ending)) {
        // Pasivo apagado cuyo jugador sigue cumpliendo los requisitos: se queda a la espera.
        if (in.idle && seen.containsKey(in.key) && on) {
          continue;
        }
        it.remove();
        continue;
      }

      if (anchor == null) {
        continue;
      }
      // This threshold is absolute, so an instance with intensity 0.25 or less never emits and
      // never plays its ambient sound.
      if (in.strength > 0.25F) {
        emit(level, in, anchor);
        ambient(level, mc, in, anchor);
      }
    }
  }

  /** Deja {@link Instance#layers} en 0 mientras dura una escena cerca de este mundo pasivo. */
  private static void clearForScene(Instance in, boolean localScene) {
    boolean scene = false;
    // Solo los mundos pasivos se ocultan en las escenas.
    if (in.idle && GalaxyConfig.client().realmsClearInScenes) {
      scene = localScene;
      // Si no hay escena local, se mira si el dueno del mundo esta en una.
      if (!scene && in.entityId >= 0) {
        try {
          scene = StyleClient.inCinematic(in.entityId);
        } catch (RuntimeException | LinkageError ignored) {
          // Sin el sistema de estilos no hay escenas que mirar.
        }
      }
    }
    // Tras la escena el mundo sigue oculto unos ticks antes de volver.
    if (scene) {
      // The hold restarts on every scene tick. It counts down 20 ticks once the scene ends, and
      // only then does the layer start to return.
      in.sceneHold = 20;
    } else if (in.sceneHold > 0) {
      in.sceneHold--;
    }
    float want = in.sceneHold > 0 ? 0F : 1F;
    if (in.layers > want) {
      // A step of 0.25 per tick takes 4 ticks from 1 to 0. A step of 1/12 takes 12 ticks back.
      in.layers = Math.max(want, in.layers - 0.25F); // baja en 4 ticks
    } else if (in.layers < want) {
      in.layers = Math.min(want, in.layers + 0.083333336F); // y vuelve en 12
    }
  }

  /** Una escena sobre el jugador local. Protegido: es codigo opcional. */
  private static boolean localScene() {
    // LinkageError is caught too, so missing optional classes count as no scene.
    try {
      if (CinematicClient.inCinematic() || SceneCamera.any() || SceneCamera.othersActive() || UltVoid.active()) {
        return true;
      }
      net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
      return mc.f_91074_ != null && StyleClient.inCinematic(mc.f_91074_.m_19879_());
    } catch (RuntimeException | LinkageError ignored) {
      return false;
    }
  }

  /**
   * El mundo pasivo de un jugador: el del arma en la mano primero y, si no tiene, el del equipo
   * puesto.
   */
  @Nullable
  private static A3Registry.RealmUse idleUse(AbstractClientPlayer p) {
    try {
      // The weapon in the main hand takes precedence over the worn set.
      Armor3DModels.SetPlay wp = Armor3DModels.weaponPlay(p.m_21205_());
      if (wp != null && wp.cfg().realm() != null) {
        return wp.cfg().realm();
      }
      Armor3DModels.SetPlay sp = Armor3DRender.wornSet(p);
      return sp == null ? null : sp.cfg().realm();
    } catch (RuntimeException | LinkageError ignored) {
      return null;
    }
  }

  /** Si la condicion {@code when} del mundo pasivo se cumple ahora; por defecto, estar quieto. */
  private static boolean when(AbstractClientPlayer p, String when) {
    double dx = p.m_20185_() - p.f_19854_;
    double dz = p.m_20189_() - p.f_19856_;
    double dy = p.m_20186_() - p.f_19855_;
    // Moving means more than 0.02 blocks per tick horizontally (0.0004 squared) or more than 0.08
    // vertically.
    boolean moving = dx * dx + dz * dz > 0.0004 || Math.abs(dy) > 0.08;
    switch (when) {
      case "always": return true;
      case "moving": return moving;
      case "aura":
      case "charging":
        // Se lee del registro de stats del jugador.
        try {
          // If a player has no stats, neither aura nor charging is met.
          StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
          if (stats == null) {
            return false;
          }
          if ("charging".equals(when)) {
            return stats.getStatus().isChargingKi();
          }
          // Aura holds while any of the three flags is set.
          return stats.getStatus().isAuraActive()
              || stats.getStatus().isPermanentAura()
              || stats.getStatus().isChargingKi();
        } catch (RuntimeException | LinkageError ignored) {
          return false;
        }
      // Any other value of when, including unknown ones, uses this default.
      default:
        return !moving && !p.f_20911_ && p.m_21324_(1.0F) <= 0.0F && !p.m_150110_().f_35935_
            && !p.m_20142_();
    }
  }

  // -------------------------------------------------------------------------------------------
  // Emisores
  // -------------------------------------------------------------------------------------------

  /**
   * Lanza los emisores de la def sobre el anclaje. Los de tipo snow van a {@link SnowFx}; los demas
   * a {@link Emitters}.
   */
  private static void emit(ClientLevel level, Instance in, Entity anchor) {
    if (in.def.emitters.isEmpty()) {
      return;
    }
    // Densidad segun el anclaje, escalada por la fuerza relativa del mundo.
    float density = Emitters.density(anchor, in.self)
        * Mth.m_14036_(in.strength / Math.max(0.001F, in.intensity), 0.2F, 1.0F);
    Emitters.Colors cols = new Emitters.Colors(in.def.primary, in.def.secondary, in.def.primary);
    // n counts every emitter, not only snow. The suffix "#n" is the emitter's position in the def,
    // and it keeps each snow sustain key stable from tick to tick.
    int n = 0;
    for (StyleDef.Ev ev : in.def.emitters) {
      try {
        n++;
        if ("snow".equals(ev.type)) {
          // En primera persona el snow del propio jugador no se muestra.
          boolean firstPerson = in.self && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()
              && (Minecraft.m_91087_().m_91288_() == Minecraft.m_91087_().f_91074_
              || SceneCamera.povActive());
          // Snow is sustained only while the strength is at least 30% of intensity.
          if (!firstPerson && in.strength >= 0.3F * Math.max(0.001F, in.intensity)) {
            // The mask keeps the low 24 RGB bits and drops the alpha.
            int rgb = StyleDef.resolve(ev.color, cols.primary(), cols.secondary(), cols.form(), in.age) & 0xffffff;
            SnowFx.sustain(in.key + "#" + n, anchor, ev.effect, ev.ahead, ev.side, ev.y, ev.scale, rgb);
          }
          continue;
        }
        Emitters.emit(level, ev, anchor, 0.0F, in.age, 0.5F, cols, in.rnd, density, true);
      } catch (RuntimeException ex) {
        EvsaTec.LOGGER.debug("[Mundos] emisor de {}: {}", in.def.id, ex.toString());
      }
    }
  }

  /** El sonido ambiente del mundo, junto al anclaje, con volumen segun distancia y fuerza. */
  private static void ambient(ClientLevel level, Minecraft mc, Instance in, Entity anchor) {
    RealmDef.Ambient amb = in.def.sound;
    if (amb == null || mc.f_91074_ == null) {
      return;
    }
    // soundIn counts calls down to the next play. It is not a tick count, because ambient is
    // skipped on weak or unanchored ticks.
    if (--in.soundIn > 0) {
      return;
    }
    // Repeats use every seconds, with a floor of 5 ticks. For example, every 0.1 gives 2 ticks and
    // becomes 5.
    in.soundIn = Math.max(5, Math.round(amb.every * 20.0F));

    double dist = mc.f_91074_.m_20270_(anchor);
    // Volume falls off linearly to zero at 32 blocks. Volume 1 at 16 blocks with strength 0.5
    // gives 0.25.
    float vol = (float) (amb.volume * Math.max(0.0, 1.0 - dist / 32.0)) * Mth.m_14036_(in.strength, 0.0F, 1.0F);
    // The timer has already been reset, so a sound that was too quiet waits a full interval before
    // the next try.
    if (vol <= 0.02F) {
      return;
    }
    if (amb.sound.startsWith("file:")) {
      // Sonido sincronizado desde el servidor, buscado en el indice de estilos.
      JsonObject styles = ClientAssets.index().getAsJsonObject("styles");
      JsonObject sounds = styles == null ? null : styles.getAsJsonObject("sounds");
      // The "file:" prefix is removed, and the name is lowercased before the lookup.
      String name = amb.sound.substring(5).toLowerCase(Locale.ROOT);
      String key = sounds != null && sounds.has(name) ? sounds.get(name).getAsString() : null;
      Path file = key == null ? null : ClientAssets.file(key);
      if (file != null) {
        mc.m_91106_().m_120367_(new ServerSound(file, vol, amb.pitch, SoundSource.AMBIENT));
      }
      return;
    }
    // Sin espacio de nombres se toma el de minecraft.
    ResourceLocation id = ResourceLocation.m_135820_(amb.sound.contains(":") ? amb.sound : "minecraft:" + amb.sound);
    // Ids that fail to parse come back null and are skipped.
    if (id == null) {
      return;
    }
    level.m_7785_(anchor.m_20185_(), anchor.m_20186_() + 1.0, anchor.m_20189_(), SoundEvent.m_262824_(id),
        SoundSource.AMBIENT, vol, amb.pitch, false);
  }

  @SubscribeEvent
  public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
    // The session's instances are dropped on logout. sourceSeq and the loaded defs are kept.
    ACTIVE.clear();
    RealmRender.forget();
  }
}
