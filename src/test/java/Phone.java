/*
 * Runs MicroEmulator headlessly inside the test JVM. start loads the MIDlet from a JAD file, and
 * command and keys feed its display as the emulator's own interface would. current synchronises
 * with the event thread, so each helper returns only after its input has been handled. The other
 * helpers poll for changes the timers make, fill form fields, count board cells and write game
 * files for import.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator in this JVM and sends it commands and keys as the emulator does. */
class Phone {
    /**
     * The suite's JAD path, passed in as a system property; StartTest copies this file with a
     * different Game-Language.
     */
    static final String ATTRIBUTES = System.getProperty("suite.attributes");

    static MIDlet start(String attributes) {
        // Loads vsMIDlet through the system class loader, so a test can cast the result and reach
        // its fields; the attributes come from the given file.
        Headless.main(new String[] {"--appclassloader", "system", "vsMIDlet", "--propertiesjad", attributes});
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the emulator's event thread has handled all that was sent before. */
    static Displayable current() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS))
            throw new AssertionError("the emulator's event thread does not answer");
        return display().getCurrent();
    }

    static List<String> labels(Displayable d) throws Exception {
        List<String> labels = new ArrayList<>();
        for (Command c : commands(d))
            labels.add(c.getLabel());
        return labels;
    }

    /** Picks the command whose label is this very string on the current screen. */
    static void command(String label) throws Exception {
        Displayable d = current();
        for (Command c : commands(d))
            if (c.getLabel() == label) {
                display().commandAction(c, d);
                return;
            }
        throw new AssertionError(label + " is not on " + d);
    }

    static void keys(int... keyCodes) throws InterruptedException {
        for (int k : keyCodes)
            display().keyPressed(k);
        current();
    }

    static void until(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about 5 seconds, before failing with the given
        // description.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500)
                throw new AssertionError("waited in vain: " + what);
            Thread.sleep(10);
        }
    }

    /** New game, then key 0 once the timers have made the first move and put the first apple. */
    static void newGamePaused(vsMIDlet m) throws Exception {
        vsCanvas vsc = m.vsc;
        // A fixed seed, set before the new game starts, makes draws from rng repeat from run to
        // run.
        vsc.rng = new Random(1);
        command(m.CommandST[1]);
        // The head starts in row sy / 2 - 1, so any other row means a timer has moved it; key 0
        // then pauses the game, so later moves are the test's own.
        until(() -> vsc.shy != vsc.sy / 2 - 1 && count(vsc, 4) == 1, "the first move and apple");
        keys(Canvas.KEY_NUM0);
    }

    static int count(vsCanvas vsc, int what) {
        return (int) Arrays.stream(vsc.field).filter(c -> c == what).count();
    }

    static void importGame(vsMIDlet m, String file) throws Exception {
        // Opens the import form, types the path into its first field and confirms with ExImST[5];
        // a refused file leaves the game as it was.
        command(m.CommandST[2]);
        type(file, 0);
        command(m.ExImST[5]);
    }

    static void type(String text, int item) throws InterruptedException {
        ((TextField) ((Form) current()).get(item)).setString(text);
    }

    /** Writes a game file as saveGame(BufDataOutputStream) lays it out, with the canvas' settings. */
    static void gameFile(String name, vsCanvas vsc, int[] headTailSize, int[] field, int[] fdir) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(name))) {
            // Ten settings in the order StorageTest.settings lists them, followed by a trailing 0.
            for (int v : new int[] {vsc.Cw, vsc.Ch, vsc.Mr, vsc.Ar, vsc.Gr, vsc.backColor,
                                    vsc.snakeHeadColor, vsc.snakeBodyColor, vsc.appleColor, vsc.fontColor, 0})
                out.writeInt(v);
            // Then come head x and y, tail x and y, and board width and height.
            for (int v : headTailSize)
                out.writeInt(v);
            // For each cell, row by row, the field value is written and then the fdir value.
            for (int i = 0; i < field.length; i++) {
                out.writeInt(field[i]);
                out.writeInt(fdir[i]);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Command> commands(Displayable d) throws Exception {
        // getCommands is reached through reflection with setAccessible, and the Vector it returns
        // is copied into a new list.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return new ArrayList<>((Vector<Command>) m.invoke(d));
    }
}
