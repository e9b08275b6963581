/*
 * Runs a snake-style game on MIDP. startApp first loads every UI string from the language
 * resources named by the Game-Language property, then builds the game canvas and the
 * configuration, export/import, about and highscore forms once. commandAction is the single
 * listener for all of them, and it tells commands apart by matching labels with == against the
 * loaded string arrays, so forms and menus must use those same array elements. Every command is
 * wrapped in a pause and a resume on the canvas. Branches that open a form take one more pause,
 * which the matching Back releases, so the game stays paused while a form is shown. The nres flag
 * links pauseApp and startApp so that a restart resumes the game instead of rebuilding it.
 */
import com.vmx.BufDataInputStream;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main Midlet class.
 */
public class vsMIDlet extends MIDlet implements CommandListener {
    /**
     * Game canvas created in startApp; it holds the grid size, rates, colors and highscores that
     * the forms read and write.
     */
    vsCanvas vsc;
    Form cfgForm, saveLoadForm, aboutForm, highscoreForm;
    Display disp;
    /**
     * Export and import share saveLoadForm; both are created in startApp but only added by
     * commandAction, one at a time.
     */
    Command cmdexp, cmdimp;
    /**
     * pauseApp sets nres so the next startApp resumes the canvas; init marks that the one-time
     * setup has run, so later startApp calls skip it.
     */
    boolean nres, init;
    String AboutText;
    /**
     * The array sizes fix how many lines loadLanguage takes from each language file: extra lines
     * are ignored and missing ones become empty strings.
     */
    final String[] AboutST = new String[2];                 
    final String[] CommandST = new String[20];
    final String[] ConfigST = new String[13];
    final String[] ExImST = new String[6];
    
    /**
    * Start the application or restart after minimize.
    */
    public void startApp() throws MIDletStateChangeException{
        // Setup runs only on the first start, and loadLanguage must come first because every form
        // title, field label and command below reads the string arrays.
        if(!nres && !init) {
            if (!loadLanguage(getAppProperty("Game-Language")))
                throw new MIDletStateChangeException("Cannot load game language");

            disp = Display.getDisplay(this);

            // настраиваем значение формы
            vsc = new vsCanvas(this);
            disp.setCurrent(vsc);

            cfgForm = new Form(ConfigST[0]);
            // Fields 0 to 9 are read back by index in the configuration OK branch of
            // commandAction, so this append order must stay in step with that code.
            cfgForm.append(new TextField(ConfigST[1], Integer.toString(vsc.Cw), 3, TextField.NUMERIC));
            cfgForm.append(new TextField(ConfigST[2], Integer.toString(vsc.Ch), 3, TextField.NUMERIC));
            cfgForm.append(new TextField(ConfigST[3], Integer.toString(vsc.Mr), 4, TextField.NUMERIC));
            cfgForm.append(new TextField(ConfigST[4], Integer.toString(vsc.Ar), 5, TextField.NUMERIC));
            cfgForm.append(new TextField(ConfigST[5], Integer.toString(vsc.Gr), 2, TextField.NUMERIC));
            // Colors are shown in hexadecimal without a prefix, e.g. 16711680 appears as "ff0000",
            // which fits the six-character limit.
            cfgForm.append(new TextField(ConfigST[6], Integer.toString(vsc.backColor, 16), 6, TextField.NON_PREDICTIVE));
            cfgForm.append(new TextField(ConfigST[7], Integer.toString(vsc.snakeHeadColor, 16), 6, TextField.NON_PREDICTIVE));
            cfgForm.append(new TextField(ConfigST[8], Integer.toString(vsc.snakeBodyColor, 16), 6, TextField.NON_PREDICTIVE));
            cfgForm.append(new TextField(ConfigST[9], Integer.toString(vsc.appleColor, 16), 6, TextField.NON_PREDICTIVE));
            cfgForm.append(new TextField(ConfigST[10], Integer.toString(vsc.fontColor, 16), 6, TextField.NON_PREDICTIVE));
            cfgForm.addCommand(new Command(ConfigST[11], Command.OK, 1));
            cfgForm.addCommand(new Command(ConfigST[12], Command.CANCEL, 1));
            cfgForm.setCommandListener(this);

            saveLoadForm = new Form(ExImST[0]);
            saveLoadForm.append(new TextField(ExImST[1], ExImST[2], 1024, TextField.ANY));
            saveLoadForm.addCommand(new Command(ExImST[3], Command.CANCEL, 2));
            cmdexp = new Command(ExImST[4], Command.SCREEN, 1);
            cmdimp = new Command(ExImST[5], Command.SCREEN, 1);
            saveLoadForm.setCommandListener(this);

            aboutForm = new Form(AboutST[0]);
            aboutForm.append(new StringItem(null, AboutText));
            aboutForm.addCommand(new Command(AboutST[1], Command.CANCEL, 2));
            aboutForm.setCommandListener(this);

            highscoreForm = new Form(CommandST[14]);
            highscoreForm.append(new TextField(CommandST[17], CommandST[18], 256, TextField.ANY));
            highscoreForm.append(new StringItem(null, ""));
            highscoreForm.addCommand(new Command(CommandST[15], Command.SCREEN, 1));
            highscoreForm.addCommand(new Command(CommandST[16], Command.CANCEL, 1));
            highscoreForm.setCommandListener(this);

            init = true;
        }
        // After pauseApp the canvas is resumed here and nres is cleared, so a second startApp does
        // not resume twice.
        if(nres) {
            vsc.resumeGame();
            nres = false;
        }
    }
    
    /**
    * Pause the game when minimized.
    */
    public void pauseApp() {
        vsc.pauseGame();
        notifyPaused();
        nres = true;
    }
    
    /**
    * Destroy the midlet.
    */
    public void destroyApp(boolean unconditional) {
        // Quit also reaches this method, so highscores are saved on both platform destruction and
        // a user quit.
        vsc.saveHighscores();
        notifyDestroyed();
    }
    
    /**
    * Menu commands dispatch
    */
    public void commandAction(Command c, Displayable d) {
        // This entry pause is matched by the resumeGame at the end, so a branch that returns early
        // must undo it itself, as the configuration error path does.
        vsc.pauseGame();
        String com =  c.getLabel();
        if (com == CommandST[1]) {//"New game"
            vsc.startGame();
        } else if (com == CommandST[5]) {//"Configuration"
            // The extra pause keeps the game paused while the form is open; the Back or OK branch
            // releases it.
            vsc.pauseGame();
            disp.setCurrent(cfgForm);
        } else if (com == CommandST[8]) {//"Quit"
            destroyApp(false);
        } else if (com == CommandST[3]) {//"Pause"
            // The pause taken above is undone by the resumeGame at the end, so a running game
            // (paused 1 here) takes one more pause, and a paused one gives one back.
            if (vsc.paused > 1) vsc.resumeGame();
            else vsc.pauseGame();
        } else if (com == CommandST[7]) {//"Save game"
            vsc.saveGame();
        } else if (com == CommandST[0]) {//"Load game"
            vsc.loadGame();
            // The extra pause leaves a freshly loaded game paused after the closing resume.
            vsc.pauseGame();
        } else if (com == CommandST[6]) {//"Export"
            vsc.pauseGame();
            // Both commands are removed before one is added back, so the form shows only the
            // chosen action, whatever it showed before.
            saveLoadForm.removeCommand(cmdimp);
            saveLoadForm.removeCommand(cmdexp);
            saveLoadForm.addCommand(cmdexp);
            disp.setCurrent(saveLoadForm);
        } else if (com == CommandST[2]) {//"Import"
            vsc.pauseGame();
            saveLoadForm.removeCommand(cmdexp);
            saveLoadForm.removeCommand(cmdimp);
            saveLoadForm.addCommand(cmdimp);
            disp.setCurrent(saveLoadForm);
        } else if (com == CommandST[4]) {//"About"
            vsc.pauseGame();
            disp.setCurrent(aboutForm);
        } else if (com == ConfigST[11]) {//"OK": Config save
            // Field order here must match the append order in startApp. A non-numeric or empty
            // entry keeps the form open, applies nothing and undoes the pause taken above.
            int Cwn, Chn, Mrn, Arn, Grn, Brgbn, Shrgbn, Sbrgbn, Argbn, Frgbn;
            try {
                Cwn = Integer.parseInt((((TextField)cfgForm.get(0)).getString()));
                Chn = Integer.parseInt((((TextField)cfgForm.get(1)).getString()));
                Mrn = Integer.parseInt((((TextField)cfgForm.get(2)).getString()));
                Arn = Integer.parseInt((((TextField)cfgForm.get(3)).getString()));
                Grn = Integer.parseInt((((TextField)cfgForm.get(4)).getString()));

                // Colors are parsed as hexadecimal, e.g. "ff0000" gives 16711680.
                Brgbn = Integer.parseInt((((TextField)cfgForm.get(5)).getString()), 16);
                Shrgbn = Integer.parseInt((((TextField)cfgForm.get(6)).getString()), 16);
                Sbrgbn = Integer.parseInt((((TextField)cfgForm.get(7)).getString()), 16);
                Argbn = Integer.parseInt((((TextField)cfgForm.get(8)).getString()), 16);
                Frgbn = Integer.parseInt((((TextField)cfgForm.get(9)).getString()), 16);
            } catch (NumberFormatException nfe) {
                vsc.resumeGame();
                return;
            }

            // A change of width or height ends the current game before the new values are stored.
            if((vsc.Cw != Cwn) || (vsc.Ch != Chn))
                vsc.endGame();

            vsc.Mr = Mrn;
            vsc.Ar = Arn;
            vsc.Cw = Cwn;
            vsc.Ch = Chn;
            vsc.Gr = Grn;
            vsc.backColor = Brgbn;
            vsc.snakeHeadColor = Shrgbn;
            vsc.snakeBodyColor = Sbrgbn;
            vsc.appleColor = Argbn;
            vsc.fontColor = Frgbn;
            // applySettings runs only after every field is stored, so it sees the full new set of
            // values.
            vsc.applySettings();

            disp.setCurrent(vsc);
            vsc.resumeGame();
        } else if ((com == ConfigST[12]) || (com == AboutST[1]) || (com == ExImST[3]) || (com == CommandST[16])) {//"Back"
            // This resume, together with the one at the end, releases both the pause taken when
            // the form opened and the pause taken on entry.
            disp.setCurrent(vsc);
            vsc.resumeGame();
        } else if (com == ExImST[5]) {//"Import"
            // No extra resume is made here, so the pause taken when the form opened stays in force
            // and the game returns to the canvas still paused; the export branch behaves the same
            // way.
            vsc.loadGame(((TextField)saveLoadForm.get(0)).getString());
            disp.setCurrent(vsc);
        } else if (com == ExImST[4]) {//"Export"
            vsc.saveGame(((TextField)saveLoadForm.get(0)).getString());
            disp.setCurrent(vsc);
        } else if (com == CommandST[13]) {//Highscores
            String hstext = "";
            
            // Entries are listed from the highest value down by selection: n is the shorter of the
            // two array lengths, and hsflags marks entries already written.
            if( (vsc.highscoreNames != null) && (vsc.highscoreValues != null) ) {
                int i, j, k, n = vsc.highscoreNames.length;
                if(n > vsc.highscoreValues.length)
                    n = vsc.highscoreValues.length;
                boolean[] hsflags = new boolean[n];
                for(i = 0; i < n; i++)
                    hsflags[i] = false;
                
                for(i = 0; i < n; i++) {
                    // start from the first entry not yet listed
                    for(j = 0; hsflags[j]; j++)
                        ;
                    // Only a strictly greater value replaces j, so ties keep the lower index; e.g.
                    // values 5, 9, 9 are listed in index order 1, 2, 0.
                    for(k = j + 1; k < n; k++) {
                        if( (!hsflags[k]) && (vsc.highscoreValues[k] > vsc.highscoreValues[j]) )
                            j = k;
                    }
                    hsflags[j] = true;
                    // Each line reads name: value(value divided by multiplier * multiplier), using
                    // integer division; e.g. 70 with multiplier 3 shows "70(23*3)".
                    hstext = hstext + vsc.highscoreNames[j] + ": " + Integer.toString(vsc.highscoreValues[j]) +
                             "(" + Integer.toString( vsc.highscoreValues[j]/vsc.highscoreMultiplies[j] ) + "*" +
                             Integer.toString(vsc.highscoreMultiplies[j]) + ")" + "\n";
                }
            }
            
            ((StringItem)highscoreForm.get(1)).setText(hstext);
            disp.setCurrent(highscoreForm);
            // This extra pause is held while the highscore form is shown and is released by Back
            // or by a successful add.
            vsc.pauseGame();
            
        } else if (com == CommandST[15]) {//Add to highscores
            // Item 0 is the name field appended in startApp; item 1 is the StringItem that the
            // Highscores branch refills.
            String hsname = ((TextField)highscoreForm.get(0)).getString();
            
            // When addHighscore returns false, the form stays open and its pause stays held, so
            // the game remains paused.
            if(vsc.addHighscore(hsname)) {
                disp.setCurrent(vsc);
                vsc.resumeGame();
            }
        } else if (com == CommandST[19]) {//Clear highstores
            vsc.clearHighscores();
        }
        vsc.resumeGame();
    }
    
    /**
     * Reads about.lng whole into AboutText and splits aboutbox.lng, commands.lng, config.lng and
     * eximport.lng into lines that fill AboutST, CommandST, ConfigST and ExImST in order. It
     * returns false on an IOException, in which case startApp refuses to start.
     */
    public boolean loadLanguage(String langName) {
        try {
            BufDataInputStream bdis = new BufDataInputStream(2048,
                this.getClass().getResourceAsStream("/language/" + langName + "/about.lng"));
            // The character count is half of available(), so the whole resource must be reported
            // as available, and an odd trailing byte is dropped.
            int tmi, txtlen = bdis.available() / 2;
            char[] chararr = new char[txtlen];
            for(tmi = 0; tmi < txtlen; tmi++)
                chararr[tmi] = bdis.readChar();
            bdis.close();
            AboutText = new String(chararr);
            
            bdis = new BufDataInputStream(2048,
                this.getClass().getResourceAsStream("/language/" + langName + "/aboutbox.lng"));
            txtlen = bdis.available() / 2;
            chararr = new char[txtlen];
            for(tmi = 0; tmi < txtlen; tmi++)
                chararr[tmi] = bdis.readChar();
            bdis.close();
            
            // Lines are split on '\n' only, so a preceding '\r' stays in the string. Math.min
            // keeps istart from passing the end, so missing lines come out empty; e.g. "New\nLoad"
            // split into three slots gives "New", "Load" and "".
            int istart = 0, iend = 0;
            for(tmi = 0; tmi < AboutST.length; tmi++) {
                while( (iend < txtlen) && (chararr[iend] != '\n') )
                    iend++;
                AboutST[tmi] = new String(chararr, istart, iend - istart);
                istart = iend = Math.min(iend + 1, txtlen);
            }
            
            bdis = new BufDataInputStream(2048,
                this.getClass().getResourceAsStream("/language/" + langName + "/commands.lng"));
            txtlen = bdis.available() / 2;
            chararr = new char[txtlen];
            for(tmi = 0; tmi < txtlen; tmi++)
                chararr[tmi] = bdis.readChar();
            bdis.close();
            
            istart = 0; iend = 0;
            // Splitting works as for AboutST; the CommandST indices carry fixed meanings in
            // commandAction, e.g. index 1 is New game and index 8 is Quit.
            for(tmi = 0; tmi < CommandST.length; tmi++) {
                while( (iend < txtlen) && (chararr[iend] != '\n') )
                    iend++;
                CommandST[tmi] = new String(chararr, istart, iend - istart);
                istart = iend = Math.min(iend + 1, txtlen);
            }
            
            bdis = new BufDataInputStream(2048,
                this.getClass().getResourceAsStream("/language/" + langName + "/config.lng"));
            txtlen = bdis.available() / 2;
            chararr = new char[txtlen];
            for(tmi = 0; tmi < txtlen; tmi++)
                chararr[tmi] = bdis.readChar();
            bdis.close();
            
            istart = 0; iend = 0;
            for(tmi = 0; tmi < ConfigST.length; tmi++) {
                while( (iend < txtlen) && (chararr[iend] != '\n') )
                    iend++;
                ConfigST[tmi] = new String(chararr, istart, iend - istart);
                istart = iend = Math.min(iend + 1, txtlen);
            }
            
            bdis = new BufDataInputStream(2048,
                this.getClass().getResourceAsStream("/language/" + langName + "/eximport.lng"));
            txtlen = bdis.available() / 2;
            chararr = new char[txtlen];
            for(tmi = 0; tmi < txtlen; tmi++)
                chararr[tmi] = bdis.readChar();
            bdis.close();
            
            istart = 0; iend = 0;
            for(tmi = 0; tmi < ExImST.length; tmi++) {
                while( (iend < txtlen) && (chararr[iend] != '\n') )
                    iend++;
                ExImST[tmi] = new String(chararr, istart, iend - istart);
                istart = iend = Math.min(iend + 1, txtlen);
            }
            
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }
}
