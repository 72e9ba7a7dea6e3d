/*
 * Checks scoring and saved progress on the emulated phone: a filled level adds 10 points, records
 * its solution and opens a locked level, and loadProgress reads back what was saved. In debug
 * mode, key 0 fills in a solution. The tests use it to reach whole worlds quickly: each solution
 * scores once, and finding every level of a world opens the next world's first four. The info
 * overlay sells a hint for 20 points. The tests share Game's static state, so debug mode is
 * switched off after each test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class ProgressTest
{
	static final int LEFT_SOFTKEY = -6, RIGHT_SOFTKEY = -7, KEY_0 = 48;

	@After
	public void debugOff()
	{
		Game.debugMode = false;
	}

	// Level 0's first solution: the O on the left and both dominoes on the right.
	static void placeFirstSolution() throws InterruptedException
	{
		// Each drag carries a tray piece from its slot onto the outline; the last tick lets the
		// loop handle the finished level.
		Phone.drag( 30, 45, 105, 120 );
		Phone.drag( 75, 45, 135, 113 );
		Phone.drag( 120, 45, 135, 128 );
		Phone.tick();
	}

	@Test
	public void aFilledLevelScoresIsSavedAndLeftForTheNext() throws Exception
	{
		Phone.start();
		Phone.newPlayer( 0 );
		placeFirstSolution();
		assertEquals( 10, Game.points[ 0 ] );
		// Bit 0 keeps the level open and bit 1 marks solution 0 found, giving 3; level 4, locked
		// for a new player, is now open.
		assertEquals( 1L | 1L << 1, Game.levelState[ 0 ][ 0 ] );
		assertEquals( 1L, Game.levelState[ 0 ][ 4 ] );
		// The start reads back what the tick after completion saved.
		Game.points[ 0 ] = 0;
		Game.levelState[ 0 ][ 0 ] = 0;
		Game.loadProgress();
		assertEquals( 10, Game.points[ 0 ] );
		assertEquals( 3L, Game.levelState[ 0 ][ 0 ] );
		Phone.keys( LEFT_SOFTKEY );
		assertEquals( 1, Game.titleOffset );
	}

	@Test
	public void eachSolutionScoresOnce() throws Exception
	{
		Phone.start();
		Phone.newPlayer( 0 );
		placeFirstSolution();
		// Debug mode fills in the solution not found yet; the first one again scores nothing.
		Game.debugMode = true;
		Phone.open( 0 );
		Phone.keys( KEY_0 );
		assertEquals( 20, Game.points[ 0 ] );
		// Open plus solutions 0 and 1: 1 | 2 | 4 = 7.
		assertEquals( 7L, Game.levelState[ 0 ][ 0 ] );
		Phone.open( 0 );
		placeFirstSolution();
		assertEquals( 20, Game.points[ 0 ] );
		assertEquals( 7L, Game.levelState[ 0 ][ 0 ] );
	}

	@Test
	public void aWorldOpensWhenAllItsLevelsAreFoundAndRewardsWhenAllArePerfect() throws Exception
	{
		Phone.start();
		Phone.newPlayer( 0 );
		Game.debugMode = true;
		Phone.keys( KEY_0 );
		assertEquals( 0L, Game.levelState[ 0 ][ 6 ] );
		Phone.open( 1 );
		Phone.keys( KEY_0 );
		// Level 5 opened, so every level of world 0 is found and world 1 opens its first four.
		assertEquals( 1L, Game.levelState[ 0 ][ 5 ] );
		for( int i = 6; i < 10; i++ )
		{
			assertEquals( 1L, Game.levelState[ 0 ][ i ] );
		}
		int reward = Game.rewardIndex;
		for( int level = 2; level < 6; level++ )
		{
			assertEquals( reward, Game.rewardIndex );
			Phone.open( level );
			Phone.keys( KEY_0 );
		}
		// The reward index moves on once all four levels are solved, wrapping within four values.
		assertEquals( (reward + 1) % 4, Game.rewardIndex );
	}

	@Test
	public void theInfoOverlaySellsAHintFor20Points() throws Exception
	{
		Phone.start();
		Phone.newPlayer( 1 );
		Game.points[ 0 ] = 25;
		// The right softkey opens the overlay and the left one buys the hint: 25 - 20 leaves 5.
		Phone.keys( RIGHT_SOFTKEY, LEFT_SOFTKEY );
		assertEquals( 5, Game.points[ 0 ] );
		assertEquals( 1, Game.hintsUsed[ 0 ][ 1 ] );
		Phone.keys( LEFT_SOFTKEY );
		assertEquals( 5, Game.points[ 0 ] );
		Game.hintsUsed[ 0 ][ 1 ] = 0;
		Game.loadProgress();
		assertEquals( 1, Game.hintsUsed[ 0 ][ 1 ] );
		// A solved level sells none.
		Game.points[ 0 ] = 25;
		Game.levelState[ 0 ][ 1 ] = 3L;
		Phone.keys( RIGHT_SOFTKEY, RIGHT_SOFTKEY, LEFT_SOFTKEY );
		assertEquals( 25, Game.points[ 0 ] );
	}

	@Test
	public void debugKey0SolvesOnlyInDebugMode() throws Exception
	{
		Phone.start();
		Phone.newPlayer( 0 );
		Phone.keys( KEY_0 );
		assertEquals( 0, Game.points[ 0 ] );
		Game.debugMode = true;
		Phone.keys( KEY_0 );
		Phone.tick();
		assertEquals( 10, Game.points[ 0 ] );
		assertFalse( Game.screen.isFree( 0, 0 ) );
	}
}
