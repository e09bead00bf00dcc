import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SOTMApp extends MIDlet implements Runnable {
	public static boolean gameOver = false;
	public static int counter = 0;
	public static byte modeByte = 0;
	public static byte stageByte = 0;
	public static int delay = 0;
	public static int pointValue = 0;
	public static boolean attacking;
	public static boolean pauseFlag;
	public static byte statusByte = 0;
	public static byte selectedIndex = -1;
	public static int centerX;
	public static int screenHeight;
	public byte exitRequested;
	public byte subState;
	public byte frameRate;
	public static int layoutMode;
	private static byte[] eventSlots;
	public boolean levelComplete;
	public static byte continueFlag = 0;
	public static byte gameState = 0;
	public short bannerTimer;
	public static byte displayByte = 0;
	public static long startTime = 0L;
	private static short[][] dataTables;
	public static long elapsedTime = 0L;
	public static short animIndex = -1;
	public static String currentLabel;
	public static String[][] helpTexts;
	public long[] highScores;
	public int nameCursor;
	private static int rowCount;
	private static int colCount;
	private static int mapCols;
	private static int mapRows;
	private static short[] levelData;
	private static short[] cachedTiles;
	private static byte[] cachedFlags;
	private static int[][] entities;
	private static int spriteIndex = 0;
	private static byte spriteFlag;
	private byte[] moveDeltas;
	private static int activeSpriteCount;
	private static int currentSpawn;
	public static int[][] actors;
	private int moveStep;
	private static Thread gameThread;
	public static SpriteRenderer renderer;
	private static GameCanvas canvas;
	public boolean redrawNeeded;
	public static String[][] dialogTables;
	public static int musicOff;
	private static int bestLevel;
	private static int cameraOffset;
	private static Random gameRandom;
	public static String[] activeText;
	private static int activeTextLength;
	public static int levelNumber;
	private static int spawnX;
	private static int spawnY;
	public static int boundLeft;
	public static int boundTop;
	public static int boundRight;
	public static int boundBottom;
	private static String footerText;
	private static int levelTicks;
	private static int levelProgress;
	private static int[] cameraPos;
	public int lastKey;
	static Hashtable configHashTable;
	static boolean isStartInstanceRunning;

	private int computeFlags() {
		// No action flags are returned while attacking, animating, at frameRate 1, during a
		// banner, after the level is complete, or when bit 8 of actor 0's field 11 is set.
		if (attacking || animIndex > -1 || frameRate == 1 || bannerTimer > 0 || levelComplete) return 0;
		if ((actors[0][11] & 8) != 0) 
			return 0;
		// Each option takes one bit: music 1, effects 2, mute 4, menu 8, bonus 16, resume 32.
		return (isMusicEnabled() ? 1 : 0) | (isEffectsEnabled() ? 2 : 0) | (isMuteEnabled() ? 4 : 0) | (isMenuEnabled() ? 8 : 0) | (isBonusUnlocked() ? 16 : 0) | (isResumeRequested() ? 32 : 0);
	}

	/**
	 * Loads the title screen and menu.
	 */
	public void loadTitle() {
		canvas.loadProgress++;
		for (int i = 0; i < 80; i++) {
			handleKey(i, 2);
		}
		for (int i = 80; i < 90; i++) {
			handleKey(i, 2);
		}

		try {
			canvas.logoImage = Image.createImage("/title.png");
		} catch (IOException ioexception) {
		}

		bestLevel = loadHighScore("l", 0);
		cameraOffset = loadHighScore("s", 0);
		delay = loadHighScore("zz", 0);
		initScores();
		loadScores();
		initSprites();
		gameState = 7;
		// wait until the title screen reaches the sound option step
		while (levelNumber != 100) {
			if (gameState != 8) {
				canvas.repaint();
				canvas.serviceRepaints();
				continue;
			}
			musicOff = canvas.cursor != 0 ? 1 : 0;
			canvas.cursor = 0;
			break;
		}
		if (levelNumber != 100) {
	    	for (int i = 209; i <= 210; i++) 
	    		  handleKey(i, 7);
	    	for (int i = 104; i < 153; i++)
	    		handleKey(i, 1);
	    	handleKey(254, 6);
	    	for (int i = 94; i < 96; i++)
	    		handleKey(i, 5);
	    	for (int i = 96; i < 104; i++)
	    		handleKey(i, 4);
	    	for (int i = 155; i < 191; i++) 
	    		handleKey(i, 3);
			gameState = 9;
			canvas.cursor = 0;
			gameState = 9;
			layoutMode = 0;
			// Shifting by 3 gives the screen size in 8-pixel cells. This default is replaced once
			// the layout choice is made.
			centerX = canvas.screenWidth >> 3;
			screenHeight = canvas.screenHeight >> 3;
			// Key code 53 is the '5' key in MIDP; the call pushes the title flow on as if the user
			// had pressed it.
			canvas.keyPressed(53);
		}

		// wait for the screen layout choice
		while (levelNumber != 100) {
			if (gameState != 10) {
				canvas.repaint();
				canvas.serviceRepaints();
				continue;
			}
			switch (canvas.cursor) {
			case 0:
				layoutMode = 0;
				break;

			case 1:
				layoutMode = 1;
				break;

			case 2:
				layoutMode = 2;
				break;
			}
			// Layouts 1 and 2 swap the width and height, which suits a rotated screen.
			switch (layoutMode) {
			case 0:
				centerX = canvas.screenWidth >> 3;
				screenHeight = canvas.screenHeight >> 3;
				break;

			case 1:
			case 2:
				centerX = canvas.screenHeight >> 3;
				screenHeight = canvas.screenWidth >> 3;
				break;
			}
			break;
		}

		activeText = dialogTables[0];
		activeTextLength = activeText.length;
	}

	public void run() {
		loadTitle();
		while (levelNumber != 100) {
			// Level 0's map is loaded once here along with the HUD buffers and renderer setup.
			// Later levels load their own maps by hex-named resource inside the play loop.
			if (levelNumber == 0) {
				try {
					final DataInputStream dis = new DataInputStream(getClass()
							.getResourceAsStream("/" + levelNumber));
					loadMap(dis);
					dis.close();
				} catch (final IOException ioexception) {
					ioexception.printStackTrace();
				}
			}
			if (levelNumber == 0)
				canvas.createHudBuffers();
			if (levelNumber == 0)
				renderer.setup(centerX, screenHeight, layoutMode);
			gameState = 15;
			System.gc();
			
			canvas.inGame = true;
			canvas.softKeysShown = false;		
			levelNumber = 0;
			activeSpriteCount = 1;
			currentSpawn = 0;
			
			runMainLoop();
			// The fixed seed makes the random start offsets of the entities the same on every play
			// of a level.
			long seed = 42L;
			gameRandom = new Random(seed);
			cameraPos = new int[2];
			initActors();
			gameState = 100;
			redrawNeeded = false;
			while (levelNumber != 100)
				if (gameState == 12 && levelNumber >= 9) {
					this.nameCursor = 0;
					activeText = dialogTables[5];
					activeTextLength = activeText.length;
					continueFlag = 0;
					break;
				} else if (gameState != 11 && gameState != 12) {
					if (continueFlag != 1) {
						canvas.softKeysShown = false;
						while (levelNumber != 100 && !gameOver && levelNumber < 4) {
							playScene();
							if (gameState != 22) {
								gameState = 55;
								break;
							}
						}
						renderer.clear();
						// story text shown before the level starts
						while (levelNumber != 100) {
							if (gameState == 55 && levelNumber < 4) {
								if (helpTexts == null)
									initStoryText();
								// Centers the story lines vertically. The subtraction is done
								// before << 2, so the result is (rows - lines - 5) * 4 pixels.
								int textTop = screenHeight - helpTexts[levelNumber].length - 5 << 2;		
								renderer.clear();
								if (isBonusUnlocked()) {
									redrawNeeded = false;
									gameState = 56;
									break;
								}
								for (byte line = 0; line < helpTexts[levelNumber].length; line++)
									try {
										// Each character is taken as 8 pixels wide, so the line is
										// centered by (centerX - length) * 4.
										drawText(helpTexts[levelNumber][line], centerX - helpTexts[levelNumber][line].length() << 2, textTop + 12 * line, 1, 32);
									} catch (Exception exception) {
										System.out.println((new StringBuffer())
												        .append("error ").append(exception).toString());
									}

								drawText(
												"OK",
												(activeText == dialogTables[7] ? 1
														: 1)
														* (centerX - 2 << 2),
												(screenHeight - 2 << 3) + 2, 0,
												32);
								((Canvas) canvas).repaint();
								((Canvas) canvas).serviceRepaints();
							} else {
								break;
							}
						}
						if (continueFlag == 1) {
							renderer.resize(centerX, screenHeight, layoutMode);
							if (canvas.menuSelection == 1)
								activeText = dialogTables[0];
							else {
								nameCursor = 0;
								activeText = dialogTables[5];
							}
							activeTextLength = activeText.length;
							continueFlag = 0;
							break;
						}
						int stepValue = 0;
						initEventQueue();
						initSpriteQueue();
						if (gameOver || levelNumber < 4) {
							// The "Loading.." screen is drawn five times, 60 ms apart. gameState
							// is set to 13 during that time and restored afterwards.
							final byte savedState = gameState;
							for (int step = 0; step < 5; step++) {
								canvas.softKeysShown = false;
								gameState = 13;
								renderer.clear();
								drawText("Loading..", centerX - 9 << 2,
										screenHeight - 2 - 1 << 2, 1, 32);
								((Canvas) canvas).repaint();
								((Canvas) canvas).serviceRepaints();
								try {
									Thread.sleep(60L);
								} catch (Exception exception1) {
								}
							}
							gameState = savedState;
						}
						
						canvas.softKeysShown = true;
						try {
							final DataInputStream dis = new DataInputStream(
									getClass().getResourceAsStream(
											"/"
													+ Integer
															.toHexString(levelNumber)));
							loadMap(dis);
							if (levelNumber < 4) {
								// Only base levels (below 4) are recorded as the best level
								// reached and start the level timer.
								if (bestLevel < levelNumber) {
									bestLevel = levelNumber;
									writeRecord("l", levelNumber);
								}
								startTime = System.currentTimeMillis();
							}

							resetGame();
							// These reads have to follow loadMap in this exact order: spawn point,
							// four bounds, footer text, entity count, then the entity records.
							// Each value is in cells and is shifted by 3 into pixels.
							spawnX = dis.readShort() << 3;
							spawnY = dis.readShort() << 3;
							boundLeft = dis.readShort() << 3;
							boundTop = dis.readShort() << 3;
							boundRight = dis.readShort() << 3;
							boundBottom = dis.readShort() << 3;
							// Only exitRequested 1 triggers this second reset. It is cleared here
							// so the next level does not reset again.
							if (exitRequested == 1) {
								resetGame();
								exitRequested = 0;
							}
							footerText = dis.readUTF();
							// The count is read as an unsigned byte, so a level holds at most 255
							// entities, and entities[] must have at least that many rows for the
							// loop below.
							int entityCount = dis.readUnsignedByte();
							initMap();
							int slot = 0;
							
							for (int index = 0; index < entityCount; index++) {
								final int entity[] = entities[index];
								int type = dis.readUnsignedByte();
								int x = dis.readShort();
								int y = dis.readShort();
								entity[0] = type;
								// Type 3 stores its position in pixels as read and turns x and y
								// into pixels divided by 8 for its extent. Every other type reads
								// cell units, shifts them left by 3 into pixels for the entity,
								// and keeps x and y as cells.
								if (type != 3) {
									entity[2] = x << 3;
									entity[3] = y << 3;
								} else {
									entity[2] = x;
									entity[3] = y;
									x >>= 3;
									y >>= 3;
								}
								// area covered by the entity, in map cells scaled by 8
								int left = 0;
								int top = 0;
								int right = 0;
								int bottom = 0;
								switch (type) {
								case 0: // '\0'
									entity[4] = dis.readUnsignedByte();
									left = x - 1;
									top = y - 1;
									right = x;
									bottom = y;
									break;

								case 1: // '\001'
								{
									int spanX = dis.readUnsignedByte();
									int spanY = dis.readUnsignedByte();
									entity[5] = spanX << 4;
									entity[6] = spanY << 4;
									// Masking with 0x7fffffff clears the sign bit, so the
									// remainder lies in 0..entity[5] inclusive. For example, spanX
									// 3 gives entity[5] = 48 and a random start offset from 0 to
									// 48.
									entity[7] = (gameRandom.nextInt() & 0x7fffffff)
											% (entity[5] + 1);
									entity[8] = (gameRandom.nextInt() & 0x7fffffff)
											% (entity[6] + 1);
									left = x - 1 - 16 - 8;
									top = y - 1;
									right = x + spanX + 16 + 8;
									bottom = y + spanY + 16 + 8;
									break;
								}

								case 3: // '\003'
								case 28: // '\034'
									left = x - 2;
									top = y;
									right = x + 1;
									bottom = y + 3;
									break;

								case 7: // '\007'
								{
									int span = dis.readUnsignedByte();
									int extra = dis.readUnsignedByte();
									entity[5] = span << 3;
									entity[6] = (gameRandom.nextInt() & 0x7fffffff)
											% (entity[5] + 1);
									entity[8] = gameRandom.nextInt() & 1;
									entity[10] = extra;
									left = x - 6;
									top = y - 4;
									right = x + span + 6;
									bottom = y - 1;
									break;
								}

								case 9: // '\t'
								{
									int span = dis.readUnsignedByte();
									// The span is shifted by 11, not 3, so entity[5] is far larger
									// here than for the other span types. For example, a span of 2
									// gives 4096, and the random offset is drawn from 0..4096.
									entity[5] = span << 11;
									entity[6] = (gameRandom.nextInt() & 0x7fffffff)
											% (entity[5] + 1);
									entity[10] = gameRandom.nextInt() & 1;
									left = x - 4;
									top = y - 4;
									right = x + span + 3;
									bottom = y + 6;
									break;
								}

								case 26: // '\032'
								{
									int span = dis.readUnsignedByte();
									entity[10] = 1;
									entity[6] = entity[2] + 50;
									entity[7] = entity[3] - 50;
									left = x - 6 - 5;
									top = y - 6;
									right = x + span + 5 + 16;
									bottom = y + 3;
									break;
								}

								case 19: // '\023'
								{
									int span = dis.readUnsignedByte();
									entity[10] = 0;
									entity[6] = entity[2] - 50;
									entity[7] = entity[3] - 50;
									left = x - 6;
									top = y - 6;
									right = x + span + 5;
									bottom = y + 3;
									break;
								}

								case 23: // '\027'
								{
									int span = dis.readUnsignedByte();
									entity[5] = span << 3;
									entity[6] = (gameRandom.nextInt() & 0x7fffffff)
											% (entity[5] + 1);
									entity[8] = gameRandom.nextInt() & 1;
									left = x;
									top = y - 4;
									right = x + span + 6;
									bottom = y - 1;
									break;
								}

								case 24: // '\030'
								case 25: // '\031'
									entity[4] = dis.readUnsignedByte();
									entity[6] = -40;
									entity[7] = -40;
									left = x - 1;
									top = y - 1;
									right = x;
									bottom = y;
									break;

								case 6: // '\006'
								{
									int value = dis.readUnsignedByte();
									entity[5] = value;
									left = x - 2;
									top = y - 3;
									right = x + 1;
									bottom = y - 1;
									break;
								}

								case 11: // '\013'
								case 21: // '\025'
									left = x - 1;
									top = y;
									right = x;
									bottom = y + 2;
									break;

								case 16: // '\020'
									entity[4] = dis.readUnsignedByte();
									left = x - 1;
									top = y - 1;
									right = x;
									bottom = y + 8;
									break;

								case 17: // '\021'
									entity[11] = dis.readUnsignedByte();
									left = x - 1;
									top = y - 1;
									right = x;
									bottom = y;
									break;

								case 2: // '\002'
								case 12: // '\f'
								case 20: // '\024'
								case 27: // '\033'
								case 29: // '\035'
								{
									int span = dis.readUnsignedByte();
									entity[5] = span << 3;
									entity[6] = (gameRandom.nextInt() & 0x7fffffff)
											% (entity[5] + 1);
									entity[8] = gameRandom.nextInt() & 1;
									left = x - 7;
									top = y - 4;
									right = x + span + 6;
									bottom = y - 1;
									break;
								}

								case 13: // '\r'
								{
									int value = dis.readUnsignedByte();
									entity[2] += 4;
									entity[3] += 4;
									entity[5] = value;
									left = x - 10;
									top = y - 2;
									right = x + 10;
									bottom = y + 10;
									break;
								}

								case 14: // '\016'
								{
									int span = dis.readUnsignedByte();
									int extra = dis.readUnsignedByte();
									entity[5] = span << 3;
									entity[6] = extra << 3;
									left = x - 2;
									top = y;
									right = x + span + 1;
									bottom = y;
									break;
								}

								case 4: // '\004'
								{
									int span = dis.readUnsignedByte();
									int extra = dis.readUnsignedByte();
									entity[5] = span << 3;
									entity[6] = extra << 3;
									left = x - 2;
									top = y;
									right = x + span + 1;
									bottom = y;
									break;
								}

								case 5: // '\005'
								{
									int span = dis.readUnsignedByte();
									int extra = dis.readUnsignedByte();
									entity[5] = span << 3;
									entity[6] = extra << 3;
									left = x - 2;
									top = y;
									right = x + 1;
									bottom = y + span;
									break;
								}
								}

								// The extents are in pixels, so shifting by 3 turns them into map
								// cells, 8 pixels to a cell. Negative extents near the top or left
								// edge turn into negative cells and are clamped to 0 below;
								// extents past the far edge are clamped to the last row or column.
								int startCol = left >> 3;
								int startRow = top >> 3;
								int endCol = right >> 3;
								int endRow = bottom >> 3;

								if (startCol < 0)
									startCol = 0;
								if (startRow < 0)
									startRow = 0;
								if (endCol >= mapCols)
									endCol = mapCols - 1;

								if (endRow >= mapRows)
									endRow = mapRows - 1;
								// link the entity into the list of every map cell it covers
								int positionInLevelData = startCol + startRow
										* mapCols;
								int cellCount = 0;
								for (int row = startRow; row <= endRow; row++) {
									for (int col = startCol; col <= endCol; col++) {
										cellCount++;
										cachedFlags[slot] = (byte) index;

										cachedTiles[slot] = levelData[positionInLevelData];
										levelData[positionInLevelData] = (short) slot++;
										positionInLevelData++;
									}

									// Skips from the cell past endCol to startCol on the next row.
									// For example, with mapCols 40, startCol 3 and endCol 5, the
									// index sits at column 6 after the row and moves ahead by 40 -
									// 3 = 37 to reach column 3 of the next row.
									positionInLevelData += mapCols
											- ((endCol - startCol) + 1);
								}

							}

							// A continue after game over restores the saved state on top of the
							// fresh map before the actors are placed. After that the flag is
							// cleared so the next level starts normally.
							if (gameOver) {
								loadGame();
								restoreState();
							}
							resetActors();
							if (gameOver)
								gameOver = false;
							saveState(spawnX, spawnY);
							saveGame();
							dis.close();
						} catch (IOException ioexception1) {
							ioexception1.printStackTrace();
						}
						
						renderer.resize(centerX, screenHeight - 2,
								layoutMode);
						levelTicks = 0;
						levelProgress = 0;
						int stepOffset = -16;
						renderer.scrollTo(actors[currentSpawn][0] - centerX * 4,
								actors[currentSpawn][1]
										- (screenHeight - 2) * 4 - 16);
						int spawnActor[] = actors[currentSpawn];
						levelComplete = false;
						// The loop keeps running after levelComplete until canvas.speed reaches 8
						// and any banner in progress, with bannerTimer between 1 and 59, has run
						// out. It ends at once on quit (levelNumber 100) or when gameState is 1.
						while ((!levelComplete
								|| canvas.speed < 8
								|| bannerTimer < 60
								&& bannerTimer > 0)
								&& levelNumber != 100 && gameState != 1) {
							if (gameState != 11 && gameState != 12) {
								StepResult result = updateAndDraw(stepValue, stepOffset);
								stepValue = result.value;
								stepOffset = result.offset;
								continue;
							}
							// paused: keep repainting until play resumes
							while (gameState == 11 || gameState == 12) {
								redrawNeeded = false;
								((Canvas) canvas).repaint();
								((Canvas) canvas).serviceRepaints();
							}
						}
						// The loop is left when the actor at currentSpawn has 0 in field 5.
						if (actors[currentSpawn][5] == 0)
							break;
						// Exit codes switch levels: 1 moves to levelNumber + 4, and 2 jumps to the
						// level held in subState. Both skip the normal progression below.
						if (exitRequested == 1) {
							levelNumber += 4;
							continue;
						}
						if (exitRequested == 2) {
							levelNumber = subState;
							continue;
						}
						// Levels 4 and up, apart from 7, map back to the next base level when
						// completed. For example, level 5 becomes 5 - 4 + 1 = 2.
						if (levelNumber >= 4 && levelNumber != 7
								&& levelComplete) {
							levelNumber -= 4;
							levelNumber++;
						}
						if (levelNumber == 7 && levelComplete) {
							stopSoundEffects();
							levelNumber = 8;
						}
						while (levelNumber == 8 && continueFlag == 0
								&& levelNumber != 100)
							playIntro();
						while (levelNumber == 9) {
							gameState = 12;
							((Canvas) canvas).repaint();
							((Canvas) canvas).serviceRepaints();
						}
						continue;
					}
					renderer.resize(centerX, screenHeight, layoutMode);
					if (canvas.menuSelection == 1)
						activeText = dialogTables[0];
					else {
						nameCursor = 0;
						activeText = dialogTables[5];
					}

					activeTextLength = activeText.length;
					continueFlag = 0;
					break;
				}
			if (continueFlag == 1) {
				renderer.resize(centerX, screenHeight, layoutMode);
				activeText = dialogTables[0];
				activeTextLength = activeText.length;
			}
		}

	}

	public void pauseApp() {
		if (!VservManager.startMainApp) {
			return;
		} else {
			pauseMainApp();
		}
	}

	public void destroyApp(boolean flag) throws MIDletStateChangeException {
		destroyMainApp(flag);
	}

	public void constructorMainApp() {
		exitRequested = 0;
		subState = 0;
		frameRate = 0;
		levelComplete = false;
		bannerTimer = 0;
		nameCursor = 0;		
		// This is a 16-step table of offsets running 0, 1, 2 and back down through -2, used as a
		// coarse periodic motion.
		moveDeltas = new byte[] { 0, 1, 1, 2, 2, 2, 1, 1, 0, -1, -1, -2, -2, -2, -1, -1 };
		moveStep = 16;
		lastKey = 0;
		canvas = new GameCanvas(this);
		initStoryText();
		Display.getDisplay(this).setCurrent(canvas);
		initResources();
	}

	protected void startApp() throws MIDletStateChangeException {
		if (VservManager.startMainApp) {
			startMainApp();
		} else {
			// Guards against a second startApp call showing the start screen again before the main
			// app has started.
			if (isStartInstanceRunning) {
				return;
			} else {
				isStartInstanceRunning = true;
				configHashTable = new Hashtable();
				configHashTable.put("appId", "YOUR_APP_ID");
				new VservManager(this, configHashTable).showAtStart();
			}
		}

	}

}
