import java.util.Random;
import javax.microedition.midlet.MIDlet;

public class SOTMApp extends MIDlet implements Runnable
{
    public static boolean gameOver = false;
    public static boolean gameOver2 = false;
    public static int eventFlag = 0;
    public static int actionTimer = 0;
    public static byte attackTimer = 0;
    public static byte hintVisible = 0;
    public static int checkpointIndex = -1;
    public static int bonus = 0;
    public static boolean attacking;
    public static boolean dirty;
    public static int groundTimer = 0;
    public static byte keyFlag = 0;
    public static int centerX;
    public static int screenHeight;
    public static int blinkFrame;
    public byte exitRequested;
    public byte frameRate;
    private static int[][] bullets;
    public boolean levelComplete;
    public short bannerTimer;
    public static byte gameMode = 0;
    private static short[][] dataTables;
    public static short animIndex = -1;
    public static long elapsedTime = 0L;
    public static String[][] helpTexts;
    public String[] labels;
    private static int[][] items;
    private static int mapCols;
    private static short[] levelData;
    private static short[] cachedTiles;
    private static byte[] cachedFlags;
    private static int[][] entities;
    private static byte bossActive;
    public static byte airState;
    public static short attackTimer2 = -1;
    private byte[] moveDeltas;
    private static int activeSpriteCount;
    public static int[][] actors;
    private static int groundRow;
    private int spawnCount;
    private int[] activeSprites;
    public static SpriteRenderer renderer;
    private static GameCanvas canvas;
    private static int cameraOffset;
    private static Random random;
    private static Random gameRandom;
    public static int levelNumber;
    private static int spawnX;
    private static int spawnY;
    public static int boundLeft;
    public static int boundTop;

    // Updates and draws every object linked into the map cells that are on screen.
    private Object updateObjects(final int tick, final int pass)
    {
        // Map cells are 64 units square, so shifting by 6 turns a coordinate into a cell index.
        // For example, originX 100 gives start column 1.
        int startCol = renderer.originX >> 6;
        int startRow = renderer.originY >> 6;
        // The visible width is centerX * 8 units, and the last visible unit is included. For
        // example, originX 100 and centerX 30 give (100 + 239) >> 6 = 5, so columns 1 to 5 are
        // scanned.
        int endCol = renderer.originX + (centerX * 8 - 1) >> 6;
        // Two rows of screenHeight are left out of the scanned height, so the bottom two rows of
        // the screen never pull in map cells.
        int endRow = renderer.originY + ((screenHeight - 2) * 8 - 1) >> 6;
        // The cell index runs row by row. It moves forward by one per column, and the step at the
        // end of each row takes it back to the start column of the next row.
        int cell = startCol + startRow * mapCols;
        // Both counters are rebuilt on every scan. blinkFrame counts every object node visited,
        // including skipped ones. checkpointIndex stays -1 unless a type 7 object on screen sets
        // it.
        blinkFrame = 0;
        checkpointIndex = -1;

        for (int row = startRow; row <= endRow; row++)
        {
            for (int col = startCol; col <= endCol; col++)
            {
                // Each cell holds the head of a linked list of nodes. cachedTiles holds the next
                // link, and 65535 ends the list. The values are masked with 65535 because the
                // arrays are shorts, so indices above 32767 would otherwise read as negative.
                for (int node = levelData[cell] & 65535; node != 65535; node = cachedTiles[node] & 65535)
                {
                    blinkFrame++;
                    // The entity index is masked with 255 because cachedFlags is a byte array.
                    // This allows up to 256 entities without sign trouble.
                    int entityIndex = cachedFlags[node] & 255;
                    int[] entity = entities[entityIndex];

                    // entity[1] holds the last tick the entity was handled. Several cells can link
                    // the same entity, and this check makes it move and draw only once per tick.
                    // While animIndex is set or frameRate is 1, everything except types 24 and 25
                    // is frozen.
                    if ((animIndex > -1 || frameRate == 1) && entity[0] != 25 && entity[0] != 24 || entity[1] == tick)
                    {
                        continue;
                    }

                    // The tick is stamped before any early exit below, so a later cell holding the
                    // same entity skips it even if its behaviour breaks out.
                    entity[1] = tick;
                    boolean hit = false;
                    // By default the box has zero size, at the entity position. The bullet test
                    // uses strict inequalities, so no bullet can be inside it, and types without a
                    // case below are never hit by bullets.
                    int left = entity[2];
                    int top = entity[3];
                    int right = entity[2];
                    int bottom = entity[3];

                    // hit box used for the bullet test
                    switch (entity[0])
                    {
                        case 2:
                        case 20:
                            // entity[6] is the horizontal offset from the spawn point for these
                            // patrolling types. The box is 16 wide, centred on the current
                            // position, and reaches 24 up. The bottom stays at entity[3], so the
                            // box covers only the upper body.
                            left = entity[2] + entity[6] - 8;
                            top = entity[3] - 24;
                            right = entity[2] + entity[6] + 8;
                            break;

                        case 7:
                            // States 3 and 6 keep the zero-size box, so bullets pass through in
                            // those states.
                            if (entity[9] != 3 && entity[9] != 6)
                            {
                                left = entity[2] + entity[6] - 8;
                                top = entity[3] - 24;
                                right = entity[2] + entity[6] + 8;
                            }

                            break;

                        case 23:
                            left = entity[2] + entity[6] - 8;
                            top = entity[3] - 24;
                            right = entity[2] + entity[6] + 8;
                            bottom = entity[3] + 24;
                            break;

                        case 29:
                            left = entity[2] + entity[6] - 8;
                            top = entity[3] - 24;
                            bottom = entity[3] + 16;
                            right = entity[2] + entity[6] + 8;
                            break;

                        case 1:
                            // State 5 is the defeated state, so it keeps the zero-size box. In
                            // other states, entity[7] and entity[8] are offsets stored at double
                            // resolution, which is why they are halved here and wherever they are
                            // drawn.
                            if (entity[9] != 5)
                            {
                                left = entity[2] + (entity[7] >> 1) - 8;
                                top = entity[3] + (entity[8] >> 1) - 8;
                                right = entity[2] + (entity[7] >> 1) + 8;
                                bottom = entity[3] + (entity[8] >> 1) + 20;
                            }

                            break;
                    }

                    // the first bullet inside the box hits and is freed
                    for (int bulletIndex = 0; bulletIndex < 8; bulletIndex++)
                    {
                        int[] bullet = bullets[bulletIndex];

                        if (bullet[0] != 1)
                        {
                            continue;
                        }

                        // Bullet positions are 8.8 fixed point, so shifting by 8 gives whole
                        // units. For example, 0x1234 becomes 0x12.
                        int bulletX = bullet[2] >> 8;
                        int bulletY = bullet[3] >> 8;

                        if (bulletX <= left || bulletX >= right || bulletY <= top || bulletY >= bottom)
                        {
                            continue;
                        }

                        // In states 4 and 6 the bullet is still used up but does no damage.
                        if (entity[9] != 4 && entity[9] != 6)
                        {
                            hit = true;
                        }

                        // dirty is cleared whenever something is hit or touched, in this branch
                        // and the ones below.
                        dirty = false;
                        freeEventSlot(bulletIndex);
                        break;
                    }

                    behaviour:
                    switch (entity[0])
                    {
                        case 0:
                        {
                            // entity[11]++ runs only when the earlier tests pass, so it counts
                            // only while the pickup is taken and of kind 1. After more than 40
                            // such ticks, the pickup comes back.
                            if (entity[5] == 1 && entity[4] == 1 && entity[11]++ >= 40)
                            {
                                entity[11] = 0;
                                entity[5] = 0;

                                // On level 0, left of x 700, entity 1 is reset as well. Level 0
                                // logic below also writes to entities 1 and 2 directly, so those
                                // slots must exist there.
                                if (levelNumber == 0 && actors[0][0] < 700)
                                {
                                    entities[1][5] = 0;
                                }
                            }

                            if (entity[5] == 0)
                            {
                                // entity[11] cycles 0 to 6. After folding and subtracting 5,
                                // wobble stays in -5..0. For example, 6 becomes 10 - 6 = 4, then
                                // -1.
                                if (entity[11] < 6)
                                {
                                    entity[11]++;
                                }
                                else
                                {
                                    entity[11] = 0;
                                }

                                int wobble = entity[11] % 10;

                                if (wobble > 5)
                                {
                                    wobble = 10 - wobble;
                                }

                                wobble -= 5;
                                int frame = 0;
                                int flip = 0;
                                int lift = 0;

                                if (entity[4] == 3)
                                {
                                    wobble = 0;

                                    if (entity[11] < 2)
                                    {
                                        frame = 0;
                                    }
                                    else if (entity[11] >= 2 && entity[11] < 4)
                                    {
                                        frame = 1;
                                    }
                                    else
                                    {
                                        frame = 2;
                                    }

                                    // For kind 3, the third frame reuses frame 0, lifted 33 units
                                    // and drawn with flip 5.
                                    if (frame == 2)
                                    {
                                        lift = 33;
                                        frame = 0;
                                        flip = 5;
                                    }
                                }

                                for (int k = 0; k < actors.length; k++)
                                {
                                    int[] actor = actors[k];
                                    int dx = entity[2] - actor[0];
                                    int dy = entity[3] - actor[1];
                                    // The vertical reach is 15 units larger while airState is 1.
                                    int reach = airState == 1 ? -47 : -32;

                                    // Kinds 4 and 5 are never collected. Bit 8 of actor 0's flags
                                    // blocks all pickups for every actor, because actors[0] is
                                    // tested, not the actor in the loop.
                                    if (entity[4] != 4 && entity[4] != 5 && actor[4] > 0 && dx > -18 &&
                                            dx < 18 && dy > reach && dy < 8 && entity[5] != 1 && (actors[0][11] & 8) == 0)
                                    {
                                        switch (entity[4])
                                        {
                                            case 0:
                                                // Kind 0 applies only when actor[4] is below 5.
                                                // Otherwise continue skips the sound and leaves the
                                                // pickup in place.
                                                if (actor[4] < 5)
                                                {
                                                    dirty = false;
                                                    actor[10] = 0;
                                                    attackTimer = 0;
                                                    airState = 0;
                                                    groundTimer = 0;
                                                    attacking = true;
                                                    actor[4] = 5;
                                                }
                                                else
                                                {
                                                    continue;
                                                }

                                                break;

                                            case 1:
                                                // Kind 1 applies only on the ground. While in the
                                                // air, continue leaves the pickup uncollected.
                                                if (airState == 0)
                                                {
                                                    dirty = false;
                                                    attackTimer = 0;

                                                    if (levelNumber == 0 && actors[0][0] < 400)
                                                    {
                                                        canvas.pulseIndex = 3;
                                                        canvas.pulseState = 1;
                                                        entities[1][5] = 1;
                                                    }

                                                    airState = 1;
                                                    groundTimer = 0;
                                                    attackTimer2 = 0;
                                                }
                                                else
                                                {
                                                    continue;
                                                }

                                                break;

                                            case 2:
                                                // Kind 2 adds 3 to actor[7] with no upper limit
                                                // here.
                                                actor[7] += 3;

                                                if (levelNumber == 0 && actors[0][0] < 700)
                                                {
                                                    canvas.pulseIndex = 4;
                                                    canvas.pulseState = 1;
                                                    entities[2][5] = 1;
                                                }
                                                else if (levelNumber == 0 && entities[2][5] != 1)
                                                {
                                                    canvas.pulseIndex = 4;
                                                    canvas.pulseState = 1;
                                                }

                                                break;

                                            case 3:
                                                actor[6]++;
                                                break;
                                        }

                                        // The sound plays and the pickup is marked taken for every
                                        // kind that reaches this point. A kind outside 0 to 3 is
                                        // also marked taken with no effect.
                                        playSound(5, 1);
                                        entity[5] = 1;
                                    }
                                }

                                if (entity[4] == 4)
                                {
                                    // Kinds 4 and 5 share image 75 and differ only in the flip
                                    // value passed.
                                    renderer.draw(entity[2], entity[3] + 16 + wobble - lift, 75, 2, 1);
                                }
                                else if (entity[4] == 5)
                                {
                                    renderer.draw(entity[2], entity[3] + 16 + wobble - lift, 75, 2, 3);
                                }
                                else
                                {
                                    // The image is frame + 18 + kind. A new kind shifts into the
                                    // images that follow.
                                    renderer.draw(entity[2], entity[3] + 16 + wobble - lift, frame + 18 + entity[4], 2, flip);
                                }

                                if (entity[4] != 3 && entity[4] != 4 && entity[4] != 5)
                                {
                                    for (int k = 0; k < 3; k++)
                                    {
                                        // nextInt() % 3 can be negative, so the jitter is in
                                        // -2..2.
                                        int jitterX = random.nextInt() % 3;
                                        int jitterY = random.nextInt() % 3;
                                        // Layer 7 is used for the sparkles. The image cycles
                                        // through 206 to 208 with entity[11].
                                        renderer.draw(entity[2] + jitterX, entity[3] + 8 + jitterY, 206 + entity[11] % 3, 7, flip);
                                    }
                                }
                            }

                            break;
                        }

                        case 1:
                        {
                            if (entity[9] != 5)
                            {
                                for (int k = 0; k < actors.length; k++)
                                {
                                    int[] actor = actors[k];
                                    int dx = entity[2] + (entity[7] >> 1) - actor[0];
                                    int dy = entity[3] - 8 + (entity[8] >> 1) - actor[1];
                                    // While in the air, the box reaches 23 units higher.
                                    int crouch = airState == 1 ? -23 : 0;

                                    if (actor[4] > 0 && dx > -16 && dx < 16 && dy > -40 + crouch && dy < 0 &&
                                            (actors[0][11] & 8) == 0)
                                    {
                                        // A touch from above while falling (actor[3] > 0 and dy >
                                        // -12) defeats the entity. Bit 32 is set on the actor
                                        // unless hintVisible is 1, and with hintVisible 1 any
                                        // touch defeats it. A side touch within 12 units throws
                                        // the actor back instead.
                                        if (dy > -12 && actor[3] > 0 || hintVisible == 1)
                                        {
                                            hit = true;
                                            dirty = false;

                                            if (hintVisible != 1)
                                            {
                                                actor[11] |= 32;
                                            }
                                        }
                                        else if (dx > -12 && dx < 12)
                                        {
                                            jumpActor(k, tick, dx < 0);
                                        }
                                    }
                                }

                                // offset to the nearest living actor
                                int nearestDx = 0;
                                int nearestDy = 0;
                                int nearestDist = Integer.MAX_VALUE;

                                for (int k = 0; k < actors.length; k++)
                                {
                                    if (actors[k][4] <= 0)
                                    {
                                        continue;
                                    }

                                    int dx = entity[2] + (entity[7] >> 1) - actors[k][0];
                                    int dy = entity[3] + (entity[8] >> 1) - actors[k][1];
                                    int dist = (dx >= 0 ? dx : -dx) + (dy >= 0 ? dy : -dy);

                                    if (dist < nearestDist)
                                    {
                                        nearestDx = dx;
                                        nearestDy = dy;
                                        nearestDist = dist;
                                    }
                                }

                                if (hit)
                                {
                                    // State 5 skips all logic and drawing from the next tick on,
                                    // so the entity disappears and the burst sprites below are
                                    // left.
                                    entity[9] = 5;
                                    playSound(6, 1);
                                    // The position is shifted into 8.8 fixed point for the sprite
                                    // system. For example, x 40 becomes 10240.
                                    addSprite(6, 0, entity[2] + (entity[7] >> 1) << 8, entity[3] + 16 + (entity[8] >> 1) << 8, nearestDx > 0 ? 1 : 0, -320);

                                    for (int k = 0; k < 3; k++)
                                    {
                                        // The horizontal speed is random in -256..255, and the
                                        // upward speed in -511..-256, in 8.8 units.
                                        addSprite(10, 0, entity[2] + (entity[7] >> 1) << 8, entity[3] + 16 + (entity[8] >> 1) << 8,
                                                  (random.nextInt() & 511) - 256, -256 - (random.nextInt() & 255));
                                    }
                                }

                                switch (entity[9])
                                {
                                    case 1:
                                    case 3:
                                        // The speed eases towards 2048. The fixed point of v =
                                        // 3v/4 + 512 is 2048, so from 0 it goes 512, 896, 1184 and
                                        // so on.
                                        entity[10] = (entity[10] * 3 >> 2) + 512;
                                        // entity[9] - 2 gives -1 for state 1 and +1 for state 3,
                                        // so state 1 flies left and state 3 flies right.
                                        entity[7] += (entity[9] - 2) * entity[10] >> 8;
                                        entity[8] += entity[10] >> 8;
                                        renderer.draw(entity[2] + (entity[7] >> 1), entity[3] + 16 + (entity[8] >> 1), 63, 2, entity[9] == 3 ? 0 : 4);

                                        // A negative result from groundOffset ends the flight.
                                        // State 1 becomes 2 and state 3 becomes 4, which keeps the
                                        // same direction.
                                        if (groundOffset(tick, entity[2] + (entity[7] >> 1), entity[3] + (entity[8] >> 1) + 24) < 0)
                                        {
                                            entity[9]++;
                                        }

                                        break;

                                    case 0:
                                        // entity[4] counts 0 to 11 and drives the 4-step wing
                                        // animation.
                                        if (++entity[4] == 12)
                                        {
                                            entity[4] = 0;
                                        }

                                        // The offsets are kept in 0..entity[5] and 0..entity[6].
                                        // Inside that range they step one unit a tick towards the
                                        // nearest actor.
                                        if (entity[7] < 0 || nearestDx < 0 && entity[7] < entity[5])
                                        {
                                            entity[7]++;
                                        }
                                        else if (entity[7] > entity[5] || nearestDx > 0 && entity[7] > 0)
                                        {
                                            entity[7]--;
                                        }

                                        if (entity[8] < 0 || nearestDy < 0 && entity[8] < entity[6])
                                        {
                                            entity[8]++;
                                        }
                                        else if (entity[8] > entity[6] || nearestDy > 0 && entity[8] > 0)
                                        {
                                            entity[8]--;
                                        }

                                        // moveDeltas has 16 entries, and & 15 keeps the index
                                        // inside them. Multiplying the slot index by 5 and 7
                                        // staggers the hover of different entities. The same two
                                        // indices are reused below so the hover offset can be
                                        // added and later removed.
                                        renderer.draw(entity[2] + (entity[7] >> 1) + moveDeltas[tick + cachedFlags[node] * 5 & 15],
                                                      entity[3] + 16 + (entity[8] >> 1) + moveDeltas[(tick * 5 >> 2) + cachedFlags[node] * 7 & 15],
                                                      60 + (100 >> (entity[4] / 3 << 1) & 3), 2, nearestDx > 0 ? 4 : 0);

                                        // When inside its range, there is a 1 in 64 chance per
                                        // tick of launching a dive towards the nearest actor. The
                                        // current hover delta is doubled into the offsets.
                                        if (entity[7] >= 0 && entity[7] <= entity[5] && entity[8] >= 0 && entity[8] <= entity[6] &&
                                                (gameRandom.nextInt() & 63) == 0)
                                        {
                                            entity[9] = nearestDx > 0 ? 1 : 3;
                                            entity[7] += moveDeltas[tick + cachedFlags[node] * 5 & 15] << 1;
                                            entity[8] += moveDeltas[(tick * 5 >> 2) + cachedFlags[node] * 7 & 15] << 1;
                                        }

                                        break;

                                    case 2:
                                    case 4:
                                        // The speed decays by a quarter each tick. entity[9] - 3
                                        // gives -1 for state 2 and +1 for state 4.
                                        entity[10] = entity[10] * 3 >> 2;
                                        entity[7] += (entity[9] - 3) * entity[10] >> 8;
                                        entity[8] += entity[10] >> 8;
                                        renderer.draw(entity[2] + (entity[7] >> 1), entity[3] + 16 + (entity[8] >> 1), 61, 2, entity[9] == 4 ? 0 : 4);

                                        // Below 128 the speed rounds to no movement, so the entity
                                        // goes back to hovering. The hover delta is subtracted
                                        // here to balance the amount added at launch.
                                        if (entity[10] < 128)
                                        {
                                            entity[9] = 0;
                                            entity[7] -= moveDeltas[tick + cachedFlags[node] * 5 & 15];
                                            entity[8] -= moveDeltas[(tick * 5 >> 2) + cachedFlags[node] * 7 & 15];
                                        }

                                        break;
                                }
                            }

                            break;
                        }

                        case 2:
                        case 20:
                        case 23:
                        case 29:
                        {
                            // Types 2, 20, 23 and 29 share one patrol walker. They differ in image
                            // base, layer and the height of the contact box.
                            int frameBase = 54;

                            if (entity[0] == 20)
                            {
                                frameBase = 169;
                            }
                            else if (entity[0] == 23)
                            {
                                frameBase = 181;
                            }
                            else if (entity[0] == 29)
                            {
                                frameBase = 49;
                            }

                            int layer = 2;

                            if (entity[0] == 20 || entity[0] == 23)
                            {
                                layer = 3;
                            }

                            switch (entity[9])
                            {
                                case 0:
                                    // Type 29 changes frame every 6 ticks and the others every 3.
                                    // entity[4] wraps at 12, so types 2, 20 and 23 show frames 0
                                    // to 3 and type 29 shows frames 0 to 1.
                                    renderer.draw(entity[2] + entity[6], entity[3], frameBase + entity[4] / (entity[0] == 29 ? 6 : 3), layer,
                                                  entity[8] == 0 ? 4 : 0);

                                    if (++entity[4] >= 12)
                                    {
                                        entity[4] = 0;
                                    }

                                    // Type 23 counts ticks while an actor is within 70 by 40
                                    // units. It fires on the 20th tick of each 40-tick cycle. The
                                    // count is not reset when the actor leaves.
                                    if (entity[0] == 23)
                                    {
                                        for (int k = 0; k < actors.length; k++)
                                        {
                                            if (actors[k][4] > 0 && (actors[0][11] & 8) == 0)
                                            {
                                                int dx = entity[2] + entity[6] - actors[k][0];
                                                int dy = entity[3] - actors[k][1];

                                                if (Math.abs(dx) < 70 && Math.abs(dy) < 40)
                                                {
                                                    entity[11]++;

                                                    if (entity[11] == 40)
                                                    {
                                                        entity[11] = 0;
                                                    }

                                                    if (entity[11] == 20)
                                                    {
                                                        entity[4] = 0;
                                                        entity[9] = 3;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The walker turns round at 0 and at entity[5], so it paces
                                    // between its spawn point and spawn + entity[5].
                                    if (entity[8] == 0)
                                    {
                                        if (entity[6] < 0)
                                        {
                                            entity[8] = 1;
                                        }
                                    }
                                    else if (entity[6] > entity[5])
                                    {
                                        entity[8] = 0;
                                    }

                                    // The speed in entity[7] settles where v = 15v/16 ± 40, which
                                    // is ±640. With the +128 rounding, the step is 3 units to the
                                    // right and 2 units to the left.
                                    entity[7] = (entity[7] * 15 >> 4) + entity[8] * 80 - 40;
                                    entity[6] += entity[7] + 128 >> 8;

                                    for (int k = 0; k < actors.length; k++)
                                    {
                                        int[] actor = actors[k];
                                        int dx = entity[2] + entity[6] - actor[0];
                                        int yOffset = entity[0] == 20 ? 8 : -16;

                                        if (entity[0] == 23)
                                        {
                                            yOffset = 16;
                                        }
                                        else if (entity[0] == 29)
                                        {
                                            yOffset = 0;
                                        }

                                        int dy = entity[3] + yOffset - actor[1];
                                        int crouch = airState == 1 ? -30 : 0;

                                        // Bit 8 of actor 0's flags disables contact with every
                                        // actor. While in the air, the box reaches 30 units
                                        // higher.
                                        if (actor[4] > 0 && dx > -16 && dx < 20 && dy >= -16 + crouch
                                                && dy <= 16 && (actors[0][11] & 8) == 0)
                                        {
                                            // A stomp needs a falling actor whose feet are at dy 8
                                            // to 16. Otherwise the actor is thrown back, and type
                                            // 2 also takes one point off actor[4] as long as it
                                            // stays at least 1.
                                            if (dy >= 8 && dy <= 16 && actor[3] > 0 || hintVisible == 1)
                                            {
                                                dirty = false;
                                                hit = true;

                                                if (hintVisible != 1)
                                                {
                                                    actor[11] |= 32;
                                                }

                                                // On level 0, left of x 1300, hitting a walker
                                                // starts tutorial pulse 1.
                                                if (levelNumber == 0 && actors[0][0] < 1300)
                                                {
                                                    canvas.pulseIndex = 1;
                                                    canvas.pulseState = 1;
                                                }

                                                playSound(6, 1);
                                            }
                                            else
                                            {
                                                if (entity[0] == 2 && actor[4] > 1)
                                                {
                                                    actor[4]--;
                                                }

                                                jumpActor(k, tick, dx < 0);
                                            }
                                        }
                                    }

                                    if (hit)
                                    {
                                        entity[4] = 0;
                                        entity[9] = 1;
                                    }

                                    // States 0 and 3 leave through the labelled break. Only states
                                    // 1 and 2 fall through to the stunned code below the switch.
                                    break behaviour;

                                case 1:
                                    // A new hit while stunned restarts the 75-tick stun.
                                    if (hit)
                                    {
                                        entity[4] = 0;
                                    }

                                    // The stars above the head show for the whole stun, since the
                                    // stun ends at 75. Type 29 shows none.
                                    if (entity[4] < 75 && entity[0] != 29)
                                    {
                                        int starY = 4;

                                        if (entity[0] == 23)
                                        {
                                            starY = 20;
                                        }

                                        renderer.draw(entity[2] + entity[6] + entity[8] * 16 - 8, entity[3] + starY,
                                                      84 + (tick >> 1 & 3), 2, 0);
                                    }

                                    break;

                                case 2:
                                    break;

                                case 3:
                                    for (int k = 0; k < actors.length; k++)
                                    {
                                        int[] actor = actors[k];
                                        int dx = entity[2] + entity[6] - actor[0];
                                        int yOffset = entity[0] == 20 ? 8 : -16;

                                        if (entity[0] == 23)
                                        {
                                            yOffset = 16;
                                        }
                                        else if (entity[0] == 29)
                                        {
                                            yOffset = -8;
                                        }

                                        int dy = entity[3] + yOffset - actor[1];
                                        int crouch = airState == 1 ? -30 : 0;

                                        // Type 23 fires from state 3. The contact box here uses
                                        // its own offsets, and type 29 uses -8 instead of 0.
                                        if (actor[4] > 0 && dx > -16 && dx < 20 && dy >= -16 + crouch
                                                && dy <= 16 && (actors[0][11] & 8) == 0)
                                        {
                                            if (dy >= -16 && actor[3] > 0 || hintVisible == 1)
                                            {
                                                dirty = false;
                                                hit = true;

                                                if (hintVisible != 1)
                                                {
                                                    actor[11] |= 32;
                                                }

                                                playSound(6, 1);
                                            }
                                            else
                                            {
                                                if (entity[0] == 2 && actor[4] > 1)
                                                {
                                                    actor[4]--;
                                                }

                                                jumpActor(k, tick, dx < 0);
                                            }
                                        }
                                    }

                                    renderer.draw(entity[2] + entity[6], entity[3], frameBase + (entity[4] <= 15 ? 7 : 8), layer,
                                                  entity[8] == 0 ? 4 : 0);

                                    if (entity[4] == 20)
                                    {
                                        // The shot starts 16 units in front, on the facing side,
                                        // at ±1536 in 8.8 units, which is 6 units per tick.
                                        queueEvent(6, entity[8], entity[2] + entity[6] + (entity[8] * 32 - 16) << 8, entity[3] << 8,
                                                   entity[8] * 3072 - 1536, 0);
                                    }

                                    // entity[4] rises by 2 from 0, so it passes 20 and reaches 30.
                                    // An odd value would miss both checks and never leave state 3.
                                    if (entity[4] == 30)
                                    {
                                        entity[4] = 0;
                                        entity[9] = 0;
                                    }
                                    else
                                    {
                                        entity[4] += 2;
                                    }

                                    if (hit)
                                    {
                                        entity[4] = 0;
                                        entity[9] = 1;
                                    }

                                    break behaviour;

                                default:
                                    break behaviour;
                            }

                            // stunned (1) or squashed (2)
                            if (entity[0] == 29)
                            {
                                renderer.draw(entity[2] + entity[6], entity[3], frameBase + 2 + entity[4] / 8, layer, entity[8] == 0 ? 4 : 0);
                            }
                            else
                            {
                                renderer.draw(entity[2] + entity[6], entity[3], frameBase + (entity[9] == 1 ? 4 : 5), layer,
                                              entity[8] == 0 ? 4 : 0);
                            }

                            entity[4]++;

                            // Type 29 goes to state 4 after 5 ticks. State 4 takes the default
                            // branch, so from then on it is neither drawn nor moved.
                            if (entity[0] == 29 && entity[4] == 5)
                            {
                                entity[9] = 4;
                            }

                            // A stun lasts 75 ticks and then returns to state 0. A squash lasts 8
                            // ticks and then drops to the stunned state 1.
                            if (entity[9] == 1 && entity[4] == 75 || entity[9] == 2 && entity[4] == 8)
                            {
                                entity[4] = 0;
                                entity[9]--;
                            }

                            // With no push added, the speed decays towards 0 by 1/16 per tick.
                            entity[7] = entity[7] * 15 >> 4;

                            if (entity[0] == 29)
                            {
                                break;
                            }

                            entity[6] += entity[7] + 128 >> 8;

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] + entity[6] - actor[0];
                                int yOffset = entity[0] == 20 ? 8 : -8;

                                if (entity[0] == 23)
                                {
                                    yOffset = 16;
                                }

                                int dy = entity[3] + yOffset - actor[1];

                                // Landing on a stunned or squashed walker from above squashes it
                                // again. Type 23 marks the actor with bit 32 and the others with
                                // bit 64.
                                if (actor[4] > 0 && dx > -16 && dx < 16 && dy > 4 && dy < 16 && actor[3] > 0
                                        && (actors[0][11] & 8) == 0)
                                {
                                    entity[4] = 0;
                                    entity[9] = 2;
                                    dirty = false;
                                    playSound(6, 1);

                                    if (entity[0] == 23)
                                    {
                                        actor[11] |= 32;
                                    }
                                    else
                                    {
                                        actor[11] |= 64;
                                    }
                                }
                            }

                            break;
                        }

                        case 3:
                        {
                            if (entity[4] < 6)
                            {
                                // Only while entity[4] < 6 is the object registered in
                                // activeSprites for this tick.
                                activeSprites[spawnCount++] = entityIndex;
                            }

                            if (entity[4] < 25)
                            {
                                // Three segments are drawn, each one animation step ahead of the
                                // previous, until entity[4] reaches 25.
                                if (entity[4] / 3 + 2 < 5)
                                {
                                    renderer.draw(entity[2], entity[3] - 8 + 10 + entity[6], 89 + entity[4] / 3 + 2, 1, 0);
                                }

                                if (entity[4] / 3 + 1 < 5)
                                {
                                    renderer.draw(entity[2], entity[3] - 8 + 6 + entity[6] / 2, 89 + entity[4] / 3 + 1, 1, 0);
                                }

                                if (entity[4] / 3 < 5)
                                {
                                    if (entity[4] / 3 < 2)
                                    {
                                        renderer.draw(entity[2], entity[3] - 8 + entity[6] / 3, 89, 1, 0);
                                    }
                                    else
                                    {
                                        renderer.draw(entity[2], entity[3] - 8 + entity[6] / 3, 89 + entity[4] / 3, 1, 0);
                                    }
                                }
                            }

                            // entity[6] rises to 9 while idle, then falls back, so the object
                            // bobs. Once triggered it rises by 8 a tick.
                            if (entity[5] == 0)
                            {
                                if (entity[4] < 1)
                                {
                                    entity[6]++;
                                }
                                else
                                {
                                    entity[6] += 8;
                                }

                                if (entity[6] >= 9 && entity[4] < 1)
                                {
                                    entity[5] = 1;
                                }
                            }
                            else
                            {
                                if (entity[6] <= 0)
                                {
                                    entity[5] = 0;
                                }

                                entity[6]--;
                            }

                            // It triggers after more than 10 ticks of an actor standing still
                            // (actor[3] == 0) exactly on its height, within 12 units sideways. It
                            // then runs for 50 ticks and resets.
                            if (entity[4] == 0)
                            {
                                for (int k = 0; k < actors.length; k++)
                                {
                                    int[] actor = actors[k];
                                    int dx = entity[2] - actor[0];
                                    int dy = entity[3] - actor[1];

                                    if (actor[4] > 0 && dx >= -12 && dx <= 12 && dy == 0 && actor[3] == 0)
                                    {
                                        entity[11]++;

                                        if (entity[11] > 10)
                                        {
                                            entity[11] = 0;
                                            entity[4]++;
                                        }

                                        break;
                                    }

                                    // Only the first actor in range is counted, because of the
                                    // break. An actor out of range before it resets the count.
                                    entity[11] = 0;
                                }
                            }
                            else
                            {
                                entity[4]++;

                                if (entity[4] > 50)
                                {
                                    entity[4] = 0;
                                    entity[5] = 0;
                                    entity[6] = 0;
                                }
                            }

                            break;
                        }

                        case 4:
                        {
                            // The platform registers itself each tick. entity[7] is a bitmask of
                            // actors riding it, bit k for actor k. It moves each rider with the
                            // platform, then clears the mask so riders must be marked again on
                            // every tick.
                            activeSprites[spawnCount++] = entityIndex;

                            for (int k = 0; k < activeSpriteCount; k++)
                            {
                                if ((entity[7] & 1 << k) != 0)
                                {
                                    actors[k][0] += slopeDelta(tick, entity[5], entity[6]);
                                }
                            }

                            entity[7] = 0;
                            // slopeDelta gives this tick's step and triangleWave the current
                            // offset. Both use the same tick and parameters, so riders and
                            // platform stay in line.
                            int offset = triangleWave(tick, entity[5], entity[6]);
                            renderer.draw(entity[2] + offset, entity[3], 94, 5, 0);
                            break;
                        }

                        case 5:
                        {
                            activeSprites[spawnCount++] = entityIndex;

                            for (int k = 0; k < activeSpriteCount; k++)
                            {
                                if ((entity[7] & 1 << k) != 0)
                                {
                                    actors[k][1] += slopeDelta(tick, entity[5], entity[6]);
                                }
                            }

                            entity[7] = 0;
                            // A positive entity[6] mirrors the images.
                            int flip = entity[6];

                            if (flip > 0)
                            {
                                flip = 4;
                            }

                            int offset = triangleWave(tick, entity[5], entity[6]);
                            renderer.draw(entity[2], entity[3] + offset, 99, 4, flip);
                            renderer.draw(entity[2], entity[3] + offset - 30, 96, 4, flip);
                            renderer.draw(entity[2], entity[3] + offset - 30 - 9, 98, 4, (tick & 1) == 0 ? 0 : 4);
                            break;
                        }

                        case 6:
                        {
                            int frameBase = 67;
                            int layer = 2;

                            // When more than 120 units away from actor 0, the cycle is held at 0
                            // and never reaches the firing point.
                            if (Math.abs(entity[2] - actors[0][0]) > 120)
                            {
                                entity[4] = 0;
                            }

                            if (entity[4] == 52)
                            {
                                entity[4] = 0;
                            }

                            // The cycle is 52 ticks long, and the shot fires on tick 33. Bit 1 of
                            // entity[5] enables firing, and bit 0 chooses the right-hand side.
                            if (++entity[4] == 33 && (entity[5] & 2) != 0)
                            {
                                int shotX = entity[2] + (entity[5] & 1) * 12 - 6;
                                int shotY = entity[3] - 17;

                                if (entity[0] == 6)
                                {
                                    // Speeds are in 8.8 units. Facing right gives 1600 and facing
                                    // left gives -1200, both with an upward speed of -2200.
                                    queueEvent(2, 0, shotX + (entity[5] != 3 && entity[5] != 1 ? 0 : 8) << 8, shotY + 16 << 8, (entity[5] & 1) * 2800 - 1200, -2200);
                                }
                                else
                                {
                                    queueEvent(2, 0, shotX << 8, shotY << 8, (entity[5] & 1) * 3584 - 1792, -1792);
                                }

                                // The effect height depends on type 22, since other type codes can
                                // reach this case.
                                addEffect(3, 0, shotX, shotY + (entity[0] == 22 ? 25 : 17));
                            }

                            // Ticks 32 to 51 show frame 1.
                            int frame = entity[4] >> 5 & 1;

                            if (entity[5] != 0 && entity[5] != 2)
                            {
                                renderer.draw(entity[2], entity[3] + (frame == 1 && entity[0] == 18 ? -20 : 0), frameBase + frame, layer,
                                              0);
                            }
                            else
                            {
                                renderer.draw(entity[2], entity[3] + (frame == 1 && entity[0] == 18 ? -20 : 0), frameBase + frame, layer,
                                              4);
                            }

                            break;
                        }

                        case 7:
                        {
                            // On level 3 the enemy is held at entity[5] until actor 0 passes x
                            // 1920.
                            if (levelNumber == 3 && entity[12] == 0)
                            {
                                entity[6] = entity[5];

                                if (actors[0][0] > 1920)
                                {
                                    entity[12] = 1;
                                }
                            }
                            else
                            {
                                // On levels 3 and 7, a type 7 entity with entity[10] set is the
                                // boss. Its hit count goes into checkpointIndex.
                                if (entity[10] == 1 && levelNumber == 7)
                                {
                                    checkpointIndex = entity[11];
                                }

                                if (entity[10] == 1 && levelNumber == 3)
                                {
                                    checkpointIndex = entity[11];
                                }

                                if (entity[9] != 3)
                                {
                                    for (int k = 0; k < actors.length; k++)
                                    {
                                        int[] actor = actors[k];

                                        if (actor[4] > 0 && (actors[0][11] & 8) == 0)
                                        {
                                            int dx = entity[2] + entity[6] - actor[0];
                                            int dy = entity[3] - 16 - actor[1];

                                            if (dx > -16 && dx < 16 && dy > -24 && dy < 16)
                                            {
                                                // In state 4 the enemy cannot be stomped. States 2,
                                                // 6 and hintVisible 1 stop the knock-back.
                                                if (entity[9] != 4 && dy > 4 && actor[3] > 0 || hintVisible == 1)
                                                {
                                                    if (entity[9] != 6 && entity[9] != 4)
                                                    {
                                                        dirty = false;
                                                        hit = true;

                                                        if (hintVisible != 1)
                                                        {
                                                            actor[11] |= 32;
                                                        }
                                                    }
                                                }
                                                else if (entity[9] != 2 && entity[9] != 6 && hintVisible == 0)
                                                {
                                                    jumpActor(k, tick, dx < 0);
                                                }
                                            }
                                        }
                                    }

                                    if (hit)
                                    {
                                        // A boss takes several hits. On level 3, the first hit
                                        // gives state 6 and the second sets the scroll bounds and
                                        // ends the fight. Elsewhere it takes 8 hits.
                                        if (entity[10] == 1)
                                        {
                                            entity[11]++;

                                            if (levelNumber == 3)
                                            {
                                                if (entity[11] == 1)
                                                {
                                                    entity[4] = 0;
                                                    entity[9] = 6;
                                                }
                                                else if (entity[11] == 2)
                                                {
                                                    boundLeft = 2016;
                                                    boundTop = 104;
                                                    entity[8] = 1;
                                                    entity[4] = 0;
                                                    entity[9] = 5;
                                                }
                                            }
                                            else if (entity[11] < 8)
                                            {
                                                entity[4] = 0;
                                                entity[9] = 6;
                                            }
                                            else
                                            {
                                                boundLeft = 456;
                                                entity[4] = 0;
                                                entity[9] = 5;
                                            }
                                        }
                                        else
                                        {
                                            entity[4] = 0;
                                            entity[9] = 5;
                                        }
                                    }

                                    switch (entity[9])
                                    {
                                        case 1:
                                            renderer.draw(entity[2] + entity[6], entity[3], 46 + entity[4] / 6, 2,
                                                          entity[8] == 0 ? 4 : 0);
                                            // The speed decays by 1/8 per tick while shooting.
                                            entity[7] = entity[7] * 7 >> 3;
                                            entity[6] += entity[7] + 128 >> 8;
                                            entity[4]++;

                                            switch (entity[4])
                                            {
                                                // The shot is fired on tick 12. On tick 16 the enemy
                                                // goes back to walking at frame 4.
                                                case 12:
                                                    queueEvent(3, entity[8], entity[2] + entity[6] + (entity[8] * 32 - 16) << 8,
                                                               entity[3] - 16 + 10 << 8, entity[8] * 3072 - 1536, 0);
                                                    break;

                                                case 16:
                                                    entity[4] = 4;
                                                    entity[9] = 0;
                                                    break;
                                            }

                                            break;

                                        case 2:
                                            renderer.draw(entity[2] + entity[6], entity[3], 43, 2, entity[8] == 0 ? 4 : 0);
                                            entity[4]++;

                                            // State 2 lasts 64 ticks.
                                            if (entity[4] == 64)
                                            {
                                                entity[4] = 0;
                                                entity[9] = 0;
                                            }

                                            break;

                                        case 0:
                                            renderer.draw(entity[2] + entity[6], entity[3], 43 + entity[4] / 3, 2, entity[8] == 0 ? 4 : 0);

                                            if (entity[8] == 0)
                                            {
                                                if (entity[6] < 0)
                                                {
                                                    entity[8] = 1;
                                                }
                                            }
                                            else if (entity[6] > entity[5])
                                            {
                                                entity[8] = 0;
                                            }

                                            // The speed settles at ±512 (v = v/2 ± 256), so the
                                            // step is 2 units right and 1 left. On level 2 it is
                                            // halved.
                                            entity[7] = (entity[7] >> 1) + entity[8] * 512 - 256;

                                            if (levelNumber == 2)
                                            {
                                                entity[6] += (entity[7] + 128 >> 8) / 2;
                                            }
                                            else
                                            {
                                                entity[6] += entity[7] + 128 >> 8;
                                            }

                                            entity[4]++;

                                            // Every 8 ticks there is a 1 in 4 chance to shoot. On
                                            // level 3 this happens only within 60 units of actor
                                            // 0.
                                            if (entity[4] >= 8)
                                            {
                                                entity[4] = 0;
                                                boolean mayShoot = true;

                                                if (levelNumber == 3 && Math.abs(entity[2] - actors[0][0]) > 60)
                                                {
                                                    mayShoot = false;
                                                }

                                                if ((gameRandom.nextInt() & 3) == 0 && mayShoot)
                                                {
                                                    entity[9] = 1;
                                                }
                                                else if (entity[10] == 0 && (gameRandom.nextInt() & 5) == 0)
                                                {
                                                    entity[4] = 0;
                                                    entity[9] = 4;
                                                }
                                            }

                                            break;

                                        case 4:
                                            if (entity[4] > 0)
                                            {
                                                entity[4]++;
                                            }

                                            if (entity[8] == 0)
                                            {
                                                if (entity[6] < 0)
                                                {
                                                    entity[8] = 1;
                                                }
                                            }
                                            else if (entity[6] > entity[5])
                                            {
                                                entity[8] = 0;
                                            }

                                            entity[7] = (entity[7] >> 1) + entity[8] * 512 - 256;

                                            if (levelNumber == 2)
                                            {
                                                entity[6] += entity[7] + 128 >> 8;
                                            }
                                            else
                                            {
                                                // In state 4 it moves at double speed, except on
                                                // level 2.
                                                entity[6] += (entity[7] + 128 >> 8) * 2;
                                            }

                                            renderer.draw(entity[2] + entity[6], entity[3], 14 + entity[4] / 4 % 2, 2, entity[8] == 0 ? 4 : 0);

                                            // Post-increment: the state ends when 30 is seen. The
                                            // earlier increment adds a second step per tick once
                                            // entity[4] is above 0.
                                            if (entity[4]++ == 30)
                                            {
                                                entity[4] = 0;
                                                entity[9] = 0;
                                                entity[4] = 0;
                                            }

                                            break;

                                        case 5:
                                            // State 5 plays for 12 ticks and then becomes state 3,
                                            // which is neither drawn nor hit.
                                            entity[4]++;

                                            if (entity[4] >= 12)
                                            {
                                                entity[4] = 0;
                                                entity[9] = 3;
                                            }
                                            else
                                            {
                                                renderer.draw(entity[2] + entity[6], entity[3], 51 + entity[4] / 4, 2,
                                                              entity[8] == 0 ? 4 : 0);
                                            }

                                            break;

                                        case 6:
                                            // State 6 is a 20-tick daze that ends in state 4.
                                            entity[4]++;

                                            if (entity[4] >= 20)
                                            {
                                                entity[4] = 0;
                                                entity[9] = 4;
                                            }
                                            else
                                            {
                                                renderer.draw(entity[2] + entity[6], entity[3] + 4 - 10, 84 + (tick >> 1 & 3), 2,
                                                              0);
                                                renderer.draw(entity[2] + entity[6], entity[3], 43, 2, entity[8] == 0 ? 4 : 0);
                                            }

                                            break;
                                    }
                                }
                            }

                            break;
                        }

                        case 9:
                        {
                            // pose 0: out of range, 1: idle, 2: active
                            int pose = 0;
                            int layer = 2;

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                // entity[6] is the horizontal offset in 8.8 units.
                                int dx = entity[2] + (entity[6] >> 8) - actor[0];

                                if (actor[4] > 0 && dx > -40 && dx < 40)
                                {
                                    pose = 2;
                                    entity[12]++;

                                    // entity[12] cycles 0 to 60 while any actor is within 40
                                    // units. It drops on tick 55.
                                    if (entity[12] == 61)
                                    {
                                        entity[12] = 0;
                                    }

                                    if (entity[11] == 0)
                                    {
                                        entity[4] = 0;
                                    }

                                    entity[11] = 1;
                                }
                                else
                                {
                                    entity[11] = 0;

                                    if (entity[4] > 0)
                                    {
                                        pose = 2;
                                        entity[4]--;
                                    }
                                    else
                                    {
                                        pose = 1;
                                        entity[4]++;

                                        if (entity[4] > 10)
                                        {
                                            entity[4] = 10;
                                        }
                                    }
                                }

                                // entity[4] is the height offset, held in -20..20. It rises while
                                // any actor is near and falls otherwise.
                                if (entity[11] == 1 && entity[4] < 20)
                                {
                                    entity[4]++;
                                }

                                if (entity[11] == 0 && entity[4] > -20)
                                {
                                    entity[4]--;
                                }

                                // When more than 150 units from the last actor looped over, pose 0
                                // is used.
                                if (Math.abs(dx) > 150)
                                {
                                    pose = 0;
                                }
                            }

                            if (entity[12] == 55 && pose == 2)
                            {
                                // The drop starts relative to the screen top (renderer.originY),
                                // not the entity's own y.
                                queueEvent(4, 0, entity[2] - 16 + (entity[6] >> 8) << 8, renderer.originY + 30 + entity[4] << 8, entity[8], entity[9] + 2304);
                            }

                            renderer.draw(entity[2] + (entity[6] >> 8), renderer.originY + 20 + entity[4], 76 + pose, layer, 0);

                            if (pose != 2)
                            {
                                renderer.draw(entity[2] + (entity[6] >> 8) + 30, renderer.originY + 20 + entity[4], 76 + pose, layer, 4);
                            }

                            if (entity[10] == 0)
                            {
                                if (entity[6] < 0)
                                {
                                    entity[10] = 1;
                                }
                            }
                            else if (entity[6] > entity[5])
                            {
                                entity[10] = 0;
                            }

                            // Spring-like motion: the speed in entity[8] decays by 1/32 and is
                            // pushed ±8 by the turn flag in entity[10].
                            entity[8] = entity[8] * 31 >> 5;
                            entity[8] += entity[10] * 16 - 8;
                            entity[9] = entity[9] * 63 >> 6;
                            entity[6] += entity[8];
                            break;
                        }

                        case 11:
                        {
                            if (entity[5] == 0)
                            {
                                int shake = 0;

                                for (int k = 0; k < actors.length; k++)
                                {
                                    int[] actor = actors[k];

                                    if (actor[4] > 0)
                                    {
                                        int dx = entity[2] - actor[0];
                                        int dy = entity[3] - actor[1];

                                        // It triggers when an actor is below the object within 110
                                        // units, or within 16 units sideways. Within 32 units it
                                        // only shakes.
                                        if (dy < 0 && dx > -32 && dx < 32 && dy > -110)
                                        {
                                            if (dx > -16 && dx < 16)
                                            {
                                                queueEvent(5, 0, entity[2] << 8, entity[3] + 24 << 8, 0, 0);
                                                entity[5] = 1;
                                            }

                                            // nextInt() % 2 can be -1, 0 or 1.
                                            shake = random.nextInt() % 2;
                                        }
                                    }
                                }

                                renderer.draw(entity[2] + shake, entity[3] + 24, 88, 2, 0);
                            }

                            break;
                        }

                        case 12:
                        {
                            renderer.draw(entity[2] + entity[6], entity[3], 80 + entity[4] / 3, 2, entity[8] == 0 ? 4 : 0);
                            entity[4]++;

                            if (entity[4] >= 6)
                            {
                                entity[4] = 0;
                            }

                            if (entity[8] == 0)
                            {
                                if (entity[6] < 0)
                                {
                                    entity[8] = 1;
                                }
                            }
                            else if (entity[6] > entity[5])
                            {
                                entity[8] = 0;
                            }

                            entity[7] = (entity[7] * 15 >> 4) + entity[8] * 80 - 40;
                            entity[6] += entity[7] + 128 >> 8;

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                // The contact box is offset 8 units left and is lopsided, covering
                                // -25 < dx < 4.
                                int dx = entity[2] - 8 + entity[6] - actor[0];
                                int dy = entity[3] - actor[1];

                                if (actor[4] > 0 && dx > -25 && dx < 4 && dy > -16 && dy <= 8)
                                {
                                    jumpActor(k, tick, dx < 0);
                                }
                            }

                            break;
                        }

                        case 13:
                        {
                            // a chain of balls swinging around entity[2], entity[3]
                            int angle = waveOffset(tick, entity[5]);
                            int dirX = waveValue(angle);
                            int dirY = cosValue(angle);

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] + (68 * dirX >> 16) - actor[0];
                                int dy = entity[3] + (68 * dirY >> 16) - actor[1];
                                int crouch = airState == 1 ? -16 : 0;

                                if (actor[4] > 0 && dx > -16 && dx < 16 && dy > -16 + crouch && dy < 32)
                                {
                                    jumpActor(k, tick, dx < 0);
                                }
                            }

                            renderer.draw(entity[2], entity[3], 66, 2, 0);
                            renderer.draw(entity[2], entity[3], 65, 2, 0);
                            renderer.draw(entity[2] + (8 * dirX >> 16), entity[3] + (8 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (16 * dirX >> 16), entity[3] + (16 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (24 * dirX >> 16), entity[3] + (24 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (32 * dirX >> 16), entity[3] + (32 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (40 * dirX >> 16), entity[3] + (40 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (48 * dirX >> 16), entity[3] + (48 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (56 * dirX >> 16), entity[3] + (56 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (68 * dirX >> 16), entity[3] + (68 * dirY >> 16), 64, 2, 0);
                            break;
                        }

                        case 14:
                        {
                            activeSprites[spawnCount++] = entityIndex;

                            for (int k = 0; k < activeSpriteCount; k++)
                            {
                                if ((entity[7] & 1 << k) != 0)
                                {
                                    actors[k][0] += slopeDelta(tick, entity[5], 0);
                                }
                            }

                            entity[7] = 0;
                            int offset = triangleWave(tick, entity[5], 0);
                            renderer.draw(entity[2] + offset, entity[3] - 32, 100, 4, 0);
                            renderer.draw(entity[2] + offset, entity[3], 101, 4, 0);
                            break;
                        }

                        case 16:
                        {
                            int span = 31;

                            // When entity[4] is 0, the cycle is 16 steps at a quarter speed.
                            // Otherwise it is 32 steps at half speed. Adding entity[2] staggers
                            // objects at different x.
                            if (entity[4] == 0)
                            {
                                span = 15;
                            }

                            int phase;

                            if (span != 15)
                            {
                                phase = tick + entity[2] >> 1 & span;
                            }
                            else
                            {
                                phase = tick + entity[2] >> 2 & span;
                            }

                            // In the first half the chain extends one 8-unit segment per step. In
                            // the second half it retracts.
                            if (phase < span / 2)
                            {
                                for (byte segment = 0; segment < phase; segment++)
                                {
                                    renderer.draw(entity[2], entity[3] + (segment << 3), 155, 3, 0);
                                }

                                if (phase > span / 6)
                                {
                                    renderer.draw(entity[2] - 10, entity[3] + (span / 6 << 3), 157, 3, 0);
                                    renderer.draw(entity[2] + 10, entity[3] + (span / 6 << 3), 157, 3, 4);
                                }

                                if (phase > span * 2 / 6)
                                {
                                    renderer.draw(entity[2] - 10, entity[3] + (span * 2 / 6 << 3), 157, 3, 0);
                                    renderer.draw(entity[2] + 10, entity[3] + (span * 2 / 6 << 3), 157, 3, 4);
                                }

                                // Damage is skipped on the steps where the tip passes a fixed
                                // spike.
                                if (phase != span * 2 / 6 + 1 && phase != span / 6 + 1)
                                {
                                    for (int k = 0; k < actors.length; k++)
                                    {
                                        int[] actor = actors[k];
                                        int dx = entity[2] - 10 - actor[0];
                                        int dy = entity[3] + (phase << 3) - actor[1];
                                        int crouch = airState == 1 ? -23 : 0;

                                        if (actor[4] > 0 && dx > -32 && dx < 16 && dy > -32 + crouch &&
                                                dy <= 16)
                                        {
                                            jumpActor(k, tick, dx < 0);
                                        }
                                    }

                                    renderer.draw(entity[2] - 10, entity[3] + (phase << 3), 156, 3, 0);
                                    renderer.draw(entity[2] + 10, entity[3] + (phase << 3), 156, 3, 4);
                                }
                            }
                            else
                            {
                                for (byte segment = 0; segment <= span - phase; segment++)
                                {
                                    renderer.draw(entity[2], entity[3] + (span * 4 - 6) - (span / 2 - segment << 3), 155, 3, 0);
                                }

                                if (span - phase > span / 6)
                                {
                                    renderer.draw(entity[2] - 10, entity[3] + (span / 6 << 3), 157, 3, 0);
                                    renderer.draw(entity[2] + 10, entity[3] + (span / 6 << 3), 157, 3, 4);
                                }

                                if (span - phase > span * 2 / 6)
                                {
                                    renderer.draw(entity[2] - 10, entity[3] + (span * 2 / 6 << 3), 157, 3, 0);
                                    renderer.draw(entity[2] + 10, entity[3] + (span * 2 / 6 << 3), 157, 3, 4);
                                }

                                if (phase != span * 2 / 6 && phase != span / 6 + 1)
                                {
                                    for (int k = 0; k < actors.length; k++)
                                    {
                                        int[] actor = actors[k];
                                        int dx = entity[2] - 10 - actor[0];
                                        int dy = entity[3] + (span - phase << 3) - actor[1];
                                        int crouch = airState == 1 ? -23 : 0;

                                        if (actor[4] > 0 && dx > -32 && dx < 16 && dy > -32 + crouch &&
                                                dy <= 16)
                                        {
                                            jumpActor(k, tick, dx < 0);
                                        }
                                    }

                                    renderer.draw(entity[2] - 10, entity[3] + (span - phase << 3), 156, 3, 0);
                                    renderer.draw(entity[2] + 10, entity[3] + (span - phase << 3), 156, 3, 4);
                                }
                            }

                            break;
                        }

                        case 17:
                        {
                            entity[4]++;

                            if (entity[4] == 50)
                            {
                                entity[4] = 0;
                            }

                            int frame;

                            if (entity[4] < 8)
                            {
                                frame = 0;
                            }
                            else if (entity[4] >= 8 && entity[4] < 15)
                            {
                                frame = 1;
                            }
                            else if (entity[4] >= 15 && entity[4] < 18)
                            {
                                frame = 2;
                            }
                            else
                            {
                                frame = 0;
                            }

                            int facing = entity[11];
                            renderer.draw(entity[2], entity[3], 158 + frame, 3, 4 - facing);

                            if (entity[4] == 16)
                            {
                                queueEvent(7, 0, entity[2] + (facing == 4 ? 24 : -24) << 8, entity[3] << 8,
                                           (facing == 4 ? 1 : 0) * 3584 - 1792, -1200);
                            }

                            break;
                        }

                        case 19:
                        {
                            // entity[11] counts grab ticks. It drives the object along entity[6],
                            // entity[7] only while no actor is held.
                            if (entity[11] == 0)
                            {
                                if (entity[10] == 0)
                                {
                                    if (entity[6] < entity[2])
                                    {
                                        entity[6]++;
                                        entity[7]++;
                                    }
                                    else if (entity[6] == entity[2])
                                    {
                                        entity[4]++;

                                        if (entity[4] == 10)
                                        {
                                            entity[4] = 0;
                                            entity[10] = 1;
                                        }
                                    }
                                }
                                else if (entity[6] > entity[2] - 50)
                                {
                                    entity[6]--;
                                    entity[7]--;
                                }
                                else
                                {
                                    entity[10] = 0;
                                }
                            }

                            int flip = 0;
                            renderer.draw(entity[6], entity[7], 165, 3, 0);

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[6] - actor[0];
                                int dy = entity[7] - actor[1];

                                // The grab applies only to actors on its side, or once a grab has
                                // started. Any frame out of range resets the count.
                                if (entity[6] <= actor[0] || entity[11] != 0)
                                {
                                    if (dx > -40 && dx < 40 && dy > -60 && dy < -30)
                                    {
                                        entity[11]++;
                                        int armX = 16;
                                        int armY = 32;
                                        int handX = 40;
                                        int handY = 46;

                                        if (flip == 4)
                                        {
                                            armX = -armX;
                                            handX = -handX;
                                        }

                                        // actor[4] is set to 0 while grabbed.
                                        actor[4] = 0;

                                        switch (entity[11])
                                        {
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                                bossActive = 0;
                                                renderer.draw(entity[6] + armX + 10, armY + entity[7], 167, 3, flip);
                                                renderer.draw(entity[6] + handX + 10, handY + entity[7], 168, 3, flip);
                                                break;

                                            case 7:
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                                bossActive = 0;
                                                renderer.draw(entity[6] + armX + 5, Math.abs(armX) + 7 + entity[7], 168, 3,
                                                              flip);
                                                break;

                                            case 13:
                                            case 14:
                                            case 15:
                                            case 16:
                                            case 17:
                                                bossActive = 0;
                                                break;

                                            // After 17 ticks of grabbing, bossActive is set and
                                            // the actor is pinned to the ground row. The row is in
                                            // 8-unit tiles, so row 20 gives y 153.
                                            default:
                                                bossActive = 1;
                                                actor[1] = groundRow * 8 - 8 + 1;
                                                break;
                                        }
                                    }
                                    else
                                    {
                                        entity[11] = 0;
                                    }
                                }
                            }

                            break;
                        }

                        case 21:
                        {
                            renderer.draw(entity[2], entity[3], 178, 3, tick & 3);

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] - actor[0];
                                int dy = entity[3] + 16 - actor[1];

                                if (actor[4] > 0 && dx > -20 && dx < 20 && dy > -20 && dy < 20 && !levelComplete)
                                {
                                    // An actor must stay within 20 units for 10 ticks. An actor
                                    // out of range resets the count, so with several actors all
                                    // must be inside.
                                    if (++entity[4] >= 10)
                                    {
                                        switch (levelNumber)
                                        {
                                            case 0:
                                                spawnX = 624;
                                                spawnY = 136;
                                                break;

                                            case 1:
                                                spawnX = 216;
                                                spawnY = 312;
                                                break;

                                            case 2:
                                                spawnX = 648;
                                                spawnY = 80;
                                                break;

                                            case 3:
                                                spawnX = 768;
                                                spawnY = 120;
                                                break;
                                        }

                                        // Actors are respawned 32 units apart. On levels other
                                        // than 0 to 3, the spawn point from the last use is kept.
                                        actor[0] = spawnX + k * 32;
                                        actor[1] = spawnY;
                                        // The view is centred on the new position, using the same
                                        // half-screen sizes as the scan at the top.
                                        renderer.drawAt(actor[0] - centerX * 4, actor[1] - (screenHeight - 2) * 4 - 16);
                                        bonus = 100;
                                        resetGame();
                                        hintVisible = 1;
                                        eventFlag = 1;
                                    }
                                }
                                else
                                {
                                    entity[4] = 0;
                                }
                            }

                            break;
                        }

                        case 24:
                        {
                            if (entity[11] >= 20)
                            {
                                break;
                            }

                            int wobble = entity[11] % 10;

                            if (wobble > 5)
                            {
                                wobble = 10 - wobble;
                            }

                            wobble -= 5;
                            // wobble stays in -5..0, so shakeX runs 0..10 and shakeY runs -15..0.
                            int shakeX = wobble * 2 + 10;
                            int shakeY = wobble * 3;

                            if (entity[11] == 0)
                            {
                                if (entity[6] > -40)
                                {
                                    // frameRate 1 freezes all other objects (see the skip test
                                    // above) until entity[11] reaches 19.
                                    frameRate = 1;
                                    renderer.draw(entity[2] + entity[6] - 12, entity[3] + entity[7] + 10, 179, 3, 0);
                                }
                            }
                            else
                            {
                                renderer.draw(entity[2] + entity[6] - 12 + shakeX, entity[3] + entity[7] + 10 + shakeY, 179, 3, 0);
                            }

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] - actor[0];

                                if (actor[4] > 0 && dx > -90 && dx < 90 && !levelComplete)
                                {
                                    keyFlag = (byte) entity[4];

                                    // Within 90 units, entity[4] is copied into keyFlag. It is
                                    // stored as a byte, so values outside -128..127 wrap.
                                    if (entity[6] < 5)
                                    {
                                        if (entity[6] == 4)
                                        {
                                            animIndex = 0;
                                        }

                                        frameRate = 1;
                                        entity[6]++;
                                        entity[7]++;
                                    }
                                    else if (entity[11] <= 30)
                                    {
                                        if (entity[11] == 19)
                                        {
                                            frameRate = 0;
                                        }

                                        entity[11]++;
                                    }
                                }
                            }

                            break;
                        }

                        case 25:
                        {
                            if (entity[11] >= 20)
                            {
                                break;
                            }

                            int wobble = entity[11] % 10;

                            if (wobble > 5)
                            {
                                wobble = 10 - wobble;
                            }

                            wobble -= 5;
                            int shakeX = wobble * 2 + 10;
                            int shakeY = wobble * 3;

                            if (entity[11] == 0)
                            {
                                if (entity[6] > -40)
                                {
                                    frameRate = 1;
                                    renderer.draw(entity[2] + entity[6] - 12, entity[3] + entity[7] + 10, 175, 3, 0);
                                }
                            }
                            else
                            {
                                renderer.draw(entity[2] + entity[6] - 12 + shakeX, entity[3] + entity[7] + 10 + shakeY, 175, 3, 0);
                            }

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] - actor[0];
                                int dy = entity[3] - actor[1];
                                boolean triggers = true;

                                // On level 2, the object at x 1720 does not trigger for an actor
                                // to its left who is less than 60 units above it.
                                if (levelNumber == 2 && entity[2] == 1720 && dx > 0 && dy > -60)
                                {
                                    triggers = false;
                                }

                                if (actor[4] > 0 && dx > -90 && dx < 90 && !levelComplete && triggers)
                                {
                                    keyFlag = (byte) entity[4];

                                    if (entity[6] < 5)
                                    {
                                        if (entity[6] == 4)
                                        {
                                            animIndex = 0;
                                        }

                                        frameRate = 1;
                                        entity[6]++;
                                        entity[7]++;
                                    }
                                    else if (entity[11] <= 30)
                                    {
                                        if (entity[11] == 19)
                                        {
                                            frameRate = 0;
                                        }

                                        entity[11]++;
                                    }
                                }
                            }

                            break;
                        }

                        case 26:
                        {
                            if (entity[11] == 0)
                            {
                                if (entity[10] == 0)
                                {
                                    if (entity[6] > entity[2])
                                    {
                                        entity[6]--;
                                        entity[7]++;
                                    }
                                    else if (entity[6] == entity[2])
                                    {
                                        entity[4]++;

                                        if (entity[4] == 10)
                                        {
                                            entity[4] = 0;
                                            entity[10] = 1;
                                        }
                                    }
                                }
                                else if (entity[6] < entity[2] + 50)
                                {
                                    entity[6]++;
                                    entity[7]--;
                                }
                                else
                                {
                                    entity[10] = 0;
                                }
                            }

                            renderer.draw(entity[6], entity[7], 165, 3, 4);

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[6] - actor[0];
                                int dy = entity[7] - actor[1];

                                if (entity[6] >= actor[0] || entity[11] != 0)
                                {
                                    if (dx > -40 && dx < 40 && dy > -60 && dy < -30)
                                    {
                                        entity[11]++;
                                        int armX = 16;
                                        int armY = 32;
                                        int handX = 40;
                                        int handY = 46;
                                        int flip = 4;

                                        // flip is always 4 here, so offsets are mirrored for this
                                        // left-facing copy of type 19.
                                        if (flip == 4)
                                        {
                                            armX = -armX;
                                            handX = -handX;
                                        }

                                        actor[4] = 0;

                                        switch (entity[11])
                                        {
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                                bossActive = 0;
                                                renderer.draw(entity[6] + armX - 11, armY + entity[7], 167, 3, flip);
                                                renderer.draw(entity[6] + handX - 11, handY + entity[7], 168, 3, flip);
                                                break;

                                            case 7:
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                                bossActive = 0;
                                                renderer.draw(entity[6] + armX - 5, Math.abs(armX) + entity[7] + 7, 168, 3,
                                                              flip);
                                                break;

                                            case 13:
                                            case 14:
                                            case 15:
                                            case 16:
                                            case 17:
                                                bossActive = 0;
                                                break;

                                            default:
                                                bossActive = 1;
                                                actor[1] = groundRow * 8 - 8 + 1;
                                                break;
                                        }
                                    }
                                    else
                                    {
                                        entity[11] = 0;
                                    }
                                }
                            }

                            break;
                        }

                        case 27:
                        {
                            // On level 2, the object at x 1216 stays hidden until entity 56 (a
                            // type 24/25 object) reaches 20.
                            if (levelNumber == 2 && entities[56][11] < 20 && entity[2] == 1216)
                            {
                                break;
                            }

                            switch (entity[9])
                            {
                                case 0:
                                    renderer.draw(entity[2] + entity[6], entity[3], 191, 3, 0);

                                    if (++entity[4] >= 12)
                                    {
                                        entity[4] = 0;
                                    }

                                    if (entity[8] == 0)
                                    {
                                        if (entity[6] < 0)
                                        {
                                            entity[8] = 1;
                                        }
                                    }
                                    else if (entity[6] > entity[5])
                                    {
                                        entity[8] = 0;
                                    }

                                    // The offset and speed are zeroed every tick, so this object
                                    // never moves.
                                    entity[7] = 0;
                                    entity[6] = 0;

                                    for (int k = 0; k < actors.length; k++)
                                    {
                                        int[] actor = actors[k];
                                        int dx = entity[2] + entity[6] - actor[0];
                                        int dy = entity[3] + 0 - actor[1];

                                        if (actor[4] > 0 && dx > -16 && dx < 16 && dy >= -16 && dy <= 16
                                                && dy >= -16 && actor[3] > 0)
                                        {
                                            hit = true;
                                            dirty = false;
                                            actor[11] |= 64;
                                        }
                                    }

                                    if (hit)
                                    {
                                        entity[4] = 0;
                                        entity[9] = 1;
                                    }

                                    break behaviour;

                                case 1:
                                    if (hit)
                                    {
                                        entity[4] = 0;
                                    }

                                    if (entity[4] < 75)
                                    {
                                        renderer.draw(entity[2] + entity[6], entity[3] + 4, 84 + (tick >> 1 & 3), 2, 0);
                                    }

                                    break;

                                case 2:
                                    break;

                                default:
                                    break behaviour;
                            }

                            renderer.draw(entity[2] + entity[6], entity[3], 192, 3, 0);
                            entity[4]++;

                            if (entity[9] == 1 && entity[4] == 10 || entity[9] == 2 && entity[4] == 8)
                            {
                                entity[4] = 0;
                                entity[9]--;
                            }

                            entity[7] = entity[7] * 15 >> 4;
                            entity[6] += entity[7] + 128 >> 8;

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] + entity[6] - actor[0];
                                int dy = entity[3] + 5 - actor[1];

                                if (actor[4] > 0 && dx > -16 && dx < 16 && dy > 4 && dy < 16 && actor[3] > 0)
                                {
                                    entity[4] = 0;
                                    entity[9] = 2;
                                    actor[11] |= 64;
                                }
                            }

                            break;
                        }

                        case 28:
                        {
                            if (entity[5] == 1 && entity[4] == 0)
                            {
                                renderer.draw(entity[2], entity[3] - 5, 194, 3, 0);
                                renderer.draw(entity[2], entity[3], 193, 3, 0);
                                break;
                            }

                            // While active, entity[11] rises by 2 a tick.
                            if (entity[4] != 0)
                            {
                                if (entity[4] == 0)
                                {
                                    entity[11]++;
                                }
                                else
                                {
                                    entity[11] += 2;
                                }
                            }

                            int bob = entity[11] % 20;

                            if (bob > 10)
                            {
                                bob = 20 - bob;
                            }

                            bob -= 10;
                            int frame;

                            if (entity[11] < 10 && entity[4] != 0)
                            {
                                frame = 180;
                            }
                            else
                            {
                                frame = 193;
                            }

                            int flip = 0;

                            if (entity[4] != 0)
                            {
                                bob -= 15;

                                for (int k = 0; k < 3; k++)
                                {
                                    // nextInt() % 20 is in -19..19, so sparkX is in -21..17 and
                                    // sparkY in -11..27.
                                    int sparkX = random.nextInt() % 20 - 2;
                                    int sparkY = random.nextInt() % 20 + 8;

                                    if (entity[11] % 2 == 0)
                                    {
                                        renderer.draw(entity[2] + sparkX, entity[3] - 10 + sparkY, 206 + entity[11] % 3, 7, 0);
                                    }
                                }

                                renderer.draw(entity[2], entity[3] + bob + 16, 194, 3, 0);
                                renderer.draw(entity[2], entity[3], frame, 3, flip);
                            }
                            else
                            {
                                renderer.draw(entity[2], entity[3], 164, 3, 0);
                            }

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] - actor[0];
                                int dy = entity[3] - actor[1];

                                if (actor[4] > 0 && dx > -20 && dx < 20 && dy >= -26 && dy <= 6)
                                {
                                    if (levelNumber == 0 && actors[0][0] < 700)
                                    {
                                        canvas.pulseIndex = 5;
                                        canvas.pulseState = 1;
                                    }

                                    // The state is saved once per contact. entity[4] stays 1 until
                                    // every actor leaves, and then the next contact saves again.
                                    if (entity[4] == 0)
                                    {
                                        saveState(entity[2], entity[3]);
                                        clearState();
                                        entity[4] = 1;
                                        entity[5] = 1;
                                    }

                                    // actionTimer is raised to at least 100 while touched.
                                    if (actionTimer < 100)
                                    {
                                        actionTimer = 100;
                                    }
                                }
                                else
                                {
                                    // On level 0, hint 5 is marked done whenever an actor is
                                    // outside the box.
                                    if (levelNumber == 0)
                                    {
                                        canvas.hintDone[5] = 1;
                                    }

                                    entity[4] = 0;
                                }
                            }

                            break;
                        }

                        default:
                            break;
                    }
                }

                cell++;
            }

            // Skip the columns outside the visible range. For example, mapCols 40 and 5 visible
            // columns add 35.
            cell += mapCols - (endCol - startCol + 1);
        }

        // The returned object only records this call's tick and pass. Nothing in this method reads
        // it back.
        return new Object()
        {
            public int savedTick;
            public int savedPass;

            {
                savedTick = tick;
                savedPass = pass;
            }
        };
    }
}
