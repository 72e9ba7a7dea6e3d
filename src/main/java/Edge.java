/**
 * Singly linked list cell holding one outline segment of a level, in screen cells; next is null
 * at the tail.
 */
public final class Edge
{
	short x;
	short y;
	short length;
	/**
	 * Set when the segment runs along a row, clear when it runs down a column.
	 */
	boolean horizontal;
	Edge next;
}
