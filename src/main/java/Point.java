/**
 * Holds a pair of integer x and y offsets.
 */
public final class Point
{
	int offsetX;
	int offsetY;
}
