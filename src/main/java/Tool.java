/*
 * Base input tool whose press, drag, release and paint do nothing; subclasses override them and
 * share owner, mask, state and the start cell, with state 0 meaning idle.
 */
import javax.microedition.lcdui.Graphics;

class Tool
{

	public Board owner;

	protected int mask;

	protected int state;

	protected int startY;

	protected int startX;

	public Tool()
	{
		state = 0;
	}

	public void press( int x, int y )
	{
	}

	public void drag( int x, int y )
	{
	}

	public void release()
	{
	}

	public void paint( Graphics graphics )
	{
	}
}
