import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest
{
	static LevelScreen load( int level ) throws InterruptedException
	{
		Phone.start();
		LevelScreen screen = new LevelScreen();
		screen.flags = 4;
		screen.helper = new DrawTool();
		screen.helper.owner = screen;
		screen.loadLevel( level );
		return screen;
	}

	@Test
	public void blockedCellsInsideTheOutlineStayApartFromTheOutside() throws Exception
	{
		// Level 3 has its corners cut off; level 4 has two blocked cells inside.
		LevelScreen corners = load( 3 );
		assertEquals( 101, corners.occupancy[ 0 ][ 0 ] );
		assertEquals( 0, corners.occupancy[ 1 ][ 0 ] );
		LevelScreen holes = load( 4 );
		assertEquals( 100, holes.occupancy[ 1 ][ 1 ] );
		assertEquals( 100, holes.occupancy[ 4 ][ 1 ] );
		assertFalse( holes.fits( 27, 1, 1 ) );
		assertFalse( holes.fits( 27, -1, 0 ) );
		assertTrue( holes.fits( 2, 0, 0 ) );
		assertFalse( holes.fits( 2, 3, 0 ) );
	}

	@Test
	public void theDrawingToolGrowsOneShapeOfUpToFourTouchingCells() throws Exception
	{
		LevelScreen level = load( 4 );
		Tool tool = level.helper;
		// A press on a blocked cell draws nothing.
		tool.press( 22, 22 );
		tool.release();
		assertNull( level.lockedHead );
		// Five cells along the top row: the fifth is refused, so the shape is the tray's I4.
		tool.press( 7, 7 );
		for( int x = 22; x < 80; x += 15 )
		{
			tool.drag( x, 7 );
		}
		tool.release();
		assertEquals( 2, level.lockedHead.item.kind );
		assertTrue( level.isFree( 4, 0 ) );
		// A cell that touches no cell of the shape is left out.
		tool.press( 7, 22 );
		tool.drag( 37, 37 );
		tool.drag( 7, 37 );
		tool.release();
		assertEquals( 25, level.lockedHead.item.kind );
		assertTrue( level.isFree( 2, 2 ) );
	}

	@Test
	public void pixelsRoundToTheNearestCell()
	{
		assertEquals( 0, Board.toCell( 7 ) );
		assertEquals( 1, Board.toCell( 8 ) );
		assertEquals( -1, Board.toCell( -8 ) );
		assertEquals( 0, Board.toCell( -7 ) );
	}
}
