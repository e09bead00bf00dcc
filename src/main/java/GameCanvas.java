/*
 * Draws the game's screens on a full-screen canvas and turns raw key events into game input. paint
 * picks a screen from the shared SOTMApp.gameState and then draws upright or rotated by 90 or 270
 * degrees according to SOTMApp.layoutMode. The HUD is an off-screen strip built by
 * createHudBuffers; the digit methods write into it, and paint copies it to the screen beside the
 * scene drawn by the renderer. keyPressed and keyReleased record keys in keyStates through
 * setKeyState, and per-state handling moves gameState and the static menuIndex, cursor and
 * optionCursor that paint reads on the next frame. createHudBuffers and setRenderer must run
 * before the in-game paths, which use hudBuffer, bufferGraphics and renderer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia FullCanvas, so the soft keys reach keyPressed and keyReleased as ordinary
 * negative key codes; this class treats -6 and -7 as the soft keys.
 */
public class GameCanvas extends FullCanvas 
{
    /**
     * Selection index shared by several screens: the sound answer in state 7 (0 yes, 1 no), the
     * screen mode in state 9 (0 to 2), the chosen sound row in state 15, and the item (0 or 1) in
     * state 17.
     */
    public static int menuIndex = 0;
    /**
     * Shared by unrelated screens: paint in state 9 advances it each frame as a blink counter from
     * 0 to 10, state 11 uses 7 or 8 for the Yes/No highlight, state 15 stores the chosen screen
     * mode 0 to 2, and the game-end paths set it to 0 or 1. A change to one screen's use affects
     * the others.
     */
    public static int cursor = 0;
    
    /**
     * Draws the scene and supplies the frames[][] images used for icons and digits; it is null
     * until setRenderer runs.
     */
    private SpriteRenderer renderer;
    /**
     * Off-screen HUD strip: screenWidth by 22 upright, or 26 wide by screenHeight when rotated;
     * createHudBuffers replaces it.
     */
    private Image hudBuffer;
    /**
     * Draws into hudBuffer; the layout-dependent fills and digits go through it.
     */
    private Graphics bufferGraphics;
    /**
     * The DirectGraphics view of bufferGraphics, used to draw rotated images into hudBuffer.
     */
    private DirectGraphics directGraphics;
    /**
     * Holds the bar image upright, or a 26-pixel-wide copy with the bar rotated onto it.
     */
    private Image hudImage;
    /**
     * Loaded on the first start-screen paint; stays null if loading throws.
     */
    public Image beatThisImage;
    public Image arrowsImage;
    /**
     * Indexed by the Canvas game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A to GAME_D 9
     * to 12). Slot 0 takes unmapped keys, and slot 13 is shared by both soft keys.
     */
    public boolean[] keyStates;
    /**
     * Set to 8 in the constructor; paint only tests whether it is above zero when it sets dirty.
     */
    public byte speed;
    /**
     * Chooses between the game-drawing branch and the loading screen at the end of paint.
     */
    public boolean inGame;
    /**
     * When true, the scene is clipped 22 pixels short on the HUD side and the HUD, soft-key icons,
     * hints and checkpoint bar are drawn; when false, the scene fills the screen.
     */
    public static boolean softKeysShown;
    public static SOTMApp app;
    /**
     * Set true by drawDigit after a HUD change, and set from speed at the end of the paint paths
     * that reach it.
     */
    public boolean dirty;
    public static Image logoImage;
    /**
     * Both sizes are rounded down to a multiple of 8 in the constructor.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Focused row on the options screen, from 0 to 4: rows 0 and 1 are the sound choices, and rows
     * 2 to 4 are the screen modes.
     */
    public static int optionCursor = 0;
    /**
     * Drives the loading screen: below 10 shows only the logo, 11 to 80 the first bar, 90 and up
     * the second bar, and above 176 nothing at all.
     */
    public int loadProgress;
    /**
     * 1 while a hint is showing; the in-game paint sets it back to 0 when the hint ends.
     */
    public static byte hintState = 0;
    /**
     * Used two ways: as the x position of the second arrows piece on the start screen, and as the
     * paint counter of the current hint (0 to 79).
     */
    public static byte scrollOffset = 0;
    /**
     * Row of helpText drawn by the in-game hint code.
     */
    public static byte hintIndex = 0;
    
    /**
     * One flag per hint, set to 1 once the hint has started; checkFirstHint sets and reads only
     * index 0 and indexes it without a null check.
     */
    public static byte[] hintsShown;
    
    /**
     * One array of lines per hint, indexed by hintIndex. drawHelpText centres each line at 8
     * pixels per character, and the six-line entry at index 3 is shown as two pages of three
     * lines.
     */
    public static String[][] helpText = {    		
        {
            "Jump onto others",
            "to stun them."
    }, 
    {
        "Jump on a stunned",
        "character to get",
        "a boost!"
    }, 
    {
        "Press down to break",
        "the ground."
    }, 
    {
        "Balloon head! Use",
        "direction keys to",
        "navigate through",
        "the air!",
        "Use down key",
        "to disable."    		
    }, 
    {
        "Press fire key to",
        "shoot a gum-ball."    		
    }, 
    {
        "Check Point!"    		
    }, 
    {
        "Invincible!"    		
    }
    };
    
    /**
     * Sets the static back-reference SpriteRenderer.canvas and this canvas's renderer together, so
     * each side can reach the other.
     */
    public void setRenderer(SpriteRenderer renderer)
    {
        SpriteRenderer.canvas = this;
        this.renderer = renderer;
    }


    /**
     * Reads the canvas size once, so later size changes are not picked up; the load of the logo
     * image must succeed for the logo to appear on the start, mode and loading screens.
     */
    public GameCanvas(SOTMApp game) 
    {
        // update global screen dimensions
        screenWidth = getWidth() & ~7;
        // Clearing the low three bits rounds down to a multiple of 8: 179 becomes 176, and 208
        // stays 208.
        screenHeight = getHeight() & ~7;
        app = game;
        
        try
        {
           // An IOException is swallowed, leaving logoImage null.
           logoImage = Image.createImage("/indiagames.png");
        }catch(IOException e){}
        
        
        // 13 slots for the game actions 0 to 12 plus slot 13 for the soft keys.
        this.keyStates = new boolean[14];

        // Any value above zero makes paint set dirty to true; 8 is only ever compared with 0 in
        // this class.
        this.speed = 8;

        this.loadProgress = 0;
    }


    /**
     * MIDP calls this when the canvas leaves the screen; sounds are stopped and app.redrawNeeded
     * is raised so the app knows a full redraw is due.
     */
    public void hideNotify() 
    {
        SOTMApp.stopSoundEffects();
        app.redrawNeeded = true;
    }


    public void reset() 
    {
    }


    /**
     * Must run before the in-game paint and before fillBarRect or drawDigit, which all use
     * bufferGraphics, and again whenever layoutMode changes, because the strip's size and
     * orientation depend on it.
     */
    public void createHudBuffers() 
    {	
        // ensure hud buffer is freed before re-creating
        hudBuffer = null;
        // The old strip is dropped and the collector is asked to run before a new one is
        // allocated, so both need not fit in memory at once.
        System.gc();
        
        Image barImage = null;       
        System.gc();
        
        try
        {
           // If the bar image fails to load, barImage stays null.
           barImage = Image.createImage("/bar.png");
        }catch(IOException e){}
    	  
        // create hud buffer according to screen layout mode
        // (layout 0 is upright, layouts 1 and 2 are rotated by 90 and 270 degrees)
        switch (SOTMApp.layoutMode) 
        {
            case 0:
                // Upright: the bar image is used as is, over a strip as wide as the screen and 22
                // tall.
                hudImage = barImage;            
                hudBuffer = Image.createImage(screenWidth, 22);
            break;
            case 1:
                // Rotated by 90: a 26-by-screenHeight image gets the bar drawn onto it turned a
                // quarter, and the buffer has the same size.
                hudImage = Image.createImage(26, screenHeight);
                
                hudBuffer = Image.createImage(26, screenHeight);
                DirectUtils.getDirectGraphics(hudImage.getGraphics()).drawImage(barImage,0,0,Graphics.TOP | Graphics.LEFT,DirectGraphics.ROTATE_90);
            break;
            case 2:                
                // Same as layout 1 but rotated by 270, so the bar reads the other way along the
                // strip.
                hudImage = Image.createImage(26, screenHeight);
                
                hudBuffer = Image.createImage(26, screenHeight);
                DirectUtils.getDirectGraphics(hudImage.getGraphics()).drawImage(barImage,0,0,Graphics.TOP | Graphics.LEFT,DirectGraphics.ROTATE_270);
            break;        
        }
        
        // Taken after the switch because each case allocates hudBuffer; a layoutMode outside 0 to
        // 2 leaves it null, and getGraphics throws NullPointerException.
        bufferGraphics = hudBuffer.getGraphics();       
        directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
    
        // fill buffer correct size, according to screen layout mode
        switch (SOTMApp.layoutMode) 
        {
            case 0:
                // Clears the whole upright strip to black.
                fillBarRect(0, 0, screenWidth, 22);
            break;
            
            case 1:
            case 2:            
                // Passes upright bar coordinates (length screenHeight, thickness 22); fillBarRect
                // turns them into a 22-by-screenHeight fill of the rotated strip.
                fillBarRect(0, 0, screenHeight, 22);
            break;
        }
    }


    /**
     * Synchronized on the canvas, so paint does not overlap other synchronized calls on this
     * object. The state tests run in order, and the last two branches catch any other state, split
     * by inGame and continueFlag. When continueFlag is 1 in an unlisted state, nothing is drawn
     * but dirty is still set.
     */
    public synchronized void paint(Graphics g) 
    {
        // start screen
        if (SOTMApp.gameState == 69) 
        {
            // Each paint advances the intro by one step, so the animation's speed follows the
            // repaint rate.
            SOTMApp.eventFlag++;
            
            // The two images are loaded once, on the first paint that finds them missing; both
            // loads share one try block, so a failure on the first leaves the second unloaded.
            if (beatThisImage == null) 
            {
                try 
                {
                    beatThisImage = Image.createImage("/beatthis.png");
                    arrowsImage = Image.createImage("/arrows.png");
                } catch (Exception e) 
                {
                    
                }
            }

            // Once the counter passes 20 the screen moves to state 70, and the SOTMApp fields
            // borrowed as slide positions (groundTimer, blinkFrame, dialogChoice) plus
            // scrollOffset are zeroed so their normal users start from 0.
            if (SOTMApp.eventFlag > 20) 
            {
                SOTMApp.gameState = 70;
                SOTMApp.eventFlag = 0;
                SOTMApp.groundTimer = 0;
                SOTMApp.blinkFrame = 0;
                SOTMApp.dialogChoice = 0;
                scrollOffset = 0;
                
            } 
            else 
            {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                
                // The logo is centred on the real canvas size, not on the rounded screenWidth and
                // screenHeight.
                g.drawImage(logoImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
                
                if (SOTMApp.eventFlag >= 0) 
                {
                    // A 55-by-11 window at x groundTimer shows only columns 0 to 54 of
                    // beatThisImage.
                    g.setClip(SOTMApp.groundTimer, 143, 55, 11);
                    g.drawImage(beatThisImage, SOTMApp.groundTimer, 143, Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, screenWidth, screenHeight);                    
                }

                // From step 4 on, the first 33-by-15 cell of arrowsImage slides in at x
                // blinkFrame.
                if (SOTMApp.eventFlag > 3) {
                    g.setClip(SOTMApp.blinkFrame, 157, 33, 15);
                    g.drawImage(arrowsImage, SOTMApp.blinkFrame, 157, Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }

                // The image is drawn 55 pixels left of its 55-wide window, so the window shows
                // columns 55 to 109 of the image.
                if (SOTMApp.eventFlag > 9) {
                    g.setClip(SOTMApp.dialogChoice, 143, 55, 11);
                    g.drawImage(beatThisImage, SOTMApp.dialogChoice - 55, 143, Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }

                // Same trick for the arrows: drawing 33 left of the window shows columns 33 to 65.
                if (SOTMApp.eventFlag > 14) {
                    g.setClip(scrollOffset, 157, 33, 15);
                    g.drawImage(arrowsImage, scrollOffset - 33, 157, Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }

                // Positions are set after drawing, so each value first appears on the next paint;
                // values for steps past 20 are never set.
                switch (SOTMApp.eventFlag) {
                    // Steps 0 to 2 move the first piece to x 0, 16 and 32, where it then stays.
                    case 0:
                        SOTMApp.groundTimer = 0;
                        break;
                    case 1:
                        SOTMApp.groundTimer = 16;
                        break;
                    case 2:
                        SOTMApp.groundTimer = 32;
                        break;
                    // Steps 3 to 7 move the first arrows piece right, to x 0, 23, 63, 103 and 123.
                    case 3:
                        SOTMApp.blinkFrame = 0;
                        break;
                    case 4:
                        SOTMApp.blinkFrame = 23;
                        break;
                    case 5:
                        SOTMApp.blinkFrame = 63;
                        break;
                    case 6:
                        SOTMApp.blinkFrame = 103;
                        break;
                    case 7:
                        SOTMApp.blinkFrame = 123;
                        break;
                    // Steps 8 to 13 bring the second piece in from the right: 148, 128, 108, 98,
                    // 88, then back to 98 for a small bounce.
                    case 8:
                        SOTMApp.dialogChoice = 148;
                        break;
                    case 9:
                        SOTMApp.dialogChoice = 128;
                        break;
                    case 10:
                        SOTMApp.dialogChoice = 108;
                        break;
                    case 11:
                        SOTMApp.dialogChoice = 98;
                        break;
                    case 12:
                        SOTMApp.dialogChoice = 88;
                        break;
                    case 13:
                        SOTMApp.dialogChoice = 98;
                        break;
                    // Steps 14 to 20 move the second arrows piece to 0, 19, 49, 99, 119 and 122,
                    // then back to 119.
                    case 14:
                        scrollOffset = 0;
                        break;
                    case 15:
                        scrollOffset = 19;
                        break;
                    case 16:
                        scrollOffset = 49;
                        break;
                    case 17:
                        scrollOffset = 99;
                        break;
                    case 18:
                        scrollOffset = 119;
                        break;
                    case 19:
                        scrollOffset = 122;
                        break;
                    case 20:
                        scrollOffset = 119;
                        break;

                }
            }            
            return;
        } 
        
        else if (inGame && SOTMApp.gameState == 1) 
        {
            // The clip is reset first because clipRect only intersects with the current clip.
            g.setClip(0, 0, screenWidth, screenHeight);
                        
            // ===================================================
            // draw game graphics
            // ===================================================                       
            switch (SOTMApp.layoutMode) 
            {                
                // Upright: the HUD takes the bottom 22 rows, so with a height of 208 the scene
                // clip is 186 tall.
                case 0:
                    // set graphics to draw only game area (not hud)
                    g.clipRect(0, 0, screenWidth, screenHeight - ((softKeysShown) ? 22 : 0));
                    renderer.drawScene(g, 0, 0);
                break;

                // Rotated by 90: the HUD is a right-hand strip, so a width of 176 leaves 154 for
                // the scene.
                case 1:
                    g.clipRect(0, 0, screenWidth - ((softKeysShown) ? 22 : 0), screenHeight);
                    renderer.drawScene(g, 0, 0);
                break;

                // Rotated by 270: the HUD is on the left, so both the clip and the scene origin
                // move right by 22.
                case 2:                    
                    g.clipRect(((softKeysShown) ?
                        22 : 0), 0,
                        screenWidth - ((softKeysShown) ?
                        22 : 0),
                        screenHeight);
                    renderer.drawScene(g, ((softKeysShown) ?
                        22 : 0), 0);                    
                break;
            }
            return;
        } 
        
        else if (SOTMApp.gameState == 12) // level completed or game over
        {
            // Defaults suit the rotated layouts; the upright case below widens the spacing to 15
            // and starts lower, at 40.
            int LINE_HEIGHT = 12;
            int LEVEL_INFO_Y = 0;
            
            // The renderer is refreshed before the result text and the scene are drawn.
            SOTMApp.renderer.refresh();
            
            switch (SOTMApp.layoutMode) 
            {
                case 0:
                    LEVEL_INFO_Y = 40;
                    LINE_HEIGHT = 15;
                break;
                
                case 1:
                case 2:
                    LEVEL_INFO_Y = 30;
                break;
            }
            
            
            // A level number of 9 or more gets the game-over title.
            String LEVEL_COMPLETE_STRING = (SOTMApp.levelNumber >= 9) ? "Game over!" : "Level up!";
            
            // Shift binds looser than subtraction, so x is (centerX - 9) << 2 for both titles,
            // which are 9 characters each, i.e. 4 * centerX - 36.
            app.drawText(LEVEL_COMPLETE_STRING, SOTMApp.centerX - LEVEL_COMPLETE_STRING.length() << 2, 10, 0, 32);
            
            
            // The elapsed difference is divided by 1000: a difference of 120000 gives 120 and a
            // bonus of 380; differences above 500000 go negative and are clamped to 0 below.
            int timeBonus = (int)(500 - ((SOTMApp.elapsedTime - SOTMApp.startTime) / 1000));
            
            if (timeBonus < 0)
            {
                timeBonus = 0;
            }
            
            
            // Each of actors[0][6] is worth 100: 3 gives 300.
            int candyBonus = SOTMApp.actors[0][6] * 100;
            
            int bonusTotal = candyBonus + SOTMApp.bonus;
            int healthBonus = SOTMApp.actors[0][4] * 100;
            
            // Example: time 380, candy 300, SOTMApp.bonus 200 and actors[0][4] of 2 (worth 200)
            // give a level score of 1080. The sum is only shown here; this method does not add it
            // to actors[0][8].
            int totalScore = timeBonus + bonusTotal + healthBonus;
            String[] txt = new String[10];
            
            txt[0] = new String("Time taken    :" + SOTMApp.currentLabel);
            txt[1] = new String("Time bonus    :" +  timeBonus);
            txt[2] = new String("Candy bonus   :" + SOTMApp.actors[0][6] * 100);            
            // "invincibility" and "bonus" form one label split over two rows, the second holding
            // SOTMApp.bonus.
            txt[3] = new String("invincibility");
            txt[4] = new String("bonus         :" + SOTMApp.bonus);
            txt[5] = new String("Health bonus  :" + SOTMApp.actors[0][4] * 100);
            txt[6] = new String("Level Score   :" + totalScore);
            txt[7] = "";
            txt[8] = new String("Score     :" + SOTMApp.actors[0][8]);
            txt[9] = new String("OK");
            
            // Row y is LEVEL_INFO_Y + i * LINE_HEIGHT: upright gives 40, 55, ... 175 for OK, and
            // rotated gives 30, 42, ... 138.
            for (int i = 0; i < txt.length; i++)
            {
                                
                // Rows 0 to 5 share the left edge (centerX - 20) << 2; rows 6 to 8 start at
                // (centerX - length) << 2; OK passes 0 as its fourth argument, like the title.
                if (i < 6)
                {                    
                    app.drawText(txt[i], SOTMApp.centerX - 20 << 2, LEVEL_INFO_Y + (i * LINE_HEIGHT), 1, 32);
                }
                
                else if (i < 9)
                {                    
                    app.drawText(txt[i], SOTMApp.centerX - txt[i].length() << 2, LEVEL_INFO_Y + (i * LINE_HEIGHT), 1, 32);
                }
                
                else
                {                    
                    app.drawText(txt[i], SOTMApp.centerX - txt[i].length() << 2, LEVEL_INFO_Y + (i * LINE_HEIGHT), 0, 32);
                }
            }
            
            // The scene is drawn after the text with the same HUD-aware clip as state 1.
            g.setClip(0, 0, screenWidth, screenHeight);
                        
            switch (SOTMApp.layoutMode) 
            {                
                case 0:
                    // set graphics to draw only game area (not hud)
                    g.clipRect(0, 0, screenWidth, screenHeight - ((softKeysShown) ? 22 : 0));
                    renderer.drawScene(g, 0, 0);                    
                break;
                
                case 1:
                    g.clipRect(0, 0, screenWidth - ((softKeysShown) ? 22 : 0), screenHeight);
                    renderer.drawScene(g, 0, 0);
                break;
                    
                case 2:                   
                    g.clipRect(((softKeysShown) ? 22 : 0)
                            , 0, screenWidth - ((softKeysShown) ? 22 : 0), 
                            screenHeight);
                    
                    renderer.drawScene(g, ((softKeysShown) ? 22 : 0), 0);
                break;
            }
            return;
        } 
        
        else if (SOTMApp.gameState == 11) // life lost, continue
        {
            int LINE_HEIGHT = 12;
            int LEVEL_INFO_Y = 0;
            
            SOTMApp.renderer.refresh();
            
            switch (SOTMApp.layoutMode) 
            {
                case 0:
                    LEVEL_INFO_Y = 40;
                    LINE_HEIGHT = 15;
                break;
                
                case 1:
                case 2:
                    LEVEL_INFO_Y = 30;
                break;
            }
            
            
            // Time and health bonuses are left out here, so the level score is candy plus
            // SOTMApp.bonus only.
            int candyBonus = SOTMApp.actors[0][6] * 100;
            
            int bonusTotal = candyBonus + SOTMApp.bonus;
            
            // the loop body runs at most once
            while (SOTMApp.dialogChoice == 0) 
            {                
                // Moves the rows up by 50: upright that gives -10, putting Continue? at 95, Yes at
                // 110 and No at 125.
                LEVEL_INFO_Y -= 50;
                
                app.drawText("Life Lost!", SOTMApp.centerX - 10 << 2, 10, 0, 32);                
                
                break;
                
            }
            
            // dialogChoice becomes 1 after No is chosen in keyPressed, switching this screen to
            // the score page.
            if (SOTMApp.dialogChoice != 0)
            {
                app.drawText("Your SCore!", SOTMApp.centerX - 11 << 2, 10, 0, 32);                
            }
            
            String[] txt = new String[10];
            
            txt[0] = new String("Candy bonus   :" + SOTMApp.actors[0][6] * 100);            
            txt[1] = new String("invincibility");
            txt[2] = new String("bonus         :" + SOTMApp.bonus);
            txt[3] = new String("Health bonus  :0");
            txt[4] = new String("Level Score   :" + bonusTotal);
            // The shown score adds the bonuses to actors[0][8] for display only.
            txt[5] = new String("Score         :" + (SOTMApp.actors[0][8] + bonusTotal));
            txt[6] = "";
            txt[7] = new String("Continue?");
            txt[8] = new String("Yes");
            txt[9] = new String("No");
            
            
            // With dialogChoice 0, rows 6 to 9 (blank, Continue?, Yes, No) are drawn; with 1, rows
            // 0 to 5 plus "ok" on row 8 are drawn. Rows 0 to 5 are skipped while dialogChoice is
            // 0.
            for (int i = 0; i < txt.length; i++)
            {
                
                if (i < 6 && (SOTMApp.dialogChoice == 1))
                {                    
                    app.drawText(txt[i], SOTMApp.centerX - 20 << 2, LEVEL_INFO_Y + (i * LINE_HEIGHT), 1, 32);
                }
                
                else if (i > 5 && i < 8 && (SOTMApp.dialogChoice == 0))
                {                    
                    app.drawText(txt[i], SOTMApp.centerX - txt[i].length() << 2, LEVEL_INFO_Y + (i * LINE_HEIGHT), 1, 32);
                }
                
                else if (((i > 7) && (SOTMApp.dialogChoice == 0)))
                {
                    // Highlighting compares cursor with i - 1, so Yes (i 8) is marked when cursor
                    // is 7 and No (i 9) when it is 8.
                    app.drawText(txt[i], SOTMApp.centerX - txt[i].length() << 2, LEVEL_INFO_Y + (i * LINE_HEIGHT), (cursor == i - 1)?0:1, 32);
                }
                
                else if ((i == 8) && (SOTMApp.dialogChoice == 1))
                {
                    // "ok" is placed using the length of txt[8] ("Yes", 3), not its own length.
                    app.drawText("ok", SOTMApp.centerX - txt[i].length() << 2, LEVEL_INFO_Y + (i * LINE_HEIGHT), 0, 32);

                }                
            }
            
            g.setClip(0, 0, screenWidth, screenHeight);
                        
            switch (SOTMApp.layoutMode) 
            {                
                case 0:
                    // set graphics to draw only game area (not hud)
                    g.clipRect(0, 0, screenWidth, screenHeight - ((softKeysShown) ? 22 : 0));
                    renderer.drawScene(g, 0, 0);                    
                break;
                
                case 1:
                    g.clipRect(0, 0, screenWidth - ((softKeysShown) ? 22 : 0), screenHeight);
                    renderer.drawScene(g, 0, 0);
                break;
                    
                case 2:                   
                    g.clipRect(((softKeysShown) ? 22 : 0)
                            , 0, screenWidth - ((softKeysShown) ? 22 : 0), 
                            screenHeight);
                    
                    renderer.drawScene(g, ((softKeysShown) ? 22 : 0), 0);
                break;
                    
            }
            return;
        } 
             
        else if (SOTMApp.gameState == 7) // sound question
        {
            // Uses fixed 176-by-208 coordinates whatever the real size; 88 is the horizontal
            // centre and the answers sit beside the soft keys.
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString("Do you want to enable sound?", 88, 60, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Yes", 2, 190, Graphics.LEFT | Graphics.TOP);
            g.drawString("No", 174, 190, Graphics.RIGHT | Graphics.TOP);
            return;
        } 
        
        else if (SOTMApp.gameState == 9) // screen mode selection
        {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);            
            g.setColor(0x00FF00);
            // Only the entry at menuIndex is drawn, by the loop at the end.
            String[] items = {"Standard", "Left Handed", "Right Handed"};
            
            // Standard mode: the logo upright, with two sprite frames 30 pixels either side, the
            // right one mirrored.
            if (menuIndex == 0) 
            {
                //draw image horizontally
                g.drawImage(logoImage, getWidth() / 2, (getHeight() / 2) + 5, Graphics.HCENTER | Graphics.VCENTER);
                
                g.drawImage(renderer.frames[2][32], (getWidth() / 2) - 30, (getHeight() / 2) + 5, Graphics.HCENTER | Graphics.VCENTER);
                DirectUtils.getDirectGraphics(g).drawImage(renderer.frames[2][47], (getWidth() / 2) + 30, (getHeight() / 2) + 5, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
                
                // cursor goes round 0 to 10 once per paint, so the arrow is visible on 5 of every
                // 11 frames.
                if (cursor < 5) 
                {
                    // Down arrow: rows 10, 8, 6, 4 and 2 pixels wide from y 195 to 199, hinting
                    // that a further mode lies below.
                    final int x = 83;
                    final int y = 195;
                    g.drawLine(x, y, x + 9, y);
                    g.drawLine(x + 1, y + 1, x + 1 + 7, y + 1);
                    g.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
                    g.drawLine(x + 3, y + 3, x + 3 + 3, y + 3);
                    g.drawLine(x + 4, y + 4, x + 4 + 1, y + 4);
                }
            } 
            
            else if (menuIndex == 1) 
            {                
                // Left-handed preview: the logo and sprites are turned 90 degrees and stacked
                // vertically, 30 above and below centre.
                DirectUtils.getDirectGraphics(g).drawImage(logoImage, getWidth() / 2, (getHeight() / 2) + 5, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_90);
                
                DirectUtils.getDirectGraphics(g).drawImage(renderer.frames[2][32], (getWidth() / 2), (getHeight() / 2) + 5 + 30, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_90);
                DirectUtils.getDirectGraphics(g).drawImage(renderer.frames[2][47], (getWidth() / 2), (getHeight() / 2) + 5 - 30, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90);
                
                if (cursor < 5) 
                {
                    
                    {
                        // Up arrow: the narrowest row sits at y 185 and the widest at 189. The
                        // middle mode shows both arrows because it can move either way.
                        final int x = 83;
                        final int y = 185;
                        
                        g.drawLine(x, y + 4, x + 9, y + 4);
                        g.drawLine(x + 1, y + 4 - 1, x + 1 + 7, y + 4 - 1);
                        g.drawLine(x + 2, y + 4 - 2, x + 2 + 5, y + 4 - 2);
                        g.drawLine(x + 3, y + 4 - 3, x + 3 + 3, y + 4 - 3);
                        g.drawLine(x + 4, y + 4 - 4, x + 4 + 1, y + 4 - 4);
                    }
                    
                    {
                        final int x = 83;
                        final int y = 195;
                        g.drawLine(x, y, x + 9, y);
                        g.drawLine(x + 1, y + 1, x + 1 + 7, y + 1);
                        g.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
                        g.drawLine(x + 3, y + 3, x + 3 + 3, y + 3);
                        g.drawLine(x + 4, y + 4, x + 4 + 1, y + 4);
                    }
                }                
            } 
            
            else 
            {
                // The last mode shows only the up arrow, drawn at y 195 to 199.
                if (cursor < 5) 
                {
                    
                    {
                        final int x = 83;
                        final int y = 195;
                        g.drawLine(x, y + 4, x + 9, y + 4);
                        g.drawLine(x + 1, y + 4 - 1, x + 1 + 7, y + 4 - 1);
                        g.drawLine(x + 2, y + 4 - 2, x + 2 + 5, y + 4 - 2);
                        g.drawLine(x + 3, y + 4 - 3, x + 3 + 3, y + 4 - 3);
                        g.drawLine(x + 4, y + 4 - 4, x + 4 + 1, y + 4 - 4);
                    }
                }
                DirectUtils.getDirectGraphics(g).drawImage(logoImage, getWidth() / 2, (getHeight() / 2) + 5, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_270);
                
                DirectUtils.getDirectGraphics(g).drawImage(renderer.frames[2][32], (getWidth() / 2), (getHeight() / 2) + 5 - 30, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_270);
                DirectUtils.getDirectGraphics(g).drawImage(renderer.frames[2][47], (getWidth() / 2), (getHeight() / 2) + 5 + 30, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270);
            }            
            g.setColor(0x00FF00);
            
            g.drawString("Select screen mode", 88, 4,Graphics.HCENTER | Graphics.TOP);
            g.drawString("Ok", 3, 192, Graphics.LEFT | Graphics.TOP);
            
            // This advances the shared cursor on each paint of state 9, so a value left in cursor
            // by another screen is overwritten here.
            cursor++;
            
            if (cursor > 10) 
            {
                cursor = 0;
            }
            
            for (int i = 0; i < 3; i++) 
            {                
                if (i == menuIndex) 
                {
                    g.setColor(0xFFFFFF);
                    g.drawString(items[i], 88, 19, Graphics.HCENTER | Graphics.TOP);                   
                }
            }
            return;
        } 
        
        else if (SOTMApp.gameState == 15) // options
        {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            
            // Entries 0 and 1 are the sound values and 2 to 4 the screen modes; the loops below
            // index them that way.
            String[] items = {"On", "Off", "Pertrait", "Landscape", "Sea Scape"};
            
            g.drawString("Acivate Sound", 88, 40, Graphics.HCENTER | Graphics.TOP);
            
            // Red marks the chosen value (menuIndex for sound) and green the others; the white
            // square marks the focused row, optionCursor.
            for (int i = 0; i < 2; i++) 
            {             
                if (i == menuIndex) 
                {
                    g.setColor(0xFF0000);
                } 
                
                else 
                {
                    g.setColor(0x00FF00);
                }                
                g.drawString(items[i], 88, 60 + i * 15, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xFFFFFF);
                if (optionCursor == i) {
                    g.fillRect(32, 60 + i * 15 + 2, 5, 5);
                }
            }
            
            g.setColor(0xFFFFFF);
            g.drawString("Screen Mode", 88, 90, Graphics.HCENTER | Graphics.TOP);
            
            // Screen-mode rows use cursor as the chosen value; optionCursor 2 to 4 maps to rows 0
            // to 2 here.
            for (int i = 0; i < 3; i++) {              
                if (i == cursor) 
                {
                    g.setColor(0xFF0000);
                } 
                
                else 
                {
                    g.setColor(0x00FF00);
                }                
                g.drawString(items[i + 2], 88, 110 + i * 15, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xFFFFFF);
                
                if (optionCursor == i + 2) 
                {
                    g.fillRect(32, 110 + i * 15 + 2, 5, 5);
                }
            }            
            return;
        } 
        
        else if (SOTMApp.gameState == 17) { // in-game options
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);            
            g.setColor(0xFFFFFF);            
            // Item 0 leads to state 25 and item 1 to state 16 when confirmed in keyPressed.
            String[] items = {"Continue Game", "Menu"};            
            g.drawString("Options", 88, 40, Graphics.HCENTER | Graphics.TOP);            
            for (int i = 0; i < 2; i++) 
            {
                if (i == menuIndex) 
                {
                    g.setColor(0xFF0000);
                } 
                else 
                {
                    g.setColor(0x00FF00);
                }
                g.drawString(items[i], 88, 60 + i * 15, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        } 
        
        else if (inGame && SOTMApp.continueFlag != 1) 
        {
            // ===================================================
            // draw game graphics
            // ===================================================
            int borderSpace = 0;                        
            // borderSpace is 0, so this clip is the whole rounded screen.
            g.setClip(borderSpace, 0, screenWidth - borderSpace * 2, screenHeight);
            
            // Hints run only on level 0 and only while bit 7 (value 128) of actors[0][11] is
            // clear.
            if (SOTMApp.levelNumber == 0 && !((SOTMApp.actors[0][11] & (1 << 7)) != 0)) 
            {
                checkFirstHint();
                
                // A hint stays for 80 paints (scrollOffset 0 to 79) and only while the HUD is
                // shown. Hint 6 ends after one frame when invincible is 0.
                if (hintState == 1 && scrollOffset < 80 && softKeysShown) 
                {
                    // The hint is drawn before the scene.
                    drawHelpText(g, hintIndex);
                    scrollOffset++;
                    
                    if (hintIndex == 6 && SOTMApp.invincible == 0) 
                    {
                        scrollOffset = 80;
                    }
                    
                    
                } 
                
                else 
                {
                    // Any paint outside a running hint zeroes the counter, so the next hint starts
                    // at offset 0.
                    scrollOffset = 0;
                    hintState = 0;
                }
            }
            
            
            switch (SOTMApp.layoutMode) 
            {                
                case 0:
                    // set graphics to draw only game area (not hud)
                    g.clipRect(0, 0, screenWidth, screenHeight - ((softKeysShown) ? 22 : 0));
                    renderer.drawScene(g, 0, 0);                                  
                break;
                
                case 1:
                    g.clipRect(0, 0, screenWidth - ((softKeysShown) ? 22 : 0), screenHeight);
                    renderer.drawScene(g, 0, 0);
                    // In rotated layouts, state 22 adds 8-pixel bands at the top and bottom after
                    // the scene, in whatever colour the graphics holds at that point.
                    if (SOTMApp.gameState == 22) {
                        g.fillRect(0, 0, screenWidth, 8);
                        g.fillRect(0, screenHeight - 8, screenWidth, 8);
                    }
                break;
                
                case 2:                   
                    g.clipRect(((softKeysShown) ? 22 : 0), 0, screenWidth - ((softKeysShown) ? 22 : 0), screenHeight);
                    renderer.drawScene(g, ((softKeysShown) ? 22 : 0), 0);
                    if (SOTMApp.gameState == 22) {
                        g.fillRect(0, 0, screenWidth, 8);
                        g.fillRect(0, screenHeight - 8, screenWidth, 8);
                    }
                break;
            }
            
            // ===================================================
            // draw hud area
            // ===================================================
            if (softKeysShown)
            {
                // The full clip is restored first, because the scene clip above excluded the HUD
                // strip.
                g.setClip(borderSpace, 0, screenWidth - borderSpace * 2, screenHeight);
            
                switch (SOTMApp.layoutMode) 
                {                
                    case 0:
                        // set clipping region to hud area
                        g.clipRect(0, screenHeight - 22, screenWidth, 22);

                        // draw hud to screen
                        g.drawImage(hudBuffer, 0, screenHeight - 22, Graphics.LEFT | Graphics.TOP);

                        // reset clipping region
                        g.setClip(0, 0, screenWidth, screenHeight);                                                
                        break;
                    
                     // Rotated by 90: the strip is blitted to the right-hand 22 columns.
                     case 1:
                        g.clipRect(screenWidth - 22, 0, 22, screenHeight);
                        g.drawImage(hudBuffer, screenWidth - 22, 0, Graphics.LEFT | Graphics.TOP);
                    break;
                     
                     // Rotated by 270: the strip goes to the left-hand 22 columns.
                     case 2:
                        g.clipRect(0, 0, 22, screenHeight);
                        g.drawImage(hudBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                    break;            
                } 
            
            
                // Icons are drawn with the clip set to 176 by 208.
                g.setClip(0, 0, 176, 208);
                switch (SOTMApp.layoutMode) 
                {
                    case 0:
                        // Upright, the three soft-key icons go straight to the screen over the
                        // HUD, at x 4, 70 and 139.
                        g.drawImage(renderer.frames[2][18], 4, (getHeight() - 18), Graphics.LEFT | Graphics.TOP);                    
                        g.drawImage(renderer.frames[2][21], 70, (getHeight() - 16), Graphics.LEFT | Graphics.TOP);
                        g.drawImage(renderer.frames[2][20], 139, (getHeight() - 19), Graphics.LEFT | Graphics.TOP);
                    break;

                    // the rotated soft key icons go into the hud buffer
                    case 1:
                        // These draw into hudBuffer, which was already copied above, so they reach
                        // the screen on the next paint's blit; with a height of 208 their y values
                        // are 188, 101 and 22.
                        directGraphics.drawImage(renderer.frames[2][18], 4, getHeight() - 20, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_90);
                        directGraphics.drawImage(renderer.frames[2][21], 6, (getHeight() - 91 - 16), Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_90);
                        directGraphics.drawImage(renderer.frames[2][20], 4, getHeight() - 19 - 89 - 78, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_90);
                    break;

                    case 2:
                        // With a height of 208, these icons sit at y 3, 84 and 168 in the strip.
                        directGraphics.drawImage(renderer.frames[2][18], 4, 3, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
                        directGraphics.drawImage(renderer.frames[2][21], 6, getHeight() - 91 - 49 + 16, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
                        directGraphics.drawImage(renderer.frames[2][20], 4, ((getHeight() - 19) - 13) - 16 + 8, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
                    break;                 
                }
            }
            
                
            if (softKeysShown)
            {
                // When frozen is 1 or switchStep is set, black bands mask the edges. Upright,
                // they are 40 pixels at the top and bottom. Rotated, they are a 22-pixel band on
                // the left and everything from x 154.
                if (((app.frozen == 1) || (SOTMApp.switchStep > -1))) 
                {
                    // cover the screen edges
                    g.setColor(0);
                    // Filled black, from the setColor just above.
                    switch (SOTMApp.layoutMode) 
                    {
                        case 0:
                            g.fillRect(0, 0, getWidth(), 40);
                            g.fillRect(0, getHeight() - 40, getWidth(), 40);
                         break;
                    
                        case 1:
                        case 2:
                            g.fillRect(0, 0, 22, getHeight());
                            g.fillRect(154, 0, 40, getHeight());
                        break;                 
                    }
                    
                }       
                
            }
            
            // bar shown on levels 3 and 7
            if (SOTMApp.checkpointIndex > -1 && SOTMApp.checkpointIndex < 8 && (SOTMApp.levelNumber == 7 || SOTMApp.levelNumber == 3) && softKeysShown) 
            {
                // White draws all 10 empty cells first; green then overdraws the filled ones.
                g.setColor(0xFFFFFF);
                
                switch (SOTMApp.layoutMode) 
                {

                    case 0:
                    {
                        // Upright: the icon at (80, 10), then cells at x 110 + 6i, y 26, each 5 by
                        // 4.
                        final int x = 100;
                        final int y = 20;
                        
                        g.drawImage(renderer.frames[6][254], 80, 10, Graphics.LEFT | Graphics.TOP);
                                                
                        for (int i = 0; i < 10; i++) 
                        {
                            g.fillRect(x + 10 + (6 * i), y + 6, 5, 4);
                        }
                        
                        //Filled values
                        g.setColor(0x00FF00);
                        
                        // The filled count is endValue - checkpointIndex: on level 7 with index 2
                        // that is 6 of 10 cells; on level 3 with index 0, all 10.
                        int endValue = (SOTMApp.levelNumber == 3) ? 10 : 8;                        
                        
                        for (int i = 0; i < endValue - SOTMApp.checkpointIndex; i++) 
                        {
                            g.fillRect(x + 10 + (6 * i), y + 6, 5, 4);
                        }
                    }
                    break;
                    
                    case 1:
                    {
                        g.setClip(0, 0, 176, 208);
                        g.clipRect(0, 0, 176, 208);
                        
                        // Rotated by 90: the icon is centred at (12, 97), and the cells run upward
                        // from y 73 to y 19 at x 12.
                        DirectUtils.getDirectGraphics(g).drawImage(renderer.frames[6][254], 12, 97, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_90);
                        
                        for (int i = 0; i < 10; i++) 
                        {
                            g.fillRect(12, 73 - (i * 6), 4, 5);
                        }
                        
                        g.setColor(0x00FF00);

                        int endValue = (SOTMApp.levelNumber == 3) ? 10 : 8;
                        for (int i = 0; i < endValue - SOTMApp.checkpointIndex; i++) 
                        {
                            g.fillRect(12, 73 - (i * 6), 4, 5);
                        }
                    }
                    break;
                    
                    case 2:
                    {
                        g.setClip(0, 0, 176, 208);
                        g.clipRect(0, 0, 176, 208);
                        
                        // Rotated by 270: the icon is centred at (160, 111), and the cells run
                        // downward from y 129 to y 183 at x 156.
                        DirectUtils.getDirectGraphics(g).drawImage(renderer.frames[6][254], 160, 111, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_270);
                        
                        for (int i = 0; i < 10; i++) 
                        {
                            g.fillRect(156, 129 + (i * 6), 4, 5);
                        }
                        
                        g.setColor(0x00FF00);
                        
                        int endValue = (SOTMApp.levelNumber == 3) ? 10 : 8;
                        for (int i = 0; i < endValue - SOTMApp.checkpointIndex; i++) 
                        {
                            g.fillRect(156, 129 + (i * 6), 4, 5);
                        }
                    }
                    break;                 
                 }
            }
        } 
        
        else if (!inGame && SOTMApp.continueFlag != 1) 
        {                       
            // Past 176 the method returns before touching dirty or drawing anything.
            if (loadProgress > 176) 
            {
                return ;
            }
            
            // Below 10 only the logo is shown on black.
            if (loadProgress < 10) 
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            } 
            
            else 
            {
                
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                
                g.setColor(0xFFFFFF);
                g.drawImage(logoImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
                
                // From 81 to 89 neither bar is drawn, only the logo.
                if (loadProgress <= 80 && loadProgress > 10) 
                {
                    int r = loadProgress;
                    if (r < 7) 
                    {
                        r = 7;
                    }
                    
                    // The loop runs 40 steps, but i / 6 puts three steps in each cell, giving 14
                    // cells at x 39 to 130. A cell ends red when its last step 6k + 4 is below r:
                    // a loadProgress of 30 makes cells 0 to 4 red.
                    for (int i = 0; i < 80; i += 2) 
                    {
                        if (i < r) 
                        {
                            g.setColor(0xFF0000);
                        } 
                        
                        else 
                        {
                            g.setColor(0xFFFFFF);
                        }                        
                        g.fillRect(39 + ((i / 6) * 7), 163, 5, 6);
                    }
                    g.setColor(0xFFFFFF);
                    String str = "Loading";

                    Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(FONT_SMALL);
                    
                    // loadProgress % 3 gives 0, 1 or 2 dots. The text is centred on the width
                    // without dots, so the dots extend to the right.
                    g.drawString(str + (new String("...")).substring(0, loadProgress % 3), 88 - (FONT_SMALL.stringWidth(str)>> 1), 195, Graphics.LEFT | Graphics.TOP);
                }
                
                if (loadProgress >= 90) 
                {
                    
                    // Same grouping with 15 cells at x 34 to 132: green when 6k + 4 < loadProgress
                    // - 90, so 120 gives 5 green cells.
                    for (int i = 0; i < 86; i += 2) 
                    {
                        if (i < (loadProgress - 90)) 
                        {
                            g.setColor(0x00FF00);
                        } 
                        
                        else 
                        {
                            g.setColor(0xFFFFFF);
                        }                        
                        g.fillRect(34 + ((i / 6) * 7), 173, 5, 6);
                    }
                    
                    g.setColor(0xFFFFFF);                    
                    String str = "";
                    
                    // The caption changes at 125 and at 150 as loadProgress climbs.
                    if (loadProgress < 125) 
                    {
                        str = "Loading Graphics";
                    } 
                    
                    else if (loadProgress < 150) 
                    {
                        str = "Loading Sounds";
                    } 
                    
                    else 
                    {
                        str = "Loading Levels";
                    }                    
                    
                    Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(FONT_SMALL);                    
                    g.drawString(str + (new String("...")).substring(0, loadProgress % 3), 88 - (FONT_SMALL.stringWidth(str) >> 1), 195, Graphics.LEFT | Graphics.TOP);      
                    
                }           
            }            
        }
        
        // Reached only by the in-game branch, the loading screen between 10 and 176, and states
        // that match no branch; every other path has returned already.
        dirty = (speed > 0);        
    }


    /**
     * Stores pressed or released for one raw key code. Both soft keys share slot 13, so releasing
     * either one clears it while the other is held.
     */
    public void setKeyState(int keyCode, boolean pressed) 
    {      	
        
        if( keyCode != -6 && keyCode != -7 )
        {
           try 
           {
            int action = 0;
            // The platform property is read on each key event.
            String platform = System.getProperty("microedition.platform");

            // A null platform leaves action 0, so the key lands in keyStates[0].
            if ((null != platform)) 
            {

                // On platforms whose property starts with "Nokia366", the arrow codes -1 to -5 and
                // keys 2, 4, 5, 6 and 8 are mapped by hand; any other key leaves action 0.
                if (platform.startsWith("Nokia366")) 
                {                    
                    if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) 
                    {
                        action = Canvas.DOWN;
                    }

                    if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) 
                    {
                        action = Canvas.UP;
                    }

                    if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) 
                    {
                        action = Canvas.LEFT;
                    }

                    if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) 
                    {
                        action = Canvas.RIGHT;
                    }

                    if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) 
                    {
                        action = Canvas.FIRE;
                    }
                } 
                else 
                {
                    // Elsewhere the device's own game-action mapping is used; getGameAction throws
                    // IllegalArgumentException for an invalid code, which the catch swallows,
                    // leaving the key unrecorded.
                    action = (getGameAction(keyCode));
                }
            }

            // Any key other than a soft key resets idleTimer while attackTimer is 0 and the
            // level is not complete, on press and release alike.
            if (SOTMApp.attackTimer == 0 && !app.levelComplete) 
            {
                SOTMApp.idleTimer = 0;
            }
            
            // MIDP game actions stay within 0 to 12, so they always fit below slot 13.
            if (action < 13) 
            {
                keyStates[action] = pressed;
            }
        } 
        catch (Exception e) 
        {
            
        }
            
        }
        
        else
        {
            // Soft keys skip the mapping and the idleTimer reset.
            keyStates[13] = pressed;
        }              
    }


    /**
     * Works in order: the state-13 and -10 early exits, the menu states, game states 11, 12 and
     * 22, the soft-key toggles, and finally recording the key. The left soft key is recorded only
     * in states 11, 12 and 22.
     */
    public void keyPressed(int keyCode) 
    {
                
        // In state 13 every key is ignored, so the state-13 check further down is never reached.
        if (SOTMApp.gameState == 13) 
        {   
            return;
        }            
                
         // Key code -10 is dropped in all states.
         if (keyCode == -10) 
         {
            return;
         }

        // Left soft key means yes (menuIndex 0, plus a sound), and the right soft key means no;
        // both move to state 8, and other keys do nothing here.
        if (SOTMApp.gameState == 7) 
        {
            if (keyCode == -6) 
            {
                menuIndex = 0;
                
                if (menuIndex == 0) 
                {
                    SOTMApp.playSound(4, 3);
                }                
                SOTMApp.gameState = 8;
                
            } 
            
            else if (keyCode == -7) 
            {
                menuIndex = 1;                
                SOTMApp.gameState = 8;
            }   
            
            return;
            
        }             
        
        else if (SOTMApp.gameState == 9) 
        {
            // Up and down move among the three modes, clamped to 0 to 2.
            if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
                if (menuIndex < 2) 
                {
                    menuIndex++;
                }
            } 
            
            else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) 
            {
                if (menuIndex > 0) 
                {
                    menuIndex--;
                }
            }
            
            // Confirmed by key 5, the -5 select code or the left soft key.
            if (keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == -6) 
            {
                char[][] keys = {{'1', '2', '*', '3', '#'}, {'2', '4', '6', '8', '5'}};
                int platformMap = 1;
                String platform = System.getProperty("microedition.platform");
                if (platform != null && platform.startsWith("Nokia366")) 
                {
                    platformMap = 1;
                }
                // A char plus a String puts the char in front: '2' + "X" gives "2X". Each confirm
                // adds one character to each of the five entries.
                SOTMApp.dialogTables[9][4] = keys[platformMap][0] + SOTMApp.dialogTables[9][4];
                SOTMApp.dialogTables[9][5] = keys[platformMap][1] + SOTMApp.dialogTables[9][5];
                SOTMApp.dialogTables[9][6] = keys[platformMap][2] + SOTMApp.dialogTables[9][6];
                SOTMApp.dialogTables[9][7] = keys[platformMap][3] + SOTMApp.dialogTables[9][7];
                SOTMApp.dialogTables[9][8] = keys[platformMap][4] + SOTMApp.dialogTables[9][8];
                switch (menuIndex) 
                {
                    case 0:
                        break;
                    // Any mode other than Standard overwrites entries 9 to 11 of dialogTables[10].
                    default:
                        SOTMApp.dialogTables[10][9] = "support@studio.example";
                        SOTMApp.dialogTables[10][10] = "www.studio.example";
                        SOTMApp.dialogTables[10][11] = "";
                        break;
                }                
                SOTMApp.gameState = 10;
            }
            
            
            return;
        }

        else if (SOTMApp.gameState == 15) 
        {
            // Moves the focus over the five option rows, clamped to 0 to 4.
            if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) 
            {
                if (optionCursor < 4) 
                {
                    optionCursor++;
                }
            } 
            
            else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) 
            {
                if (optionCursor > 0) 
                {
                    optionCursor--;
                }
            }

            if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) {

                // Confirming stores the focused row as the chosen value: rows 0 and 1 go to
                // menuIndex, and rows 2 to 4 go to cursor as 0 to 2.
                if (optionCursor < 2) 
                {
                    menuIndex = optionCursor;
                } 
                
                else {
                    cursor = optionCursor - 2;
                }
            }
            
            
            // There is no return after this branch, so the key still runs through the later checks
            // and, unless it is -6, is recorded in keyStates.
            if (keyCode == -6) 
            {
                SOTMApp.gameState = 16;
            }
            
        } 
        
        else if (SOTMApp.gameState == 17) 
        {
            // With two items, up and down both flip between 0 and 1.
            if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) 
            {
                menuIndex = 1 - menuIndex;
            } 
            
            else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) 
            {
                menuIndex = 1 - menuIndex;
            }

            // Item 1 goes to state 16 and item 0 to state 25; the key then falls through and is
            // recorded too.
            if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) 
            {
                if (menuIndex == 1) 
                {
                    SOTMApp.gameState = 16;
                } 
                
                else 
                {
                    SOTMApp.gameState = 25;
                }
            }
        }

        if (SOTMApp.gameState == 11) 
        {
            // The key is recorded before the isUpPressed, isDownPressed and isFirePressed checks
            // below are made.
            setKeyState(keyCode, true);
            
            // While either isUpPressed or isDownPressed holds, every key only flips the Yes/No
            // highlight between cursor 7 and 8.
            if (app.isUpPressed()|| app.isDownPressed()) 
            {
                cursor = (cursor == 7) ? 8 : 7;
            } 
            
            else if (app.isFirePressed()) 
            {
                // On the score page, fire ends the game: levelNumber is set to 1,
                // updateScore(false) runs, and a score rank above 0 starts name entry.
                if (SOTMApp.dialogChoice == 1) 
                {
                    softKeysShown = false;
                    SOTMApp.levelNumber = 1;
                    app.updateScore(false);
                    if (app.findScoreRank() > 0) 
                    {
                        // Name entry at nameCursor: animState is 3 plus that slot, its label
                        // becomes "NAME", and the current score is stored in highScores.
                        SOTMApp.animState = (byte) (3 + app.nameCursor);
                        cursor = 0;
                        app.labels[app.nameCursor] = "NAME";
                        app.highScores[app.nameCursor] = SOTMApp.actors[0][8];
                    } 
                    
                    else {
                        cursor = 1;
                    }
                    
                    SOTMApp.continueFlag = 1;
                    // Clears the FIRE slot so this press is not seen again after the state change.
                    keyStates[8] = false;
                    // Set last: the game thread leaves the level as soon as it sees this state,
                    // and then reads continueFlag and cursor.
                    SOTMApp.gameState = 1;
                } 
                else if (cursor == 7) 
                {
                    // Yes: the saved state is restored, actors are reset with gameOver true only
                    // for that call, actors[0][4] is set to 5, and the game moves to state 100.
                    app.restoreState();
                    SOTMApp.gameOver = true;
                    app.resetActors();
                    SOTMApp.gameOver = false;
                    SOTMApp.actors[0][4] = 5;
                    SOTMApp.gameState = 100;
                } 
                else if (SOTMApp.dialogChoice == 0) 
                {
                    // No, the first time: switch to the score page; the next fire press then takes
                    // the branch above.
                    SOTMApp.dialogChoice = 1;
                }
            }
            return;
        } 
        
        else if (SOTMApp.gameState == 12) 
        {
            setKeyState(keyCode, true);
            
            // Keys are still recorded, but the screen stays until isFirePressed holds.
            if (!app.isFirePressed()) 
            {
                return;
            }
            
            // After level 9 the game ends here, with the same name-entry logic as state 11; any
            // other level moves on to state 100.
            if (SOTMApp.levelNumber == 9) 
            {
                softKeysShown = false;
                if (app.findScoreRank() > 0) 
                {
                    SOTMApp.animState = (byte) (app.nameCursor + 3);
                    cursor = 0;
                    app.labels[app.nameCursor] = "NAME";
                    app.highScores[app.nameCursor] = SOTMApp.actors[0][8];
                } 
                
                else 
                {
                    cursor = 1;
                }
                
                SOTMApp.continueFlag = 1;
                keyStates[8] = false;
                // Set last, as the game thread leaves the game-over screen on this level number.
                SOTMApp.levelNumber = 10;                
                return;
            } 
            
            SOTMApp.gameState = 100;
            return;
        }          
        else if(SOTMApp.gameState == 22)
        {            
            // The key is recorded in state 22 whether or not it is fire; only a fire press leaves
            // the state here.
            setKeyState(keyCode, true);
            if (app.isFirePressed()) 
            {
                // Only when isFirePressed holds does a key move state 22 to 55.
                renderer.refresh();
                SOTMApp.gameState = 55;
                return;
            }
        }
        
        if (keyCode == -6 || keyCode == -5) 
        {
            if (SOTMApp.gameState == 13) 
            {
                SOTMApp.levelNumber = 9;
                return;
            }
        }

        if (keyCode == -6) 
        {
            // Upright only: the left soft key flips between states 22 and 23.
            if (SOTMApp.gameState == 23 && SOTMApp.layoutMode == 0) 
            {
                SOTMApp.gameState = 22;
                return;
            }

            if (SOTMApp.gameState == 22 && SOTMApp.layoutMode == 0) 
            {
                SOTMApp.gameState = 23;
                return;
            }
        }

        if (keyCode == -7) 
        {
            // Upright only: the right soft key leaves 22 or 23 for state 20.
            if ((SOTMApp.gameState == 22 || SOTMApp.gameState == 23) && SOTMApp.layoutMode == 0) 
            {
                SOTMApp.gameState = 20;
                return;
            }
        }  
        
        // Left soft presses stop here, so keyStates[13] is not set by them on this path.
        if(keyCode == -6)
        {
            return;
        }
        
        setKeyState(keyCode, true);        
    }


    /**
     * Every release is recorded, including soft keys and keys in states that ignored the press.
     */
    public void keyReleased(int keyCode)
    {
        setKeyState(keyCode, false);
    }


    /**
     * Starts hint 0 the first time actors[0][0] is between 1 and 99. hintsShown[0] marks it as
     * shown so it never restarts. hintsShown must be allocated before level 0 is painted.
     */
    public void checkFirstHint() {
        if (SOTMApp.actors[0][0] > 0 && SOTMApp.actors[0][0] < 100 && hintsShown[0] == 0) {
            hintIndex = 0;
            hintState = 1;
            hintsShown[hintIndex] = 1;
        }
        
    }
    
    
    /**
     * Rotated layouts swap the logical width and height to 208 by 176, so text is centred on the
     * long side.
     */
    public void drawHelpText(Graphics g, int type) {
        int screenH = 0;        
        int screenW = 0;
        
        switch (SOTMApp.layoutMode) {
            case 0:
                screenW = 176;
                screenH = 208;
                break;
            case 1:
            case 2:
                screenW = 208;
                screenH = 176;
                break;
        }
        
        
        // The colour is set to black and the font to the small system font before the drawText
        // calls.
        g.setColor(0);        
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        if (type == 3) {
            // the long hint is shown in two pages
            if (scrollOffset < 40) {
                for (byte i = 0; i < 3; ++i) {
                    // x is half the width less half of 8 pixels per character: "Check Point!" (12
                    // characters) gives 88 - 48 = 40 upright and 104 - 48 = 56 rotated. y is 130
                    // while actors[0][1] is under 100, otherwise 20, plus 10 per line.
                    app.drawText(helpText[type][i], (screenW / 2) - (((helpText[type][i].length() * 8) >> 1)), ((SOTMApp.actors[0][1] < 100) ? 130 : 20) + (i * 10), 1, 32);
                }
            } else {
                for (byte i = 3; i < helpText[type].length; ++i) {
                    app.drawText(helpText[type][i], (screenW / 2) - (((helpText[type][i].length() * 8) >> 1)), ((SOTMApp.actors[0][1] < 100) ? 130 : 20) + ((i - 3) * 10), 1, 32);
                }
            }
            
        } else {
            for (byte i = 0; i < helpText[type].length; ++i) {
                app.drawText(helpText[type][i], (screenW / 2) - (((helpText[type][i].length() * 8) >> 1)), ((SOTMApp.actors[0][1] < 100) ? 130 : 20) + (10 * i), 1, 32);
            }
        }
    }


    /**
     * Takes a rectangle in upright bar coordinates (x along the bar, y across its 22-pixel
     * thickness) and fills it black in the current layout. Layout 1 runs x up from the bottom and
     * layout 2 runs x down from the top, with y mirrored: with a height of 208, (95, 8, 16, 8)
     * becomes (8, 97, 8, 16) and (6, 95, 8, 16) respectively.
     */
    public void fillBarRect(int x, int y, int w, int h) 
    {        
        bufferGraphics.setColor(0);
        
        switch (SOTMApp.layoutMode) 
        {
            case 0:
            {
                // Each case clips to the strip's own size before filling.
                bufferGraphics.setClip(0, 0, screenWidth, 22);
                bufferGraphics.fillRect(x, y, w, h);
               break;
            }
            
            case 1:                
            {
                bufferGraphics.setClip(0, 0, 22, screenHeight);
                bufferGraphics.fillRect(y, (screenHeight - x - w), h, w);
               break;
            }
            
            case 2:
            {
                bufferGraphics.setClip(0, 0, 22, screenHeight);
                bufferGraphics.fillRect((22 - y - h), x, h, w);
               break;
            }
        }       
    }

    /**
     * Clears an 8-by-8 cell to black and draws digit image 130 + digit there, with pos mapped
     * along the strip as in fillBarRect. Exceptions such as a bad frame index are swallowed, and
     * dirty is set true whether or not the draw succeeded.
     */
    private void drawDigit(int digit, int pos) 
    {
        try 
        {            
            switch (SOTMApp.layoutMode) 
            {
                case 0:
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(pos, 8, 8, 8);
                    bufferGraphics.drawImage(renderer.frames[1][104 + digit + 26], pos, 8, Graphics.LEFT | Graphics.TOP);
                break;

                case 1:
                    bufferGraphics.setColor(0);
                    // Rotated by 90, pos counts up from the bottom: pos 23 with a height of 208
                    // lands at y 178.
                    bufferGraphics.fillRect(8, screenHeight - pos - 7, 8, 8);
                    directGraphics.drawImage(renderer.frames[1][104 + digit + 26], 8, screenHeight - pos - 7, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_90);
                break;

                case 2:
                    bufferGraphics.setColor(0);
                    // Rotated by 270, pos is used directly as y at x 6.
                    bufferGraphics.fillRect(6, pos, 8, 8);
                    directGraphics.drawImage(renderer.frames[1][104 + digit + 26], 6, pos, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
                break;                
            }            
        } catch (Exception e) 
        {
            
        }        
        
        dirty = true;    	
    }


    public void drawLives(int lives) 
    {
        // Lives are capped at 5, so for a non-negative count the tens digit at 23 is always 0: 7
        // lives show as 0 and 5.
        if (lives >= 5) 
        {
            lives = 5;
        }
        drawDigit(lives / 10, 23);
        drawDigit(lives % 10, 31);
    }

    public void drawCandies(int candies)
    {
        // 42 candies draw 4 and 2 side by side.
        switch (SOTMApp.layoutMode) 
        {
            case 0:
                // Candy digits sit at 95 and 103 upright, and at 111 and 119 along the rotated
                // bar.
                drawDigit(candies/10, 95);
                drawDigit(candies%10, 103);
            break;

            case 1:
                // Rotated positions are measured along the bar, so drawDigit turns them into 89
                // and 81 from the top in layout 1 when the height is 208.
                drawDigit(candies/10,111);
                drawDigit(candies%10,119);
            break;        
        
            case 2:
                drawDigit(candies/10, 111);
                 drawDigit(candies%10,119);
            break;        
        }              
    }


    public void drawGumBalls(int gumBalls) {
        switch (SOTMApp.layoutMode) {
            case 0:
                // Upright with a width of 176, the digits sit at 158 and 166.
                drawDigit(gumBalls / 10, screenWidth - 11 - 7);
                drawDigit(gumBalls % 10, screenWidth - 11 + 1);
                break;
            case 1:
            case 2:
                // Rotated, positions use the screen height: with 208 they are 190 and 198, which
                // layout 1 maps to y 11 and 3.
                drawDigit(gumBalls / 10, screenHeight - 11 - 7);
                drawDigit(gumBalls % 10, screenHeight - 11 + 1);
                break;
        }
    }
}
