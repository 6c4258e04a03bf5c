/*
 * Walks the main menu and the pause menu with the direction keys and FIRE, checking the canvas
 * fields and, through Phone.shows, the labels drawn on screen. All tests share the one game
 * started before the class, so each leaves it on the main menu for the next.
 */
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startToMainMenu();
    }

    /**
     * Turns right until the item shows, failing if eight presses do not reach it, then selects it.
     */
    private static void choose(String item) throws Exception {
        Phone.turnMenuTo(item);
        Phone.press(Canvas.FIRE);
    }

    /** Chooses the item twice: its setting and label go off, then on again. */
    private static void flipOffAndOn(String item, Callable<Boolean> setting, String label) throws Exception {
        choose(item);
        // Expects the setting to be on at entry, so the first choice turns it off and the second
        // turns it back on. The field changes at once, while the label is polled from the screen.
        assertEquals(false, setting.call());
        waitForScreen("< " + label + " OFF >");
        choose(item);
        assertEquals(true, setting.call());
        waitForScreen("< " + label + " ON >");
    }

    private static void waitForScreen(String text) throws Exception {
        Phone.waitFor("the screen to show " + text, () -> Phone.shows(text));
    }

    /**
     * Starts from whichever item is shown. Eight RIGHTs must visit every item and land on the
     * start again. LEFT uses start + 8 - i so the index never goes negative: from start 1, the
     * first LEFT shows items[0], New Game.
     */
    @Test
    public void leftAndRightCycleThroughAllEightItemsAndWrapAround() throws Exception {
        String[] items = {"New Game", "ContInue", "Score", "Ses", "Titre\u015fim", "Help", "About", "ExIt"};
        int start = (Integer) Phone.get("menuIndex");
        for (int i = 1; i <= 8; i++) {
            Phone.press(Canvas.RIGHT);
            assertEquals(items[(start + i) % 8], Phone.menuItem());
        }
        for (int i = 1; i <= 8; i++) {
            Phone.press(Canvas.LEFT);
            assertEquals(items[(start + 8 - i) % 8], Phone.menuItem());
        }
    }

    @Test
    public void scoreShowsTheTotalThatTheSettingsKeep() throws Exception {
        // Set before Score is chosen, so the screen must show the stored total. FIRE then leaves
        // for the menu (screenState 0).
        GameSettings.setTotalScore(1234);
        choose("Score");
        waitForScreen("THE POINT");
        waitForScreen("1234");
        Phone.press(Canvas.FIRE);
        assertEquals(0, Phone.get("screenState"));
    }

    @Test
    public void soundFlipsItsSettingAndLabelInBothMenusAndStartsNoPlayerWhenOff() throws Exception {
        choose("Ses");
        assertEquals(false, GameSettings.getSoundEnabled());
        waitForScreen("< SOUND OFF >");
        // Cleared so that any non-null player after the Help round trip would be one started while
        // sound was off.
        Phone.set("musicPlayer", null);
        choose("Help");
        Phone.press(Canvas.FIRE);
        assertNull("no player with sound off", Phone.get("musicPlayer"));

        choose("Ses");
        assertEquals(true, GameSettings.getSoundEnabled());
        waitForScreen("< SOUND ON >");
        // Turning sound on starts the menu tune, and after Help and back the same player instance
        // must still be there.
        Object menuTune = Phone.get("musicPlayer");
        assertNotNull("the menu tune's player", menuTune);
        choose("Help");
        Phone.press(Canvas.FIRE);
        assertSame("the menu tune goes on", menuTune, Phone.get("musicPlayer"));

        Phone.play(1);
        Phone.walk(-6);
        flipOffAndOn("Ses", GameSettings::getSoundEnabled, "SOUND");
        choose("MaIn Menu");
    }

    @Test
    public void vibrationFlipsItsSettingAndLabelInBothMenus() throws Exception {
        flipOffAndOn("Titre\u015fim", GameSettings::getVibrationEnabled, "VIBRATION");
        Phone.play(1);
        Phone.walk(-6);
        flipOffAndOn("Titre\u015fim", GameSettings::getVibrationEnabled, "VIBRATION");
        choose("MaIn Menu");
    }

    @Test
    public void helpPagesTurnAndStopAtTheFirstAndLastPage() throws Exception {
        choose("Help");
        waitForScreen("HELP");
        waitForScreen("SAINT NICHOLAS HAD");
        // LEFT on the first page and RIGHT on the last leave textScroll unchanged, so the pages
        // stop rather than wrap.
        Phone.press(Canvas.LEFT);
        assertEquals(0, Phone.get("textScroll"));
        Phone.press(Canvas.RIGHT);
        assertEquals(1, Phone.get("textScroll"));
        waitForScreen("MAKE SNOWBALLS FALL");
        Phone.press(Canvas.RIGHT);
        assertEquals("the last page", 1, Phone.get("textScroll"));
        Phone.press(Canvas.FIRE);
        assertEquals(0, Phone.get("screenState"));
        assertEquals(0, Phone.get("menuMode"));
    }

    @Test
    public void aboutShowsTheNameVersionAndSiteOnOnePage() throws Exception {
        choose("About");
        waitForScreen("ABOUT");
        waitForScreen("SAINT NICHOLAS");
        waitForScreen("VERSION 1.0");
        waitForScreen("GAMESTUDIO.EXAMPLE");
        Phone.press(Canvas.RIGHT);
        assertEquals(0, Phone.get("textScroll"));
        Phone.press(Canvas.FIRE);
        assertEquals(0, Phone.get("screenState"));
    }
}
