package com.evsatec.client.combos;

import com.evsatec.client.kick.KickClient;
import com.evsatec.config.GalaxyConfig;

import net.minecraft.client.KeyMapping;

/**
 * Access point for the settings that live outside this package: the kick key and
 * its on/off switch in the client config.
 */
final class KickBridge {
    private KickBridge() {
    }

    static KeyMapping key() {
        return KickClient.KEY;
    }

    static boolean enabled() {
        return GalaxyConfig.client().kickKey;
    }

    static void setEnabled(boolean value) {
        // This only sets the field. Nothing in this method saves the config.
        GalaxyConfig.client().kickKey = value;
    }
}
