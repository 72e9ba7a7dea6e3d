/**
 * Starts Game.mainRunnable on a new thread on each run call.
 */
final class Launcher implements Runnable
{

	public static Launcher instance = new Launcher();

	public final void run()
	{
		new Thread( Game.mainRunnable ).start();
	}
}
