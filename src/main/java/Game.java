import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: loads texts, levels, sprites and saved progress, runs the loop that ticks and
 * paints the current level, and holds the progress with the drawing and text helpers.
 */
final class Game extends Canvas
{
	// Screen size, and the header rows of 15 pixels above the level; the level does not scroll.
	static int screenWidth;
	static int screenHeight;
	static int headerRows = 2;
	static int boardCols;
	static int boardRows;
	static int scrollOffset;
	static int scrollOffsetX;
	static int scrollOffsetY;

	// 0 when the device has pointer events.
	static int inputMode;
	static boolean debugMode;
	// A positive pauseLock blocks the pause from pauseApp.
	static int pauseLock;

	// Entry 0 holds the pieces, entries 16 and 17 the highlight stripes.
	static SpriteSet[] sprites = new SpriteSet[ 18 ];
	static int animTime;
	static int lineHeight;

	static char[][] levelData;
	static int[] worldFirstLevel;
	static int[] worldLevelCount;
	static int world;
	// The open level's index; its title is text 134 + titleOffset.
	static int titleOffset;

	// Progress of each profile; levelState is 0 locked, 1 open, and bit n+1 marks solution n found.
	static int profile;
	static int[] points = new int[ 1 ];
	static int[][] hintsUsed;
	static long[][] levelState;
	static int[] solvedCount = new int[ 1 ];
	static int[] solutionsFound = new int[ 1 ];
	static long[] playTime = new long[ 1 ];
	static int rewardIndex;
	static int baseIndex;

	static LevelScreen screen;

	private static Game game;
	private static MIDlet midlet;
	// 16 while paused, else 0.
	private static int state;
	private static boolean running;
	// Key bits gathered since the last tick, and the ones the current tick reads.
	private static long keys;
	private static long repeats;
	private static long keysNow;
	private static long repeatsNow;
	private static String[] texts;
	private static String textValue = "";
	private static Font font;
	private static Font normalFont;

	/**
	 * The loop: ticks the level with the elapsed milliseconds, hands the queued commands to it in
	 * order and repaints, until exitGame.
	 */
	static Runnable mainRunnable = new Runnable()
	{
		public void run()
		{
			long last = System.currentTimeMillis();
			while( running )
			{
				long now = System.currentTimeMillis();
				// The input handlers are synchronized on this same game, so no key or pointer
				// event lands in the middle of a tick.
				synchronized( game )
				{
					// While paused nothing ticks and animTime stands still, which the tests use to
					// tell a pause.
					if( state != 16 )
					{
						// Keys are taken and cleared together, so each press is read by exactly
						// one tick; presses during the tick go to the next one.
						keysNow = keys;
						repeatsNow = repeats;
						keys = 0;
						repeats = 0;
						screen.tick( now - last );
						// Drained until empty, so a command queued while another is handled still
						// runs in this tick.
						while( screen.commandHead != null )
						{
							Point command = screen.commandHead.point;
							screen.commandHead = screen.commandHead.next;
							screen.onCommand( command );
						}
						animTime++;
					}
				}
				// Set while paused too, so the tick after a resume is not handed the whole pause
				// as elapsed time.
				last = now;
				// Outside the lock: paint is synchronized on the game as well, and serviceRepaints
				// waits for it to finish.
				game.repaint();
				game.serviceRepaints();
				try
				{
					// Holds the loop to about 20 ticks a second.
					Thread.sleep( 50 );
				}
				catch( InterruptedException e )
				{
				}
			}
		}
	};

	public Game( MIDlet midlet, Display display )
	{
		game = this;
		Game.midlet = midlet;
		// Set before the size is read, so the size covers the whole screen.
		setFullScreenMode( true );
		screenWidth = getWidth();
		screenHeight = getHeight();
		// On a 240x320 screen this gives 16 columns and 21 - 2 = 19 rows.
		boardCols = screenWidth / 15;
		boardRows = screenHeight / 15 - headerRows;
		inputMode = hasPointerEvents() ? 0 : 1;
		normalFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
		font = normalFont;
		lineHeight = font.getHeight();
	}

	/**
	 * Loads the data and the saved progress, opens the first playable level and starts the loop.
	 */
	public void run()
	{
		// Only the exact text "true" turns it on; a missing property leaves it off.
		debugMode = "true".equals( midlet.getAppProperty( "Debug-Mode" ) );
		try
		{
			loadTexts();
			loadLevels();
			sprites[ 0 ] = loadSprite( "pieces" );
			// Loaded twice so that 16 and 17 are separate objects, each with its own state such as
			// imageIndex.
			sprites[ 16 ] = loadSprite( "stripe" );
			sprites[ 17 ] = loadSprite( "stripe" );
		}
		catch( IOException e )
		{
			throw new RuntimeException( e.toString() );
		}
		// Needs levelData, because the progress arrays are sized by the level count.
		loadProgress();
		// The colour table starts at the saved palette base.
		Piece2.initTables();
		openLevel( nextLevel( 0 ) );
		running = true;
		Launcher.instance.run();
	}

	static void pauseGame()
	{
		changeState( 16, true );
	}

	static void exitGame()
	{
		saveProgress();
		running = false;
	}

	/**
	 * State 16 pauses the game and 0 resumes it; save also writes the progress, as the system may
	 * end a paused MIDlet.
	 */
	static void changeState( int newState, boolean save )
	{
		state = newState;
		if( save )
		{
			saveProgress();
		}
	}

	static void leaveLevel()
	{
		openLevel( nextLevel( titleOffset + 1 ) );
	}

	/**
	 * The first open level from index from on, wrapping round; one not solved yet comes first.
	 */
	private static int nextLevel( int from )
	{
		int open = -1;
		for( int i = 0; i < levelData.length; i++ )
		{
			int level = (from + i) % levelData.length;
			// Exactly 1 means open with no solution found yet.
			if( levelState[ profile ][ level ] == 1L )
			{
				return level;
			}
			// Otherwise the first open level is kept, solved or not.
			if( open < 0 && levelState[ profile ][ level ] > 0L )
			{
				open = level;
			}
		}
		// -1 when no level is open.
		return open;
	}

	static void openLevel( int level )
	{
		titleOffset = level;
		world = 0;
		// Relies on the levels of a world being contiguous; with world 0 holding levels 0 to 5,
		// level 7 stops at world 1 because 0 + 6 <= 7.
		while( worldFirstLevel[ world ] + worldLevelCount[ world ] <= level )
		{
			world++;
		}
		LevelScreen next = new LevelScreen();
		// Flag 4: a shape drawn with the pointer is placed on the outline.
		next.flags = 4;
		next.helper = new DrawTool();
		next.helper.owner = next;
		next.loadLevel( level );
		// Assigned only once loaded, so the loop and paint never see a half-built level.
		screen = next;
	}

	static boolean hasWorld( int w )
	{
		return w < worldFirstLevel.length;
	}

	// A world can be unlocked while its first level is still locked.
	static boolean canUnlockWorld( int w )
	{
		return levelState[ profile ][ worldFirstLevel[ w ] ] == 0L;
	}

	// Hint k is piece k of the level's first solution.
	static int hintCount( int level )
	{
		return LevelScreen.readSolutions( level )[ 1 ];
	}

	static int hintPiece( int level, int k )
	{
		// The high half is the piece; the low half is a cell on a grid 12 wide, so 29 is x 5 and y
		// 2.
		return LevelScreen.readSolutions( level )[ k + 2 ] >> 16;
	}

	static int hintX( int level, int k )
	{
		return (LevelScreen.readSolutions( level )[ k + 2 ] & 0xFFFF) % 12;
	}

	static int hintY( int level, int k )
	{
		return (LevelScreen.readSolutions( level )[ k + 2 ] & 0xFFFF) / 12;
	}

	// Keys: the first mask is for a portrait screen, the second for a landscape one.
	static boolean keyPressed( long portrait, long landscape )
	{
		// A square screen counts as landscape.
		return (keysNow & (screenWidth < screenHeight ? portrait : landscape)) != 0;
	}

	static boolean keyRepeated( long portrait, long landscape )
	{
		return (repeatsNow & (screenWidth < screenHeight ? portrait : landscape)) != 0;
	}

	protected synchronized void keyPressed( int keyCode )
	{
		// While paused, any key resumes the level.
		if( state == 16 )
		{
			changeState( 0, false );
			// The resuming key is dropped, not queued.
			return;
		}
		keys |= keyBit( keyCode );
	}

	protected synchronized void keyRepeated( int keyCode )
	{
		repeats |= keyBit( keyCode );
	}

	/**
	 * Digits are bits 0 to 9, then star 10, pound 11, left softkey 12, right softkey 13, fire 14,
	 * left 15, right 16, up 17 and down 18.
	 */
	private long keyBit( int keyCode )
	{
		// Checked first, so a digit the device also maps to a game action reports as the digit,
		// not the direction.
		if( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )
		{
			return 1L << (keyCode - KEY_NUM0);
		}
		switch( keyCode )
		{
			case KEY_STAR:
				return 1L << 10;
			case KEY_POUND:
				return 1L << 11;
			case -6:
				return 1L << 12;
			case -7:
				return 1L << 13;
		}
		// A key with none of these game actions gives 0 and is ignored.
		switch( getGameAction( keyCode ) )
		{
			case FIRE:
				return 1L << 14;
			case LEFT:
				return 1L << 15;
			case RIGHT:
				return 1L << 16;
			case UP:
				return 1L << 17;
			case DOWN:
				return 1L << 18;
		}
		return 0;
	}

	protected synchronized void pointerPressed( int x, int y )
	{
		if( state == 16 )
		{
			changeState( 0, false );
			// The resuming press is not passed on, so no drag starts from it.
			return;
		}
		screen.onPointer( x, y );
	}

	protected synchronized void pointerDragged( int x, int y )
	{
		if( state != 16 )
		{
			screen.dragTo( x, y );
		}
	}

	protected synchronized void pointerReleased( int x, int y )
	{
		if( state != 16 )
		{
			screen.release( x, y );
		}
	}

	protected synchronized void paint( Graphics g )
	{
		// The system may hand over a partial clip; widening it lets render fill the whole
		// background.
		g.setClip( 0, 0, screenWidth, screenHeight );
		render( g, false, false );
		// The display may paint before run has opened a level.
		if( screen == null )
		{
			return;
		}
		screen.paint( g );
		if( state == 16 )
		{
			// screen.paint may leave another clip set, so the overlay resets it.
			g.setClip( 0, 0, screenWidth, screenHeight );
			g.setColor( 0xFFFFFF );
			// A centred band lineHeight + 8 high; with a height of 320 and a lineHeight of 16 it
			// spans rows 148 to 172, where the two separators sit.
			g.fillRect( 0, (screenHeight - lineHeight) / 2 - 4, screenWidth, lineHeight + 8 );
			drawSeparator( g, 0, (screenHeight - lineHeight) / 2 - 4, screenWidth );
			drawSeparator( g, 0, (screenHeight + lineHeight) / 2 + 4, screenWidth );
			// Anchor 3 centres the text on both axes.
			drawString( g, 120, screenWidth >> 1, screenHeight >> 1, 3 );
		}
	}

	// Fills the current clip with the background; no caller asks for more than that.
	static void render( Graphics g, boolean header, boolean footer )
	{
		g.setColor( 0xF4ECD8 );
		g.fillRect( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
	}

	static void drawVLine( Graphics g, int x, int y, int length )
	{
		g.setColor( 0x303030 );
		g.drawLine( x, y, x, y + length );
	}

	static void drawHLine( Graphics g, int x, int y, int length )
	{
		g.setColor( 0x303030 );
		g.drawLine( x, y, x + length, y );
	}

	static void drawSeparator( Graphics g, int x, int y, int width )
	{
		g.setColor( 0x303030 );
		// Two rows thick, on y - 1 and y.
		g.fillRect( x, y - 1, width, 2 );
	}

	static void drawNumber( Graphics g, int number, int x, int y )
	{
		put( g, String.valueOf( number ), x, y, 0 );
	}

	/**
	 * Frame is the sheet frame of the pieces, a colour index of Piece2.colors.
	 */
	static void drawSprite( Graphics g, int part, int x, int y, int frame )
	{
		sprites[ 0 ].imageIndex = frame;
		sprites[ 0 ].draw( g, part, x, y, 0 );
	}

	// Slot 0 is the left softkey, 2 the right one.
	static void drawSoftkey( Graphics g, int slot, int textId )
	{
		// Anchor 2 is left-aligned and 10 is right-ended, both centred on y; with a height of 320
		// and a 16 pixel font the text spans rows 302 to 318.
		put( g, text( textId ), slot == 0 ? 2 : screenWidth - 2, screenHeight - 2 - font.getHeight() / 2, slot == 0 ? 2 : 10 );
	}

	static void drawString( Graphics g, int textId, int x, int y, int anchor )
	{
		put( g, text( textId ), x, y, anchor );
	}

	static void drawText( Graphics g, short[] glyphs, int x, int y, int anchor )
	{
		put( g, new String( toChars( glyphs ) ), x, y, anchor );
	}

	/**
	 * Draws line number line of the text wrapped to width, placed by anchor in the box x, y,
	 * width, height.
	 */
	static void drawTextLine( Graphics g, short[] glyphs, int x, int y, int width, int height, int line, int anchor )
	{
		Vector lines = wrap( glyphs, width );
		// A line past the last one draws nothing.
		if( line < lines.size() )
		{
			int h = (anchor & 1) != 0 ? x + width / 2 : (anchor & 8) != 0 ? x + width : x;
			put( g, (String) lines.elementAt( line ), h, (anchor & 2) != 0 ? y + height / 2 : y, anchor );
		}
	}

	static int lineCount( short[] glyphs, int width )
	{
		return wrap( glyphs, width ).size();
	}

	static int textWidth( int textId )
	{
		return font.stringWidth( text( textId ) );
	}

	// Font 0 is the normal font and 1 the large bold one.
	static void setFont( int id )
	{
		// lineHeight keeps the normal font's height.
		font = id == 0 ? normalFont : Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE );
	}

	// Anchor bits: 1 centres on x, 8 ends at x, 2 centres on y; otherwise x and y are the top left.
	private static void put( Graphics g, String s, int x, int y, int anchor )
	{
		int h = (anchor & 1) != 0 ? Graphics.HCENTER : (anchor & 8) != 0 ? Graphics.RIGHT : Graphics.LEFT;
		if( (anchor & 2) != 0 )
		{
			// Drawn with TOP, so centring moves the top up by half the font height: y 100 with a
			// 16 pixel font starts at 92.
			y -= font.getHeight() / 2;
		}
		g.setColor( 0x202020 );
		g.setFont( font );
		g.drawString( s, x, y, h | Graphics.TOP );
	}

	// Words go on a line while it fits the width.
	private static Vector wrap( short[] glyphs, int width )
	{
		Vector lines = new Vector();
		String text = new String( toChars( glyphs ) );
		String line = "";
		int start = 0;
		// The pass at glyphs.length acts as a closing space, so the last word is added.
		for( int i = 0; i <= glyphs.length; i++ )
		{
			if( i < glyphs.length && glyphs[ i ] != ' ' )
			{
				continue;
			}
			String word = text.substring( start, i );
			String longer = line.length() == 0 ? word : line + " " + word;
			// The first word of a line stays even when it is wider than width; words are never
			// split.
			if( line.length() > 0 && font.stringWidth( longer ) > width )
			{
				lines.addElement( line );
				line = word;
			}
			else
			{
				line = longer;
			}
			start = i + 1;
		}
		// Always added, so an empty text still gives one line and lineCount is at least 1.
		lines.addElement( line );
		return lines;
	}

	// There is no font art: each glyph is the character itself.
	static short[] toGlyphs( String s )
	{
		short[] glyphs = new short[ s.length() ];
		for( int i = 0; i < glyphs.length; i++ )
		{
			glyphs[ i ] = (short) s.charAt( i );
		}
		return glyphs;
	}

	private static char[] toChars( short[] glyphs )
	{
		char[] chars = new char[ glyphs.length ];
		for( int i = 0; i < chars.length; i++ )
		{
			// The char to short cast and back keeps all 16 bits, so every char survives the round
			// trip.
			chars[ i ] = (char) glyphs[ i ];
		}
		return chars;
	}

	/**
	 * The text with that id; a % in it shows the value last logged, as each count is logged just
	 * before the text that shows it is picked.
	 */
	static String text( int id )
	{
		// id must have a line in texts.txt; otherwise texts[id] is null.
		String s = texts[ id ];
		// Only the first % is replaced.
		int i = s.indexOf( '%' );
		return i < 0 ? s : s.substring( 0, i ) + textValue + s.substring( i + 1 );
	}

	static void log( String value )
	{
		textValue = value;
	}

	// Each line of texts.txt is an id, a space and the text.
	private static void loadTexts() throws IOException
	{
		Vector lines = readLines( "/texts.txt" );
		// Ids must lie from 0 to 1023, and a later line with the same id replaces an earlier one.
		texts = new String[ 1024 ];
		for( int i = 0; i < lines.size(); i++ )
		{
			String line = (String) lines.elementAt( i );
			int space = line.indexOf( ' ' );
			// Every line needs a space after its id.
			texts[ Integer.parseInt( line.substring( 0, space ) ) ] = line.substring( space + 1 );
		}
	}

	/**
	 * Each line of levels.txt is one level, its values in the order loadLevel reads them; the
	 * first value is the level's world, and the levels of a world follow each other.
	 */
	private static void loadLevels() throws IOException
	{
		Vector lines = readLines( "/levels.txt" );
		levelData = new char[ lines.size() ][];
		for( int i = 0; i < levelData.length; i++ )
		{
			levelData[ i ] = readNumbers( (String) lines.elementAt( i ) );
		}
		// The last line must belong to the highest world, since it sets the number of worlds.
		int worlds = levelData[ levelData.length - 1 ][ 0 ] + 1;
		worldFirstLevel = new int[ worlds ];
		worldLevelCount = new int[ worlds ];
		// Walked backwards so that each world's first level ends as its lowest index.
		for( int i = levelData.length - 1; i >= 0; i-- )
		{
			worldFirstLevel[ levelData[ i ][ 0 ] ] = i;
			worldLevelCount[ levelData[ i ][ 0 ] ]++;
		}
	}

	private static char[] readNumbers( String line )
	{
		char[] values = new char[ line.length() ];
		int count = 0;
		int value = -1;
		for( int i = 0; i <= line.length(); i++ )
		{
			// A space past the end closes the last number.
			char c = i < line.length() ? line.charAt( i ) : ' ';
			if( c >= '0' && c <= '9' )
			{
				// Any non-digit ends a number, so a minus sign is dropped; values are stored as
				// chars, so only values up to 65535 keep their value.
				value = (value < 0 ? 0 : value * 10) + c - '0';
			}
			else if( value >= 0 )
			{
				values[ count++ ] = (char) value;
				value = -1;
			}
		}
		char[] numbers = new char[ count ];
		System.arraycopy( values, 0, numbers, 0, count );
		return numbers;
	}

	// The lines of a text resource that are not empty.
	private static Vector readLines( String name ) throws IOException
	{
		String s = new String( readResource( name ), "UTF-8" );
		Vector lines = new Vector();
		int start = 0;
		for( int i = 0; i <= s.length(); i++ )
		{
			if( i == s.length() || s.charAt( i ) == '\n' )
			{
				// trim also drops a carriage return, so files with CRLF line ends read the same.
				String line = s.substring( start, i ).trim();
				if( line.length() > 0 )
				{
					lines.addElement( line );
				}
				start = i + 1;
			}
		}
		return lines;
	}

	private static byte[] readResource( String name ) throws IOException
	{
		InputStream in = Game.class.getResourceAsStream( name );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 1024 ];
		int n;
		while( (n = in.read( buffer )) > 0 )
		{
			out.write( buffer, 0, n );
		}
		in.close();
		return out.toByteArray();
	}

	// A sprite table name.tbl with its sheet name.img.
	private static SpriteSet loadSprite( String name ) throws IOException
	{
		SpriteSet sprite = new SpriteSet();
		sprite.load( readResource( "/" + name + ".tbl" ), 0 );
		sprite.sheet = new FrameSet();
		sprite.sheet.load( readResource( "/" + name + ".img" ), 0, false );
		return sprite;
	}

	// Little-endian values, as the sprite tables and sheets store them.
	static int readInt( byte[] data, int offset )
	{
		// Bytes 1, 2, 0, 0 read as 0x0201, that is 513.
		return readUnsignedShort( data, offset ) | readUnsignedShort( data, offset + 2 ) << 16;
	}

	static short readShort( byte[] data, int offset )
	{
		// Sign-extended: bytes 0xFF, 0xFF read as -1.
		return (short) readUnsignedShort( data, offset );
	}

	static short readUnsignedByte( byte[] data, int offset )
	{
		return (short) (data[ offset ] & 0xFF);
	}

	static int readUnsignedShort( byte[] data, int offset )
	{
		return data[ offset ] & 0xFF | (data[ offset + 1 ] & 0xFF) << 8;
	}

	/**
	 * Reads the progress back from the record store; a new player has the first four levels of
	 * world 0 open.
	 */
	static void loadProgress()
	{
		// Made fresh first, so a missing or unreadable record leaves every level locked.
		hintsUsed = new int[ 1 ][ levelData.length ];
		levelState = new long[ 1 ][ levelData.length ];
		try
		{
			RecordStore store = RecordStore.openRecordStore( "progress", true );
			if( store.getNumRecords() == 0 )
			{
				store.closeRecordStore();
				// Assumes at least four levels.
				for( int i = 0; i < 4; i++ )
				{
					levelState[ profile ][ i ] = 1L;
				}
				return;
			}
			// Record 1 is the first record added to a store.
			DataInputStream in = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );
			store.closeRecordStore();
			points[ profile ] = in.readInt();
			solvedCount[ profile ] = in.readInt();
			solutionsFound[ profile ] = in.readInt();
			playTime[ profile ] = in.readLong();
			rewardIndex = in.readInt();
			baseIndex = in.readInt();
			// The order must match saveProgress; a record with fewer levels than levels.txt hits
			// the end of the stream and keeps what was read before it.
			for( int i = 0; i < levelData.length; i++ )
			{
				levelState[ profile ][ i ] = in.readLong();
				hintsUsed[ profile ][ i ] = in.readInt();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	static void saveProgress()
	{
		try
		{
			// The record is 28 bytes plus 12 per level, so 148 bytes for 10 levels.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			out.writeInt( points[ profile ] );
			out.writeInt( solvedCount[ profile ] );
			out.writeInt( solutionsFound[ profile ] );
			out.writeLong( playTime[ profile ] );
			out.writeInt( rewardIndex );
			out.writeInt( baseIndex );
			for( int i = 0; i < levelData.length; i++ )
			{
				out.writeLong( levelState[ profile ][ i ] );
				out.writeInt( hintsUsed[ profile ][ i ] );
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore( "progress", true );
			// The first save adds record 1; later saves overwrite it.
			if( store.getNumRecords() == 0 )
			{
				store.addRecord( data, 0, data.length );
			}
			else
			{
				store.setRecord( 1, data, 0, data.length );
			}
			store.closeRecordStore();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
}
