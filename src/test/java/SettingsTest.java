/*
 * Checks that GameSettings keeps sound, vibration, level and total score in the record store
 * NoelBabaSettings. It reads them back through a second copy of the class, whose static state is
 * set up anew from the store.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SettingsTest {
    /** What GameSettings reads from the record store when the game starts again: the class loaded anew. */
    private static Object[] readBack() throws Exception {
        // Leaves every class but GameSettings to the parent loader, so the record store classes
        // are shared. GameSettings is defined again from its own class file and runs its static
        // set-up afresh.
        ClassLoader nextRun = new ClassLoader(GameSettings.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("GameSettings")) {
                    return super.loadClass(name, resolve);
                }
                try {
                    byte[] code = Files.readAllBytes(Paths.get(GameSettings.class.getResource("GameSettings.class").toURI()));
                    return defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        Class<?> settings = nextRun.loadClass("GameSettings");
        return new Object[] {
            settings.getMethod("getSoundEnabled").invoke(null), settings.getMethod("getVibrationEnabled").invoke(null),
            settings.getMethod("getLevel").invoke(null), settings.getMethod("getTotalScore").invoke(null)
        };
    }

    @Test
    public void theDefaultsAreSavedAtTheFirstStartAndTheSettingsAreReadBackInTheNextRun() throws Exception {
        Phone.startToMainMenu();
        assertEquals("NoelBabaSettings", RecordStore.listRecordStores()[0]);
        assertArrayEquals("the defaults", new Object[] {true, true, 1, 0}, readBack());

        // No save call follows these setters, so each must write to the store by itself for
        // readBack to see the new values.
        GameSettings.setSoundEnabled(false);
        GameSettings.setVibrationEnabled(false);
        GameSettings.setLevel(7);
        GameSettings.setTotalScore(2500);
        assertArrayEquals(new Object[] {false, false, 7, 2500}, readBack());

        GameSettings.setTotalScore(2600);
        RecordStore.deleteRecordStore("NoelBabaSettings"); // refused while the game still holds the store open
    }
}
