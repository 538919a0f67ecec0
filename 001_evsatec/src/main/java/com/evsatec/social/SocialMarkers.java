package com.evsatec.social;

/** Ключи маркеров гильдейских и личных сообщений. */
public final class SocialMarkers {

    /**
     * The two keys must stay distinct so that guild and direct markers can be told apart.
     */
    public static final String GUILD = "evsatec.social.guild.marker";

    public static final String DM = "evsatec.social.dm.marker";

    private SocialMarkers() {}
}
