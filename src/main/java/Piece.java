/**
 * Linked node carrying a position, size and visibility flag, chained through next.
 */
public final class Piece
{

	public short posX;
	public short posY;
	public boolean visible;
	public short size;
	public Piece next;
}
