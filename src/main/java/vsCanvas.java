/*
 * Runs a full-screen snake game on a MIDP canvas, and stores settings, high scores and saved games
 * in record stores or in files opened through stub reader and writer objects. Two timer tasks
 * drive play: one calls moveSnake every Mr milliseconds and the other calls putApple every Ar
 * milliseconds. keyPressed changes the head's direction or opens a delay selection screen. The
 * board lives in the shared arrays field and fdir, indexed row by row as y*sx+x. paint chooses a
 * screen from mode, and repaintSnake redraws only the head, tail and score areas that moved.
 */
import com.vmx.BufDataInputStream;
import com.vmx.BufDataOutputStream;
import com.vmx.StubFileReader;
import com.vmx.StubFileWriter;
import com.vmx.StubGetter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor must load settings before building the tiles and font, and must build the font
 * before computing sy, because sy leaves room for a score row Fh pixels high.
 */
public class vsCanvas extends Canvas {
	vsMIDlet vsm;
	
	Timer tmr;
	vsTTMovement ttm;
	vsTTApples tta;
	
	StubFileReader stubreader;
	StubFileWriter stubwriter;
	
	public int Cw, Ch;
	/**
	 * Mr and Ar are the move and apple periods in milliseconds, and Gr is how many moves the tail
	 * waits after each apple. Mr also sets the score per growth step as 1000/Mr.
	 */
	public int Mr, Ar, Gr;
	public int backColor, snakeHeadColor, snakeBodyColor, appleColor, fontColor;
	public int score;
	int oscore;
	
	Image tilesSrc, tiles;
	
	Image fontSrc, font;
	Image diffies;
	Image nogameImg;
	Image gameoverImg;
	Image backImg;

	/**
	 * Glyph width and height of the digit font, set by buildFont; both stay 0 when there is no
	 * font.
	 */
	int Fw, Fh;
	
	/**
	 * Screen size in pixels and board size in cells.
	 */
	int w, h, sx, sy;
	
	Random rng;
	
	// cell contents: 0 empty, 1 head, 2 body, 3 tail, 4 apple
	int[] field;
	// low nibble: direction towards the previous segment, high nibble: direction of movement
	// (1 left, 2 up, 3 right, 4 down)
	int[] fdir;
	
	/**
	 * Head and tail cells, plus their values before the latest move, which repaintSnake uses to
	 * find the area to redraw.
	 */
	int shx, shy, stx, sty, oshx, oshy, ostx, osty;
	
	boolean moving;
	/**
	 * Moves left during which the tail stays put.
	 */
	int growing;
	/**
	 * Count of nested pauses; the timers restart only when it falls back to 0.
	 */
	int paused;
	boolean gameover;
	
	// 0 no game, 1 game, 2 game over, 3 move delay selection, 4 apple delay selection
	int mode, oldmode;
	
	/**
	 * Index 0..7 of the highlighted entry in Di or Da.
	 */
	int cdiffy;
	int diffyw, diffyh;
	
	final int[] Di;
	final int[] Da;
	
	Font mfnt;
	
	int KEY_LEFT, KEY_RIGHT, KEY_UP, KEY_DOWN, KEY_FIRE;
	
	public String[] highscoreNames = null;
	public int[] highscoreValues = null;
	public int[] highscoreMultiplies = null;
	
	public vsCanvas(vsMIDlet mid) {
		super();
		
		Mr = 100;
		Ar = 2000;
		Gr = 1;
		Ch = 8;
		Cw = 8;
		backColor = 0x000000;
		snakeHeadColor = 0x00E000;
		snakeBodyColor = 0x006000;
		appleColor = 0xFF8080;
		fontColor = 0xFFFFFF;
		
		// If no settings record can be read, the defaults above are written so that a record
		// exists next time.
		if(!loadSettings()) saveSettings();
		
		loadHighscores();
		
		try {
			fontSrc = Image.createImage("/font.png");
		} catch(IOException iox) {
			fontSrc = null;
		}
		try {
			diffies = Image.createImage("/diff.png");
		} catch(IOException iox) {
			diffies = null;
		}
		diffyw = diffies.getWidth();
		diffyh = diffies.getHeight()/8;
		
		Di = new int[8];
		Di[0] = 25;
		Di[1] = 50;
		Di[2] = 75;
		Di[3] = 100;
		Di[4] = 150;
		Di[5] = 200;
		Di[6] = 250;
		Di[7] = 300;
		
		Da = new int[8];
		Da[0] = 500;
		Da[1] = 1000;
		Da[2] = 2000;
		Da[3] = 3000;
		Da[4] = 4000;
		Da[5] = 5000;
		Da[6] = 6000;
		Da[7] = 7000;
		
		try {
			gameoverImg = Image.createImage("/gameover.png");
		} catch(IOException iox) {
			gameoverImg = null;
		}
		try {
			nogameImg = Image.createImage("/nogame.png");
		} catch(IOException iox) {
			nogameImg = null;
		}
		try {
			backImg = Image.createImage("/back.png");
		} catch(IOException iox) {
			backImg = null;
		}
		
		Fh = Fw = 0;
		
		// sx and sy are computed after buildFont has set Fh, so the bottom Fh+1 pixels stay clear
		// for the score.
		buildTiles();
		buildFont();
		
		mfnt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		
		KEY_LEFT = getKeyCode(Canvas.LEFT);
		KEY_RIGHT = getKeyCode(Canvas.RIGHT);
		KEY_DOWN = getKeyCode(Canvas.DOWN);
		KEY_UP = getKeyCode(Canvas.UP);
		KEY_FIRE = getKeyCode(Canvas.FIRE);
		
		setFullScreenMode(true);
		
		w = getWidth();
		h = getHeight();
		sx = w/Cw;
		sy = (h-Fh-1)/Ch;

		field = null;
		fdir = null;
		
		rng = new Random();
		
		vsm = mid;
		
		tmr = new Timer();
		
		ttm = null;
		
		mode = 0;
		
		stubreader = StubGetter.getFileReader();
		stubwriter = StubGetter.getFileWriter();
		
		addCommand(new Command(vsm.CommandST[0], Command.SCREEN, 1));
		addCommand(new Command(vsm.CommandST[1], Command.SCREEN, 1));
		// The file load and save commands are added only when a stub reader or writer is
		// available.
		if(stubreader != null) addCommand(new Command(vsm.CommandST[2], Command.SCREEN, 1));
		addCommand(new Command(vsm.CommandST[3], Command.SCREEN, 1));
		addCommand(new Command(vsm.CommandST[4], Command.SCREEN, 1));
		addCommand(new Command(vsm.CommandST[5], Command.SCREEN, 1));
		addCommand(new Command(vsm.CommandST[19], Command.SCREEN, 1));
		addCommand(new Command(vsm.CommandST[13], Command.SCREEN, 1));
		if(stubwriter != null) addCommand(new Command(vsm.CommandST[6], Command.SCREEN, 1));
		addCommand(new Command(vsm.CommandST[7], Command.SCREEN, 1));
		addCommand(new Command(vsm.CommandST[8], Command.EXIT, 1));
		
		setCommandListener(vsm);
	}




	/**
	 * The in-memory names and values are dropped before the delete, so they stay cleared even when
	 * the delete throws and false is returned.
	 */
	public boolean clearHighscores() {
		highscoreNames = null;
		highscoreValues = null;
		try {
			RecordStore.deleteRecordStore("SnakeHighscores");
		} catch(RecordStoreException rsx) {
			return false;
		}
		return true;
	}
	
	/**
	 * Each record is the UTF-8 text "name\nscore\nmultiplier", with multiplier 1000/Mr; for
	 * example Mr=100 stores 10. The arrays grow by one only after the record has been written, so
	 * a store failure leaves them as they were.
	 */
	public boolean addHighscore(String name) {
		RecordStore recs;
		byte[] data;
		try {
			recs = RecordStore.openRecordStore("SnakeHighscores", true);
			data = (name + "\n" + score + "\n" + 1000/Mr).getBytes("UTF-8");
			recs.addRecord(data, 0, data.length);
			recs.closeRecordStore();
			
			String[] ohn = highscoreNames;
			int[] ohv = highscoreValues;
			int[] ohm = highscoreMultiplies;
			int n = 0;
			if(highscoreNames != null) n = highscoreNames.length;
			highscoreNames = new String[n+1];
			highscoreValues = new int[n+1];
			highscoreMultiplies = new int[n+1];
			for(int i=0; i<n; i++) {
				highscoreNames[i] = ohn[i];
				highscoreValues[i] = ohv[i];
				highscoreMultiplies[i] = ohm[i];
			}
			highscoreNames[n] = name;
			highscoreValues[n] = score;
			highscoreMultiplies[n] = 1000/Mr;
		} catch(RecordStoreException rsx) {
			return false;
		} catch(Exception x) {
			return false;
		}
		return true;
	}
	
	/**
	 * Rebuilds all three arrays from the store in enumeration order by splitting each record at
	 * its first two newlines. It returns false when the store does not exist, leaving the previous
	 * arrays in place.
	 */
	public boolean loadHighscores() {
		RecordStore recs;
		RecordEnumeration en;
		byte[] data;
		int n, i, j;
		String hs;
		try {
			recs = RecordStore.openRecordStore("SnakeHighscores", false);
			en = recs.enumerateRecords(null, null, true);
			n = en.numRecords();
			highscoreNames = new String[n];
			highscoreValues = new int[n];
			highscoreMultiplies = new int[n];
			for(i=0; i<n; i++) {
				data = en.nextRecord();
				hs = new String(data, "UTF-8");
				j = hs.indexOf("\n");
				highscoreNames[i] = hs.substring(0, j);
				hs = hs.substring(j+1);
				j = hs.indexOf("\n");
				highscoreValues[i] = Integer.parseInt(hs.substring(0, j));
				highscoreMultiplies[i] = Integer.parseInt(hs.substring(j+1));
			}
			recs.closeRecordStore();
		} catch(RecordStoreException rsx) {
			return false;
		} catch(IOException iox) {
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes the whole store and writes every in-memory entry again; a failed delete, such as on
	 * a missing store, is ignored.
	 */
	public boolean saveHighscores() {
		RecordStore recs;
		byte[] data;
		int i, n;
		try {
			RecordStore.deleteRecordStore("SnakeHighscores");
		} catch(RecordStoreException rsx) { }
		try {
			recs = RecordStore.openRecordStore("SnakeHighscores", true);
			if(highscoreNames != null) {
				n = highscoreNames.length;
				for(i=0; i<n; i++) {
					data = (highscoreNames[i] + "\n" + highscoreValues[i] + "\n" + highscoreMultiplies[i]).getBytes("UTF-8");
					recs.addRecord(data, 0, data.length);
				}
			}
			recs.closeRecordStore();
		} catch(RecordStoreException rsx) {
			return false;
		} catch(IOException iox) {
			return false;
		}
		return true;
	}



	/**
	 * Reads ten ints from the first record, in the same order saveSettings writes them. Fields
	 * read before a failure keep their new values.
	 */
	public boolean loadSettings() {
		RecordStore recs;
		RecordEnumeration en;
		byte[] data;
		ByteArrayInputStream is;
		DataInputStream dis;
		try {
			recs = RecordStore.openRecordStore("SnakeSettings", false);
			en = recs.enumerateRecords(null, null, true);
			data = en.nextRecord();
			is = new ByteArrayInputStream(data);
			dis = new DataInputStream(is);
			Cw = dis.readInt();
			Ch = dis.readInt();
			Mr = dis.readInt();
			Ar = dis.readInt();
			Gr = dis.readInt();
			backColor = dis.readInt();
			snakeHeadColor = dis.readInt();
			snakeBodyColor = dis.readInt();
			appleColor = dis.readInt();
			fontColor = dis.readInt();
			dis.close();
			recs.closeRecordStore();
		} catch(RecordStoreException rsx) {
			return false;
		} catch(IOException iox) {
			return false;
		}
		return true;
	}

	/**
	 * The old store is deleted first, so the store holds only this single record.
	 */
	public boolean saveSettings() {
		RecordStore recs;
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		try {
			RecordStore.deleteRecordStore("SnakeSettings");
		} catch(RecordStoreException rsx) { }
		try {
			recs = RecordStore.openRecordStore("SnakeSettings", true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeInt(Cw);
			dos.writeInt(Ch);
			dos.writeInt(Mr);
			dos.writeInt(Ar);
			dos.writeInt(Gr);
			dos.writeInt(backColor);
			dos.writeInt(snakeHeadColor);
			dos.writeInt(snakeBodyColor);
			dos.writeInt(appleColor);
			dos.writeInt(fontColor);
			dos.flush();
			byte[] data = baos.toByteArray();
			recs.addRecord(data, 0, data.length);
			dos.close();
			recs.closeRecordStore();
		} catch(RecordStoreException rsx) {
			return false;
		} catch(IOException iox) {
			return false;
		}
		return true;
	}




	/**
	 * Reads the first record of the game store and passes it to the stream-based loadGame.
	 */
	public boolean loadGame() {
		RecordStore recs;
		RecordEnumeration en;
		byte[] data;
		BufDataInputStream dis;
		try {
			recs = RecordStore.openRecordStore("SnakeGame", false);
			en = recs.enumerateRecords(null, null, true);
			data = en.nextRecord();
			dis = new BufDataInputStream(2048, new ByteArrayInputStream(data));
			if(!loadGame(dis)) return false;
			dis.close();
			recs.closeRecordStore();
		} catch(RecordStoreException rsx) {
			return false;
		} catch(IOException iox) {
			return false;
		}
		return true;
	}
	
	/**
	 * Replaces the stored game with the current one; the old record is deleted before the new one
	 * is written.
	 */
	public boolean saveGame() {
		RecordStore recs;
		ByteArrayOutputStream baos;
		BufDataOutputStream bdos;
		// A finished game is not saved, so the earlier save is kept.
		if(gameover) return false;
		try {
			RecordStore.deleteRecordStore("SnakeGame");
		} catch(RecordStoreException rsx) { }
		try {
			recs = RecordStore.openRecordStore("SnakeGame", true);
			baos = new ByteArrayOutputStream();
			bdos = new BufDataOutputStream(2048, baos);
			// The stream overload flushes before it returns, so baos holds every byte by the time
			// toByteArray runs.
			if(!saveGame(bdos)) return false;
			byte[] data = baos.toByteArray();
			recs.addRecord(data, 0, data.length);
			bdos.close();
			recs.closeRecordStore();
		} catch(RecordStoreException rsx) {
			return false;
		} catch(IOException iox) {
			return false;
		}
		return true;
	}
	
	/**
	 * The stream is read in the order saveGame(BufDataOutputStream) writes it: ten setting ints,
	 * the score, head x and y, tail x and y, sx and sy, then one field and one fdir int for each
	 * of the sx*sy cells. The game comes back paused, and resumeGame starts its timers.
	 */
	public boolean loadGame(BufDataInputStream dis) {
		if(paused == 0) paused = 1;
		try {
			Cw = dis.readInt();
			Ch = dis.readInt();
			Mr = dis.readInt();
			Ar = dis.readInt();
			Gr = dis.readInt();
			backColor = dis.readInt();
			snakeHeadColor = dis.readInt();
			snakeBodyColor = dis.readInt();
			appleColor = dis.readInt();
			fontColor = dis.readInt();
			// The settings fields are assigned before the size checks below, so a stream those
			// checks reject still leaves them changed.
			oscore = score = dis.readInt();
			int nshx = dis.readInt();
			int nshy = dis.readInt();
			int nstx = dis.readInt();
			int nsty = dis.readInt();
			int nsx = dis.readInt();
			int nsy = dis.readInt();
			// Rejects empty boards and any sx*sy product that would overflow int; for example
			// nsy=2 allows nsx up to 1073741823.
			if(nsx <= 0 || nsy <= 0 || nsx > Integer.MAX_VALUE/nsy) return false;
			if(nshx < 0 || nshx >= nsx || nshy < 0 || nshy >= nsy) return false;
			if(nstx < 0 || nstx >= nsx || nsty < 0 || nsty >= nsy) return false;
			oshx = shx = nshx;
			oshy = shy = nshy;
			ostx = stx = nstx;
			osty = sty = nsty;
			sx = nsx;
			sy = nsy;
			field = new int[sx*sy];
			fdir = new int[sx*sy];
			for(int i=0; i<sx*sy; i++) {
				field[i] = dis.readInt();
				fdir[i] = dis.readInt();
			}
			gameover = false;
			mode = 1;
		} catch(IOException iox) {
			return false;
		}
		return true;
	}
	
	/**
	 * Writes nothing for a finished game. The score and board are written after the settings, in
	 * the order loadGame(BufDataInputStream) expects.
	 */
	public boolean saveGame(BufDataOutputStream dos) {
		if(gameover) return false;
		try {
			dos.writeInt(Cw);
			dos.writeInt(Ch);
			dos.writeInt(Mr);
			dos.writeInt(Ar);
			dos.writeInt(Gr);
			dos.writeInt(backColor);
			dos.writeInt(snakeHeadColor);
			dos.writeInt(snakeBodyColor);
			dos.writeInt(appleColor);
			dos.writeInt(fontColor);
			dos.writeInt(score);
			dos.writeInt(shx);
			dos.writeInt(shy);
			dos.writeInt(stx);
			dos.writeInt(sty);
			dos.writeInt(sx);
			dos.writeInt(sy);
			for(int i=0; i<sx*sy; i++) {
				dos.writeInt(field[i]);
				dos.writeInt(fdir[i]);
			}
			dos.flush();
		} catch(IOException iox) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false when there is no stub reader. Otherwise the result is that of the stream-based
	 * loadGame.
	 */
	public boolean loadGame(String filename) {
		if(stubreader != null) {
			try {
				BufDataInputStream bdis = stubreader.open(filename);
				boolean r = loadGame(bdis);
				stubreader.close();
				return r;
			} catch(IOException iox) {
				return false;
			}
		}
		return false;
	}
	
	public boolean saveGame(String filename) {
		// A finished game leaves the file as it was.
		if(stubwriter != null && !gameover) {
			try {
				BufDataOutputStream bdos = stubwriter.open(filename);
				boolean r = saveGame(bdos);
				stubwriter.close();
				return r;
			} catch(IOException iox) {
				return false;
			}
		}
		return false;
	}



	/**
	 * Run after a color or cell size change, so the images pick up the new values and they are
	 * persisted. The board size is recomputed only by startGame.
	 */
	public void applySettings() {
		buildTiles();
		buildFont();
		saveSettings();
	}



	/**
	 * The tile sheet is 4 columns by 6 rows of Cw by Ch cells. Row 0 holds the head, row 1 the
	 * tail, and rows 2..5 the body, chosen by the low direction nibble plus 1; the column is a
	 * direction minus 1. The apple sits at row 2, column 0. Loading fails softly to tiles == null,
	 * and paintGame then falls back to filled rectangles.
	 */
	public void buildTiles() {
		try {
			tilesSrc = Image.createImage("/tiles" + Cw + "x" + Ch + ".png");
		} catch(IOException iox) {
			tilesSrc = null;
		}
		
		if(tilesSrc == null || tilesSrc.getWidth() != 4*Cw || tilesSrc.getHeight() != 6*Ch) {
			tiles = null;
			return;
		}
		
		int[] rgbData = new int[24*Cw*Ch];
		
		tilesSrc.getRGB(rgbData, 0, 4*Cw, 0, 0, 4*Cw, 6*Ch);
		
		for(int k=0; k<6; k++) {
			for(int l=0; l<4; l++) {
				for(int i=0; i<Ch; i++) {
					for(int j=0; j<Cw; j++) {
						// Only fully opaque pixels are recolored. Black becomes the body color,
						// except in cells where l == k-2, a diagonal that includes the apple cell,
						// where it becomes the apple color. Pixels with every channel at 240 or
						// above become the head color.
						int pixel = rgbData[(k*Ch+i)*4*Cw+l*Cw+j];
						if(((pixel >> 24)&0xFF) == 0xFF)
							if((pixel&0xFFFFFF) == 0) {
								if(l != (k-2)) pixel = 0xFF000000|snakeBodyColor;
								else pixel = 0xFF000000|appleColor;
							} else if((pixel&0xFF) >= 240 && ((pixel >> 8)&0xFF) >= 240 && ((pixel >> 16)&0xFF) >= 240)
								pixel = 0xFF000000|snakeHeadColor;
							rgbData[(k*Ch+i)*4*Cw+l*Cw+j] = pixel;
					}
				}
			}
		}
		
		tiles = Image.createRGBImage(rgbData, 4*Cw, 6*Ch, true);
	}

	/**
	 * The font image holds the ten digit glyphs side by side, so each glyph is one tenth of its
	 * width. Every opaque pixel is repainted in fontColor.
	 */
	public void buildFont() {
		if(fontSrc == null) {
			font = null;
			return;
		}
		
		int w = fontSrc.getWidth();
		int h = fontSrc.getHeight();
		
		int[] rgbData = new int[w*h];
		
		fontSrc.getRGB(rgbData, 0, w, 0, 0, w, h);
		
		for(int i=0; i<w*h; i++)
			if(((rgbData[i] >> 24)&0xFF) == 0xFF) rgbData[i] = 0xFF000000|fontColor;
		
		font = Image.createRGBImage(rgbData, w, h, true);
		Fw = w/10;
		Fh = h;
	}

	/**
	 * Counts the digits first; the dm < 10*dm test stops the loop before dm overflows. Digits go
	 * from the last to the first, each Fw+1 pixels apart, so the number ends at rx. For example
	 * 1234 gives rnf=4, and the digit 4 is drawn at rx-Fw.
	 */
	public void outNumberRAlign(Graphics g, int num, int rx, int y) {
		int rnf = 0, dm = 1;
		while(dm < 10*dm && num >= dm) {
			rnf++;
			dm *= 10;
		}
		dm = 1;
		for(int i=rnf-1; i>=0; i--) {
			int n = (num/dm)%10;
			g.drawRegion(font, n*Fw, 0, Fw, Fh, 0, rx-(Fw+1)*(rnf-i)+1, y, Graphics.LEFT|Graphics.TOP);
			dm *= 10;
		}
	}
	
	/**
	 * Same digit count as outNumberRAlign, but the first digit starts at lx; for 1234 the digit 4
	 * lands at lx+3*(Fw+1).
	 */
	public void outNumberLAlign(Graphics g, int num, int lx, int y) {
		int rnf = 0, dm = 1;
		while(dm < 10*dm && num >= dm) {
			rnf++;
			dm *= 10;
		}
		dm = 1;
		for(int i=rnf-1; i>=0; i--) {
			int n = (num/dm)%10;
			g.drawRegion(font, n*Fw, 0, Fw, Fh, 0, lx+(Fw+1)*i, y, Graphics.LEFT|Graphics.TOP);
			dm *= 10;
		}
	}



	/**
	 * The board fills the screen above the score row; for example a 240x320 screen with 8x8 cells
	 * and Fh=10 gives sx=30 and sy=(320-10-1)/8=38. A three-cell snake heading up is placed in the
	 * middle column, with its head at row sy/2-1.
	 */
	public void startGame() {
		mode = 1;

		sx = w/Cw;
		sy = (h-Fh-1)/Ch;
		
		// A board with fewer than three rows cannot hold the starting snake, so it returns before
		// any arrays or timers are created.
		if(sy < 3) return;
		
		field = new int[sx*sy];
		fdir = new int[sx*sy];
		
		for(int i=0; i<sx*sy; i++) {
			field[i] = 0;
			fdir[i] = 0;
		}
		
		oshx = shx = sx/2;
		oshy = shy = sy/2-1;
		
		field[sx*(sy/2)+sx/2-sx] = 1;
		field[sx*(sy/2)+sx/2] = 2;
		field[sx*(sy/2)+sx/2+sx] = 3;
		
		// moving up, previous segment below
		fdir[sx*(sy/2)+sx/2-sx] = (2<<4)|4;
		fdir[sx*(sy/2)+sx/2] = (2<<4)|4;
		fdir[sx*(sy/2)+sx/2+sx] = (2<<4)|4;
		
		ostx = stx = sx/2;
		osty = sty = sy/2+1;
		
		growing = 0;
		
		score = 0;
		
		paused = 0;
		
		gameover = false;
		
		repaint();
		
		// Any earlier tasks are cancelled so that only one movement task and one apple task run on
		// the shared timer.
		if(ttm != null) ttm.cancel();
		if(tta != null) tta.cancel();
		ttm = new vsTTMovement(this);
		tta = new vsTTApples(this);
		tmr.scheduleAtFixedRate(ttm, 0, Mr);
		tmr.scheduleAtFixedRate(tta, 0, Ar);
	}
	
	/**
	 * Each call adds one to the pause count and cancels both tasks; a finished game is left alone.
	 */
	public void pauseGame() {
		if(gameover) return;
		
		paused++;
		
		if(ttm != null) {
			ttm.cancel();
			ttm = null;
		}
		if(tta != null) {
			tta.cancel();
			tta = null;
		}
	}
	
	/**
	 * The tasks are recreated with the current Mr and Ar, so a delay changed while paused takes
	 * effect here.
	 */
	public void resumeGame() {
		if(gameover) return;
		
		if(paused > 0) paused--;
		
		if((paused == 0) && (ttm == null || tta == null)) {
			ttm = new vsTTMovement(this);
			tta = new vsTTApples(this);
			tmr.scheduleAtFixedRate(ttm, 0, Mr);
			tmr.scheduleAtFixedRate(tta, 0, Ar);
		}
	}
	
	public void pauseResume() {
		if(paused > 0) resumeGame();
		else pauseGame();
	}

	/**
	 * paused is reset so that a later game does not begin with a leftover pause count.
	 */
	public void gameOver() {
		gameover = true;
		
		paused = 0;
		
		mode = 2;
		
		if(ttm != null) {
			ttm.cancel();
			ttm = null;
		}
		if(tta != null) {
			tta.cancel();
			tta = null;
		}
		
		repaint();
	}
	
	/**
	 * Dropping the arrays makes paint show the no-game screen, since it checks field for null.
	 */
	public void endGame() {
		gameOver();
		
		field = null;
		fdir = null;
	}



	/**
	 * Wraps around the board edges; for example with sx=20, moving left from x=0 gives
	 * (-1+20)%20=19.
	 */
	public int getNextx(int x, int dir) {
		if(dir == 1) x--;
		else if(dir == 3) x++;
		x = (x+sx)%sx;
		return x;
	}
	
	public int getNexty(int y, int dir) {
		if(dir == 2) y--;
		else if(dir == 4) y++;
		y = (y+sy)%sy;
		return y;
	}
	
	/**
	 * Returns the opposite direction, or 0 for any value outside 1..4.
	 */
	public int negateDir(int dir) {
		if(dir == 1) dir = 3;
		else if(dir == 2) dir = 4;
		else if(dir == 3) dir = 1;
		else if(dir == 4) dir = 2;
		else dir = 0;
		return dir;
	}
	
	/**
	 * Advances the snake one cell. The head cell's high nibble gives the direction; a new head is
	 * written there, and the old head becomes body. The old positions and score are kept so
	 * repaintSnake can redraw only the cells that changed, and moving stays true during the update
	 * so putApple does not touch the arrays halfway through. Key turns wait for the move, as
	 * keyPressed takes the same lock.
	 */
	public synchronized void moveSnake() {
		if(field == null || fdir == null) return;
		
		ostx = stx;
		osty = sty;
		oshx = shx;
		oshy = shy;
		oscore = score;
		
		moving = true;
		
		// The new head cell's low nibble points back to the old head, and its high nibble keeps
		// the current direction. The old head keeps its high nibble, so the tail can later follow
		// the same path.
		int dir = fdir[shy*sx+shx]>>4;
		int nextx = getNextx(shx, dir);
		int nexty = getNexty(shy, dir);
		
		// Any non-apple occupied cell, including the current tail, ends the game. The head is
		// still drawn in that cell for the game-over screen.
		if(field[nexty*sx+nextx] > 0) {
			if(field[nexty*sx+nextx] == 4)
				growing = Gr;
			else {
				field[nexty*sx+nextx] = 1;
				fdir[nexty*sx+nextx] = negateDir(dir)|(dir<<4);
				field[shy*sx+shx] = 2;
				moving = false;
				gameOver();
				return;
			}
		}
		
		field[nexty*sx+nextx] = 1;
		fdir[nexty*sx+nextx] = negateDir(dir)|(dir<<4);
		field[shy*sx+shx] = 2;
		
		shx = nextx;
		shy = nexty;
		
		if(growing == 0) {
			// The tail moves in the direction stored in its own cell, which is the direction the
			// snake once left that cell in.
			dir = fdir[sty*sx+stx]>>4;
			nextx = getNextx(stx, dir);
			nexty = getNexty(sty, dir);
			field[sty*sx+stx] = 0;
			field[nexty*sx+nextx] = 3;
			stx = nextx;
			sty = nexty;
		} else {
			growing--;
			// Each move the tail waits earns 1000/Mr points; for example Mr=25 gives 40 points per
			// step.
			score += 1000/Mr;
		}
		
		moving = false;
	}
	
	/**
	 * Picks a random cell and steps forward, wrapping around, to the first empty one. If it comes
	 * back to the starting cell the board is full and the game ends. A call made during a move
	 * places no apple.
	 */
	public void putApple() {
		if(field == null || fdir == null || moving) return;
		
		int sxy = sx*sy;
		
		int ran = rng.nextInt(sxy);
		int rano = ran;
		
		if(field[ran] != 0) {
			do {
				ran = (ran+1)%sxy;
			} while(field[ran] != 0 && ran != rano);
			if(ran == rano) {
				gameOver();
				return;
			}
		}
		
		field[ran] = 4;

		repaint();
	}



	public void paintGame(Graphics g) {
		if(tiles != null) {
			int n = 0;
			for(int i=0; i<sy; i++) {
				for(int j=0; j<sx; j++) {
					switch(field[n]) {
					case 1: // head
						// The head tile column is the opposite of the direction back to the
						// previous segment; this is read from the head cell, since only one cell
						// has value 1.
						g.drawRegion(tiles, (negateDir(fdir[shy*sx+shx]&0x0F)-1)*Cw, 0, Cw, Ch, 0, Cw*j, Ch*i, Graphics.LEFT|Graphics.TOP);
						break;
					case 2: // body
						// Body tile: the column comes from the movement nibble and the row from
						// the nibble pointing back to the previous segment.
						g.drawRegion(tiles, ((fdir[n]>>4)-1)*Cw, Ch*((fdir[n]&0x0F)+1), Cw, Ch, 0, Cw*j, Ch*i, Graphics.LEFT|Graphics.TOP);
						break;
					case 3: // tail
						g.drawRegion(tiles, ((fdir[sty*sx+stx]>>4)-1)*Cw, Ch, Cw, Ch, 0, Cw*j, Ch*i, Graphics.LEFT|Graphics.TOP);
						break;
					case 4: // apple
						g.drawRegion(tiles, 0, Ch*2, Cw, Ch, 0, Cw*j, Ch*i, Graphics.LEFT|Graphics.TOP);
						break;
					}
					n++;
				}
			}
		} else {
			int n = 0;
			for(int i=0; i<sy; i++) {
				for(int j=0; j<sx; j++) {
					if(field[n] > 0) {
						if(field[n] == 1) // head
							g.setColor(snakeHeadColor);
						else if(field[n] == 4) // apple
							g.setColor(appleColor);
						else // body or tail
							g.setColor(snakeBodyColor);
						g.fillRect(Cw*j, Ch*i, Cw, Ch);
					}
					n++;
				}
			}
		}
		// The score is drawn right-aligned in the strip reserved below the board.
		if(font != null) outNumberRAlign(g, score, w, h-Fh);
	}
	
	public void paintNoGame(Graphics g) {
		if(nogameImg == null) {
			g.setColor(fontColor);
			g.drawString(vsm.CommandST[9], w/2, 1, Graphics.HCENTER|Graphics.TOP);
		} else
			g.drawImage(nogameImg, w/2, h/2, Graphics.HCENTER|Graphics.VCENTER);
	}
	
	public void paintGameOver(Graphics g) {
		paintGame(g);
		if(gameoverImg == null) {
			g.setColor(fontColor);
			g.drawString(vsm.CommandST[10], w/2, 1, Graphics.HCENTER|Graphics.TOP);
		} else
			g.drawImage(gameoverImg, w/2, h/2, Graphics.HCENTER|Graphics.VCENTER);
	}
	
	public void paintDiffy(Graphics g) {
		if(mode == 3) {
			g.setColor(fontColor);
			outNumberLAlign(g, Di[cdiffy], 0, 0);
			g.drawString(vsm.CommandST[11], w/2, h, Graphics.HCENTER|Graphics.BOTTOM);
		} else if(mode == 4) {
			g.setColor(fontColor);
			outNumberLAlign(g, Da[cdiffy], 0, 0);
			g.drawString(vsm.CommandST[12], w/2, h, Graphics.HCENTER|Graphics.BOTTOM);
		}
		// The selector image is a vertical strip of 8 frames, and frame 7-cdiffy is shown, so
		// index 0 shows the bottom frame.
		if(diffies != null) g.drawRegion(diffies, 0, diffyh*(7-cdiffy), diffyw, diffyh, 0, w/2, Fh+1, Graphics.HCENTER|Graphics.TOP);
	}
	
	public void paint(Graphics g) {
		g.setColor(backColor);
		g.fillRect(0, 0, w, h);
		
		if(backImg != null) g.drawImage(backImg, w/2, h/2, Graphics.HCENTER|Graphics.VCENTER);
		
		g.setFont(mfnt);
		
		if(mode == 3 || mode == 4) paintDiffy(g);
		else {
			// The no-game screen is also shown when the board has been dropped or the cell size is
			// not positive.
			if(mode == 0 || field == null || Ch < 1 || Cw < 1) paintNoGame(g);
			else {
				if(mode == 1) paintGame(g);
				else if(mode == 2) paintGameOver(g);
			}
		}
	}
	
	/**
	 * Selects the first entry at or above value, or the last entry if none is; for example Mr=120
	 * selects Di index 4, which is 150.
	 */
	public void loadDiffy(int[] values, int value) {
		cdiffy = values.length-1;
		for(int i=0; i<values.length; i++) {
			if(value <= values[i]) {
				cdiffy = i;
				break;
			}
		}
	}
	
	public void saveDiffyMr() {
		Mr = Di[cdiffy];
		saveSettings();
	}
	
	public void saveDiffyAr() {
		Ar = Da[cdiffy];
		saveSettings();
	}
	
	/**
	 * Redraws the box that covers both the old and new head cells, then the same for the tail.
	 * When a move wraps around an edge, the box spans the whole row or column; for example x going
	 * from 0 to 19 gives l=0 and r=20. The score strip is redrawn only when the score has changed.
	 */
	public void repaintSnake() {
		int l1, r1, t1, b1;
		
		l1 = shx;
		r1 = shx+1;
		t1 = shy;
		b1 = shy+1;
		if(l1 > oshx) l1 = oshx;
		if(r1 < oshx+1) r1 = oshx+1;
		if(t1 > oshy) t1 = oshy;
		if(b1 < oshy+1) b1 = oshy+1;
		
		repaint(l1*Cw, t1*Ch, (r1-l1)*Cw, (b1-t1)*Ch);
		
		l1 = stx;
		r1 = stx+1;
		t1 = sty;
		b1 = sty+1;
		if(l1 > ostx) l1 = ostx;
		if(r1 < ostx+1) r1 = ostx+1;
		if(t1 > osty) t1 = osty;
		if(b1 < osty+1) b1 = osty+1;
		
		repaint(l1*Cw, t1*Ch, (r1-l1)*Cw, (b1-t1)*Ch);
		
		if(score != oscore) repaint(0, h-Fh, w, Fh);
	}
	
	/**
	 * In a selection screen, up and down move cdiffy within 0..7. Star or pound stores the choice,
	 * returns to the saved mode and removes the pause added on entry. In play, 0 toggles the
	 * pause, and star or pound opens the move or apple delay screen.
	 */
	protected synchronized void keyPressed(int keyCode) {
		if(mode == 3 || mode == 4) {
			if((keyCode == KEY_UP || keyCode == Canvas.KEY_NUM2 || keyCode == -13) && cdiffy > 0) {
				cdiffy--;
				repaint();
			} else if((keyCode == KEY_DOWN || keyCode == Canvas.KEY_NUM8 || keyCode == -14) && cdiffy < 7) {
				cdiffy++;
				repaint();
			} else if(keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
				if(mode == 3) saveDiffyMr();
				else if(mode == 4) saveDiffyAr();
				mode = oldmode;
				resumeGame();
				repaint();
			}
		} else {
			if(keyCode == Canvas.KEY_NUM0) pauseResume();
			else if(keyCode == Canvas.KEY_STAR) {
				oldmode = mode;
				mode = 3;
				pauseGame();
				loadDiffy(Di, Mr);
				repaint();
				return;
			} else if(keyCode == Canvas.KEY_POUND) {
				oldmode = mode;
				mode = 4;
				pauseGame();
				loadDiffy(Da, Ar);
				repaint();
				return;
			}
			// Turns wait for a running move to end, and are ignored while paused, after game over, or
			// with no board.
			if((paused <= 0) && !gameover && fdir != null && field != null) {
				// A turn toward the previous segment is refused, so the snake cannot reverse onto
				// itself. Only the high nibble changes, and moveSnake reads it on the next step.
				int tdir = fdir[shy*sx+shx]&0x0F;
				if((keyCode == KEY_LEFT || keyCode == Canvas.KEY_NUM4) && tdir != 1) fdir[shy*sx+shx] = (1<<4)|tdir;
				else if((keyCode == KEY_RIGHT || keyCode == Canvas.KEY_NUM6) && tdir != 3) fdir[shy*sx+shx] = (3<<4)|tdir;
				else if((keyCode == KEY_UP || keyCode == Canvas.KEY_NUM2) && tdir != 2) fdir[shy*sx+shx] = (2<<4)|tdir;
				else if((keyCode == KEY_DOWN || keyCode == Canvas.KEY_NUM8) && tdir != 4) fdir[shy*sx+shx] = (4<<4)|tdir;
			}
		}
	}
	
	protected void keyReleased(int keyCode) {
		
	}
	
	protected void keyRepeated(int keyCode) {
		
	}
}
