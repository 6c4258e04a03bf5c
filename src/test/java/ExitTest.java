/*
 * Checks that choosing ExIt ends the MIDlet and stops its game loop, both from the main menu and
 * from the pause menu that the left soft key (-6) opens in play.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ExitTest {
    /**
     * Sends FIRE straight to the host rather than through Phone.press, because press waits for the
     * game to read the key and paint, and the ended game never does. The old canvas stays
     * readable, so its cleared loopThread can still be checked.
     */
    private static void chooseExit() throws Exception {
        Phone.turnMenuTo("ExIt");
        final SaintNicholas game = (SaintNicholas) MIDletBridge.getCurrentMIDlet();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(Phone.canvas.getKeyCode(Canvas.FIRE)); // the game ends on it: no paint reads it back
        display.keyReleased(Phone.canvas.getKeyCode(Canvas.FIRE));
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertEquals("the loop has stopped", null, Phone.get("loopThread"));
    }

    @Test
    public void exitEndsTheMidletFromTheMainMenuAndFromThePauseMenu() throws Exception {
        Phone.startToMainMenu();
        chooseExit();

        Phone.startToMainMenu();
        Phone.play(1);
        Phone.walk(-6);
        assertEquals(1, Phone.get("menuMode"));
        chooseExit();
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SaintNicholas);
    }
}
