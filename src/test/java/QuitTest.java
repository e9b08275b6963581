/*
 * Starts its own MIDlet, adds a highscore of 300 under the name dan and quits through
 * CommandST[8], then checks the record that quitting wrote to the SnakeHighscores store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

public class QuitTest {
    @Test
    public void quitStoresTheHighscoresAndEndsTheMIDlet() throws Exception {
        vsMIDlet m = (vsMIDlet) Phone.start(Phone.ATTRIBUTES);
        m.vsc.Mr = 100;
        m.vsc.score = 300;
        Phone.command(m.CommandST[13]);
        Phone.type("dan", 0);
        Phone.command(m.CommandST[15]);
        RecordStoreManager phoneMemory = MIDletBridge.getRecordStoreManager();
        // Deleting the store first means the single record found afterwards was written by Quit.
        RecordStore.deleteRecordStore("SnakeHighscores");
        Phone.command(m.CommandST[8]);
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
        RecordStore stored = phoneMemory.openRecordStore("SnakeHighscores", false);
        assertEquals(1, stored.getNumRecords());
        assertEquals("dan\n300\n10", new String(stored.enumerateRecords(null, null, false).nextRecord(), "UTF-8"));
    }
}
