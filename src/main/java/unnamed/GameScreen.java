/*
 * Runs an endless lane-crossing game: the world is a stack of one-cell rows (road, grass, water)
 * that addRow paints into a wrapping background image, while it adds each row's live sprites
 * (lane, obstacles, coins) to rootLayer. scrollWorld shifts rootLayer and the background up by a
 * fixed-point speed and calls advanceRow, which picks the next lane type from run-length rules,
 * whenever the generated rows no longer reach the bottom of the screen. Outside demo mode a frog
 * hops one cell per key press, driven by two Animators, one per axis. When a hop ends,
 * checkCollision decides from the row under the frog whether it rides a log, drowns or just lands,
 * and onUpdate clamps the frog to the screen, stops it at obstacles and handles cars and coins.
 * Sprites are told apart by the tag in timers[2] (4 frog, 5 obstacle, 7 car, 9 coin, 14 title),
 * and the field state moves from 1 (before the first move) to 2 (moving), 3 (round over), 4 (title
 * shown) and 5 (game-over menu).
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ArcadeGame {
    /**
     * Grows by one for each new deepest row in updateMaxY and by five per coin; resetGame and
     * resetScore set it back to zero.
     */
    private int score;
    /**
     * When true, resetGame builds neither frog, HUD nor score display, and updateGame only scrolls
     * the world.
     */
    public static boolean demoMode = true;

    // *** theme MUSIC ***
    private static int themeId = -1;
    private static int musicId = -1;
    private static int sfxId = -1;
    private static int pauseId = -1;

    /**
     * Side of one grid cell in pixels, fixed once in the static block from gridSize.
     */
    public static int cellSize;
    /**
     * Fixed-point speed of a hop, a quarter of scrollUnit; it is 4.5 times scrollSpeed (18 / 4),
     * so a hopping frog outruns the scrolling world.
     */
    private static int hopDistance;

    // how many rows of one lane type may follow each other
    private static int maxRunB = 3;
    /**
     * Run-length bounds for advanceRow: the A pair limits road runs (type 1), the B pair grass
     * runs (type 2) and the C pair water runs (type 3). maxRunB sits just above.
     */
    private static int maxRunA = 6;
    private static int maxRunC = 6;
    private static int minRunA = 2;
    private static int minRunB = 1;
    private static int minRunC = 1;

    /**
     * Two spare columns beyond what fills the width, so rows still cover the screen when centred
     * with a part cell on each side.
     */
    private static int columnCount;
    private static int rowCount;
    /**
     * Left edge of the centred lane grid; the LEFT and RIGHT snapping in keyPressed measures
     * columns from here.
     */
    private static int laneStartX;
    // sprite flag set while the frog is in the middle of a hop
    private static int hopFlag = 512;
    public static int bestScore = 0;

    // *** EXTERNAL GRAPHICS ***
    private Animation roadTile;
    private Animation grassTile;
    private Animation waterSprite;
    private Animation restSprite;
    private Animation jumpSprite;
    private Animation deathSprite;
    private Animation squashedSprite;
    /**
     * Seven thin strips, one sixth of a cell tall; addRow picks one by the pair of lane types that
     * meet (previous and new row).
     */
    private Animation[] edgeSprites;
    private Animation[] obstacleSprites;
    /**
     * Three log images two, three and four cells wide.
     */
    public Animation[] logSprites;
    /**
     * Six car images; each gets a collision box narrower and lower than its picture in initGame.
     */
    public Animation[] roadSprites;
    /**
     * Four coin animations; the chosen index is stored in the coin's extra slot 0 and later picks
     * the matching entry of flowerSprites for the pickup burst.
     */
    public Animation[] coinSprites;
    private Animation[] flowerSprites;
    private Animation dropletSprite;
    private Animation splatSprite;
    private Animation hitSprite;
    private Animation hitMarkSprite;
    private Animation blossomSprite;
    private Animation titleSprite;
    private Animation scoreSprite;
    private Animation gameOverSprite;
    private Animation digitSprite;

    // *** THE GAME DATA ***
    Group rootLayer;
    /**
     * Three arrow icons around the frog's start spot, hidden by the first hop.
     */
    private Group hudLayer;
    /**
     * Stays null in demo mode, so every frog access sits behind a demoMode or state check.
     */
    private Sprite frog;
    private Group menuLayer;
    private NumberSprite scoreDisplay;
    private Sprite scoreFrame;
    /**
     * Filled red rectangle behind the digits; placeScore sizes it from the number display's
     * bounds.
     */
    private RectSprite scoreBox;
    /**
     * Horizontal mover, animator id 15; onCollide uses that id to tell which axis finished.
     */
    private Animator frogMover;
    /**
     * Vertical mover, animator id 16.
     */
    private Animator verticalMover;

    /**
     * Also the world Y at which addRow places the next row; every addRow adds cellSize to it.
     */
    private int scrollY;    // the 'position' of the game world
    /**
     * Type of the most recently added row, 0 before the first one; addRow reads it as the previous
     * type before overwriting it.
     */
    private short laneType;
    /**
     * Length of the current run of one lane type, counting the row that started the run as 1. Only
     * advanceRow changes it, so the eight seeded rows leave it at 0.
     */
    private int stepCount;
    /**
     * Fixed-point pixels the world scrolls per updateGame call, one eighteenth of scrollUnit.
     */
    private static int scrollSpeed;
    /**
     * Fixed-point total scroll so far; fractions add up across calls until a whole pixel is due.
     */
    private int timeAccum;
    /**
     * Whole pixels of timeAccum already applied to rootLayer and the background.
     */
    private int lastTimeMark;
    /**
     * Row type under the frog at its last landing (0 when no row matched). Water (3) turns off
     * column snapping for sideways hops.
     */
    private int lastHitType;
    /**
     * Deepest frog Y reached; each new maximum scores one point.
     */
    private int maxY;

    // *** THE VIEWPORT ***
    private Image backBuffer;
    /**
     * Wrapping image that holds the painted rows; scrollWorld moves its scrollY in step with
     * rootLayer.
     */
    private ScrollingBackground gameView;

    /**
     * Floor for currentHeight as it shrinks.
     */
    private static int minHeight;
    private static int startHeight;
    private static int heightStep;
    private static int heightDelta;
    /**
     * Starts one heightStep below startHeight and loses heightDelta per difficulty step, down to
     * minHeight. With cellSize 32: starts at 64 and falls by 8 per step to 32.
     */
    private int currentHeight;
    private static int startWidth;
    private static int maxWidth;
    private static int widthStep;
    private static int widthDelta;
    /**
     * Starts at startWidth and gains widthDelta per difficulty step; capped at maxWidth -
     * widthStep so getJitteredWidth stays below maxWidth.
     */
    private int currentWidth;
    private static int minLeft;
    private static int maxLeft;
    public static int leftRange;
    private static int leftStep;
    /**
     * Starts at the midpoint minLeft + leftRange and rises by leftStep per difficulty step up to
     * maxLeft, which takes about twelve steps.
     */
    public int currentLeft;
    private static int minTop;
    private static int maxTop;
    public static int topRange;
    private static int topStep;
    /**
     * Same scheme as currentLeft, between minTop and maxTop.
     */
    public int currentTop;

    /**
     * Set once the frog passes a third of the screen height; until then play does not scroll the
     * world. Only resetGame clears it.
     */
    private boolean halfwayReached;
    /**
     * Frog Y at the last difficulty step; the next step needs gridSize * 12 more pixels of depth.
     */
    private int lastDifficultyY;
    /**
     * How many flowers the row being built gets; set per row in addRow.
     */
    private int flowerCount;
    private boolean paused = false;
    private long moveDelayMs = 350L;
    /**
     * One entry per column for the row being built: 0 free, 5 obstacle, 9 coin, 17 flower. It is
     * allocated once and cleared at the start of each addRow.
     */
    private int[] occupiedCells;
    /**
     * Remainder of the frame number mod 3 at the last bubble; onTick spawns the next bubble on a
     * frame with the same remainder.
     */
    private int bubbleFrame;
    /**
     * Bubbles made during the current drowning, capped at two by spawnBubble.
     */
    private int bubblesSpawned;

    static {
        // Every static value below derives from cellSize and the canvas size, so this block must
        // stay first.
        cellSize = 0;
        // gridSize 8 maps to 12 directly; every other size falls through to the formula below. For
        // example gridSize 24 gives 24 + 8 = 32, and 12 gives 16.
        switch (gridSize) {
            case 8:
                cellSize = 12;
                break;
            default:
                break;
        }
        if (cellSize == 0) {
            cellSize = gridSize + gridSize / 3;
        }

        // the number of columns and rows required to cover the viewport
        columnCount = MovieCanvas.gameWidth / cellSize + 2;
        rowCount = MovieCanvas.gameHeight / cellSize + 2;

        // Both are fixed-point fractions of scrollUnit: a hop moves at a quarter of it and the
        // world at an eighteenth.
        hopDistance = GameEngine.fixedDiv(MovieCanvas.scrollUnit, GameEngine.fixedOne << 2);
        scrollSpeed = GameEngine.fixedDiv(MovieCanvas.scrollUnit, GameEngine.fixedOne * 18);

        // Centres the grid on the screen. Example: gameWidth 240, 9 columns of 32 give 120 - 144 =
        // -24; with an odd count it shifts half a cell to -8.
        laneStartX = MovieCanvas.gameWidth / 2 - columnCount * cellSize / 2;
        if (columnCount % 2 == 1) {
            laneStartX += cellSize / 2;
        }

        // difficulty adjustment
        minHeight = cellSize;
        startHeight = cellSize << 2;
        heightStep = cellSize << 1;
        heightDelta = cellSize / 4;

        startWidth = cellSize << 1;
        maxWidth = cellSize * 10;
        widthStep = cellSize << 1;
        widthDelta = cellSize / 4;

        // Dividing by 12 gives the smaller value, so minLeft is below maxLeft. leftRange is half
        // their gap and leftStep a twelfth of that, so climbing from the midpoint to maxLeft takes
        // about twelve steps.
        minLeft = GameEngine.fixedDiv(MovieCanvas.scrollUnit, GameEngine.fixedOne * 12);
        maxLeft = GameEngine.fixedDiv(MovieCanvas.scrollUnit, GameEngine.fixedOne * 6);
        leftRange = (maxLeft - minLeft) / 2;
        leftStep = leftRange / 12;

        // Same layout as the left values, but the lower bound is an eighteenth of scrollUnit, so
        // the top range is wider.
        minTop = GameEngine.fixedDiv(MovieCanvas.scrollUnit, GameEngine.fixedOne * 18);
        maxTop = GameEngine.fixedDiv(MovieCanvas.scrollUnit, GameEngine.fixedOne * 6);
        topRange = (maxTop - minTop) / 2;
        topStep = topRange / 12;
    }

    // random unpredictability
    public final int getJitteredHeight() {
        return currentHeight + GameEngine.randomInt(heightStep);
    }

    /**
     * The base value plus a random extra below widthStep. updateGame() caps the base at maxWidth -
     * widthStep, leaving room for this extra.
     */
    public final int getJitteredWidth() {
        // Example with cellSize 32: the base caps at 320 - 64 = 256, so results stay between 256
        // and 319 once the cap is reached.
        return currentWidth + GameEngine.randomInt(widthStep);
    }

    // *** MAIN CODE ***
    public GameScreen(MovieCanvas movieCanvas) {
        super(movieCanvas);
    }

    /**
     * Rebuilds a round from scratch: it resets counters and difficulty, creates the world layer
     * and background and, in play mode, the frog, its movers, the HUD and the score. It then seeds
     * eight rows and fills the screen. The previous round's objects are released only when
     * menuLayer exists, which showTitleScreen creates.
     */
    private final void resetGame() {
        if (menuLayer != null) {
            menuLayer.release();
            rootLayer.release();
            scoreDisplay.release();
            scoreFrame.release();
            gameView.release();
            hudLayer.release();
        }

        // laneType must be 0 here so the first seeded row gets no edge towards a previous row.
        laneType = 0;
        scrollY = 0;
        stepCount = 0;
        timeAccum = 0;
        lastTimeMark = 0;
        maxY = 0;
        score = 0;
        lastHitType = 0;
        halfwayReached = false;
        lastDifficultyY = 0;
        // Difficulty restarts at its easiest values; currentLeft and currentTop begin halfway
        // between their bounds.
        currentHeight = startHeight - heightStep;
        currentWidth = startWidth;
        currentLeft = minLeft + leftRange;
        currentTop = minTop + topRange;

        // generate the game world
        rootLayer = new Group();
        // rootLayer holds every world sprite; scrollWorld moves it, so its children scroll
        // together.
        add(rootLayer);

        gameView = new ScrollingBackground(backBuffer);
        gameView.setY(0);
        gameView.setX(0);
        // The background goes in at index 0 of the screen, ahead of rootLayer, which was added
        // before it.
        addAt(gameView, 0);

        // place the frog
        if (!demoMode) {
            frog = new Sprite(restSprite);
            // The frog starts horizontally centred on world row 0.
            frog.position[0] = MovieCanvas.gameWidth / 2;
            frog.setY(0);
            // Depth 500 places the frog above obstacles and coins (490); a car hit lowers it to
            // 450.
            frog.depth = 500;
            // The frog's listener must be this screen, since onTick, onCollide, onUpdate and
            // onDetached handle it here.
            frog.listener = this;
            // The tag 4 marks this sprite as the frog. onTick, onCollide,
            // onUpdate and onDetached all dispatch on it.
            frog.timers[2] = 4;
            rootLayer.add(frog);

            // Two animators drive the frog. Id 15 (frogMover) carries the horizontal motion and id
            // 16 (verticalMover) the vertical motion. onCollide tells them apart by this id.
            frogMover = new Animator(frog, 15);
            frogMover.setParam(10220222, 0);
            frogMover.setParam(4, 9);
            frog.setExtraBehavior(frogMover);

            verticalMover = new Animator(frog, 16);
            verticalMover.setParam(10220222, 0);
            verticalMover.setParam(4, 9);
            frog.setBehavior(verticalMover);

            // One arrow icon to the left, one to the right and one below the frog's spot, anchored
            // at the frog's position; every hop hides the layer.
            hudLayer = new Group();
            Sprite arrow = new Sprite(app.arrowIcons[1]);
            arrow.setRight(0 - cellSize / 2);
            hudLayer.add(arrow);
            arrow = new Sprite(app.arrowIcons[3]);
            arrow.setX(cellSize / 2);
            hudLayer.add(arrow);
            arrow = new Sprite(app.arrowIcons[2]);
            arrow.setY(cellSize / 2);
            hudLayer.add(arrow);
            hudLayer.setAnchor(MovieCanvas.defaultAnchor);
            hudLayer.position[0] = frog.position[0];
            hudLayer.position[1] = frog.position[1];
            add(hudLayer);

            // State 1 waits for the first key: LEFT, RIGHT or DOWN switch to 2 and move, while UP
            // needs state 2 and so does nothing yet.
            state = 1;

            // frame behind the score
            scoreBox = new RectSprite(0, 0, 0, 0);
            scoreFrame = new Sprite(new Animation(scoreBox));
            scoreBox.filled = true;
            scoreBox.setColor(new int[]{215, 0, 15});
            add(scoreFrame);

            // Five digit places, with leading zeros left blank.
            scoreDisplay = new NumberSprite(5, digitSprite);
            scoreDisplay.setExtraSpacing(0 - gridSize / 6);
            scoreDisplay.blankLeadingZeros = 1;
            scoreDisplay.cachedBounds = null;
            add(scoreDisplay);

            // Sizes the score frame to the number display. It must run after scoreDisplay and
            // scoreBox both exist.
            placeScore();
        }

        // seed the lane types
        addRow((short) 2);
        addRow((short) 2);
        addRow((short) 1);
        addRow((short) 1);
        addRow((short) 2);
        addRow((short) 2);
        addRow((short) 3);
        addRow((short) 3);

        // draw initial rows
        while (scrollY < MovieCanvas.gameHeight) {
            advanceRow();
        }
    }

    /**
     * Returns how many pixels of the game world are above the top edge of the screen
     */
    public final int getScrollOffset() {
        // scrollWorld only lowers rootLayer's Y, so the negation is zero or positive.
        return 0 - rootLayer.position[1];
    }

    /**
     * World Y of the screen's bottom edge; scrollWorld adds a row while scrollY is still above it.
     */
    private int getBottomLimit() {
        return getScrollOffset() + MovieCanvas.gameHeight;
    }

    /**
     * Picks the next lane type from the current type and run length, then adds that row. Road runs
     * last 2 to 6 rows and then grass follows. Grass runs last 1 to 3 rows, after which water
     * comes with a one-in-three chance and road otherwise. Water runs last 1 to 6 rows and then
     * grass follows. So road and water never touch directly in generated rows.
     */
    private final void advanceRow() {
        int nextLane;
        if (laneType != 0) {
            GameEngine.randomInt(2);
            switch (laneType) {
                case 1:
                    // Example road run: the switch row sets stepCount 1, the next is forced (1 <
                    // 2), rows 3 to 6 continue on a coin toss, and at 6 the switch to grass is
                    // forced.
                    if (stepCount < minRunA) {
                        ++stepCount;
                        nextLane = 1;
                    } else if (stepCount == maxRunA) {
                        stepCount = 1;
                        nextLane = 2;
                    } else if (GameEngine.randomInt(2) == 0) {
                        ++stepCount;
                        nextLane = 1;
                    } else {
                        stepCount = 1;
                        nextLane = 2;
                    }
                    break;
                case 2:
                    // Grass continues only with chance one in three per row, and at most up to
                    // maxRunB rows.
                    if (stepCount < minRunB) {
                        ++stepCount;
                        nextLane = 2;
                    } else if (stepCount == maxRunB) {
                        stepCount = 1;
                        nextLane = GameEngine.randomInt(3) == 0 ? 3 : 1;
                    } else if (GameEngine.randomInt(3) == 0) {
                        ++stepCount;
                        nextLane = 2;
                    } else {
                        stepCount = 1;
                        nextLane = GameEngine.randomInt(3) == 0 ? 3 : 1;
                    }
                    break;
                case 3:
                    // Water behaves like road, but minRunC 1 means even a single water row may end
                    // the run.
                    if (stepCount < minRunC) {
                        ++stepCount;
                        nextLane = 3;
                    } else if (stepCount == maxRunC) {
                        stepCount = 1;
                        nextLane = 2;
                    } else if (GameEngine.randomInt(2) == 0) {
                        ++stepCount;
                        nextLane = 3;
                    } else {
                        stepCount = 1;
                        nextLane = 2;
                    }
                    break;
                default:
                    // Only reached for a lane type outside 1 to 3; such a row falls back to grass.
                    nextLane = 2;
                    break;
            }
        } else {
            // the starting rows before the traffic
            nextLane = 2;
        }
        addRow((short) nextLane);
    }

    // lane types: 1 road, 2 grass, 3 water
    private final void addRow(short laneType) {
        int x;
        TiledSprite lane = null, edge = null;

        // The array is allocated once and reused, so it must be cleared for each row.
        if (occupiedCells == null) {
            occupiedCells = new int[columnCount];
        }
        for (int i = 0; i < columnCount; ++i) {
            occupiedCells[i] = 0;
        }

        // Default for rows without items: 0 to 5 flowers. Grass rows that get items overwrite it
        // below.
        flowerCount = GameEngine.randomInt(6);

        switch (laneType) {
            case 1:
                // A road gets edge strip 2 when it follows grass and strip 0 otherwise, for
                // example after another road.
                lane = new TruckLane(columnCount, 1, roadTile, this);
                if (this.laneType == 2) {
                    edge = new TiledSprite(columnCount, 1, edgeSprites[2], this);
                    break;
                }
                edge = new TiledSprite(columnCount, 1, edgeSprites[0], this);
                break;
            case 2:
                lane = new TiledSprite(columnCount, 1, grassTile, this);
                // edge towards the previous lane
                if (this.laneType == 1) {
                    edge = new TiledSprite(columnCount, 1, edgeSprites[1], this);
                } else if (this.laneType == 3) {
                    edge = new TiledSprite(columnCount, 1, edgeSprites[4], this);
                }

                // Rows in the top half of the first screen get no items, so the start area stays
                // clear. With height 320, rows at Y below 160 stay bare.
                if (scrollY >= MovieCanvas.gameHeight / 2) {
                    // add obstacles
                    final int obstacleCount = GameEngine.randomInt(5);
                    for (int i = 0; i < obstacleCount; ++i) {
                        x = GameEngine.randomInt(columnCount);
                        while (occupiedCells[x] > 0) {
                            ++x;
                            if (x == columnCount) {
                                x = 0;
                            }
                        }
                        occupiedCells[x] = 5;
                    }

                    // build the items
                    x = MovieCanvas.gameWidth / 2 - columnCount * cellSize / 2;
                    for (int xx = 0; xx < columnCount; ++xx) {
                        if (occupiedCells[xx] == 5) {
                            final Sprite obstacle = new Vehicle(obstacleSprites[GameEngine.randomInt(3)], this);
                            obstacle.setY(scrollY);
                            if (columnCount % 2 == 0) {
                                obstacle.position[0] = x;
                            } else {
                                obstacle.setX(x);
                            }
                            obstacle.depth = 490;
                            // The tag 5 marks blocking obstacles for the frog movement checks in
                            // onUpdate.
                            obstacle.timers[2] = 5;
                            rootLayer.add(obstacle);
                        }
                        x += cellSize;
                    }

                    // add coins
                    final int coinCount = GameEngine.randomInt(3);
                    for (int i = 0; i < coinCount; ++i) {
                        x = GameEngine.randomInt(columnCount);
                        while (occupiedCells[x] > 0) {
                            ++x;
                            if (x == columnCount) {
                                x = 0;
                            }
                        }
                        occupiedCells[x] = 9;
                    }

                    // build the items
                    x = MovieCanvas.gameWidth / 2 - columnCount * cellSize / 2;
                    for (int xx = 0; xx < columnCount; ++xx) {
                        if (occupiedCells[xx] == 9) {
                            final int coinIndex = GameEngine.randomInt(coinSprites.length);
                            final Sprite coin = new Vehicle(coinSprites[coinIndex], this);
                            // The coin index is kept in extra slot 0. coinSprites and
                            // flowerSprites both have four entries, so onUpdate can reuse it to
                            // pick the burst animation.
                            coin.setExtra(0, coinIndex);
                            coin.setY(scrollY);
                            if (columnCount % 2 == 0) {
                                coin.position[0] = x;
                            } else {
                                coin.setX(x);
                            }
                            coin.depth = 490;
                            // The tag 9 routes the coin's movement to the pickup check in
                            // onUpdate. The coin needs a listener for that.
                            coin.timers[2] = 9;
                            coin.listener = this;
                            rootLayer.add(coin);
                        }
                        x += cellSize;
                    }

                    // More obstacles leave fewer flowers: 3 obstacles give 2 flowers.
                    flowerCount = 5 - obstacleCount;
                }
                break;
            case 3:
                // Water gets an edge strip only after grass; advanceRow never puts water after
                // road.
                if (this.laneType == 2) {
                    edge = new TiledSprite(columnCount, 1, edgeSprites[3], this);
                }
                lane = new CarLane(columnCount, 1, waterSprite, this);
                break;
            default:
                break;
        }
        // The lane is tagged with its type and painted into the background, then hidden. It stays
        // in rootLayer so checkCollision can find the row under the frog.
        lane.position[1] = scrollY;
        lane.timers[2] = laneType;
        rootLayer.add(lane);
        gameView.drawTile(lane);
        lane.hide();

        // Road and grass rows get no edge when the previous type matches, hence the null check.
        if (edge != null) {
            edge.position[1] = scrollY;
            gameView.drawTile(edge);
        }

        // borders between road and grass
        if (laneType == 1 && this.laneType == 2) {
            final TiledSprite border = new TiledSprite(columnCount, 1, edgeSprites[5], this);
            border.setY(scrollY + border.getBounds()[3]);
            gameView.drawTile(border);
        } else if (laneType == 2 && this.laneType == 1) {
            final TiledSprite border = new TiledSprite(columnCount, 1, edgeSprites[6], this);
            border.setBottom(scrollY);
            gameView.drawTile(border);
        }

        // add flowers
        if (laneType == 2) {
            // Flowers use the same probing and only take cells that obstacles and coins left free.
            for (int i = 0; i < flowerCount; ++i) {
                x = GameEngine.randomInt(columnCount);
                while (occupiedCells[x] > 0) {
                    ++x;
                    if (x == columnCount) {
                        x = 0;
                    }
                }
                occupiedCells[x] = 17;
            }

            // build the items
            x = MovieCanvas.gameWidth / 2 - columnCount * cellSize / 2;
            for (int xx = 0; xx < columnCount; ++xx) {
                if (occupiedCells[xx] == 17) {
                    final Sprite flower = new Sprite(blossomSprite);
                    blossomSprite.setFrame(GameEngine.randomInt(3));  // select a color

                    flower.setY(scrollY);
                    if (columnCount % 2 == 0) {
                        flower.position[0] = x;
                    } else {
                        flower.setX(x);
                    }

                    gameView.drawTile(flower);
                    System.out.println("Rendering flower at " + flower.position[0] + "," + flower.position[1]);
                }
                x += cellSize;
            }
        }

        // advance the pointer
        scrollY += cellSize;
        this.laneType = laneType;
    }

    /**
     * Cuts the title, score and game-over pictures and the digit strip from titles.png, measured
     * in gridSize units. If loading fails, the stack trace is printed and img stays null.
     */
    private final void loadSprites() {
        Image img = null;
        try {
            img = GameEngine.createImage(ResourceManager.checkResource("titles.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final int unitOffset, unitSize;
        switch (gridSize) {
            case 8:
            case 12:
            case 24:
            case 48:
            case 96:
                unitSize = gridSize;
                unitOffset = gridSize;
                break;

            default:
                unitSize = cellSize;
                unitOffset = cellSize;
        }

        // the logo
        titleSprite = new Animation(img, 0, 0,
                gridSize * 6, gridSize * 6, 1);

        scoreSprite = new Animation(img, gridSize * 9, 0,
                gridSize * 3, gridSize * 3, 1);

        gameOverSprite = new Animation(img, gridSize * 6, 0,
                gridSize * 3, gridSize * 3, 1);

        // digits for the score display
        digitSprite = new Animation(img, gridSize * 6, gridSize * 3, gridSize, gridSize + gridSize / 2, 10, 15, 6);
    }

    /**
     * Adds delta to the score and copies it into the display. Mode 2 wraps the value and other
     * modes clamp it. Example with maxValue 1000: a score of 1003 shows 3 in mode 2 and 999
     * otherwise. Negative values show 0.
     */
    private void addScore(int delta) {
        score += delta;

        NumberSprite np = scoreDisplay;
        if (np.displayMode == 2) {
            // wrap around
            np.value = score % np.maxValue;
        } else {
            np.value = score;
            if (np.value >= np.maxValue) {
                np.value = np.maxValue - 1;
            }
        }
        if (np.value < 0) {
            np.value = 0;
        }
        // Clearing the cached bounds lets getBounds measure the new digits before placeScore
        // refits the frame.
        np.cachedBounds = null;
        placeScore();
    }

    /**
     * Places the number gridSize / 3 from the top, right-aligned gridSize / 2 from the right edge,
     * then grows the red box by hp on every side. Example: gridSize 24 gives hp 4; gridSize 4
     * gives 0, which is raised to 1.
     */
    private void placeScore() {
        scoreDisplay.setY(gridSize / 3);
        scoreDisplay.setRight(MovieCanvas.gameWidth - gridSize / 2);
        int hp;
        if ((hp = gridSize / 6) <= 0) {
            hp = 1;
        }
        scoreBox.bounds[0] = scoreDisplay.getBounds()[0] - hp;
        scoreBox.bounds[1] = scoreDisplay.getBounds()[1] - hp;
        // Width and height gain 2 * hp because the box also moved left and up by hp.
        scoreBox.bounds[2] = scoreDisplay.getBounds()[2] + (hp << 1);
        scoreBox.bounds[3] = scoreDisplay.getBounds()[3] + (hp << 1);
    }

    // *** INHERITED INTERFACE **

    /**
     * Starts the demo world behind the menu.
     */
    public final void onTick() {
        // initGame reloads every image and rebuilds the world through resetGame.
        initGame();
    }

    public final void initLayout() {
    }

    public final boolean isFinished() {
        // Becomes true through the game-over keys in keyPressed and through onDetached for tags 6
        // and 15.
        return app.promptPending;
    }

    public final void onFrame() {
    }

    /**
     * An interruption during play brings up the quit prompt.
     */
    public final void onPause() {
        // States 1 and 2 are the ones with a live frog; other states ignore the interruption.
        if (state == 1 || state == 2) {
            showQuitMenu();
        }
    }

    public final void onResume() {
        // playTheme stays silent while state is ST_IN_MENU.
        playTheme();
    }

    public final void loadState(DataInputStream dataInputStream) throws IOException {
        // Nothing is read; the stream is only closed.
        dataInputStream.close();
    }

    public final void begin() {
        // If showNewGameMenu returns false, onGameOver starts the theme and rebuilds the world.
        if (!showNewGameMenu()) {
            onGameOver();
        }
    }

    public final void onGameOver() {
        playTheme();
        initGame();
    }

    public final void saveState() throws IOException {
        // The stream is opened and closed without writing, then the world is rebuilt.
        DataInputStream dis = super.app.openSaveStream();
        dis.close();

        initGame();
    }

    /**
     * Loads both images, cuts every animation from crosstheroad.png in cellSize units and then
     * calls resetGame, which needs these tiles and the back buffer to paint rows.
     */
    private final void initGame() {
        loadSprites();  // <- we need them before the menu is built

        // Big enough for the whole grid. Example: 9 by 12 cells of 32 give a 288 by 384 image.
        backBuffer = GameEngine.createBlankImage(columnCount * cellSize, rowCount * cellSize, 0);
        backBuffer.getGraphics();

        Image ctr = null;
        try {
            ctr = GameEngine.createImage(ResourceManager.checkResource("crosstheroad.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Car 0 is one cell wide and cars 1 to 5 two cells. Each box is half a cell tall and
        // centred on the anchor. With cellSize 32: car 0 gets [-16, -8, 32, 16], cars 2 to 4 get
        // [-24, -8, 48, 16] and car 5 gets [-28, -8, 56, 16].
        roadSprites = new Animation[6];
        roadSprites[0] = new Animation(ctr, 0, cellSize * 5, cellSize, cellSize, 2);
        roadSprites[0].single = true;
        roadSprites[0].setCollisionBox(new int[]{0 - cellSize / 2, 0 - cellSize / 4, cellSize, cellSize / 2});
        roadSprites[1] = new Animation(ctr, 0, cellSize * 6, cellSize << 1, cellSize, 2);
        roadSprites[1].single = true;
        roadSprites[1].setCollisionBox(new int[]{0 - cellSize / 2, 0 - cellSize / 4, cellSize, cellSize / 2});
        roadSprites[2] = new Animation(ctr, 0, cellSize * 7, cellSize << 1, cellSize, 2);
        roadSprites[2].single = true;
        roadSprites[2].setCollisionBox(new int[]{0 - cellSize + cellSize / 4, 0 - cellSize / 4, cellSize + cellSize / 2, cellSize / 2});
        roadSprites[3] = new Animation(ctr, 0, cellSize << 3, cellSize << 1, cellSize, 2);
        roadSprites[3].single = true;
        roadSprites[3].setCollisionBox(new int[]{0 - cellSize + cellSize / 4, 0 - cellSize / 4, cellSize + cellSize / 2, cellSize / 2});
        roadSprites[4] = new Animation(ctr, 0, cellSize * 9, cellSize << 1, cellSize, 2);
        roadSprites[4].single = true;
        roadSprites[4].setCollisionBox(new int[]{0 - cellSize + cellSize / 4, 0 - cellSize / 4, cellSize + cellSize / 2, cellSize / 2});
        roadSprites[5] = new Animation(ctr, 0, cellSize * 10, cellSize << 1, cellSize, 2);
        roadSprites[5].single = true;
        roadSprites[5].setCollisionBox(new int[]{0 - cellSize + cellSize / 8, 0 - cellSize / 4, cellSize + cellSize / 2 + cellSize / 4, cellSize / 2});

        // Four coin strips of three frames each, at x four cells and rows 4 to 7.
        coinSprites = new Animation[4];
        coinSprites[0] = new Animation(ctr, cellSize << 2, cellSize << 2, cellSize, cellSize, 3);
        coinSprites[0].speed = 2;
        coinSprites[0].mode = 1;
        coinSprites[1] = new Animation(ctr, cellSize << 2, cellSize * 5, cellSize, cellSize, 3);
        coinSprites[1].speed = 2;
        coinSprites[1].mode = 1;
        coinSprites[2] = new Animation(ctr, cellSize << 2, cellSize * 6, cellSize, cellSize, 3);
        coinSprites[2].speed = 2;
        coinSprites[2].mode = 1;
        coinSprites[3] = new Animation(ctr, cellSize << 2, cellSize * 7, cellSize, cellSize, 3);
        coinSprites[3].speed = 2;
        coinSprites[3].mode = 1;

        // Four five-frame half-cell strips stacked half a cell apart from row 9, used as coin
        // pickup bursts.
        flowerSprites = new Animation[4];
        int yOff = cellSize * 9;
        for (int i = 0; i < 4; ++i) {
            flowerSprites[i] = new Animation(ctr, cellSize << 2, yOff, cellSize / 2, cellSize / 2, 5);
            flowerSprites[i].speed = 2;
            flowerSprites[i].setRepeat(1);
            yOff += cellSize / 2;
        }

        dropletSprite = new Animation(ctr, cellSize * 5, cellSize << 1, cellSize / 2, cellSize / 2, 5, 15, 3);
        dropletSprite.speed = 2;
        dropletSprite.setRepeat(1);

        splatSprite = new Animation(ctr, 0, cellSize * 11, cellSize, cellSize, 5); // big splat
        splatSprite.speed = 2;
        splatSprite.setRepeat(1);

        hitSprite = new Animation(ctr, cellSize * 6, cellSize, cellSize, cellSize, 1);
        hitMarkSprite = new Animation(ctr, cellSize * 5, cellSize * 11, cellSize, cellSize, 1);

        roadTile = new Animation(ctr, 0, 0, cellSize, cellSize, 1);
        waterSprite = new Animation(ctr, cellSize, 0, cellSize, cellSize, 1);
        grassTile = new Animation(ctr, cellSize << 1, 0, cellSize, cellSize, 1);

        // Seven strips each a sixth of a cell tall, stacked from y = cellSize. With cellSize 32
        // they are 5 pixels tall at y 32, 37, 42 and so on.
        yOff = cellSize;
        edgeSprites = new Animation[7];
        for (int i = 0; i < 7; ++i) {
            edgeSprites[i] = new Animation(ctr, 0, yOff, cellSize, cellSize / 6, 1);
            yOff += cellSize / 6;
        }

        restSprite = new Animation(ctr, cellSize * 3, cellSize, cellSize, cellSize, 3);
        restSprite.mode = 1;
        restSprite.speed = 2;
        jumpSprite = new Animation(ctr, cellSize * 3, 0, cellSize, cellSize, 3);
        jumpSprite.mode = 1;
        jumpSprite.speed = 2;

        deathSprite = new Animation(ctr, 0, cellSize * 3, cellSize + cellSize / 2, cellSize, 4);
        deathSprite.setRepeat(1);
        deathSprite.speed = 2;

        squashedSprite = new Animation(ctr, cellSize * 6, 0, cellSize, cellSize, 1);

        // set a reasonable touch threshold
        final int[] touchThreshold = {0 - cellSize / 4, 0 - cellSize / 4, cellSize / 2, cellSize / 2};
        restSprite.setCollisionBox(touchThreshold);
        jumpSprite.setCollisionBox(touchThreshold);

        obstacleSprites = new Animation[3];
        obstacleSprites[0] = new Animation(ctr, cellSize, cellSize, cellSize, cellSize, 1);
        obstacleSprites[1] = new Animation(ctr, cellSize << 1, cellSize, cellSize, cellSize, 1);
        obstacleSprites[2] = new Animation(ctr, cellSize, cellSize << 1, cellSize, cellSize, 1);

        blossomSprite = new Animation(ctr, cellSize << 1, cellSize << 1, cellSize, cellSize, 3);

        // Logs of two, three and four cells.
        logSprites = new Animation[3];
        logSprites[0] = new Animation(ctr, cellSize << 1, cellSize * 5, cellSize << 1, cellSize, 1);
        logSprites[1] = new Animation(ctr, cellSize << 2, cellSize << 3, cellSize * 3, cellSize, 1);
        logSprites[2] = new Animation(ctr, 0, cellSize << 2, cellSize << 2, cellSize, 1);

        resetGame();
    }

    /**
     * Demo mode only scrolls. In state 2 it raises difficulty by depth, scrolls once the frog is
     * past a third of the screen, and stops a frog that hops to a log's end. Every path returns
     * true.
     */
    public final boolean updateGame() {
        if (demoMode) {
            // run the demo
            scrollWorld();
            return true;
        }

        switch (state) {
            case 2:
                if (frog.position[1] > MovieCanvas.gameHeight / 3) {
                    halfwayReached = true;
                }
                // One difficulty step per gridSize * 12 pixels of depth, for example every 288
                // pixels with gridSize 24. Each step shrinks currentHeight and raises
                // currentWidth, currentLeft and currentTop, each within its bound.
                if (frog.position[1] > lastDifficultyY + gridSize * 12) {
                    lastDifficultyY = frog.position[1];

                    currentHeight = currentHeight - heightDelta;
                    if (currentHeight < minHeight) {
                        currentHeight = minHeight;
                    }

                    currentWidth = currentWidth + widthDelta;
                    if (currentWidth > maxWidth - widthStep) {
                        currentWidth = maxWidth - widthStep;
                    }

                    currentLeft = currentLeft + leftStep;
                    if (currentLeft > maxLeft) {
                        currentLeft = maxLeft;
                    }

                    currentTop = currentTop + topStep;
                    if (currentTop > maxTop) {
                        currentTop = maxTop;
                    }

                    System.out.println("Increasing Difficulty!");
                }

                if (halfwayReached) {
                    scrollWorld();
                }

                // stop the frog at the end of the log it rides on
                if (frog.tag != null && frog.hasFlag(hopFlag)) {
                    if (frogMover.getParam(10220220) < 0 && frog.getBounds()[0] <= frog.tag.getBounds()[0]) {
                        frog.position[0] = frog.tag.getBounds()[0] - (frog.getBounds()[0] - frog.position[0]);
                        stopFrogMovement();
                        checkCollision();
                    } else if (frogMover.getParam(10220220) > 0 && frog.getBaseRight() >= frog.tag.getRight()) {
                        frog.position[0] = frog.tag.getRight() - (frog.getBounds()[0] + frog.getBounds()[2] - frog.position[0]);
                        stopFrogMovement();
                        checkCollision();
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Adds a fixed-point speed to timeAccum and, once the whole-pixel part grows, moves rootLayer
     * up and the background down by that gap. Example: a speed of a quarter fixedOne moves one
     * pixel every fourth call. At most one row is added per call.
     */
    private void scrollWorld() {
        int speed;
        if (demoMode) {
            speed = scrollSpeed;
        } else if (frog.position[1] > getScrollOffset() + MovieCanvas.gameHeight - (gridSize << 2)) {
            // frog near the bottom - speed up
            speed = scrollSpeed << 1;
        } else {
            speed = scrollSpeed;
        }
        timeAccum += speed;

        int scrolled;
        if ((scrolled = GameEngine.fixedToInt(timeAccum)) > lastTimeMark) {
            int gap = scrolled - lastTimeMark;
            lastTimeMark = scrolled;
            rootLayer.position[1] -= gap;
            ScrollingBackground background = gameView;
            background.scrollY += gap;
            background.lastY += gap;
            // Keeps the background offset inside its image. Example: imageHeight 384 and scrollY
            // 390 wrap to 6.
            if (background.scrollY >= background.imageHeight) {
                background.scrollY -= background.imageHeight;
            } else if (background.scrollY < 0) {
                background.scrollY += background.imageHeight;
            }
            if (scrollY < getBottomLimit()) {
                advanceRow();
            }
        }
    }

    /**
     * Zeroes parameter 3 of both movers, clears the hop flag and shows the rest pose. After this,
     * the frog only moves again on a new key press or when checkCollision sets up a log ride.
     */
    private final void stopFrogMovement() {
        verticalMover.setParam(3, 0);
        frogMover.setParam(3, 0);
        frog.setFlag(hopFlag, false);
        frog.setAnimation(restSprite);
    }

    /**
     * States 1 and 2 turn arrows into hops. State 3 shows the title, state 4 the game-over menu,
     * and state 5 either raises the quit prompt or restarts, depending on the action code.
     */
    public final void keyPressed(int keyCode) {
        int action = super.app.getGameAction(keyCode);

        switch (state) {
            case 1:
            case 2:
                switch (action) {
                    case Canvas.UP:
                        // UP needs state 2, a still vertical binding and no hop under way. Zeroing
                        // the horizontal speed ends any ride along a log.
                        if (state == 2 && frog.yBinding.getParam(3) == 0 && !frog.hasFlag(hopFlag)) {
                            verticalMover.setParam(1, frog.position[1] - cellSize);
                            verticalMover.setParam(10220220, 0 - hopDistance);
                            frogMover.setParam(10220220, 0);
                            frog.setAnimation(jumpSprite);
                            hudLayer.hide();
                            frog.setFlag(hopFlag, true);
                        }
                        break;
                    case Canvas.LEFT:
                        // LEFT, RIGHT and DOWN can start play from state 1; UP cannot.
                        if (state == 1) {
                            state = 2;
                        }
                        if (state == 2 && !frog.hasFlag(hopFlag)) {
                            // Snaps the target to a grid column between half a cell and one and a
                            // half cells left of the frog. Example: laneStartX -8, cellSize 32,
                            // frog at 130: 98 becomes 90, then 2 columns, then 56, which is below
                            // 82 and is raised to 88.
                            int selectX = frog.position[0] - cellSize;

                            // snap to center
                            if (lastHitType != 3) {
                                selectX -= laneStartX + cellSize / 2;
                                selectX /= cellSize;
                                selectX *= cellSize;
                                selectX += laneStartX;

                                if (selectX > frog.position[0] - cellSize / 2) {
                                    selectX -= cellSize;
                                } else if (selectX < frog.position[0] - cellSize / 2 - cellSize) {
                                    selectX += cellSize;
                                }
                            }
                            frogMover.setParam(1, selectX);
                            frogMover.setParam(10220220, 0 - hopDistance);
                            verticalMover.setParam(10220220, 0);
                            frog.setAnimation(jumpSprite);
                            hudLayer.hide();
                            frog.setFlag(hopFlag, true);
                        }
                        break;
                    case Canvas.RIGHT:
                        if (state == 1) {
                            state = 2;
                        }
                        if (state == 2 && !frog.hasFlag(hopFlag)) {
                            // Mirror of LEFT: the snapped target lies between half a cell and one
                            // and a half cells right of the frog.
                            int selectX = frog.position[0] + cellSize;

                            // snap to center
                            if (lastHitType != 3) {
                                selectX -= laneStartX + cellSize / 2;
                                selectX /= cellSize;
                                selectX *= cellSize;
                                selectX += laneStartX;

                                if (selectX < frog.position[0] + cellSize / 2) {
                                    selectX += cellSize;
                                } else if (selectX > frog.position[0] + cellSize / 2 + cellSize) {
                                    selectX -= cellSize;
                                }
                            }
                            // Param 0 takes the right-hand target and param 1 the left-hand one,
                            // as LEFT sets above. UP and DOWN follow the same split on
                            // verticalMover.
                            frogMover.setParam(0, selectX);
                            frogMover.setParam(10220220, hopDistance);
                            verticalMover.setParam(10220220, 0);
                            frog.setAnimation(jumpSprite);
                            hudLayer.hide();
                            frog.setFlag(hopFlag, true);
                        }
                        break;
                    case Canvas.DOWN:
                        if (state == 1) {
                            state = 2;
                        }
                        if (state == 2 && !frog.hasFlag(hopFlag)) {
                            // DOWN moves one cell towards larger Y, the direction that raises maxY
                            // and scores.
                            verticalMover.setParam(0, frog.position[1] + cellSize);
                            verticalMover.setParam(10220220, hopDistance);
                            frogMover.setParam(10220220, 0);
                            frog.setAnimation(jumpSprite);
                            hudLayer.hide();
                            frog.setFlag(hopFlag, true);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                showTitleScreen();
                return;
            case 4:
                showGameOverMenu();
                return;
            case 5:
                // Actions 2, 15 and 42 end with the quit prompt; 5, 17 and 35 start a new round at
                // once.
                switch (action) {
                    case 2:
                    case 15:
                    case 42:
                        super.app.promptPending = true;
                        break;
                    case 5:
                    case 17:
                    case 35:
                        resetGame();
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        super.app.getGameAction(keyCode);
    }

    public final void loadAudio() {
        // Only the theme id is looked up; the other id fields keep -1.
        themeId = super.app.getAudioId("theme");
    }

    /**
     * The score is reported as 0 in states ST_IN_MENU and -1, and as score otherwise.
     */
    public final int getProgress() {
        if (state != ST_IN_MENU && state != -1) {
            return score;
        }
        return 0;
    }

    /**
     * Plays nothing while state is ST_IN_MENU.
     */
    public final void playTheme() {
        if (state == ST_IN_MENU) {
            return;
        }
        MovieCanvas.playSound(themeId, 0);
    }

    public final boolean onBackPressed() {
        showQuitMenu();
        return false; // always block immediate exit
    }

    public final void resetScore() {
        score = 0;
    }

    public final Drawable createBackground() {
        // Covers the game area and extends upward by hudHeight, so the area behind the HUD is
        // filled as well.
        return new RectSprite(getBounds()[0], getBounds()[1] - ArcadeGame.hudHeight, MovieCanvas.gameWidth, MovieCanvas.gameHeight + ArcadeGame.hudHeight);
    }

    // SPRITE EVENT HANDLING

    public final boolean onTick(Sprite s) {
        switch (s.timers[2]) {
            case 4:
                break;
            case 16:
                // the sinking frog
                spawnDebris(s);
                spawnDebris(s);
                if (super.app.getFrame() % 3 == bubbleFrame) {
                    spawnBubble();
                }
                break;
            default:
                return super.onTick(s);
        }

        return true;
    }

    /**
     * Drops a droplet copy at a random spot across one cell from s's left edge, within a band
     * gridSize / 4 high centred on s's bottom. Example: gridSize 24 gives a band of 6, so offsets
     * run from -3 to +2.
     */
    private final void spawnDebris(Sprite s) {
        final Sprite debris = new Sprite(dropletSprite.copy());
        final int range = gridSize / 4;
        final int y = GameEngine.randomInt(range);
        final int x = GameEngine.randomInt(cellSize);
        debris.position[1] = s.getBottom() - range / 2 + y;
        debris.position[0] = s.getBounds()[0] + x;

        rootLayer.add(debris);
    }

    /**
     * Handles mover events by tag. For the frog, event 9 snaps whichever mover finished (id 15
     * horizontal, otherwise vertical) to its end, then checkCollision judges the landing and false
     * is returned. For the title (tag 14), event 9 in state 4 opens the game-over menu.
     */
    public final boolean onCollide(Sprite s, int animatorId, int event) {
        switch (s.timers[2]) {
            case 4:
                switch (event) {
                    case 9: // hit end of anim
                        if (animatorId == 15) {
                            frogMover.snapToEnd();
                        } else {
                            verticalMover.snapToEnd();
                        }

                        checkCollision();
                        return false;
                    default:
                        return true;
                }
            case 14:
                if (state != 4) {
                    return true;
                }
                switch (event) {
                    case 9: // hit end of anim
                        showGameOverMenu();
                        return true;
                    default:
                        return true;
                }
            default:
                break;
        }
        return true;
    }

    /**
     * At most two bubbles appear per drowning. The count is reset when the frog falls in. The
     * frame phase is kept so onTick spawns the next one in step.
     */
    private void spawnBubble() {
        if (bubblesSpawned >= 2) {
            return;
        }

        // Each bubble is a copy of deathSprite at the frog's bottom centre, added to rootLayer at
        // 450.
        final Sprite bubble = new Sprite(deathSprite.copy());
        bubble.position[0] = frog.position[0];
        bubble.position[1] = frog.getBottom();
        rootLayer.addAt(bubble, 450);
        // Saves the frame's remainder so onTick's next bubble falls on the same phase.
        bubbleFrame = super.app.getFrame() % 3;
        ++bubblesSpawned;
    }

    /**
     * Judges where the frog sits after a hop. It finds the first row sprite of type 1 to 3 under
     * the frog's anchor, then on water looks for a log (type 8) there. A log sets up a ride and
     * returns false; water without a log drowns the frog; any other outcome just lands. Except for
     * the log ride, updateMaxY runs afterwards and true is returned.
     */
    private boolean checkCollision() {
        // The log link is cleared first, so only a log found below makes the frog ride.
        frog.tag = null;

        // cancel movement... the player must press the input key again
        stopFrogMovement();

        // find what the frog is sitting on
        short hit = 0;
        Sprite s = rootLayer.getHead();
        // The labelled break stops at the first row containing the anchor, so rows earlier in the
        // list win.
        search:
        while (s != null) {
            switch (s.getType()) {
                case 1:
                case 2:
                case 3:
                    if (GameEngine.containsPoint(frog.position[0], frog.position[1], s.getBounds())) {
                        hit = s.getType();
                        break search;
                    }
                    break;
                default:
                    break;
            }
            s = s.next;
        }

        // Stays 0 when no row covers the anchor; keyPressed then still snaps sideways hops.
        lastHitType = hit;
        switch (hit) {
            case 3: // water
                // check for logs first
                for (s = rootLayer.getHead(); s != null; s = s.next) {
                    if (s.getType() == 8 && GameEngine.containsPoint(frog.position[0], frog.position[1], s.getBounds())) {
                        frog.tag = s;
                        // ride along with the log
                        final Animator trackAnimator = (Animator) s.getXBinding();
                        frogMover.setParam(1, -32768);
                        frogMover.setParam(0, 32768);
                        frogMover.setParam(10220220, trackAnimator.getParam(10220220));
                        updateMaxY();
                        return false;
                    }
                }

                // drown
                super.app.playDeathEffect();
                bubblesSpawned = 0;
                state = 3;
                frog.hide();
                spawnBubble();

                // The falling copy lives in a group sized to the frog's bounds at the frog's
                // position, tagged 16, so onTick spawns droplets for it and onDetached later sets
                // the frog's delay to 24.
                final Sprite fall = new Sprite(jumpSprite);
                final Group course = new Group(frog.getBounds()[0] - frog.position[0],
                        frog.getBounds()[1] - frog.position[1],
                        frog.getBounds()[2],
                        frog.getBounds()[3]);
                course.position[0] = frog.position[0];
                course.position[1] = frog.position[1];
                rootLayer.add(course);
                course.add(fall);
                course.setType((short) 16);
                course.setDelay((short) 8);
                course.listener = this;

                Animator path = new Animator(fall, 16);
                path.setParam(10220220, hopDistance);
                fall.setBehavior(path);

                final int x = frog.position[0];
                final int y = frog.getBottom();

                // fire splashes in all directions
                Sprite rubble;
                ScrollMotion accel;
                FrictionBehavior decel;

                rubble = new Sprite(x, y - cellSize / 3, dropletSprite.copy());
                rootLayer.addAt(rubble, 520);
                accel = new ScrollMotion(rubble);
                accel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 6));
                accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
                rubble.setBehavior(accel);

                rubble = new Sprite(x - cellSize / 3, y - cellSize / 3, dropletSprite.copy());
                rootLayer.addAt(rubble, 520);
                accel = new ScrollMotion(rubble);
                accel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne << 3));
                accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
                rubble.setBehavior(accel);
                decel = new FrictionBehavior(rubble);
                decel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 12));
                decel.setParam(21100211, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                rubble.setExtraBehavior(decel);

                rubble = new Sprite(x + cellSize / 3, y - cellSize / 3, dropletSprite.copy());
                rootLayer.addAt(rubble, 520);
                accel = new ScrollMotion(rubble);
                accel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne << 3));
                accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
                rubble.setBehavior(accel);
                decel = new FrictionBehavior(rubble);
                decel.setParam(10220220, GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 12));
                decel.setParam(21100211, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                rubble.setExtraBehavior(decel);

                rubble = new Sprite(x - cellSize / 3, y, dropletSprite.copy());
                rootLayer.addAt(rubble, 520);
                accel = new ScrollMotion(rubble);
                accel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 12));
                accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
                rubble.setBehavior(accel);
                decel = new FrictionBehavior(rubble);
                decel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 12));
                decel.setParam(21100211, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                rubble.setExtraBehavior(decel);

                rubble = new Sprite(x + cellSize / 3, y, dropletSprite.copy());
                rootLayer.addAt(rubble, 520);
                accel = new ScrollMotion(rubble);
                accel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 12));
                accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
                rubble.setBehavior(accel);
                decel = new FrictionBehavior(rubble);
                decel.setParam(10220220, GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 12));
                decel.setParam(21100211, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                rubble.setExtraBehavior(decel);

                rubble = new Sprite(x, y, dropletSprite.copy());
                rootLayer.addAt(rubble, 520);
                accel = new ScrollMotion(rubble);
                accel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 12));
                accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
                rubble.setBehavior(accel);

                rubble = new Sprite(x - cellSize / 3, y + cellSize / 3, dropletSprite.copy());
                rootLayer.addAt(rubble, 520);
                accel = new ScrollMotion(rubble);
                accel.setParam(10220220, 0);  // initial speed
                accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
                rubble.setBehavior(accel);
                decel = new FrictionBehavior(rubble);
                decel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 6));
                decel.setParam(21100211, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                rubble.setExtraBehavior(decel);

                rubble = new Sprite(x + cellSize / 3, y + cellSize / 3, dropletSprite.copy());
                rootLayer.addAt(rubble, 520);
                accel = new ScrollMotion(rubble);
                accel.setParam(10220220, 0);  // initial speed
                accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
                rubble.setBehavior(accel);
                decel = new FrictionBehavior(rubble);
                decel.setParam(10220220, GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 12));
                decel.setParam(21100211, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                rubble.setExtraBehavior(decel);

                rubble = new Sprite(x, y + cellSize / 3, dropletSprite.copy());
                rootLayer.addAt(rubble, 520);
                accel = new ScrollMotion(rubble);
                accel.setParam(10220220, 0);  // initial speed
                accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
                accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
                rubble.setBehavior(accel);

                // Five more droplets scattered around the falling group's bottom.
                for (int i = 0; i < 5; ++i) {
                    this.spawnDebris(course);
                }

                new Sprite(deathSprite);
                break;

            default:
                break;
        }

        // Runs for every outcome except the log ride, including drowning.
        updateMaxY();

        return true;
    }

    /**
     * Scores only when the frog passes its deepest point so far. Example: maxY 96, landing at 128
     * gives +1 and a marker; going back to 96 and down to 128 again gives nothing.
     */
    private final void updateMaxY() {
        if (frog.position[1] > maxY) {
            maxY = frog.position[1];

            // show a mark at this grid position
            spawnMarker(frog.position[0], frog.position[1], hitMarkSprite);

            addScore(1);
        }
    }

    /**
     * Acts only in state 3. It creates menuLayer, drops the title from just above the screen
     * towards a third of its height, tags it 14 so onCollide opens the game-over menu when it
     * stops, and moves to state 4.
     */
    private void showTitleScreen() {
        if (state != 3) {
            return;
        }

        menuLayer = new Group();
        add(menuLayer);

        final Sprite title = new Sprite(titleSprite);
        title.position[0] = MovieCanvas.gameWidth / 2;
        // The bottom edge at 0 puts the whole title just above the visible area at the start.
        title.setBottom(0);
        menuLayer.add(title);

        ScrollMotion accel = new ScrollMotion(title);
        accel.setParam(21100214, 5);
        accel.setParam(21100213, GameEngine.toFixed(MovieCanvas.gameHeight / 3));
        accel.setParam(3, 0);
        accel.setParam(21100210, MovieCanvas.scaleToScreen(GameEngine.parseFixed("0.8")));
        accel.setParam(21100211, MovieCanvas.scaleToScreen(GameEngine.parseFixed("4.5")));
        accel.setParam(21100212, MovieCanvas.scrollUnit);
        accel.setParam(4, 9);
        title.setBehavior(accel);

        title.timers[2] = 14;
        title.listener = this;
        state = 4;
    }

    /**
     * A high score hands over to beginIntro and leaves state as it is. Otherwise the game-over
     * picture goes bottom-left and the score picture bottom-right, and state 5 waits for the
     * restart or quit keys.
     */
    private final void showGameOverMenu() {
        if (super.app.isHighScore(score)) {
            beginIntro(15, 72);
            return;
        }

        Sprite s = new Sprite(gameOverSprite);
        s.setBottom(MovieCanvas.gameHeight);
        s.setX(0);
        s.timers[2] = 13;
        s.listener = this;
        menuLayer.add(s);

        s = new Sprite(scoreSprite);
        s.setBottom(MovieCanvas.gameHeight);
        s.setRight(MovieCanvas.gameWidth);
        s.timers[2] = 12;
        s.listener = this;
        menuLayer.add(s);
        state = 5;
    }

    /**
     * Per-update checks by tag. The frog (4) is kept on screen, ends the round when scrolled off
     * the top, and is stopped by obstacles. A car (7) touching the frog in state 2 kills it. A
     * coin (9) touching it in state 2 is collected.
     */
    public final boolean onUpdate(Sprite s) {
        switch (s.timers[2]) {
            case 4: {
                // Limits rounded down to whole cells. Example: offset 70, height 320, cellSize 32
                // give top 64 and bottom 384.
                final int top = getScrollOffset() / cellSize * cellSize;
                final int bottom = getBottomLimit() / cellSize * cellSize;

                // keep the frog inside the screen
                if (frog.getBounds()[0] < 0) {
                    frog.setX(0);
                    if (frogMover.getParam(3) != 0) {
                        stopFrogMovement();
                        if (frog.tag != null) {
                            checkCollision();
                        }
                    }
                } else if (frog.getRight() > MovieCanvas.gameWidth) {
                    frog.setRight(MovieCanvas.gameWidth);
                    if (frogMover.getParam(3) != 0) {
                        stopFrogMovement();
                        if (frog.tag != null) {
                            checkCollision();
                        }
                    }
                }
                // The top clamp applies only while moving up; a resting frog above the top falls
                // to the branch below and ends the round.
                if (frog.getBounds()[1] < top && verticalMover.getParam(10220220) < 0) {
                    frog.setY(top);
                    stopFrogMovement();
                } else if (frog.getBottom() > bottom) {
                    frog.setBottom(bottom);
                    stopFrogMovement();
                } else if (frog.getBottom() < getScrollOffset()) {
                    // scrolled off the top
                    frog.release();
                    state = 3;
                    showTitleScreen();
                }

                // obstacles block the way
                for (Sprite obstacle = rootLayer.firstChild; obstacle != null; obstacle = obstacle.next) {
                    if (obstacle.timers[2] == 5 && GameEngine.intersects(frog.getBounds(), obstacle.getBounds())) {
                        if (frogMover.getParam(10220220) < 0) {
                            frog.setX(obstacle.getRight());
                            checkCollision();
                        } else if (frogMover.getParam(10220220) > 0) {
                            frog.setRight(obstacle.getBounds()[0]);
                            checkCollision();
                        } else if (verticalMover.getParam(10220220) < 0) {
                            // On a log, a frog whose anchor lies beside the obstacle is pushed
                            // sideways instead, and the vertical push is skipped for this
                            // obstacle.
                            if (lastHitType == 3 && frog.tag != null) {
                                if (frog.position[0] > obstacle.getRight() && frog.getBounds()[0] <= obstacle.getRight()) {
                                    frog.setX(obstacle.getRight());
                                    continue;
                                }
                                if (frog.position[0] < obstacle.getBounds()[0] && frog.getBaseRight() >= obstacle.getBounds()[0]) {
                                    frog.setRight(obstacle.getBounds()[0]);
                                    continue;
                                }
                            }
                            frog.setY(obstacle.getBottom());
                            checkCollision();
                        } else if (verticalMover.getParam(10220220) > 0) {
                            if (lastHitType == 3 && frog.tag != null) {
                                if (frog.position[0] > obstacle.getRight() && frog.getBounds()[0] <= obstacle.getRight()) {
                                    frog.setX(obstacle.getRight());
                                    continue;
                                }
                                if (frog.position[0] < obstacle.getBounds()[0] && frog.getBaseRight() >= obstacle.getBounds()[0]) {
                                    frog.setRight(obstacle.getBounds()[0]);
                                    continue;
                                }
                            }
                            frog.setBottom(obstacle.getBounds()[1]);
                            checkCollision();
                        }
                    }
                }
                break;
            }
            case 7:
                // run over by a car
                if (state == 2 && s.collidesWith(frog)) {
                    frogMover.setParam(3, 0);
                    verticalMover.setParam(3, 0);
                    // The frog is lowered to depth 450, below obstacles and coins at 490, so the
                    // squashed frog draws under them.
                    frog.setExpiry(64, (byte) 1);
                    frog.depth = 450;

                    // re-sort the layer by depth
                    final Group layer = rootLayer;
                    if (layer.firstChild != null) {
                        Sprite current = layer.firstChild.next;
                        while (current != null) {
                            if (current.prev.depth > current.depth) {
                                final Sprite following = current.next;
                                Sprite before;
                                for (before = current.prev; before != null && before.depth > current.depth; before = before.prev) {
                                }
                                current.prev.next = current.next;
                                if (current.next != null) {
                                    current.next.prev = current.prev;
                                }
                                if (before == null) {
                                    current.prev = null;
                                    current.next = layer.firstChild;
                                    layer.firstChild.prev = current;
                                    layer.firstChild = current;
                                } else {
                                    current.next = before.next;
                                    current.prev = before;
                                    before.next = current;
                                    current.next.prev = current;
                                }
                                current = following;
                                continue;
                            }
                            current = current.next;
                        }
                    }

                    // State 3 stops key handling and further car hits; the frog shows squashed
                    // with a splat burst.
                    state = 3;
                    frog.setAnimation(squashedSprite);
                    spawnBurst(frog.position[0], frog.position[1], splatSprite);
                }
                break;
            case 9:
                // coin collected
                if (state == 2 && s.collidesWith(frog)) {
                    // The coin leaves the world first, so it cannot be collected twice; its
                    // position still serves for the burst and the marker.
                    s.release();
                    spawnBurst(s.position[0], s.position[1],
                            flowerSprites[s.extras != null && 0 < s.extras.length ? s.extras[0] : -1]);
                    spawnMarker(s.position[0], s.position[1], hitSprite);
                    addScore(5);
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Timer id 1 brings up the title; showTitleScreen does nothing unless state is 3.
     */
    public final void onTimer(Sprite target, int id) {
        switch (id) {
            case 1:
                showTitleScreen();
                return;
            default:
                super.onTimer(target, id);
                return;
        }
    }

    /**
     * A detached frog leads to the title in states 2 and 3, but showTitleScreen only acts in state
     * 3. Tags 6 and 15 raise the quit prompt. The sinking group (16) sets the frog's delay to 24.
     */
    public final void onDetached(Sprite s) {
        switch (s.timers[2]) {
            case 4:
                if (state != 2 && state != 3) {
                    break;
                }
                showTitleScreen();
                return;
            case 6:
                super.app.promptPending = true;
                return;
            case 15:
                super.app.promptPending = true;
                return;
            case 16:
                frog.setDelay((short) 24);
                return;
            default:
                super.onDetached(s);
                break;
        }
    }

    /**
     * Fires nine copies of the given animation in the same three-by-three pattern as the drowning
     * splash, but with larger values. With gridSize 24, the initial value is -8 for the top
     * centre, -6 for the top corners, -4 for the middle row and 0 for the bottom row, with side
     * friction of ±4. Used for the car splat and coin pickups.
     */
    private final void spawnBurst(int x, int y, Animation emitterAnimation) {
        Sprite particle;
        ScrollMotion accel;
        FrictionBehavior decel;

        // fire particles in all directions
        particle = new Sprite(x, y - cellSize / 3, emitterAnimation.copy());
        rootLayer.addAt(particle, 520);
        accel = new ScrollMotion(particle);
        accel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 3));
        accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
        particle.setBehavior(accel);

        particle = new Sprite(x - cellSize / 3, y - cellSize / 3, emitterAnimation.copy());
        rootLayer.addAt(particle, 520);
        accel = new ScrollMotion(particle);
        accel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne << 2));
        accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
        particle.setBehavior(accel);
        decel = new FrictionBehavior(particle);
        decel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 6));
        decel.setParam(21100211, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        particle.setExtraBehavior(decel);

        particle = new Sprite(x + cellSize / 3, y - cellSize / 3, emitterAnimation.copy());
        rootLayer.addAt(particle, 520);
        accel = new ScrollMotion(particle);
        accel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne << 2));
        accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
        particle.setBehavior(accel);
        decel = new FrictionBehavior(particle);
        decel.setParam(10220220, GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 6));
        decel.setParam(21100211, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        particle.setExtraBehavior(decel);

        particle = new Sprite(x - cellSize / 3, y, emitterAnimation.copy());
        rootLayer.addAt(particle, 520);
        accel = new ScrollMotion(particle);
        accel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 6));
        accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
        particle.setBehavior(accel);
        decel = new FrictionBehavior(particle);
        decel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 6));
        decel.setParam(21100211, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        particle.setExtraBehavior(decel);

        particle = new Sprite(x + cellSize / 3, y, emitterAnimation.copy());
        rootLayer.addAt(particle, 520);
        accel = new ScrollMotion(particle);
        accel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 6));
        accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
        particle.setBehavior(accel);
        decel = new FrictionBehavior(particle);
        decel.setParam(10220220, GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 6));
        decel.setParam(21100211, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        particle.setExtraBehavior(decel);

        particle = new Sprite(x, y, emitterAnimation.copy());
        rootLayer.addAt(particle, 520);
        accel = new ScrollMotion(particle);
        accel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 6));
        accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
        particle.setBehavior(accel);

        particle = new Sprite(x - cellSize / 3, y + cellSize / 3, emitterAnimation.copy());
        rootLayer.addAt(particle, 520);
        accel = new ScrollMotion(particle);
        accel.setParam(10220220, 0);  // initial speed
        accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
        particle.setBehavior(accel);
        decel = new FrictionBehavior(particle);
        decel.setParam(10220220, 0 - GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 6));
        decel.setParam(21100211, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        particle.setExtraBehavior(decel);

        particle = new Sprite(x + cellSize / 3, y + cellSize / 3, emitterAnimation.copy());
        rootLayer.addAt(particle, 520);
        accel = new ScrollMotion(particle);
        accel.setParam(10220220, 0);  // initial speed
        accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
        particle.setBehavior(accel);
        decel = new FrictionBehavior(particle);
        decel.setParam(10220220, GameEngine.fixedDiv(GameEngine.toFixed(gridSize), GameEngine.fixedOne * 6));
        decel.setParam(21100211, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        particle.setExtraBehavior(decel);

        particle = new Sprite(x, y + cellSize / 3, emitterAnimation.copy());
        rootLayer.addAt(particle, 520);
        accel = new ScrollMotion(particle);
        accel.setParam(10220220, 0);  // initial speed
        accel.setParam(21100210, GameEngine.fixedMul(GameEngine.toFixed(gridSize), GameEngine.fixedOne / 20));
        accel.setParam(21100212, GameEngine.toFixed(gridSize) / 2);
        particle.setBehavior(accel);
    }

    /**
     * Puts a marker at the given world point converted to screen coordinates and adds it to the
     * screen, not rootLayer, so it does not scroll with the world. Example: world Y 400 at offset
     * 300 gives screen Y 100. An Animator with id 16 makes it float up.
     */
    private void spawnMarker(int x, int y, Animation markerAnimation) {
        Sprite marker = new Sprite(x, y - getScrollOffset(), markerAnimation);
        add(marker);

        // float upwards
        Behavior position = new Animator(marker, 16);
        position.setParam(3, 0 - gridSize / 4);
        position.setParam(10220222, 0);
        position.setParam(4, 10);
        marker.setBehavior(position);

        // X is limited to the screen width and Y runs from gridSize above the top with no
        // practical lower limit.
        marker.setLimits(0, 0 - gridSize, GameEngine.width, 32767);
        if (marker.limits == null) {
            marker.limits = new int[4];
        }
        marker.animState[1] = 19;
        marker.timers[2] = 10;
    }
}
