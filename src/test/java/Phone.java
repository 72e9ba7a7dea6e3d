import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator without a window, on a 240x320 screen, and hands it
 * keys and pointer events the way the device does.
 */
final class Phone
{
	static synchronized void start() throws InterruptedException
	{
		// Game.screen is static and outlives each test, so the emulator starts only once per run.
		if( Game.screen == null )
		{
			Headless.main( new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "doodlefit" } );
			while( Game.screen == null )
			{
				Thread.sleep( 10 );
			}
		}
		// Callers then start after a full tick, whether or not the emulator was just started.
		tick();
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Canvas game()
	{
		return (Canvas) display().getCurrent();
	}

	// The colour at x, y of the screen the canvas paints now.
	static int pixel( int x, int y )
	{
		Image screen = Image.createImage( 240, 320 );
		( (Game) game() ).paint( screen.getGraphics() );
		int[] rgb = new int[ 1 ];
		screen.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[ 0 ] & 0xFFFFFF;
	}

	// Opens a level for a player whose progress is new, and lets it tick once.
	static void newPlayer( int level ) throws InterruptedException
	{
		// The loop ticks under this same lock, so it never sees the progress half reset.
		synchronized( game() )
		{
			for( int i = 0; i < Game.levelState[ 0 ].length; i++ )
			{
				Game.levelState[ 0 ][ i ] = i < 4 ? 1L : 0L;
				Game.hintsUsed[ 0 ][ i ] = 0;
			}
			Game.points[ 0 ] = 0;
		}
		open( level );
	}

	static void open( int level ) throws InterruptedException
	{
		synchronized( game() )
		{
			Game.openLevel( level );
		}
		tick();
	}

	// Waits until the loop has run a whole tick after this call.
	static void tick() throws InterruptedException
	{
		int time = Game.animTime;
		// Waits for two increments, because the tick in progress at the call may have read its
		// input before the call.
		for( int waited = 0; Game.animTime <= time + 1; waited += 5 )
		{
			// About 5 seconds without two ticks fails the test.
			if( waited > 5000 )
			{
				throw new AssertionError( "the loop does not tick" );
			}
			Thread.sleep( 5 );
		}
	}

	static void keys( int... keyCodes ) throws InterruptedException
	{
		for( int keyCode : keyCodes )
		{
			display().keyPressed( keyCode );
			display().keyReleased( keyCode );
			tick();
		}
	}

	// A press at x, y, moves through the points that follow, and a release at the last one.
	static void drag( int... points ) throws InterruptedException
	{
		display().pointerPressed( points[ 0 ], points[ 1 ] );
		for( int i = 2; i < points.length; i += 2 )
		{
			// Longer than the loop's 50 ms sleep, so a tick can run between moves.
			Thread.sleep( 60 );
			display().pointerDragged( points[ i ], points[ i + 1 ] );
		}
		Thread.sleep( 200 );
		display().pointerReleased( points[ points.length - 2 ], points[ points.length - 1 ] );
		tick();
	}
}
