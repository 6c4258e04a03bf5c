/*
 * Checks the pause menu opened in play with the left soft key (-6), and the end of the last level.
 * The frame counter is used to let the game loop run a known number of frames.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class PauseAndFinishTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startToMainMenu();
    }

    /**
     * Each round waits for frameCounter to change, so n rounds let at least n frames of the loop
     * pass.
     */
    private static void waitFrames(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            Object frame = Phone.get("frameCounter");
            Phone.waitFor("a frame", () -> !Phone.get("frameCounter").equals(frame));
        }
    }

    @Test
    public void theHeldPauseKeyOpensThePauseMenuWhichContinuesOrLeavesTheLevel() throws Exception {
        Phone.play(1);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The key is held for four frames and then released for four more, so neither the held key
        // nor its release may close the pause menu.
        display.keyPressed(-6);
        Phone.waitFor("the pause menu", () -> Phone.get("screenState").equals(0) && Phone.get("menuMode").equals(1));
        waitFrames(4);
        display.keyReleased(-6);
        waitFrames(4);
        assertEquals("the pause menu stays", 0, Phone.get("screenState"));
        assertEquals("ContInue", Phone.menuItem());

        Phone.press(Canvas.FIRE);
        assertEquals("the level goes on", 1, Phone.get("screenState"));
        Phone.walk(Canvas.RIGHT);
        assertEquals(2, ((Point) Phone.get("playerCell")).x);

        Phone.walk(-6);
        Phone.turnMenuTo("MaIn Menu");
        Phone.press(Canvas.FIRE);
        assertEquals(0, Phone.get("screenState"));
        assertEquals(0, Phone.get("menuMode"));
        Phone.assertNoFault();
    }

    /**
     * Starting level 10 stores 10, and seventeen steps right from column 1 reach the sleigh at 18.
     * After the final screen, the stored level must be back at 0, and the menu must still be up
     * four frames later.
     */
    @Test
    public void finishingLevelTenShowsTheFinalScreenThenTheMainMenuWithTheSavedLevelReset() throws Exception {
        Phone.play(10);
        assertEquals(10, GameSettings.getLevel());
        // level 10: eleven gifts and then snow to Santa's right, the sleigh at 18,2
        for (int column = 2; column <= 18; column++) {
            Phone.walk(Canvas.RIGHT);
        }
        assertEquals("SAINT NICHOLAS COLLECTED ALL GIFTS", 2, Phone.get("endScreenKind"));
        Phone.waitFor("the main menu", () -> Phone.get("screenState").equals(0));
        assertEquals(0, Phone.get("menuMode"));
        assertEquals(0, GameSettings.getLevel());
        waitFrames(4);
        assertEquals(0, Phone.get("screenState"));
        Phone.assertNoFault();
    }
}
