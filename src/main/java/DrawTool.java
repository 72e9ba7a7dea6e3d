/*
 * Turns a press-and-drag over the board grid into a piece of up to four connected 15-pixel cells.
 * press clears the mask and adds the first cell, and drag adds further cells while state is 1.
 * release turns the mask and its top-left origin into a Piece2, which goes to owner.recordPiece
 * only if the owner enables that kind.
 */
import javax.microedition.lcdui.Graphics;

final class DrawTool extends Tool
{
	private int cellCount;

	// Grows a shape of up to four adjacent cells, stored as a 4x4 bit mask
	private void tryAddCell( int col, int row )
	{
		// The grid is fixed here at 14 columns by 17 rows, and cells outside it are ignored.
		if( ((col >= 0) && (row >= 0)) &&
		((col < 14) && (row < 17)) )
		{
			if( cellCount == 0 )
			{
				// With owner flag 32 set, only rows 0 to 3 accept cells, both here and below.
				if( (owner.flags & 32) != 0 && (row > 3) )
				{
					return;
				}

				if( !owner.isFree( col, row ) )
				{
					return;
				}

				this.mask = 1;
				cellCount++;
				startX = col;
				startY = row;
				state = 1;

				return;
			}

			boolean adjacent = false;

			// A cell joins only if one of its four neighbours is already set in the mask and the
			// cell itself is not.
			if( (Piece2.hasBit( this.mask, col - startX - 1, row - startY ) || Piece2.hasBit( this.mask, col - startX + 1, row - startY ))
			|| (Piece2.hasBit( this.mask, col - startX, row - startY - 1 ) || Piece2.hasBit( this.mask, col - startX, row - startY + 1 )) )
			{
				if( !Piece2.hasBit( this.mask, col - startX, row - startY ) )
				{
					adjacent = true;
				}
			}

			boolean ok = adjacent & owner.isFree( col, row );

			if( (owner.flags & 32) != 0 && (row > 3) )
			{
				ok = false;
			}

			if( ok && (cellCount < 4) )
			{
				cellCount++;

				// When the origin moves up or left, the existing bits shift by one row (4 bits) or
				// one column (1 bit); from origin (5,5) with mask 1, adding (4,5) makes startX 4
				// and mask 2, then sets bit 0 for mask 3.
				if( startY > row )
				{
					startY = row;
					mask <<= 4;
				}

				if( startX > col )
				{
					startX = col;
					mask <<= 1;
				}

				mask |= 1 << col - startX + 4 * (row - startY);
				state = 1;
			}
		}
	}

	public final void press( int x, int y )
	{
		if( state == 0 )
		{
			if( (x < 0 || y < 0) || ((x > owner.gridWidth * 15 - 1) && (y > owner.gridHeight * 15 - 1)) )
			{
				return;
			}

			if( (owner.flags & 32) != 0 && (y / 15 > 3) )
			{
				return;
			}

			mask = 0;
			cellCount = 0;
			int j = x + (Game.scrollOffsetX % 15 >> 1);
			int cellY = y + (Game.scrollOffsetY % 15 >> 1);
			tryAddCell( j / 15, cellY / 15 );
		}
	}

	public final void drag( int x, int y )
	{
		if( (x < 0 || y < 0) || ((x > owner.gridWidth * 15 - 1) && (y > owner.gridHeight * 15 - 1)) )
		{
			return;
		}

		if( (owner.flags & 32) != 0 && (y / 15 > 3) )
		{
			return;
		}

		switch( state )
		{
			case 1:
				int j = x + (Game.scrollOffsetX % 15 >> 1);
				int cellY = y + (Game.scrollOffsetY % 15 >> 1);
				tryAddCell( j / 15, cellY / 15 );
				break;
		}
	}

	public final void release()
	{
		switch( state )
		{
			case 1:
				state = 0;
				Piece2 piece = new Piece2( (short) Piece2.indexOfMask( mask ), (short) startX, (short) startY, (short) 3 );
				if( owner.isEnabled( piece.kind ) )
				{
					this.owner.recordPiece( piece );
				}

				break;
		}
	}

	public final void paint( Graphics graphics )
	{
		if( (owner.flags & 32) != 0 )
		{
			Game.drawNumber( graphics, owner.scrollX, 60, 150 );
		}
	}
}
