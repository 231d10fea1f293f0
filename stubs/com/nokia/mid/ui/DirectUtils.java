package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API, which no package registry serves: hands out a
 * DirectGraphics that draws through Graphics.drawRegion with the matching Sprite transform.
 */
public class DirectUtils {
	// Sprite transforms for 0, 90, 180 and 270 degrees counter-clockwise, unflipped and flipped.
	private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
	private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90};

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
				int quarter = (manipulation & 0x1fff) / 90;
				// A vertical flip is a horizontal flip turned half way round.
				if ((manipulation & FLIP_VERTICAL) != 0) {
					flip = !flip;
					quarter += 2;
				}
				int transform = (flip ? MIRRORED : PLAIN)[quarter % 4];
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}
		};
	}
}
