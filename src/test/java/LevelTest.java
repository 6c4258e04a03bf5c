/*
 * Drives the levels by reading and rewriting the canvas's 20 by 20 tile map through reflection,
 * indexed by column first and then by row. Map edits are made inside Phone.paused, so the loop is
 * stopped while tiles change, and the tests then poll the map until the loop has moved or turned
 * them. The tile codes follow the tests' own notes: 0 empty, 2 wall, 3 breakable wall, 4
 * converter, 5 Santa, 6 snowball, 7 gift, 9 child, 10 dog, 11 growth, and 12 and 13 the closed and
 * open sleigh.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startToMainMenu();
    }

    private static int cell(int column, int row) {
        return Phone.map()[column][row];
    }

    private static void waitForCell(int column, int row, int tile) throws Exception {
        Phone.waitFor("tile " + tile + " at " + column + "," + row, () -> cell(column, row) == tile);
    }

    /**
     * Returns the canvas's own Point, so moveSanta changes the game's record of Santa in place.
     */
    private static Point santa() {
        return (Point) Phone.get("playerCell");
    }

    /** Puts Santa on another cell of the map, as the game keeps him. */
    private static void moveSanta(int column, int row) {
        // Clears the old cell before the Point's x and y are overwritten, while both santa() calls
        // still read the old position. The other order would leave a second Santa tile behind.
        Phone.map()[santa().x][santa().y] = 0;
        Phone.map()[column][row] = 5;
        santa().x = column;
        santa().y = row;
    }

    /**
     * Waits for the failed-level screen (levelOver with endScreenKind 0), then for the same level
     * to begin again. The tile check at 1,2 is Santa's start on level 1.
     */
    private static void waitForTryAgainAndRestart(int level) throws Exception {
        Phone.waitFor("UNSUCCESSFUL / Try Again", () -> Phone.get("levelOver").equals(true) && Phone.get("endScreenKind").equals(0));
        Phone.waitFor("the level to restart", () -> Phone.get("introPending").equals(true) && Phone.get("levelOver").equals(false));
        assertEquals(level, Phone.get("level"));
        assertEquals("Santa back at the start", 5, cell(1, 2));
    }

    @Test
    public void everyShippedLevelLoadsWithSantaTheSleighAWallAndEnoughGifts() throws Exception {
        for (int n = 1; n <= 10; n++) {
            final int level = n;
            Phone.paused(() -> {
                Phone.set("level", level);
                Phone.call("startLevel");
                // Keeps one counter per tile code from 0 to 13, so a code outside that range
                // throws and fails the test. giftCounts is indexed from zero, so level n reads
                // entry n - 1.
                int[] count = new int[14];
                for (int column = 0; column < 20; column++) {
                    for (int row = 0; row < 20; row++) {
                        count[cell(column, row)]++;
                        if (column == 0 || column == 19 || row == 0 || row == 19) {
                            assertEquals("level " + level + " wall", 2, cell(column, row));
                        }
                    }
                }
                assertEquals("level " + level + " Santa", 1, count[5]);
                assertEquals("level " + level + " sleigh", 1, count[12]);
                assertTrue("level " + level + " gifts", count[7] >= Phone.canvas.giftCounts[level - 1]);
            });
        }
        Phone.assertNoFault();
    }

    @Test
    public void santaDigsCollectsTheGiftsOpensTheSleighAndReachesTheNextLevel() throws Exception {
        Phone.play(1);
        int total = GameSettings.getTotalScore();
        // level 1: Santa at 1,2; snow and ten gifts to his right; the sleigh at 18,2
        Phone.walk(Canvas.RIGHT);
        assertEquals("dug through the snow", 2, santa().x);
        for (int column = 3; column <= 17; column++) {
            // Read before the step, because the step puts Santa on that cell. The count must then
            // rise by one exactly when a gift was there.
            boolean gift = cell(column, 2) == 7;
            int gifts = (Integer) Phone.get("giftsCollected");
            Phone.walk(Canvas.RIGHT);
            assertEquals(column, santa().x);
            assertEquals(gift ? gifts + 1 : gifts, Phone.get("giftsCollected"));
            // The sleigh must stay closed (12) through the step onto column 15 and be open (13)
            // from column 16 on, once the needed gifts are in.
            assertEquals(column < 16 ? 12 : 13, cell(18, 2));
        }
        assertEquals("nine gifts at 100, the last at 150", 1050, Phone.get("levelScore"));
        // This step from 17 onto the open sleigh at 18 ends the level with endScreenKind 1. Level
        // 2 must then follow with 36 gifts needed, and level 2 must be stored.
        Phone.walk(Canvas.RIGHT);
        assertEquals(1, Phone.get("endScreenKind"));
        Phone.waitFor("the next level's intro", () -> Phone.get("level").equals(2) && Phone.get("introPending").equals(true) && Phone.get("levelOver").equals(false));
        assertEquals(36, Phone.get("giftsNeeded"));
        assertEquals(total + 1050, GameSettings.getTotalScore());
        assertEquals(2, GameSettings.getLevel());
        Phone.assertNoFault();
    }

    @Test
    public void snowballsAndGiftsFallRollAndConvertAndAFallKillsSanta() throws Exception {
        Phone.play(1);
        Phone.paused(() -> {
            int[][] map = Phone.map();
            map[12][10] = 6;  // falls down to 12,12
            map[12][11] = 0;
            map[12][12] = 0;
            map[15][10] = 6;  // rolls off the snowball below it
            map[15][11] = 6;
            map[16][10] = 0;
            map[16][11] = 0;
            map[5][10] = 6;   // a snowball on the converter becomes a gift below it
            map[5][11] = 4;
            map[5][12] = 0;
            map[8][10] = 7;   // a gift on the converter becomes a snowball
            map[8][11] = 4;
            map[8][12] = 0;
        });
        waitForCell(12, 12, 6);
        waitForCell(16, 11, 6);
        waitForCell(5, 12, 7);
        waitForCell(8, 12, 6);
        assertEquals(0, cell(12, 10));
        assertEquals(0, cell(15, 10));
        assertEquals(0, cell(5, 10));
        assertEquals(0, cell(8, 10));

        Phone.paused(() -> {
            // With Santa at 3,16 and the cell above him emptied, the snowball at 3,14 falls onto
            // him, which must fail and restart the level.
            moveSanta(3, 16);
            Phone.map()[3][14] = 6;
            Phone.map()[3][15] = 0;
        });
        waitForTryAgainAndRestart(1);
        Phone.assertNoFault();
    }

    @Test
    public void enemiesKillSantaNextToThemAndSnowballsTurnChildrenToGiftsAndBlowUpDogs() throws Exception {
        Phone.play(1);
        Phone.paused(() -> {
            int[][] map = Phone.map();
            map[5][12] = 6;   // a snowball over a child
            map[5][13] = 0;
            map[5][14] = 9;
            map[12][12] = 6;  // a snowball over a dog beside a breakable wall
            map[12][13] = 0;
            map[12][14] = 10;
            map[13][14] = 3;
        });
        // A snowball landing on the child at 5,14 must turn the whole 3 by 3 block around it,
        // columns 4 to 6 and rows 13 to 15, into gifts.
        waitForCell(5, 14, 7);
        for (int column = 4; column <= 6; column++) {
            for (int row = 13; row <= 15; row++) {
                assertEquals("gift at " + column + "," + row, 7, cell(column, row));
            }
        }
        waitForCell(12, 14, 0);
        assertEquals("the wall is blown up", 0, cell(13, 14));

        Phone.paused(() -> {
            int[][] map = Phone.map();
            map[8][10] = 6;   // a snowball rolls right off another onto a child
            map[8][11] = 6;
            map[8][12] = 2;
            map[9][10] = 0;
            map[9][11] = 0;
            map[9][12] = 9;
            map[16][10] = 6;  // and one rolls left onto a dog
            map[16][11] = 6;
            map[16][12] = 2;
            map[17][10] = 2;
            map[15][10] = 0;
            map[15][11] = 0;
            map[15][12] = 10;
        });
        // Both lower snowballs stand on walls, and the wall at 17,10 closes the right side of the
        // second pile. The expected results are a gift at 9,12 and an empty 15,12.
        waitForCell(9, 12, 7);
        waitForCell(15, 12, 0);

        Phone.paused(() -> Phone.map()[2][2] = 10);
        waitForTryAgainAndRestart(1);
        Phone.assertNoFault();
    }

    @Test
    public void growthBlowsUpDogsSpreadsAndTurnsIntoGiftsWhenEnclosed() throws Exception {
        Phone.play(1);
        Phone.paused(() -> {
            int[][] map = Phone.map();
            map[10][12] = 11; // walled in
            map[9][12] = 2;
            map[11][12] = 2;
            map[10][11] = 2;
            map[10][13] = 2;
        });
        waitForCell(10, 12, 7);

        Phone.paused(() -> {
            Phone.map()[5][12] = 11;
            Phone.map()[5][13] = 10;
        });
        waitForCell(5, 13, 0);
        assertEquals("the growth is blown up with the dog", 0, cell(5, 12));

        Phone.paused(() -> Phone.map()[14][12] = 11);
        // The condition is tested before each further press, so the presses stop once the four
        // neighbours of 14,12 sum past 4, or when the 30 seconds run out. Meanwhile Santa stays
        // against the border wall at 0,2.
        Phone.waitFor("the growth to spread", () -> {
            Phone.walk(Canvas.LEFT); // into the wall: each press is a chance to spread
            return cell(13, 12) + cell(15, 12) + cell(14, 11) + cell(14, 13) > 4;
        });
        Phone.assertNoFault();
    }
}
