/*
 * Drives the emulated phone to check that the left softkey and pauseApp stop the loop's ticks,
 * that a key resumes them, and that a placed piece outlasts each pause. The tests share Game's
 * static state, so pauseLock is reset after each test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
	@After
	public void unlock()
	{
		Game.pauseLock = 0;
	}

	/**
	 * The loop raises animTime only while not paused and sleeps 50 ms a pass, so an unchanged
	 * value after 200 ms means the game is paused.
	 */
	static boolean ticking() throws InterruptedException
	{
		int time = Game.animTime;
		Thread.sleep( 200 );
		return Game.animTime != time;
	}

	@Test
	public void theLeftSoftkeyAndPauseAppPauseTheLevelAndAKeyResumesIt() throws Exception
	{
		Phone.start();
		Phone.newPlayer( 0 );
		Phone.drag( 30, 45, 105, 120 );
		Phone.display().keyPressed( -6 );
		Thread.sleep( 100 );
		assertFalse( ticking() );
		Phone.display().keyPressed( -4 );
		assertTrue( ticking() );
		assertFalse( Game.screen.isFree( 0, 0 ) );
		MIDletBridge.getMIDletAccess().pauseApp();
		assertFalse( ticking() );
		MIDletBridge.getMIDletAccess().startApp();
		Phone.display().keyPressed( -4 );
		assertTrue( ticking() );
		// A positive pauseLock keeps the game running.
		Game.pauseLock = 1;
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue( ticking() );
		assertFalse( Game.screen.isFree( 0, 0 ) );
	}
}
