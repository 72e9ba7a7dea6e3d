/*
 * Ties the MIDlet lifecycle to Game: the first startApp creates the Game, shows it and calls run
 * on the calling thread, and later calls only show it again. pauseApp pauses unless Game.pauseLock
 * is positive, and destroyApp calls Game.exitGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class doodlefit extends MIDlet
{

	private static Game game;
	private static Display display;

	public final void startApp()
	{
		if( game == null )
		{
			display = Display.getDisplay( this );
			game = new Game( this, display );
			display.setCurrent( game );
			game.run();

			return;
		}

		display = Display.getDisplay( this );
		display.setCurrent( game );
	}

	public final void pauseApp()
	{
		if( (Game.pauseLock <= 0) && (game != null) )
   	{
      Game.pauseGame();
		}
	}

	public final void destroyApp( boolean z )
	{
		if( game != null )
		{
			Game.exitGame();
		}
	}
}
