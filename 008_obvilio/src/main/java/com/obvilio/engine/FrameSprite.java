/*
 * Draws animation frames cut from sheet images. load reads per-frame source rectangles from a
 * stream and builds the images from a PNG resource. The draw methods decode a packed frame word
 * into a frame index, a transform and an anchor. drawFrame and drawClippedFrame pass the region to
 * Graphics.drawRegion, the second clipped to a box, while drawFrameScaled resamples pixels of the
 * first image through drawRgbScaled.
 */
package com.obvilio.engine;

import com.obvilio.util.ResourceUtil;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite extends Sprite
{
	
	
	
	
	
	private short type;
	
	private Image[ ] images;
	
	
	

	/**
	 * The row is chosen by the rotation bits and the column by the flip bits. Entries are MIDP
	 * drawRegion transform codes, so row 0 gives none, mirror, vertical flip (mirror with 180
	 * rotation) and 180 rotation.
	 */
	public final static int[ ][ ] orientationTable= {
		{ 0, 2, 1, 3 } ,
		{ 5, 4, 7, 6 } ,
		{ 3, 1, 2, 0 } ,
		{ 6, 7, 4, 5 } ,
	};
	
	private FrameSprite( )
	{
	}
	
	
	// k: bits 0-11 frame index, bits 12-13 rotation, bits 14/15 and 30/31 mirroring and anchoring
	public void drawFrame( Graphics g , int x , int y , int k , int frame , int level ,
						boolean BtEdge )
	{
		try
		{

			// Column index: bit 31 xor bit 15 selects column 1 (mirror in row 0), bit 30 xor bit
			// 14 selects column 2, and both give column 3. A flip set in both its high and its low
			// bit cancels out.
			int i_WhoBigLook= 0;

			if( ( ( ( k >> 31 ) & 0x1 ) ^ ( ( k >> 15 ) & 0x1 ) ) != 0 )
			{
				i_WhoBigLook= 1;
			}
			if( ( ( ( k >> 30 ) & 0x1 ) ^ ( ( k >> 14 ) & 0x1 ) ) != 0 )
			{
				i_WhoBigLook= ( i_WhoBigLook > 0 ? 3 : 2 );
			}

			int flag= k;
			k&= 0xFFF;

			int iWidthDrawSize= widths[ k ];
			int iHeightDrawSize= heights[ k ];

			int iDrawMode= 0;
			// 0x1000 and 0x3000 are quarter turns (rows 3 and 1), so the drawn width and height
			// swap; 0x2000 is a half turn and keeps them.
			switch( flag & 0x3000 )
			{
			case 0x0000:
			{
				iDrawMode= FrameSprite.orientationTable[ 0 ][ i_WhoBigLook ];
			}
				break;

			case 0x1000:
			{
				iDrawMode= FrameSprite.orientationTable[ 3 ][ i_WhoBigLook ];

				iWidthDrawSize= heights[ k ];
				iHeightDrawSize= widths[ k ];
			}
				break;

			case 0x2000:
			{
				iDrawMode= FrameSprite.orientationTable[ 2 ][ i_WhoBigLook ];
			}
				break;

			case 0x3000:
			{
				iDrawMode= FrameSprite.orientationTable[ 1 ][ i_WhoBigLook ];

				iWidthDrawSize= heights[ k ];
				iHeightDrawSize= widths[ k ];
			}
				break;
			}

			// Bits 31 and 30 make x and y the right and bottom edge, measured after rotation: a 16
			// by 32 frame with 0x1000 set is 32 wide, so x moves 32 left.
			if( ( flag & 0x80000000 ) != 0 )
				x-= iWidthDrawSize;
			if( ( flag & 0x40000000 ) != 0 )
				y-= iHeightDrawSize;

			int drawX= 0;
			int drawY= 0;

			if( ( ( y > 0 ) && ( y < 0 ) ) || ( y < 0 ) || ( ( y == 0 ) && ( heights[ k ] > 0 ) ) )
			{
				drawY= -y;
			}

			// The unrotated source rectangle is passed; drawRegion applies iDrawMode itself and
			// places the result's top-left corner at x, y.
			g.drawRegion( images[ frame ] , srcX[ k ] , srcY[ k ] , widths[ k ] ,
							heights[ k ] , iDrawMode , x , y ,
							( Graphics.LEFT | Graphics.TOP ) );

		}
		catch( Exception e )
		{
			e.printStackTrace( );
		}
	}
	
	/**
	 * Draws like drawFrame but only inside the box iBtX, iBtY, iBtW, iBtH, by setting the clip of
	 * g to the overlap of frame and box; that clip remains on g after the call.
	 */
	public void drawClippedFrame( Graphics g , int x , int y , int k , int frame ,
									int level , int iBtX , int iBtY , int iBtW , int iBtH )
	{
		try
		{
			int i_WhoBigLook= 0;
			if( ( ( ( k >> 31 ) & 0x1 ) ^ ( ( k >> 15 ) & 0x1 ) ) != 0 )
				i_WhoBigLook= 1;
			if( ( ( ( k >> 30 ) & 0x1 ) ^ ( ( k >> 14 ) & 0x1 ) ) != 0 )
				i_WhoBigLook= ( i_WhoBigLook > 0 ? 3 : 2 );

			int flag= k;
			k&= 0xFFF;

			int iWidthDrawSize= widths[ k ];
			int iHeightDrawSize= heights[ k ];

			int iDrawMode= 0;
			switch( flag & 0x3000 )
			{
			case 0x0000:
			{
				iDrawMode= FrameSprite.orientationTable[ 0 ][ i_WhoBigLook ];
			}
				break;

			case 0x1000:
			{
				iDrawMode= FrameSprite.orientationTable[ 3 ][ i_WhoBigLook ];

				iWidthDrawSize= heights[ k ];
				iHeightDrawSize= widths[ k ];
			}
				break;

			case 0x2000:
			{
				iDrawMode= FrameSprite.orientationTable[ 2 ][ i_WhoBigLook ];
			}
				break;

			case 0x3000:
			{
				iDrawMode= FrameSprite.orientationTable[ 1 ][ i_WhoBigLook ];

				iWidthDrawSize= heights[ k ];
				iHeightDrawSize= widths[ k ];
			}
				break;
			}

			if( ( flag & 0x80000000 ) != 0 )
				x-= iWidthDrawSize;
			if( ( flag & 0x40000000 ) != 0 )
				y-= iHeightDrawSize;


			if( x > 240 || ( x + iWidthDrawSize ) < 0 || y > 320 || ( y + iHeightDrawSize ) < 0 )
				return;

			int iBeginX= x;
			int iSizeW= iWidthDrawSize;
			int iBeginY= y;
			int iSizeH= iHeightDrawSize;

			if( ( x + iWidthDrawSize ) <= iBtX || x >= iBtX + iBtW || ( y + iHeightDrawSize ) <= iBtY ||
				y >= iBtY + iBtH )
				return;


			// Example: x 10, width 30 and a box starting at 20 with width 15 give begin 20 and
			// size 20 after the left cut. Size then becomes 15 because the right edge 40 passes
			// 35.
			if( iBeginX < iBtX )
			{
				iBeginX= iBtX;
				iSizeW= iWidthDrawSize - ( iBtX - x );
			}

			if( ( x + iWidthDrawSize ) > ( iBtX + iBtW ) )
				iSizeW= ( iBtX + iBtW ) - iBeginX;

			if( iBeginY < iBtY )
			{

				iBeginY= iBtY;
				iSizeH= iHeightDrawSize - ( iBtY - y );
			}

			if( ( y + iHeightDrawSize ) > ( iBtY + iBtH ) )
				iSizeH= ( iBtY + iBtH ) - iBeginY;

			g.setClip( iBeginX , iBeginY , iSizeW , iSizeH );


			g.drawRegion( images[ frame ] , srcX[ k ] , srcY[ k ] , widths[ k ] ,
							heights[ k ] , iDrawMode , x , y , ( Graphics.LEFT | Graphics.TOP ) );
		}
		catch( Exception e )
		{
			e.printStackTrace( );
		}
	}
	
	
	
	/**
	 * After this, draw calls meet null arrays; the draw methods catch and print the exception.
	 */
	public void release( )
	{
		srcX= null;
		srcY= null;
		widths= null;
		heights= null;

		for( int i= 0 ; i < images.length ; i++ )
			images[ i ]= null;

		images= null;
	}
	
	/**
	 * Stream layout: a type byte, a frame count, then per frame source x and y as shorts and width
	 * and height as bytes. Then comes an image count and, if it is above one, a patch offset and
	 * length. Returns null on any exception.
	 */
	protected static Sprite load( InputStream stream , int code )
	{
		int Ltheclass= code / 10;
		int res= code % 10;

		FrameSprite instance= new FrameSprite( );

		try
		{
			instance.type= ( short )ResourceUtil.readByte( stream );

			instance.frameCount= ResourceUtil.readShort( stream );
			instance.srcX= new short[ instance.frameCount ];
			instance.srcY= new short[ instance.frameCount ];
			instance.widths= new short[ instance.frameCount ];
			instance.heights= new short[ instance.frameCount ];

			for( int i= 0 ; i < instance.frameCount ; i++ )
			{
				instance.srcX[ i ]= ResourceUtil.readShort( stream );
				instance.srcY[ i ]= ResourceUtil.readShort( stream );
				// Sizes are unsigned: a byte read as -56 becomes 200.
				instance.widths[ i ]= ( short )ResourceUtil.readByte( stream );
				if( instance.widths[ i ] < 0 )
					instance.widths[ i ]+= 256;
				instance.heights[ i ]= ( short )ResourceUtil.readByte( stream );
				if( instance.heights[ i ] < 0 )
					instance.heights[ i ]+= 256;
			}

			instance.imageCount= ResourceUtil.readByte( stream );
            
			short imagecount_lostbyte= 0;
			short imagelen_lostbyte= 0;
            
			byte[ ] buf= null;
			instance.images= new Image[ instance.imageCount ];


			// further images are the first one with a patched byte range
			if( instance.imageCount > 1 )
			{

				imagecount_lostbyte= ResourceUtil.readShort( stream );
				imagelen_lostbyte= ResourceUtil.readShort( stream );
			}


			int icount= 0;
			int ilen= 0;

			

            icount= Ltheclass;
            ilen= res;
            ilen= ilen % 10;

			String sname= "/res/" + code + ".png";
			
			byte[ ] theRead= ResourceUtil.readFile( sname );

			// Each image after the first copies the next patch-length bytes from the stream into
			// the same PNG bytes at the patch offset, then decodes the whole array.
			for( int i= 0 ; i < instance.imageCount ; i++ )
			{
				if( i > 0 )
				{
					if( buf == null )
						buf= new byte[ imagelen_lostbyte ];

					ResourceUtil.readFully( stream , buf , 0 , buf.length );

					System.arraycopy( buf , 0 , theRead , imagecount_lostbyte , imagelen_lostbyte );
				}
				instance.images[ i ]= Image.createImage( theRead , 0 , theRead.length );
			}
			theRead= null;
			buf= null;
			stream.close( );

			instance.imageWidth= instance.images[ 0 ].getWidth( );
			instance.imageHeight= instance.images[ 0 ].getHeight( );
		}
		catch( Exception e )
		{
			return null;
		}

		return instance;
	}

	
	/**
	 * Scales each side to size + size*Radio*100/1000, so width 20 with Radio 5 draws 30 wide. Only
	 * bit 31 of k is read: it mirrors the draw and takes x as the right edge. Rotation and the
	 * other flip bits are ignored.
	 */
	public void drawFrameScaled( Graphics g , int x , int y , int k , int FrameCount , int Radio )
	{
		try
		{
			int flip= 0;

			int i_WhoBigLook= 0;
			int flag= k;
			k&= 0xFFF;

			loadedCount= i_WhoBigLook= ( ( flag >> 31 ) & 0x1 );

			if( loadedCount != 0 )
			{
				flip|= 0x2000;
				x-= widths[ k ] + widths[ k ] * Radio * 100 / 1000;
			}


			if( x > 240 || ( x + widths[ k ] + widths[ k ] * Radio * 100 / 1000 ) < 0 || y > 320 ||
				( y + heights[ k ] + heights[ k ] * Radio * 100 / 1000 ) < 0 )
				return;
			drawRgbScaled( g , x , y , widths[ k ] + widths[ k ] * Radio * 100 / 1000 ,
					heights[ k ] + heights[ k ] * Radio * 100 / 1000 , srcX[ k ] , srcY[ k ] ,
					widths[ k ] , heights[ k ] , flip );
		}
		catch( Exception e )
		{
			e.printStackTrace( );
			System.out.println( " SptSetImage::draw() Err: " + e + k );
		}
	}
	
    private void drawRgbScaled( Graphics pG, int pX, int pY, int pW,
            int pH, int pSrcX, int pSrcY, int pSrcW, int pSrcH,
            int pTransform )
    {
        // Resetting the clip to the full 240 by 320 area keeps a clip left by drawClippedFrame
        // from cutting this draw.
        pG.setClip( 0, 0, 240, 320 );
        if( !( pH > 0 && pW > 0 ) )
        {
            return;
        }
        
        int[  ] lDrawPixels = new int[ pSrcW ];
        int[  ] lSrcPixels = new int[ pW ];
        int lXRenderPixel;
        
        int lLastY = -1;
        for( int i = 0; i < pH; i++ )
        {
            // Nearest-neighbour row: with pSrcH 20 and pH 30, rows 0 and 1 both map to source row
            // 0, so lLastY skips rereading it.
            int lYRenderPixel = pSrcY + ( pSrcH * i ) / pH;
            
            if( lLastY != lYRenderPixel )
            {
                images[ 0 ].getRGB( lDrawPixels, 0, pSrcW, pSrcX,
                        lYRenderPixel, pSrcW, 1 );
                // key colour becomes fully transparent
                for( int ii = 0; ii < lDrawPixels.length; ii++ )
                {
                    if( lDrawPixels[ ii ] == 0xff165716 )
                    {
                    	// drawRGB below runs with processAlpha true, so these pixels are not
                    	// drawn.
                    	lDrawPixels[ ii ] = lDrawPixels[ ii ] & 0x00FFFFFF;
                    }
                }
            }
            
            lXRenderPixel = 0;
            if( ( pTransform & 0x2000 ) != 0 )
            {
                for( int j = 0; j < pW; j++ )
                {
                    lXRenderPixel = ( j * pSrcW ) / pW;
                    lSrcPixels[ j ] = lDrawPixels[ lDrawPixels.length - 1 - lXRenderPixel ];
                }
            }
            else
            {
                for( int j = 0; j < pW; j++ )
                {
                    lXRenderPixel = ( j * pSrcW ) / pW;
                    lSrcPixels[ j ] = lDrawPixels[ lXRenderPixel ];
                }
            }
            
            lLastY = lYRenderPixel;
            // Rows above the top are skipped. With a negative pX the row starts -pX pixels in and
            // draws pW + pX pixels at x 0.
            if( ( pY + i ) >= 0 && pX >= 0 )
                pG.drawRGB( lSrcPixels, 0, pW, pX, pY + i, pW, 1, true );
            else if( pX < 0 && ( pY + i ) >= 0 )
                pG.drawRGB( lSrcPixels, 0 - pX, pW + pX, 0, pY + i,
                        pW + pX, 1, true );
            
        }
    }
}
