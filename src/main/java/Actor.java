/*
 * Actor holds the stats, position and drawing data for one game object, drawn either through a
 * SpriteX animator or through a cached image strip. The SpriteX constructor resets its animator
 * and fills stats from the setState table, while the image constructor goes through loadVariant,
 * which sets state 111. update advances animTick each frame, and for non-111 states also ticks the
 * animator. The move methods shift posX/posY, and moveOnScreen also shifts screenX/screenY. draw
 * adds a base offset to posX/posY, treats that point as the centre, and uses animTick to pick
 * image frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Game object: either an animated sprite-based actor or a static prop drawn from an image.
public class Actor {

	public int state;
	public int hitCount;
	public int deathTimer;
	public int spawnX;
	public boolean isInvincible;
	public int flashTimer;
	public boolean isAggressive;
	public boolean isTouchingWall;
	public boolean isOnGround;
	public boolean isChasing;
	public boolean isSleeping;
	public boolean isFrozen;
	public boolean isBoss;
	public boolean isAttacking;
	public boolean isDead;
	public boolean isSolid;
	public int lastState;
	public int stunTime;
	public boolean isFlying;
	public boolean facingLeft;
	public int shootCooldown;
	public boolean isRanged;
	public int waitTime;
	public int reloadTime;
	public boolean isBlocking;
	public int frameIndex;
	public boolean isVisible;
	/**
	 * Assigned only by the SpriteX constructor, so it stays null for image props; update and draw
	 * only touch it while state is not 111.
	 */
	public SpriteX animator;
	/**
	 * Counts visible updates and stays within 0..500; draw derives the image-strip frame and the
	 * vertical bob from it.
	 */
	public int animTick;
	public Image spriteImage;
	public boolean isLoaded;
	public boolean isReady;
	public int variant;
	public int speedLimit;
	public int idleTime;
	public boolean isPaused;
	public boolean isDying;
	public boolean isLocked;
	public boolean isHidden;
	public int width;
	public int height;
	public int hitboxWidth;
	public int hitboxHeight;
	public int offsetX;
	public int offsetY;
	public int frameCount;
	public int animationId;
	public boolean isActive;
	public int chaseRange;
	public int burstCount;
	public int lifeSpan;
	public int level;
	public int levelCost;
	public int healAmount;
	/**
	 * 0 up, 1 down, 2 left, 3 right; every setState case sets 2, and for image props draw mirrors
	 * the image for any value other than 2.
	 */
	public byte direction;
	/**
	 * World position, taken as the centre by containsPoint and draw; screenX/screenY are tracked
	 * separately and only moveOnScreen and setPosition change them.
	 */
	public int posX;
	public int posY;
	public int screenX;
	public int screenY;
	/**
	 * Pixels moved per horizontal step; stepY is the vertical counterpart, and both are used by
	 * all three move methods.
	 */
	public int stepX;
	public int stepY;
	public int stateFrame;
	public int gunDamage;
	public int attack;
	public int patrolRange;
	public int wanderRange;
	public int energy;
	public int attackDelay;
	public int maxEnergy;
	public int groundOffset;
	/**
	 * Indexed by level - 1; state 0 sets level 1, so its levelCost becomes the first entry, 40.
	 */
	public static final int[] levelThresholds = { 40, 100, 300, 500, 700, 900, 1000, 1500, 1700, 2000, 3000, 4000, 6000, 8000, 9000,
			10000, 11000, 15000, 17000, 20000, 0, 0 };
	public boolean isRunning;
	public boolean isBlinking;
	public boolean inTalkRange;
	public boolean showTalkIcon;
	public boolean isMoving;
	public boolean burstStarted;
	public boolean isResting;
	public boolean isTargeted;
	public boolean wasHit;
	public int slotIndex;
	public boolean knockedLeft;
	public boolean knockedRight;
	public boolean isHurt;
	public boolean showHpBar;
	public boolean isKnockedBack;
	public int knockbackTimer;
	public boolean facingUp;
	public int spawnY;

	/**
	 * Leaves frameIndex at -1 so draw cycles strip frames from animTick; offsets are zeroed before
	 * loadVariant because several variants set only offsetY.
	 */
	public Actor(int type, int variant) {
		this.lastState = -1;
		this.offsetX = 0;
		this.offsetY = 0;
		this.frameIndex = -1;
		this.isInvincible = false;
		loadVariant(variant);
		this.animTick = 0;
	}

	/**
	 * The three flags are cleared for every state, but other fields are written only by the
	 * matching case, so unlisted states such as 6 or 12 keep all earlier values, and a repeat call
	 * does not undo fields like isSolid or chaseRange set by an earlier state.
	 */
	public void setState(int state) {
		this.state = state;
		isAttacking = false;
		isLoaded = false;
		isReady = false;
		switch (state) {
		// States 1 to 5 are large motionless objects; draw skips the shadow ellipse for exactly
		// these states.
		case 1:
			isVisible = true;
			isActive = true;
			width = 216;
			height = 208;
			stepX = 0;
			stepY = 0;
			direction = 2;
			maxEnergy = 1;
			energy = 1;
			break;

		case 2:
			isVisible = true;
			isActive = true;
			width = 136;
			height = 128;
			stepX = 0;
			stepY = 0;
			direction = 2;
			maxEnergy = 1;
			energy = 1;
			break;

		case 3:
			isVisible = true;
			isActive = true;
			maxEnergy = 1;
			energy = 1;
			width = 112;
			height = 48;
			stepX = 0;
			stepY = 0;
			direction = 2;
			break;
		case 4:
			isVisible = true;
			isActive = true;
			maxEnergy = 1;
			energy = 1;
			width = 208;
			height = 48;
			stepX = 0;
			stepY = 0;
			direction = 2;
			break;
		case 5:
			isVisible = true;
			isActive = true;
			maxEnergy = 1;
			energy = 1;
			width = 64;
			height = 32;
			stepX = 0;
			stepY = 0;
			direction = 2;
			break;

		// width and height here size the shadow ellipse and the area containsPoint tests;
		// hitboxWidth and hitboxHeight are separate values.
		case 0:
			speedLimit = 30;
			stunTime = 60;
			facingLeft = false;
			idleTime = 0;
			isVisible = true;
			isActive = true;
			level = 1;
			stateFrame = 0;
			levelCost = levelThresholds[level - 1];
			maxEnergy = 500;
			energy = 500;
			wanderRange = 200;
			attackDelay = 200;
			patrolRange = 100;
			gunDamage = 40;
			attack = 20;
			groundOffset = 0;
			width = 16;
			height = 8;
			hitboxWidth = 16;
			hitboxHeight = 40;
			stepX = 3;
			stepY = 2;
			direction = 2;
			break;

		// States 8 and 10 receive identical values; 11 and 13 differ only in step size, and 20, 21
		// and 22 differ in speedLimit, maxEnergy and gunDamage.
		case 8:
			hitboxWidth = 23;
			hitboxHeight = 23;
			isSolid = true;
			idleTime = 0;
			isVisible = true;
			isActive = true;
			level = 2;
			chaseRange = 140;
			maxEnergy = 300;
			energy = 300;
			gunDamage = 250;
			attack = 150;
			healAmount = 20;
			width = 20;
			height = 8;
			burstCount = 5;
			stepX = 2;
			stepY = 1;
			direction = 2;
			break;

		case 10:
			hitboxWidth = 23;
			hitboxHeight = 23;
			isSolid = true;
			idleTime = 0;
			isVisible = true;
			isActive = true;
			level = 2;
			chaseRange = 140;
			maxEnergy = 300;
			energy = 300;
			gunDamage = 250;
			attack = 150;
			healAmount = 20;
			width = 20;
			height = 8;
			burstCount = 5;
			stepX = 2;
			stepY = 1;
			direction = 2;
			break;

		case 11:
			isRanged = false;
			isSolid = true;
			isVisible = true;
			isActive = true;
			level = 2;
			chaseRange = 100;
			maxEnergy = 5000;
			energy = 5000;
			gunDamage = 15;
			attack = 300;
			healAmount = 2;
			width = 50;
			height = 20;
			burstCount = 5;
			stepX = 5;
			stepY = 3;
			direction = 2;
			break;

		case 13:
			isRanged = false;
			isSolid = true;
			isVisible = true;
			isActive = true;
			level = 2;
			chaseRange = 100;
			maxEnergy = 5000;
			energy = 5000;
			gunDamage = 15;
			attack = 300;
			healAmount = 2;
			width = 50;
			height = 20;
			burstCount = 5;
			stepX = 2;
			stepY = 1;
			direction = 2;
			break;

		// States 14 to 18 and 23 to 25 start with isVisible false, so update and draw do nothing
		// for them until something else makes them visible; 16 is the only one given a nonzero
		// step.
		case 14:
			isVisible = false;
			maxEnergy = 1;
			energy = 1;
			width = 16;
			height = 8;
			stepX = 0;
			stepY = 0;
			direction = 2;
			break;

		case 15:
			isVisible = false;
			maxEnergy = 1;
			energy = 1;
			width = 18;
			height = 10;
			stepX = 0;
			stepY = 0;
			direction = 2;
			break;

		case 16:
			isVisible = false;
			isSolid = true;
			maxEnergy = 1;
			energy = 1;
			width = 32;
			height = 16;
			stepX = 6;
			stepY = 0;
			direction = 2;
			break;

		case 17:
			isVisible = false;
			maxEnergy = 1;
			energy = 1;
			width = 32;
			height = 16;
			stepX = 0;
			stepY = 0;
			direction = 2;
			break;

		case 18:
			idleTime = 80;
			waitTime = 0;
			isVisible = false;
			maxEnergy = 1;
			energy = 1;
			width = 32;
			height = 16;
			stepX = 0;
			stepY = 0;
			direction = 2;
			break;

		case 20:
			hitboxWidth = 23;
			hitboxHeight = 23;
			speedLimit = 10;
			shootCooldown = 10;
			isSolid = true;
			idleTime = 0;
			isVisible = true;
			isActive = true;
			level = 2;
			chaseRange = 140;
			maxEnergy = 350;
			energy = 350;
			gunDamage = 400;
			attack = 100;
			healAmount = 20;
			width = 20;
			height = 8;
			burstCount = 5;
			stepX = 2;
			stepY = 1;
			direction = 2;
			break;

		case 21:
			hitboxWidth = 23;
			hitboxHeight = 23;
			speedLimit = 30;
			shootCooldown = 10;
			isSolid = true;
			idleTime = 0;
			isVisible = true;
			isActive = true;
			level = 2;
			chaseRange = 140;
			maxEnergy = 800;
			energy = 800;
			gunDamage = 400;
			attack = 100;
			healAmount = 20;
			width = 20;
			height = 8;
			burstCount = 5;
			stepX = 2;
			stepY = 1;
			direction = 2;
			break;

		case 22:
			hitboxWidth = 23;
			hitboxHeight = 23;
			speedLimit = 60;
			shootCooldown = 10;
			isSolid = true;
			idleTime = 0;
			isVisible = true;
			isActive = true;
			level = 2;
			chaseRange = 140;
			maxEnergy = 1600;
			energy = 1600;
			gunDamage = 800;
			attack = 100;
			healAmount = 20;
			width = 20;
			height = 8;
			burstCount = 5;
			stepX = 2;
			stepY = 1;
			direction = 2;
			break;

		case 23:
			idleTime = 30;
			waitTime = 0;
			isVisible = false;
			maxEnergy = 1;
			energy = 1;
			width = 16;
			height = 6;
			stepX = 0;
			stepY = 0;
			direction = 2;
			break;

		case 24:
			idleTime = 10;
			waitTime = 0;
			reloadTime = 10;
			isVisible = false;
			maxEnergy = 1;
			energy = 1;
			width = 18;
			height = 8;
			stepX = 0;
			stepY = 0;
			direction = 2;
			break;

		case 25:
			idleTime = 20;
			waitTime = 0;
			isVisible = false;
			maxEnergy = 1;
			energy = 1;
			width = 18;
			height = 6;
			stepX = 0;
			stepY = 0;
			direction = 2;
			break;
		}
	}

	/**
	 * The given SpriteX is wrapped in a new one and reset to offset 0,0, sequence 0 and frame 0
	 * before setState applies the stat table, then the actor is placed at 0,0.
	 */
	public Actor(int type, SpriteX animator) {
		this.hitCount = 0;
		this.deathTimer = 0;
		this.lastState = -1;
		this.offsetX = 0;
		this.offsetY = 0;
		this.frameIndex = -1;
		this.flashTimer = 0;
		this.isInvincible = false;
		this.isDead = false;
		// Matches sequence 0 set below, so a later setAnimation(0) only resets animTick and does
		// not restart the sequence.
		this.animationId = 0;
		this.isHidden = false;
		this.animator = new SpriteX(animator);
		this.animator.setOffset(0, 0);
		this.animator.setSequence(0);
		this.animator.setFrame(0);
		setState(type);
		setPosition(0, 0);
		this.animTick = 0;
	}

	/**
	 * Always switches the actor to state 111. Fields a case omits, such as offsetX for variants 1,
	 * 2, 4 and 5, keep whatever value they had, and an unlisted variant changes no size. draw
	 * divides by frameCount, so it must be nonzero first; every listed variant sets it to 1.
	 */
	public void loadVariant(int variant) {
		isLoaded = false;
		isReady = false;
		// state 111 marks a static prop drawn from an image instead of a sprite
		state = 111;
		isVisible = true;
		this.variant = variant;
		// The path comes from the variant number, so variant 3 reads "/other/o3.png".
		spriteImage = GameCanvas.getCachedImage("/other/o" + this.variant + ".png");
		switch (this.variant) {
		case 0:
			energy = 1;
			width = 16;
			height = 12;
			offsetY = 46;
			offsetX = 7;
			frameCount = 1;
			break;

		case 1:
			energy = 1;
			width = 24;
			height = 14;
			offsetY = 39;
			frameCount = 1;
			break;

		case 2:
			energy = 1;
			width = 11;
			height = 6;
			offsetY = 41;
			frameCount = 1;
			break;

		case 3:
			energy = 1;
			width = 26;
			height = 36;
			offsetX = 2;
			offsetY = 8;
			frameCount = 1;
			break;

		case 4:
			energy = 1;
			width = 26;
			height = 42;
			offsetY = 9;
			frameCount = 1;
			break;

		case 5:
			energy = 1;
			width = 55;
			height = 21;
			offsetY = 8;
			frameCount = 1;
			break;

		case 6:
			energy = 1;
			width = 19;
			height = 30;
			offsetX = 0;
			offsetY = 8;
			frameCount = 1;
			break;

		case 7:
			energy = 1;
			width = 12;
			height = 6;
			offsetX = -1;
			offsetY = 27;
			frameCount = 1;
			break;

		case 8:
			energy = 1;
			width = 12;
			height = 8;
			offsetX = -1;
			offsetY = 25;
			frameCount = 1;
			break;

		case 9:
			energy = 1;
			width = 15;
			height = 6;
			offsetX = 0;
			offsetY = 30;
			frameCount = 1;
			break;

		case 10:
			energy = 1;
			width = 17;
			height = 9;
			offsetX = 0;
			offsetY = 29;
			frameCount = 1;
			break;

		case 11:
			energy = 1;
			width = 15;
			height = 6;
			offsetX = 0;
			offsetY = 30;
			frameCount = 1;
			break;

		case 12:
			energy = 1;
			width = 14;
			height = 10;
			offsetX = 1;
			offsetY = 27;
			frameCount = 1;
			break;

		case 13:
			energy = 1;
			width = 11;
			height = 8;
			offsetX = 6;
			offsetY = 24;
			frameCount = 1;
			break;

		case 14:
			energy = 1;
			width = 80;
			height = 12;
			offsetX = 0;
			offsetY = 30;
			frameCount = 1;
			break;

		case 15:
			energy = 1;
			width = 21;
			height = 8;
			offsetX = 3;
			offsetY = 15;
			frameCount = 1;
			break;

		case 16:
			energy = 1;
			width = 48;
			height = 15;
			offsetX = 0;
			offsetY = 21;
			frameCount = 1;
			break;

		case 17:
			energy = 1;
			width = 24;
			height = 47;
			offsetX = 0;
			offsetY = 23;
			frameCount = 1;
			break;

		case 18:
			energy = 1;
			width = 32;
			height = 79;
			offsetX = 0;
			offsetY = 17;
			frameCount = 1;
			break;

		case 19:
			energy = 1;
			width = 15;
			height = 6;
			offsetX = 0;
			offsetY = 31;
			frameCount = 1;
			break;

		case 20:
			energy = 1;
			width = 52;
			height = 78;
			offsetX = 6;
			offsetY = 18;
			frameCount = 1;
			break;

		case 21:
			energy = 1;
			width = 18;
			height = 12;
			offsetX = 2;
			offsetY = 20;
			frameCount = 1;
			break;

		case 22:
			energy = 1;
			width = 15;
			height = 6;
			offsetX = 0;
			offsetY = 28;
			frameCount = 1;
			break;

		case 23:
			energy = 1;
			width = 24;
			height = 26;
			offsetX = 0;
			offsetY = 20;
			frameCount = 1;
			break;

		case 24:
			energy = 1;
			width = 26;
			height = 10;
			offsetX = 0;
			offsetY = 54;
			frameCount = 1;
			break;

		case 25:
			energy = 1;
			width = 16;
			height = 17;
			offsetX = 0;
			offsetY = 13;
			frameCount = 1;
			break;

		case 26:
			energy = 1;
			width = 15;
			height = 6;
			offsetX = 0;
			offsetY = 30;
			frameCount = 1;
			break;

		case 27:
			energy = 1;
			width = 11;
			height = 8;
			offsetX = 6;
			offsetY = 24;
			frameCount = 1;
			break;

		case 28:
			energy = 1;
			width = 18;
			height = 6;
			offsetX = 0;
			offsetY = 31;
			frameCount = 1;
			break;

		case 29:
			energy = 1;
			width = 16;
			height = 6;
			offsetX = 0;
			offsetY = 31;
			frameCount = 1;
			break;

		case 30:
			energy = 1;
			width = 14;
			height = 6;
			offsetX = 0;
			offsetY = 31;
			frameCount = 1;
			break;

		case 31:
			energy = 1;
			width = 14;
			height = 6;
			offsetX = 0;
			offsetY = 31;
			frameCount = 1;
			break;

		case 32:
			energy = 1;
			width = 16;
			height = 7;
			offsetX = 0;
			offsetY = 29;
			frameCount = 1;
			break;

		case 33:
			energy = 1;
			width = 15;
			height = 6;
			offsetX = 0;
			offsetY = 31;
			frameCount = 1;
			break;
		}
	}

	/**
	 * animTick goes from 500 to 501, is reset to 0, and so stays within 0..500 between calls.
	 */
	public void update() {
		if (isVisible) {
			if (state != 111) {
				animator.tick();
			}
			animTick++;
			if (animTick > 500) {
				animTick = 0;
			}
		}
	}

	public void setDirection(byte direction) {
		this.direction = direction;
	}

	/**
	 * World and screen coordinates start out equal; moveWorld and moveAlongDirection change only
	 * posX/posY, so the two pairs can drift apart.
	 */
	public void setPosition(int x, int y) {
		posX = x;
		screenX = x;
		posY = y;
		screenY = y;
	}

	/**
	 * The sequence is restarted only when the id changes, so calling this every frame with the
	 * same id lets the animation keep playing; animTick resets on each call.
	 */
	public void setAnimation(int animationId) {
		if (this.animationId != animationId) {
			this.animationId = animationId;
			animator.setSequence(animationId);
			animator.setFrame(0);
		}
		animTick = 0;
	}

	public void setFrame(int idx) {
		animator.setFrame(idx);
	}

	/**
	 * Directions are 0 up, 1 down, 2 left and 3 right. The bound is checked before stepping, so
	 * the tracked value can pass it by less than one step. For example, screenX = minX + 1 with
	 * stepX 3 ends at minX - 2.
	 */
	public void moveOnScreen(int direction, int minX, int minY, int maxX, int maxY) {
		switch (direction) { 
		case 2:
			if (screenX > minX) {
				screenX -= stepX;
				// After the screen step, the same step is applied to the world position, so both
				// pairs move together here.
				moveWorld(direction);
			}
			break;

		case 3:
			if (screenX < maxX) {
				screenX += stepX;
				moveWorld(direction);
			}
			break;

		case 0:
			if (screenY > minY) {
				screenY -= stepY;
				moveWorld(direction);
			}
			break;

		case 1:
			if (screenY < maxY) {
				screenY += stepY;
				moveWorld(direction);
			}
			break;
		}
	}

	/**
	 * Horizontal moves use stepX and vertical moves use stepY. posX and posY change, but
	 * screenX and screenY do not.
	 */
	public void moveWorld(int direction) {
		switch (direction) {	
		case 2:
			posX -= stepX;
			break;

		case 3:
			posX += stepX;
			break;

		case 0:
			posY -= stepY;
			break;

		case 1:
			posY += stepY;
			break;
		}
	}

	/**
	 * Uses the stored direction field, not an argument, and checks no bounds; values outside 0..3
	 * leave the position unchanged.
	 */
	public void moveAlongDirection() {
		switch (direction) {
		
		case 2:
			posX -= stepX;
			break;

		case 3:
			posX += stepX;
			break;

		case 0:
			posY -= stepY;
			break;

		case 1:
			posY += stepY;
			break;
		}
	}

	/**
	 * Inclusive box centred on posX/posY with half sizes rounded down; for posX 100 and width 16,
	 * x from 92 to 108 matches, and width 11 gives a half of 5. An invisible actor matches no
	 * point.
	 */
	public boolean containsPoint(int x, int y) {
		if (isVisible && x >= posX - (width >> 1) && y >= posY - (height >> 1) && x <= posX + (width >> 1)
				&& y <= posY + (height >> 1)) {
			return true;
		}
		return false;
	}

	public void draw(Graphics g, int baseX, int baseY) {
		if (isVisible) {
			int x = baseX + posX;
			int y = baseY + posY;
			if (state != 111) {
				// Sprite states other than 1 to 5 get a black filled ellipse of width by height
				// under the animator, as a shadow.
				if (state != 1 && state != 2 && state != 3 && state != 4 && state != 5) {
					g.setColor(0);
					g.fillArc(x - (width >> 1), y - (height >> 1), width, height, 0, 360);
				}
				animator.paint(g, x, y);
			} else if (frameIndex == -1) {
				g.setColor(0);
				g.fillArc(x - (width >> 1), y - (height >> 1), width, height, 0, 360);
				// Clips to one frame's width of the strip; a 64-pixel image with frameCount 4
				// shows 16 pixels.
				g.setClip(x - (width >> 1) - offsetX, y - (height >> 1) - offsetY,
						spriteImage.getWidth() / frameCount, spriteImage.getHeight());
				if (direction == 2) {
					// Frame number is animTick / 4 % frameCount, and the image is shifted left by
					// that many frame widths so the frame lands in the clip; animTick 9 with
					// frameCount 4 gives frame 2 and a 32-pixel shift. With frameCount 1 the shift
					// is always 0.
					g.drawImage(spriteImage, x - (width >> 1) - spriteImage.getWidth() / frameCount * (animTick / 4 % frameCount) - offsetX,
							y - (height >> 1) - offsetY, 0);
				} else {
					// Only direction 2 draws the image unchanged. Every other direction goes
					// through drawTransformed mirrored, with TRANS_MIRROR.
					RenderUtil.drawTransformed(g, spriteImage, (byte) Sprite.TRANS_MIRROR,
							x - (width >> 1) - spriteImage.getWidth() / frameCount * (animTick / 4 % frameCount) - offsetX,
							y - (height >> 1) - offsetY);
				}
				// Restores the full clip so later drawing on the same Graphics is not limited to
				// this frame window.
				RenderUtil.resetClip(g);
			} else {
				g.setColor(0);
				g.fillArc(x - (width >> 1), y - (height >> 1), width, height, 0, 360);
				// animTick / 8 % 2 adds a one-pixel bob that alternates every 8 ticks, for example
				// 1 for animTick 8 to 15; clip and image share the shift, so the fixed frameIndex
				// frame stays framed.
				g.setClip(x - (width >> 1) - offsetX, y - (height >> 1) - offsetY + animTick / 8 % 2,
						spriteImage.getWidth() / frameCount, spriteImage.getHeight());
				g.drawImage(spriteImage, x - (width >> 1) - spriteImage.getWidth() / frameCount * frameIndex
						- offsetX, y - (height >> 1) - offsetY + animTick / 8 % 2, 0);
				RenderUtil.resetClip(g);
			}
		}
	}
}
