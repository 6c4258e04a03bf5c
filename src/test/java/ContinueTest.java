import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

public class ContinueTest {
    @Test
    public void continueStartsTheSavedLevelAfterTheGameIsRestarted() throws Exception {
        Phone.start();
        Phone.waitFor("the main menu", () -> Phone.get("screenState").equals(0));
        Phone.play(3);
        NicholasGameCanvas first = Phone.canvas;
        MIDletBridge.getMIDletAccess().destroyApp(true);

        Phone.start();
        assertNotSame(first, Phone.canvas);
        Phone.waitFor("the main menu", () -> Phone.get("screenState").equals(0));
        assertEquals("ContInue", Phone.menuItem());
        Phone.press(Canvas.FIRE);
        assertEquals(1, Phone.get("screenState"));
        assertEquals(3, Phone.get("level"));
        assertEquals(4, Phone.get("giftsNeeded"));
        Phone.waitFor("play after the intro", () -> Phone.get("introPending").equals(false));
        Phone.assertNoFault();
    }
}
