/*
 * Parses a packed sprite description from bytes and draws composite sprites from a FrameSet sheet.
 * load reads image regions (posX, posY, widths, heights), then composite entries that list parts
 * with ids, offsets and flags, then a frame section and a remap table. Bits of a header word
 * choose whether each array is stored as bytes or 16-bit shorts. drawSprite walks an entry's
 * parts, mirrors positions for drawFlags bits 1 and 2, and either blits a clipped region of the
 * sheet or recurses into another entry. sheet and imageIndex must be set before drawing.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteSet
{
	private int flags;
	private short spriteCount;
	private short[] posX;
	private short[] posY;
	private short[] widths;
	private short[] heights;
	private short partCount;
	private byte[] offsetX;
	private byte[] offsetY;
	short[] anchorX;
	short[] anchorY;
	private short[] partCounts;
	private short[][] partIds;
	private short[][] partOffsetX16;
	private byte[][] partOffsetX8;
	private short[][] partOffsetY16;
	private byte[][] partOffsetY8;
	private byte[][] partFlags;
	private short frameCount;
	private short[] frameParts;
	private short[][] frameDX;
	private short[][] regionX;
	private short[][] regionY;
	private short[][] regionIndex;
	private byte[][] frameFlags;
	private short tableRows;
	private short[][] frameTable;
	int imageIndex;
	FrameSet sheet;

	final void load( byte[] data, int offset )
	{
		// Drops arrays left by a previous load before the new ones are allocated.
		SpriteSet sd = this;
		sd.posX = null;
		sd.posY = null;
		sd.widths = null;
		sd.heights = null;
		sd.anchorX = null;
		sd.anchorY = null;
		sd.offsetX = null;
		sd.offsetY = null;
		sd.partIds = null;
		sd.partOffsetX16 = null;
		sd.partOffsetX8 = null;
		sd.partOffsetY16 = null;
		sd.partOffsetY8 = null;
		sd.partFlags = null;
		sd.frameParts = null;
		sd.frameDX = null;
		sd.regionX = null;
		sd.regionY = null;
		sd.regionIndex = null;
		sd.frameFlags = null;
		sd.partCounts = null;

		// Header bits: 4 gives 16-bit region count and table values, 1/2/256/512 give 16-bit
		// posX/posY/widths/heights, 8 gives 16-bit entry count and frameDX, 128 means anchors are
		// present (1024/2048 make them 16-bit), 16384/32768 give 16-bit part offsets, 64 means
		// part and frame flags are present, and 32 means region coordinates are present (4096/8192
		// make them 16-bit).
		int flagWord = Game.readInt( data, 0 );
		offset += 4;
		this.flags = flagWord;

		if( (flagWord & 4) == 0 )
		{
			// The header and count are read at fixed positions 0 and 4 of data, whatever offset
			// is; offset only tracks the cursor for the later fields.
			this.spriteCount = Game.readUnsignedByte( data, 4 );
			offset++;
		}
		else
		{
			this.spriteCount = Game.readShort( data, 4 );
			offset += 2;
		}
		// Each array is stored whole before the next, so all posX values come first, then all
		// posY, and so on.
		this.posX = new short[ this.spriteCount ];
		this.posY = new short[ this.spriteCount ];
		this.widths = new short[ this.spriteCount ];
		this.heights = new short[ this.spriteCount ];

		for( int n = 0; n < this.spriteCount; n++ )
		{
			if( (flagWord & 1) == 0 )
			{
				this.posX[ n ] = Game.readUnsignedByte( data, offset );
				offset++;
			}
			else
			{
				this.posX[ n ] = Game.readShort( data, offset );
				offset += 2;
			}
		}

		for( int n = 0; n < this.spriteCount; n++ )
		{
			if( (flagWord & 2) == 0 )
			{
				this.posY[ n ] = Game.readUnsignedByte( data, offset );
				offset++;
			}
			else
			{
				this.posY[ n ] = Game.readShort( data, offset );
				offset += 2;
			}
		}

		for( int n = 0; n < this.spriteCount; n++ )
		{
			if( (flagWord & 256) == 0 )
			{
				// The (byte) cast makes one-byte sizes signed, so a stored 200 reads as -56.
				this.widths[ n ] = (byte) Game.readUnsignedByte( data, offset );
				offset++;
			}
			else
			{
				this.widths[ n ] = Game.readShort( data, offset );
				offset += 2;
			}
		}

		for( int n = 0; n < this.spriteCount; n++ )
		{
			if( (flagWord & 512) == 0 )
			{
				this.heights[ n ] = (byte) Game.readUnsignedByte( data, offset );
				offset++;
			}
			else
			{
				this.heights[ n ] = Game.readShort( data, offset );
				offset += 2;
			}
		}

		if( (flagWord & 8) == 0 )
		{
			this.partCount = Game.readUnsignedByte( data, offset );
			offset++;
		}
		else
		{
			this.partCount = Game.readShort( data, offset );
			offset += 2;
		}
		this.offsetX = new byte[ this.partCount ];
		this.offsetY = new byte[ this.partCount ];
		this.anchorX = new short[ this.partCount ];
		this.anchorY = new short[ this.partCount ];
		this.partCounts = new short[ this.partCount ];
		this.partIds = new short[ this.partCount ][  ];
		this.partFlags = new byte[ this.partCount ][  ];

		// Only one of the 8-bit or 16-bit offset tables is allocated; getOffsetX and getOffsetY
		// pick the same one through the same bits.
		if( (flagWord & 16384) == 0 )
		{
			this.partOffsetX8 = new byte[ this.partCount ][  ];
		}
		else
		{
			this.partOffsetX16 = new short[ this.partCount ][  ];
		}

		if( (flagWord & 32768) == 0 )
		{
			this.partOffsetY8 = new byte[ this.partCount ][  ];
		}
		else
		{
			this.partOffsetY16 = new short[ this.partCount ][  ];
		}
		// Without bit 128 the anchors stay 0, so mirrored drawing measures from offsetX and
		// offsetY alone.
		if( (flagWord & 128) != 0 )
		{
			for( int n = 0; n < this.partCount; n++ )
			{
				if( (flagWord & 1024) == 0 )
				{
					this.anchorX[ n ] = (byte) Game.readUnsignedByte( data, offset );
					offset++;
				}
				else
				{
					this.anchorX[ n ] = Game.readShort( data, offset );
					offset += 2;
				}
			}

			for( int n = 0; n < this.partCount; n++ )
			{
				if( (flagWord & 2048) == 0 )
				{
					this.anchorY[ n ] = (byte) Game.readUnsignedByte( data, offset );
					offset++;
				}
				else
				{
					this.anchorY[ n ] = Game.readShort( data, offset );
					offset += 2;
				}
			}
		}

		// offsetX and offsetY are always one signed byte per entry.
		for( int n = 0; n < this.partCount; n++ )
		{
			this.offsetX[ n ] = data[ offset++ ];
		}

		for( int n = 0; n < this.partCount; n++ )
		{
			this.offsetY[ n ] = data[ offset++ ];
		}

		for( int n = 0; n < this.partCount; n++ )
		{
			this.partCounts[ n ] = (short) Game.readUnsignedShort( data, offset );
			offset += 2;
			this.partIds[ n ] = new short[ this.partCounts[ n ] ];

			if( (flagWord & 16384) == 0 )
			{
				this.partOffsetX8[ n ] = new byte[ this.partCounts[ n ] ];
			}
			else
			{
				this.partOffsetX16[ n ] = new short[ this.partCounts[ n ] ];
			}

			if( (flagWord & 32768) == 0 )
			{
				this.partOffsetY8[ n ] = new byte[ this.partCounts[ n ] ];
			}
			else
			{
				this.partOffsetY16[ n ] = new short[ this.partCounts[ n ] ];
			}

			this.partFlags[ n ] = new byte[ this.partCounts[ n ] ];
		}

		// Without bit 64 every part flag stays 0, so every part is drawn as an image region with
		// no flip of its own.
		if( (flagWord & 64) != 0 )
		{
			for( int n = 0; n < this.partCount; n++ )
			{
				for( int sub = 0; sub < this.partCounts[ n ]; sub++ )
				{
					this.partFlags[ n ][ sub ] = data[ offset++ ];
				}
			}
		}

		for( int n = 0; n < this.partCount; n++ )
		{
			for( int sub = 0; sub < this.partCounts[ n ]; sub++ )
			{
				this.partIds[ n ][ sub ] = Game.readShort( data, offset );
				offset += 2;
			}
		}

		for( int n = 0; n < this.partCount; n++ )
		{
			for( int sub = 0; sub < this.partCounts[ n ]; sub++ )
			{
				if( (flagWord & 16384) == 0 )
				{
					this.partOffsetX8[ n ][ sub ] = (byte) Game.readUnsignedByte( data, offset );
					offset++;
				}
				else
				{
					this.partOffsetX16[ n ][ sub ] = Game.readShort( data, offset );
					offset += 2;
				}
			}
		}

		for( int n = 0; n < this.partCount; n++ )
		{
			for( int sub = 0; sub < this.partCounts[ n ]; sub++ )
			{
				if( (flagWord & 32768) == 0 )
				{
					this.partOffsetY8[ n ][ sub ] = (byte) Game.readUnsignedByte( data, offset );
					offset++;
				}
				else
				{
					this.partOffsetY16[ n ][ sub ] = Game.readShort( data, offset );
					offset += 2;
				}
			}
		}

		// Frame section layout: a count byte, one part count per frame, then all frameDX, all
		// regionIndex, the optional region coordinates and the optional flags.
		this.frameCount = Game.readUnsignedByte( data, offset );
		offset++;
		this.frameParts = new short[ this.frameCount ];
		this.frameDX = new short[ this.frameCount ][  ];
		this.regionX = new short[ this.frameCount ][  ];
		this.regionY = new short[ this.frameCount ][  ];
		this.regionIndex = new short[ this.frameCount ][  ];
		this.frameFlags = new byte[ this.frameCount ][  ];

		for( int n = 0; n < this.frameCount; n++ )
		{
			this.frameParts[ n ] = Game.readUnsignedByte( data, offset );
			offset++;
			this.regionX[ n ] = new short[ this.frameParts[ n ] ];
			this.regionY[ n ] = new short[ this.frameParts[ n ] ];
			this.regionIndex[ n ] = new short[ this.frameParts[ n ] ];
			this.frameFlags[ n ] = new byte[ this.frameParts[ n ] ];
			this.frameDX[ n ] = new short[ this.frameParts[ n ] ];
		}

		for( int n = 0; n < this.frameCount; n++ )
		{
			for( int sub = 0; sub < this.frameParts[ n ]; sub++ )
			{
				if( (flagWord & 8) == 0 )
				{
					this.frameDX[ n ][ sub ] = Game.readUnsignedByte( data, offset );
					offset++;
				}
				else
				{
					this.frameDX[ n ][ sub ] = Game.readShort( data, offset );
					offset += 2;
				}
			}
		}

		for( int n = 0; n < this.frameCount; n++ )
		{
			for( int sub = 0; sub < this.frameParts[ n ]; sub++ )
			{
				this.regionIndex[ n ][ sub ] = Game.readUnsignedByte( data, offset );
				offset++;
				// A stored 255 is read as region index 0.
				if( this.regionIndex[ n ][ sub ] == 255 )
				{
					this.regionIndex[ n ][ sub ] = 0;
				}
			}
		}

		// One-byte region coordinates are taken straight from data, so they are signed.
		if( (flagWord & 32) != 0 )
		{
			for( int n = 0; n < this.frameCount; n++ )
			{
				for( int sub = 0; sub < this.frameParts[ n ]; sub++ )
				{
					if( (flagWord & 4096) == 0 )
					{
						this.regionX[ n ][ sub ] = (short) data[ offset++ ];
					}
					else
					{
						this.regionX[ n ][ sub ] = Game.readShort( data, offset );
						offset += 2;
					}
				}
			}

			for( int n = 0; n < this.frameCount; n++ )
			{
				for( int sub = 0; sub < this.frameParts[ n ]; sub++ )
				{
					if( (flagWord & 8192) == 0 )
					{
						this.regionY[ n ][ sub ] = (short) data[ offset++ ];
					}
					else
					{
						this.regionY[ n ][ sub ] = Game.readShort( data, offset );
						offset += 2;
					}
				}
			}
		}
		if( (flagWord & 64) != 0 )
		{
			for( int n = 0; n < this.frameCount; n++ )
			{
				for( int sub = 0; sub < this.frameParts[ n ]; sub++ )
				{
					if( (flagWord & 64) != 0 )
					{
						this.frameFlags[ n ][ sub ] = data[ offset++ ];
					}
				}
			}
		}

		// tableRows is a signed byte; the table gets tableRows + 1 rows, with row 0 the identity,
		// so for 2 rows and 3 regions row 0 is {0,1,2} and rows 1 and 2 come from data.
		this.tableRows = (short) data[ offset++ ];
		this.frameTable = new short[ this.tableRows + 1 ][ this.spriteCount ];

		for( int n = 0; n < this.spriteCount; n++ )
		{
			this.frameTable[ 0 ][ n ] = (short) n;
		}

		for( int n = 1; n <= this.tableRows; n++ )
		{
			for( int sub = 0; sub < this.spriteCount; sub++ )
			{
				if( (flagWord & 4) == 0 )
				{
					this.frameTable[ n ][ sub ] = Game.readUnsignedByte( data, offset );
					offset++;
				}
				else
				{
					this.frameTable[ n ][ sub ] = Game.readShort( data, offset );
					offset += 2;
				}
			}
		}
	}

	final void draw( Graphics graphics, int index, int x, int y, int drawFlags )
	{
		drawSprite( graphics, index, x, y, drawFlags );
	}

	final void drawSprite( Graphics graphics, int index, int x, int y, int drawFlags )
	{
		int baseX;

		// Bit 1 reflects every part about x: with x 100, offsetX 5 and anchorX 40, a part at
		// offset 10 and width 8 spans 105 to 113 unmirrored, but 87 to 95 mirrored (base 65, plus
		// 40, minus 10, minus 8).
		if( (drawFlags & 1) == 0 )
		{
			baseX = x - this.offsetX[ index ];
		}
		else
		{
			baseX = x - this.anchorX[ index ] + this.offsetX[ index ];
		}

		int baseY;

		if( (drawFlags & 2) == 0 )
		{
			baseY = y - this.offsetY[ index ];
		}
		else
		{
			baseY = y - this.anchorY[ index ] + this.offsetY[ index ];
		}

		byte[] partFlagRow = this.partFlags[ index ];
		short[] partIdRow = this.partIds[ index ];

		// Parts are drawn from last to first, so part 0 ends up on top.
		for( int p = this.partCounts[ index ] - 1; p >= 0; p-- )
		{
			short partId = partIdRow[ p ];
			int partX;

			if( (drawFlags & 1) == 0 )
			{
				partX = baseX + getOffsetX( index, p );
			}
			else
			{
				partX = baseX + this.anchorX[ index ] - getOffsetX( index, p );

				// Image parts subtract their width so their reflected right edge lands in place;
				// sub-sprite parts skip this and pass the combined flags on to their own draw.
				if( (partFlagRow[ p ] & 4) == 0 )
				{
					partX -= this.widths[ partId ];
				}
			}

			int partY;

			if( (drawFlags & 2) == 0 )
			{
				partY = baseY + getOffsetY( index, p );
			}
			else
			{
				partY = baseY + this.anchorY[ index ] - getOffsetY( index, p );

				if( (partFlagRow[ p ] & 4) == 0 )
				{
					partY -= this.heights[ partId ];
				}
			}

			// Bit 4 clear: the part is an image region; set: the part refers to another sprite
			if( (partFlagRow[ p ] & 4) == 0 )
			{
				// When bit 8 is set in the combined flags, mirrored image parts are shifted
				// further by the difference between the region's height and width.
				if( ((drawFlags & 1) != 0) && (((drawFlags ^ partFlagRow[ p ]) & 8) != 0) )
				{
					partX -= this.heights[ partId ] - this.widths[ partId ];
				}
				if( ((drawFlags & 2) != 0) && (((drawFlags ^ partFlagRow[ p ]) & 8) != 0) )
				{
					partY -= this.widths[ partId ] - this.heights[ partId ];
				}
				int mergedFlags = drawFlags ^ partFlagRow[ p ];
				int ty = partY;
				int tx = partX;
				short id = partId;
				Graphics gfx1 = graphics;
				SpriteSet sd = this;
				// The region is looked up through frameTable row 0, which is the identity, so
				// frameIdx equals id.
				short frameIdx = sd.frameTable[ 0 ][ id ];
				short srcX = sd.posX[ frameIdx ];
				short srcY = sd.posY[ frameIdx ];
				short srcW = sd.widths[ frameIdx ];
				short srcH = sd.heights[ frameIdx ];
				byte bits = 0;

				if( (mergedFlags & 1) != 0 )
				{
					bits = (byte) 1;
				}
				if( (mergedFlags & 2) != 0 )
				{
					bits |= 2;
				}
				if( (mergedFlags & 8) != 0 )
				{
					bits |= 8;
				}

				// The sheet frame is selected before each blit; FrameSet caches built images, so
				// repeated selection only updates frameIndex.
				sd.sheet.selectFrame( sd.imageIndex );
				FrameSet sheet = sd.sheet;
				int ty1 = ty;
				int tx1 = tx;
				byte bits1 = bits;
				int h = srcH;
				int w = srcW;
				short y0 = srcY;
				short x0 = srcX;
				Graphics gfx2 = gfx1;
				FrameSet fs = sheet;
				// A region wholly outside the sheet image is skipped; otherwise it is clipped to
				// the image, so x0 -3 with w 10 becomes x0 0 with w 7, while the target position
				// stays unchanged.
				if( (((x0 < fs.width) && (y0 < fs.height)) && ((x0 + w) > 0)) && ((y0 + h) > 0) )
				{
					if( x0 < 0 )
					{
						w += x0;
						x0 = 0;
					}
					if( y0 < 0 )
					{
						h += y0;
						y0 = 0;
					}
					if( (x0 + w) >= fs.width )
					{
						w = fs.width - x0;
					}
					if( (y0 + h) >= fs.height )
					{
						h = fs.height - y0;
					}
					if( fs.format == 32 )
					{
						int ty2 = ty1;
						int tx2 = tx1;
						byte bits2 = bits1;
						int h2 = h;
						int w2 = w;
						short y1 = y0;
						short x1 = x0;
						Graphics gfx3 = gfx2;
						FrameSet fs1 = fs;
						// The flip bits map to Sprite transforms: horizontal gives TRANS_MIRROR
						// (2), vertical gives TRANS_MIRROR_ROT180 (1), and both together give
						// TRANS_ROT180 (3); anchor 0 means top-left.
						int transform = 0;
						if( (bits2 & 1) != 0 )
						{
							transform = 2;
						}
						if( (bits2 & 2) != 0 )
						{
							transform |= 1;
						}
						gfx3.drawRegion( fs1.frames[ fs1.frameIndex ], x1, y1, w2, h2, transform, tx2, ty2, 0 );
					}
					else
					{
						// Other formats clip to the target rectangle and draw the whole image
						// shifted so the region lands at tx1, ty1; parts with the horizontal bit
						// set are not drawn in this branch, and the clip stays set afterwards.
						gfx2.setClip( tx1, ty1, w, h );
						if( (bits1 & 1) == 0 )
						{
							gfx2.drawImage( fs.frames[ fs.frameIndex ], tx1 - x0, ty1 - y0, 0 );
						}
					}
				}
			}
			else
			{
				// XOR-ing the flags means a part mirrored inside a mirrored entry is drawn
				// unmirrored.
				draw( graphics, partId, partX, partY, drawFlags ^ partFlagRow[ p ] );
			}
		}
	}

		/**
		 * Reads a part's x offset from whichever table load filled, as chosen by bit 16384.
		 */
		private int getOffsetX( int index, int part )
	{
		if( (this.flags & 16384) == 0 )
		{
			return this.partOffsetX8[ index ][ part ];
		}

		return this.partOffsetX16[ index ][ part ];
	}

	private int getOffsetY( int index, int part )
	{
		if( (this.flags & 32768) == 0 )
		{
			return this.partOffsetY8[ index ][ part ];
		}

		return this.partOffsetY16[ index ][ part ];
	}
}
