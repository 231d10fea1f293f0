import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite read from a SpriteX resource. Each entry of frames is an animation whose items pick
 * entries of sequences. Each entry of sequences is one drawn picture built from image regions.
 */
public class SpriteX
{    
    /**
     * Combines a part's own transform (row) with the whole-frame transform (column) into one. Both
     * indices are Sprite transform constants 0 to 7.
     */
    public static final int[][] transformTable =
    { { 0, 1, 2, 3, 4, 5, 6, 7 },
      { 1, 0, 3, 2, 5, 4, 7, 6 },
      { 2, 3, 0, 1, 6, 7, 4, 5 },
      { 3, 2, 1, 0, 7, 6, 5, 4 },
      { 4, 6, 5, 7, 0, 2, 1, 3 },
      { 5, 7, 4, 6, 1, 3, 0, 2 },
      { 6, 4, 7, 5, 2, 0, 3, 1 },
      { 7, 5, 6, 4, 3, 1, 2, 0 }
    };
    
    public static final int[][] edgeTable =
    { { 6, 5, 2, 1 },
      { 7, 4, 3, 0 },
      { 4, 7, 0, 3 },
      { 5, 6, 1, 2 },
      { 1, 2, 5, 6 },
      { 0, 3, 4, 7 },
      { 3, 0, 7, 4 },
      { 2, 1, 6, 5 }
    };
    
    
    public int sequenceCount;
    public int[][] sequences;
    
    public int frameCount;
    public int[][] frames;
    
    public int regionCount;
    public int[][] regions;
    
    public int sequenceIndex;
    public int frameIndex;
    
    public Image image;
    
    public int offsetX;
    public int offsetY;
    
    public boolean loaded;
    
    public long lastTime;
    
    public boolean frameDirty;
    
    public boolean stopped;
    
    /**
     * If the image cannot be loaded, img stays null and setImage throws inside load. load catches
     * that, so loaded stays false and paint draws nothing.
     */
    public SpriteX( String path ,String image)
    {
    	Image img=null;
    	try
    	{
    		img=GameCanvas.getCachedImage(image);
        }
        catch( Exception e )
        {
        	System.out.println("can't load spx image\n");
        }
        load( path, img );
    }
    
    /**
     * Any read or format error is caught and printed, and loaded then stays false.
     */
    public void load( String path ,Image img) 
    {
        InputStream in = null;
        try
        {
            in = this.getClass().getResourceAsStream( path );
            DataInputStream dis = new DataInputStream( in );        
            
            // The stream begins with this magic int, followed by a version byte.
            if( dis.readInt() != 0x53505258 ) { throw new Exception( "invalid SpriteX format\n" ); }
            if( dis.readByte() != 0x020 ) { throw new Exception( "invalid SpriteX version\n" ); }
            
            // source region data
            regionCount = dis.readInt();
            // Each region is x, y, width and height within the image, in the order paintFrame
            // reads them.
            regions = new int[ regionCount ][ 4 ];
            for( int i = 0; i < regionCount; i++ )
            {
                regions[ i ][ 0 ] = dis.readInt();
                regions[ i ][ 1 ] = dis.readInt();
                regions[ i ][ 2 ] = dis.readInt();
                regions[ i ][ 3 ] = dis.readInt();
            }            
            
            // sequence data
            sequenceCount = dis.readInt();
            sequences = new int[ sequenceCount ][];
            for( int i = 0; i < sequenceCount; i++ )
            {
                // read # x-references, # coordinates, and # bytes
                int refCtr = dis.readInt();
                int coordCtr = dis.readInt();
                int byteCtr = dis.readInt();
                
                // length of the entire packet
                int len = 8 + ( refCtr * 4 ) + ( coordCtr * 4 ) + ( byteCtr * 2 );
                sequences[ i ] = new int[ len ];

                // frame information
                sequences[ i ][ 0 ] = len;                
                sequences[ i ][ 1 ] = refCtr;                
                sequences[ i ][ 2 ] = coordCtr;                
                sequences[ i ][ 3 ] = byteCtr;
                
                // model bounds
                sequences[ i ][ 4 ] = dis.readInt();                
                sequences[ i ][ 5 ] = dis.readInt();                
                sequences[ i ][ 6 ] = dis.readInt();                
                sequences[ i ][ 7 ] = dis.readInt();
                
                // After the 8-int header come refCtr groups of (region index, x offset, y offset,
                // transform), then coordCtr groups of 4 ints, then byteCtr pairs. Painting reads
                // only the ref groups.
                int n = 8;
                for( int j = 0; j < refCtr; j++ )
                {
                    sequences[ i ][ 0 + n ] = dis.readInt();
                    sequences[ i ][ 1 + n ] = dis.readInt();
                    sequences[ i ][ 2 + n ] = dis.readInt();
                    sequences[ i ][ 3 + n ] = dis.readInt(); 
                    n += 4;
                }
                for( int j = 0; j < coordCtr; j++ )
                {
                    sequences[ i ][ 0 + n ] = dis.readInt();
                    sequences[ i ][ 1 + n ] = dis.readInt();
                    sequences[ i ][ 2 + n ] = dis.readInt();
                    sequences[ i ][ 3 + n ] = dis.readInt(); 
                    n += 4;
                }
                for( int j = 0; j < byteCtr; j++ )
                {
                    sequences[ i ][ 0 + n ] = dis.readInt();
                    sequences[ i ][ 1 + n ] = dis.readInt();
                    n += 2;
                }
            }
            
            // frame data
            frameCount = dis.readInt();
            frames = new int[ frameCount ][];
            for( int i = 0; i < frameCount; i++ )
            {
                // read sequence len and pack mode
                int count = dis.readInt();        
                byte mode = dis.readByte();
                // Mode 1 stores (sequence index, duration) pairs; other modes store one sequence
                // index per item. 3 items in mode 1 give 4 + 6 = 10 ints.
                int len = ( mode == 1 ) ? 4 + ( count * 2 ) : 4 + count;
                frames[ i ] = new int[ len ];
                
                // packet length, count, pack mode, transform              
                frames[ i ][ 0 ] = len;                
                frames[ i ][ 1 ] = count;                
                frames[ i ][ 2 ] = mode;
                // paintFrame uses this slot as a Sprite transform for the whole frame, with 0
                // meaning none, so it must be 0 to 7.
                frames[ i ][ 3 ] = dis.readInt();
                
                int n = 4;
                if( mode == 1 )
                {
                    for( int j = 0; j < frames[ i ][ 1 ]; j++ )
                    {
                        frames[ i ][ n ]     = dis.readInt();
                        frames[ i ][ n + 1 ] = dis.readInt();
                        n += 2;
                    }
                } else {
                    for( int j = 0; j < frames[ i ][ 1 ]; j++ )
                    {
                        frames[ i ][ n ] = dis.readInt();
                        n++;
                    }                    
                }
            }    
            
            // prepare to render
            setImage(img);
            loaded = true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed whether or not the load succeeded.
            try { if( in != null ) { in.close(); } } catch( Exception e ) {}
        }
    }
    
    /**
     * Deep copies the frame, sequence and region arrays so the copy's playback is independent. The
     * image reference is shared.
     */
    public SpriteX( SpriteX s )
    {
        this.frameCount = s.frameCount;
        this.sequenceCount = s.sequenceCount;
        this.regionCount = s.regionCount;
        
        this.frames = new int[ frameCount ][];
        this.sequences = new int[ sequenceCount ][];
        this.regions = new int[ regionCount ][];
        
        for( int i = 0; i < frameCount; i++ )
        {
            // Slot 0 of each packet holds that packet's own length.
            int len = s.frames[ i ][ 0 ];
            frames[ i ] = new int[ len ];
            System.arraycopy( s.frames[ i ], 0, frames[ i ], 0, len );
        }
        for( int i = 0; i < sequenceCount; i++ )
        {
            int len = s.sequences[ i ][ 0 ];
            sequences[ i ] = new int[ len ];
            System.arraycopy( s.sequences[ i ], 0, sequences[ i ], 0, len );            
        }
        for( int i = 0; i < regionCount; i++ )
        {
            int len = 4;
            regions[ i ] = new int[ len ];
            System.arraycopy( s.regions[ i ], 0, regions[ i ], 0, len );            
        }
        
        this.sequenceIndex = s.sequenceIndex;
        this.frameIndex = s.frameIndex;
        
        this.image = s.image;
        this.offsetX = s.offsetX;
        this.offsetY = s.offsetY;
        
        this.loaded = s.loaded;
        this.lastTime = s.lastTime;
        this.frameDirty = s.frameDirty;
        this.stopped = s.stopped;
    }
    
    /**
     * @return whether this SpriteX is running.
     */
    public boolean isRunning()
    {
        return !stopped;
    }
    
    /**
     * Set the image of the SpriteX.
     */
    public void setImage( Image im )
    {
        if( im == null ) { throw new NullPointerException(); }
        image = im;
    }
    
    /**
     * Set the animation sequence of the SpriteX.
     */
    public void setSequence( int idx )
    {
        // sequenceIndex indexes frames, so frameCount is the bound. Clearing frameDirty makes the
        // next update restart the timer.
        if( idx >= 0 && idx < frameCount )
        {   
            sequenceIndex = idx;
            frameIndex = 0;
            frameDirty = false;
        } else { throw new IndexOutOfBoundsException(); }
    }
    
    /**
     * Set the currently painted frame in the sequence.
     */
    public void setFrame( int idx )
    {
        // Clearing frameDirty makes the next update take its time as this frame's start.
        if( idx >= 0 && idx < getSequenceLength() )
        {   
            frameIndex = idx;
            frameDirty = false;
        } else { throw new IndexOutOfBoundsException(); }
    }
    
    /**
     * @return the transform of the current animation, applied to every part; 0 for none.
     */
    public int getFrameTransform()
    {
        // paintFrame uses this value as a transform index 0 to 7 applied to every part. 0 draws
        // parts untransformed.
        return frames[ sequenceIndex ][ 3 ];
    }
    
    /**
     * Advances to the next frame in the sequence.
     */
    public void advanceFrame()
    {
        // Wraps to 0 after the last item. An animation with no items would throw
        // ArithmeticException.
        frameIndex = ( frameIndex + 1 ) % getSequenceLength();
        frameDirty = false;
    }

    /**
     * Update according to a time source.  If the SpriteX is animating
     * with timed frames, advances to the next frame as times expire.
     *
     * The time source is a timestamp, in milliseconds, that corresponds 
     * to the desired animation time.  The time source need not wall time
     * as long as the timestamps are in milliseconds and are monotonically
     * increasing.
     *
     * If the SpriteX is not animating with timed frames, the timestamp is
     * ignored.  To reset the animation with a new time source, simply 
     * call either the setFrame() or setSequence() methods.
     */
    public void update( long time )
    {
        if( !isRunning() ) { return; }
        
        // update the animation if needed
        if( hasTimedFrames() )
        {            
            if( !frameDirty )
            {
                /**
                 * A subtle detail here:
                 *
                 * If a sequence or frame index is set while the SpriteX
                 * has timed frames, we have no way of knowing when that
                 * corresponding time source started; we only know the 
                 * amount of time that corresponding time source is into
                 * the future.  
                 *
                 * So, we begin animating when the first request is made
                 * after a sequence or frame is selected.
                 */
                 
                frameDirty = true;
                lastTime = time;
            }
            
            int duration = getFrameDuration();
            
            // At most one frame advances per call, however late the call is. With a 100 ms
            // duration, lastTime 1000 and time 1250, one step is taken and lastTime becomes 1250,
            // so the extra time is not caught up.
            if( time - lastTime >= duration )
            {
                advanceFrame();
                lastTime = time;
            }
        }
    }

    /** 
     * Update according to the system time.  If the SpriteX is animating
     * with timed frames, advances to the next frame as times expire.
     */
    public void tick()
    {
        if( !isRunning() ) { return; }
        
        update( System.currentTimeMillis() );
    }
    
    /**
     * @returns the reference for the current animation frame.
     */
    public int getFrameRef()
    {
        // Timed animations store pairs, so item 2 sits at slot 8 there and at slot 6 otherwise.
        // The returned value indexes sequences.
        if( hasTimedFrames() )
          return frames[ sequenceIndex ][ 4 + frameIndex * 2 ];
        else
          return frames[ sequenceIndex ][ 4 + frameIndex ];
    }
      
    /**
     * @returns the length of the current sequence.
     */
    public int getSequenceLength()
    {
        return frames[ sequenceIndex ][ 1 ];
    }
    
    /**
     * @returns true if the SpriteX animates with timed frames,
     * false otherwise.
     */
    public boolean hasTimedFrames()
    {
        if( frames[ sequenceIndex ][ 2 ] == 1 )
        {
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * @returns the duration of the current animation frame.
     */
    public int getFrameDuration()
    {
        // Reads the second int of a pair, so it is meaningful only when hasTimedFrames is true.
        // update calls it only then.
        return frames[ sequenceIndex ][ 4 + frameIndex * 2 + 1 ];
    }
    
    /**
     * Set the drawing offset of the SpriteX.
     */
    public void setOffset( int x, int y )
    {
        offsetX = x;
        offsetY = y;
    }
    
    /**
     * Paint the SpriteX at the specified position in the graphics.
     */
    public void paint( Graphics g, int x, int y )
    {
        paintFrame( g, x, y );
    }
    
    /**
     * Paint the SpriteX at the specified position in the graphics.  
     */
    public void paintFrame( Graphics g, int x, int y )
    {
       if( g == null ) { throw new NullPointerException(); }
        
        // A sprite whose load failed draws nothing.
        if( !loaded ) { return; }
        
        int frameTransform = getFrameTransform();
        
        // Parts are drawn either with their stored transform, or with the frame transform folded
        // into each part's transform and position.
        if( frameTransform == 0 )
        {
            int ptr = getFrameRef();            
            int refCtr = sequences[ ptr ][ 1 ];               
                        
            int n = 8; // offset to the start of reference data
            for( int i = 0; i < refCtr; i++ )
            {
                int idx = sequences[ ptr ][ 0 + n ];
                int dx = sequences[ ptr ][ 1 + n ] + x;
                int dy = sequences[ ptr ][ 2 + n ] + y;
                int ref = sequences[ ptr ][ 3 + n ];
                
                int x2 = regions[ idx ][ 0 ];
                int y2 = regions[ idx ][ 1 ];
                int w2 = regions[ idx ][ 2 ];
                int h2 = regions[ idx ][ 3 ];
                
                SpriteX.drawRegion( g, image, x2, y2, w2, h2, ref, dx, dy, Graphics.LEFT | Graphics.TOP );
                
                n += 4;
            }   
        }
        else
        {
            int ptr = getFrameRef();
            int refCtr = sequences[ ptr ][ 1 ];               
                        
            int n = 8; // offset to the start of reference data
            for( int i = 0; i < refCtr; i++ )
            {
                int idx = sequences[ ptr ][ 0 + n ];
                int dx = sequences[ ptr ][ 1 + n ] + x;
                int dy = sequences[ ptr ][ 2 + n ] + y;
                int ref = sequences[ ptr ][ 3 + n ];
                
                int x2 = regions[ idx ][ 0 ];
                int y2 = regions[ idx ][ 1 ];
                int w2 = regions[ idx ][ 2 ];
                int h2 = regions[ idx ][ 3 ];
                                             
                // offset of the draw position relative to the origin
                int relX = x - dx;
                // relX and relY are the part's offsets from the drawing origin, negated.
                int relY = y - dy;
                                
                // compute new coordinates + reference
                ref = transformTable[ ref ][ frameTransform ];
                
                switch( frameTransform )
                {
                    case Sprite.TRANS_MIRROR_ROT180:
                        dy = y - ( h2 - relY );
                        break;
                    case Sprite.TRANS_MIRROR:
                        // Mirroring reflects the part around the origin. A 10-wide part at offset
                        // 5 spans 5 to 15 and moves to span -15 to -5.
                        dx = x - ( w2 - relX );
                        break;
                    case Sprite.TRANS_ROT180:
                        dx = x - ( w2 - relX );
                        dy = y - ( h2 - relY );
                        break;
                    case Sprite.TRANS_MIRROR_ROT270:
                        // For quarter turns, width and height swap roles, so the x and y offsets
                        // trade places.
                        dx = x - relY;
                        dy = y - relX;
                        break;
                    case Sprite.TRANS_ROT90:
                        dx = x - ( h2 - relY );
                        dy = y - relX;
                        break;
                    case Sprite.TRANS_ROT270:
                        dx = x - relY;
                        dy = y - ( w2 - relX );
                        break;
                    case Sprite.TRANS_MIRROR_ROT90:
                        dx = x - ( h2 - relY );
                        dy = y - ( w2 - relX );
                        break;
                }
                
                SpriteX.drawRegion( g, image, x2, y2, w2, h2, ref, dx, dy, Graphics.LEFT | Graphics.TOP );
                
                n += 4;
            }     
            
        } 
        
    }
    
    /**
     * Draw an anchored region of a source image which is transformed
     * according to the specified transform into this Graphics.
     *
     * @param g the destination Graphics.
     * @param src the source Image.
     * @param x_src the left corner of the region.
     * @param y_src the upper corner of the region.
     * @param width the width of the region.
     * @param height the height of the region
     * @param transform the transform to be applied to the region.
     * @param x_dest the x coordinate of the anchor point in the destination.
     * @param y_dest the y coordinate of the anchor point in the destination.
     * @param anchor the anchor point for positioning the region within the
     * destination image.
     */
    public static void drawRegionAnchored( Graphics g, Image src,
						   int x_src, int y_src,
						   int width, int height,
						   int transform,
						   int x_dest, int y_dest,
						   int anchor )
    {
        // Throws for a null g or src, for anchors other than 0 or one horizontal plus one vertical
        // flag, for transforms outside 0 to 7, and for regions outside the image. Anchor 0 is
        // treated as top-left.
        if( g == null )
        {
            throw new NullPointerException();
        }
        if( src == null )
        {
            throw new NullPointerException();
        }
        
        // check anchor points
        switch( anchor )
        {
            
        case 0:  
        case Graphics.HCENTER | Graphics.VCENTER:
        case Graphics.VCENTER | Graphics.LEFT:
        case Graphics.VCENTER | Graphics.RIGHT:
        case Graphics.TOP | Graphics.HCENTER:
        case Graphics.TOP | Graphics.LEFT:
        case Graphics.TOP | Graphics.RIGHT:
        case Graphics.BOTTOM | Graphics.HCENTER:
        case Graphics.BOTTOM | Graphics.LEFT:
        case Graphics.BOTTOM | Graphics.RIGHT:
            break;            
        default:
            throw new IllegalArgumentException();
        }        
        
        
        // check transforms
        if( transform < 0 || transform > 7 )
        {
            throw new IllegalArgumentException();
        }
        
        // check region
        if( (width < 0) || (height < 0) || (x_src < 0) || (y_src < 0) ||
             ((x_src + width) > src.getWidth()) ||
             ((y_src + height) > src.getHeight()) )
        {
            throw new IllegalArgumentException();
        }
        
        // Saved so the clip can be restored after drawing, since clipRect below only narrows it.
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();
        
        // transforms 4 to 7 swap the width and height of the region
        if ((transform & 4) != 0)
        {
            // Anchor flags move the top-left by the drawn size. A region 10 wide and 20 high,
            // turned a quarter, is drawn 20 wide, so RIGHT shifts x by 20.
            if (anchor!= 0)
            {
                if ((anchor & Graphics.BOTTOM)!= 0)
                {
                    y_dest -= width;
                }
                if ((anchor & Graphics.RIGHT)!= 0)
                {
                    x_dest -= height;
                }
                if ((anchor & Graphics.HCENTER)!= 0)
                {
                    x_dest -= (height /2);
                }
                if ((anchor & Graphics.VCENTER)!= 0)
                {
                    y_dest -= (width /2);            
                }
            }
            
            // The clip limits drawing to the region even though the whole image is drawn.
            g.clipRect(x_dest,y_dest, height, width );
        } else{
           if (anchor!= 0)
            {
                if ((anchor & Graphics.BOTTOM)!= 0)
                {
                    y_dest -= height;
                }
                if ((anchor & Graphics.RIGHT)!= 0)
                {
                    x_dest -= width;
                }
                if ((anchor & Graphics.HCENTER)!= 0)
                {
                    x_dest -= (width /2);
                }
                if ((anchor & Graphics.VCENTER)!= 0)
                {
                    y_dest -= (height /2);            
                }
            }
            g.clipRect(x_dest,y_dest, width, height );
        }

        int dgtransform=0;
        int x=0;
        int y=0;
        
        switch (transform)
        {
  
        case Sprite.TRANS_NONE:
            // Without a transform, a plain drawImage offset by the region origin is enough.
            g.drawImage(src,x_dest - (x_src),y_dest - (y_src),0);
            g.setClip(clipx,clipy,clipw,cliph);
            return;
           
        case Sprite.TRANS_MIRROR_ROT180:
            dgtransform=DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_180;
            x=x_src;
            y = src.getHeight() - (y_src + height);
            break;
	    
        case Sprite.TRANS_MIRROR:
            dgtransform=DirectGraphics.FLIP_HORIZONTAL;
            // Mirroring moves the region within the image. A 16-wide region at x 16 in a 64-wide
            // image starts at 64 - 32 = 32 after the flip, so the image is drawn 32 to the left of
            // x_dest.
            x = src.getWidth() - (x_src + width);
            y=y_src;
            break;
	    
        case Sprite.TRANS_ROT180:
            dgtransform=DirectGraphics.ROTATE_180;
            x = src.getWidth() - (x_src + width);
            y = src.getHeight() - (y_src + height);
            break;

        case Sprite.TRANS_MIRROR_ROT270:
            dgtransform=DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270;
            x = y_src;
            y = x_src;
            break;
    
        case Sprite.TRANS_ROT90:
            // Sprite rotations turn clockwise and DirectGraphics rotations counter-clockwise, so
            // ROT90 pairs with ROTATE_270.
            dgtransform=DirectGraphics.ROTATE_270;
            x = src.getHeight() - (y_src + height);
            y = x_src;
            break;
    
        case Sprite.TRANS_ROT270:
            dgtransform=DirectGraphics.ROTATE_90;
            x = y_src;
            y = src.getWidth() - (x_src + width);
            break;
    
        case Sprite.TRANS_MIRROR_ROT90:
            dgtransform=DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90;
            x = src.getHeight() - (y_src + height);
            y= src.getWidth() - (x_src + width);
            break;
        }
        DirectGraphics dg=DirectUtils.getDirectGraphics(g);
        dg.drawImage( src, x_dest-x, y_dest-y, 0, dgtransform );
        g.setClip(clipx,clipy,clipw,cliph);
    }
    
    public static void drawRegion( Graphics g, Image src,
                                   int x_src, int y_src,
                                   int width, int height,
                                   int transform,
                                   int x_dest, int y_dest,
                                   int anchor )
    {
        
        drawRegionAnchored(g, src,
                                   x_src, y_src,
                                   width, height,
                                   transform,
                                   x_dest, y_dest,
                                   anchor );
        
    }
    
}
