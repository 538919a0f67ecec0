/*
 * Tests the client cache of NPC skins, keyed by a 40-character hex hash. A lookup for an unknown
 * hash returns a fallback location and sends one request to the server. A reply carrying a 64 by
 * 64 PNG registers a texture under evsatec:npc_skin/ plus the hash, and later lookups return that
 * location. The second test shows that a malformed hash sends no request and that a 32 by 32 reply
 * leaves the fallback in place.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.evsatec.npc.NpcSkinDataS2C;
import com.evsatec.npc.NpcSkinNetwork;
import com.evsatec.npc.NpcSkinRequestC2S;
import com.evsatec.testkit.Game;

import net.minecraft.resources.ResourceLocation;

class NpcSkinTexturesTest {
    /**
     * Encodes a blank square ARGB image of the given side length as PNG bytes, used as the image
     * data of a skin reply.
     */
    private static byte[] png(int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void aMissingSkinIsAskedForOnceAndTheReplyBecomesItsTexture() throws IOException {
        Game.session();
        String hash = "0123456789abcdef0123456789abcdef01234567";
        List<NpcSkinRequestC2S> asked = Game.capture(NpcSkinRequestC2S.class);

        ResourceLocation fallback = NpcSkinTextures.get(hash, false);
        // Called again while the first request is still outstanding, to show that a pending hash
        // is not requested twice.
        NpcSkinTextures.get(hash, false);
        assertEquals(1, asked.size(), "one request while the first is pending");
        assertEquals(hash, asked.get(0).hash);

        NpcSkinNetwork.sendToPlayer(new NpcSkinDataS2C(hash, png(64)), Game.serverPlayer());
        ResourceLocation skin = NpcSkinTextures.get(hash, false);
        assertNotEquals(fallback, skin);
        assertEquals("evsatec:npc_skin/" + hash, skin.toString());
        assertNotNull(Game.mc().m_91097_().m_118506_(skin));
    }

    @Test
    void aSkinOfTheWrongSizeOrABadHashIsRefused() throws IOException {
        Game.session();
        String hash = "89abcdef0123456789abcdef0123456789abcdef";
        List<NpcSkinRequestC2S> asked = Game.capture(NpcSkinRequestC2S.class);
        NpcSkinTextures.get("not-a-hash", true);
        assertTrue(asked.isEmpty(), "a malformed hash is never asked for");

        // The boolean argument is true here and false in the first test; in both cases the lookup
        // returns a fallback before any reply arrives.
        ResourceLocation fallback = NpcSkinTextures.get(hash, true);
        NpcSkinNetwork.sendToPlayer(new NpcSkinDataS2C(hash, png(32)), Game.serverPlayer());
        assertEquals(fallback, NpcSkinTextures.get(hash, true), "a 32x32 image stays the fallback");
    }
}
