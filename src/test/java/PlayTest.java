import static org.junit.Assert.*;

import org.junit.Test;

// Level 0: an open 4x2 box whose top left cell is at pixel 90, 105; its tray holds an O at
// pixel 30, 45 and two dominoes at 75, 45 and 120, 45.
public class PlayTest
{
	/**
	 * Key codes handed to the display; Game maps these through getGameAction.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static MoveNode slot( LevelScreen level, int x )
	{
		MoveNode node = level.placedHead;
		// Expects a slot with that x; with none, the walk runs off the end of the list.
		while( node.item.x != x )
		{
			node = node.next;
		}
		return node;
	}

	static int placed( LevelScreen level )
	{
		int count = 0;
		for( MoveNode node = level.lockedHead; node != null; node = node.next )
		{
			count++;
		}
		return count;
	}

	@Test
	public void keysPickMoveDropRefuseAndLiftPieces() throws Exception
	{
		Phone.start();
		Phone.newPlayer( 0 );
		LevelScreen level = Game.screen;
		Phone.keys( RIGHT, FIRE );
		assertTrue( level.dragging );
		Phone.keys( RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN );
		// The picked piece shows, in the colour of a fit, on the cells it drops on.
		assertEquals( 0x3C78D8, Phone.pixel( 97, 112 ) );
		Phone.keys( FIRE );
		assertFalse( level.dragging );
		Piece2 domino = level.lockedHead.item;
		assertEquals( 26, domino.kind );
		assertEquals( 0, domino.x + domino.y );
		// Rotation -1 on a tray slot goes with its piece being on the outline, and 0 with it back
		// in the tray.
		assertEquals( -1, slot( level, 4 ).item.rotation );
		// The cursor went on to the O; dropped over the domino it goes back to the tray.
		assertEquals( 0, level.selected.kind );
		Phone.keys( FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE );
		assertFalse( level.dragging );
		assertEquals( 1, placed( level ) );
		assertEquals( 0, slot( level, 1 ).item.rotation );
		// Fire on the domino's tray slot lifts it off the outline; put back, it keeps its colour.
		Phone.keys( RIGHT, FIRE );
		assertTrue( level.dragging );
		assertEquals( 0, placed( level ) );
		assertTrue( level.isFree( 0, 0 ) );
		Phone.keys( RIGHT, DOWN, FIRE );
		assertEquals( 1, placed( level ) );
		assertEquals( domino.color, level.lockedHead.item.color );
		assertFalse( level.isFree( 1, 0 ) );
	}

	@Test
	public void thePointerDragsATrayPieceOnAndTapsItBack() throws Exception
	{
		Phone.start();
		Phone.newPlayer( 0 );
		LevelScreen level = Game.screen;
		Phone.drag( 30, 45, 60, 80, 105, 120 );
		assertEquals( 1, placed( level ) );
		assertEquals( 0, level.lockedHead.item.kind );
		assertEquals( -1, slot( level, 1 ).item.rotation );
		Phone.display().pointerPressed( 97, 112 );
		Phone.display().pointerReleased( 97, 112 );
		Phone.tick();
		assertEquals( 0, placed( level ) );
		assertEquals( 0, slot( level, 1 ).item.rotation );
	}

	@Test
	public void aDrawnShapeIsPlacedOnlyWhenTheTrayOffersIt() throws Exception
	{
		Phone.start();
		Phone.newPlayer( 0 );
		LevelScreen level = Game.screen;
		// 97 and 104 are in the first column of cells and 112 in the second, so two cells are
		// drawn.
		Phone.drag( 97, 112, 104, 112, 112, 112 );
		assertEquals( 1, placed( level ) );
		assertEquals( 26, level.lockedHead.item.kind );
		assertEquals( -1, slot( level, 7 ).item.rotation );
		assertEquals( 0, slot( level, 4 ).item.rotation );
		// No tray piece is three cells long.
		Phone.drag( 97, 127, 112, 127, 127, 127 );
		assertEquals( 1, placed( level ) );
		assertTrue( level.isFree( 0, 1 ) );
	}
}
