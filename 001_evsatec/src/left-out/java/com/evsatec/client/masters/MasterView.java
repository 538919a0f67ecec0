/*
 * Decodes one synced compound tag into a client-side snapshot of the Masters screen. read builds a
 * fresh MasterView: it copies the root scalars, hands each master entry to master() and each
 * active task to task(), then reads abilities, slots and the loadout, and last fills the nested
 * Rebirth state. master() fills a master's nodes, offers, combos and ability ids, and stamps its
 * own name, key and colour onto each offer it reads. Text is kept as raw string plus key pairs and
 * only turned into a Component when a text accessor calls MasterText.of. objective and pretty
 * build the localized objective line shown for a task.
 */
package com.evsatec.client.masters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Snapshot of the Masters screen, decoded from a synced tag. */
final class MasterView {

    /** Active tab index, -1 when unset. */
    int tab = -1;
    /** Focused master id. */
    String focus = "";

    /**
     * The scalars from here to requireMeeting are each copied by read from the root key of the
     * same name, with no clamping or checks.
     */
    double tp;
    long zeni;
    int level;
    int maxLevel;

    int dailyUsed;
    int dailyMax;
    int dailyPerMaster;
    long extraPrice;
    long offersPrice;
    int activeMax;
    double maxKi;
    int trialEvery;
    boolean requireMeeting;

    /**
     * Filled in tag order by read through master(); both master(String) and the loadout fallback
     * in read scan this list.
     */
    final List<Master> masters = new ArrayList<>();
    /**
     * Active tasks keep whatever master id, name, key and colour their own tag carries, while
     * offers get them stamped from their master.
     */
    final List<Task> active = new ArrayList<>();
    final List<Ability> abilities = new ArrayList<>();

    /** Ability ids in the four ability slots. */
    final String[] slots = {"", "", "", ""};

    /**
     * Copied as-is from the "Selected" key.
     */
    int selected;
    /** Armed combo, "" when none. */
    String combo = "";
    /** Equipped loadout entry (key, name, nameKey, master, masterKey, color, valid). */
    record Equipped(String key, String name, String nameKey, String masterName,
                    String masterNameKey, int color, boolean valid) {
        Component title() { return MasterText.of(nameKey, name); }
        Component master() { return MasterText.of(masterNameKey, masterName); }
    }
    /**
     * Holds the entries of the "Loadout" list first, followed by any fallback entries that read
     * derives from the armed combo.
     */
    final List<Equipped> loadout = new ArrayList<>();
    /** Loadout capacity; 0 or less means the armed combo stands in for the loadout. */
    int loadoutMax;

    /**
     * Final and filled in place by read; the list fields inside it start empty and only grow
     * during that read.
     */
    final Rebirth rebirth = new Rebirth();

    /**
     * Linear scan in list order; returns the first master whose id equals the argument, or null
     * when none does or the list is empty.
     */
    @Nullable Master master(String id) {
        for (Master m : masters) if (m.id.equals(id)) return m;
        return null;
    }

    /**
     * Same first-match linear scan as master(String), over abilities, returning null when no id
     * matches.
     */
    @Nullable Ability ability(String id) {
        for (Ability a : abilities) if (a.id.equals(id)) return a;
        return null;
    }

    static final class Master {
        String id;
        String name;
        String title;
        String desc;
        String quote = "";
        String nameKey = "";
        String titleKey = "";
        String descKey = "";
        String quoteKey = "";
        String trialNameKey = "";
        int color;
        String icon;
        boolean disciple;
        boolean met;
        /**
         * Stays null unless the master's tag had a "Lock" entry; see master() for how that string
         * becomes a Component.
         */
        @Nullable Component lock;
        int rank;
        int ranks;
        double xp;
        double xpNeed;
        int rep;
        int repTier;
        int points;
        int done;
        int lifetime;
        int failed;
        /** Jobs turned in for this master today, and today's cap. */
        int todayDone;
        int todayMax;
        boolean trialNeeded;
        boolean trialReady;
        int trialWait;
        String trialName;
        /**
         * Defaults to 100, and master() keeps that value whenever the tag has no "TrialGoal" key.
         */
        int trialGoal = 100;
        /**
         * master() raises a stored 0 to 1 and keeps trialCount at least trialIndex, so a display
         * such as "index of count" is never 0 or inverted.
         */
        int trialIndex = 1;
        int trialCount = 1;
        int offersIn;
        /**
         * nodes keeps every node in tag order, while byId maps each id to its node; with a
         * duplicate id the list holds both and the map keeps the later one.
         */
        final List<Node> nodes = new ArrayList<>();
        final Map<String, Node> byId = new HashMap<>();
        final List<Task> offers = new ArrayList<>();
        /** Combos this master teaches. */
        final List<Combo> combos = new ArrayList<>();
        /** Ability ids tied to this master. */
        final List<String> abilities = new ArrayList<>();
        /** TP discount for this master. */
        int tpDiscount;

        /**
         * Counts only nodes whose state is 2; a master with no nodes gives 0.
         */
        int learnedCount() {
            int n = 0;
            for (Node node : nodes) if (node.state == 2) n++;
            return n;
        }

        Component nameText() { return MasterText.of(nameKey, name); }
        Component titleText() { return MasterText.of(titleKey, title); }
        Component descText() { return MasterText.of(descKey, desc); }
        Component quoteText() { return MasterText.of(quoteKey, quote); }
        /** The trial's name, falling back to the master's name. */
        Component trialText() {
            // A null or empty trialName falls back to the master's own name text, so trialNameKey
            // is ignored in that case.
            return trialName == null || trialName.isEmpty() ? nameText() : MasterText.of(trialNameKey, trialName);
        }

        /**
         * Counts only nodes whose state is 1; any other state value is counted by neither this nor
         * learnedCount.
         */
        int availableCount() {
            int n = 0;
            for (Node node : nodes) if (node.state == 1) n++;
            return n;
        }
    }

    /** One upgrade node (state: 1 available, 2 learned). */
    static final class Node {
        String id;
        String name;
        String desc;
        String nameKey = "";
        String descKey = "";

        String type;
        String target;
        double value;
        int level;
        int x;
        int y;
        final List<String> req = new ArrayList<>();
        int rank;
        int pts;
        int tpCost;
        /** Rebirths needed for this node. */
        int rebirths;
        /**
         * Copied unchanged from the node's "State" key, so values other than 1 and 2 can appear
         * and are simply counted by neither helper.
         */
        int state;

        Component nameText() { return MasterText.of(nameKey, name); }
        Component descText() { return MasterText.of(descKey, desc); }
    }

    /** A job, either active or on offer. */
    static final class Task {
        String id;
        String name;
        String desc;
        String objective;
        String subject;
        String nameKey = "";
        String descKey = "";
        String subjectKey = "";
        String masterNameKey = "";
        int minutes;
        int xp;
        double xpReal;
        int rep;
        /** TP paid on turn-in. */
        int tpReward;
        long zeniReward;

        long gemsReward;
        boolean penance;
        boolean deliver;
        double amount;
        double progress;
        /**
         * -1 marks a task whose tag had no "Seconds" key, which task() sets explicitly.
         */
        int seconds = -1;
        boolean tracked;
        /**
         * The master fields default to "" so the text helpers get a non-null name even when the
         * tag carries none.
         */
        String master = "";
        String masterName = "";
        int color;

        Component nameText() { return MasterText.of(nameKey, name); }
        Component descText() { return MasterText.of(descKey, desc); }
        Component masterText() { return MasterText.of(masterNameKey, masterName); }
        /** Localized objective line. */
        Component objectiveText() { return objective(objective, subject, subjectKey, amount); }
    }

    static final class Combo {
        String key;
        String name;
        String desc;
        String nameKey = "";
        String descKey = "";
        String nodeKey = "";
        /**
         * Left at -1 only when the tag has no "Slot" and the combo is not equipped; master() sets
         * it.
         */
        int slot = -1;
        /** Ordered beat inputs. */
        final List<String> beats = new ArrayList<>();
        double hit;
        double finale;
        /** Beat time window. */
        int window;
        String finisher;
        int cooldown;
        double kiCost;
        boolean learned;
        boolean equipped;
        String node;

        Component nameText() { return MasterText.of(nameKey, name); }
        Component descText() { return MasterText.of(descKey, desc); }
        Component nodeText() { return MasterText.of(nodeKey, node); }
    }

    static final class Ability {
        String id;
        String master;
        String masterName;
        String masterNameKey = "";
        int color;
        int level;
        int maxLevel;
        boolean disabled;
        int slot;
        /**
         * Each inner list is one line made of the string parts from one nested list in the
         * ability's "Lines" entry.
         */
        final List<List<String>> lines = new ArrayList<>();
    }

    /** Rebirth state: multipliers, requirements, perks and forms. */
    static final class Rebirth {
        boolean enabled;
        int count;
        int max;
        /** Current and next multipliers. */
        double statMult = 1.0;
        /**
         * These 1.0 defaults only last until read, which overwrites every multiplier from the
         * "Rebirth" tag.
         */
        double nextStatMult = 1.0;
        double tpMult = 1.0;
        double nextTpMult = 1.0;
        double xpMult = 1.0;
        double nextXpMult = 1.0;
        /** Legacy values, the reset scope and whether a rebirth is possible. */
        int legacy;
        int legacyPer;
        int totalAssignments;
        boolean resetDmz;
        boolean resetMasters;
        boolean recreate;
        boolean can;
        /** Discount state and tiers. */
        boolean discountOn;
        int discount;
        final List<DiscTier> discTiers = new ArrayList<>();
        final List<Req> reqs = new ArrayList<>();
        final List<Perk> perks = new ArrayList<>();
        final List<Form> forms = new ArrayList<>();
    }

    /**
     * ok is taken from the tag's "Ok" flag, not computed by comparing have with need.
     */
    record Req(String key, double have, double need, boolean ok) {}

    /**
     * Plain carrier for one perk entry, filled by read from the "Id", "Level", "Max" and "Cost"
     * keys.
     */
    record Perk(String id, int level, int max, int cost) {}

    /**
     * Built from the short keys "P", "G" and "Own" of each discount tier entry.
     */
    record DiscTier(int percent, long gems, boolean owned) {}

    /**
     * need and ok come straight from the tag's "Need" and "Ok" keys, with nothing derived locally.
     */
    record Form(String group, String form, int need, boolean ok) {}

    /** Reads a snapshot from the tag. */
    static MasterView read(CompoundTag t) {
        // Always a new instance, so every list starts empty and repeated reads never merge into an
        // older snapshot.
        MasterView v = new MasterView();
        v.tab = t.m_128451_("Tab");
        v.focus = t.m_128461_("Focus");
        v.tp = t.m_128459_("Tp");
        v.zeni = t.m_128454_("Zeni");
        v.level = t.m_128451_("Level");
        v.maxLevel = t.m_128451_("MaxLevel");
        v.dailyUsed = t.m_128451_("DailyUsed");
        v.dailyMax = t.m_128451_("DailyMax");
        v.dailyPerMaster = t.m_128451_("DailyPerMaster");
        v.extraPrice = t.m_128454_("ExtraPrice");
        v.offersPrice = t.m_128454_("OffersPrice");
        v.activeMax = t.m_128451_("ActiveMax");
        v.maxKi = t.m_128459_("MaxKi");
        v.trialEvery = t.m_128451_("TrialEvery");
        v.requireMeeting = t.m_128471_("RequireMeeting");

        // Masters are read before the loadout so the fallback loop below can find the armed combo
        // among their combos.
        ListTag ms = t.m_128437_("Masters", 10);
        for (int i = 0; i < ms.size(); i++) v.masters.add(master(ms.m_128728_(i)));

        ListTag act = t.m_128437_("Active", 10);
        for (int i = 0; i < act.size(); i++) v.active.add(task(act.m_128728_(i)));

        ListTag ab = t.m_128437_("Abilities", 10);
        for (int i = 0; i < ab.size(); i++) {
            CompoundTag at = ab.m_128728_(i);
            Ability a = new Ability();
            a.id = at.m_128461_("Id");
            a.master = at.m_128461_("Master");
            a.masterName = at.m_128461_("MasterName");
            a.masterNameKey = at.m_128461_("MasterNameK");
            a.color = at.m_128451_("Color");
            a.level = at.m_128451_("Level");
            a.maxLevel = at.m_128451_("MaxLevel");
            a.disabled = at.m_128471_("Disabled");
            a.slot = at.m_128451_("Slot");
            // Each element of "Lines" is itself a list, read with m_128744_ and flattened into a
            // List of its strings.
            ListTag lines = at.m_128437_("Lines", 9);
            for (int j = 0; j < lines.size(); j++) {
                ListTag l = lines.m_128744_(j);
                List<String> parts = new ArrayList<>();
                for (int k = 0; k < l.size(); k++) parts.add(l.m_128778_(k));
                a.lines.add(parts);
            }
            v.abilities.add(a);
        }
        ListTag slots = t.m_128437_("Slots", 8);
        // Copies at most four entries: extra tag entries are ignored, and when there are fewer the
        // remaining slots keep "".
        for (int i = 0; i < v.slots.length && i < slots.size(); i++) v.slots[i] = slots.m_128778_(i);
        v.selected = t.m_128451_("Selected");
        v.combo = t.m_128461_("Combo");
        v.loadoutMax = t.m_128451_("LoadoutMax");
        ListTag lo = t.m_128437_("Loadout", 10);
        for (int i = 0; i < lo.size(); i++) {
            CompoundTag q = lo.m_128728_(i);
            // The colour is masked to its low 24 bits, so 0xFF336699 becomes 0x336699.
            v.loadout.add(new Equipped(q.m_128461_("Key"), q.m_128461_("Name"), q.m_128461_("NameK"),
                    q.m_128461_("MasterName"), q.m_128461_("MasterNameK"),
                    q.m_128451_("Color") & 0xFFFFFF, q.m_128471_("Valid")));
        }
        // Without a loadout capacity, show the single armed combo as the loadout.
        if (v.loadoutMax <= 0 && !v.combo.isEmpty()) {
            // Every combo across all masters whose key equals the armed combo adds an entry,
            // carrying that master's name, key and already-masked colour, with valid set from the
            // combo's learned flag.
            for (Master m : v.masters) for (Combo c : m.combos) if (c.key.equals(v.combo)) {
                v.loadout.add(new Equipped(c.key, c.name, c.nameKey, m.name, m.nameKey, m.color, c.learned));
            }
        }

        // The rebirth values live in a nested compound; each scalar below overwrites the defaults
        // in Rebirth.
        CompoundTag r = t.m_128469_("Rebirth");
        Rebirth rb = v.rebirth;
        rb.enabled = r.m_128471_("Enabled");
        rb.count = r.m_128451_("Count");
        rb.max = r.m_128451_("Max");
        rb.statMult = r.m_128459_("StatMult");
        rb.nextStatMult = r.m_128459_("NextStatMult");
        rb.tpMult = r.m_128459_("TpMult");
        rb.nextTpMult = r.m_128459_("NextTpMult");
        rb.xpMult = r.m_128459_("XpMult");
        rb.nextXpMult = r.m_128459_("NextXpMult");
        rb.legacy = r.m_128451_("Legacy");
        rb.legacyPer = r.m_128451_("LegacyPer");
        rb.totalAssignments = r.m_128451_("TotalAssignments");
        rb.resetDmz = r.m_128471_("ResetDmz");
        rb.resetMasters = r.m_128471_("ResetMasters");
        rb.recreate = r.m_128471_("Recreate");
        rb.can = r.m_128471_("Can");
        rb.discountOn = r.m_128471_("DiscOn");
        rb.discount = r.m_128451_("Disc");
        // Tiers, requirements, perks and forms are each appended in tag order with no sorting or
        // dedup.
        ListTag dt = r.m_128437_("DiscTiers", 10);
        for (int i = 0; i < dt.size(); i++) {
            CompoundTag q = dt.m_128728_(i);
            rb.discTiers.add(new DiscTier(q.m_128451_("P"), q.m_128454_("G"), q.m_128471_("Own")));
        }
        ListTag reqs = r.m_128437_("Reqs", 10);
        for (int i = 0; i < reqs.size(); i++) {
            CompoundTag q = reqs.m_128728_(i);
            rb.reqs.add(new Req(q.m_128461_("Key"), q.m_128459_("Have"), q.m_128459_("Need"), q.m_128471_("Ok")));
        }
        ListTag perks = r.m_128437_("Perks", 10);
        for (int i = 0; i < perks.size(); i++) {
            CompoundTag q = perks.m_128728_(i);
            rb.perks.add(new Perk(q.m_128461_("Id"), q.m_128451_("Level"), q.m_128451_("Max"),
                    q.m_128451_("Cost")));
        }

        ListTag forms = r.m_128437_("Forms", 10);
        for (int i = 0; i < forms.size(); i++) {
            CompoundTag q = forms.m_128728_(i);
            rb.forms.add(new Form(q.m_128461_("Group"), q.m_128461_("Form"),
                    q.m_128451_("Need"), q.m_128471_("Ok")));
        }
        return v;
    }

    /**
     * Decodes one master entry, including its nested nodes, offers, combos and ability ids.
     */
    private static Master master(CompoundTag mt) {
        Master m = new Master();
        m.id = mt.m_128461_("Id");
        m.name = mt.m_128461_("Name");
        m.title = mt.m_128461_("Title");
        m.desc = mt.m_128461_("Desc");
        m.quote = mt.m_128461_("Quote");
        m.nameKey = mt.m_128461_("NameK");
        m.titleKey = mt.m_128461_("TitleK");
        m.descKey = mt.m_128461_("DescK");
        m.quoteKey = mt.m_128461_("QuoteK");
        m.trialNameKey = mt.m_128461_("TrialNameK");
        // Drops the top byte: a stored 0x80FF0000 becomes 0xFF0000.
        m.color = mt.m_128451_("Color") & 0xFFFFFF;
        m.icon = mt.m_128461_("Icon");
        m.disciple = mt.m_128471_("Disciple");
        m.met = mt.m_128471_("Met");
        // m_128441_ guards the read so lock stays null for a master whose tag has no "Lock".
        if (mt.m_128441_("Lock")) {
            try {
                // The string is first handed to Component.Serializer; if that throws a
                // RuntimeException it is wrapped with m_237113_ instead, so an unparsable lock
                // still gives a component rather than aborting the whole read.
                m.lock = Component.Serializer.m_130701_(mt.m_128461_("Lock"));
            } catch (RuntimeException legacy) {
                m.lock = Component.m_237113_(mt.m_128461_("Lock"));
            }
        }
        m.rank = mt.m_128451_("Rank");
        m.ranks = mt.m_128451_("Ranks");
        m.xp = mt.m_128459_("Xp");
        m.xpNeed = mt.m_128459_("XpNeed");
        m.rep = mt.m_128451_("Rep");
        m.repTier = mt.m_128451_("RepTier");
        m.points = mt.m_128451_("Points");
        m.done = mt.m_128451_("Done");
        m.lifetime = mt.m_128451_("Lifetime");
        m.failed = mt.m_128451_("Failed");
        m.todayDone = mt.m_128451_("TodayDone");
        m.todayMax = mt.m_128451_("TodayMax");
        m.trialNeeded = mt.m_128471_("TrialNeeded");
        m.trialReady = mt.m_128471_("TrialReady");
        m.trialWait = mt.m_128451_("TrialWait");
        m.trialName = mt.m_128461_("TrialName");
        // An explicit stored 0 is kept; 100 applies only when the key is absent.
        m.trialGoal = mt.m_128441_("TrialGoal") ? mt.m_128451_("TrialGoal") : 100;
        // Example: stored index 0 and count 0 give index 1, count 1; index 3 with count 2 gives
        // count 3.
        m.trialIndex = Math.max(1, mt.m_128451_("TrialIndex"));
        m.trialCount = Math.max(m.trialIndex, mt.m_128451_("TrialCount"));
        m.offersIn = mt.m_128451_("OffersIn");
        m.tpDiscount = mt.m_128451_("TpDiscount");

        ListTag nodes = mt.m_128437_("Nodes", 10);
        for (int i = 0; i < nodes.size(); i++) {
            CompoundTag nt = nodes.m_128728_(i);
            Node n = new Node();
            n.id = nt.m_128461_("Id");
            n.name = nt.m_128461_("Name");
            n.desc = nt.m_128461_("Desc");
            n.nameKey = nt.m_128461_("NameK");
            n.descKey = nt.m_128461_("DescK");
            n.type = nt.m_128461_("Type");
            n.target = nt.m_128461_("Target");
            n.value = nt.m_128459_("Value");
            n.level = nt.m_128451_("Level");
            n.x = nt.m_128451_("X");
            n.y = nt.m_128451_("Y");
            ListTag req = nt.m_128437_("Req", 8);
            for (int j = 0; j < req.size(); j++) n.req.add(req.m_128778_(j));
            n.rank = nt.m_128451_("Rank");
            n.pts = nt.m_128451_("Pts");
            n.tpCost = nt.m_128451_("TpCost");
            n.rebirths = nt.m_128451_("Rebirths");
            n.state = nt.m_128451_("State");
            m.nodes.add(n);
            // A later node with the same id replaces the earlier one in byId only.
            m.byId.put(n.id, n);
        }

        ListTag offers = mt.m_128437_("Offers", 10);
        for (int i = 0; i < offers.size(); i++) {
            // Offers are stamped with this master's id, name, key and colour after task() runs,
            // overriding any master fields in the offer's own tag.
            Task task = task(offers.m_128728_(i));
            task.master = m.id;
            task.masterName = m.name;
            task.masterNameKey = m.nameKey;
            task.color = m.color;
            m.offers.add(task);
        }

        ListTag combos = mt.m_128437_("Combos", 10);
        for (int i = 0; i < combos.size(); i++) {
            CompoundTag ct = combos.m_128728_(i);
            Combo c = new Combo();
            c.key = ct.m_128461_("Key");
            c.name = ct.m_128461_("Name");
            c.desc = ct.m_128461_("Desc");
            c.nameKey = ct.m_128461_("NameK");
            c.descKey = ct.m_128461_("DescK");
            c.nodeKey = ct.m_128461_("NodeK");
            ListTag beats = ct.m_128437_("Beats", 8);
            for (int j = 0; j < beats.size(); j++) c.beats.add(beats.m_128778_(j));
            c.hit = ct.m_128459_("Hit");
            c.finale = ct.m_128459_("Finale");
            c.window = ct.m_128451_("Window");
            c.finisher = ct.m_128461_("Finisher");
            c.cooldown = ct.m_128451_("Cooldown");
            c.kiCost = ct.m_128459_("KiCost");
            c.learned = ct.m_128471_("Learned");
            c.equipped = ct.m_128471_("Equipped");
            c.node = ct.m_128461_("Node");
            // An explicit "Slot" wins; otherwise an equipped combo goes to slot 0 and an
            // unequipped one to -1.
            c.slot = ct.m_128441_("Slot") ? ct.m_128451_("Slot") : c.equipped ? 0 : -1;
            m.combos.add(c);
        }
        // Only ability ids are stored per master; the full Ability records sit in the view's
        // abilities list.
        ListTag ab = mt.m_128437_("Abilities", 8);
        for (int i = 0; i < ab.size(); i++) m.abilities.add(ab.m_128778_(i));
        return m;
    }

    /**
     * Decodes one task entry, shared by active tasks and offers.
     */
    private static Task task(CompoundTag at) {
        Task t = new Task();
        t.id = at.m_128461_("Id");
        t.name = at.m_128461_("Name");
        t.desc = at.m_128461_("Desc");
        t.nameKey = at.m_128461_("NameK");
        t.descKey = at.m_128461_("DescK");
        t.objective = at.m_128461_("Objective");
        t.subject = at.m_128461_("Subject");
        t.subjectKey = at.m_128461_("SubjectK");
        t.minutes = at.m_128451_("Minutes");
        t.xp = at.m_128451_("Xp");
        t.xpReal = at.m_128459_("XpReal");
        t.rep = at.m_128451_("Rep");
        t.tpReward = at.m_128451_("TpReward");
        t.zeniReward = at.m_128454_("ZeniReward");
        t.gemsReward = at.m_128454_("GemsReward");
        t.penance = at.m_128471_("Penance");
        t.deliver = at.m_128471_("Deliver");
        t.amount = at.m_128459_("Amount");
        t.progress = at.m_128459_("Progress");
        // Absence of "Seconds" is kept as -1 rather than read as a number.
        t.seconds = at.m_128441_("Seconds") ? at.m_128451_("Seconds") : -1;
        t.tracked = at.m_128471_("Tracked");
        // Master fields are only overwritten when present, so the "" defaults survive in tags
        // without them.
        if (at.m_128441_("Master")) t.master = at.m_128461_("Master");
        if (at.m_128441_("MasterName")) t.masterName = at.m_128461_("MasterName");
        if (at.m_128441_("MasterNameK")) t.masterNameKey = at.m_128461_("MasterNameK");
        if (at.m_128441_("Color")) t.color = at.m_128451_("Color") & 0xFFFFFF;
        return t;
    }

    /** Builds a localized objective line. */
    static Component objective(String objective, String subject, double amount) {
        // Delegates with an empty subject key, which makes the four-argument overload skip
        // MasterText.of for the subject.
        return objective(objective, subject, "", amount);
    }

    static Component objective(String objective, String subject, @Nullable String subjectKey,
                               double amount) {
        // Whole amounts print via the long cast (5.0 gives "5"); others round to no decimals with
        // HALF_UP, so 12.7 gives "13" and 2.5 gives "3".
        String n = amount == Math.rint(amount) ? String.valueOf((long) amount)
                : String.format(Locale.ROOT, "%.0f", amount);
        // With no subject the line uses "evsatec.masters.obj.<objective>" with only the number.
        // Otherwise it uses the ".of" variant, with the number and the subject as arguments.
        if (subject == null || subject.isEmpty()) {
            // Example: objective "kill" with no subject produces the key
            // "evsatec.masters.obj.kill" with the number as its only argument.
            return Component.m_237110_("evsatec.masters.obj." + objective, n);
        }
        // A non-empty subjectKey goes through MasterText.of; failing that, "master_combo" uses
        // MasterText.of with an empty key; any other objective passes the subject to m_264568_
        // together with its pretty() form.
        Component what = subjectKey != null && !subjectKey.isEmpty() ? MasterText.of(subjectKey, subject)
                : "master_combo".equals(objective) ? MasterText.of("", subject)
                : Component.m_264568_(subject, pretty(subject));
        // Example: objective "mine", subject "minecraft:diamond_ore", amount 3 uses
        // "evsatec.masters.obj.mine.of" with "3" and the subject component.
        return Component.m_237110_("evsatec.masters.obj." + objective + ".of", n, what);
    }

    /** "minecraft:diamond_ore" → "Diamond ore"; keys with spaces are kept as they are. */
    static String pretty(String key) {
        // A key containing any space is returned unchanged.
        if (key.indexOf(' ') >= 0) return key;
        String s = key;
        // Cuts after the last ':' or '.', whichever comes later, so "block.minecraft.stone"
        // becomes "stone".
        int cut = Math.max(s.lastIndexOf(':'), s.lastIndexOf('.'));
        // A trailing separator is not cut, so "foo:" stays whole and ends up as "Foo:".
        if (cut >= 0 && cut < s.length() - 1) s = s.substring(cut + 1);
        s = s.replace('_', ' ').trim();
        // If nothing is left after trimming, as with "_", the original key is returned instead of
        // an empty string.
        return s.isEmpty() ? key : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
