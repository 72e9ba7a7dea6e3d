import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest
{
	static LevelScreen load( int level ) throws InterruptedException
	{
		Phone.start();
		// Built the way openLevel builds one but not made Game.screen, so the loop never ticks it.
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
		// 101 marks a cut corner outside the outline, and 100 a blocked cell inside it.
		assertEquals( 101, corners.occupancy[ 0 ][ 0 ] );
		assertEquals( 0, corners.occupancy[ 1 ][ 0 ] );
		LevelScreen holes = load( 4 );
		assertEquals( 100, holes.occupancy[ 1 ][ 1 ] );
		assertEquals( 100, holes.occupancy[ 4 ][ 1 ] );
		assertFalse( holes.fits( 27, 1, 1 ) );
		// A position off the left edge never fits.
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
		// With the press, x 7, 22, 37, 52 and 67 cover five cells of the top row.
		for( int x = 22; x < 80; x += 15 )
		{
			tool.drag( x, 7 );
		}
		tool.release();
		assertEquals( 2, level.lockedHead.item.kind );
		assertTrue( level.isFree( 4, 0 ) );
		// A cell that touches no cell of the shape is left out.
		tool.press( 7, 22 );
		// Cell 2, 2 touches cell 0, 1 only at a corner; cell 0, 2 then lies right below cell 0, 1.
		tool.drag( 37, 37 );
		tool.drag( 7, 37 );
		tool.release();
		assertEquals( 25, level.lockedHead.item.kind );
		assertTrue( level.isFree( 2, 2 ) );
	}

	static String blackRows( Image screen, int x )
	{
		// A fresh mutable image is white, so only drawn pixels come back black.
		int[] column = new int[ 320 ];
		screen.getRGB( column, 0, 1, x, 0, 1, 320 );
		String rows = "";
		for( int y = 0; y < 320; y++ )
		{
			rows += ( column[ y ] & 0xFFFFFF ) == 0 ? y + " " : "";
		}
		return rows;
	}

	@Test
	public void aSpriteMirroredOnYLandsAsOneMirroredOnXWould() throws Exception
	{
		Phone.start();
		// One black 6x2 region, in two parts: part 0 with anchors of 20, part 1 with a Y offset of
		// 5 and its axes swapped.
		SpriteSet sprite = new SpriteSet();
		sprite.load( new byte[] { (byte) 192, 0, 0, 0, 1, 0, 0, 6, 2, 2, 20, 0, 20, 0, 0, 0, 0, 5,
				1, 0, 1, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 0 );
		sprite.sheet = new FrameSet();
		sprite.sheet.load( new byte[] { 0x21, 1, 0, 0, 0, -1, 6, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0 }, 0, false );
		Image screen = Image.createImage( 240, 320 );
		sprite.draw( screen.getGraphics(), 0, 20, 100, 2 );
		sprite.draw( screen.getGraphics(), 1, 60, 100, 2 );
		// Mirrored, the region ends on the row above y, as on X it ends on the column left of x.
		assertEquals( "98 99 ", blackRows( screen, 20 ) );
		// A swapped part moves by the width less the height, the same as on X.
		assertEquals( "99 100 ", blackRows( screen, 60 ) );
	}

	@Test
	public void pixelsRoundToTheNearestCell()
	{
		// 7.5 pixels is the cut-off, and negative values round the same way, mirrored.
		assertEquals( 0, Board.toCell( 7 ) );
		assertEquals( 1, Board.toCell( 8 ) );
		assertEquals( -1, Board.toCell( -8 ) );
		assertEquals( 0, Board.toCell( -7 ) );
	}
}
