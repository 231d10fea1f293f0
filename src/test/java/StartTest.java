import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void logoThenMusicPrompt() throws Exception {
		GameCanvas game = GameDriver.start();
		GameDriver.paint();
		GameDriver.waitScreen(9);
		GameDriver.paint();
		assertEquals(null, game.titleImage);
	}
}
