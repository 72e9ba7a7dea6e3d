/*
 * Holds one or more frames of an image decoded from a byte buffer and draws the current one. load
 * parses either format 32, a palette per frame plus one shared grid of 8-bit indices, or format 0,
 * an embedded image whose alphaStride bytes starting at 33 differ per frame. selectFrame builds
 * each frame's Image on first use and caches it in frames. drawFrame paints frames[frameIndex],
 * which starts at -1, so a frame must be selected first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FrameSet
{
	Image[] frames;
	private int frameCount;
	private int paletteSize;
	int width;
	int height;
	private byte[][] alphaRows;
	private byte[] rawData;
	int frameIndex = -1;
	private int dataLength;
	private int alphaStride;
	byte format;
	private int[][] palettes;

	final void load( byte[] data, int offset, boolean keepAlpha )
	{
		// The low nibble of the first byte is the frame count, with 0 meaning 16; bits 0x30 give
		// the format.
		this.frameCount = (byte) (data[ 0 ] & 0xF);
		if( this.frameCount == 0 )
		{
			this.frameCount = 16;
		}
		this.format = (byte) (data[ 0 ] & 0x30);

		// Format 32: one ARGB palette per frame, followed by 8-bit pixel indices
		if( this.format == 32 )
		{
			int pos = 1;
			byte[] src = data;
			FrameSet fs = this;
			fs.paletteSize = src[ pos++ ] & 0xFF;

			if( fs.paletteSize == 0 )
			{
				fs.paletteSize = 256;
			}

			fs.palettes = new int[ fs.frameCount ][ fs.paletteSize ];
			for( int paletteIndex = 0; paletteIndex < fs.frameCount; paletteIndex++ )
			{
				for( int colorIndex = 0; colorIndex < fs.paletteSize; colorIndex++ )
				{
					// Colours are little-endian, so bytes 11 22 33 FF give 0xFF332211.
					fs.palettes[ paletteIndex ][ colorIndex ] = src[ pos++ ] & 0xFF | (src[ pos++ ] & 0xFF) << 8
	|	(src[ pos++ ] & 0xFF) << 16 | (src[ pos++ ] & 0xFF) << 24;
				}
			}
			// Dimensions here are little-endian 16-bit, while format 0 reads them big-endian from
			// the embedded data.
			fs.width = src[ pos++ ] & 0xFF | (src[ pos++ ] & 0xFF) << 8;
			fs.height = src[ pos++ ] & 0xFF | (src[ pos++ ] & 0xFF) << 8;

			int pixelCount = fs.width * fs.height;
			fs.rawData = new byte[ pixelCount ];
			for( int p = 0; p < pixelCount; p++ )
			{
				fs.rawData[ p ] = src[ pos++ ];
			}
		}

		this.frames = new Image[ this.frameCount ];

		// Format 0: embedded image data; further frames replace the bytes starting at offset 33
		if( this.format == 0 )
		{
			// Format 0 header fields come from data[1..6] whatever offset is; the embedded bytes
			// start at offset + 7, and the extra frames' bytes follow right after them.
			this.dataLength = data[ 1 ] & 0xFF | (data[ 2 ] & 0xFF) << 8 | (data[ 3 ] & 0xFF) << 16 |
			(data[ 4 ] & 0xFF) << 24;
			this.alphaStride = data[ 5 ] & 0xFF | (data[ 6 ] & 0xFF) << 8;
			offset += 7;
			this.rawData = new byte[ this.dataLength ];
			for( int n = 0; n < this.dataLength; n++ )
			{
				this.rawData[ n ] = data[ offset++ ];
			}

			this.width = (this.rawData[ 18 ] & 0xFF) << 8 | this.rawData[ 19 ] & 0xFF;
			this.height = (this.rawData[ 22 ] & 0xFF) << 8 | this.rawData[ 23 ] & 0xFF;

			if( this.frameCount > 1 )
			{
				this.alphaRows = new byte[ this.frameCount ][ this.alphaStride ];
				for( int n = 0; n < this.alphaStride; n++ )
				{
					this.alphaRows[ 0 ][ n ] = this.rawData[ n + 33 ];
				}

				for( int frame = 1; frame < this.frameCount; frame++ )
				{
					for( int col = 0; col < this.alphaStride; col++ )
					{
						this.alphaRows[ frame ][ col ] = data[ offset++ ];
					}
				}
			}
			else if( keepAlpha )
			{
				this.alphaRows = new byte[ 1 ][ this.alphaStride ];
				for( int n = 0; n < this.alphaStride; n++ )
				{
					this.alphaRows[ 0 ][ n ] = this.rawData[ n + 33 ];
				}
			}
		}

		// A single frame is built at once and its raw bytes are dropped; palettes and alphaRows
		// survive only with keepAlpha.
		if( this.frameCount == 1 )
		{
			selectFrame( 0 );

			FrameSet fs = this;
			if( !keepAlpha )
			{
				fs.palettes = null;
				fs.alphaRows = null;
			}

			fs.rawData = null;
			System.gc();
		}
	}

	final void selectFrame( int index )
	{
		if( index >= this.frameCount )
		{
			return;
		}

		if( this.frames[ index ] == null
	&& index < this.frameCount )
		{
			if( this.format == 32 )
			{
				if( this.frames[ index ] == null )
				{
					FrameSet fs1 = this;
					int[] pixels;
					int count;
					pixels = new int[ count = this.width * fs1.height ];

					for( int p = 0; p < count; p++ )
					{
						pixels[ p ] = fs1.palettes[ index ][ fs1.rawData[ p ] & 255 ];
					}

					fs1.frames[ index ] = Image.createRGBImage( pixels, this.width, this.height, true );
					System.gc();
				}
			}
			else
			{
				if( this.frameCount > 1 )
				{
					// Each multi-frame format 0 image is decoded from the shared rawData after
					// that frame's bytes are copied in, so the order in which frames are selected
					// does not change the result.
					for( int k = 0; k < this.alphaStride; k++ )
					{
						this.rawData[ k + 33 ] = this.alphaRows[ index ][ k ];
					}
				}

				this.frames[ index ] = Image.createImage( this.rawData, 0, this.dataLength );
			}
		}
		this.frameIndex = index;
	}

	final void drawFrame( Graphics graphics, int x, int y, int anchor )
	{
		graphics.drawImage( this.frames[ this.frameIndex ], x, y, anchor );
	}
}
