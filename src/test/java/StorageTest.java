/*
 * Checks configuration, save and load, export and import, highscores and the about screen on one
 * MIDlet that all tests of the class share. Each test compares the canvas state before and after
 * an action. settings and game turn the configuration and the game into values that a single
 * assertion can compare. A new vsCanvas built on the same MIDlet is used to read back what was
 * stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class StorageTest {
    static vsMIDlet m;
    static vsCanvas vsc;

    @BeforeClass
    public static void start() {
        m = (vsMIDlet) Phone.start(Phone.ATTRIBUTES);
        vsc = m.vsc;
    }

    static int[] settings(vsCanvas c) {
        // The same order as the header that Phone.gameFile writes.
        return new int[] {c.Cw, c.Ch, c.Mr, c.Ar, c.Gr, c.backColor, c.snakeHeadColor, c.snakeBodyColor,
                          c.appleColor, c.fontColor};
    }

    /** The board, head, tail and score. */
    static String game() {
        // Joins the board, the directions, head, tail, board size and score into one string, so a
        // single comparison covers the whole game.
        return Arrays.toString(vsc.field) + Arrays.toString(vsc.fdir)
                + Arrays.toString(new int[] {vsc.shx, vsc.shy, vsc.stx, vsc.sty, vsc.sx, vsc.sy, vsc.score});
    }

    @Test
    public void configurationOkStoresAndAppliesTheValuesAndANewCellSizeEndsTheGame() throws Exception {
        Phone.command(m.CommandST[1]);
        Phone.command(m.CommandST[5]);
        // Colours are typed as hex digits and are expected back as the same values, so "102030"
        // becomes 0x102030.
        String[] typed = {"8", "8", "150", "3000", "2", "102030", "ff00", "8000", "ff0000", "ffff"};
        for (int i = 0; i < typed.length; i++)
            Phone.type(typed[i], i);
        Phone.command(m.ConfigST[11]);
        int[] applied = {8, 8, 150, 3000, 2, 0x102030, 0xff00, 0x8000, 0xff0000, 0xffff};
        assertArrayEquals(applied, settings(vsc));
        assertSame(vsc, Phone.current());
        assertFalse(vsc.gameover);
        assertEquals(0, vsc.paused);

        // Changing only the cell width, to 10, is enough to end the game and drop the board.
        Phone.command(m.CommandST[5]);
        Phone.type("10", 0);
        Phone.command(m.ConfigST[11]);
        applied[0] = 10;
        assertArrayEquals(applied, settings(vsc));
        assertTrue(vsc.gameover);
        assertNull(vsc.field);
        // A fresh canvas must read the same values, so OK also stored them.
        assertArrayEquals(applied, settings(new vsCanvas(m)));
    }

    @Test
    public void configurationBackOrAnUnreadableValueChangesNothing() throws Exception {
        Phone.command(m.CommandST[1]);
        int[] before = settings(vsc);
        Phone.command(m.CommandST[5]);
        // With these two values, OK keeps the form open, and Back then leaves every setting,
        // stored ones included, as it was.
        Phone.type("99", 2);
        Phone.type("zz", 5);
        Phone.command(m.ConfigST[11]);
        assertSame(m.cfgForm, Phone.current());
        Phone.command(m.ConfigST[12]);
        assertSame(vsc, Phone.current());
        assertArrayEquals(before, settings(vsc));
        assertArrayEquals(before, settings(new vsCanvas(m)));
        assertEquals(0, vsc.paused);
    }

    @Test
    public void aSavedGameLoadsAsItWasAndAFinishedOneKeepsIt() throws Exception {
        Phone.newGamePaused(m);
        String saved = game();
        // The game is saved, a new game is started and the save is loaded: the loaded game must
        // equal the saved one and come back paused in mode 1.
        Phone.command(m.CommandST[7]);
        Phone.command(m.CommandST[1]);
        Phone.command(m.CommandST[0]);
        assertEquals(saved, game());
        assertEquals(1, vsc.mode);
        assertTrue(vsc.paused > 0);

        // Saving again after game over must leave the earlier save in place, as the next load
        // shows.
        vsc.gameOver();
        Phone.command(m.CommandST[7]);
        Phone.command(m.CommandST[0]);
        assertEquals(saved, game());
        assertEquals(1, vsc.mode);
    }

    @Test
    public void anExportedGameImportsAsItWasAndAFinishedOneKeepsTheFile() throws Exception {
        String file = "target/exported.sav";
        // Removing the file first ensures the import reads what this test exported.
        new File(file).delete();
        Phone.command(m.CommandST[1]);
        Phone.command(m.CommandST[6]);
        assertEquals(Arrays.asList("Export", "Back"), Phone.labels(Phone.current()));
        String exported = game();
        Phone.type(file, 0);
        Phone.command(m.ExImST[4]);
        assertSame(vsc, Phone.current());
        // The second export runs after game over and must not replace the file, since the import
        // still finds the first game.
        vsc.gameOver();
        Phone.command(m.CommandST[6]);
        Phone.type(file, 0);
        Phone.command(m.ExImST[4]);

        Phone.command(m.CommandST[1]);
        Phone.importGame(m, file);
        assertEquals(exported, game());
        assertEquals(1, vsc.mode);
        assertEquals(1, vsc.paused);
    }

    @Test
    public void importRefusesAMissingFileAndABoardHeadOrTailOutOfRange() throws Exception {
        Phone.newGamePaused(m);
        String before = game();
        Phone.importGame(m, "target/missing.sav");
        assertEquals(before, game());
        int[] cells = new int[4];
        // Each header is head x, head y, tail x, tail y, width and height: a width of 0, a head at
        // x 2 on a board 2 wide, and a tail at y -1.
        int[][] outOfRange = {{0, 0, 0, 0, 0, 2}, {2, 0, 0, 0, 2, 2}, {0, 0, 0, -1, 2, 2}};
        for (int[] headTailSize : outOfRange) {
            // The same four zero cells serve as both field and fdir.
            Phone.gameFile("target/wrong.sav", vsc, headTailSize, cells, cells);
            Phone.importGame(m, "target/wrong.sav");
            assertEquals(before, game());
        }
    }

    @Test
    public void highscoresListHighestFirstAndClearEmptiesThem() throws Exception {
        vsc.Mr = 100;
        String[] names = {"ann", "bob"};
        int[] scores = {500, 900};
        for (int i = 0; i < 2; i++) {
            vsc.score = scores[i];
            // Each name is typed into the form that CommandST[13] opens and confirmed with
            // CommandST[15], which returns to the canvas.
            Phone.command(m.CommandST[13]);
            Phone.type(names[i], 0);
            Phone.command(m.CommandST[15]);
            assertSame(vsc, Phone.current());
        }
        Phone.command(m.CommandST[13]);
        // With Mr at 100, each entry shows its score as a product, 900 as 90*10, highest first.
        assertEquals("bob: 900(90*10)\nann: 500(50*10)\n", ((StringItem) m.highscoreForm.get(1)).getText());
        String[] read = new vsCanvas(m).highscoreNames;
        // Sorting makes the check independent of the order in which the names are read back.
        Arrays.sort(read);
        assertArrayEquals(names, read);

        Phone.command(m.CommandST[16]);
        // After the form is left, this command empties the highscores, so both the form and a
        // fresh canvas show none.
        Phone.command(m.CommandST[19]);
        Phone.command(m.CommandST[13]);
        assertEquals("", ((StringItem) m.highscoreForm.get(1)).getText());
        assertNull(new vsCanvas(m).highscoreNames);
        Phone.command(m.CommandST[16]);
    }

    @Test
    public void aboutShowsTheAboutTextAndBackReturnsToTheGame() throws Exception {
        Phone.command(m.CommandST[1]);
        Phone.command(m.CommandST[4]);
        Form about = (Form) Phone.current();
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/language/en/about.lng")), "UTF-16BE"),
                ((StringItem) about.get(0)).getText());
        // Back from About must return to the canvas with the game unpaused.
        Phone.command(m.AboutST[1]);
        assertSame(vsc, Phone.current());
        assertEquals(0, vsc.paused);
    }
}
