/*
 * Draws the VIP and challenges panels by sending their messages to the test player, ticking once
 * and taking a frame. Each test first takes three frames with the same numbers, so
 * changedOutsideNoise can skip pixels that vary on their own. It then checks that a small change
 * in the numbers still changes some stable pixel. The session's error count must be the same after
 * drawing as before.
 */
package com.evsatec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.client.vip.ChallengeScreen;
import com.evsatec.client.vip.VipScreen;
import com.evsatec.testkit.Game;
import com.evsatec.vip.ChallengeNetwork;
import com.evsatec.vip.ChallengesS2C;
import com.evsatec.vip.VipNetwork;
import com.evsatec.vip.VipStateS2C;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

class NumbersTest {
    /**
     * Sends a full state that opens the summary tab with this gem count, then returns the frame
     * after one tick.
     */
    private static BufferedImage vipWith(long gems) {
        VipStateS2C s = new VipStateS2C();
        s.open = true;
        s.tab = VipStateS2C.TAB_SUMMARY;
        s.gems = gems;
        s.currency = Component.m_237113_("gems");
        VipNetwork.sendToPlayer(s, Game.serverPlayer());
        Game.session().tick();
        return Game.session().frame();
    }

    private static BufferedImage challengesWith(long progress, long target) {
        ChallengesS2C c = new ChallengesS2C();
        c.open = true;
        // One daily entry whose progress and target are the given numbers; the other fields stay
        // fixed, so only the numbers differ between calls.
        c.daily.add(new ChallengesS2C.Entry("kills", Component.m_237113_("Hunter"), Component.m_237113_("Defeat foes"), "",
                "kill", progress, target, false, List.of()));
        ChallengeNetwork.sendToPlayer(c, Game.serverPlayer());
        Game.session().tick();
        return Game.session().frame();
    }

    /** Pixels where {@code changed} differs from the last of {@code same}, outside those that already vary among {@code same}. */
    private static int changedOutsideNoise(BufferedImage changed, BufferedImage... same) {
        // A pixel counts as noise when any frame of same differs there from the last one. For
        // example, with a, b and c where only b differs at a pixel, that pixel is skipped even if
        // changed differs there too.
        BufferedImage last = same[same.length - 1];
        int n = 0;
        for (int y = 0; y < last.getHeight(); y++) {
            for (int x = 0; x < last.getWidth(); x++) {
                boolean noise = false;
                for (BufferedImage f : same) {
                    noise |= f.getRGB(x, y) != last.getRGB(x, y);
                }
                if (!noise && changed.getRGB(x, y) != last.getRGB(x, y)) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    void theVipPanelShowsTheFullGemCount() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // Taken before any drawing, so the final check counts only errors raised by these renders.
        int errors = game.errors();
        BufferedImage a = vipWith(1_234_567);
        assertInstanceOf(VipScreen.class, Game.screen());
        // Saves the first frame as target/screens/vip-gems.png.
        Game.save("vip-gems");
        BufferedImage b = vipWith(1_234_567);
        BufferedImage c = vipWith(1_234_567);
        // 1,234,567 and 1,234,568 differ only in the last digit, so stable pixels change only if
        // the count is drawn in full rather than shortened.
        assertTrue(changedOutsideNoise(vipWith(1_234_568), a, b, c) > 0, "one gem more changes the number drawn");
        assertEquals(errors, game.errors());
        // Leaves no screen open for the next test.
        Game.closeScreen();
    }

    @Test
    void theChallengesPanelShowsCompactProgress() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        BufferedImage a = challengesWith(12_500, 50_000);
        assertInstanceOf(ChallengeScreen.class, Game.screen());
        Game.save("challenges-progress");
        BufferedImage b = challengesWith(12_500, 50_000);
        BufferedImage c = challengesWith(12_500, 50_000);
        // Both pairs fill the bar to the same 25%: 12,500 / 50,000 = 1,250,000 / 5,000,000. Any
        // stable pixel that changes therefore comes from the text, which should read 12.5k / 50.0k
        // versus 1.3M / 5.0M.
        assertTrue(changedOutsideNoise(challengesWith(1_250_000, 5_000_000), a, b, c) > 0,
                "12.5k / 50.0k and 1.3M / 5.0M at the same bar fill read differently");
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }
}
