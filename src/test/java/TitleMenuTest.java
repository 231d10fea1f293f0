/*
 * Drives the title menu in name order on one canvas. The first test answers the music prompt with
 * music off, and each later test returns to the title through GameDriver.startAtTitle before it
 * picks slots. The slots run from 0 to 5 and wrap at both ends; the slots picked across these
 * tests are new game, continue, help, about, sound and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The music prompt answered with music off, then the title menu and its slots. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	@Test
	public void a_rightSoftTurnsMusicOffAndLoadsTitle() throws Exception {
		GameCanvas game = GameDriver.start();
		GameDriver.waitScreen(9);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertFalse(game.soundEnabled);
		// Icon 5 on slot 4 marks music as off.
		assertEquals(5, game.menuIcons[4]);
		GameDriver.waitScreen(2);
		GameDriver.paint();
	}

	@Test
	public void b_anyKeyWakesAndLeftRightCycleSixSlots() throws Exception {
		GameCanvas game = GameDriver.startAtTitle();
		assertFalse(game.menuActive);
		// 48 is the MIDP code of the 0 key; any key wakes the menu.
		GameDriver.press(48);
		assertTrue(game.menuActive);
		assertEquals(0, game.menuCursor);
		GameDriver.paint();
		// Left from slot 0 wraps round to slot 5, which shows icon 6.
		GameDriver.press(GameDriver.LEFT);
		assertEquals(5, game.menuIndex);
		assertEquals(6, game.menuCursor);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, game.menuIndex);
		// Without a save, continue shows icon 8, which picks nothing.
		assertEquals(8, game.menuCursor);
		// FIRE on continue without a save leaves the title open.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitTicks(3);
		assertEquals(2, GameDriver.screen());
		GameDriver.press(GameDriver.RIGHT);
		// Left soft also picks a slot, here help.
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitScreen(3);
	}

	@Test
	public void c_helpAndAboutGoBackWithRightSoft() throws Exception {
		GameCanvas game = GameDriver.startAtTitle();
		GameDriver.pickSlot(2);
		GameDriver.waitScreen(3);
		GameDriver.waitFor("the help text", () -> game.helpLines != null);
		GameDriver.paint();
		// One page only, so left soft turns no page.
		assertEquals(game.helpLines.length > game.linesPerPage, game.helpHasNext);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(0, game.helpPage);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.pickSlot(3);
		GameDriver.waitScreen(4);
		GameDriver.waitFor("the about text", () -> game.aboutLines != null);
		GameDriver.paint();
		assertEquals(4, game.aboutLines.length);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitScreen(2);
	}

	@Test
	public void d_soundSlotStartsAndStopsTheMusic() throws Exception {
		GameCanvas game = GameDriver.startAtTitle();
		GameDriver.pickSlot(4);
		assertTrue(game.soundEnabled);
		assertEquals(4, game.menuIcons[4]);
		// The player is made a tick or two after the slot is picked, so the test waits before
		// reading it.
		GameDriver.waitTicks(2);
		assertNotNull(GameDriver.get("musicPlayer"));
		GameDriver.press(GameDriver.FIRE);
		assertFalse(game.soundEnabled);
		assertEquals(5, game.menuIcons[4]);
		GameDriver.waitTicks(2);
		assertNull(GameDriver.get("musicPlayer"));
	}

	@Test
	public void e_exitDestroysTheMidlet() throws Exception {
		GameDriver.startAtTitle();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		GameDriver.pickSlot(5);
		// Exiting destroys the MIDlet, so the emulator's current MIDlet changes.
		GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
