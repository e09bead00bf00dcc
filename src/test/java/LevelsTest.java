/*
 * Drives one session from the main menu through all eight levels and the ending. It relies on
 * JUnit's name order, so each test starts where the last one left the game. Most tests check the
 * level number and map width, put the player in the exit box and wait for the next level. Because
 * the running emulator is shared state, a failing test leaves the later ones in an unknown place.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * One session through every level in the order the game plays them: each loads and its exit ends
 * it. On the way: a platform, the level score, a switch, both bosses, the ending and game over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest
{
    @BeforeClass
    public static void start()
    {
        Game.toMenu(Game.LEFT_SOFT);
        Game.startLevel();
    }

    /**
     * The width is the renderer's map width in 8-pixel tiles, which tells the loaded levels apart.
     */
    static void assertLevel(int level, int width)
    {
        assertEquals(level, SOTMApp.levelNumber);
        assertEquals(width, SOTMApp.renderer.width);
    }

    /** Waits for the level after the one whose exit was reached, and on into its play. */
    static void next(int level, int next)
    {
        // Leaving level 4 or higher shows the level score (state 12), which waits for fire;
        // leaving levels 0 to 3 goes straight on. For example, 0 to 4 shows no score, but 4 to 1
        // does.
        if (level >= 4)
        {
            Game.await("the level score", () -> SOTMApp.gameState == 12);
            Game.sleep(1500); // read the score, as a player does, before fire
            Game.tap(Game.FIRE);
        }
        Game.await("level " + next, () -> SOTMApp.levelNumber == next);
        // Levels below 4 open with a cut scene and a story to fire through, and levels 4 to 7
        // start play at once. Level 8, the ending, is left to the caller.
        if (next < 4)
        {
            Game.skipToLevel();
        }
        else if (next < 8)
        {
            Game.awaitPlay();
        }
    }

    static void playThrough(int level, int width, int next)
    {
        assertLevel(level, width);
        Game.exitLevel();
        next(level, next);
    }

    /** Stomps the boss, entity index, from above once it can be hit; returns its hits. */
    static int stompBoss(int index, int ground)
    {
        // The boss is the entity's own row, so the lambdas below see it change. Index 11 counts
        // hits, and index 9 is 0 while the boss walks.
        int[] boss = Game.entity(index);
        int hits = boss[11];
        Game.await("the boss walking", () -> boss[9] == 0);
        // Drops the player 30 pixels above the ground at the boss, falling at 512, which is 2
        // pixels a frame in 1/256-pixel units.
        Game.place(boss[2] + boss[6], ground - 30, 512);
        Game.await("the hit", () -> boss[11] == hits + 1);
        // The hit bar is read from checkpointIndex, which must equal the new hit count.
        assertEquals("the hit bar", hits + 1, SOTMApp.checkpointIndex);
        // Steps 40 pixels left of the boss before the next stomp.
        Game.moveTo(boss[2] - 40, ground);
        return boss[11];
    }

    @Test
    public void a_level0()
    {
        playThrough(0, 256, 4);
    }

    @Test
    public void b_level4PlatformsCarryThePlayer()
    {
        assertLevel(4, 128);
        Game.moveTo(300, 136);
        Game.await("the platform", () -> Game.drawnAt(94) > 0);
        Game.moveTo(Game.drawnAt(94), 136);
        int x = Game.player()[0];
        Game.sleep(1000);
        assertEquals(136, Game.player()[1]);
        assertTrue("carried", Math.abs(Game.player()[0] - x) > 10);
    }

    @Test
    public void c_level4ExitShowsTheLevelScore()
    {
        int[] player = Game.player();
        int score = player[8];
        // Candies and player[4] count 100 each, plus the bonus. Whatever else the score gains on
        // exit is taken as the time bonus, which must be within 2 of 500 less the seconds played,
        // e.g. about 380 after 120 s.
        int bonuses = player[6] * 100 + SOTMApp.bonus + player[4] * 100;
        long seconds = (System.currentTimeMillis() - SOTMApp.startTime) / 1000;
        Game.exitLevel();
        Game.await("the level score", () -> SOTMApp.gameState == 12);
        int timeBonus = player[8] - score - bonuses;
        assertTrue("time bonus " + timeBonus, Math.abs(timeBonus - (500 - seconds)) <= 2);
        next(4, 1);
    }

    @Test
    public void d_level1SwitchBuildsItsBridge()
    {
        assertLevel(1, 128);
        Game.moveTo(440, 312);
        // Tile coordinates are in pixels, so 60 * 8 is column 60. The bridge is built once column
        // 60 holds tile 487 and column 74 is no longer 0.
        Game.await("the bridge", () -> Game.tile(60 * 8, 312) == 487 && Game.tile(74 * 8, 312) != 0);
        // Waits for the game to unfreeze and switchStep to return to -1 before walking on.
        Game.await("play", () -> GameCanvas.app.frozen == 0 && SOTMApp.switchStep == -1);
        playThrough(1, 128, 5);
    }

    @Test
    public void e_level5()
    {
        playThrough(5, 128, 2);
    }

    @Test
    public void f_level2()
    {
        playThrough(2, 256, 6);
    }

    @Test
    public void g_level6()
    {
        playThrough(6, 128, 3);
    }

    @Test
    public void h_level3BossFallsAfterTwoHitsAndOpensTheExit()
    {
        assertLevel(3, 512);
        int[] boss = Game.entity(8);
        Game.moveTo(1930, 120);
        stompBoss(8, 120);
        stompBoss(8, 120);
        // After the second hit the left bound is 2016; the test waits for boss state 3 before
        // walking right to the exit.
        assertEquals(2016, SOTMApp.boundLeft);
        Game.await("the fall", () -> boss[9] == 3);
        Game.moveTo(1990, 120);
        Game.hold(Game.RIGHT, 300);
        next(3, 7);
    }

    @Test
    public void i_level7BossFallsAfterEightHitsAndOpensTheExit()
    {
        assertLevel(7, 256);
        // stompBoss returns the hit count, so the loop runs until 8 hits. Until then the left
        // bound stays above 456, and at 8 hits it becomes 456.
        while (stompBoss(1, 464) < 8)
        {
            assertTrue(SOTMApp.boundLeft > 456);
        }
        assertEquals(456, SOTMApp.boundLeft);
        Game.moveTo(440, 464);
        Game.hold(Game.RIGHT, 300);
        Game.await("the ending", () -> SOTMApp.levelNumber == 8 && SOTMApp.gameState == 22);
    }

    @Test
    public void j_skipEndsTheEndingAndGameOverShowsTheScoreThenHighScoreEntry()
    {
        Game.tap(Game.FIRE);
        // Fire skips the ending into level 9, game over, which shows the score in state 12.
        Game.await("game over", () -> SOTMApp.levelNumber == 9 && SOTMApp.gameState == 12);
        int score = Game.player()[8];
        Game.tap(Game.FIRE);
        // The run's score is placed first in table 5 and the name entry opens (animState 3). Fire
        // then returns to the main menu, table 0.
        MenuTest.assertScreen(5);
        assertEquals(3, SOTMApp.animState);
        assertEquals(score, GameCanvas.app.highScores[0]);
        Game.press(Game.FIRE);
        MenuTest.assertScreen(0);
    }
}
