/*
 * Follows a fresh MIDlet, in name order on one canvas, from the two logos on screen 0 to the music
 * prompt (screen 9). The prompt is answered with left soft, which turns music on and loads the
 * title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start of a fresh MIDlet: the logos, then the music prompt answered with music on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void a_logosThenMusicPrompt() throws Exception {
		GameCanvas game = GameDriver.start();
		GameDriver.paint();
		Image first = game.titleImage;
		assertNotNull("/l0.png", first);
		// Also stops waiting if screen 0 ends, so a skipped second logo fails the next assert
		// instead of timing out.
		GameDriver.waitFor("the second logo", () -> game.titleImage != first || GameDriver.screen() != 0);
		assertEquals(0, GameDriver.screen());
		assertNotNull("/l1.png", game.titleImage);
		GameDriver.paint();
		GameDriver.waitScreen(9);
		GameDriver.paint();
	}

	@Test
	public void b_leftSoftTurnsMusicOnAndLoadsTitle() throws Exception {
		GameCanvas game = GameDriver.start();
		GameDriver.waitScreen(9);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(game.soundEnabled);
		// Title slot 4 shows icon 4 while music is on.
		assertEquals(4, game.menuIcons[4]);
		GameDriver.waitScreen(2);
		assertEquals(10, game.loadProgress);
		GameDriver.paint();
		assertSame(game, iApp.display.getCurrent());
	}
}
