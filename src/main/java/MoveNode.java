/**
 * Singly linked node pairing a Piece2 with the following node.
 */
public final class MoveNode
{

	Piece2 item;
	MoveNode next;
}
