package com.evsatec.ui;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.util.JsonIO;

import java.util.ArrayList;
import java.util.List;

/**
 * ULTRA INSTINTO POR INSTINTO — {@code instinto.json}.
 * Como en el anime, la Señal no se activa por voluntad: te vas
 * desbordando de a poco por lo que te golpean. Al llenarse despierta SOLA
 * (sin pose ni cinemática) y se apaga al terminarse el tiempo. Para poder
 * activarla a VOLUNTAD hay que pulirla hasta el tope de la Perfección de
 * la Señal (o de la maestría de DMZ). Se recarga con {@code /dbgreload instinto}.
 */
public final class UiInstinctConfig {

    private static final String FILE = "instinto.json";

    /**
     * Gson-mapped: keys missing from the JSON keep these initializers. An awakening lasts
     * durationSeconds + durationPerPerfection × perfection fraction, e.g. 30 + 40 × 0.5 = 50 s.
     */
    public static final class Data {
        public List<String> _ayuda = new ArrayList<>(List.of(
                "ULTRA INSTINTO POR INSTINTO: como en el anime, la Senal no se activa por voluntad propia hasta dominarla. Mientras no la",
                "  domines, si intentas transformarte se corta y sale el aviso. Despierta SOLA en combate cuando se llena el INSTINTO:",
                "  sube con cada golpe que recibes (perDamagePercent por cada 1 % de vida que te sacan), mas rapido con poca vida",
                "  (lowHealthBelow / lowHealthPerSecond) y baja fuera de combate (decayPerSecond). Al llegar a 100 despierta sin la",
                "  transformacion de DMZ (sin pose ni cinematica): un destello plateado y 'tu cuerpo se mueve solo'. Si estabas en otra",
                "  forma, el cuerpo vuelve a la base (el UI nace en base).",
                "durationSeconds + durationPerPerfection x (Perfeccion de la Senal, 0..1): cuanto dura cada despertar. cooldownSeconds:",
                "  espera despues. nearDeathSave: con el instinto en nearDeathMinMeter o mas, un golpe que te dejaria por debajo de",
                "  nearDeathBelow (fraccion de la vida) se esquiva solo y despierta el UI.",
                "perfectionSpeed: la Perfeccion de la Senal cuenta asi de rapido mientras dura un despertar (sigue el tope del dia).",
                "DOMINARLA: con la Perfeccion de la Senal en willPerfection % (o la maestria de DMZ en willMastery, si es mas de 0) ya",
                "  se puede activar a voluntad (y el instinto sigue despertandola). blockManual = false: se puede activar siempre.",
                "form: grupo.forma de DMZ de la Senal. Se recarga con /dbgreload instinto."));

        /** Master: false = el sistema no existe (no se acumula ni despierta). */
        public boolean enabled = true;
        /** Forma DMZ de la Señal (group.form). */
        public String form = "ultrainstinct.sign";
        /** true = al principio la Señal NO se activa por voluntad (requiere dominarla). */
        public boolean blockManual = true;
        /** Perfección de la Señal (0..100) con la que ya se activa a voluntad. */
        public double willPerfection = 100.0;
        /** Maestría de DMZ con la que ya se activa a voluntad (0 = no cuenta). */
        public double willMastery = 0.0;
        /** Instinto por cada 1 % de vida que te sacan de un golpe. */
        public double perDamagePercent = 1.6;
        /** Bajo esta fracción de vida el instinto sube más rápido. */
        public double lowHealthBelow = 0.35;
        /** Instinto por segundo con poca vida. */
        public double lowHealthPerSecond = 6.0;
        /** Instinto que se pierde por segundo fuera de combate. */
        public double decayPerSecond = 4.0;
        /** Segundos desde el último golpe que cuentan como "en combate". */
        public int combatWindowSeconds = 10;
        /** Duración de un despertar (base). */
        public int durationSeconds = 30;
        /** Segundos extra por cada 100 % de Perfección (0..1 * esto). */
        public int durationPerPerfection = 40;
        /** Espera tras un despertar. */
        public int cooldownSeconds = 60;
        /** Salvación in-extremis: esquiva un golpe que casi te mata. */
        public boolean nearDeathSave = true;
        /** Se salva si tras un golpe te quedaría menos que esta fracción de vida. */
        public double nearDeathBelow = 0.08;
        /** Instinto mínimo para que actúe la salvación in-extremis. */
        public double nearDeathMinMeter = 50.0;
        /** Multiplicador de la Perfección de la Señal durante un despertar. */
        public double perfectionSpeed = 4.0;

        /** Grupo de la forma (lo que va antes del punto). */
        public String group() {
            // Splits at the first dot: "ultrainstinct.sign" gives "ultrainstinct", and "a.b.c"
            // gives "a".
            int dot = form.indexOf('.');
            return dot > 0 ? form.substring(0, dot) : "ultrainstinct";
        }

        public String formName() {
            // Everything after the first dot, so "a.b.c" gives "b.c".
            int dot = form.indexOf('.');
            return dot > 0 ? form.substring(dot + 1) : "sign";
        }

        void sanitize() {
            // A form with no dot, or one starting with a dot, is reset so group() and formName()
            // split a real pair.
            if (form == null || form.indexOf('.') <= 0) form = "ultrainstinct.sign";
            form = form.trim();

            // umbrales y multiplicadores
            willPerfection = clamp(willPerfection, 0, 100);
            willMastery = clamp(willMastery, 0, 100_000);
            perDamagePercent = clamp(perDamagePercent, 0, 100);
            lowHealthBelow = clamp(lowHealthBelow, 0, 1);
            lowHealthPerSecond = clamp(lowHealthPerSecond, 0, 100);
            decayPerSecond = clamp(decayPerSecond, 0, 100);
            // Int fields go through the double clamp. The bounds fit in int, so the cast back is
            // exact.
            combatWindowSeconds = (int) clamp(combatWindowSeconds, 1, 600);

            // tiempos en segundos
            durationSeconds = (int) clamp(durationSeconds, 3, 3600);
            durationPerPerfection = (int) clamp(durationPerPerfection, 0, 3600);
            cooldownSeconds = (int) clamp(cooldownSeconds, 0, 86_400);

            // salvación in-extremis
            nearDeathBelow = clamp(nearDeathBelow, 0, 0.9);
            nearDeathMinMeter = clamp(nearDeathMinMeter, 0, 100);
            // The floor of 1 keeps the multiplier from slowing Perfection during an awakening.
            perfectionSpeed = clamp(perfectionSpeed, 1, 20);
        }

        private static double clamp(double v, double min, double max) {
            // NaN and both infinities go to min, not to the nearest bound, so a +Infinity duration
            // becomes the minimum.
            return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : min;
        }
    }

    /**
     * volatile so a reload on one thread hands the whole new object to readers on others. The
     * fields inside are not guarded.
     */
    private static volatile Data data = new Data();

    private UiInstinctConfig() { }

    /**
     * Returns the shared instance, which is swapped on each reload.
     */
    public static Data get() { return data; }

    public static void reload() {
        try {
            Data defaults = new Data();
            Data d = JsonIO.readOrCreate(GalaxyConfig.root().resolve(FILE), Data.class, () -> defaults);
            // readOrCreate hands back these very defaults when the file is missing (it has just
            // written them) or unreadable (it leaves the file alone), so only a parsed file is
            // written back.
            boolean parsed = d != defaults;
            if (d == null) d = new Data();
            // The help text is always replaced with the code's own version before saving, so edits
            // to _ayuda in the file never survive a reload.
            d._ayuda = new Data()._ayuda;
            d.sanitize();
            if (parsed) JsonIO.write(GalaxyConfig.root().resolve(FILE), d);
            // Published only after sanitize (and write, when the file parsed) complete. If anything
            // throws, readers keep the previous Data.
            data = d;
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.error("[DB Galaxy] Instinto: no se pudo leer {}: {}", FILE, e.toString());
        }
    }
}
