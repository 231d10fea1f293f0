/*
 * Plays a short effect animation at a world point. Types 10 and above loop through the frames of a
 * horizontal strip image, drawn one frame at a time through a clip. Lower types run a private
 * SpriteX copy once and then clear active. Neither constructor sets active, so the caller must set
 * it before update or paint do anything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite{
	
	public static final int TYPE_TELEPORTER=10;
	public static final int TYPE_DEATH=11;
	public static final int TYPE_HEAL=12;
	public static final int TYPE_PLAYER_DEATH=13;
	public static final int TYPE_BOSS_DEATH=14;
	
	
	public int posX;
	public int posY;
	public int frameWidth;
	public int frameHeight;
	public int frameIndex;
	public int frameCount;
	
	public int type;
	public int ticks;
	public int frameTick;
	public int frameDelay;
	public boolean active;
	public Image sheet;
	public SpriteX sprite;
	public void setTypeSize(int type)
	{
		 switch(type)
        {
            case TYPE_TELEPORTER: frameWidth=35;frameHeight=21;break;
            case TYPE_DEATH: frameWidth=32;frameHeight=21;break;
            case TYPE_HEAL: frameWidth=13;frameHeight=12;break;
            case TYPE_PLAYER_DEATH: frameWidth=32;frameHeight=21;break;
            case TYPE_BOSS_DEATH: frameWidth=32;frameHeight=21;break;
        }

	}
	/**
	 * The sizes from setTypeSize are overwritten here, because each frame is an equal horizontal
	 * slice of the sheet. frames must be positive. A 96-pixel sheet with 3 frames gives 32-pixel
	 * frames.
	 */
	public AnimatedSprite(int type, Image img, int frames,int frameDelay){
		this.type=type;
		setTypeSize(type);
		
		frameCount=frames;
		sheet=img;
		frameWidth=sheet.getWidth()/frameCount;
		frameHeight=sheet.getHeight();
		ticks=0;
		frameIndex=0;
		this.frameDelay=frameDelay;
		frameTick=0;
	}
	/**
	 * The type of 0 sends update and paint down the SpriteX branch. The copy keeps this sprite's
	 * frame state apart from the source and restarts at sequence 0, frame 0.
	 */
	public AnimatedSprite(SpriteX spr){
		type=0;
		sprite=new SpriteX(spr);
		sprite.setOffset(0,0);
		sprite.setSequence(0);
		sprite.setFrame(0);
	}
	public void update(){
		if(active)
		{
			if(type>=10)
			{
				ticks++;

				// With frameDelay 3, the frame advances on every third update, and it returns to 0
				// after the last frame.
				if(frameCount>1 && frameDelay>0){
					frameTick++;
					if(frameTick>=frameDelay){
						if(frameIndex<frameCount-1)
						{
							frameIndex++;
							frameTick=0;
						}
						else{
							frameIndex=0;
							frameTick=0;
						}					  	
					}
				}
				
			}else{
			    // SpriteX based animations play once and then deactivate
			    sprite.tick();
			    if(sprite.frameIndex>=sprite.getSequenceLength()-1)
				    active=false;
			}

		}
	}
	public boolean collidesWith(Actor actor) {


		// Tests the sprite's centre point against the actor's box, which is centred on the actor's
		// position, with strict bounds: posX 100 and width 20 accept x from 91 to 109.
		if(active&&posX < actor.posX - actor.width/2 + actor.width && 
		  posX > actor.posX - actor.width/2 &&
		  posY < actor.posY - actor.height/2 + actor.height &&
		  posY > actor.posY - actor.height/2)
		return true;
		else
		return false;

		}
	public void paint(Graphics g, int sx, int sy) {
		if(active){
			if(type>=10){
				// The clip is one frame centred on the position plus the scroll offset. Shifting
				// the sheet left by frameWidth*frameIndex (64 for frame 2 at width 32) puts that
				// frame's slice inside the clip.
				g.setClip(posX-(frameWidth>>1)+sx,posY-(frameHeight>>1)+sy,frameWidth,frameHeight);	
				g.drawImage(sheet,posX-(frameWidth>>1)+sx-frameWidth*frameIndex,posY-(frameHeight>>1)+sy,0);
				RenderUtil.resetClip(g);
				
			}
			else
				sprite.paint(g,posX+sx,posY+sy);
		}
	}
}
