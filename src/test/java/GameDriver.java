import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet iApp under MicroEmulator's Headless, once per test JVM (each test class gets its
 * own JVM), and drives its canvas with key presses.
 */
public class GameDriver {
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int FIRE = 53;
	public static final int UP = 50;
	public static final int DOWN = 56;
	public static final int LEFT = 52;
	public static final int RIGHT = 54;
	public static GameCanvas game;

	/** Starts the MIDlet and waits for the music prompt. */
	public static synchronized GameCanvas start() throws Exception {
		if (game == null) {
			Thread emulator = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "--rms", "memory", "iApp"}));
			emulator.setDaemon(true);
			emulator.start();
			waitFor("the MIDlet to start", () -> iApp.gameCanvas != null);
			game = iApp.gameCanvas;
		}
		return game;
	}

	/** Starts the MIDlet, answers the music prompt with music off and goes to the title. */
	public static GameCanvas startAtTitle() throws Exception {
		start();
		if (screen() == 0 || screen() == 9) {
			waitScreen(9);
			press(RIGHT_SOFT);
		}
		toTitle();
		return game;
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	public static Object get(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	public static int screen() throws Exception {
		return ((Integer) get("screenId")).intValue();
	}

	public static int sub() throws Exception {
		return ((Integer) get("subScreenId")).intValue();
	}

	public static void waitScreen(final int screen) throws Exception {
		waitFor("screen " + screen, () -> screen() == screen);
	}

	public static void waitSub(final int sub) throws Exception {
		waitFor("game screen " + sub, () -> screen() == 8 && sub() == sub);
	}

	public static void waitTicks(int ticks) throws Exception {
		int start = GameCanvas.frameTick;
		// frameTick starts again from 0 when a screen changes or it passes 500.
		waitFor(ticks + " ticks", () -> GameCanvas.frameTick >= start + ticks || GameCanvas.frameTick < start);
	}

	/** Holds a key down for the given number of game ticks. */
	public static void hold(int key, int ticks) throws Exception {
		waitFor("keys to be accepted", () -> !game.busy);
		game.keyPressed(key);
		waitTicks(ticks);
		game.keyReleased(key);
	}

	/** Holds a key down until the condition holds. */
	public static void holdUntil(int key, Callable<Boolean> condition) throws Exception {
		game.keyPressed(key);
		waitFor("a held key to take effect", condition);
		game.keyReleased(key);
	}

	public static void press(int key) throws Exception {
		hold(key, 2);
	}

	/** Paints the current screen once, so that a missing resource throws. */
	public static void paint() {
		game.paint(Image.createImage(240, 320).getGraphics());
	}

	/** Picks a title menu slot, counting right from slot 0. */
	public static void pickSlot(int slot) throws Exception {
		waitScreen(2);
		if (!game.menuActive) {
			press(FIRE);
		}
		while (game.menuIndex != slot) {
			press(RIGHT);
		}
		press(FIRE);
	}

	/** Waits until the panel text, which setScreen wraps after it sets the id, begins as the given text does. */
	public static void waitLines(String text) throws Exception {
		waitFor("the panel text", () -> {
			String[] lines = game.dialogLines;
			return lines != null && lines[0].startsWith(text.substring(0, 4));
		});
	}

	/** Opens the system menu and picks save, which asks whether to save with the given prompt. */
	public static void openSavePanel(int prompt) throws Exception {
		press(RIGHT_SOFT);
		waitSub(16);
		press(DOWN);
		press(DOWN);
		press(LEFT_SOFT);
		waitSub(20);
		waitLines(GameDialogueStrings.storagePrompts[prompt]);
	}

	/** Reads record 1 of "ssz", where the game saves. */
	public static DataInputStream savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("ssz", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(record));
	}

	/** Writes record 1 of "ssz" as the game saves it, then continues from the title. */
	public static void continueAt(int stage, boolean gun, boolean key, boolean bossDefeated) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(false);
		out.writeInt(3);
		out.write(new byte[] {1, 1, 1});
		out.writeBoolean(key);
		out.writeBoolean(gun);
		out.writeInt(stage);
		out.writeBoolean(bossDefeated);
		out.writeInt(500);
		out.writeInt(0);
		out.writeInt(500);
		RecordStore store = RecordStore.openRecordStore("ssz", true);
		byte[] record = bytes.toByteArray();
		if (store.getNumRecords() > 0) {
			store.setRecord(1, record, 0, record.length);
		} else {
			store.addRecord(record, 0, record.length);
		}
		store.closeRecordStore();
		// The title looks for a save when it loads, so it is loaded anew through help.
		toTitle();
		pickSlot(2);
		waitScreen(3);
		toTitle();
		pickSlot(1);
		waitSub(11);
	}

	/** Goes back to the title, which loads it anew, from the game, help or about. */
	public static void toTitle() throws Exception {
		if (screen() == 8) {
			for (int i = 0; i < 10 && sub() != 11 && sub() != 21; i++) {
				press(sub() == 10 ? FIRE : RIGHT_SOFT);
			}
			if (sub() == 21) {
				waitFor("the popup to settle", () -> game.softLeftKeyImage != null);
				press(LEFT_SOFT);
			} else {
				press(RIGHT_SOFT);
				waitSub(16);
				press(UP);
				press(LEFT_SOFT);
			}
		} else if (screen() == 3 || screen() == 4) {
			press(RIGHT_SOFT);
		}
		waitScreen(2);
	}
}
