/*
 * Checks the start-up path: the publisher splash (screenState 3) comes before the main menu, and
 * the licence state is 0 with no key shipped. It also checks that the host's pause and start stop
 * and restart the game loop, and that the licence check answers 0 for keys that do not match.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest {
    /**
     * Read right after start, before waiting for the menu, so it records the first screen shown.
     */
    private static Object firstScreen;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        firstScreen = Phone.get("screenState");
        Phone.waitFor("the main menu", () -> Phone.get("screenState").equals(0));
    }

    @Test
    public void startsThroughTheSplashAndTheLicenceCheckToTheMainMenu() throws Exception {
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof SaintNicholas);
        assertEquals("the publisher splash comes first", 3, firstScreen);
        assertEquals("no key is shipped", 0, Phone.get("licenseState"));
        assertEquals(0, Phone.get("menuMode"));
        assertNotNull("the menu backdrop", Phone.get("splashImage"));
        assertEquals("ContInue", Phone.menuItem());
        Phone.waitFor("the menu to read < CONTINUE >", () -> Phone.shows("< CONTINUE >"));
        Phone.assertNoFault();
    }

    @Test
    public void theHostsPauseStopsTheLoopAndItsStartRunsItAgainOnTheSameCanvas() throws Exception {
        Thread loop = (Thread) Phone.get("loopThread");
        MIDletBridge.getMIDletAccess().pauseApp();
        // pauseApp must clear loopThread at once, before the old thread has ended, and join then
        // waits for that thread to finish.
        assertNull(Phone.get("loopThread"));
        loop.join(30000);
        assertFalse("the loop has stopped", loop.isAlive());

        // startApp must create a new live thread on the same canvas, and a change of frameCounter
        // shows that it runs.
        MIDletBridge.getMIDletAccess().startApp();
        Thread again = (Thread) Phone.get("loopThread");
        assertTrue(again.isAlive());
        assertSame(Phone.canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        Object frame = Phone.get("frameCounter");
        Phone.waitFor("the loop to run", () -> !Phone.get("frameCounter").equals(frame));
    }

    @Test
    public void theLicenceCheckAnswersZeroForAnyKeyOrTypeThatIsNotTheRightOne() throws Exception {
        String[][] cases = {
            {"none", null},                           // no key of 16 characters
            {"none", "ABCDEFGHIJKLMNOP"},
            {"0123456789ABCDEF", null},               // 16 characters that do not match
            {"0123456789ABCDEF", "ABCDEFGHIJKLMNOP"},
        };
        for (String[] licence : cases) {
            // Set to -1 first, so a 0 afterwards shows that each call wrote its answer.
            Phone.set("licenseState", -1);
            Phone.call("checkLicense", "Saint Nicholas/SN5555", licence[0], licence[1]);
            assertEquals(licence[0] + " " + licence[1], 0, Phone.get("licenseState"));
        }
    }
}
