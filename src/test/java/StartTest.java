/*
 * Checks what the MIDlet sets up at start: the canvas shown first, its commands in order, and the
 * English labels of its configuration, save and load, about and highscore forms. A second test
 * starts the MIDlet from a copy of the JAD that names an unknown game language. It expects the
 * start to fail with a MIDletStateChangeException that reaches the log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;

public class StartTest {
    @Test
    public void startShowsTheCanvasWithItsCommandsAndTheFormsInTheLanguage() throws Exception {
        vsMIDlet m = (vsMIDlet) Phone.start(Phone.ATTRIBUTES);
        assertTrue(Phone.current() instanceof vsCanvas);
        assertEquals(Arrays.asList("Load game", "New game", "Import", "Pause", "About", "Configuration",
                "Clear highscores", "Highscores", "Export", "Save game", "Quit"), Phone.labels(m.vsc));
        assertEquals("Configuration", m.cfgForm.getTitle());
        assertEquals("Cell width", ((TextField) m.cfgForm.get(0)).getLabel());
        assertEquals("Font colour", ((TextField) m.cfgForm.get(9)).getLabel());
        assertEquals(Arrays.asList("OK", "Back"), Phone.labels(m.cfgForm));
        assertEquals("snake.sav", ((TextField) m.saveLoadForm.get(0)).getString());
        assertEquals(Arrays.asList("Back"), Phone.labels(m.saveLoadForm));
        assertEquals("About", m.aboutForm.getTitle());
        assertEquals("Name", ((TextField) m.highscoreForm.get(0)).getLabel());
        assertEquals(Arrays.asList("Add to highscores", "Back"), Phone.labels(m.highscoreForm));
    }

    @Test
    public void aWrongGameLanguageStopsTheStart() throws Exception {
        List<Throwable> reported = new ArrayList<>();
        // Collects the throwable of each logged event for the check below; a null entry fails the
        // instanceof test and so never matches.
        Logger.addAppender(event -> reported.add(event.getThrowable()));
        String attributes = "target/wrong-language.jad";
        // The copy differs from the suite's JAD only in the Game-Language attribute, so the failed
        // start can be pinned on the language.
        Files.write(Paths.get(attributes), new String(Files.readAllBytes(Paths.get(Phone.ATTRIBUTES)), "UTF-8")
                .replace("Game-Language: en", "Game-Language: xx").getBytes("UTF-8"));
        Phone.start(attributes);
        // A failed start leaves some MIDlet other than vsMIDlet current.
        assertNotEquals(vsMIDlet.class, MIDletBridge.getCurrentMIDlet().getClass());
        assertTrue(reported.stream().anyMatch(t -> t instanceof MIDletStateChangeException
                && "Cannot load game language".equals(t.getMessage())));
    }
}
