import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for the tests: MicroEmulator without a window, set up as its Headless class does it,
 * running the MIDlet Mid from target/classes through its MIDlet class loader. Keys are pressed as
 * the phone's keypad sends them; the game's state is read and set through that class loader.
 */
final class Phone {
    private static Common emulator;
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /** Starts the MIDlet on a new phone, whose record stores are empty. */
    static void start() throws Exception {
        // start runs before every test, so the streams are wrapped only once; a Tee inside a Tee
        // would copy each line into the log twice.
        if (!(System.err instanceof Tee)) {
            System.setOut(new Tee(System.out));
            System.setErr(new Tee(System.err));
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so they come from
                // target/classes.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        // Record stores kept in memory live as long as this emulator, so restart keeps them and
        // the next start begins with them empty.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes", "Mid")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        restart();
    }

    /** Starts the MIDlet again on the same phone, which keeps its record stores. */
    static void restart() throws Exception {
        synchronized (log) {
            // Tee writes from the emulator's threads, so the reset takes the same lock.
            log.reset();
        }
        emulator.initMIDlet(true);
        // Ready only once MenuCanvas is shown, up to ten seconds.
        waitFor("the main menu", () -> "MenuCanvas".equals(screenName()));
    }

    static void stop() {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            // already destroyed
        }
    }

    static ClassLoader loader() {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Object screen() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static String screenName() {
        Object s = screen();
        return null == s ? null : s.getClass().getName();
    }

    /** A press and release of a phone key: a digit, '*' or '#'. */
    static void key(char c) throws Exception {
        press(c);
    }

    /** A press and release of the key that a game action (Canvas.LEFT, FIRE...) is on. */
    static void action(int gameAction) throws Exception {
        // The current screen must be a Canvas, or the cast throws.
        press(((Canvas) screen()).getKeyCode(gameAction));
    }

    /** Holds the key of a game action for a while. */
    static void hold(int gameAction, long millis) throws Exception {
        int code = ((Canvas) screen()).getKeyCode(gameAction);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // Gives the game time to handle the release before the next step.
        Thread.sleep(100);
    }

    /** Press and release go to the display that took the press, though the key may close the MIDlet. */
    private static void press(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        // Gives the MIDlet time to handle the key before the next one.
        Thread.sleep(150);
    }

    /** Presses keys in turn: digits, '*' and '#' as they are, L R U D F for the arrows and fire. */
    static void keys(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            int i = "LRUDF".indexOf(c);
            if (i >= 0) {
                // The index into "LRUDF" picks the game action in the same order.
                action(new int[] {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE}[i]);
            } else {
                key(c);
            }
        }
    }

    static Object get(String className, String field) throws Exception {
        // The class comes from the MIDlet's loader; the test's own copy would be another class
        // with its own statics.
        return field(loader().loadClass(className), field).get(null);
    }

    static void set(String className, String field, Object value) throws Exception {
        field(loader().loadClass(className), field).set(null, value);
    }

    static Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    static void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    static int getInt(Object target, String field) throws Exception {
        // An int field comes back boxed; any other type throws ClassCastException.
        return ((Integer) get(target, field)).intValue();
    }

    static Object call(Object target, String method, Object... args) throws Exception {
        // A Class target means a static method, invoked with no receiver.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            // Only name and argument count are compared, so among overloads of the same count the
            // first one found is called.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // Only fields declared on this class itself are found, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** What the MIDlet and the emulator printed since the last start. */
    static String log() {
        synchronized (log) {
            return log.toString();
        }
    }

    private static final class Tee extends PrintStream {
        Tee(PrintStream out) {
            // Flushes on each println, so the console shows output as it is written.
            super(out, true);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            super.write(b, off, len);
            synchronized (log) {
                log.write(b, off, len);
            }
        }

        @Override
        public void write(int b) {
            super.write(b);
            synchronized (log) {
                log.write(b);
            }
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, 10000);
    }

    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked at least once, even when millis is zero.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
