import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theMidletOpensTheFirstLevelAndKeepsTicking() throws Exception
	{
		Phone.start();
		assertEquals( 0, Game.titleOffset );
		int time = Game.animTime;
		Phone.tick();
		assertTrue( Game.animTime > time );
		// The outline's top left corner is drawn on the screen the canvas paints.
		assertEquals( 0x303030, Phone.pixel( Game.screen.originX, Game.screen.originY ) );
	}

	@Test
	public void buildEdgesGivesTheLevelsOutline() throws Exception
	{
		Phone.start();
		// Level 0 is an open 4x2 box at cell 6, 5.
		String outline = "";
		for( Edge edge = new LevelScreen( (byte) 0 ).buildEdges( 0 ); edge != null; edge = edge.next )
		{
			// Every edge adds a trailing space, which the expected string keeps.
			outline += (edge.horizontal ? "h" : "v") + edge.x + "," + edge.y + "," + edge.length + " ";
		}
		// Bottom y is 5 + 2 = 7, right x is 6 + 4 = 10; the order of the list is checked too.
		assertEquals( "h6,7,4 h6,5,4 v10,5,2 v6,5,2 ", outline );
		assertEquals( 2, LevelScreen.solutionCount( 0 ) );
		int[] solutions = LevelScreen.readSolutions( 0 );
		assertEquals( 3, solutions[ 1 ] );
		// The first piece of the first solution: an O at cell 6, 5.
		assertEquals( 6 + 5 * 12, solutions[ 2 ] );
	}
}
