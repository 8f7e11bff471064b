/*
 * Draws the scrolling battlefield from a grid of tile numbers and builds a small overview image of
 * it. The constructor takes the view size from BattleCanvas, loads the tileset and parses the
 * level's map text with loadMap, so the tile grid and map sizes exist before any drawing. Each
 * paint call moves the scroll offset toward the target set by centerOn or setTargetCenter, clamps
 * it, and hands off to paintLand, which keeps two off-screen buffers and redraws only the strips a
 * scroll uncovers. Offsets, sizes and the grid are static, so static helpers such as tileAt and
 * isOnMap read the state left by the most recently built renderer.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MapRenderer {
	/**
	 * Maps each of the 25 tile numbers (0 to 24, matching the 5 by 5 tileset) to one of the five
	 * terrain classes below; renderMinimap uses the class to pick a colour.
	 */
	static final int[] terrainColorClass={
		0,0,0,0,0,0,0,0,
		1,1,1,1,
		2,2,2,
		3,
		4,4,4,4,4,
		0,0,2,3
	};
	static final int GRASS=0,WHEAT=1,BUSHES=2,BUILDINGS=3,TREES=4;
	
	/**
	 * Pixel position of the map's top-left corner relative to the view; clampOffset keeps it
	 * between the view size minus the map size and 0, so it is never positive.
	 */
	static int offsetX;
	static int offsetY;
	/**
	 * Offset that paint scrolls toward while followTarget is set; it is written by
	 * setTargetCenter.
	 */
	int targetX,targetY;
	boolean followTarget=true;
	static int viewWidth,viewHeight;
	final static private int TILE_SIZE=16, SCROLL_SPEED=8;
	static int mapPixelWidth,mapPixelHeight;
	static int minimapSize,minimapWidth;
	/**
	 * Setting this makes the next paintLand redraw the whole view instead of reusing the previous
	 * buffer.
	 */
	volatile boolean dirty=true;
	/**
	 * Turned off for good if the two view-sized buffers cannot be allocated, after which every
	 * frame draws tiles straight to the screen.
	 */
	private boolean cacheEnabled=true;
	private Image[] buffers;
	private Graphics[] bufferGraphics;
	/**
	 * bufferIndex names the buffer holding the last finished frame; cachedOffsetX and
	 * cachedOffsetY are the offsets it was drawn at.
	 */
	private int cachedOffsetX,cachedOffsetY,bufferIndex=0;
	private static int viewTilesY,viewTilesX;
	static int mapTilesX,mapTilesY;
	/**
	 * Indexed as [x][y]; each byte is a tile number into terrainColorClass and the tileset.
	 */
	private static byte[][] tileMap;
	private int separator=32;
	/**
	 * Range of tiles visible in the view, recomputed by clampOffset and read by isOnMap.
	 */
	private static int minTileX,minTileY,maxTileX,maxTileY;
	
	private static Image tileset;
	static Image minimap;
	
	private BattleCanvas game;

	MapRenderer(final BattleCanvas game,int levelNo){
		this.game=game;
		viewWidth=BattleCanvas.width;
		// The bottom 30 rows of the screen are left out of the map view; tile counts round up so a
		// partly shown tile still counts.
		viewHeight=BattleCanvas.height-30;
		viewTilesY=BattleCanvas.ceilDiv(viewHeight,TILE_SIZE);
		viewTilesX=BattleCanvas.ceilDiv(viewWidth,TILE_SIZE);
		try {
			// The tileset is static and loaded only when none is held, so later renderers reuse it
			// until release clears it.
			if(null==tileset) tileset=Image.createImage("/CCfields2.png");
			loadMap(levelNo);
		}catch(java.io.IOException ex){
			ex.printStackTrace();
		}
		// These run even if loading failed, in which case they use whatever map sizes are already
		// set.
		mapPixelWidth=mapTilesX*TILE_SIZE;
		mapPixelHeight=mapTilesY*TILE_SIZE;
	}
	
	/**
	 * Builds a 27 by 27 overview image in which each tile becomes a 3 by 3 block scaled into
	 * place, then marks each victory point with a black 2 by 2 dot.
	 */
	void renderMinimap(){
		minimapSize=27;
		minimapWidth=minimapSize;
		minimap=Image.createImage(minimapWidth,minimapSize);
		Graphics g=minimap.getGraphics();
		for(int y=0;y<mapTilesY;y++){
			for(int x=0;x<mapTilesX;x++){
				int tile=tileMap[x][y];
				switch(terrainColorClass[tile]){
					case GRASS:g.setColor(0xadac2d);break;
					case WHEAT:g.setColor(0xa6a12b);break;
					case BUSHES:g.setColor(0x9c9427);break;
					case BUILDINGS:g.setColor(0x938824);break;
					case TREES:g.setColor(0x897c21);break;
				}
				// Tiles 2, 3, 4, 6 and 7 override the class colour chosen above with their own
				// colour.
				switch(tileMap[x][y]){
					case 2:case 3:case 4:g.setColor(0xd4b795);break;
					case 6:case 7:g.setColor(0x477b69);break;
				}
				// Scales the tile position into the 27 pixel image; for example, with 54 tiles
				// across, tile 10 lands at x = 10*27/54 = 5.
				g.fillRect(x*minimapWidth/mapTilesX,y*minimapSize/mapTilesY,3,3);
			}
		}
		g.setColor(0x000000);
		for(int i=0;i<BattleCanvas.victoryOwner.length;i++){
			// Victory points are in map pixels, so they are scaled by the map's pixel size rather
			// than its tile count.
			g.fillRect(BattleCanvas.victoryX[i]*minimapWidth/mapPixelWidth,BattleCanvas.victoryY[i]*minimapSize/mapPixelHeight,2,2);
		}
	}
	
	/**
	 * Reads "/map<levelNo>.txt" as tokens split on the separator character: the width in tiles,
	 * the height, then width times height tile numbers given row by row with x changing fastest.
	 */
	public void loadMap(int levelNo) throws java.io.IOException{
		System.err.println(this+".loadMap - "+levelNo);
		String mapStr=BattleCanvas.readTextResource("/map"+levelNo+".txt");
		int x=0,y=0;
		int sepA;
		int pos,end;
		pos=0;
		// Each token, the last tile included, must be followed by the separator, because the end
		// of every token is found with indexOf.
		sepA=mapStr.indexOf(separator,pos);
		mapTilesX=Integer.parseInt(mapStr.substring(pos,sepA));
		System.err.println(this+".loadMap() maxX="+mapTilesX);
		pos=sepA+1;
		sepA=mapStr.indexOf(separator,pos);
		mapTilesY=Integer.parseInt(mapStr.substring(pos,sepA));
		pos=sepA+1;
		end=mapStr.indexOf(separator,pos);
		System.err.println(this+".loadMap() maxY="+mapTilesY);
		tileMap=new byte[mapTilesX][mapTilesY];
		// Fills the grid one row at a time; the loop stops once y passes the last row, so tokens
		// after the grid are ignored.
		for(;;){
			byte tile;
			tile=Byte.parseByte(mapStr.substring(pos,end));
			pos=end+1;
			end=mapStr.indexOf(separator,pos);
			tileMap[x][y]=tile;
			x++;
			if(x>=mapTilesX){
				x=0;
				y++;
				if(y>=mapTilesY) break;
			}
		}
	}
	
	/**
	 * Turns map pixel coordinates into the tile under them; if either coordinate is negative it
	 * returns tile (0,0) instead.
	 */
	public static int tileAt(final int x,final int y){
		int tileX=0,tileY=0;
		if(x>=0 && y >= 0){
			tileX=x/TILE_SIZE;
			tileY=y/TILE_SIZE;
		}
		return tileMap[tileX][tileY];
	}
	
	/**
	 * Clamps the offset first so the visible tile range is up to date, then tests the point
	 * against pixel bounds built from that range.
	 */
	public static boolean isOnMap(final int x,final int y){
		clampOffset();
		return x<(maxTileX+1)*TILE_SIZE && x>minTileX*TILE_SIZE && y<(maxTileY+4)*TILE_SIZE-30 && y>minTileY*TILE_SIZE; 
	}
	
	/**
	 * Draws every tile that overlaps the screen rectangle (x, y, width, height), with each tile
	 * clipped to both the rectangle and its own 16 pixel cell.
	 */
	public void drawTiles(final Graphics g,final int x,final int y,final int width,final int height){
		int relX=x-offsetX,relY=y-offsetY;
		// Screen coordinates become map tile indices through the offset, and the range is cut to
		// the grid so edge strips never index past it.
		int startX=Math.max(relX/TILE_SIZE,0);
		int startY=Math.max(relY/TILE_SIZE,0);
		int endX=Math.min((relX+width)/TILE_SIZE,mapTilesX-1);
		int endY=Math.min((relY+height)/TILE_SIZE,mapTilesY-1);
		for(int tileY=startY;tileY<=endY;tileY++){
			for(int tileX=startX;tileX<=endX;tileX++){
				int pixelX=offsetX+tileX*TILE_SIZE,pixelY=offsetY+tileY*TILE_SIZE;
				g.setClip(x,y,width,height);
				g.clipRect(pixelX,pixelY,TILE_SIZE,TILE_SIZE);
				// The tileset is five tiles wide, so tile t sits at column t%5 and row t/5; for
				// tile 7 the image is drawn 32 pixels left and 16 up so that cell lands in the
				// clip.
				g.drawImage(tileset,pixelX-(tileMap[tileX][tileY]%5)*TILE_SIZE,pixelY-(tileMap[tileX][tileY]/5)*TILE_SIZE,
					Graphics.TOP|Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Paints the map view with two view-sized buffers: when the offset changes, the previous frame
	 * is copied shifted into the other buffer and only the uncovered strips are drawn fresh, then
	 * the buffers swap roles.
	 */
	public void paintLand(final Graphics g){
		if(!cacheEnabled){
			drawTiles(g,0,0,viewWidth,viewHeight);
			return;
		}
		// Reuses the last frame as is only when the buffers exist, nothing is dirty and the offset
		// is unchanged.
		if(null==buffers || dirty || cachedOffsetX!=offsetX || cachedOffsetY!=offsetY){
			final int nextBuf=(bufferIndex+1) % 2;
			// On first use both buffers are made and the current one gets a full draw, so the
			// shift below always has a valid previous frame.
			if(null==buffers){
				try{
					buffers=new Image[2];
					bufferGraphics=new Graphics[2];
					buffers[bufferIndex]=Image.createImage(viewWidth,viewHeight);
					bufferGraphics[bufferIndex]=buffers[bufferIndex].getGraphics();
					buffers[nextBuf]=Image.createImage(viewWidth,viewHeight);
					bufferGraphics[nextBuf]=buffers[nextBuf].getGraphics();
					System.gc();
					System.out.println(this+".paintOptimisedLand() bufs inited");
					drawTiles(bufferGraphics[bufferIndex],0,0,viewWidth,viewHeight);
					cachedOffsetX=offsetX;
					cachedOffsetY=offsetY;
					System.out.println("FREE MEM AFTER BUFS INITIALISED: "+Runtime.getRuntime().freeMemory());
				}catch(java.lang.OutOfMemoryError ex){
					System.err.println(this+".paintOptimisedLand() WARNING: OutOfMemoryError assigning bufs. Optimisation off.");
					cacheEnabled=false;
					drawTiles(g,0,0,viewWidth,viewHeight);
					return;
				}
			}
			final Graphics ng=bufferGraphics[nextBuf];
			// Resets any leftover translation and clip on the target buffer before drawing into
			// it.
			ng.translate(-ng.getTranslateX(),-ng.getTranslateY());
			ng.setClip(0,0,viewWidth,viewHeight);
			if(dirty){
				drawTiles(ng,0,0,viewWidth,viewHeight);
				dirty=false;
			}else{
				//shift the previous buffer and draw only the uncovered strips
				final int dx=offsetX-cachedOffsetX,dy=offsetY-cachedOffsetY;
				// The old frame is drawn offset by the scroll delta; for example, moving offsetX
				// from -100 to -108 gives dx = -8, so the right 8 pixel column is left for
				// drawTiles below.
				ng.drawImage(buffers[bufferIndex],dx,dy,Graphics.TOP|Graphics.LEFT);
				ng.translate(-ng.getTranslateX(),-ng.getTranslateY());
				ng.setClip(0,0,viewWidth,viewHeight);
				int stripTop=0,stripBottom=viewHeight;
				if(0!=dy){
					if(dy>0){
						drawTiles(ng,0,0,viewWidth,dy);
						stripTop=dy;
					}else{
						drawTiles(ng,0,viewHeight+dy,viewWidth,-dy);
						stripBottom=viewHeight+dy;
					}
				}
					// The horizontal strip covers only the rows from stripTop to stripBottom, so the
					// corner already drawn by the vertical step is not drawn twice.
					if(0!=dx){
						if(dx>0){
							drawTiles(ng,0,stripTop,dx,stripBottom-stripTop);
						}else{
							drawTiles(ng,viewWidth+dx,stripTop,-dx,stripBottom-stripTop);
						}
					}
			}
			// Shows the new frame, then makes it the previous frame for the next call.
			g.drawImage(buffers[nextBuf],0,0,Graphics.TOP|Graphics.LEFT);
			bufferIndex=nextBuf;
			cachedOffsetX=offsetX;
			cachedOffsetY=offsetY;
		}else{
			//draw cached tiles
			g.setClip(0,0,viewWidth,viewHeight);
			g.drawImage(buffers[bufferIndex],0,0,Graphics.TOP|Graphics.LEFT);
		}
	}
	
	/**
	 * Saves the caller's clip because paintLand changes it, and restores it afterwards.
	 */
	public void paint(Graphics g){
		final int clipX=g.getClipX(),clipY=g.getClipY(),clipWidth=g.getClipWidth(),clipHeight=g.getClipHeight();
		// Moves at most SCROLL_SPEED pixels per frame on each axis and snaps once within that
		// distance; for example, from offsetX 0 to targetX -20 it goes -8, -16, then -20.
		if(followTarget){
			int dx=offsetX-targetX,dy=offsetY-targetY;
			if(Math.abs(dx)<=SCROLL_SPEED) offsetX=targetX;
			else if(dx<0) offsetX+=SCROLL_SPEED;
			else if(dx>0) offsetX-=SCROLL_SPEED;
			if(Math.abs(dy)<=SCROLL_SPEED) offsetY=targetY;
			else if(dy<0) offsetY+=SCROLL_SPEED;
			else if(dy>0) offsetY-=SCROLL_SPEED;
		}
		clampOffset();
		paintLand(g);
		g.setClip(clipX,clipY,clipWidth,clipHeight);
	}
	
	/**
	 * Keeps the map covering the view; for example, a 176 pixel wide view over a 320 pixel map
	 * allows offsetX from -144 to 0, and a map narrower than the view is held at 0.
	 */
	public static void clampOffset(){
		int min=viewWidth-mapPixelWidth;
		if(offsetX<min) offsetX=min;
		if(offsetX>0) offsetX=0;
		min=viewHeight-mapPixelHeight;
		if(offsetY<min) offsetY=min;
		if(offsetY>0) offsetY=0;
		// Finds the first and last tile columns and rows in view, cut to the grid, for use by
		// isOnMap.
		minTileX=Math.max(-offsetX/TILE_SIZE,0);minTileY=Math.max(-offsetY/TILE_SIZE,0);
		maxTileX=Math.min((viewWidth-offsetX)/TILE_SIZE,mapTilesX-1);maxTileY=Math.min((viewHeight-30-offsetY)/TILE_SIZE,mapTilesY-1);
	}
	
	public void centerOn(Focus target){
		followTarget=true;
		setTargetCenter(target.getX(),target.getY());
	}
	
	/**
	 * Works out the offset that puts the given map point in the middle of the view; while
	 * following it only becomes the target, otherwise the view jumps there at once.
	 */
	public void setTargetCenter(final int targetXPos,final int targetYPos){
		int x=(viewWidth>>1)-targetXPos;
		int y=(viewHeight>>1)-targetYPos;
		if(followTarget){
			targetX=x;
			targetY=y;
		}else{
			offsetX=x; 
			offsetY=y;
		}
	}
	
	/**
	 * Drops the buffers, grid and tileset so they can be collected; a new renderer will load the
	 * tileset again because of the null check in the constructor.
	 */
	public void release(){
		buffers=null;
		bufferGraphics=null;
		tileMap=null;
		tileset=null;
	}
	
}
