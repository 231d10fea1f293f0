/*
 * Static drawing helpers for a 240x320 screen: random integers, outlined text, digit strings cut
 * from glyph strip images, character-based line wrapping, image loading, whole-image flips and
 * rotations through the Nokia DirectGraphics API, and LZSS decompression of byte arrays. Glyph
 * draws clip to one cell, offset the whole strip, and then call resetClip, which sets the clip
 * back to the full screen rather than to any clip the caller had.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class RenderUtil{
	public RenderUtil(){}
	public Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	public static Random random =new Random(); 
	public static int randomInt(int min,int max)
	{
		// The >>>1 clears the sign bit so the remainder is never negative. With min 3 and max 5
		// the remainder is 0 to 2, giving 3 to 5. If max is min-1, the modulus is zero and an
		// ArithmeticException is thrown.
		return 	((random.nextInt())>>>1)%(max-min+1)+min;
	}
	public static void drawOutlinedText(Graphics g, String text, int x, int y ,int outcolor, int incolor,int anchor){
	    // Drawn back to front: a black drop shadow two pixels down and right, then four one-pixel
	    // offsets in outcolor to form the outline, then the fill in incolor on top.
	    g.setColor(0);
		g.drawString( text, x+2, y+2, anchor );
		g.setColor( outcolor );
		g.drawString( text, x-1, y, anchor );
		g.drawString( text, x+1, y, anchor );
		g.drawString( text, x, y-1, anchor );
		g.drawString( text, x, y+1, anchor );
		g.setColor( incolor  );
		g.drawString( text, x, y, anchor );
		
	}
	public static void drawImageText(Graphics g, String text, Image textImage, int x, int y){
	
		// The strip is split into 11 equal cells, with digit d in cell d. Each character clips to
		// its own slot and shifts the strip left by skip cells. For "42", the first character
		// draws the strip at x-4*width, so cell 4 shows at x.
		int skip = 0;
		int height=textImage.getHeight();
		int width=textImage.getWidth()/11;
		for(int i=0;i<text.length();i++){
			
			if(text.charAt(i)=='/' || text.charAt(i)=='+'|| text.charAt(i)=='*')
					skip=10;
			else
			if(text.charAt(i)=='%' || text.charAt(i)=='-'|| text.charAt(i)=='#')
					skip=11;
			else
				skip=text.charAt(i)-'0';

		
			g.setClip(x+i*width,y,width,height);
			g.drawImage(textImage,x+(i-skip)*width,y,0);
			resetClip(g);
		}
	
	}
public static void drawImageNumber(Graphics g, String text, Image numbers, int x, int y){
	
		// Uses the same cell scheme as drawImageText, on a strip split into 10 cells.
		int skip = 0;
		int height=numbers.getHeight();
		int width=numbers.getWidth()/10;
		for(int i=0;i<text.length();i++){
			
			if(text.charAt(i)=='/' || text.charAt(i)=='+'|| text.charAt(i)=='*')
					skip=10;
			else
			if(text.charAt(i)=='%' || text.charAt(i)=='-'|| text.charAt(i)=='#')
					skip=11;
			else
				skip=text.charAt(i)-'0';

		
			g.setClip(x+i*width,y,width,height);
			g.drawImage(numbers,x+(i-skip)*width,y,0);
			resetClip(g);
		}
	
	}
public static void resetClip(Graphics g){
	g.setClip(0,0,240,320);
	}
/**
 * Wraps by character, not by word, and measures with GameCanvas.smallFont. With a char width of 4
 * and parentWidth 10, "abcd" gives "ab" then "cd": c pushes the width to 12, so the line ends
 * before c and c opens the next line. An empty string yields one empty line.
 */
public static String[] wrapText (String string,int parentWidth){
		int cursor=0;
		
		int startIndex=0;
		int index=0;
		
		int width=0;
		int lines = 0;
		Vector textVector= new Vector();
		
		// a trailing newline is added so the last line gets flushed
		string = new StringBuffer().append(string).append('\n').toString();
		

		
		
		while(index<string.length()){
			width+=GameCanvas.smallFont.charWidth(string.charAt(index));
			//parent container reached do char wrap
			if(width>=parentWidth || string.charAt(index)== '\n' ){	
				textVector.addElement( string.substring(startIndex,index ) );
				startIndex=index;
				//delete control char
				if(string.charAt(index)== '\n')
					startIndex++;
				lines++;
				// The carried character opens the next line with its own width.
				width=startIndex>index?0:GameCanvas.smallFont.charWidth(string.charAt(index));
			}
			
			index++;
			
		}
		
		
		String wraptext[]=new String[textVector.size()];
		for(int i=0;i<textVector.size();i++){
		
			wraptext[i]=(String)textVector.elementAt(i);
			
		}	
		
		return wraptext;
		
	}
	/**
	 * Returns null if createImage throws IOException, so callers must check the result.
	 */
	public static Image loadImage(String key){
		Image image=null;
		try{
		
		
				image=Image.createImage(key);
				
			
			
		}catch(IOException e){
		}
		return  image;	
	}
/**
 * Maps a MIDP Sprite transform to DirectGraphics flags and moves the region's source corner to
 * where it lands in the transformed image. It then draws the whole image shifted so that corner
 * sits at the destination, and sets no clip. For the full-image region that drawTransformed
 * passes, every case works out to an offset of 0; for example, TRANS_MIRROR gives width-(0+width).
 */
private static void drawTransformedRegion(Graphics g, Image src,int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
    int dgTransform=0;
    switch ( transform ) {
	case Sprite.TRANS_NONE:
	    dgTransform=0;
	    
	    break;
	case Sprite.TRANS_MIRROR_ROT180:
	    dgTransform=DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_180;
           y_src = src.getHeight() - (y_src + height);
	    break;
	case Sprite.TRANS_MIRROR:
	    dgTransform=DirectGraphics.FLIP_HORIZONTAL;
           x_src = src.getWidth() - (x_src + width);
	    break;
	case Sprite.TRANS_ROT180:
	    dgTransform=DirectGraphics.ROTATE_180;
           x_src = src.getWidth() - (x_src + width);
           y_src = src.getHeight() - (y_src + height);
	    break;
	case Sprite.TRANS_MIRROR_ROT270:
	    dgTransform=DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90;
           // The variable a is declared here and reused by later cases, since all cases of a
           // switch share one scope.
           int a = x_src;
           x_src = src.getHeight() - (y_src + height);
           y_src= src.getWidth() - (a + width);
	    break;
	case Sprite.TRANS_ROT90:
	    dgTransform=DirectGraphics.ROTATE_270;
           a = y_src;
           y_src = x_src;
           x_src = src.getHeight() - (a + height);
	    break;
	case Sprite.TRANS_ROT270:
	    dgTransform=DirectGraphics.ROTATE_90;
           a = x_src;
           x_src = y_src;
           y_src = src.getWidth() - (a + width);
	    break;
	case Sprite.TRANS_MIRROR_ROT90:
	    dgTransform=DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270;
           a = x_src;
           x_src = y_src;
           y_src = a;
	    break;
	default:
	    dgTransform=0;
	    break;
    }
    DirectGraphics dg=DirectUtils.getDirectGraphics(g); 
    dg.drawImage( src, x_dest - x_src, y_dest - y_src, anchor, dgTransform );
}

public static void drawTransformed(Graphics g, Image src,byte transform, int x_dest, int y_dest)
{
drawTransformedRegion(g, src, 0, 0, src.getWidth(), src.getHeight(), transform, x_dest, y_dest, 0);
}
	public static byte [] decompress( byte[] packed )
	{	
		// If decoding throws, the input is returned unchanged, because unpacked is only replaced
		// after the decode finishes.
		byte [] unpacked = packed;
		
		ByteArrayInputStream in = new ByteArrayInputStream( packed );
		ByteArrayOutputStream out = new ByteArrayOutputStream(); 
		try
		{
			// skip the 4-byte header
			byte [] prefix=new byte[4];
			
			in.read(prefix);
			lzssDecode( in, out, 0, 1);
			unpacked = out.toByteArray();
		}
		catch (Exception e)
		{
		} 
		
		return unpacked;
	} 
	public static final int lzssDecode( ByteArrayInputStream inputStream, ByteArrayOutputStream outputStream, int textBytes, int length )
	{
		// STATES
		final int FLAG            =0;
		final int UNCOMPRESSED    =1;
		final int COMPRESSED      =2;
	
		// CONSTANTS
		final int N               =4096;  // window buffer size
		final int F               =18;    // look-ahead size
		final int THRESHOLD       =2;
	
		// LOCALS
		final byte[] textBuffer   =new byte[N + F - 1];
		int state                 =FLAG;
	
		int currentFlag           =0;
		int currentByte           =0;
		int ch                    =0;
		int r                     =0;
		int c                     =0;
		int i                     =0;
		int len                   =0;
		int j                     =0;
	
		textBytes=0;
	
		if (state == FLAG)
		{
			// Writing starts at N-F, which is 4078. The encoder must start at the same position,
			// since offsets are absolute positions in the ring.
			r         =N - F;
			currentFlag   =0;
		}
		
		while(true)
		{
			// copy the pending match out of the window
			if (state == COMPRESSED && c <= len)
			{
				// read contents of the buffer before writing new data
				ch            =textBuffer[i+c & N - 1];
	
				// Each copied byte is written back at r before the next read, so a reference can
				// overlap the bytes it produces and repeat a short run.
				textBuffer[r]=(byte)ch;
				outputStream.write((byte)ch);
				textBytes++;
				r             =r+1 & N - 1;
				c++;
				continue;
			}
	
			// Each flag is for 8 elements.
			currentFlag >>>= 1;
			// OR-ing 0xFF00 into a flag byte keeps bit 8 set through seven shifts and clears it on
			// the eighth, so a new flag byte is read once all eight bits are used. Flag 0x05
			// becomes 0xFF05: literal, reference, literal, then five references.
			if ((currentFlag & 256) == 0)
			{
				if((currentByte   =inputStream.read())== -1)
				{
					// End of input stops decoding here, or after a literal or reference cut short
					// below; bytes already written are kept.
					break;
				}
				
				currentFlag   =currentByte | 65280;
			}
	
			// check flag bit for compressed or uncompressed
			if ((currentFlag & 1) == 1)
			{
				// Uncompressed!
				// Read next byte out of the inputStream (8 bits)
				if ((currentByte   =inputStream.read())!= -1)
				{
					textBuffer[r]=(byte)currentByte;
					
					r             =r+1 & N - 1;
					outputStream.write((byte)currentByte);
					textBytes++;
					state         =UNCOMPRESSED;
					continue;
				}
			}
			else
			{
	
				// Compressed
				// read offset & length
				if ((currentByte   =inputStream.read())!= -1 && (j   =inputStream.read())!= -1)
				{
					// 12-bit window offset
					i   =currentByte | (j & 240) << 4;
	
					// 4-bit match length, plus THRESHOLD
					len = (j & 15) + THRESHOLD;
					// c runs from 0 to len inclusive, so a reference copies len+1 bytes, from 3 to
					// 18. Bytes 0x10 and 0x35 give offset 0x310 and copy 8 bytes.
					c   =0;
	
					state   =COMPRESSED;
					continue;
				}
			}
			// We have reached the end of the input stream... 
			break;
		}
		// return the number of bytes written, or -1 if none
		return (textBytes == 0) ? -1 : textBytes;
	}
	
	
}
