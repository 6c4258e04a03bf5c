/*
 * Runs a Java ME game canvas. A background thread repaints about every 75 ms, and paint picks one
 * of four screens from screenState: menu, game, text pages or loading. The game keeps a 20 by 20
 * grid of tile codes, indexed map[column][row] and loaded from a level resource. Each game frame
 * draws the visible part of the grid, moves the player one cell, lets tiles 6 and 7 fall, resolves
 * blasts around a hit cell, walks the enemies and spreads tile 11. Screen size, images, level and
 * score live in static fields that these methods share, while GameSettings keeps level, total
 * score and the sound and vibration flags between screens.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class NicholasGameCanvas extends GameCanvas implements Runnable {
    /**
     * Both sizes are read again at the start of every paint, so each draw routine uses the current
     * canvas size.
     */
    private static int screenHeight = 0;
    private static int screenWidth = 0;
    /**
     * Used to read application properties and to quit.
     */
    private static SaintNicholas midlet;
    private static final Random random = new Random();
    /**
     * Pixel position of the player cell, recomputed by updateCamera from playerCell times the
     * 16-pixel tile size.
     */
    private static int playerPixelX;
    private static int playerPixelY;
    /**
     * Set only by resetCenter(0); the camera tries to keep the player this far from the top-left
     * corner of the screen.
     */
    private static int halfWidth = 0;
    private static int halfHeight = 0;
    /**
     * Zero or negative pixel offsets that are added to every tile position, so the board scrolls
     * under the screen.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Rebuilt each frame: moveDirection is the unit step from the key, moveStep is twice that,
     * targetCell is the neighbouring cell and aheadCell is the cell beyond it, where a pushed tile
     * 6 lands.
     */
    private Point moveDirection = new Point();
    private Point moveStep = new Point();
    private Point targetCell = new Point();
    private Point aheadCell = new Point();
    /**
     * While true and frameCounter is below 40, drawGame shows the level intro text instead of the
     * board.
     */
    private boolean introPending = true;
    /**
     * When set, drawGame paints only the pickup frame and gift count for about five frames and
     * skips every other update.
     */
    private boolean giftPicked = false;
    /**
     * Together with endScreenKind this selects the end screen: 0 for a failed level, 1 for a
     * finished level, 2 for the end of the game.
     */
    private boolean levelOver = false;
    private int endScreenKind;
    /**
     * One value shared by every tile 10, taken from the last kind-0 enemy that was processed: 1
     * when it moved right, 2 when it moved left, 0 when it did not move sideways.
     */
    private int facing;
    /**
     * 0 is the menu, 1 the game, 2 a text screen and 3 the loading screen; paint dispatches on it.
     */
    private static int screenState = 0;
    /**
     * Incremented by run and wrapped to 0 at 120; screens reset it to 0 to time intros, end
     * screens and pickups.
     */
    private static int frameCounter = 0;
    /**
     * 1-based level number during play; New Game sets it to 0 until the first level starts.
     */
    private static int level;
    /**
     * run keeps looping while this is non-null; stopLoop nulls it and the loop ends after the
     * current frame.
     */
    private volatile Thread loopThread = null;
    private static Sprite tileSprite = null;
    private static Image tilesImage = null;
    private static Image santaImage = null;
    private static Sprite santaSprite = null;
    /**
     * Holds Rect objects: x and y are the enemy's cell, width is its direction (0 up, 1 right, 2
     * down, 3 left) and height is its kind (0 for tile 10, 1 for tile 9).
     */
    private static Vector enemies = null;
    /**
     * These three flags are reset for every cell of the update sweep and only describe the cell
     * being processed.
     */
    private boolean santaBesideEnemy;
    private boolean hitByFall;
    private boolean growthNearby;
    /**
     * Set when a sweep turns a tile 21 back into 0; on the next frame, if the player was hit and
     * no tile 21 remains, the level is lost.
     */
    private boolean blastCleared = false;
    private static int levelScore;
    /**
     * Per-level values copied from scoreTable and lastGiftScoreTable by loadLevel.
     */
    private static int pointsPerGift = 5;
    private static int pointsPerLastGift = 10;
    private Point playerCell;
    private Point exitCell;
    private int giftsNeeded;
    private int giftsCollected;
    /**
     * santaHit marks that the player was caught in a blast or stood beside an enemy; levelLost
     * turns that into the failed end screen.
     */
    private boolean santaHit;
    private boolean levelLost;
    /**
     * Indexed by level minus one; for example level 3 needs 4 gifts before the exit opens.
     */
    public int[] giftCounts = {10, 36, 4, 4, 20, 10, 5, 10, 1, 11};
    /**
     * Indexed by level minus one; on level 1 each gift scores 100 and the last required gift
     * scores 150.
     */
    public int[] scoreTable = {100, 50, 150, 100, 50, 100, 100, 100, 500, 200};
    public int[] lastGiftScoreTable = {150, 200, 300, 200, 150, 150, 200, 150, 150, 500};
    /**
     * Per-level tile sheet; startLevel picks entry level minus one.
     */
    public static final String[] tileImageNames = {
        "/images.png", "/images.png", "/images.png", "/images.png", "/images.png", 
        "/images.png", "/images.png", "/images.png", "/images.png", "/images.png"
    };
    /**
     * Tile codes indexed [column][row]; 0 and 1 are walkable, 5 is the player, 6 and 7 fall, 9 and
     * 10 are enemies, 11 spreads, 12 and 13 mark the exit and 21 is a blast.
     */
    private int[][] map = null;
    /**
     * Levels run from 1 to this value; reaching the exit on it shows the final screen.
     */
    private int maxLevel = 10;
    /**
     * Set when a move starts and cleared by the player animation on its third frame, so a new
     * direction is accepted at most once per three frames.
     */
    private static boolean movingKeyHeld = false;
    /**
     * explosionActive keeps the blast animation running while explosionFrame counts 0 to 6 through
     * tile frames 21 to 23.
     */
    private boolean explosionActive = false;
    private int explosionFrame = 0;
    /**
     * Chooses what the loading screen does: 16 shows the splash and then the main menu, 1 and 2
     * end in the game, and 20 and 21 wait for the fire key.
     */
    private static int loadingKind;
    /**
     * Milliseconds the loading screen stays before loadingKind is acted on; loadingStart is 0 when
     * no wait is running.
     */
    private static long loadingDelay = 3000;
    private static long loadingStart = 0;
    private static Image splashImage = null;
    /**
     * 0 is the main menu, 1 the pause menu; drawMenu reads the selection through this value.
     */
    private static int menuMode = 0;
    /**
     * drawMenu acts on the position, so the order must match its switch; the sound and vibration
     * entries are matched by their exact text to show on and off labels.
     */
    private static final String[] mainMenuItems = {"New Game", "ContInue", "Score", "Ses", "Titre\u015fim", "Help", "About", "ExIt"};
    private static final String[] pauseMenuItems = {"ContInue", "Ses", "Titre\u015fim", "MaIn Menu", "ExIt"};
    private static String[] currentMenu = null;
    /**
     * Index into currentMenu; only one entry is shown at a time, between arrows.
     */
    private static int menuIndex = 1;
    private static Image backBuffer = null;
    /**
     * 10 is the score page, 20 help, 25 the help shown before a new game, 30 about and 40 a list
     * built from application properties.
     */
    private static int textScreenKind;
    /**
     * Current page number, from 0 to the last page.
     */
    private static int textScroll;
    /**
     * Recomputed by openTextScreen from the screen height; screen 40 sets it to 6.
     */
    private static int linesPerPage = 12;
    /**
     * Pixel y of the first text line below the title.
     */
    private static int textTop = 25;
    private static String[] textLines = null;
    public static final String[] helpLines = {
        "SaInt NIcholas had", "a sleIgh accIdent.", "All of the gIfts he", 
        "was carryIng scat-", "tered all around.", "Help SaInt NIcholas", 
        "collect them back.", "But watch out for", "bad chIldren and", 
        "dogs.To defeat them", "make snowballs fall", "on theIr heads.But", 
        "don't let a snowball", "fall on your head."
    };
    public static final String[] aboutLines = {"", "SaInt NIcholas", "", "VersIon 1.0", "", "All RIghts Reserved", "", "gamestudIo.example"};
    /**
     * keysHeld has a bit for every key down now; keysPressed latches the mask at the last press,
     * so a tap that starts and ends between two frames is still seen once.
     */
    private static int keysHeld;
    private static int keysPressed;
    /**
     * A single strip of 96 glyphs of equal width, so glyphWidth is the strip width divided by 96
     * and glyphHeight is its full height.
     */
    private static final Image fontImage = loadImage("/font.png");
    private static final int glyphWidth = fontImage.getWidth() / 96;
    private static final int glyphHeight = fontImage.getHeight();
    /**
     * Glyph height plus a 2-pixel gap; text screen 40 changes it to 17.
     */
    private static int lineHeight = glyphHeight + 2;
    public Player musicPlayer = null;
    /**
     * -1 means no track yet, so the first playMusic call always creates a player.
     */
    private int lastMusicTrack = -1;
    /**
     * -1 until checked on the splash screen, then 0, 1 or 2 from checkLicense; 1 hides the last
     * main menu entry and 2 is required by text screen 40.
     */
    private static int licenseState = -1;

    /**
     * super(false) keeps keyPressed and keyReleased events flowing, which keysHeld and keysPressed
     * are built from. The grid is allocated before any level loads, and the first screen is the
     * loading screen in mode 16, which shows the splash and then the menu.
     */
    public NicholasGameCanvas(SaintNicholas app) {
        super(false);
        this.setFullScreenMode(true);
        midlet = app;
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();
        level = GameSettings.getLevel();
        this.initBoards();
        loadingKind = 16;
        screenState = 3;
    }

    private void initBoards() {
        this.playerCell = new Point();
        this.exitCell = new Point();
        // Default player and exit cells, used until a level file places them.
        this.playerCell.x = 2;
        this.playerCell.y = 2;
        this.exitCell.x = 1;
        this.exitCell.y = 1;
        // One array per column, so cells are read as map[column][row].
        this.map = new int[20][];
        
        for (int column = 0; column < 20; ++column) {
            this.map[column] = new int[20];
        }
    }

    /**
     * Loads level levelNumber from the resource /lvl followed by the number, such as /lvl3, as 400
     * ints, and records the exit, player and enemies while reading. levelNumber must be 1 to 10
     * for the tables, and santaSprite must already exist because its frame is reset after reading.
     * On any exception the map may be half filled and the end-screen flag is not cleared.
     */
    private void loadLevel(int levelNumber) {
        this.giftsNeeded = this.giftCounts[levelNumber - 1];
        pointsPerGift = this.scoreTable[levelNumber - 1];
        pointsPerLastGift = this.lastGiftScoreTable[levelNumber - 1];
        resetCenter(0);
        this.introPending = true;
        this.santaHit = false;
        this.levelLost = false;
        enemies = new Vector();
        this.giftsCollected = 0;

        try {
            InputStream levelStream = this.getClass().getResourceAsStream(new StringBuffer().append("/lvl").append(levelNumber).toString());
            DataInputStream input = new DataInputStream(levelStream);

            // The file is stored row by row, while map is indexed column first.
            for (int row = 0; row < 20; ++row) {
                for (int column = 0; column < 20; ++column) {
                    this.map[column][row] = input.readInt();

                    // If several exit tiles are present, the last one read wins.
                    if (this.map[column][row] == 13 || this.map[column][row] == 12) {
                        this.exitCell.x = column;
                        this.exitCell.y = row;
                    } else if (this.map[column][row] == 5) {
                        this.playerCell.x = column;
                        this.playerCell.y = row;
                    } else if (this.map[column][row] == 9 || this.map[column][row] == 10) {
                        // Tile 10 becomes kind 0 and tile 9 kind 1; every enemy starts moving
                        // right (direction 1).
                        int enemyKind = this.map[column][row] == 10 ? 0 : 1;
                        Rect enemy = new Rect(column, row, 1, enemyKind);
                        enemies.addElement(enemy);
                    }
                }
            }

            input.close();
            santaSprite.setFrame(3);
            frameCounter = 0;
            this.levelOver = false;
        } catch (Exception e) {
            System.err.println(new StringBuffer().append("Exception [setupLevel] /lvl").append(levelNumber).append(" okunurken hata.").toString());
        }
    }

    /**
     * Only mode 0 does anything; it centres the camera on half the screen size.
     */
    private static void resetCenter(int mode) {
        if (mode == 0) {
            halfWidth = screenWidth / 2;
            halfHeight = screenHeight / 2;
        }
    }

    /**
     * Keeps the player centred until the board edge is reached. Example, screen 176 wide: player
     * column 10 gives 160 px, and 160 - 88 + 176 = 248 fits in the 320-pixel board, so cameraX is
     * -72. Column 18 gives 288 - 88 + 176 = 376, which is over 320, so cameraX is pinned at -(320
     * - 176) = -144.
     */
    private void updateCamera() {
        playerPixelX = this.playerCell.x * 16;
        playerPixelY = this.playerCell.y * 16;
        cameraX = playerPixelX < halfWidth ? 0 : (playerPixelX - halfWidth + screenWidth > 320 ? -(320 - screenWidth) : -(playerPixelX - halfWidth));
        cameraY = playerPixelY < halfHeight ? 0 : (playerPixelY - halfHeight + screenHeight > 320 ? -(320 - screenHeight) : -(playerPixelY - halfHeight));
    }

    /**
     * Runs before reading keys each frame, so a move never carries over into the next frame.
     */
    private void clearMoves() {
        this.moveDirection.x = 0;
        this.moveDirection.y = 0;
        this.moveStep.x = 0;
        this.moveStep.y = 0;
        this.targetCell.x = 0;
        this.targetCell.y = 0;
        this.aheadCell.x = 0;
        this.aheadCell.y = 0;
    }

    /**
     * For the first 40 frames after frameCounter was reset it draws the message for endType over
     * the tiled background; after that it moves on. The level has already been incremented when
     * the exit was reached, so the finished level is level minus one, shown as 1 when that is 0.
     */
    private void drawEndScreen(int endType, Graphics graphics) {
        if (frameCounter < 40) {
            prepareBackground();
            // Anchor 20 is TOP|LEFT.
            graphics.drawImage(backBuffer, 0, 0, 20);
            int levelNum = level - 1;
            if (levelNum == 0) {
                levelNum = 1;
            }

            switch (endType) {
                case 0:
                    // Anchor 17 is TOP|HCENTER, which drawText uses to centre the line.
                    drawText(graphics, new StringBuffer().append(level).append(". LEVEL: ").toString(), screenWidth / 2, screenHeight / 2 - 30, 17);
                    drawText(graphics, "UNSUCCESSFUL", screenWidth / 2, screenHeight / 2, 17);
                    drawText(graphics, "Try Again", screenWidth / 2, screenHeight / 2 + 15, 17);
                    break;
                case 1:
                    drawText(graphics, "CONGRATULATIONS", screenWidth / 2, screenHeight / 2 - 45, 17);
                    drawText(graphics, new StringBuffer().append(levelNum).append(". LEVEL").toString(), screenWidth / 2, screenHeight / 2 - 15, 17);
                    drawText(graphics, "HAS FINISHED", screenWidth / 2, screenHeight / 2, 17);
                    drawText(graphics, new StringBuffer().append("COLLECTED GIFTS: ").append(giftsCollected).toString(), screenWidth / 2, screenHeight / 2 + 15, 17);
                    drawText(graphics, new StringBuffer().append("SCORE OF LEVEL: ").append(levelScore).toString(), screenWidth / 2, screenHeight / 2 + 30, 17);
                    break;
                case 2:
                    drawText(graphics, "CONGRATULATIONS", screenWidth / 2, screenHeight / 2 - 30, 17);
                    drawText(graphics, "SAINT NICHOLAS", screenWidth / 2, screenHeight / 2 - 15, 17);
                    drawText(graphics, "COLLECTED ALL", screenWidth / 2, screenHeight / 2, 17);
                    drawText(graphics, "GIFTS", screenWidth / 2, screenHeight / 2 + 15, 17);
                    drawText(graphics, new StringBuffer().append("SCORE: ").append(GameSettings.getTotalScore()).toString(), screenWidth / 2, screenHeight / 2 + 30, 17);
            }
        } else {
            // Frees the background image; prepareBackground builds it again when it is needed.
            backBuffer = null;

            // A finished last level switches to the final screen with a fresh timer and draws it
            // once at once.
            if (endType == 1 && level >= this.maxLevel) {
                this.levelOver = true;
                this.endScreenKind = 2;
                frameCounter = 0;
                this.drawEndScreen(2, graphics);
            } else if (endType == 2) {
                // After the final screen, play returns to the main menu with level 0 stored.
                level = 0;
                GameSettings.setLevel(level);
                releaseLevelImages();
                setMenu(0);
                menuMode = 0;
                screenState = 0;
                return;
            }

            // A failed level (kind 0) did not change level, so the same level is loaded again; a
            // finished one loads the next.
            this.loadLevel(level);
        }
    }

    /**
     * Loads the images for the current level and then the level itself. Level 1 is stored in
     * settings as 0, and the menu's Continue needs a stored level above 0.
     */
    private void startLevel() {
        GameSettings.setLevel(level);
        if (level == 1) {
            GameSettings.setLevel(0);
        }

        if (level > 0) {
            menuIndex = 1;
        }

        // level must be 1 to 10 here.
        tilesImage = loadImage(tileImageNames[level - 1]);
        tileSprite = new Sprite(tilesImage, 16, 16);
        santaImage = loadImage("/nicholas.png");
        santaSprite = new Sprite(santaImage, 16, 16);
        santaSprite.setFrame(3);
        frameCounter = 0;
        // levelScore is reset here and not in loadLevel, so a level reloaded from the end screen
        // keeps adding to it.
        levelScore = 0;
        enemies = new Vector();
        this.levelOver = false;
        this.loadLevel(level);
        System.gc();
    }

    /**
     * Drops the level images, sprites and enemy list so the garbage collector can reclaim them.
     */
    private static void releaseLevelImages() {
        tilesImage = null;
        santaImage = null;
        santaSprite = null;
        tileSprite = null;
        enemies = null;
        System.gc();
    }

    /**
     * Has three phases chosen by flags: the level intro, the end screen, or normal play, which
     * draws the board and then either animates a blast or reads input and updates the world.
     */
    private final void drawGame(Graphics graphics) {
        System.gc();
        // tiles of kind 11 may spread into one neighbouring cell per frame at most
        boolean canSpread = true;
        // loadLevel resets frameCounter, so the intro lasts 40 frames; on its last frames the menu
        // music is stopped.
        if (this.introPending && frameCounter < 40) {
            if (frameCounter > 38) {
                try {
                    this.musicPlayer.stop();
                } catch (Exception e) {
                }
            }

            prepareBackground();
            graphics.drawImage(backBuffer, 0, 0, 20);
            backBuffer = null;
            drawText(graphics, new StringBuffer().append(level).append(". LEVEL: ").toString(), screenWidth / 2, screenHeight / 2 - 30, 17);
            drawText(graphics, "YOU HAVE TO COLLECT", screenWidth / 2, screenHeight / 2, 17);
            drawText(graphics, new StringBuffer().append(this.giftsNeeded).append(" GIFTS").toString(), screenWidth / 2, screenHeight / 2 + 15, 17);
            drawText(graphics, "TO REACH THE SLEIGH", screenWidth / 2, screenHeight / 2 + 30, 17);
            System.gc();
        } else if (this.levelOver) {
            this.playMusic(0);
            if (frameCounter < 12) {
                return;
            }

            this.drawEndScreen(this.endScreenKind, graphics);
        } else {
            // From here the intro does not return until the next loadLevel.
            this.introPending = false;
            int keyStates = this.getKeyStates();
            // During the pickup pause only the pickup tile and the new count are drawn; the return
            // also skips input and falling tiles.
            if (this.giftPicked) {
                tileSprite.setFrame(15);
                tileSprite.setPosition(this.targetCell.x * 16 + cameraX, this.targetCell.y * 16 + cameraY);
                tileSprite.paint(graphics);
                if (frameCounter < 5) {
                    drawText(graphics, String.valueOf(this.giftsCollected), this.targetCell.x * 16 + cameraX + 8, this.targetCell.y * 16 + cameraY + 2, 17);
                } else {
                    this.giftPicked = false;
                }

                return;
            }

            this.giftPicked = false;
            this.updateCamera();
            // Visible cell range. Example: screen 176 wide and cameraX -72 give firstColumn 4;
            // (176 + 16) / 16 = 12 with no remainder, so lastColumn is 16, and columns 4 to 15 are
            // drawn, including one column that is only partly visible.
            int firstColumn = -cameraX / 16;
            if (firstColumn < 0) {
                firstColumn = 0;
            }

            int lastColumn = firstColumn + (screenWidth + 16) / 16 + ((screenWidth + 16) % 16 != 0 ? 1 : 0);
            if (lastColumn > 20) {
                lastColumn = 20;
            }

            int firstRow = -cameraY / 16;
            if (firstRow < 0) {
                firstRow = 0;
            }

            int lastRow = firstRow + (screenHeight + 16) / 16 + ((screenHeight + 16) % 16 != 0 ? 1 : 0);
            if (lastRow > 20) {
                lastRow = 20;
            }

            for (int row = firstRow; row < lastRow; ++row) {
                for (int column = firstColumn; column < lastColumn; ++column) {
                    // Each direction uses three sprite frames, base to base + 2 (left 0, right 3,
                    // down 6, up 9). At the base frame the sprite advances only while a move is
                    // running; at base + 2 it returns to the base and releases movingKeyHeld, so
                    // one step shows three frames.
                    if (this.map[column][row] == 5) {
                        tileSprite.setFrame(0);
                        tileSprite.setPosition(column * 16 + cameraX, row * 16 + cameraY);
                        tileSprite.paint(graphics);
                        santaSprite.setPosition(column * 16 + cameraX, row * 16 + cameraY);
                        santaSprite.paint(graphics);
                        if (santaSprite.getFrame() % 3 == 0) {
                            if (movingKeyHeld) {
                                santaSprite.nextFrame();
                            }
                        } else if (santaSprite.getFrame() % 3 == 2) {
                            santaSprite.setFrame(santaSprite.getFrame() - 2);
                            movingKeyHeld = false;
                        } else {
                            santaSprite.nextFrame();
                        }
                    } else if (this.map[column][row] == 10) {
                        if (facing == 1) {
                            tileSprite.setFrame(16);
                        } else {
                            tileSprite.setFrame(10);
                        }

                        tileSprite.setPosition(column * 16 + cameraX, row * 16 + cameraY);
                        tileSprite.paint(graphics);
                    } else {
                        int roll;
                        // Tile 11 picks a random frame from 18 to 20 on each draw, which makes it
                        // flicker.
                        if (this.map[column][row] == 11) {
                            roll = random.nextInt();
                            if (roll < 0) {
                                roll *= -1;
                            }

                            tileSprite.setFrame(18 + roll % 3);
                        } else {
                            tileSprite.setFrame(this.map[column][row]);
                        }

                        tileSprite.setPosition(column * 16 + cameraX, row * 16 + cameraY);
                        tileSprite.paint(graphics);
                    }
                }
            }

            // While the player is caught in a blast, each frame waits 200 ms and redraws the tile
            // 21 cells with cycling frames; input and world updates are skipped until seven frames
            // have passed.
            if (this.explosionActive && this.santaHit) {
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }

                for (int row = firstRow; row < lastRow; ++row) {
                    for (int column = firstColumn; column < lastColumn; ++column) {
                        if (this.map[column][row] == 21) {
                            tileSprite.setFrame(21 + this.explosionFrame % 3);
                            tileSprite.setPosition(column * 16 + cameraX, row * 16 + cameraY);
                            tileSprite.paint(graphics);
                        }
                    }
                }

                ++this.explosionFrame;
                if (this.explosionFrame > 6) {
                    this.explosionActive = false;
                }

            } else {
                // Normal play: read input, move the player, then sweep the grid and move enemies.
                this.clearMoves();
                boolean moved = false;
                // A new direction is taken only when no move animation is running; up wins over
                // right, down and left. Bit 512 is the left soft key, which opens the pause menu.
                if (!movingKeyHeld && keyStates != 0) {
                    if ((keyStates & UP_PRESSED) != 0) {
                        frameCounter = 0;
                        santaSprite.setFrame(9);
                        this.moveDirection.x = 0;
                        this.moveDirection.y = -1;
                        movingKeyHeld = true;
                    } else if ((keyStates & RIGHT_PRESSED) != 0) {
                        frameCounter = 0;
                        santaSprite.setFrame(3);
                        this.moveDirection.x = 1;
                        this.moveDirection.y = 0;
                        movingKeyHeld = true;
                    } else if ((keyStates & DOWN_PRESSED) != 0) {
                        frameCounter = 0;
                        santaSprite.setFrame(6);
                        this.moveDirection.x = 0;
                        this.moveDirection.y = 1;
                        movingKeyHeld = true;
                    } else if ((keyStates & LEFT_PRESSED) != 0) {
                        frameCounter = 0;
                        santaSprite.setFrame(0);
                        this.moveDirection.x = -1;
                        this.moveDirection.y = 0;
                        movingKeyHeld = true;
                    } else if ((keyStates & 512) != 0) {
                        screenState = 0;
                        this.setMenu(1);
                        clearKeyState();
                        return;
                    }
                }

                // targetCell is clamped to 0 to 20 on each axis.
                this.targetCell.x = this.playerCell.x + this.moveDirection.x;
                this.targetCell.y = this.playerCell.y + this.moveDirection.y;
                if (this.targetCell.x < 0) {
                    this.targetCell.x = 0;
                } else if (this.targetCell.x > 20) {
                    this.targetCell.x = 20;
                }

                if (this.targetCell.y < 0) {
                    this.targetCell.y = 0;
                } else if (this.targetCell.y > 20) {
                    this.targetCell.y = 20;
                }

                // aheadCell is two cells away in the move direction, the landing cell for a pushed
                // tile 6.
                this.moveStep.x = this.moveDirection.x * 2;
                this.moveStep.y = this.moveDirection.y * 2;
                this.aheadCell.x = this.playerCell.x + this.moveStep.x;
                this.aheadCell.y = this.playerCell.y + this.moveStep.y;
                // Cells 0 and 1 are entered directly. Tile 6 can be pushed sideways or down into
                // an empty (0) cell beyond it. The y test rejects pushing upward: with dy = -1,
                // aheadCell.y is player.y - 2, which equals targetCell.y - 1. For example, from
                // row 5 the target is row 4 and the cell ahead is row 3.
                if (this.map[this.targetCell.x][this.targetCell.y] != 0 && this.map[this.targetCell.x][this.targetCell.y] != 1) {
                    if (this.map[this.targetCell.x][this.targetCell.y] == 6 && this.aheadCell.y != this.targetCell.y - 1) {
                        if (this.aheadCell.x >= 0 && this.aheadCell.x <= 20 && this.aheadCell.y >= 0 && this.aheadCell.y <= 20 && this.map[this.aheadCell.x][this.aheadCell.y] == 0) {
                            this.map[this.aheadCell.x][this.aheadCell.y] = this.map[this.targetCell.x][this.targetCell.y];
                            moved = true;
                        }
                    } else if (this.map[this.targetCell.x][this.targetCell.y] == 7) {
                        this.giftPicked = true;
                        ++this.giftsCollected;
                        levelScore += this.giftsCollected < this.giftsNeeded ? pointsPerGift : pointsPerLastGift;
                        this.playMusic(1);
                        frameCounter = 0;
                        if (this.giftsCollected == this.giftsNeeded) {
                            this.map[this.exitCell.x][this.exitCell.y] = 13;
                        }

                        moved = true;
                    } else if (this.map[this.targetCell.x][this.targetCell.y] == 13) {
                        moved = true;
                    }
                } else {
                    moved = true;
                }

                // The player moves by writing 5 into the target cell and clearing the old one,
                // which overwrites whatever was picked up there.
                if (moved) {
                    this.map[this.targetCell.x][this.targetCell.y] = 5;
                    this.map[this.playerCell.x][this.playerCell.y] = 0;
                    this.playerCell.x = this.targetCell.x;
                    this.playerCell.y = this.targetCell.y;
                }

                // Reaching the exit banks levelScore into the total score and advances level. Past
                // the last level it wraps to 1 without being stored.
                if (this.playerCell.x == this.exitCell.x && this.playerCell.y == this.exitCell.y) {
                    if (level == this.maxLevel) {
                        this.levelOver = true;
                        this.endScreenKind = 2;
                    } else {
                        this.levelOver = true;
                        this.endScreenKind = 1;
                    }

                    frameCounter = 0;
                    GameSettings.setTotalScore(GameSettings.getTotalScore() + levelScore);
                    ++level;
                    if (level < this.maxLevel + 1) {
                        GameSettings.setLevel(level);
                    } else {
                        level = 1;
                    }
                }

                // hitCell stays at (0, 0) unless the sweep finds a hit.
                Point hitCell = new Point();
                // Checks whether the blast tiles cleared on the last frame are all gone; only then
                // does the hit become a lost level.
                if (this.santaHit && this.blastCleared) {
                    for (int row = 18; row >= 0 && this.blastCleared; --row) {
                        for (int column = 0; column < 20 && this.blastCleared; ++column) {
                            if (this.map[column][row] == 21) {
                                this.blastCleared = false;
                            }
                        }
                    }

                    if (this.blastCleared) {
                        this.santaHit = false;
                        this.levelLost = true;
                    }
                }

                this.blastCleared = false;

                // The sweep runs from row 18 up to 0. Row 19 is never a source, so row + 1 stays
                // inside the grid, and a tile that falls into a row already passed moves only one
                // row per frame.
                for (int row = 18; row >= 0; --row) {
                    for (int column = 0; column < 20; ++column) {
                        this.santaBesideEnemy = false;
                        this.hitByFall = false;
                        this.growthNearby = false;
                        // Since && binds tighter than ||, the test that the cell holds an enemy (9
                        // or 10) goes only with the left-neighbour check; the other three checks
                        // mark any cell next to a tile 11.
                        if (row - 1 > 0 && this.map[column][row - 1] == 11 || column + 1 < 20 && this.map[column + 1][row] == 11 || row + 1 < 20 && this.map[column][row + 1] == 11 || column - 1 > 0 && this.map[column - 1][row] == 11 && (this.map[column][row] == 9 || this.map[column][row] == 10)) {
                            this.growthNearby = true;
                            hitCell = new Point(column, row);
                        }

                        // Blast tiles from the previous frame are cleared here. Once levelLost is
                        // set, any cell that is not a blast tile triggers the failed end screen.
                        if (this.map[column][row] == 21) {
                            this.map[column][row] = 0;
                            this.blastCleared = true;
                            frameCounter = 0;
                        } else if (this.levelLost) {
                            this.levelOver = true;
                            this.endScreenKind = 0;
                            frameCounter = 0;
                        }

                        // A player with an enemy directly above, below, left or right is marked
                        // hit at its own cell.
                        if (this.map[column][row] == 5) {
                            if (row - 1 > 0 && (this.map[column][row - 1] == 9 || this.map[column][row - 1] == 10) || column + 1 < 20 && (this.map[column + 1][row] == 9 || this.map[column + 1][row] == 10) || row + 1 < 20 && (this.map[column][row + 1] == 9 || this.map[column][row + 1] == 10) || column - 1 > 0 && (this.map[column - 1][row] == 9 || this.map[column - 1][row] == 10)) {
                                this.santaBesideEnemy = true;
                                hitCell = new Point(column, row);
                                this.santaHit = true;
                            }
                        } else if (this.map[column][row] == 6 || this.map[column][row] == 7 || this.growthNearby || this.santaBesideEnemy) {
                            int fallingTile = this.map[column][row] == 6 ? 6 : (this.map[column][row] == 7 ? 7 : 63);
                            if (fallingTile != 63 && this.map[column][row + 1] == 0) {
                                this.map[column][row + 1] = fallingTile;
                                this.map[column][row] = 0;
                                this.playMusic(2);
                                if (row + 2 < 20 && (this.map[column][row + 2] == 9 || this.map[column][row + 2] == 10 || this.map[column][row + 2] == 5)) {
                                    this.hitByFall = true;
                                    hitCell = new Point(column, row + 2);
                                }
                            } else if (fallingTile != 63 && (this.map[column][row + 1] == 6 || this.map[column][row + 1] == 7)) {
                                if (this.map[column + 1][row + 1] == 0 && this.map[column + 1][row] == 0) {
                                    this.map[column + 1][row + 1] = fallingTile;
                                    this.map[column][row] = 0;
                                    if (row + 2 < 20 && (this.map[column + 1][row + 2] == 9 || this.map[column + 1][row + 2] == 10 || this.map[column + 1][row + 2] == 5)) {
                                        this.hitByFall = true;
                                        hitCell = new Point(column + 1, row + 2);
                                    }
                                } else if (this.map[column - 1][row + 1] == 0 && this.map[column - 1][row] == 0) {
                                    this.map[column - 1][row + 1] = fallingTile;
                                    this.map[column][row] = 0;
                                    if (row + 2 < 20 && (this.map[column - 1][row + 2] == 9 || this.map[column - 1][row + 2] == 10 || this.map[column - 1][row + 2] == 5)) {
                                        this.hitByFall = true;
                                        hitCell = new Point(column - 1, row + 2);
                                    }
                                }
                            }
                        }

                        // A hit enemy or player blasts the 3 by 3 area around hitCell. A tile 9
                        // enemy turns it into gifts (7); anything else becomes blast tiles (21)
                        // and starts the animation. The player is blasted only by standing beside
                        // an enemy or by a falling tile, not by tile 11. The changed cells are
                        // those holding 0, 1, 3, 4, 7 or 11, the cell above the centre, and the
                        // centre itself when inside 1 to 19.
                        blast: {
                            if ((this.santaBesideEnemy || this.growthNearby || this.hitByFall) && (this.map[hitCell.x][hitCell.y] == 9 || this.map[hitCell.x][hitCell.y] == 10 || this.map[hitCell.x][hitCell.y] == 5)) {
                                boolean turnsToGifts = this.map[hitCell.x][hitCell.y] == 9;
                                if (this.map[hitCell.x][hitCell.y] == 5) {
                                    if (!this.santaBesideEnemy && !this.hitByFall) {
                                        break blast;
                                    }

                                    this.santaHit = true;
                                }

                                for (int x = hitCell.x - 1; x <= hitCell.x + 1; ++x) {
                                    for (int y = hitCell.y - 1; y <= hitCell.y + 1; ++y) {
                                        if (this.map[x][y] == 0 || this.map[x][y] == 1 || this.map[x][y] == 3 || this.map[x][y] == 4 || this.map[x][y] == 7 || this.map[x][y] == 11 || x == hitCell.x && y == hitCell.y - 1 || x == hitCell.x && y == hitCell.y && x > 0 && x < 20 && y > 0 && y < 20) {
                                            if (turnsToGifts) {
                                                this.map[x][y] = 7;
                                            } else {
                                                this.map[x][y] = 21;
                                                this.explosionActive = true;
                                                this.explosionFrame = 0;
                                            }

                                            for (int index = 0; index < enemies.size(); ++index) {
                                                Rect enemy = (Rect)enemies.elementAt(index);
                                                if (enemy.x == hitCell.x && enemy.y == hitCell.y) {
                                                    enemies.removeElementAt(index);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // A 6 or 7 resting on a tile 4 is removed, and the other kind appears
                        // under the 4 if that cell is empty; for example a 6 on a 4 leaves a 7
                        // below it.
                        if (this.map[column][row] == 4 && row > 1 && (this.map[column][row - 1] == 6 || this.map[column][row - 1] == 7)) {
                            if (this.map[column][row + 1] == 0) {
                                this.map[column][row + 1] = this.map[column][row - 1] == 6 ? 7 : 6;
                            }

                            this.map[column][row - 1] = 0;
                        }

                        // Tile 11 may grow on frames where frameCounter is 0 or 100, at most once
                        // per frame. An even roll picks a horizontal step of roll % 3 - 1 and an
                        // odd roll a vertical one. Example: roll 8 gives dx = 1, to the right;
                        // roll 4 gives dx = 0, which targets the tile itself and changes nothing.
                        if (this.map[column][row] == 11 && canSpread && frameCounter % 100 == 0) {
                            int dx = 0;
                            int dy = 0;
                            int roll = random.nextInt();
                            if (roll < 0) {
                                roll *= -1;
                            }

                            if (roll % 2 == 0) {
                                dx = roll % 3;
                                --dx;
                            } else {
                                dy = roll % 3;
                                --dy;
                            }

                            // Growth needs an empty or walkable (0 or 1) target strictly inside
                            // the border.
                            if (column + dx < 20 && column + dx > 0 && (row + dy < 20 && row + dy > 0 && (this.map[column + dx][row + dy] == 0 || this.map[column + dx][row + dy] == 1))) {
                                this.map[column + dx][row + dy] = 11;
                                canSpread = false;
                            }
                        }
                    }
                }

                // Enemies step every 11 - level frames, so every 10th frame on level 1 and every
                // frame on level 10. Each enemy follows a wall: kind 0 first tries to turn
                // clockwise, kind 1 counter-clockwise, then keeps straight, otherwise reverses.
                // Only empty (0) cells are entered. The four direction blocks are not chained with
                // else, so after a turn the block for the new direction runs in the same update
                // and the enemy can move more than one cell.
                if (frameCounter % (11 - level) == 0) {
                    for (int index = 0; index < enemies.size(); ++index) {
                        Rect enemy = (Rect)enemies.elementAt(index);
                        Point previous = new Point(enemy.x, enemy.y);
                        if (enemy.width == 0) {
                            if (enemy.height == 0 && this.map[enemy.x + 1][enemy.y] == 0) {
                                ++enemy.x;
                                enemy.width = 1;
                            } else if (enemy.height == 1 && this.map[enemy.x - 1][enemy.y] == 0) {
                                --enemy.x;
                                enemy.width = 3;
                            } else if (this.map[enemy.x][enemy.y - 1] == 0) {
                                --enemy.y;
                            } else {
                                enemy.width = 2;
                            }
                        }

                        if (enemy.width == 1) {
                            if (enemy.height == 0 && this.map[enemy.x][enemy.y + 1] == 0) {
                                ++enemy.y;
                                enemy.width = 2;
                            } else if (enemy.height == 1 && this.map[enemy.x][enemy.y - 1] == 0) {
                                --enemy.y;
                                enemy.width = 0;
                            } else if (this.map[enemy.x + 1][enemy.y] == 0) {
                                ++enemy.x;
                            } else {
                                enemy.width = 3;
                            }
                        }

                        if (enemy.width == 2) {
                            if (enemy.height == 0 && this.map[enemy.x - 1][enemy.y] == 0) {
                                --enemy.x;
                                enemy.width = 3;
                            } else if (enemy.height == 1 && this.map[enemy.x + 1][enemy.y] == 0) {
                                ++enemy.x;
                                enemy.width = 1;
                            } else if (this.map[enemy.x][enemy.y + 1] == 0) {
                                ++enemy.y;
                            } else {
                                enemy.width = 0;
                            }
                        }

                        if (enemy.width == 3) {
                            if (enemy.height == 0 && this.map[enemy.x][enemy.y - 1] == 0) {
                                --enemy.y;
                                enemy.width = 0;
                            } else if (enemy.height == 1 && this.map[enemy.x][enemy.y + 1] == 0) {
                                ++enemy.y;
                                enemy.width = 2;
                            } else if (this.map[enemy.x - 1][enemy.y] == 0) {
                                --enemy.x;
                            } else {
                                enemy.width = 1;
                            }
                        }

                        // facing is set from each kind-0 enemy in turn, so the last one processed
                        // decides it.
                        if (enemy.height == 0) {
                            if (enemy.x - previous.x < 0) {
                                this.facing = 2;
                            }

                            if (enemy.x - previous.x > 0) {
                                this.facing = 1;
                            }

                            if (enemy.x - previous.x == 0) {
                                this.facing = 0;
                            }
                        }

                        enemies.setElementAt(enemy, index);
                        // The grid follows the enemy: its old cell is cleared and the new one gets
                        // 10 or 9 by kind.
                        if (enemy.x != previous.x || enemy.y != previous.y) {
                            this.map[previous.x][previous.y] = 0;
                            this.map[enemy.x][enemy.y] = enemy.height == 0 ? 10 : 9;
                        }
                    }
                }

                // once no tile of kind 11 has a free neighbour left, all of them turn into gifts
                boolean spreadBlocked = true;

                // Scans the inner cells 1 to 18 and stops at the first tile 11 with a 0 or 1
                // neighbour. With no tile 11 at all, the flag stays true and the conversion below
                // changes nothing.
                search: for (int column = 1; column < 19; ++column) {
                    for (int row = 1; row < 19; ++row) {
                        if (this.map[column][row] == 11 && (this.map[column][row - 1] == 0 || this.map[column][row - 1] == 1 || this.map[column - 1][row] == 0 || this.map[column - 1][row] == 1 || this.map[column][row + 1] == 0 || this.map[column][row + 1] == 1 || this.map[column + 1][row] == 0 || this.map[column + 1][row] == 1)) {
                            spreadBlocked = false;
                            break search;
                        }
                    }
                }

                if (spreadBlocked) {
                    for (int column = 1; column < 19; ++column) {
                        for (int row = 1; row < 19; ++row) {
                            if (this.map[column][row] == 11) {
                                this.map[column][row] = 7;
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * The first call starts a 3000 ms timer, plays the menu track and stores the level, with the
     * last level stored as 0. When the timer runs out, loadingKind below 20 is acted on; kinds 20
     * and 21 instead wait for the fire key, where 20 restarts the timer and 21 goes to the main
     * menu.
     */
    private void drawLoading(Graphics graphics) {
        int keyStates = this.getKeyStates();
        if (loadingStart == 0) {
            loadingStart = System.currentTimeMillis();
            this.playMusic(0);
            GameSettings.setLevel(level == this.maxLevel ? 0 : level);
        }

        if (System.currentTimeMillis() - loadingStart - loadingDelay > 0L && loadingKind < 20) {
            loadingStart = 0L;
            // screenState first takes loadingKind, then each case sets the real screen; kind 16
            // falls through to default after opening the menu.
            screenState = loadingKind;
            switch (loadingKind) {
                case 1:
                    screenState = 1;
                    releaseLevelImages();
                    return;
                case 2:
                    screenState = 1;
                    clearTextImages();
                    this.startLevel();
                    return;
                case 15:
                    screenState = 1;
                    releaseLevelImages();
                    return;
                case 16:
                    this.setMenu(0);
                    screenState = 0;
                default:
                    return;
            }
        }

        if (loadingKind == 20 && (keyStates & FIRE_PRESSED) != 0) {
            loadingStart = 0L;
        } else if (loadingKind == 21 && (keyStates & FIRE_PRESSED) != 0) {
            loadingStart = 0L;
            this.setMenu(0);
            screenState = 0;
            return;
        }

        graphics.setColor(23249);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 66);
        switch (loadingKind) {
            case 1:
            case 2:
                // Kinds 1 and 2 only show a loading label while the timer runs.
                drawText(graphics, "loading", screenWidth / 2, screenHeight / 3, 17);
                return;
            case 16:
                graphics.setColor(15954977);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Anchor 3 is HCENTER|VCENTER, centring the splash.
                graphics.drawImage(loadImage("/akiza.png"), screenWidth / 2, screenHeight / 2, 3);
                System.gc();
                // the publisher properties of the descriptor are checked only once
                if (licenseState == -1) {
                    // The code checked is every OYUN-1, OYUN-2 and following property value joined
                    // in order until one is missing, followed by PUBLISHERNO.
                    String games = "";
                    int index = 1;

                    String property;
                    while ((property = midlet.getAppProperty(new StringBuffer().append("OYUN-").append(index).toString())) != null) {
                        games = new StringBuffer().append(games).append(property).toString();
                        ++index;
                    }

                    String publisherNumber = midlet.getAppProperty("PUBLISHERNO");
                    String publisherKey = midlet.getAppProperty("PUBLISHERKEY");
                    String appType;
                    if ((appType = midlet.getAppProperty("APPTYPE")) == null) {
                        licenseState = 0;
                    }

                    checkLicense(new StringBuffer().append(games).append(publisherNumber).toString(), publisherKey, appType);
                    if (licenseState == -1) {
                        licenseState = 0;
                    }
                }

                System.gc();
        }
    }

    /**
     * Menu 0 is the main menu with its splash image, and selects Continue when a level is stored
     * and nothing else is selected. Menu 1 is the pause menu, starting at Continue, without the
     * splash. Both restart the menu track.
     */
    private void setMenu(int menuNumber) {
        if (menuNumber == 0) {
            currentMenu = mainMenuItems;
            splashImage = loadImage("/splash.png");
            if (level > 0 && menuIndex == 0) {
                menuIndex = 1;
            }
        } else if (menuNumber == 1) {
            menuIndex = 0;
            currentMenu = pauseMenuItems;
            splashImage = null;
        }

        this.playMusic(0);
        menuMode = menuNumber;
        System.gc();
    }

    private static void clearSplash() {
        splashImage = null;
        System.gc();
    }

    /**
     * Reads and clears keys, then handles one action per frame before drawing the selected entry.
     * Left and right cycle and wrap: with 8 entries, left from 0 gives -1 % 8 = -1, reset to 7.
     * When licenseState is 1 the main menu skips entry 7, so left lands on 6 and right from 6
     * wraps to 0.
     */
    private void drawMenu(Graphics graphics) {
        int keyStates = this.getKeyStates();
        clearKeyState();
        if (keyStates != 0) {
            if ((keyStates & LEFT_PRESSED) != 0) {
                menuIndex = (menuIndex - 1) % currentMenu.length;
                if (menuIndex < 0) {
                    menuIndex = currentMenu.length - 1;
                }

                if (menuIndex == 7 && licenseState == 1 && menuMode == 0) {
                    --menuIndex;
                }
            } else if ((keyStates & RIGHT_PRESSED) != 0) {
                menuIndex = (menuIndex + 1) % currentMenu.length;
                if (menuIndex == 7 && licenseState == 1 && menuMode == 0) {
                    menuIndex = (menuIndex + 1) % currentMenu.length;
                }
            } else if ((keyStates & FIRE_PRESSED) != 0 || (keyStates & 512) != 0) {
                if (menuMode == 0) {
                    switch (menuIndex) {
                        // New Game clears level and total score and opens the help text in mode
                        // 25, which starts level 1 when it is closed.
                        case 0:
                            level = 0;
                            GameSettings.setLevel(level);
                            GameSettings.setTotalScore(0);
                            clearSplash();
                            screenState = 2;
                            this.openTextScreen(25);
                            return;
                        case 1:
                            // Continue works only with a stored level from 1 to 10; otherwise the
                            // key does nothing.
                            if (level > 0 && level <= this.maxLevel) {
                                this.introPending = true;
                                clearSplash();
                                this.startLevel();
                                screenState = 1;
                                return;
                            }
                            break;
                        case 2:
                            clearSplash();
                            screenState = 2;
                            this.openTextScreen(10);
                            return;
                        case 3:
                            GameSettings.setSoundEnabled(!GameSettings.getSoundEnabled());
                            if (GameSettings.getSoundEnabled()) {
                                this.playMusic(0);
                            } else {
                                try {
                                    this.musicPlayer.stop();
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case 4:
                            GameSettings.setVibrationEnabled(!GameSettings.getVibrationEnabled());
                            break;
                        case 5:
                            clearSplash();
                            screenState = 2;
                            this.openTextScreen(20);
                            return;
                        case 6:
                            clearSplash();
                            screenState = 2;
                            this.openTextScreen(30);
                            return;
                        case 7:
                            midlet.quit();
                            return;
                    }
                } else if (menuMode == 1) {
                    switch (menuIndex) {
                        case 0:
                            // Continue after a level has ended starts the level again; otherwise
                            // play resumes where it stopped. Either way the menu music stops.
                            if (this.levelOver) {
                                releaseLevelImages();
                                clearSplash();
                                screenState = 1;
                                this.startLevel();

                                try {
                                    this.musicPlayer.stop();
                                    return;
                                } catch (Exception e) {
                                    return;
                                }
                            }

                            clearSplash();
                            screenState = 1;

                            try {
                                this.musicPlayer.stop();
                                return;
                            } catch (Exception e) {
                                return;
                            }
                        case 1:
                            GameSettings.setSoundEnabled(!GameSettings.getSoundEnabled());
                            if (GameSettings.getSoundEnabled()) {
                                this.playMusic(0);
                            } else {
                                try {
                                    this.musicPlayer.stop();
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case 2:
                            GameSettings.setVibrationEnabled(!GameSettings.getVibrationEnabled());
                            break;
                        case 3:
                            // Main Menu drops the level images before showing the main menu at its
                            // first entry.
                            releaseLevelImages();
                            clearSplash();
                            menuIndex = 0;
                            this.setMenu(0);
                            screenState = 0;
                            return;
                        case 4:
                            midlet.quit();
                            return;
                    }
                }
            }
        }

        if (splashImage != null) {
            graphics.drawImage(splashImage, 0, 0, 20);
        }

        if (menuMode == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
            graphics.setColor(16776960);
            graphics.drawLine(0, screenHeight - 20, screenWidth, screenHeight - 20);
        } else {
            graphics.setColor(16776960);
        }

        // The sound and vibration entries show their current state instead of their stored text.
        String label = currentMenu[menuIndex];
        if (currentMenu[menuIndex].equals("Ses")) {
            label = GameSettings.getSoundEnabled() ? "Sound On" : "Sound Off";
        } else if (currentMenu[menuIndex].equals("Titre\u015fim")) {
            label = GameSettings.getVibrationEnabled() ? "VIbratIon On" : "VIbratIon Off";
        }

        // Centres the label in the bottom 20-pixel strip: with glyphHeight 8 the offset is 14, so
        // the glyph spans from 14 to 6 pixels above the bottom.
        int bottomOffset = (20 + glyphHeight) / 2;
        drawText(graphics, new StringBuffer().append("< ").append(label).append(" >").toString(), screenWidth / 2, screenHeight - bottomOffset, 17);
        System.gc();
    }

    private static final void clearTextImages() {
        backBuffer = null;
        tilesImage = null;
        textLines = null;
        System.gc();
    }

    /**
     * Picks the lines for screenKind and fits as many as the space between textTop and a 20-pixel
     * footer allows; for example height 208 and lineHeight 10 give (208 - 25 - 20) / 10 = 16
     * lines. It also reloads level from settings, which is where Continue gets its level.
     */
    private final void openTextScreen(int screenKind) {
        System.gc();
        textScreenKind = screenKind;
        textScroll = 0;
        linesPerPage = (screenHeight - textTop - 20) / lineHeight;
        switch (textScreenKind) {
            case 10:
                textLines = new String[] {"THE POINT", "YOU HAVE", "COLLECTED", Integer.toString(GameSettings.getTotalScore())};
                break;
            case 20:
            case 25:
                textLines = helpLines;
                break;
            case 30:
                textLines = aboutLines;
                break;
            case 40:
                // Screen 40 needs licenseState 2.
                if (licenseState != 2) {
                    midlet.quit();
                }

                Vector games = new Vector();
                String joined = "";
                int index = 1;

                String property;
                while ((property = midlet.getAppProperty(new StringBuffer().append("OYUN-").append(index).toString())) != null) {
                    joined = new StringBuffer().append(joined).append(property).toString();
                    games.addElement(property);
                    ++index;
                }

                String publisherNumber = midlet.getAppProperty("PUBLISHERNO");
                midlet.getAppProperty("PUBLISHERKEY");
                Vector lines = new Vector();

                // each entry is "title/code" and becomes a block of SMS ordering instructions
                for (int gameIndex = 0; gameIndex < games.size(); ++gameIndex) {
                    String entry = (String)games.elementAt(gameIndex);
                    int slash = entry.indexOf("/");
                    String title = entry.substring(0, slash);
                    String code = entry.substring(slash + 1);
                    lines.addElement(title);
                    lines.addElement("K\u0131sa mesajla");
                    lines.addElement(new StringBuffer().append(code).append(" yaz").toString());
                    lines.addElement(new StringBuffer().append(publisherNumber).append(" no'ya gonder").toString());
                    lines.addElement("oyun cebine gelsin");
                    lines.addElement("");
                }

                // Removes the blank line after the last block; with no OYUN entries the list is
                // empty and this removal throws.
                lines.removeElementAt(lines.size() - 1);
                games.removeAllElements();
                String[] result = new String[lines.size()];

                for (int lineIndex = 0; lineIndex < lines.size(); ++lineIndex) {
                    result[lineIndex] = lines.elementAt(lineIndex).toString();
                }

                lines.removeAllElements();
                textLines = result;
                linesPerPage = 6;
        }

        level = GameSettings.getLevel();
        this.playMusic(0);
        System.gc();
    }

    /**
     * Pages through textLines with left and right and leaves on fire or the left soft key.
     * lastPage is the zero-based index of the last page: 14 help lines at 12 per page give 14 / 12
     * = 1 with remainder 2, so 1; 24 lines give 2 minus 1, also 1.
     */
    private void drawTextScreen(Graphics graphics) {
        int lastPage = textLines.length / linesPerPage;
        if (textLines.length % linesPerPage == 0) {
            --lastPage;
        }

        int keyStates = this.getKeyStates();
        clearKeyState();
        if (keyStates != 0) {
            if ((keyStates & LEFT_PRESSED) != 0) {
                --textScroll;
                if (textScroll < 0) {
                    textScroll = 0;
                }
            } else if ((keyStates & RIGHT_PRESSED) != 0) {
                ++textScroll;
                if (textScroll > lastPage) {
                    textScroll = lastPage;
                }
            } else if ((keyStates & FIRE_PRESSED) != 0 || (keyStates & 512) != 0) {
                // Mode 25 starts the game at level 1; every other mode returns to the main menu.
                switch (textScreenKind) {
                    case 10:
                    case 20:
                    case 30:
                    case 40:
                        clearTextImages();
                        this.setMenu(0);
                        screenState = 0;
                        return;
                    case 25:
                        clearTextImages();
                        screenState = 1;
                        this.introPending = true;
                        level = 1;
                        this.startLevel();
                        return;
                }
            }
        }

        int visibleLines;
        // The last page shows what is left: 14 lines on page 1 show 14 - 12 = 2. A single page
        // shows all lines up to linesPerPage.
        if (textScroll == lastPage) {
            visibleLines = textLines.length - textScroll * linesPerPage;
            if (textScroll == 0) {
                visibleLines = textLines.length < linesPerPage ? textLines.length : linesPerPage;
            }
        } else {
            visibleLines = linesPerPage;
        }

        prepareBackground();
        if (backBuffer != null) {
            graphics.drawImage(backBuffer, 0, 0, 20);
        }

        graphics.setColor(23249);
        switch (textScreenKind) {
            case 10:
                graphics.setColor(-1);
                drawText(graphics, "SCORE", screenWidth / 2, 5, 17);
                break;
            case 20:
                graphics.setColor(-1);
                drawText(graphics, "HELP", screenWidth / 2, 5, 17);
                break;
            case 25:
                graphics.setColor(16711680);
                drawText(graphics, "SAINT NICHOLAS", screenWidth / 2, 5, 17);
                break;
            case 30:
                graphics.setColor(-1);
                drawText(graphics, "ABOUT", screenWidth / 2, 5, 17);
                break;
            case 40:
                drawText(graphics, "YEN\u0130 OYUN \u0130ND\u0130R", screenWidth / 2, 5, 17);
                // These statics keep their new values for later text screens.
                linesPerPage = 6;
                lineHeight = 17;
        }

        graphics.setColor(16711680);

        for (int line = textScroll * linesPerPage; line < textScroll * linesPerPage + visibleLines; ++line) {
            drawText(graphics, textLines[line], screenWidth / 2, textTop + (line - textScroll * linesPerPage) * lineHeight, 17);
        }

        // The footer shows < when an earlier page exists and > when a later one does.
        String footerMiddle = new StringBuffer().append(textScroll > 0 ? "<" : " ").append(" O ").toString();
        String footer = textScroll < lastPage ? new StringBuffer().append(footerMiddle).append(">").toString() : new StringBuffer().append(footerMiddle).append(" ").toString();
        // Uses the system font height to centre the footer in the bottom strip.
        int footerOffset = (20 + graphics.getFont().getHeight()) / 2;
        drawText(graphics, footer, screenWidth / 2, screenHeight - footerOffset, 17);
    }

    /**
     * Quits the application unless the CCHECKER property equals a fixed text, then starts the
     * frame thread.
     */
    public final synchronized void startLoop() {
        String checker = "";

        try {
            checker = midlet.getAppProperty("CCHECKER");
        } catch (Exception e) {
        }

        if (checker == null) {
            checker = "";
        }

        try {
            if (!checker.equals("AKZERG")) {
                midlet.quit();
            }
        } catch (Exception e) {
        }

        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    public final synchronized void stopLoop() {
        this.loopThread = null;
    }

    /**
     * Each frame repaints and waits out the rest of a 75 ms slot, about 13 frames per second.
     * frameCounter runs from 0 to 119. The wait happens inside synchronized(this), which the
     * monitor rules require, and continue skips the yield. If a frame takes 75 ms or more, the
     * thread only yields. Any exception ends the loop.
     */
    public final void run() {
        while (this.loopThread != null) {
            try {
                long start = System.currentTimeMillis();
                if (++frameCounter % 120 == 0) {
                    frameCounter = 0;
                }

                this.repaint();
                this.serviceRepaints();
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed < 75L) {
                    synchronized(this) {
                        this.wait(75L - elapsed);
                        continue;
                    }
                }

                Thread.yield();
            } catch (Exception e) {
                System.err.println(new StringBuffer().append("Exception [run]").append(e).toString());
                break;
            }
        }

    }

    /**
     * The game screen returns without clearing key state, so held direction keys stay visible to
     * the next frame; the other screens clear it after drawing. An unknown state draws nothing.
     */
    public final void paint(Graphics graphics) {
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();
        if (this.isShown()) {
            if (screenState == 0) {
                this.drawMenu(graphics);
            } else if (screenState == 1) {
                this.drawGame(graphics);
                return;
            } else if (screenState == 2) {
                this.drawTextScreen(graphics);
            } else if (screenState == 3) {
                this.drawLoading(graphics);
            } else {
                return;
            }

            clearKeyState();
        }

    }

    /**
     * Replaces GameCanvas.getKeyStates with the event-built masks: the latched press is returned
     * once and then cleared, and held keys are added each time.
     */
    public final int getKeyStates() {
        int pressed = keysPressed;
        keysPressed = 0;
        return pressed | keysHeld;
    }

    private static void clearKeyState() {
        keysHeld = 0;
        keysPressed = 0;
    }

    // the soft keys get their own bits above the game-action bits (UP to FIRE; GAME_A to GAME_D get none)
    private int keyCodeToMask(int keyCode) {
        // Game actions map to 1 << action masked to bits 0 to 8, so FIRE, action 8, gives 256,
        // which equals FIRE_PRESSED. Key code -6 gives 512 and -7 gives 1024. A key with no game
        // action gives bit 1, which none of the direction, fire or soft-key tests match.
        return keyCode == -6 ? 512 : (keyCode == -7 ? 1024 : (keyCode == 0 ? 2048 : (keyCode == 0 ? 4096 : (1 << this.getGameAction(keyCode)) & 511)));
    }

    public final void keyPressed(int keyCode) {
        keysHeld |= this.keyCodeToMask(keyCode);
        // The latch copies every key held now, not only the new one.
        keysPressed = keysHeld;
    }

    public final void keyReleased(int keyCode) {
        // Clears only the held bit; a latched press stays until getKeyStates reads it.
        keysHeld &= ~this.keyCodeToMask(keyCode);
    }

    public final void showNotify() {
        super.showNotify();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Returns null when the image cannot be created; for the font, a null makes the class's static
     * initialisation fail when glyphWidth is computed.
     */
    private static final Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
        return image;
    }

    /**
     * Builds the screen-sized background once, filling it with tile frame 0 and one extra row and
     * column to cover partial tiles. It stays cached until a caller sets backBuffer to null. The
     * static tilesImage is left null afterwards, while tileSprite keeps its own image.
     */
    private static final void prepareBackground() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            Graphics bufferGraphics = backBuffer.getGraphics();
            bufferGraphics.setColor(16711935);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            tilesImage = loadImage("/images.png");
            if (tilesImage != null) {
                Sprite tile = new Sprite(tilesImage, 16, 16);
                int columns = screenWidth / 16 + 1;
                int rows = screenHeight / 16 + 1;

                for (int column = 0; column < columns; ++column) {
                    for (int row = 0; row < rows; ++row) {
                        tile.setFrame(0);
                        tile.setPosition(column * 16, row * 16);
                        tile.paint(bufferGraphics);
                    }
                }
            }

            tilesImage = null;
        }

        System.gc();
    }

    // draws text with the bitmap font, one glyph per clip rectangle
    private static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        text = text.replace('i', '\u0130');
        text = text.replace('\u0131', 'I');
        text = text.replace('\u015f', '\u015e');
        text = text.replace('\u011f', '\u011e');
        text = text.replace('\u00e7', '\u00c7');
        text = text.replace('\u00fc', '\u00dc');
        text = text.replace('\u00f6', '\u00d6').toUpperCase();
        char[] chars = text.toCharArray();
        int length = text.length();
        if ((anchor & 8) != 0) {
            x -= length * glyphWidth;
        } else if ((anchor & 1) != 0) {
            x -= length * glyphWidth / 2;
        }

        if ((anchor & 32) != 0) {
            y -= glyphHeight;
        } else if ((anchor & 2) != 0) {
            y -= glyphHeight / 2;
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        for (int i = 0; i < length; ++i) {
            graphics.setClip(x, y, glyphWidth, glyphHeight);
            int glyphIndex;
            switch (chars[i]) {
                case '\u00c7':
                    glyphIndex = 58;
                    break;
                case '\u00d6':
                    glyphIndex = 61;
                    break;
                case '\u00dc':
                    glyphIndex = 63;
                    break;
                case '\u00e7':
                    glyphIndex = 90;
                    break;
                case '\u00f6':
                    glyphIndex = 93;
                    break;
                case '\u00fc':
                    glyphIndex = 95;
                    break;
                case '\u011e':
                    glyphIndex = 59;
                    break;
                case '\u011f':
                    glyphIndex = 91;
                    break;
                case '\u0130':
                    glyphIndex = 60;
                    break;
                case '\u0131':
                    glyphIndex = 92;
                    break;
                case '\u015e':
                    glyphIndex = 62;
                    break;
                case '\u015f':
                    glyphIndex = 94;
                    break;
                default:
                    glyphIndex = chars[i] - 33;
            }

            graphics.drawImage(fontImage, x - glyphWidth * glyphIndex, y, 20);
            x += glyphWidth;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Does nothing while sound is off. Asking for the track already loaded restarts the same
     * player. Otherwise the old player is closed and a MIDI player is built from the resource for
     * that track. Track 0 loops forever (loop count -1), and every error is ignored.
     */
    private void playMusic(int track) {
        if (GameSettings.getSoundEnabled()) {
            try {
                if (track == this.lastMusicTrack && this.musicPlayer != null) {
                    this.musicPlayer.start();
                    return;
                }

                if (this.musicPlayer != null) {
                    this.musicPlayer.close();
                    this.musicPlayer = null;
                    System.gc();
                }

                InputStream stream = null;
                switch (track) {
                    case 0:
                        stream = this.getClass().getResourceAsStream("/fon.mid");
                        break;
                    case 1:
                        stream = this.getClass().getResourceAsStream("/elmas.mid");
                        break;
                    case 2:
                        stream = this.getClass().getResourceAsStream("/rock.mid");
                }

                this.musicPlayer = Manager.createPlayer(stream, "audio/midi");
                this.lastMusicTrack = track;
                this.musicPlayer.realize();
                this.musicPlayer.prefetch();
                if (track == 0) {
                    this.musicPlayer.setLoopCount(-1);
                }

                this.musicPlayer.start();
            } catch (Exception e) {
            }

        }
    }

    // only every second character is compared, the others are random filler
    private static void checkLicense(String code, String publisherKey, String appType) {
        // publisherKey must be exactly 16 characters. Matching it against the hash of code passes
        // the first step; appType then matches the hash of code plus 1 for state 1 or code plus 2
        // for state 2, and anything else gives 0.
        if (publisherKey.length() != 16) {
            licenseState = 0;
        } else {
            String hash = hashKey(code);
            String keyPart = "";
            String hashPart = "";

            int i;
            // i also advances inside the body, so positions 0, 2, ... 14 are compared, 8
            // characters in all.
            for (i = 0; i < 15; ++i) {
                keyPart = new StringBuffer().append(keyPart).append(publisherKey.charAt(i)).toString();
                hashPart = new StringBuffer().append(hashPart).append(hash.charAt(i)).toString();
                ++i;
            }

            if (!hashPart.equals(keyPart)) {
                licenseState = 0;
            } else {
                keyPart = "";
                hashPart = "";
                hash = hashKey(new StringBuffer().append(code).append(1).toString());

                for (i = 0; i < 15; ++i) {
                    keyPart = new StringBuffer().append(keyPart).append(appType.charAt(i)).toString();
                    hashPart = new StringBuffer().append(hashPart).append(hash.charAt(i)).toString();
                    ++i;
                }

                if (keyPart.equals(hashPart)) {
                    licenseState = 1;
                } else {
                    keyPart = "";
                    hashPart = "";
                    hash = hashKey(new StringBuffer().append(code).append(2).toString());

                    for (i = 0; i < 15; ++i) {
                        keyPart = new StringBuffer().append(keyPart).append(appType.charAt(i)).toString();
                        hashPart = new StringBuffer().append(hashPart).append(hash.charAt(i)).toString();
                        ++i;
                    }

                    if (keyPart.equals(hashPart)) {
                        licenseState = 2;
                    } else {
                        licenseState = 0;
                    }
                }
            }
        }
    }

    // CRC-32 of the text as 8 hex digits, each followed by a random hex digit
    private static String hashKey(String text) {
        int crc = 0;
        int position = 0;
        String result = "";
        int[] table = new int[256];

        int i;
        // Builds the table for the reflected polynomial 0xedb88320, shifting each byte value
        // through 8 steps.
        for (i = 0; i < 256; ++i) {
            int value = i;

            for (int bit = 8; --bit >= 0; value = (value & 1) != 0 ? 0xedb88320 ^ value >>> 1 : value >>> 1) {
            }

            table[i] = value;
        }

        byte[] bytes = text.getBytes();
        i = bytes.length;

        // Runs once per byte in order. crc starts at 0 and gets no final inversion.
        while (--i >= 0) {
            crc = table[(crc ^ bytes[position++]) & 255] ^ crc >>> 8;
        }

        int positive;
        if ((positive = crc & -1) < 0) {
            positive *= -1;
        }

        Random noise = new Random();
        String hex;
        // The hex text is padded to 8 digits by adding '1' at the end; for example 1234 becomes
        // 12341111.
        for (hex = Integer.toString(positive, 16).toUpperCase(); hex.length() < 8; hex = new StringBuffer().append(hex).append(1).toString()) {
        }

        // Each of the 8 hex digits is followed by one random hex digit, giving 16 characters.
        for (i = 0; i < 8; ++i) {
            int digit;
            if ((digit = noise.nextInt() % 16) < 0) {
                digit *= -1;
            }

            String digitText = Integer.toString(digit, 16);
            result = new StringBuffer().append(result).append(hex.charAt(i)).append(digitText).toString();
        }

        return result;
    }
}
