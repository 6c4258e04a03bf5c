import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The phone of the tests: MicroEmulator's headless host running the game from its descriptor. */
public final class Phone {
    /**
     * The canvas of the latest start. get, set and call all act on it, so it must be found again
     * after each start.
     */
    public static NicholasGameCanvas canvas;
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    static {
        final PrintStream console = System.err;
        // Every byte written to System.err still goes to the console and is also kept for
        // assertNoFault. The lock is needed because host threads write while the test reads.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (errors) {
                    errors.write(b);
                }
            }
        }, true));
    }

    /** Starts the MIDlet as the host does, from the descriptor. */
    public static void start() throws Exception {
        // The system class loader puts the game's classes in the tests' loader, so the casts and
        // direct GameSettings calls here see the game's own classes.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", System.getProperty("descriptor"), "SaintNicholas"});
        // Headless.main can return before the game has set its canvas.
        waitFor("the canvas", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof NicholasGameCanvas);
        canvas = (NicholasGameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Starts the MIDlet and waits for its main menu, behind the splash. */
    public static void startToMainMenu() throws Exception {
        start();
        waitFor("the main menu", () -> get("screenState").equals(0));
    }

    public static void waitFor(String what, Callable<Boolean> state) throws Exception {
        // Polls every 10 ms and fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!state.call()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Presses and releases a key through the host, a game action (Canvas.LEFT, ...) or a negative
     * key code (-6 the left soft key), and waits until the game has read it and painted.
     */
    public static void press(int key) throws Exception {
        // Negative values are raw key codes and are passed as they are. Game actions are mapped
        // through the canvas.
        int code = key < 0 ? key : canvas.getKeyCode(key);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        // Lets the event thread deliver both key events first. Otherwise keysPressed could still
        // read 0 from before the press.
        serially(() -> { });
        waitFor("the game to read the key", () -> get("keysPressed").equals(0));
        serially(() -> { }); // the paint that read it has ended
    }

    /** Runs the change on the host's event thread, which delivers keys and paints, after what it was given. */
    private static void serially(Change change) throws Exception {
        // An array, so the lambda can hand back what it threw.
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
            try {
                change.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Rethrown on the test thread, so an assertion inside the change fails the test.
        if (thrown[0] instanceof Exception) {
            throw (Exception) thrown[0];
        } else if (thrown[0] != null) {
            throw (Error) thrown[0];
        }
    }

    public static String menuItem() {
        // Reads whichever menu the game shows, main or pause.
        return ((String[]) get("currentMenu"))[(Integer) get("menuIndex")];
    }

    /** Turns the menu on the screen to the item with RIGHT. */
    public static void turnMenuTo(String item) throws Exception {
        // At most eight presses: once round the eight-item main menu.
        for (int i = 0; i < 8 && !menuItem().equals(item); i++) {
            press(Canvas.RIGHT);
        }
        assertEquals(item, menuItem());
    }

    /** Presses a key in play once Santa can take it. */
    public static void walk(int action) throws Exception {
        // Waits until no move key is held and no gift is being picked, so each walk starts from a
        // standing Santa.
        waitFor("Santa to stand", () -> get("movingKeyHeld").equals(false) && get("giftPicked").equals(false));
        press(action);
    }

    public interface Change {
        void run() throws Exception;
    }

    /** Stops the loop as the host's pause does, runs the change, and starts the loop again. */
    public static void paused(Change change) throws Exception {
        // Read first, because pausing clears the field.
        Thread loop = (Thread) get("loopThread");
        MIDletBridge.getMIDletAccess().pauseApp();
        // The loop must have ended before the change, or it could move tiles the change is
        // writing.
        loop.join(30000);
        // Run on the event thread, so no paint reads state half changed.
        serially(change);
        // startApp starts a new loop thread on the same canvas.
        MIDletBridge.getMIDletAccess().startApp();
    }

    /** Starts level n as Continue does, past its intro. */
    public static void play(int n) throws Exception {
        paused(() -> {
            set("level", n);
            call("startLevel");
            set("screenState", 1);
            set("frameCounter", 40);
        });
        waitFor("play", () -> get("introPending").equals(false));
    }

    /** Whether the phone's screen shows the text on some line, centred as the game draws it with its font. */
    public static boolean shows(String text) throws Exception {
        // The font holds 96 glyphs of equal width side by side. Glyph i draws character 33 + i,
        // and a space is drawn blank.
        BufferedImage font = ImageIO.read(Phone.class.getResource("/font.png"));
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        int width = font.getWidth() / 96;
        int ink = 0;
        // The ink is the first font pixel, row by row, whose RGB is not black. Screen text must be
        // drawn in exactly this colour.
        for (int x = 0; ink == 0; x++) {
            ink = font.getRGB(x % font.getWidth(), x / font.getWidth()) & 0xffffff;
        }
        // Centred as the game draws it. For example, 12 characters 6 pixels wide on a 176-pixel
        // screen give 88 - 36 = 52.
        int left = screen.getWidth() / 2 - text.length() * width / 2;
        // Every row is tried. One wrong pixel moves on to the next row.
        lines: for (int top = 0; top + font.getHeight() <= screen.getHeight(); top++) {
            for (int i = 0; i < text.length(); i++) {
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < font.getHeight(); y++) {
                        int glyph = text.charAt(i) == ' ' ? 0 : font.getRGB((text.charAt(i) - 33) * width + x, y);
                        int pixel = screen.getRGB(left + i * width + x, top + y);
                        // Within the text's box, a pixel must be ink exactly where the glyph is
                        // opaque. Pixels outside the box are not checked.
                        if ((glyph >>> 24 != 0) != ((pixel & 0xffffff) == ink)) {
                            continue lines;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    public static Object get(String name) {
        try {
            // Private fields are read by name. A wrong name turns into an assertion failure.
            return field(name).get(canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Object call(String name, Object... args) throws Exception {
        // Takes the first method of that name, whatever its parameters, so args must fit it.
        for (Method method : NicholasGameCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static int[][] map() {
        return (int[][]) get("map");
    }

    /** Fails if an exception was thrown out of the game's own code, as the host reports it. */
    public static void assertNoFault() {
        String[] lines;
        synchronized (errors) {
            // A snapshot taken under the lock, since host threads may still be writing.
            lines = errors.toString().split("\n");
        }
        for (int i = 1; i < lines.length; i++) {
            // Only the top frame of each trace counts: the line right after the exception line.
            boolean firstFrame = lines[i].startsWith("\tat ") && !lines[i - 1].startsWith("\tat ");
            // The exception line above that frame is shown as the failure message.
            assertFalse(lines[i - 1], firstFrame && lines[i].matches("\tat (NicholasGameCanvas|SaintNicholas|GameSettings)\\..*"));
            // The host's own report of an exception also fails.
            assertFalse(lines[i], lines[i].startsWith("Exception ["));
        }
    }

    private static Field field(String name) throws Exception {
        // Only fields declared on NicholasGameCanvas itself are found.
        Field field = NicholasGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
