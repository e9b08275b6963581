/*
 * Drives the snake game in one MicroEmulator instance that all tests of the class share. Each test
 * starts from Phone.newGamePaused, then moves the snake one tick at a time through step() instead
 * of waiting for the timers, and reads the canvas's public fields directly. Cells of field hold 0
 * when empty and 4 for an apple; in the ring test the head is 1, the body 2 and the tail 3. The
 * upper bits of a cell's fdir entry give that cell's direction.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {
    static vsMIDlet m;
    static vsCanvas vsc;

    @BeforeClass
    public static void start() {
        m = (vsMIDlet) Phone.start(Phone.ATTRIBUTES);
        vsc = m.vsc;
    }

    /** One tick of the movement timer. */
    static void step() {
        // Runs the movement task once on the test thread, so a test decides exactly how many moves
        // happen; the game is kept paused so the timers add none.
        new vsTTMovement(vsc).run();
    }

    static int length() {
        // Counts the cells that are neither empty nor an apple; on a new board these are the
        // snake's three cells.
        return vsc.field.length - Phone.count(vsc, 0) - Phone.count(vsc, 4);
    }

    static int headDir() {
        // The head's direction code: fdir is indexed row by row as y * sx + x, and the code sits
        // above the low four bits. In the ring test, 1 moves left, 2 up, 3 right and 4 down.
        return vsc.fdir[vsc.shy * vsc.sx + vsc.shx] >> 4;
    }

    @Test
    public void newGameStartsASnakeInTheMiddleColumnThatTheTimersMove() throws Exception {
        Phone.newGamePaused(m);
        assertEquals(vsc.sx / 2, vsc.shx);
        assertEquals(vsc.sx / 2, vsc.stx);
        assertEquals(vsc.shy + 2, vsc.sty);
        assertEquals(2, headDir());
        assertEquals(2, vsc.field[(vsc.shy + 1) * vsc.sx + vsc.shx]);
        assertEquals(3, length());
        assertEquals(1, Phone.count(vsc, 4));
    }

    @Test
    public void keysTurnTheHeadOnTheNextMoveButNotIntoTheNeckAndTheBoardWraps() throws Exception {
        Phone.newGamePaused(m);
        // The turn key is placed between two presses of key 0, which resume and then pause the
        // game, so the head turns but the timers do not move it.
        Phone.keys(Canvas.KEY_NUM0, vsc.getKeyCode(Canvas.LEFT), Canvas.KEY_NUM0);
        assertEquals(1, headDir());
        int x = vsc.shx;
        step();
        assertEquals(x - 1, vsc.shx);
        while (vsc.shx > 0)
            step();
        step();
        assertEquals(vsc.sx - 1, vsc.shx);

        Phone.keys(Canvas.KEY_NUM0, Canvas.KEY_NUM6, Canvas.KEY_NUM0);
        assertEquals(1, headDir());
        Phone.keys(Canvas.KEY_NUM0, Canvas.KEY_NUM2, Canvas.KEY_NUM0);
        assertEquals(2, headDir());
        while (vsc.shy > 0)
            step();
        step();
        assertEquals(vsc.sy - 1, vsc.shy);
    }

    @Test
    public void anAppleGrowsTheSnakeByGrAndScoresEachGrowthStep() throws Exception {
        Phone.newGamePaused(m);
        vsc.Gr = 2;
        vsc.field[(vsc.shy - 1) * vsc.sx + vsc.shx] = 4;
        int length = length();
        // Three moves are made: one onto the apple and two more, after which the snake is expected
        // to be Gr cells longer, here 2.
        for (int i = 0; i < 3; i++)
            step();
        assertEquals(length + 2, length());
        // Integer division matters here: if Mr were 150, 1000 / 150 is 6, so two growth steps
        // would score 12.
        assertEquals(2 * (1000 / vsc.Mr), vsc.score);
    }

    @Test
    public void runningIntoTheSnakeEndsTheGameWithTheHeadOnTheCrashCell() throws Exception {
        // a ring of four on a 4x4 board: tail (1,1), body (2,1) and (2,2), head (1,2) moving up
        int[] field = new int[16], fdir = new int[16];
        field[5] = 3; fdir[5] = 3 << 4 | 1;
        field[6] = 2; fdir[6] = 4 << 4 | 1;
        field[10] = 2; fdir[10] = 1 << 4 | 2;
        field[9] = 1; fdir[9] = 2 << 4 | 3;
        // The header {1, 2, 1, 1, 4, 4} gives head (1,2), tail (1,1) and a 4 by 4 board, in the
        // order shx, shy, stx, sty, sx, sy.
        Phone.gameFile("target/ring.sav", vsc, new int[] {1, 2, 1, 1, 4, 4}, field, fdir);
        for (int growing = 0; growing < 2; growing++) {
            // Starting a new game before each import clears the game over left by the previous
            // pass.
            Phone.command(m.CommandST[1]);
            Phone.importGame(m, "target/ring.sav");
            assertArrayEquals(field, vsc.field);
            vsc.growing = growing;
            step();
            assertTrue(vsc.gameover);
            assertEquals(2, vsc.mode);
            // The head value 1 now sits on (1,1), the old tail cell at index 5, and the old head
            // cell at index 9 has become body; the result is the same whether growing is 0 or 1.
            assertArrayEquals(new int[] {0, 0, 0, 0, 0, 1, 2, 0, 0, 2, 2, 0, 0, 0, 0, 0}, vsc.field);
            assertEquals(0, vsc.score);
        }
    }

    @Test
    public void thePauseCommandPausesARunningGameAndResumesAPausedOne() throws Exception {
        Phone.newGamePaused(m);
        Phone.keys(Canvas.KEY_NUM0);
        Phone.command(m.CommandST[3]);
        assertEquals(1, vsc.paused);
        int y = vsc.shy;
        Thread.sleep(3 * vsc.Mr);
        assertEquals(y, vsc.shy);
        Phone.command(m.CommandST[3]);
        assertEquals(0, vsc.paused);
        Phone.until(() -> vsc.shy != y, "a move after the second Pause");
    }

    @Test
    public void keyZeroAndMinimisingPauseAndResumeTheSameGame() throws Exception {
        Phone.newGamePaused(m);
        assertEquals(1, vsc.paused);
        Phone.keys(Canvas.KEY_NUM0);
        assertEquals(0, vsc.paused);
        int[] field = vsc.field;
        // pauseApp and startApp are called through the emulator, and the same canvas and the same
        // board array must survive them.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(1, vsc.paused);
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(0, vsc.paused);
        assertSame(vsc, m.vsc);
        assertSame(field, vsc.field);
        int y = vsc.shy;
        Phone.until(() -> vsc.shy != y, "a move after the restore");
    }

    @Test
    public void theDelayScreensPickAPresetAndStoreIt() throws Exception {
        Phone.newGamePaused(m);
        Phone.keys(Canvas.KEY_NUM0);
        vsc.Mr = 100;
        vsc.Ar = 2000;
        // Star opens mode 3 and pauses the game; Down then star moves from 100 to 150 and leaves
        // the screen with play resumed.
        Phone.keys(Canvas.KEY_STAR);
        assertEquals(3, vsc.mode);
        assertEquals(1, vsc.paused);
        Phone.keys(vsc.getKeyCode(Canvas.DOWN), Canvas.KEY_STAR);
        assertEquals(150, vsc.Mr);
        assertEquals(1, vsc.mode);
        assertEquals(0, vsc.paused);
        // Pound opens the other screen, and three presses of key 2 move from 2000 to 500 before
        // pound leaves it.
        Phone.keys(Canvas.KEY_POUND, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_POUND);
        assertEquals(500, vsc.Ar);
        // A fresh canvas reads back the stored values, which shows that both picks were saved.
        vsCanvas next = new vsCanvas(m);
        assertEquals(150, next.Mr);
        assertEquals(500, next.Ar);
    }
}
