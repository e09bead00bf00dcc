import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SOTMApp extends MIDlet implements Runnable {
    public static boolean gameOver = false;
    public static int eventFlag = 0;
    public static int idleTimer = 0;
    public static int frameBase = 0;
    public static int gridSize = 8;
    public static byte attackTimer = 0;
    public static byte hintVisible = 0;
    public static boolean attackFlag;
    public static boolean dirty;
    public static int groundTimer = 0;
    public static byte keyFlag = 0;
    public static int centerX;
    public static int screenHeight;
    public static int respawnCounter = 0;
    public byte exitRequested;
    public byte subState;
    public byte frameRate;
    public static int layoutMode;
    private static int[][] bullets;
    private static byte[] eventSlots;
    public boolean levelComplete;
    public static byte menuRequested = 0;
    public static byte gameState = 0;
    public short bannerTimer;
    public static byte continueFlag = 0;
    public static long startTime = 0L;
    private static short[][] dataTables;
    public static long elapsedTime2 = 0L;
    public static short animIndex = -1;
    public static String currentLabel;
    public static long elapsedTime = 0L;
    public String[] labels;
    public long[] highScores;
    private static int[][] items;
    private static short[] levelData;
    private static int[][] entities;
    private static int spawnX = 0;
    private static int spawnY = 0;
    private static byte bossActive;
    public static byte airState;
    public static short attackTimer2 = -1;
    private static int skipFrame;
    private static int currentSpawn;
    public static int[][] actors;
    private static int groundRow;
    private int activeSpriteCount;
    private int[] activeSprites;
    private static Thread gameThread;
    public static SpriteRenderer renderer;
    private static GameCanvas canvas;

    public static final String[] menuItems = {
        "GAME PAUSED", "", "", "RESUME", "SOUND", "MENU"
    };

    public static int musicOff;
    private static int cursorY;
    private static Random random;
    public static int levelNumber;
    private static int offset;
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    private static String footerText;
    private static int animTicks;
    private static int cameraY;
    private static int[] cameraPos;

    private Result updateAndDraw(int tick, int lastTick) {

        if (bannerTimer > 0) {
            bannerTimer++;
            if (bannerTimer >= 60 && levelNumber >= 4 && levelNumber != 7) {
                stopSoundEffects();
                gameState = 12;
            }
        }

        if (attackTimer2 >= 0) {
            attackTimer2++;
            if (attackTimer2 > 200) {
                attackTimer2 = 100;
            }
        }

        long frameStart = System.currentTimeMillis();

        tick++;
        renderer.update();
        cameraPos[0] = computeFlags();

        actors[currentSpawn][12] = cameraPos[0];

        // Fixed-point positions in bullets and items use 8 fractional bits, so ">> 8" turns them
        // into pixels. Actor positions in actors[][0..1] are already in pixels. centerX * 4 and
        // (screenHeight - 2) * 4 are used as the view's half-width and half-height here. The
        // respawn branch uses the same offsets, so the two must stay in step.
        int x = actors[currentSpawn][0] + animTicks - (centerX * 4);
        int y = actors[currentSpawn][1] + cameraY
                - ((screenHeight - 2) * 4) - 16;

        // shake the view for a few frames after a hit
        if (tick < (lastTick + 8)) {
            // nextInt() can be negative, so "% 3" gives -2..2 rather than 0..2, and the shake
            // moves both ways around the true origin.
            x += (random.nextInt() % 3);
            y += (random.nextInt() % 3);
        }

        renderer.setOrigin(x, y);

        int i;

        // projectiles
        for (i = 0; i < 8; i++) {
            // No projectile moves, collides or is drawn while a tile animation runs (animIndex >
            // -1) or while frameRate is 1.
            if (animIndex > -1 || frameRate == 1) {
                continue;
            }
            // Bullet layout: [0] type (0 means a free slot), [1] facing, [2]/[3] x/y in 8.8 fixed
            // point, [4]/[5] x/y velocity in the same units.
            int[] bullet = bullets[i];

            if (bullet[0] == 0) {
                continue;
            }

            // The collision probe point depends on where each type's sprite is drawn. Type 5
            // probes 24 fixed-point units (under one pixel) above its position, and type 1 probes
            // 8 pixels above it.
            boolean collided = groundOffset(tick, bullet[2] >> 8,
                    bullet[3] >> 8) < 0;

            if (bullet[0] == 5) {
                collided = groundOffset(tick, bullet[2] >> 8,
                        (bullet[3] - 24) >> 8) < 0;
            }

            if (bullet[0] == 1) {
                collided = groundOffset(tick, bullet[2] >> 8,
                        (bullet[3] >> 8) - 8) < 0;
            }

            switch (bullet[0]) {
                case 1:
                    if (collided) {
                        addSprite(2, 0, bullet[2] >> 8, (bullet[3] >> 8) - 8);
                        freeEventSlot(i);
                    } else {
                        // Gravity of 32/256 px per frame on every frame. Example: vy 0 becomes 32,
                        // 64, 96, and after 8 frames the bullet falls one whole pixel per frame.
                        bullet[5] = bullet[5] + 32;
                        bullet[2] = bullet[2] + bullet[4];
                        bullet[3] = bullet[3] + bullet[5];
                        renderer.drawSprite(bullet[2] >> 8, bullet[3] >> 8,
                                0x00000011, 2, bullet[1] == 0 ? 4 : 0);
                    }
                    break;

                case 2:
                case 4:
                case 7:
                    // Every actor with actor[4] > 0 is tested, so one bullet can hit several
                    // actors in the same frame. It is freed only once, after the loop.
                    for (int t = 0; t < actors.length; t++) {
                        int[] actor = actors[t];

                        int dx = (bullet[2] >> 8) - actor[0];
                        int dy = (bullet[3] >> 8) - (actor[1] + 10);

                        if (bullet[0] == 7) {
                            dy += 10;
                        }

                        int reach = 0;

                        // While airState is 1 the vertical hit window grows upward by 23 pixels,
                        // from (-28, 0) to (-51, 0).
                        if (airState == 1) {
                            reach = -23;
                        }

                        if (actor[4] > 0 && dx > -12 && dx < 12 && dy > -28 + reach
                                && dy < 0) {
                            jumpActor(t, tick, dx < 0);
                            collided = true;
                        }
                    }

                    if (collided) {
                        if (bullet[0] == 7) {
                            addSprite(5, 0, bullet[2] >> 8, bullet[3] >> 8);
                        } else {
                            addSprite(3, 0, bullet[2] >> 8, (bullet[3] >> 8) + 8);
                        }
                        freeEventSlot(i);
                    } else {
                        if (bullet[0] == 2 || bullet[0] == 7) {
                            // Only types 2 and 7 gain gravity (128 per frame). Type 4 keeps its
                            // starting vy. For all three, only half of vy is applied each frame.
                            bullet[5] = bullet[5] + 128;
                        }

                        bullet[2] = bullet[2] + bullet[4];
                        // vy / 2 truncates toward zero, so an odd vy loses one unit each frame in
                        // both directions.
                        bullet[3] = bullet[3] + (bullet[5] / 2);

                        if (bullet[0] == 2) {
                            // (tick & 1) alternates between two frames on every tick. Type 7 below
                            // uses (tick / 2) & 1, which changes frame every second tick.
                            renderer.drawSprite(bullet[2] >> 8,
                                    (bullet[3] >> 8) + 8, 69 + (tick & 1), 2, 0);
                        } else if (bullet[0] == 4) {
                            renderer.drawSprite(bullet[2] >> 8, bullet[3] >> 8,
                                    79, 2, 0);
                        } else {
                            renderer.drawSprite(bullet[2] >> 8, bullet[3] >> 8,
                                    161 + ((tick / 2) & 1), 3,
                                    bullet[4] > 0 ? 0 : 4);
                        }
                    }
                    break;

                case 3:
                case 6:
                    for (int t = 0; t < actors.length; t++) {
                        int[] actor1 = actors[t];

                        int dx = (bullet[2] >> 8) - actor1[0];
                        int dy = (bullet[3] >> 8) - actor1[1];

                        if (actor1[4] > 0 && dx > -12 && dx < 12 && dy > -28
                                && dy < 20) {
                            jumpActor(t, tick, dx < 0);
                            collided = true;
                        }
                    }

                    if (collided) {
                        addSprite(2, 0, bullet[2] >> 8, bullet[3] >> 8);
                        freeEventSlot(i);
                    } else {
                        bullet[2] = bullet[2] + bullet[4];
                        bullet[3] = bullet[3] + bullet[5];

                        if (bullet[0] == 3) {
                            renderer.drawSprite(bullet[2] >> 8,
                                    (bullet[3] >> 8) - 16, 196, 3,
                                    bullet[1] == 0 ? 4 : 0);
                        } else {
                            renderer.drawSprite(bullet[2] >> 8, bullet[3] >> 8,
                                    190, 3, bullet[1] == 0 ? 4 : 0);
                        }
                    }
                    break;

                case 5:
                    for (int t = 0; t < actors.length; t++) {
                        int[] actor2 = actors[t];

                        int dx = (bullet[2] >> 8) - actor2[0];
                        int dy = ((bullet[3] >> 8) - 24) - actor2[1];

                        if (actor2[4] > 0 && dx > -12 && dx < 12 && dy > -28
                                && dy < 16) {
                            jumpActor(t, tick, dx < 0);
                            collided = true;
                        }
                    }

                    if (collided) {
                        addSprite(2, 0, bullet[2] >> 8, bullet[3] >> 8);
                        // This only changes the local lastTick, which is then passed into
                        // updateObjects and the Result. That starts the 8-frame view shake
                        // measured against lastTick + 8 near the top of this method, beginning on
                        // the next frame.
                        lastTick = tick;
                        freeEventSlot(i);
                    } else {
                        // vy / 2 is applied after adding 96, so the effective fall acceleration is
                        // 48 units per frame. x is never advanced, so this type falls straight
                        // down.
                        bullet[5] = bullet[5] + 96;
                        bullet[3] = bullet[3] + (bullet[5] / 2);
                        renderer.drawSprite(bullet[2] >> 8, bullet[3] >> 8, 88,
                                2, 0);
                    }
                    break;

                default:
                    break;
            }
        }

        // This is reset before updateObjects, which presumably fills activeSprites. The platform
        // check in the actor loop reads only the first activeSpriteCount entries.
        activeSpriteCount = 0;

        Result result = updateObjects(tick, lastTick);

        int newTick = result.tick;
        int newLast = result.lastTick;

        // short-lived effects
        for (int j = 0; j < 32; j++) {
            // Item layout: [0] kind, [1] age in frames (incremented after the switch for every
            // slot, free or not), [2]/[3] position, [4]/[5] velocity. Kinds 6, 7, 8 and 10 use 8.8
            // fixed point. The others use plain pixels.
            int[] item = items[j];
            switch (item[0]) {
                default:
                    break;

                case 2:
                    // One frame per age step: sprites 203, 204 and 205, then the slot is freed
                    // when age reaches 3.
                    if (item[1] >= 3) {
                        freeSprite(j);
                        break;
                    }

                    renderer.drawSprite(item[2], item[3], 203 + item[1],
                            0x00000000, 0);

                    break;

                case 3:
                    if (item[1] >= 8) {
                        freeSprite(j);
                        break;
                    }

                    // age >> 1 holds each frame for two ticks, giving sprites 71..74 over 8 ticks.
                    renderer.drawSprite(item[2], item[3], 71 + (item[1] >> 1),
                            2, 0);

                    break;

                case 5:
                    if (item[1] >= 6) {
                        freeSprite(j);
                        break;
                    }

                    renderer.drawSprite(item[2] - 4, item[3] + 12, 16, 2, 0);
                    break;

                case 9:
                    if (item[1] >= 6) {
                        freeSprite(j);
                        break;
                    }

                    renderer.drawSprite(item[2], item[3], 23 + (item[1] / 3), 2,
                            0);

                    break;

                case 6:
                    item[5] = item[5] + 60;
                    item[3] = item[3] + item[5];

                    // groundRow counts 8-pixel rows, and << 11 means * 8 * 256 into fixed point.
                    // Example: groundRow 30 gives 61440, which is pixel 240.
                    if (item[3] > groundRow << 11) {
                        freeSprite(j);
                    } else {
                        renderer.drawSprite(item[2] >> 8, item[3] >> 8, 61, 2,
                                item[4] != 0 ? 4 : 0);
                    }
                    break;

                case 7:
                    item[5] = item[5] + 60;
                    item[3] = item[3] + item[5];

                    if (item[3] > (groundRow + 4) << 11) {
                        freeSprite(j);
                    } else {
                        renderer.drawSprite(item[2] >> 8, item[3] >> 8, 53, 2,
                                (newTick & 4) != 0 ? 0 : 4);
                    }
                    break;

                case 8:
                    // Adds gravity of 80, then keeps 31/32 of the result, so the fall speed levels
                    // off. Example: 0 becomes 77, and the limit is where v == (v + 80) * 31 / 32,
                    // about 2480 units (under 10 px) per frame.
                    item[5] = (item[5] + 80) * 31 >> 5;
                    item[3] = item[3] + item[5];

                    if (item[3] > (groundRow + 4) << 11) {
                        freeSprite(j);
                    } else {
                        renderer.drawSprite(item[2] >> 8, item[3] >> 8, 195, 3,
                                (newTick & 4) != 0 ? 0 : 4);
                    }
                    break;

                case 10:
                    // (nextInt() & 127) - 64 is a random nudge in -64..63, so vx drifts at random
                    // with no bound other than chance.
                    item[4] = (item[4] + (random.nextInt() & 127)) - 64;
                    item[5] += 16;
                    item[2] = item[2] + item[4];
                    item[3] = item[3] + item[5];

                    // The particle ends on solid ground or once it falls 32 pixels past a depth
                    // derived from the view height plus the same vertical half-view offset used
                    // for the camera.
                    if (groundOffset(newTick, item[2] >> 8, item[3] >> 8) < 0
                            || (item[3] >> 8) > (renderer.viewHeight
                            + ((screenHeight - 2) * 8) + 32)) {
                        freeSprite(j);
                    } else {
                        renderer.drawSprite(item[2] >> 8, item[3] >> 8,
                                209 + (((newTick + j) >> 2) & 1), 7,
                                (((newTick + j) >> 2) & 3) == 2 ? 4 : 0);
                    }
                    break;
            }

            item[1] = item[1] + 1;
        }

        // actors
        for (int k = 0; k < actors.length; k++) {
            int[] actor = actors[k];

            int col = actor[0];
            int row = actor[1];
            int velX = actor[2];
            int velY = actor[3];
            // Actor layout: [0]/[1] pixel position (feet), [2]/[3] velocity in 1/256 px, [4] 0
            // when out of play and 6 just after respawn, [9] tick of the last state change, [10]
            // frame counter, [11] packed flags (see the write-back at the end of the loop), [12]
            // input bits for this frame.
            int actionTimer = actor[9];
            int frames = actor[10];

            boolean flipped = (actor[11] & 1) != 0;

            boolean jumping = (actor[11] & 2) != 0;

            boolean sliding = (actor[11] & 4) != 0;
            boolean defending = (actor[11] & 8) != 0;
            boolean moving = (actor[11] & 16) != 0;
            boolean loading = (actor[11] & 32) != 0;
            boolean loading2 = (actor[11] & 64) != 0;
            boolean paused = (actor[11] & 128) != 0;
            boolean pauseHeld = (actor[11] & 256) != 0;

            int input = actor[12];

            // Input bit 32 pauses. elapsedTime2 stores the play time so far, so that resuming can
            // shift startTime forward past the pause.
            if ((input & 32) != 0) {
                stopSoundEffects();
                paused = true;
                pauseHeld = true;
                elapsedTime2 = System.currentTimeMillis() - startTime;
            }

            if (paused == false && (input & 32) != 0) {
                stopSoundEffects();
                paused = true;
                pauseHeld = true;
                elapsedTime2 = System.currentTimeMillis() - startTime;
            }

            // Actors with actor[4] == 0 skip all movement and only wait for the respawn in the
            // else branch.
            if (actor[4] != 0) {

                int collision = 0;
                try {
                    // Any exception from checkCollision is swallowed and leaves collision at 0,
                    // which is treated as standing on ground.
                    collision = checkCollision(newTick, col, row, velY);
                } catch (Exception e) {
                }

                if (getTile(col, row) == 485 && levelNumber == 0) {
                    GameCanvas.pulseIndex = 2;
                    GameCanvas.pulseState = 1;
                }

                int tile = getTile(col, row) & 0x0fff;
                // Touching tiles 228..231 while actor[4] > 0 sets input bit 64 for this frame.
                // Further down that sends the actor out of play with an upward fling and actor[5]
                // = 1.
                if (tile >= 228 && tile <= 231 && actor[4] > 0) {
                    input = input | 64;
                    hintVisible = 0;
                    actor[4] = 0;
                }

                if (collision > 0) {
                    idleTimer = 0;
                }

                if (collision == 0 && !sliding && moving && (input & 16) != 0
                        && actor[7] > 0 && !attackFlag && airState == 0) {
                    frames = 0;
                    attackTimer = 0;
                    sliding = true;
                } else if (collision == 0 && !sliding && moving && (input & 4) != 0
                        && !attackFlag && airState == 0 && !dirty) {
                    attackTimer = 0;
                    frames = 0;
                    sliding = true;
                }

                if (loading) {
                    // Each of these one-shot flags sets an upward launch velocity once and then
                    // clears itself. Example: -1280 / 256 is 5 pixels per frame upward.
                    velY = -1280;
                    loading = false;
                }

                if (loading2) {
                    velY = -2048;
                    loading2 = false;
                }

                if (airState == 1) {
                    if (!sliding && moving && (input & 4) != 0) {
                        airState = 0;
                    } else if (!sliding && moving && (input & 1) != 0) {
                        if (checkCollision(newTick, col, row - 40, velY) > 0) {
                            velY = -1280;
                        } else {
                            airState = 0;
                        }
                    } else {
                        moving = true;
                        velY = 0;
                    }
                } else {
                    if (velY < 0 || collision > 0) {
                        // Gravity of 56, then 31/32 damping. Example: -1280 gives (-1224 * 31) >>
                        // 5 = -1186. The fall speed levels off at about 1736.
                        velY = (velY + 56) * 31 >> 5;
                    } else if (!sliding && moving && (input & 1) != 0) {
                        idleTimer = 0;
                        // If attackTimer is 1, pressing jump clears the jump keys and resets
                        // attackTimer instead of jumping. The canvas key codes cleared here depend
                        // on the canvas key mapping.
                        if (attackTimer == 1) {
                            canvas.setKeyState(-1, false);
                            canvas.setKeyState(50, false);
                            attackTimer = 0;
                        } else {
                            velY = -1280;
                        }
                    } else {
                        moving = true;
                        velY = 0;
                    }

                    // A hard landing (velY > 100) while dirty is set replaces a run of the tile
                    // under the feet and restarts the shake via newLast. The replacement tile
                    // depends on the level.
                    if (getTile(col, row + 8) == 485 && velY > 100 && dirty) {
                        newLast = newTick;
                        replaceRun(col, row + 8, 485, 20);
                        if (levelNumber == 0) {
                            entities[0][5] = 1;
                        }
                    }
                    if (getTile(col, row + 8) == 509 && velY > 100 && dirty) {
                        newLast = newTick;
                        if (levelNumber == 7) {
                            replaceRun(col, row + 8, 509, 86);
                        } else if (levelNumber == 3) {
                            replaceRun(col, row + 8, 509, 294);
                        } else {
                            replaceRun(col, row + 8, 509, 118);
                        }
                    }
                }

                // Adding 128 before ">> 8" rounds to the nearest pixel. The shift floors, so -1280
                // gives -1152 >> 8 = -5 and 300 gives 428 >> 8 = 1.
                int step = (velY + 128) >> 8;

                if (airState == 1 && (input & 4) != 0) {
                    if (step >= 0) {
                        int factor = dirty ? 2 : 1;
                        // The downward step is capped at the gap to the ground so the actor never
                        // sinks into it. The step is doubled while dirty is set.
                        if (step * factor > collision) {
                            step = collision;
                        }
                        row += step * factor;
                        collision -= step * factor;
                    }
                } else if (step < 0) {
                    if (airState == 0) {
                        // Upward movement is stopped near the top of the map (row 32, or row 48
                        // while airState is 1). The exception is one column span in level 2.
                        if (levelNumber == 2 && col <= 923 && col >= 871) {
                            row += step;
                        } else if (row > 32) {
                            row += step;
                        } else {
                            dirty = false;
                        }
                    } else {
                        if (row > 48) {
                            row += step;
                        } else {
                            airState = 0;
                            dirty = false;
                        }
                    }

                    int headroom = airState == 0 ? 32 : 40;
                    // Pushes the actor down one pixel at a time until the probe above the head is
                    // clear. Every pass also clears dirty and airState and releases the up keys
                    // for the current layoutMode.
                    do {
                        collision = checkCollision(newTick, col, row - headroom, step);

                        if (!(collision < 0)) {
                            break;
                        }

                        row++;
                        dirty = false;
                        airState = 0;
                        if (layoutMode == 0) {
                            canvas.keyStates[1] = false;
                            canvas.keyStates[6] = false;
                        } else {
                            canvas.keyStates[2] = false;
                            canvas.keyStates[5] = false;
                        }
                    } while (true);
                } else {
                    int factor = dirty ? 2 : 1;

                    // Tiles 487..498, 507 and 508 (after masking off the top 4 bits), or ground
                    // within 1-2 pixels, count as landing. In that case any dirty fall ends and
                    // the actor snaps to the gap.
                    boolean inRange = (getTile(col, row) & 0x0fff) >= 487
                    && (getTile(col, row) & 0x0fff) <= 498;
                    boolean slopeTile = inRange;
                    if (!slopeTile) {
                        boolean edgeTile = (getTile(col, row) & 0x0fff) == 507
                        || (getTile(col, row) & 0x0fff) == 508;
                        slopeTile = edgeTile;
                    }

                    boolean leaveGround = groundOffset(newTick, col, row + 2) == 0
                    || groundOffset(newTick, col, row + 1) == 0 || slopeTile;

                    if (leaveGround && dirty) {
                        if (dirty) {
                            dirty = false;
                        }
                        attackTimer = 0;

                        step = collision;
                        factor = 1;
                    }

                    if (step * factor > collision) {
                        if (dirty) {
                            dirty = false;
                        }
                        attackTimer = 0;
                        step = collision;
                    }
                    row += step * factor;
                    collision -= step * factor;
                }

                // Falling below the last ground row, or input bit 64, takes the actor out of play.
                // A falling body effect (item kind 8) is spawned with the current velY or an
                // upward -1280.
                if (row > (groundRow * 8) - 8 || (input & 64) != 0) {
                    actor[4] = 0;
                    stopSoundEffects();
                    addSprite(8, 0, col << 8, (row - 32) << 8, k,
                            (input & 64) != 0 ? -1280 : velY);
                    if ((input & 64) != 0) {
                        actor[5] = 1;
                    }
                    actionTimer = newTick;
                }

                // Only the controlled actor (currentSpawn) updates the HUD.
                if (k == currentSpawn) {
                    canvas.drawLives(actor[4]);
                    canvas.drawLevel(actor[6]);
                    canvas.drawCorner(actor[7]);
                }

                int prevGap = collision;
                int surface = surfaceType(col, row);
                if (moving) {
                    if (collision <= 0 && surface != 3) {
                        // On ground (except surface type 3) velX keeps 61/64 and gains surface *
                        // 24, so sloped or conveyor surfaces push the actor. Example: 1000 becomes
                        // 953 + surface * 24. In the air, or on type 3, velX keeps 23/32, so 1000
                        // becomes 718.
                        velX = (velX * 61 >> 6) + surface * 24;
                    } else {
                        velX = velX * 23 >> 5;
                    }
                }

                boolean moveLeft = !sliding && moving && (input & 8) != 0;
                boolean moveRight = !sliding && moving && (input & 2) != 0;

                // XOR means that holding both directions, or neither, counts as no horizontal
                // input.
                if (moveLeft ^ moveRight) {
                    if (collision == 0 && airState == 1) {

                        airState = 0;
                    }

                    // On tile 210 near the top rows, the direction is reversed. The unmasked value
                    // tells the two variants of the tile apart.
                    if (getTile(col, row) == 210 && moveRight && row < 44) {
                        moveRight = false;
                        moveLeft = true;
                    } else if ((getTile(col, row) & 0x0fff) == 210
                            && getTile(col, row) != 210 && moveLeft && row < 44) {
                        moveLeft = false;
                        moveRight = true;
                    }

                    if (dirty) {
                        dirty = false;
                    }
                    if (attackFlag || airState == 1 || collision > 0) {
                        groundTimer = 0;
                    }

                    if (attackTimer == 0) {
                        groundTimer++;
                    } else {
                        groundTimer = 0;
                    }

                    // After more than 20 frames of steady grounded running, attackTimer becomes 1.
                    // That doubles every acceleration below (288 + 288 * attackTimer).
                    if (groundTimer > 20 && attackTimer == 0) {
                        attackTimer = 1;
                    }

                    idleTimer = 0;

                    if (!jumping && !sliding && !attackFlag) {
                        frames = 0;
                    }

                    if (moveLeft) {
                        if (collision > 0 && airState == 1) {
                            velX -= 288 + 288 * attackTimer;
                        } else if (collision > 0) {
                            velX -= (288 + 288 * attackTimer) / 2;
                        } else if (collision <= 0 && surface != 3) {
                            // The smallest push (36 per frame) applies on ground that is not
                            // surface type 3. The 288 pushes apply in the air or on type 3, halved
                            // when collision > 0 and airState is not 1.
                            velX -= 36 + 36 * attackTimer;
                        } else {
                            velX -= 288 + 288 * attackTimer;
                        }

                        flipped = true;
                    } else {

                        if (collision > 0 && airState == 1) {
                            velX += 288 + 288 * attackTimer;
                        } else if (collision > 0) {
                            velX += (288 + 288 * attackTimer) / 2;
                        } else if (collision <= 0 && surface != 3) {
                            velX += 36 + 36 * attackTimer;
                        } else {
                            velX += 288 + 288 * attackTimer;
                        }
                        flipped = false;
                    }

                    jumping = true;
                } else {

                    groundTimer = 0;

                    if (attackTimer == 1) {
                        attackTimer = 0;
                    }
                    jumping = false;
                }

                // move one pixel at a time, stopping at walls
                int steps = (velX + 128) >> 8;

                int dir = steps > 0 ? 1 : -1;

                for (; steps != 0; steps -= dir) {

                    // probeX follows moveRight, not dir, so the side probe can sit on the opposite
                    // side from the move.
                    int probeX = -8;

                    if (moveRight) {
                        probeX = 8;
                    }

                    int feet = groundOffset(newTick, col + dir, row - 1);
                    int knee = groundOffset(newTick, col + dir, row - 8);
                    // This probe's result is never stored.
                    groundOffset(newTick, col + dir, row - 16);
                    int chest = groundOffset(newTick, col + dir, row - 24);
                    int head = groundOffset(newTick, col + dir, row - 28);
                    int top = groundOffset(newTick, col + dir, row - 40);
                    int side = groundOffset(newTick, col + probeX, (row - 8) - 1);

                    if (airState == 0) {
                        // The probe 40 pixels up only matters while airState is 1 (taller pose).
                        // Otherwise top is forced clear.
                        top = 1;
                    }

                    if (head < 0 || feet < 0 || knee < 0 || top < 0 || chest < 0
                            || head < 0 || side < 0) {

                        velX = 0;
                        airState = 0;
                        break;
                    }

                    col += dir;

                    // Rises of up to 2 pixels are climbed (feet - 1 in -1..1). Larger gaps mean
                    // the actor leaves the ground, with collision holding the drop.
                    if (feet < 3) {
                        row += feet - 1;
                        collision = 0;
                    } else {
                        collision = feet - 1;
                    }
                }

                // Walking off an edge from standing gives a small upward bounce (-640, about 2.5
                // pixels per frame).
                if (prevGap == 0 && collision != 0 && velY == 0) {
                    velY = -640;
                }

                // animTicks leads the camera up to 32 pixels toward the direction of fast movement
                // (|velX| >= 256).
                if (velX <= -256 && animTicks > -32) {
                    animTicks--;
                }

                if (velX >= 256 && animTicks < 32) {
                    animTicks++;
                }

                // mark moving platforms the actor stands on
                if (collision == 0 && velY >= 0) {
                    for (int p = 0; p < activeSpriteCount; p++) {
                        int[] entity = entities[activeSprites[p]];

                        switch (entity[0]) {
                            case 4:
                            case 14:
                                int waveX = triangleWave(newTick, entity[5],
                                        entity[6]);
                                if (col >= (entity[2] + waveX) - 14
                                        && col <= (entity[2] + waveX) + 14
                                        && row == entity[3]) {
                                    entity[7] |= 1 << k;
                                }
                                break;

                            case 5:
                                int waveY = triangleWave(newTick, entity[5],
                                        entity[6]);
                                if (col >= entity[2] - 14
                                        && col <= entity[2] + 14
                                        && row == (entity[3] + waveY)) {
                                    entity[7] |= 1 << k;
                                }
                                break;

                            default:
                                break;
                        }

                    }

                }

                frames++;

                if (sliding && (input & 4) != 0 && (input & 8) == 0
                        && (input & 2) == 0) {

                    int under = getTile(col, row) & 0x0fff;

                    // Only tile values in these ranges (excluding 362) allow the slide-plus-jump
                    // to start a dirty leap.
                    if (under > 200 && under <= 335 || under >= 340 && under <= 367
                            || under > 372 ? true : false) {

                        if (under != 362) {
                            attackTimer = 1;
                            velY = -1280;

                            dirty = true;
                        }
                    }
                    sliding = false;
                    // Releases the slide key pair for the active key layout so that the slide does
                    // not start again at once.
                    switch (layoutMode) {
                        case 0:
                            canvas.setKeyState(-2, false);
                            canvas.setKeyState(56, false);
                            break;

                        case 1:
                            canvas.setKeyState(-4, false);
                            canvas.setKeyState(54, false);
                            break;

                        case 2:
                            canvas.setKeyState(-3, false);
                            canvas.setKeyState(52, false);
                            break;

                        default:
                            break;
                    }
                } else if (sliding && (input & 4) != 0) {
                    sliding = false;
                } else if (sliding && !dirty) {
                    // The slide fires twice: at frame 6 (skipped if input bit 16 is held) with
                    // speed 1536, then at frame 9 with speed 3072. Each shot decrements actor[7].
                    if (frames == 6 && (input & 16) == 0) {
                        if (moving) {
                            queueEvent(1, flipped ? 0 : 1,
                                    (col + (flipped ? -16 : 16)) << 8,
                                    ((row - 14) + 12) << 8,
                                    flipped ? -1536 : 1536, -192, k);
                            actor[7]--;
                        }
                        frames = 9;
                    } else if (frames == 9) {
                        if (moving) {
                            queueEvent(1, flipped ? 0 : 1,
                                    (col + (flipped ? -16 : 16)) << 8,
                                    ((row - 14) + 12) << 8,
                                    flipped ? -3072 : 3072, -192, k);
                            actor[7]--;
                        }
                    } else if (frames == 12) {
                        frames = 0;
                        sliding = false;
                    }
                } else if (attackFlag) {
                    // The attack runs its frames from 12 to 55 and counts two per frame (here and
                    // at the shared frames++ above).
                    if (frames < 12) {
                        frames = 12;
                    }
                    frames++;
                    if (frames >= 55) {
                        frames = 0;
                        attackFlag = false;
                    }
                } else if (jumping) {
                    if (frames == 14) {
                        frames = 0;
                    }
                } else if (frames == 128) {
                    frames = 0;
                }

                // After respawn (actor[4] == 6) the guard lasts 64 ticks and then sets actor[4] to
                // 5. Other guards last 36 ticks.
                if (defending && newTick > (actionTimer + 64)
                        && actor[4] == 6) {
                    actor[4] = 5;
                    defending = false;
                } else if (defending && newTick > (actionTimer + 36)
                        && actor[4] != 6) {
                    defending = false;
                }

                if (!moving && newTick > (actionTimer + 24)) {
                    moving = true;
                }

                // Entering the exit box ends the level once. Levels 4 and above record elapsedTime
                // and update the score; lower levels set exitRequested and subState instead.
                if (col >= boundLeft - 10 && col <= boundLeft + boundRight
                        && row >= boundTop
                        && row <= boundTop + boundBottom && !levelComplete) {
                    if (levelNumber >= 4) {
                        if (!levelComplete && levelNumber == 7) {
                            try {
                                RecordStore.deleteRecordStore("game");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        elapsedTime = System.currentTimeMillis();
                        updateScore(true);
                    } else {
                        exitRequested = 1;
                        subState = (byte) levelNumber;
                    }

                    levelComplete = true;
                    attackFlag = false;
                    airState = 0;
                    attackTimer = 0;
                    bannerTimer = 1;
                    frameBase = 8;
                }

                int sprite;
                int flip;
                if (!moving) {
                    sprite = 6;
                    flip = velX > 0 ? 4 : 0;
                } else {
                    if (sliding && !dirty) {
                        sprite = 31 + (frames / 4);
                    } else if (attackFlag) {
                        int frame = frames / 12;
                        if (frame > 2) {
                            frame = 1;
                        }
                        sprite = 28 + frame;
                    } else if (velY >= 0 && collision <= 0) {
                        if (jumping) {
                            // The constant packs 2-bit sprite offsets. frames << 1 selects entry
                            // "frames", and frames resets at 14, so only entries 0..13 are read.
                            sprite = 1 + ((267031808 >> (frames << 1)) & 3);
                        } else {
                            sprite = 0x00000000;
                        }
                    } else if (velY <= -128) {
                        sprite = 5;
                    } else if (velY < 128) {
                        sprite = 6;
                    } else {
                        sprite = 7;
                    }
                    flip = flipped ? 4 : 0;
                }

                // bannerTimer starts at 1 on level end and counts up once per frame near the top
                // of this method, so these exit sprites show only for the first frames after that.
                if (bannerTimer < 5) {
                    for (int blink = 0; blink < 2; blink++) {
                        int blinkOffX = random.nextInt() % 10;
                        int blinkOffY = random.nextInt() % 10;
                        if (blink == 1) {
                            renderer.drawSprite(boundLeft + blinkOffX,
                                    boundTop + blinkOffY,
                                    206 + ((newTick - actionTimer) % 3),
                                    7, flip);
                        }
                    }
                    renderer.drawSprite(boundLeft, boundTop, 176, 3, 0);
                } else if (bannerTimer < 15) {
                    renderer.drawSprite(boundLeft, boundTop, 177, 3, 0);
                }

                if (dirty) {
                    int pose = (newTick / 4) % 4;
                    boolean mirrored = false;
                    if (pose == 2) {
                        pose = 0;
                        mirrored = true;
                    }
                    if (pose == 3) {
                        pose = 1;
                        mirrored = false;
                    }
                    renderer.drawSprite(col, row, 0 + pose + 14, 2,
                            mirrored ? 4 : 0);
                } else if (attackTimer != 0) {
                    int frame = (newTick / 4) % 4;
                    boolean mirrored = false;
                    if (frame == 2) {
                        frame = 0;
                        mirrored = true;
                    }
                    if (frame == 3) {
                        frame = 1;
                        mirrored = false;
                    }
                    renderer.drawSprite(col, row, 0 + frame + 14, 2,
                            mirrored ? 4 : 0);
                } else if (idleTimer >= 100 && !sliding) {
                    // idle animation
                    if (idleTimer < 300) {
                        gridSize = frameBase;
                        // Two-step condition: when frameBase is 8 the idle pose sequence is drawn
                        // (blinking if defending). Any other frameBase except 11 draws nothing,
                        // and 11 cycles three frames.
                        if (defending && (newTick & 1) != 0 || frameBase != 11) {
                            if ((!defending || (newTick & 1) == 0) && frameBase == 8) {
                                // idleTimer / 8 % 8 picks one of 8 poses. Example: idleTimer 120
                                // gives 15 % 8 = 7, which shows pose 2 mirrored. The extra
                                // idleTimer++ on some poses makes those poses last half as long.
                                int pose = idleTimer / 8 % 8;
                                int mirror = 0;
                                if (pose == 0) {
                                    idleTimer++;
                                } else if (pose == 1) {
                                    idleTimer++;
                                } else if (pose == 2) {
                                    idleTimer++;
                                    pose = 0;
                                    mirror = 4;
                                } else if (pose == 3) {
                                    pose = 2;
                                } else if (pose == 4) {
                                    idleTimer++;
                                    pose = 0;
                                } else if (pose == 5) {
                                    idleTimer++;
                                    pose = 1;
                                } else if (pose == 6) {
                                    idleTimer++;
                                    pose = 0;
                                    mirror = 4;
                                } else if (pose == 7) {
                                    pose = 2;
                                    mirror = 4;
                                }
                                renderer.drawSprite(col, row, 0 + frameBase + pose,
                                        2 + k, mirror);
                            }
                        } else {
                            renderer.drawSprite(col, row,
                                    0 + frameBase + idleTimer / 4 % 3, 2 + k, flip);
                        }
                    } else {
                        idleTimer = 0;
                    }
                } else {

                    if (bannerTimer > 0) {
                        idleTimer = 100;
                    }

                    if (!levelComplete) {
                        // Alternates frameBase between 8 and 11 using gridSize, which the idle
                        // branch sets to the frameBase last used. Consecutive idle spells
                        // therefore alternate between the two animations.
                        if (gridSize == 8) {
                            frameBase = 11;
                        } else {
                            frameBase = 8;
                        }
                    }

                    if (airState != 1) {
                        if (defending && actor[4] == 6) {
                            // This changes newTick for the rest of this actor and for later actors
                            // and the returned Result.
                            newTick = newTick + 3;
                            for (int blink = 0; blink < 4; blink++) {
                                int blinkOffX = random.nextInt() % 10;
                                int blinkOffY = random.nextInt() % 10;
                                renderer.drawSprite(col + blinkOffX,
                                        (row - 10) + blinkOffY,
                                        206 + ((newTick - actionTimer) % 3),
                                        7, flip);
                            }
                            renderer.drawSprite(col, row,
                                    34 + ((newTick - actionTimer) / 14), 2 + k,
                                    flip);
                        } else {
                            if (defending) {
                                if (newTick % 2 == 0) {
                                    renderer.drawSprite(col, row, sprite, 2 + k,
                                            flip);
                                }
                            } else {
                                if (attackFlag) {
                                    int pose = actor[10] / 12;
                                    if (pose > 3) {
                                        pose = 3;
                                    }
                                    int reach = 16;
                                    if (flip > 0) {
                                        reach *= -1;
                                    }
                                    renderer.drawSprite(col + reach, row - 8,
                                            39 + pose, 2 + k, flip);
                                }

                                renderer.drawSprite(col, row, sprite, 2 + k, flip);
                            }

                        }

                    } else {
                        if (attackTimer2 < 5) {
                            renderer.drawSprite(col, row, 25, 2 + k, 0);
                        } else if (attackTimer2 < 10) {
                            renderer.drawSprite(col, row, 27, 2 + k, 0);
                            renderer.drawSprite(col, row - 16, 26, 2 + k, 0);
                        } else if (attackTimer2 < 15) {
                            renderer.drawSprite(col, row, 27, 2 + k, 0);
                            renderer.drawSprite(col, row - 16, 26, 2 + k, 0);
                        } else {
                            // After attackTimer2 reaches 15 it cycles 100..200, and bob swings
                            // between -5 and 0 as a triangle wave with period 10.
                            int bob = attackTimer2 % 10;
                            if (bob > 5) {
                                bob = 10 - bob;
                            }
                            bob -= 5;
                            renderer.drawSprite(col, row + bob, 27, 2 + k, 0);
                            renderer.drawSprite(col, row - 16 + bob, 26,
                                    2 + k, 0);
                        }
                    }
                }

                if (hintVisible == 1) {
                    if (levelNumber == 0) {
                        GameCanvas.pulseIndex = 6;
                        GameCanvas.pulseState = 1;
                    }
                    int hintSprite = 0;
                    int lift = -20;
                    if (airState == 1 && attackTimer2 > 5) {
                        lift = -36;
                    }
                    switch ((newTick / 3) % 4) {
                        default:
                            break;

                        case 0:
                            hintSprite = 82;
                            break;

                        case 1:
                            hintSprite = 83;
                            break;

                        case 2:
                            hintSprite = 28;
                            break;

                        case 3:
                            hintSprite = 39;
                            break;
                    }
                    int bob = newTick % 6;
                    if (bob > 3) {
                        bob = 6 - bob;
                    }
                    renderer.drawSprite(col, row + lift + bob - 2, hintSprite, 2, 0);
                }

                if (eventFlag > 0) {
                    if (frameRate == 0) {
                        eventFlag++;
                    }
                    if (eventFlag > 250) {
                        eventFlag = 0;
                        hintVisible = 0;
                    }
                }

                idleTimer++;
                if (animIndex > -1) {
                    // dataTables rows hold (x, y, tile) triples, and one is written per frame.
                    // animIndex then keeps counting for 10 more frames before returning to -1,
                    // which also blocks projectiles for that time.
                    if (animIndex < dataTables[keyFlag].length / 3) {
                        setTile(dataTables[keyFlag][animIndex * 3],
                                dataTables[keyFlag][animIndex * 3 + 1],
                                dataTables[keyFlag][animIndex * 3 + 2]);
                    }
                    animIndex++;
                    if (animIndex > dataTables[keyFlag].length / 3 - 1 + 10) {
                        animIndex = -1;
                    }
                }
            } else {
                // respawn after a delay
                if (newTick == actionTimer + 60 || bossActive == 1) {

                    try {
                        // The map resource name is the level number in hex. A missing or
                        // unreadable resource is ignored and the game state is still reset.
                        loadMap(new DataInputStream(this.getClass()
                                .getResourceAsStream("/" + Integer.toHexString(levelNumber))));
                    } catch (Exception e) {
                    }
                    loadGame();
                    // Actors respawn 32 pixels apart so that they do not overlap.
                    col = spawnX + k * 32;
                    row = spawnY;
                    velX = 0;
                    velY = 0;
                    actor[4] = 6;
                    actionTimer = newTick;
                    frames = 0;

                    if (levelNumber == 3) {
                        boundLeft=3520+96;
                        boundTop=88+16;
                    }

                    if (levelNumber == 7) {
                        boundLeft=1080+80+96;
                        boundTop=416+32;
                    }
                    flipped = false;
                    jumping = false;
                    sliding = false;
                    defending = true;
                    moving = true;
                    loading = false;
                    loading2 = false;
                    attackFlag = false;
                    animTicks = 0;
                    cameraY = 0;
                    idleTimer = 0;
                    resetGame();
                    if (k == currentSpawn) {
                        renderer.setOffset(
                                col - (centerX * 4),
                                row - ((screenHeight - 2) * 4) - 16);
                    }
                    stopSoundEffects();
                    respawnCounter = 0;

                    GameCanvas.cursor = 7;
                    gameState = 11;

                    GameCanvas.cursor = 7;
                }
                if (k == currentSpawn) {
                    canvas.drawLives(actor[4]);
                    canvas.drawLevel(actor[6]);
                    canvas.drawCorner(actor[7]);
                }
            }
            actor[0] = col;
            actor[1] = row;
            actor[2] = velX;
            actor[3] = velY;
            actor[9] = actionTimer;
            actor[10] = frames;

            // Bit layout of actor[11]: 1 flipped, 2 jumping, 4 sliding, 8 defending, 16 moving,
            // 32/64 one-shot launches, 128 paused, 256 pause held. Reads at the top of the loop
            // must match this.
            actor[11] = ((flipped ? 1 : 0)
                    | (jumping ? 2 : 0) | (sliding ? 4 : 0)
                    | (defending ? 8 : 0)
                    | (moving ? 16 : 0) | (loading ? 32 : 0)
                    | (loading2 ? 64 : 0) | (paused ? 128 : 0) | (pauseHeld ? 256 : 0));

        }

        // actor[5] == 0 returns without repainting or frame pacing and resets the tick to 0.
        if (actors[currentSpawn][5] == 0) {
            return new Result(0, 0);
        }

        if ((actors[currentSpawn][4] == 0 && newTick > actors[currentSpawn][9] + 48)
                || levelComplete) {
            // canvas.speed ramps between 0 and 8, one step per frame. It rises while the
            // controlled actor has been out of play for 48 ticks or the level is complete.
            if (canvas.speed < 8) {
                canvas.speed++;
            }
        } else {
            if (canvas.speed > 0) {
                canvas.speed--;
            }
        }

        boolean flag = (actors[currentSpawn][11] & 128) != 0;

        // The footer shows only for the first 128 ticks.
        if (newTick < 128 && !flag) {
            drawText(footerText, (centerX - footerText.length()) << 2,
                    (((screenHeight) - 2) - 1) << 2, 1, 32);
        }

        canvas.repaint();
        canvas.serviceRepaints();

        // pause menu: runs until resumed or left
        if (flag && skipFrame == 1) {
            int cursor = 3;
            boolean upWasPressed = false;
            boolean downWasPressed = false;
            // Starting as true ignores the fire press that may still be held from opening the
            // menu.
            boolean fireWasPressed = true;
            while (levelNumber != 100) {
                int spriteCount = renderer.spriteCount;
                boolean upPressed = isUpPressed();
                boolean downPressed = isDownPressed();
                boolean firePressed = canvas.keyStates[8] || canvas.keyStates[13];
                // The cursor moves over the selectable lines 3..5 (RESUME, SOUND, MENU) and wraps
                // at both ends.
                if (upPressed && !upWasPressed && cursor > 3) {
                    cursor--;
                } else if (upPressed && !upWasPressed) {
                    cursor = 5;
                } else if (downPressed && !downWasPressed && cursor < 5) {
                    cursor++;
                } else if (downPressed && !downWasPressed) {
                    cursor = 3;
                }
                if (firePressed && !fireWasPressed) {
                    if (cursor == 3) {
                        canvas.keyStates[2] = false;
                        canvas.keyStates[5] = false;
                        canvas.keyStates[1] = false;
                        canvas.keyStates[6] = false;
                        canvas.keyStates[8] = false;
                        canvas.keyStates[13] = false;
                        for (int key = 0; key < 13 + 1; key++) {
                            canvas.keyStates[key] = false;
                        }
                        // Moves startTime forward so the paused time is not counted as play time.
                        startTime = System.currentTimeMillis() - elapsedTime2;
                        break;
                    }
                    if (cursor != 4) {
                        levelComplete = true;
                        GameCanvas.inGame = false;
                        stopSoundEffects();
                        GameCanvas.cursor = 1;
                        menuRequested = 1;
                        canvas.keyStates[8] = false;
                        canvas.keyStates[13] = false;
                        break;
                    }
                    // Toggles musicOff between 0 and 1 and saves it. The menu stays open.
                    saveSetting("a", musicOff = 1 - musicOff);
                    stopSoundEffects();
                    canvas.keyStates[8] = false;
                    canvas.keyStates[13] = false;
                }
                upWasPressed = upPressed;
                downWasPressed = downPressed;
                fireWasPressed = firePressed;
                int top = (screenHeight << 2) - menuItems.length * 6 - 2;
                for (int line = 0; line < menuItems.length; line++) {
                    // A copy is made so that appending the sound state never changes the shared
                    // menuItems entry.
                    String s = new String(menuItems[line]);
                    if (line == 4) {
                        if (musicOff == 0) {
                            s = s + " On";
                        } else {
                            s = s + " Off";
                        }
                    }
                    try {
                        drawText(s, (centerX - s.length()) << 2, top + line * 12,
                                line >= 3 && line != cursor ? 1 : 0, 32);
                    } catch (Exception e) {
                    }
                }
                if (canvas.speed > 0) {
                    canvas.speed--;
                }
                canvas.repaint();
                canvas.serviceRepaints();
                // Restores the sprite count after each redraw so that sprites from earlier menu
                // passes do not pile up.
                renderer.spriteCount = spriteCount;
            }
            // This clears the pause bit only on actor 0.
            actors[0][11] &= ~0x80;
        }

        // Busy-waits so that each frame takes at least 35 ms (about 28 fps). A slower frame is not
        // made up.
        while (System.currentTimeMillis() - frameStart < 35L) {
            Thread.yield();
        }

        return new Result(newTick, newLast);
    }

    private static final class Result {
        public int tick;
        public int lastTick;

        Result(int tick, int lastTick) {
            this.tick = tick;
            this.lastTick = lastTick;
        }
    }

}
