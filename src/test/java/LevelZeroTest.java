import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One session: sound on, START into level 0, play, and level 0's exit into its bonus world. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelZeroTest
{
    @BeforeClass
    public static void start()
    {
        Game.start();
    }

    @Test
    public void a_yesWithTheLeftSoftKeyLeavesSoundOn()
    {
        Game.press(Game.LEFT_SOFT);
        Game.await("the main menu", () -> SOTMApp.activeText == SOTMApp.dialogTables[0]);
        assertEquals(0, SOTMApp.musicOff);
    }

    @Test
    public void b_startPlaysTheCutSceneAndTheStoryIntoLevelZero()
    {
        Game.startLevel();
        assertEquals(0, SOTMApp.levelNumber);
    }

    @Test
    public void c_thePlayerWalksJumpsAndFalls()
    {
        int x = Game.player()[0];
        int ground = Game.player()[1];
        Game.hold(Game.RIGHT, 600);
        assertTrue("walked right", Game.player()[0] > x + 20);
        Game.hold(Game.UP, 100);
        Game.sleep(200);
        assertTrue("jumped", Game.player()[1] < ground - 20);
        Game.await("the fall back to the ground", () -> Game.player()[1] == ground);
    }

    @Test
    public void d_theExitBoxEndsTheLevelAndOpensItsBonusWorld()
    {
        Game.moveTo(SOTMApp.boundLeft - 40, Game.player()[1]);
        Game.hold(Game.RIGHT, 800);
        Game.await("level 4", () -> SOTMApp.levelNumber == 4);
        Game.awaitPlay();
    }
}
