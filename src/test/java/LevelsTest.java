import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** One session through every level in the order the game plays them: each loads and its exit ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest
{
    @BeforeClass
    public static void start()
    {
        Game.toMenu(Game.LEFT_SOFT);
        Game.startLevel();
    }

    /** Checks the level being played, then walks into its exit and waits for the level after it. */
    static void playThrough(int level, int width, int next)
    {
        assertEquals(level, SOTMApp.levelNumber);
        assertEquals(width, SOTMApp.renderer.width);
        Game.exitLevel();
        if (level >= 4)
        {
            Game.await("the level score", () -> SOTMApp.gameState == 12);
            Game.tap(Game.FIRE);
        }
        Game.await("level " + next, () -> SOTMApp.levelNumber == next);
        if (next < 4)
        {
            Game.skipToLevel();
        }
        else if (next < 8)
        {
            Game.awaitPlay();
        }
    }

    @Test
    public void a_level0()
    {
        playThrough(0, 256, 4);
    }

    @Test
    public void b_level4()
    {
        playThrough(4, 128, 1);
    }

    @Test
    public void c_level1()
    {
        playThrough(1, 128, 5);
    }

    @Test
    public void d_level5()
    {
        playThrough(5, 128, 2);
    }

    @Test
    public void e_level2()
    {
        playThrough(2, 256, 6);
    }

    @Test
    public void f_level6()
    {
        playThrough(6, 128, 3);
    }

    @Test
    public void g_level3()
    {
        playThrough(3, 512, 7);
    }

    @Test
    public void h_level7()
    {
        assertEquals(7, SOTMApp.levelNumber);
        Game.exitLevel();
        Game.await("the ending", () -> SOTMApp.levelNumber == 8);
    }
}
