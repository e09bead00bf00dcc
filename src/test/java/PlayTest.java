/*
 * Plays one session on level 0 in name order, placing the player by pixel with Game.moveTo and
 * reading the actor array. In it, x is index 0, y is 1, horizontal speed is 2, fall speed is 3,
 * health is 4, candies are 6 and gum-balls are 7. The ground is at y 136. Tests build on each
 * other: the slam jump opens the tunnel the candy test walks, and Continue? resumes at the
 * checkpoint just reached. The last test paints the canvas offscreen to compare HUD pixels with
 * the renderer's cached frames.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One session on level 0: moving, breaking ground, shooting, pickups, enemies, checkpoints. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    static final int GROUND = 136;

    @BeforeClass
    public static void start()
    {
        Game.toMenu(Game.LEFT_SOFT);
        Game.startLevel();
    }

    @Test
    public void a_holdingRightWalksThenRunsAndTheViewFollows()
    {
        Game.moveTo(1740, GROUND);
        Game.canvas.keyPressed(Game.RIGHT);
        Game.sleep(300);
        assertTrue("walks", Game.player()[0] > 1750);
        // attackTimer stays 0 after 300 ms of walking and reads 1, running, after 800 ms.
        assertEquals("not running yet", 0, SOTMApp.attackTimer);
        Game.sleep(500);
        assertEquals("running", 1, SOTMApp.attackTimer);
        assertTrue("faster than walking", Game.player()[2] > 1100);
        Game.canvas.keyReleased(Game.RIGHT);
        Game.sleep(300);
        int x = Game.player()[0];
        // The screen is 176 pixels wide, so originX + 88 is its centre, and the player must be
        // within 40 pixels of it.
        assertTrue("the view follows", Math.abs(SOTMApp.renderer.originX + 88 - x) <= 40);
        Game.hold(Game.LEFT, 300);
        assertTrue("left walks back", Game.player()[0] < x - 10);
    }

    @Test
    public void a_upJumpsAndThePlayerFallsBack()
    {
        Game.moveTo(1600, GROUND);
        // A 100 ms press leaves the ground; 200 ms later the player must be more than 20 pixels
        // up.
        Game.hold(Game.UP, 100);
        Game.sleep(200);
        assertTrue("jumped", Game.player()[1] < GROUND - 20);
        Game.await("the fall back to the ground", () -> Game.player()[1] == GROUND);
    }

    @Test
    public void b_aWallStopsTheWalk()
    {
        Game.moveTo(370, GROUND);
        Game.hold(Game.RIGHT, 800);
        // A wall between x 370 and 400 stops an 800 ms walk, with the player still on the ground.
        assertTrue(Game.player()[0] < 400);
        assertEquals(GROUND, Game.player()[1]);
    }

    @Test
    public void c_slopesLiftTheWalkOverTheHill()
    {
        Game.moveTo(1188, GROUND);
        Game.canvas.keyPressed(Game.RIGHT);
        // The hill top is one 8-pixel tile above the ground; the player must climb it and come
        // down past x 1270.
        Game.await("the top of the hill", () -> Game.player()[1] == GROUND - 8);
        Game.await("the far side", () -> Game.player()[0] > 1270);
        Game.canvas.keyReleased(Game.RIGHT);
        assertEquals(GROUND, Game.player()[1]);
    }

    @Test
    public void d_downIsASlamJumpThatBreaksTheGroundBelow()
    {
        Game.moveTo(880, GROUND);
        // Waiting for hint 2 ensures the game has taken up the new position before the slam.
        Game.await("the hint to break the ground", () -> GameCanvas.hintIndex == 2);
        Game.hold(Game.DOWN, 100);
        // The slam lands in the tunnel at y 184, six tiles down, and the ground row's tiles at x
        // 872 and 904 become 20.
        Game.await("the tunnel floor", () -> Game.player()[1] == 184);
        assertEquals(20, Game.tile(872, GROUND));
        assertEquals(20, Game.tile(904, GROUND));
        // Entity 0 is the sign by that ground; its index 5 turns to 1.
        assertEquals("its sign is done", 1, Game.entity(0)[5]);
    }

    @Test
    public void e_candiesInTheTunnelCount()
    {
        // Starts on the tunnel floor left by the slam test; 900 ms of walking right must collect
        // three candies.
        int candies = Game.player()[6];
        Game.hold(Game.RIGHT, 900);
        assertEquals(candies + 3, Game.player()[6]);
    }

    @Test
    public void f_theBalloonFloatsUpAndDownLetsGo()
    {
        // walking on with the balloon lets it go, so the walk stops on it
        Game.moveTo(306, GROUND);
        // An airState of 1 means the balloon is held. Hint 3 and entity 1's index 5 come with it.
        Game.await("the balloon", () -> SOTMApp.airState == 1);
        assertEquals(3, GameCanvas.hintIndex);
        assertEquals(1, Game.entity(1)[5]);
        Game.hold(Game.UP, 300);
        assertTrue("floats up", Game.player()[1] < GROUND - 20);
        Game.hold(Game.LEFT, 300);
        // Down lets the balloon go: airState drops to 0, and the player falls back to the ground.
        Game.hold(Game.DOWN, 100);
        assertEquals(0, SOTMApp.airState);
        Game.await("the ground", () -> Game.player()[1] == GROUND);
    }

    @Test
    public void g_gumBallsArePickedUpAndFireShootsThemWhileTheyLast()
    {
        Game.moveTo(520, GROUND);
        Game.hold(Game.RIGHT, 200);
        // Three gum-balls are picked up, along with hint 4 and entity 2's sign being marked done.
        Game.await("the gum-balls", () -> Game.player()[7] == 3);
        assertEquals(4, GameCanvas.hintIndex);
        assertEquals("its sign is done", 1, Game.entity(2)[5]);
        // Each fire shoots one, drawn as frame 0x11 right of the player while it flies, and the
        // count drops from 3 to 0. A fourth fire leaves it at 0.
        for (int left = 2; left >= 0; left--)
        {
            Game.press(Game.FIRE);
            Game.await("a gum-ball in flight", () -> Game.drawnAt(0x11) > Game.player()[0]);
            Game.sleep(300);
            assertEquals(left, Game.player()[7]);
        }
        Game.press(Game.FIRE);
        Game.sleep(300);
        assertEquals(0, Game.player()[7]);
    }

    @Test
    public void h_landingOnAWalkerStunsItAndBouncesThePlayer()
    {
        int[] walker = Game.entity(16);
        // Falling at 512 onto the walker stuns it (index 9 becomes 1) and bounces the player up at
        // less than -600.
        Game.place(walker[2] + walker[6], GROUND - 30, 512);
        Game.await("the stun", () -> walker[9] == 1);
        Game.await("the bounce", () -> Game.player()[3] < -600);
        assertEquals(1, GameCanvas.hintIndex);
    }

    @Test
    public void i_landingOnAFlyerDefeatsIt()
    {
        int[] flyer = Game.entity(10);
        // Drops the player onto a point inside the flyer, offset by half of its index 7 across and
        // half of its index 8 down; index 9 becomes 5 on defeat.
        Game.place(flyer[2] + (flyer[7] >> 1), flyer[3] - 8 + (flyer[8] >> 1) + 4, 512);
        Game.await("the defeat", () -> flyer[9] == 5);
        Game.moveTo(flyer[2], GROUND);
    }

    @Test
    public void j_touchingAWalkerFromTheSideHurts()
    {
        Game.sleep(3000);
        int[] walker = Game.entity(17);
        int health = Game.player()[4];
        Game.moveTo(walker[2] + walker[6] - 12, GROUND);
        Game.await("the hurt", () -> Game.player()[4] < health);
        // awaitPlay waits out the hurt state before the next test moves the player.
        Game.awaitPlay();
    }

    @Test
    public void k_aHealthPickupRestoresFive()
    {
        Game.moveTo(700, GROUND);
        Game.hold(Game.RIGHT, 250);
        // Walking into the pickup sets health to 5 and raises attackFlag.
        Game.await("health", () -> Game.player()[4] == 5);
        assertTrue("the attack pose", SOTMApp.attackFlag);
    }

    @Test
    public void l_dadMovesThePlayerToTheLevelsPointAndMakesThemInvincibleForATime()
    {
        Game.moveTo(768, GROUND);
        // Touching dad at x 768 moves the player to x 624, sets invincible to 1 and a bonus of
        // 100. The test waits until invincible returns to 0.
        Game.await("the move", () -> Game.player()[0] == 624);
        assertEquals(1, SOTMApp.invincible);
        assertEquals(100, SOTMApp.bonus);
        Game.await("the hint", () -> GameCanvas.hintIndex == 6);
        Game.await("the end of the invincibility", () -> SOTMApp.invincible == 0);
    }

    @Test
    public void m_aCheckpointSavesAndContinueYesResumesThereWithFiveHealth()
    {
        Game.moveTo(560, GROUND);
        Game.hold(Game.RIGHT, 200);
        // Entity 9 is the checkpoint; its index 4 becomes 1 once it is reached.
        Game.await("the checkpoint", () -> Game.entity(9)[4] == 1);
        assertEquals(5, GameCanvas.hintIndex);
        // the last point of health, lost to the first walker
        Game.player()[4] = 1;
        int[] walker = Game.entity(3);
        Game.moveTo(walker[2] + walker[6] - 12, GROUND);
        Game.await("Continue?", () -> SOTMApp.gameState == 11);
        // On Continue?, cursor 7 is Yes and 8 is No; up returns to Yes.
        assertEquals(7, GameCanvas.cursor);
        Game.tap(Game.DOWN);
        assertEquals(8, GameCanvas.cursor);
        Game.tap(Game.UP);
        Game.tap(Game.FIRE);
        Game.awaitPlay();
        // Yes resumes at x 592 with health back at 5.
        assertEquals(592, Game.player()[0]);
        assertEquals(5, Game.player()[4]);
    }

    @Test
    public void n_pauseResumesWithoutCountingThePausedTime()
    {
        long start = SOTMApp.startTime;
        Game.pause();
        Game.sleep(1000);
        Game.press(Game.FIRE);
        Game.await("play", () -> !Game.paused());
        // startTime moves forward by the paused second, at least 900 ms, so the level timer leaves
        // the pause out.
        assertTrue(SOTMApp.startTime - start >= 900);
    }

    @Test
    public void o_pauseSoundTogglesAndSavesTheSetting() throws Exception
    {
        Game.pause();
        // Pause row 4 toggles sound, and a musicOff of 1 is saved as byte 1 of the first
        // enumerated record in store a.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, SOTMApp.musicOff);
        javax.microedition.rms.RecordStore setting = javax.microedition.rms.RecordStore.openRecordStore("a", false);
        assertEquals(1, setting.getRecord(setting.enumerateRecords(null, null, false).nextRecordId())[1]);
        setting.closeRecordStore();
        // Fire again turns sound back on, and then up and fire choose RESUME.
        Game.press(Game.FIRE);
        assertEquals(0, SOTMApp.musicOff);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.await("play", () -> !Game.paused());
    }

    @Test
    public void p_hidingTheCanvasPausesTheGame()
    {
        Game.awaitPlay();
        // The MIDP calls hideNotify when the canvas leaves the screen; the game must open the
        // pause menu on its own.
        Game.canvas.hideNotify();
        Game.await("the pause menu", Game::paused);
        Game.press(Game.FIRE);
        Game.await("play", () -> !Game.paused());
    }

    /** The colour the canvas shows at x, y. */
    static int shown(int x, int y)
    {
        // Paints the canvas into an offscreen 176 by 220 image and reads one ARGB pixel.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(176, 220);
        Game.canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    static int colourOf(javax.microedition.lcdui.Image frame)
    {
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }

    @Test
    public void q_theHudShowsLivesCandiesAndGumBallsAsDigitsAndTheSoftKeyIcons()
    {
        int[] player = Game.player();
        // Palette 1 holds digit frames 130 to 139, one for each value 0 to 9, so a count's last
        // digit picks its frame; e.g. health 5 is frame 135.
        javax.microedition.lcdui.Image[] digits = SOTMApp.renderer.frames[1];
        // 216 - 22 + 8 + 2 gives y 204, the row the three counters are read on.
        int hud = 216 - 22 + 8 + 2;
        assertEquals("lives", colourOf(digits[130 + player[4] % 10]), shown(33, hud));
        assertEquals("candies", colourOf(digits[130 + player[6] % 10]), shown(105, hud));
        assertEquals("gum-balls", colourOf(digits[130 + player[7] % 10]), shown(168, hud));
        // The pause icon is frame 20 in palette 2, checked 17 pixels above the bottom edge.
        assertEquals("the pause icon", colourOf(SOTMApp.renderer.frames[2][20]), shown(141, 220 - 17));
    }
}
