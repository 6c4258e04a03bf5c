/*
 * Checks that saved progress outlives the MIDlet. Level 3 is started, the MIDlet is destroyed and
 * launched again on a fresh canvas, and FIRE on the menu's first item, ContInue, must resume level
 * 3 with its four-gift target and run past its intro with no fault reported.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

public class ContinueTest {
    @Test
    public void continueStartsTheSavedLevelAfterTheGameIsRestarted() throws Exception {
        Phone.startToMainMenu();
        Phone.play(3);
        NicholasGameCanvas first = Phone.canvas;
        MIDletBridge.getMIDletAccess().destroyApp(true);

        Phone.startToMainMenu();
        assertNotSame(first, Phone.canvas);
        assertEquals("ContInue", Phone.menuItem());
        Phone.press(Canvas.FIRE);
        assertEquals(1, Phone.get("screenState"));
        assertEquals(3, Phone.get("level"));
        assertEquals(4, Phone.get("giftsNeeded"));
        Phone.waitFor("play after the intro", () -> Phone.get("introPending").equals(false));
        Phone.assertNoFault();
    }
}
