/**
 * Singly linked list cell holding a Point; next is null at the tail.
 */
public final class PointLink
{
	Point point;
	PointLink next;
}
