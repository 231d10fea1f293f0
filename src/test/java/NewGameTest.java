/*
 * Plays one new game through in order: JUnit runs the methods by name, a to g, and each picks up
 * the canvas, screen and stage that the one before left, through the static canvas that GameDriver
 * keeps for the JVM. The first test starts the MIDlet and walks from the title through the story
 * into stage 1. The later ones save and continue, finish the tutorial, walk, and open the task,
 * system and help panels, and most of them end back in play (game screen 11). Painting after each
 * step makes a missing image or resource throw inside the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: the story, stage 1 with its tutorial, and the panels opened in game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
	/**
	 * MIDP key codes of the * and # keys; * switches the weapon mode and # opens the task panel.
	 */
	static final int STAR = 42;
	static final int POUND = 35;

	@Test
	public void a_storyScrollsThenStageOneStartsTheTutorial() throws Exception {
		GameCanvas game = GameDriver.startAtTitle();
		GameDriver.pickSlot(0);
		GameDriver.waitScreen(6);
		GameDriver.paint();
		// Paints once in each story phase, so the frames of every phase get drawn.
		GameDriver.waitFor("the story frames", () -> game.storyPhase == 1);
		GameDriver.paint();
		GameDriver.waitFor("the last story frame", () -> game.storyPhase == 2);
		GameDriver.paint();
		GameDriver.waitSub(11);
		GameDriver.paint();
		assertEquals(1, game.stageId);
		assertTrue(game.inTutorial);
		// posX is in pixels; posY is cell row 28 times 16, which is 448.
		assertEquals(33, game.player.posX);
		assertEquals(28 * 16, game.player.posY);
	}

	@Test
	public void b_saveWritesRecordOneAndContinueRestartsTheTutorial() throws Exception {
		GameCanvas game = GameDriver.game;
		// Relies on test a having left the game in play on stage 1.
		GameDriver.waitSub(11);
		// A marked energy of 300, so that the continue below can prove the energy comes back from
		// the record.
		game.player.energy = 300;
		GameDriver.openSavePanel(0);
		GameDriver.paint();
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitSub(18);
		GameDriver.waitFor("the saved panel", () -> "\u4fdd\u5b58\u5b8c\u6bd5\uff01".equals(game.dialogTitle));
		GameDriver.paint();
		// The record starts as GameDriver.continueAt writes it: the tutorial flag, an int 3, three
		// bytes, key, gun and stage, followed by more fields that are not checked here.
		DataInputStream in = GameDriver.savedRecord();
		assertTrue("in the tutorial", in.readBoolean());
		assertEquals(3, in.readInt());
		// Only the first of the three bytes is checked; here it is 0, where continueAt writes 1.
		assertEquals(0, in.readByte());
		in.readByte();
		in.readByte();
		assertFalse("key", in.readBoolean());
		assertTrue("gun", in.readBoolean());
		assertEquals(1, in.readInt());

		GameDriver.toTitle();
		assertTrue(game.hasSave);
		// Changes the tutorial state after saving, so the continue must restore it from the record
		// rather than keep it in memory.
		game.inTutorial = false;
		game.tutorialFlags[0] = 1;
		GameDriver.pickSlot(1);
		GameDriver.waitSub(11);
		assertEquals(1, game.stageId);
		assertTrue(game.inTutorial);
		assertEquals(0, game.tutorialFlags[0]);
		// 300 is the energy set before the save, so it was read back from the record.
		assertEquals(300, game.player.energy);
		assertEquals(28 * 16, game.player.posY);
	}

	@Test
	public void c_tutorialHintsDialoguesAndTargetDummy() throws Exception {
		GameCanvas game = GameDriver.game;
		GameDriver.waitSub(11);
		// Gives the tutorial two ticks to hand out the gun while the player stands at the start,
		// below row 23.
		GameDriver.waitTicks(2);
		assertTrue("the tutorial hands out the gun below row 23", game.hasGun);
		GameDriver.press(STAR);
		assertEquals(2, game.weaponMode);

		// Walking up past row 23 (368 px) opens a dialogue (sub 10); the key is released only
		// after the dialogue opens.
		game.keyPressed(GameDriver.UP);
		GameDriver.waitSub(10);
		game.keyReleased(GameDriver.UP);
		assertEquals("\u4f5c\u8005:", game.speakerName);
		assertTrue(game.player.posY < 23 * 16);
		GameDriver.paint();
		// Each FIRE moves the dialogue on until it closes back to play.
		while (GameDriver.sub() == 10) {
			GameDriver.press(GameDriver.FIRE);
		}

		// The dummy is the actor of variant 10; if several match, the last one in the array wins.
		Actor dummy = null;
		for (Actor a : game.actors) {
			if (a != null && a.variant == 10) {
				dummy = a;
			}
		}
		final Actor target = dummy;
		// Walks up until level with the dummy or just past it, then turns right so the dummy lies
		// in front and can be targeted.
		GameDriver.holdUntil(GameDriver.UP, () -> game.player.posY <= target.posY);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.waitFor("the dummy to be targeted", () -> target.isTargeted);
		GameDriver.paint();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the dummy to fall", () -> !target.isVisible);
		GameDriver.paint();

		// Walking on ends the tutorial; the end shows as weaponMode going back to 0, and a
		// dialogue from dialogueLines[3] opens.
		game.keyPressed(GameDriver.UP);
		GameDriver.waitFor("the tutorial to end", () -> game.weaponMode == 0);
		game.keyReleased(GameDriver.UP);
		assertEquals(10, GameDriver.sub());
		// Only the first four characters are compared, as GameDriver.waitLines also does.
		assertEquals(GameDialogueStrings.dialogueLines[3][1].substring(0, 4), game.textLines[0].substring(0, 4));
		assertFalse(game.inTutorial);
		assertFalse(game.hasGun);
		while (GameDriver.sub() == 10) {
			GameDriver.press(GameDriver.FIRE);
		}
		// With the gun taken away, * raises the no-gun notice.
		GameDriver.press(STAR);
		assertTrue("no gun", game.showNoGun);
		GameDriver.paint();
	}

	@Test
	public void d_walkingScrollsAndStopsAtTopEdgeAndActors() throws Exception {
		GameCanvas game = GameDriver.game;
		GameDriver.waitSub(11);
		int cameraY = game.cameraY;
		// 120 ticks are enough to reach the top; the player stops at 34 px, and the camera has
		// scrolled on the way.
		GameDriver.hold(GameDriver.UP, 120);
		assertEquals("the top 30 px stay out of reach", 34, game.player.posY);
		assertNotEquals(cameraY, game.cameraY);
		GameDriver.paint();
		// Walking left along the top stops the player at x 24.
		GameDriver.hold(GameDriver.LEFT, 20);
		assertEquals("the blocked ring stops the player", 24, game.player.posX);
		GameDriver.paint();
		// placePlayer takes cell coordinates.
		game.placePlayer(10, 13);
		GameDriver.hold(GameDriver.UP, 20);
		// The player stops below 11 * 16 + 8 = 184 px. At posY 200, for example, 200 / 16 - 1 = 11
		// is the cell the prop stands on, and the map reports that cell as walkable, so the stop
		// comes from the prop and not from the tiles.
		assertTrue("a prop at 10,11 stops the player", game.player.posY > 11 * 16 + 8);
		assertTrue(game.isWalkable(10, game.player.posY / 16 - 1));
		GameDriver.paint();
	}

	@Test
	public void e_taskPanelShowsTheStageTaskAndClosesWithRightSoft() throws Exception {
		GameCanvas game = GameDriver.game;
		GameDriver.waitSub(11);
		GameDriver.press(POUND);
		GameDriver.waitSub(15);
		// The panel text must begin as the first task message does.
		GameDriver.waitLines(GameDialogueStrings.taskMessages[0]);
		// Waits for slideDone before painting, so the panel is drawn fully open.
		GameDriver.waitFor("the panel to open", () -> game.slideDone);
		GameDriver.paint();
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitSub(11);
	}

	@Test
	public void f_systemMenuTogglesSoundShowsHelpAndReturns() throws Exception {
		GameCanvas game = GameDriver.game;
		GameDriver.waitSub(11);
		boolean sound = game.soundEnabled;
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitSub(16);
		GameDriver.waitFor("the menu to open", () -> game.slideDone);
		GameDriver.paint();
		// Row 1 of the system menu is sound; left soft and FIRE both pick it, so the two presses
		// toggle it and then toggle it back.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(!sound, game.soundEnabled);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(sound, game.soundEnabled);
		// Help lies two rows further down and shows on the info panel (sub 18).
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitSub(18);
		GameDriver.waitFor("the help", () -> "\u5e2e\u52a9\u4fe1\u606f :".equals(game.dialogTitle));
		GameDriver.waitFor("the help to open", () -> game.slideDone);
		GameDriver.paint();
		GameDriver.press(GameDriver.RIGHT_SOFT);
		// Closing help returns to the system menu with its selection at the first row, which left
		// soft then picks to resume play.
		GameDriver.waitFor("the system menu at its first option", () -> GameDriver.sub() == 16 && game.optionSel == 0);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitSub(11);
	}

	@Test
	public void g_hidingTheGameOpensTheSystemMenuAndStopsTheMusic() throws Exception {
		GameCanvas game = GameDriver.game;
		GameDriver.waitSub(11);
		// Turns sound on first, so that hiding the canvas has something to turn off.
		game.soundEnabled = true;
		GameDriver.waitTicks(2);
		// hideNotify is called directly, as the platform would call it when the game goes to the
		// background.
		game.hideNotify();
		assertFalse(game.soundEnabled);
		// The menu opens a few ticks later and has already slid in.
		GameDriver.waitTicks(5);
		assertEquals(16, GameDriver.sub());
		assertTrue(game.slideDone);
		// musicPlayer is read through reflection, by its declared field name.
		assertEquals(null, GameDriver.get("musicPlayer"));
		GameDriver.paint();
	}
}
