/*
 * Checks that New Game clears the stored score and level and shows the story screen (screenState
 * 2). FIRE there must then start level 1 with its intro pending and ten gifts needed.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startToMainMenu();
    }

    @Test
    public void newGameResetsTheScoreAndLevelThenTellsTheStoryAndStartsLevelOne() throws Exception {
        GameSettings.setTotalScore(700);
        // The menu opens on ContInue, so one LEFT reaches New Game.
        Phone.press(Canvas.LEFT);
        assertEquals("New Game", Phone.menuItem());
        Phone.press(Canvas.FIRE);
        assertEquals(0, GameSettings.getTotalScore());
        assertEquals(0, GameSettings.getLevel());
        assertEquals("the story screen", 2, Phone.get("screenState"));
        assertEquals(25, Phone.get("textScreenKind"));

        Phone.press(Canvas.FIRE);
        assertEquals(1, Phone.get("screenState"));
        assertEquals(1, Phone.get("level"));
        assertEquals("the intro comes first", true, Phone.get("introPending"));
        assertEquals(10, Phone.get("giftsNeeded"));
        Phone.waitFor("play after the intro", () -> Phone.get("introPending").equals(false));
        Phone.assertNoFault();
    }
}
