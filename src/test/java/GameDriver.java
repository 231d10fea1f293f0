import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet iApp once per test JVM under MicroEmulator's Headless and drives its canvas
 * with key presses.
 */
public class GameDriver {
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static GameCanvas game;

	public static synchronized GameCanvas start() throws Exception {
		if (game == null) {
			Thread emulator = new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "--rms", "memory", "iApp"});
				}
			});
			emulator.setDaemon(true);
			emulator.start();
			waitFor("the MIDlet to start", new Callable<Boolean>() {
				public Boolean call() {
					return iApp.gameCanvas != null;
				}
			});
			game = iApp.gameCanvas;
		}
		return game;
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	public static int field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(game);
	}

	public static void waitScreen(final int screen) throws Exception {
		waitFor("screen " + screen, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return field("screenId") == screen;
			}
		});
	}

	public static void waitSub(final int sub) throws Exception {
		waitFor("game screen " + sub, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return field("screenId") == 8 && field("subScreenId") == sub;
			}
		});
	}

	/** Holds a key for the given number of game ticks. */
	public static void hold(int key, int ticks) throws Exception {
		waitFor("keys to be accepted", new Callable<Boolean>() {
			public Boolean call() {
				return !game.busy;
			}
		});
		int start = GameCanvas.frameTick;
		game.keyPressed(key);
		Thread.sleep(ticks * 50L + 20);
		game.keyReleased(key);
	}

	public static void press(int key) throws Exception {
		hold(key, 2);
	}

	/** Paints the current screen once, so that a missing resource throws. */
	public static void paint() {
		game.paint(Image.createImage(240, 320).getGraphics());
	}
}
