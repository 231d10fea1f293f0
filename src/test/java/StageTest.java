/*
 * Checks the rules of each stage by writing a save with GameDriver.continueAt and continuing from
 * it. Every test therefore starts on a chosen stage, with a chosen gun, key and boss flag and 500
 * energy. The helpers below place the player by cell, walk, talk or step into teleporters with
 * held keys, and find actors by their pixel position, which is the cell times 16. The tests share
 * one canvas in the JVM and run in no fixed order, so each one first goes back to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** The stages, entered by continuing from a save: travel, talk, the gun, enemies and bosses. */
public class StageTest {
	static final int STAR = 42;
	/**
	 * The canvas, fetched again before each test.
	 */
	GameCanvas game;

	@Before
	public void toTitle() throws Exception {
		// startAtTitle returns to the title from wherever the last test left the game: the game
		// screen, help or about.
		game = GameDriver.startAtTitle();
	}

	/**
	 * Matches an actor's exact pixel position, so an actor that has moved is not found; returns
	 * null if nothing matches.
	 */
	Actor actorAt(int x, int y) {
		for (Actor a : game.actors) {
			if (a != null && a.posX == x && a.posY == y) {
				return a;
			}
		}
		return null;
	}

	/** Steps up into the teleporter whose cell is col, row from the cell below its image. */
	void enterTeleporter(int col, int row) throws Exception {
		game.placePlayer(col, row);
		// Four ticks of holding up are enough to step in from the placed cell.
		GameDriver.hold(GameDriver.UP, 4);
	}

	/** Walks from two cells above or below against the character at col, row until it can talk. */
	void walkUpTo(int col, int row, int key, int talkId) throws Exception {
		// Starts above the character when walking down and below it when walking up; for row 14
		// and DOWN, that is row 12.
		game.placePlayer(col, key == GameDriver.DOWN ? row - 2 : row + 2);
		// talkId tells which character is in range, so a different character nearby cannot end the
		// walk.
		GameDriver.holdUntil(key, () -> game.player.inTalkRange && game.talkId == talkId);
	}

	void talk() throws Exception {
		GameDriver.press(GameDriver.FIRE);
		// waitSub checks that the dialogue has opened; FIRE then moves it on until it closes.
		GameDriver.waitSub(10);
		GameDriver.paint();
		while (GameDriver.sub() == 10) {
			GameDriver.press(GameDriver.FIRE);
		}
	}

	@Test
	public void everyStageLoadsAndPaints() throws Exception {
		// Stage 7 is left out; the boss test shows the game passing through id 7 on the story
		// screen on its way to stage 8.
		for (int stage = 1; stage <= 11; stage++) {
			if (stage != 7) {
				GameDriver.continueAt(stage, true, true, false);
				assertEquals(stage, game.stageId);
				GameDriver.paint();
			}
		}
		// Each continue wrote gun and key as true, so both are set on the last stage loaded.
		assertTrue(game.hasGun);
		assertTrue(game.hasKey);
	}

	@Test
	public void teleportersTakeThePlayerOnAndCheckKeyAndGun() throws Exception {
		GameDriver.continueAt(4, false, false, false);
		Actor player = game.player;
		// A new Actor for the player shows that a new stage was loaded; walking down on stage 4
		// leads to stage 2, with the player at row 5.
		GameDriver.holdUntil(GameDriver.DOWN, () -> game.player != player);
		GameDriver.waitSub(11);
		assertEquals(2, game.stageId);
		assertEquals(5 * 16, game.player.posY);

		GameDriver.continueAt(3, false, false, false);
		// Without the key, this teleporter refuses with a dialogue, the game stays on stage 3, and
		// the player is set back to x 33 * 16 = 528.
		enterTeleporter(34, 4);
		GameDriver.waitSub(10);
		assertEquals(3, game.stageId);
		GameDriver.waitFor("the player to be put back", () -> game.player.posX == 33 * 16);
		// FIRE closes the refusal before the key is granted directly.
		GameDriver.press(GameDriver.FIRE);
		game.hasKey = true;
		enterTeleporter(34, 4);
		GameDriver.waitSub(11);
		assertEquals(6, game.stageId);

		GameDriver.continueAt(8, false, false, false);
		// This teleporter wants the gun; it refuses at first, then lets the player through to
		// stage 9 once hasGun is set.
		enterTeleporter(25, 4);
		GameDriver.waitSub(10);
		assertEquals(8, game.stageId);
		GameDriver.press(GameDriver.FIRE);
		game.hasGun = true;
		enterTeleporter(25, 4);
		GameDriver.waitSub(11);
		assertEquals(9, game.stageId);
	}

	@Test
	public void talkingGivesAndTakesTheGunAndGivesTheKey() throws Exception {
		GameDriver.continueAt(4, false, false, false);
		// On stage 4, character 7 gives the gun on the first talk and takes it back on the second.
		walkUpTo(4, 6, GameDriver.UP, 7);
		GameDriver.paint();
		talk();
		assertTrue(game.hasGun);
		talk();
		assertFalse(game.hasGun);

		GameDriver.continueAt(5, false, false, false);
		// On stage 5, character 8 gives the key.
		walkUpTo(16, 5, GameDriver.DOWN, 8);
		talk();
		assertTrue(game.hasKey);

		GameDriver.continueAt(8, false, false, false);
		// On stage 8, character 15 gives the key and character 18 gives the gun.
		walkUpTo(5, 14, GameDriver.DOWN, 15);
		talk();
		assertTrue(game.hasKey);
		walkUpTo(28, 12, GameDriver.DOWN, 18);
		talk();
		assertTrue(game.hasGun);
	}

	@Test
	public void gunTargetsAnEnemyInFrontAndShotsWoundAndKill() throws Exception {
		// Continues with the gun, so that * can switch to gun mode.
		GameDriver.continueAt(3, true, false, false);
		Actor enemy = actorAt(20 * 16, 20 * 16);
		assertNotNull(enemy);
		// Three cells above the enemy at 20,20; DOWN turns the player to face it.
		game.placePlayer(20, 17);
		GameDriver.press(STAR);
		assertEquals(2, game.weaponMode);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.waitFor("the enemy to be targeted", () -> enemy.isTargeted);
		int energy = enemy.energy;
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the shot", () -> enemy.energy < energy);
		// One shot takes away exactly gunDamage.
		assertEquals(energy - game.player.gunDamage, enemy.energy);
		assertTrue(enemy.showHpBar);
		GameDriver.paint();
		// Leaves the enemy exactly one shot's worth of energy, so the next shot kills it.
		enemy.energy = game.player.gunDamage;
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the enemy to fall", () -> !enemy.isVisible);
		// The effect added on death is the newest one, at effectCount - 1, and has type 11.
		GameDriver.waitFor("the death effect", () -> game.effects[game.effectCount - 1].type == 11);
		GameDriver.paint();
	}

	@Test
	public void enemiesPatrolSpotThePlayerInFrontAndHit() throws Exception {
		GameDriver.continueAt(3, false, false, false);
		Actor patrol = actorAt(30 * 16, 25 * 16);
		// The directions the patrol takes in turn, one for every 40 ticks.
		int[] turns = {0, 2, 1, 3};
		// Halfway through a turn, the tick that set the direction and the one counted now agree.
		GameDriver.waitFor("the middle of a turn", () -> GameCanvas.frameTick % 40 == 20);
		// At frameTick 100, for example, 100 / 40 = 2 and 2 % 4 = 2, which picks direction 1.
		assertEquals(turns[GameCanvas.frameTick / 40 % 4], patrol.direction);
		Actor enemy = actorAt(10 * 16, 10 * 16);
		// Three cells right of the enemy at 10,10; the enemy turns to face the player, which is
		// direction 3.
		game.placePlayer(13, 10);
		GameDriver.waitFor("the enemy to spot the player", () -> enemy.isAggressive);
		assertEquals(3, enemy.direction);
		GameDriver.waitFor("a hit", () -> game.player.energy < 500);
		// continueAt saved 500 energy, so one hit leaves 500 minus the enemy's attack.
		assertEquals(500 - enemy.attack, game.player.energy);
		GameDriver.paint();
		// With the player six cells away at column 16, the enemy follows, and its posX grows.
		game.placePlayer(16, 10);
		int x = enemy.posX;
		GameDriver.waitFor("the enemy to chase", () -> enemy.posX > x);
	}

	@Test
	public void playerDeathShowsMissionFailedThenTheTitle() throws Exception {
		GameDriver.continueAt(3, false, false, false);
		// Zero energy ends the mission: the failed popup (sub 21) opens and the player is hidden.
		game.player.energy = 0;
		GameDriver.waitSub(21);
		assertFalse(game.player.isVisible);
		GameDriver.paint();
		// Left soft is pressed only once the popup's soft key image has been set.
		GameDriver.waitFor("the popup to settle", () -> game.softLeftKeyImage != null);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitScreen(2);
	}

	@Test
	public void healPickupHealsFiveHundredUpToTheMaximum() throws Exception {
		GameDriver.continueAt(2, false, false, false);
		// 200 + 500 would be 700, but the test expects 500, so the heal stops at the maximum.
		game.player.energy = 200;
		game.placePlayer(2, 6);
		// The bonus flash marks that the pickup has been taken.
		GameDriver.holdUntil(GameDriver.UP, () -> game.bonusFlashOn);
		assertEquals(500, game.player.energy);
		GameDriver.paint();
	}

	/** Shoots the boss of the stage from above, lowered to one shot, and walks into the exit. */
	void killBossAndLeave(int stage, int state) throws Exception {
		GameDriver.continueAt(stage, true, true, false);
		Actor boss = actorAt(16 * 16, 7 * 16);
		// The state is checked against the value that each stage's boss starts in.
		assertEquals(state, boss.state);
		// Three cells above the boss, so that DOWN faces it.
		game.placePlayer(16, 4);
		GameDriver.press(STAR);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.waitFor("the boss to be targeted", () -> boss.isTargeted);
		boss.energy = game.player.gunDamage;
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the boss to fall", () -> game.bossDefeated);
		assertFalse(boss.isVisible);
		GameDriver.paint();
		// The exit opened by the boss's death is stepped into from cell 18,6 and leads to the
		// story screen (6).
		enterTeleporter(18, 6);
		GameDriver.waitScreen(6);
		GameDriver.paint();
	}

	@Test
	public void bossDeathsOpenTheExitThatEndsTheMissions() throws Exception {
		// After stage 6, the story plays with stage id 7, and then stage 8 begins without the gun.
		killBossAndLeave(6, 21);
		assertEquals(7, game.stageId);
		GameDriver.waitSub(11);
		assertEquals(8, game.stageId);
		assertFalse(game.hasGun);
		// After stage 11, the id becomes 12 and the game returns to the title.
		killBossAndLeave(11, 22);
		assertEquals(12, game.stageId);
		GameDriver.waitScreen(2);
	}

	@Test
	public void saveIsRefusedOnStageNine() throws Exception {
		GameDriver.continueAt(9, false, false, false);
		game.hasKey = true;
		// On stage 9, save shows prompt 1, and left soft returns to the system menu.
		GameDriver.openSavePanel(1);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitSub(16);
		DataInputStream in = GameDriver.savedRecord();
		// Skips the tutorial flag (1 byte), the int (4 bytes) and three bytes, 8 in all, to reach
		// the key flag.
		in.skipBytes(8);
		assertFalse("the key was not saved", in.readBoolean());
	}
}
