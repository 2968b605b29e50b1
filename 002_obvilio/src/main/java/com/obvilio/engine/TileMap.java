/*
 * Loads a scrolling two-layer tile map from resource files, draws it through a ring-shaped
 * off-screen buffer, and answers per-cell type queries from run-length rows. load reads the floor
 * layer and its row table from /res/fm.bin, then the block layer and its row table from
 * /res/bm.bin, then sizes the buffer. paint draws the window at the current offset and refills
 * only the tile columns and rows that scrolled into the buffer since the last call. The buffer,
 * its cache bounds and the sheet images are static, so every TileMap shares them and they survive
 * release.
 */
package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.util.ResourceLoader;

public final class TileMap
{   //外部大小/////////
    /**
     * Size of the window drawn by paint, in pixels. The first load also sizes the shared buffer
     * from it.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Map-pixel position of the window's top-left corner, used by paint and drawTile.
     */
    private int offsetX;
    private int offsetY;
    //block
    private byte [][] blockRows;
    /**
     * Cell size of blockRows in pixels. getBlock divides pixel coordinates by these.
     */
    public int blockWidth;
    public int blockHeight;
    /**
     * Floor layer size in cells. Multiplied by tileWidth and tileHeight it gives the map's pixel
     * size.
     */
    public int cols, rows;
    public int tileWidth;
    public int tileHeight;

    //地砖
    private int floorImagesPerRow;
    /**
     * One byte per floor cell, row-major with cols cells per row.
     */
    private byte [] floorData;
    /**
     * Sheet indexes into /res/fpng.bin and /res/bpng.bin. Because they are static, a later load
     * can skip reloading a sheet whose index did not change.
     */
    private static int backStyle;
    private static int blockStyle;
    private static int floorImageSet;
    private static int wallImageSet;
    //地图
    private int	blockCols;
    private int	blockRowsCount;
    public int	blockTileWidth;
    public int	blockTileHeight;
    /**
     * Tile indexes past the last row of floorImage continue into floorImageAlt. blockImage and
     * blockImageAlt work the same way.
     */
    private static Image floorImage;
    private static Image floorImageAlt;
    private static Image blockImage;
    private static Image blockImageAlt;
    private int blockImagesPerRow;
    private byte [] blockData;
    //buffer
    private static int cacheX;
    private static int cacheY;
    private static int cacheRight;
    private static int cacheBottom;
    /**
     * Map pixel (x, y) is stored in buffer at (x mod bufferWidth, y mod bufferHeight), so
     * scrolling only overwrites the slots of tiles that left the view.
     */
    private static Image buffer;
    private static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Rows of cell types read by loadTiles at the physical cell size, encoded in the same three
     * kinds as blockRows.
     */
    byte []   []tileRows; //tileData	    

    public TileMap(int w, int h)
    {
        viewWidth = w;
        viewHeight = h;
    }

    public final void setOffset(int offsetX, int offsetY)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Needed after the map data changes, because drawView otherwise fills only the strips that
     * scrolled in.
     */
    public final void clearCache()
    {
        cacheX = -1;
        cacheY = -1;
    }

    public final int getPixelWidth()
    {
        return cols * tileWidth;
    }

    public final int getPixelHeight()
    {
        return rows * tileHeight;
    }

    public final void paint(Graphics gr)
    {
        drawView(gr, offsetX, offsetY, viewWidth, viewHeight);
    }
    
/////////////block///////////////////
    
    public final int getBlock(int x, int y)
    {
		// Points outside the floor layer's pixel area count as type 1.
		if( x<0 || y<0 || x>=getPixelWidth() || y>=getPixelHeight() )
            return 1;
        x = x / blockWidth;
        y = y / blockHeight;
        // A kind-0 row stores only its kind byte and reads as 0 at every x.
        if (blockRows[y][0] == 0)
			return 0;
        if (blockRows[y][0] == 1)
            return blockRows[y][1 + x];

		//行数据为(类型,长度)对,累加长度直到覆盖x
		int len = 0;
		int num = 2; 
		// Pairs start at index 2. For example, pairs (3,5),(0,10) with x 7 give len 5 and then 15,
		// so the loop ends with num 6 and returns the entry at index 4, which is 0.
		do {
	        	len += blockRows[y][num + 1];
				// Run lengths are unsigned: a byte of -56 first adds -56, then 256 is added,
				// giving 200.
				if( blockRows[y][num + 1]<0 )
					len += 256;
	        	num += 2;
	    	} while (len < x+1);
	    
	    num -= 2;
	    return blockRows[y][num];
	}
    
/////////////end block//////////////////////////

///////背景////////////////
    
    private int readFloor(int x, int y) throws Exception
    {
        int type ;
        // Bytes below -1 are made unsigned, while -1 is kept and drawTiles skips those cells.
        type = floorData[(y / tileHeight) * cols + x / tileWidth];
        if (type < -1)
            type += 256;
        return type;
    }

    private int readBlock(int x, int y) throws Exception
    {
        // The block layer is indexed by its own cell size and column count, not by the floor
        // layer's.
        int index = (y / blockTileHeight) * blockCols + x / blockTileWidth;
        int type = blockData[index];
        if (blockData[index] < 0)
            type += 256;
        return type;
    }

    private void initBuffer(int vw, int vh)
    {
        // Runs only while the static buffer is unset, so the first map loaded fixes the size for
        // all later ones.
        if (buffer == null)
        {
            // Rounds the view up to whole tiles plus one spare tile, so a view that is part-way
            // into a tile still fits. With 16-pixel tiles, 176 gives 192 and 180 gives 176+32=208.
            // Height is handled the same way.
            int width = vw + tileWidth;
            if( vw % tileWidth == 0 )
                width = vw + tileWidth;
            else
                width = (vw - vw % tileWidth) + tileWidth + tileWidth;

            int height = vh + tileHeight;
            if( vh % tileHeight == 0 )
                height = vh + tileHeight;
            else
                height = (vh - vh % tileHeight) + tileHeight + tileHeight;

            buffer = Image.createImage(width, height);
            bufferGraphics = buffer.getGraphics();
            bufferWidth = buffer.getWidth();
            bufferHeight = buffer.getHeight();

            clearCache();
        }
    }
    
	/**
	 * param int vx,vy:起始位置
	 * param int vw,vh:结束位置(含) */
    private void drawTiles(Graphics gr, int vx, int vy, int vw, int vh)
            throws Exception
    {
        // Both ends are inclusive map-pixel positions stepped one tile at a time. Each tile is
        // drawn at its ring position, and the position wraps to 0 at the buffer edge.
        int bx = 0;
        int ty = vy % bufferHeight;
        int i, j;

        for (j = vy;   j <= vh;   j += tileHeight )
        {
            bx = vx % bufferWidth;
            for (i = vx;   i <= vw;   i += tileWidth )
            {
	    		int t = readBlock(i, j);
	    		// The clip limits drawing to one cell. The whole sheet is drawn shifted so that
	    		// cell t lands there, using sheet column t mod perRow and row t / perRow. Anchor
	    		// 20 is TOP|LEFT.
	    		gr.setClip(bx, ty, blockTileWidth, blockTileHeight);
	    		if ( t / blockImagesPerRow * blockTileHeight < blockImage.getHeight() )
					gr.drawImage(blockImage, bx
						    - t % blockImagesPerRow * blockTileWidth,
			            ty - t / blockImagesPerRow * blockTileHeight,  20);
				else
				{
	    			// Rebases t past the cells in blockImage. For example, a 64x32 sheet of
	    			// 16-pixel tiles has 4 per row and 8 in all, so t 10 (row 2, not above 32)
	    			// becomes 2 in blockImageAlt. The per-row count still comes from blockImage.
	    			t = t - ( blockImage.getHeight()/blockTileHeight )*( blockImage.getWidth()/blockTileWidth );
					gr.drawImage(blockImageAlt, bx
						    - t % blockImagesPerRow * blockTileWidth,
			            ty - t / blockImagesPerRow * blockTileHeight,  20);
				}
            
            
                // The floor tile is drawn after the block tile, so it covers that cell. A failed
                // floor read is treated as -1, which leaves the cell unpainted.
                int t2;
                try
                {
                    t2 = readFloor(i, j);
                }
                catch( Exception ex )
                {
			ex.printStackTrace();
                    t2 = -1;
                }

                if (t2 != -1)
                {
                    gr.setClip(bx, ty, tileWidth, tileHeight);
    	    		if ( t2 / floorImagesPerRow * tileHeight < floorImage.getHeight() )
						gr.drawImage(floorImage, bx
						    - t2 % floorImagesPerRow * tileWidth, 
			            ty - t2 / floorImagesPerRow * tileHeight, 20);
					else
					{
						t2 = t2 - ( floorImage.getHeight()/tileHeight )*( floorImage.getWidth()/tileWidth );
						gr.drawImage(floorImageAlt, bx
						    - t2 % floorImagesPerRow * tileWidth, 
			            ty - t2 / floorImagesPerRow * tileHeight, 20);
					}
                }
                bx += tileWidth;
                if (bx >= bufferWidth)
                    bx = 0;
            }
            ty += tileHeight;
            if (ty >= bufferHeight) 
            {
            	ty = 0;
            }
        }
    }

    private void drawRegion(Graphics gr, int srcX, int srcY, int width, int height, int desX, int desY)
    {
        gr.setClip(desX, desY, width, height);
        gr.drawImage(buffer, desX - srcX, desY - srcY, 20);
    }

    private void drawView(Graphics gr, int vx, int vy, int vw, int vh)
    {
        // x1 and y1 align the window corner down to a tile edge. x2 and y2 are the last tile
        // column and row that fit in the buffer from there. For example, with 16-pixel tiles,
        // bufferWidth 208 and vx 50, x1 is 48 and x2 is 240, which is 13 columns.
        int x1 = vx - (vx % tileWidth);
        int y1 = vy - (vy % tileHeight);

        int x2 = vx + bufferWidth - tileWidth;
        x2 = x2 - (x2 % tileWidth);
        int y2 = vy + bufferHeight - tileHeight;
        y2 = y2 - (y2 % tileHeight);
        // Keeps the bottom row inside the block layer so that drawTiles never reads below it.
        if (y2 >= blockTileHeight * blockRowsCount) 
        {
        	y2 = blockTileHeight * (blockRowsCount-1);
        }
        if (cacheX < 0)
        {
            try
            {
                drawTiles(bufferGraphics, x1, y1, x2, y2);  //在buffer绘图
            }
            catch (Exception ex)
            {
			ex.printStackTrace();
            }
            cacheX = x1;
            cacheY = y1;
            cacheRight = x2;
            cacheBottom = y2;
        }

        // After a horizontal scroll, only the columns between the old and new cached range are
        // drawn. They land on the ring slots of columns that left.
        if (cacheX != x1)
        {
            int left = x1;
            int right = x2;

            if (cacheX < x1) //vx变大
            {
                // Moving right fills the columns after the old right edge. Moving left fills from
                // the new left edge up to one column before the old one.
                left = cacheRight + blockTileWidth;
                right = x2;
            }
            else //vx变小
            {
                left = x1;
                right = cacheX - blockTileWidth;
            }

            try
            {
                drawTiles(bufferGraphics, left, y1, right, y2);
            }
            catch (Exception ex)
            {
			ex.printStackTrace();
            }

            cacheX = x1;
            cacheRight = x2;
        }

        // Vertical scroll is handled the same way, spanning the new column range x1 to x2.
        if (cacheY != y1)
        {
            int top = y1;
            int bottom = y2;

            if (cacheY < y1)
            {
                top = cacheBottom + blockTileHeight;
                bottom = y2;
            }
            else
            {
                top = y1;
                bottom = cacheY - blockTileHeight;
            }

            try
            {
                drawTiles(bufferGraphics, x1, top, x2, bottom);
            }
            catch (Exception ex)
            {
			ex.printStackTrace();
            }
            cacheY = y1;
            cacheBottom = y2;
        }
        // desX and desY give where the window corner sits in the ring, and width and height give
        // where its far edge wraps to. If the end lies past the start, that axis does not wrap;
        // otherwise the copy splits. For example, with bufferWidth 208, vx 200 and vw 176, desX is
        // 200 and width is 168, so 8 pixels come from the buffer's right edge and 168 from its
        // left.
        int desX = vx % bufferWidth;
        int desY = vy % bufferHeight;

        int width = (vx + vw) % bufferWidth;
        int height = (vy + vh) % bufferHeight;
        if (width > desX)
        {
            if (height > desY)
                drawRegion(gr, desX, desY, vw, vh, 0, 0);
            else
            {
                drawRegion(gr, desX, desY, vw, vh - height, 0, 0);
                drawRegion(gr, desX, 0, vw, height, 0, vh - height);
            }
        }
        else
        {
            if (height > desY)
            {
                drawRegion(gr, desX, desY, vw - width, vh, 0, 0);
                drawRegion(gr, 0, desY, width, vh, vw - width, 0);
            }
            else
            {
                drawRegion(gr, desX, desY, vw - width, vh - height, 0, 0);
                drawRegion(gr, desX, 0, vw - width, height, 0, vh - height);
                drawRegion(gr, 0, desY, width, vh - height, vw - width, 0);
                drawRegion(gr, 0, 0, width, height, vw - width, vh - height);
            }
        }
        // Leaves the clip covering the whole window for whatever is drawn on gr next.
        gr.setClip(0,0 ,vw,vh);
    }
//////////buffer
    
	/**release all all clear dynamic<br>
	 * 动态释放内存 */
    public final void release()
    {
    	// Drops the per-instance row tables and layer bytes. The static images and buffer stay for
    	// the next load.
    	for( int i=0;  i< blockRows.length ;  i++ )
    		blockRows[i] = null;
    	for( int i=0;  i< tileRows.length ;  i++ )
    		tileRows[i] = null;

        blockRows = null;
        blockData = null;
        floorData = null;
        System.gc();
    }

    /**load map size & data from resource*/
    public final void loadTiles(int mapId)
    {
        InputStream in = null;
        try
        {
            in = ResourceLoader.openEntryStream("/res/fm.bin", mapId);
            
            // Only entry type 0 is read. Any other type returns with every field left as it was.
            int type = ResourceLoader.readByte(in);

	        if( type != 0 ) 
	 	       return;

            int bgAlt = ResourceLoader.readByte(in);
	
            cols  = ResourceLoader.readShort(in);
            rows = ResourceLoader.readShort(in);

            tileWidth  = ResourceLoader.readByte(in);
            tileHeight = ResourceLoader.readByte(in);

            floorData = new byte[ cols * rows];
            new java.io.DataInputStream(in).readFully(floorData);
            // A sheet is reloaded when its index changes or when nothing is loaded yet. The null
            // check covers the first load, where the new index may equal the static default 0.
            if( setBackStyle( bgAlt ) || floorImage==null )
            {
                floorImage = null;
                floorImage = ResourceLoader.loadImage( "/res/fpng.bin", backStyle );
            }
            if( setFloorImageSet( bgAlt ) || floorImageAlt==null )
            {
                floorImageAlt = null;
                floorImageAlt = ResourceLoader.loadImage( "/res/fpng.bin", floorImageSet );
            }
            
            floorImagesPerRow = floorImage.getWidth() / tileWidth;

            int phyTileWidth  = ResourceLoader.readByte(in);
            int phyTileHeight = ResourceLoader.readByte(in);
            // Physical cells per row and number of physical rows, taken from the floor layer's
            // pixel size. For example, 40 tiles of 16 pixels with 8-pixel cells give 80.
            int xNum = tileWidth * cols/ phyTileWidth;
            int yNum = tileHeight * rows/ phyTileHeight;
            tileRows = new byte [yNum][];
            
            int num ,len;
            for( int i=0 ; i< yNum ; i++ )
            {
                // Row kind byte: 0 stores only the kind, so every cell reads 0. 1 stores the kind
                // and then xNum raw types. Any other value is stored as kind 2, followed by an
                // unused byte and an unsigned count of (type, length) pairs.
                len = ResourceLoader.readByte(in); //type
                ////空
            
            	if( len == 0 )
	    	    {
	    	        tileRows[i] = new byte[1];
	    	        tileRows[i][0] = 0;
	    	    }
	    		////  全部类型
	    	    else if( len == 1 )
	    	    {
	    	    	tileRows[i] = new byte[1 + xNum];
	    	        new java.io.DataInputStream(in).readFully( tileRows[i] , 1 ,xNum );	    	    	
	    	        tileRows[i][0] = 1;
	    	    }
	    	        
	    	    ////  特殊类型
	    	    else
	    	    {
	    	        num=  ResourceLoader.readByte(in);
	        		if( num < 0 )
	        			num += 256;
	    	        tileRows[i] = new byte [2 +2*(num)] ;
		            new java.io.DataInputStream(in).readFully( tileRows[i] , 2 ,2*num );
		            tileRows[i][0] = 2;
	    	    }
	    	    
            }
            
            in.close();
        }
        catch (Exception ex)
        {
		ex.printStackTrace();
        }
        finally
        {
            if( in != null )
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
    /**
     * Reads /res/bm.bin the same way as loadTiles: first the block layer cells, then the row table
     * at blockWidth by blockHeight. The first byte is skipped.
     */
    private final void loadBlocks(int mapId)
    {
        try
        {
            InputStream in;
            in = ResourceLoader.openEntryStream( "/res/bm.bin" , mapId);
            // This local hides the field rows, so that field keeps the floor layer's row count.
            int rows;
            ResourceLoader.readByte(in); //type,未使用
            int bgAlt = ResourceLoader.readByte(in);
            
            blockCols = ResourceLoader.readShort(in);
            blockRowsCount = ResourceLoader.readShort(in);
            blockTileWidth = ResourceLoader.readByte(in);
            blockTileHeight = ResourceLoader.readByte(in);
            
            
            blockData = new byte[ blockCols * blockRowsCount ];
            new java.io.DataInputStream(in).readFully( blockData );
            
            this.blockWidth = ResourceLoader.readByte(in);
            this.blockHeight = ResourceLoader.readByte(in);

            int width2 = blockTileWidth * blockCols / blockWidth;
            rows = blockTileHeight * blockRowsCount / blockHeight;
            
            blockRows = new byte [rows][];
            
            int num ,len;
            for( int i=0 ; i< rows; i++ )
            {
                len = ResourceLoader.readByte(in); //type
                ////空
            
            	if( len == 0 )
	    	    {
	    	        blockRows[i] = new byte[1];
	    	        blockRows[i][0] = 0;
	    	    }
	    		////  全部类型
	    	    else if( len == 1 )
	    	    {
	    	    	blockRows[i] = new byte[1 + width2];
	    	        new java.io.DataInputStream(in).readFully( blockRows[i] , 1 ,width2 );	    	    	
	    	        blockRows[i][0] = 1;
	    	    }
	    	        
	    	    ////  特殊类型
	    	    else
	    	    {
	    	        num=  ResourceLoader.readByte(in);
	        		if( num < 0 )
	        			num += 256;
	    	        blockRows[i] = new byte [2 +2*(num)] ;
		            new java.io.DataInputStream(in).readFully( blockRows[i] , 2 ,2*num );
	    	        blockRows[i][0] = 2;
	    	    }
            }

            in.close();

	        // The sheets load only after the stream is closed, using the same reload rule as the
	        // floor sheets.
	        if( setBlockStyle(bgAlt) || blockImage==null  )
            {            	
            	blockImage = null;
            	blockImage = ResourceLoader.loadImage( "/res/bpng.bin", blockStyle );
            }
            
	        if( setWallImageSet(bgAlt) || blockImageAlt==null )
	        {            	
            	blockImageAlt = null;
                	blockImageAlt = ResourceLoader.loadImage( "/res/bpng.bin", wallImageSet );
	        }            

    		blockImagesPerRow = blockImage.getWidth() / blockTileWidth;
        }
        catch (IOException ex)
        {
		ex.printStackTrace();
        }
    }

    /**
     * The order matters: initBuffer uses tileWidth and tileHeight, which loadTiles sets.
     */
    public final void load(int tileMapId, int blockMapId, int tileWidth2)
    {
    	try {
            loadTiles(tileMapId);  //map file
            loadBlocks(blockMapId);             //block file
	    	initBuffer(viewWidth,viewHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}               
    }

    /**
     * alt 1 and 2 map to sheet 0, and alt 10 maps to sheet 3. Other values keep the current index
     * and return false. Returns true only when the static index changes, which tells the loader to
     * reload.
     */
    public final boolean setBackStyle( int alt )
    {
        int newBackStyle = 0;
        switch( alt )
        {
            case 1:
            case 2:
                newBackStyle = 0;
                break;
            case 10:
                newBackStyle = 3;
                break;
            default:
        		return false;
        }
        if( backStyle != newBackStyle )
        {
            backStyle = newBackStyle;
        	return true;
        }
        return false;
    }
    /**
     * Same mapping and return rule as setBackStyle, applied to the block sheet.
     */
    public final boolean setBlockStyle( int alt )
    {
        int newBlockStyle = 0;
        switch( alt )
        {
            case 1:
                newBlockStyle = 0;
                break;
            case 2:
                newBlockStyle = 0;
                break;
            case 10:
                newBlockStyle = 3;
                break;
            default:
        		return false;
        }
        if( blockStyle != newBlockStyle )
        {
        	blockStyle = newBlockStyle;
        	return true;
        }
        return false;
    }
    /**
     * alt 1 or 2 selects that sheet index and returns true only if the index changed. Any other
     * alt, including 10, keeps the previous index.
     */
    public final boolean setFloorImageSet( int alt )
    {
        switch( alt )
        {
            case 1:
                if( floorImageSet == 1 )
                	return false;
                floorImageSet = 1;
            	return true;
            case 2:
                if( floorImageSet == 2 )
                	return false;
                floorImageSet = 2;
            	return true;
            default:
        		return false;
        }
    }
    
    /**
     * Same rule as setFloorImageSet, applied to the second block sheet.
     */
    public final boolean setWallImageSet( int alt )
    {
        switch( alt )
        {
            case 1:
                if( wallImageSet == 1 )
                	return false;
                else 
                {
                	wallImageSet = 1;
                	return true;
                }
            case 2:
                if( wallImageSet == 2 )
                	return false;
                else
                {
                	wallImageSet = 2;
                	return true;
                }
            default:
        		return false;
        }
    }

    /**
     * Paints one floor cell straight to gr, relative to the offset. Cells that lie wholly outside
     * the 208-pixel square from the origin are skipped.
     */
    public final void drawTile( Graphics gr, int mapX, int mapY )
    {
    	int paintWidth = mapX*tileWidth - offsetX;
    	int paintHeight = mapY*tileHeight - offsetY;
    	
    	if( paintWidth < 208 && paintWidth + tileWidth > 0 && paintHeight < 208 && paintHeight + tileHeight > 0 )
    	{
	        int t = floorData[mapY*cols +mapX];
	        if( t < 0 )
	            t += 256;
			gr.setClip(paintWidth, paintHeight, tileWidth, tileHeight);
	        if ( t / floorImagesPerRow * tileHeight < floorImage.getHeight() )
			{
			  gr.drawImage(floorImage, paintWidth - t % floorImagesPerRow * tileWidth,
		                         paintHeight - t / floorImagesPerRow * tileHeight, 20 );
		    }
		    else
		    {
				t = t - ( floorImage.getHeight()/tileHeight )*( floorImage.getWidth()/tileWidth );
				gr.drawImage(floorImageAlt, paintWidth
					    - t % floorImagesPerRow * tileWidth,
	                         paintHeight  - t / floorImagesPerRow * tileHeight, 20 );
			}
	    }
    }
///////////////地图
    public final byte [] getFloorData()
    {
        return floorData;
    }

    /**
     * y is a row index and x a cell index. Kind-1 rows are read by cell index, other rows as run-length pairs.
     * A failed lookup returns 1.
     */
    public final int getTileType(int x, int y)
    {
        int ty = y;
        byte [] ts = tileRows[ty];

        if (ts[0] == 0)
            return 0;
		
        try
        {
		if (ts[0] == 1)
			return ts[1 + x];
	
		// Walks the pairs the same way getBlock does, summing unsigned lengths until x is covered.
		int len = 0;
		int num = 2;
		do {
	        	len += ts[num + 1];
				if( ts[num + 1]<0 )
					len += 256;
	        	num += 2;
	    	} while (len < x+1);
	    
	    num -= 2;
	    return ts[num];

			
        }
        catch (Exception ex)
        {
        	System.out.println("Get Phy err at:("+x+" "+y+") "+ex);
		ex.printStackTrace();
            return 1;
        }
    }

    /*
     * 返回方块坐标
     * */
    public final int tileX(int absoluteX)
    {
        // A start coordinate maps to the cell that contains it. tileXEnd and tileYEnd take an
        // exclusive end, so x 0 with width 16 (end 16) ends in cell 0, not cell 1.
        return absoluteX / tileWidth;
    }

    public final int tileXEnd(int absoluteXEnd)
    {
        return (absoluteXEnd - 1) / tileWidth;
    }

    public final int tileY(int absoluteY)
    {
        return absoluteY / tileHeight;
    }

    public final int tileYEnd(int absoluteYEnd)
    {
        return (absoluteYEnd - 1) / tileHeight;
    }
}
