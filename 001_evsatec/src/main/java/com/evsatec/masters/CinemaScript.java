/*
 * Names the cinema scripts and their visual themes, each with a lowercase string id and a one-byte
 * network code taken from the constant's ordinal. Lookup by code indexes a cached values array,
 * while lookup by id trims and lowercases the input and scans linearly. Because codes come from
 * ordinals, inserting or reordering constants changes what every code means on the wire.
 */
package com.evsatec.masters;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** The cinema scripts, each with a string id and a network id, plus the themes they can be drawn in. */
public enum CinemaScript 
{
    PUSH_WAVE("push_wave"),
    METEOR_FALL("meteor_fall"),
    SKY_CHASE("sky_chase"),
    DRAGON_ASCENT("dragon_ascent"),
    POINT_BLANK("point_blank"),
    TIME_FREEZE("time_freeze"),
    MIRAGE("mirage"),
    DRAIN("drain"),
    GUT_BREAKER("gut_breaker"),
    GRAB_BIND("grab_bind");

    public final String id;

    /** Base animation length in ticks. */
    public static final int BASE_TICKS = 60;

    /**
     * Cached because values() builds a fresh array on each call.
     */
    private static final CinemaScript[] VALUES = values();

    CinemaScript(String id) 
    {
        this.id = id;
    }

    public byte net() 
    {
        return (byte) ordinal();
    }

    @Nullable
    public static CinemaScript byNet(int code) 
    {
        // Out-of-range codes, negative or 10 and above, give null, so callers must handle a
        // missing script.
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
    
    @Nullable
    public static CinemaScript byId(@Nullable String id) 
    {
        if (id == null) 
        {
            return null;
        }
        
        // Matching uses the trimmed input lowercased with Locale.ROOT, so " Meteor_Fall " finds
        // METEOR_FALL; no match returns null.
        String target = id.trim().toLowerCase(Locale.ROOT);

        for (CinemaScript value : VALUES) 
        {
            if (value.id.equals(target)) 
            {
                return value;
            }
        }
        
        return null;
    }

    /** The visual theme of a script. */
    public enum Theme 
    {
        GENERIC("generic"),
        TURTLE("turtle"),
        ROCK("rock"),
        JANKEN("janken"),
        DRAGON("dragon"),
        PRIDE("pride"),
        BIG_BANG("big_bang"),
        DEMON("demon"),
        NAMEK_CLAW("namek_claw"),
        GRAVITY("gravity"),
        KAIOKEN("kaioken"),
        KAI_PUSH("kai_push"),
        PARALYSIS("paralysis"),
        HIT_FLASH("hit_flash"),
        TIME_SKIP("time_skip"),
        ANGEL("angel"),
        STAFF("staff"),
        DESTROYER("destroyer"),
        HAKAI("hakai"),
        ELDER("elder"),
        FIFTEEN("fifteen");

        public final String id;
        private static final Theme[] THEMES = values();

        Theme(String id) 
        {
            this.id = id;
        }

        public byte net()
        {
            return (byte) ordinal();
        }

        public static Theme byNet(int code) 
        {
            // Unlike the script lookup, an unknown code falls back to GENERIC instead of null,
            // while byId below still returns null.
            return code >= 0 && code < THEMES.length ? THEMES[code] : GENERIC;
        }
        
        @Nullable
        public static Theme byId(@Nullable String id) 
        {
            if (id == null) 
            {
                return null;
            }
            
            String key = id.trim().toLowerCase(Locale.ROOT);
            
            for (Theme theme : THEMES) 
            {
                if (theme.id.equals(key)) 
                {
                    return theme;
                }
            }
            
            return null;
        }
    }
}
