import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {
    private static Object firstScreen;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        firstScreen = Phone.get("screenState");
        Phone.waitFor("the main menu", () -> Phone.get("screenState").equals(0));
    }

    @Test
    public void startsThroughTheSplashAndTheLicenceCheckToTheMainMenu() {
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof SaintNicholas);
        assertEquals("the publisher splash comes first", 3, firstScreen);
        assertEquals("no key is shipped", 0, Phone.get("licenseState"));
        assertEquals(0, Phone.get("menuMode"));
        assertNotNull("the menu backdrop", Phone.get("splashImage"));
        assertEquals("ContInue", ((String[]) Phone.get("currentMenu"))[(Integer) Phone.get("menuIndex")]);
        Phone.assertNoFault();
    }
}
