/*
 * Runs the front-end menus on a full-screen GameCanvas: a splash screen with a one-button carousel
 * menu, a credits page, a campaign map for choosing a mission, and a two-page mission brief. The
 * screen field holds which of these is shown; paint draws it from that value and keyPressed
 * changes it or the current selection through activate and goBack. The constructor loads images,
 * settings and campaign progress, then starts a thread that repaints every 100 ms until stop
 * clears running. Missions above Mid.level can't be chosen, and choosing Start on the brief hands
 * control to the midlet through startLevel.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class MenuCanvas extends GameCanvas implements Runnable {

	/**
	 * Vertical position of the menu button on the splash screen; the label is drawn 10 pixels
	 * above it.
	 */
	private static int buttonSpacing = 30;
	private static int menuY = 100;
	private static final Font boldFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM),smallFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	public int screen;
	private static Mid midlet;
	private int cursor=0;
	private int briefPage=0;
	int selected=0;
	int buttonWidth=25;
	int buttonHeight=25;
	int padding=15;
	/**
	 * Order matters: activate switches on the selected index, and index 2 is SOUND_SETTINGS, whose
	 * label gets the current mode added.
	 */
	String[] menuLabels={"NEW CAMPAIGN","ABOUT","SOUND ","EXIT"};
	public static int selectedMission=0;
	/**
	 * The arrays for names, briefs, hints, victory locations and unitStats are all indexed by
	 * mission number, so each needs one entry per mission.
	 */
	public static final String[] missionNames={"Boot Camp","Normandy","Carentan","Arnhem","Bastogne","The Rhine"};
	public static final String[] missionBriefs={
		"May 1944: We're going to make you a lean and mean commander if it's the last thing we do! "
			+"Your target is a hidden infantry group. You will start near the farm houses. "
			+"You need to search and destroy the target and take the victory point (axis flag)."
			+" Read the intel report ->",

		"June 6,1944: Training is over, this is the real thing! The 101st Airborne has been dropped behind the beaches ahead of D-Day. "
			+"You must secure the elevated roads leading inland to provide a pathway for allied armor."
			+" If you are unsuccessful the invasion beaches will be open to a German Panzer counterattack",

		"June 12,1944: Allied forces have established a front just in from the beaches. "
			+"The village of Carentan is proving to be difficult to capture. Your forces have been volunteered to drive out the defenders. "
			+"Thank you Commander!",

		"Sept 18,1944: Operation Market Garden, the largest airborne assault in history, is under way. "
			+"This operation aims to capture a series of key bridges ahead of the advancing British XXX Armour Corp so they may advance into Germany. "
			+"Failure is not an option, Commander",

		"Dec 14,1944: The Germans have surprised us with a show of strength at the Bulge. "
			+"We know the conditions around Bastogne are horrendous but the line must be held and Bastogne must be taken back. "
			+"Just survive the onslaught!",

		"Feb 12,1945: Operation Market Garden may have failed and Bastogne was rough, but those battles have drained the Germans. "
			+"Our forces are at the Rhine and will cross into Germany. "
			+"The German Panzer divisions will put up a fight here no doubt. Don't let them stop the drive towards Berlin!",
	};
	public static final String[] missionHints={
		"o Select a unit with the * key\no Press 0 to give it an order\no Press the number of the order\no Use the arrow keys to choose a target coordinate\no Press 5 to place the target point\no To take a Vic Pt a unit must be within 40m",
		"We know the Germans have elite infantry units in the crossroads area. "
			+"Beware of dug in Machine Guns.\n\nHINT! Your targetting line's color shows how good your Line Of Sight is:\n"
			+" Bright green - good LOS\n Dark green - obstructed LOS\n Black - Blocked LOS",

		"You have numerical superiority over the defenders but they have the better position in the town. "
			+"Recon spotted a Panzer unit in the vicinity\n\nHINT! Some terrain gives you cover. A Unit's current cover is shown on the console. "
			+"Buildings provide the most protection.",

		"Latest intelligence reports show the presence of unexpected Panzer divisions in the Arnhem region. "
			+"Use your Anti-Tank forces wisely\n\n"
			+"HINT! Infantry and machine guns won't hurt a tank much from long range, but they can do damage by approaching within grenade range",

		"Your forces are outnumbered but more experienced than the Germans. A fighting withdrawal followed by a counterattack may work",
		"Prepare for a major tank battle. Use any protection available wisely to remain out of Line-of-Sight to most of the enemy tanks.",
	};
	/**
	 * Each entry joins the BattleCanvas location names for that mission, in the same order as
	 * missionNames.
	 */
	public static final String[] victoryLocations={
		BattleCanvas.locationNames[0]+", "+BattleCanvas.locationNames[1],	
		BattleCanvas.locationNames[2]+", "+BattleCanvas.locationNames[3]+", "+BattleCanvas.locationNames[4],
		BattleCanvas.locationNames[5]+", "+BattleCanvas.locationNames[6]+", "+BattleCanvas.locationNames[7],	
		BattleCanvas.locationNames[1]+", "+BattleCanvas.locationNames[8]+", "+BattleCanvas.locationNames[9],
		BattleCanvas.locationNames[10]+", "+BattleCanvas.locationNames[11]+", "+BattleCanvas.locationNames[12],	
		BattleCanvas.locationNames[13]+", "+BattleCanvas.locationNames[14]+", "+BattleCanvas.locationNames[2],
	};

	/**
	 * Column i is the count shown next to icon i of the unitIcons strip on the first brief page.
	 */
	public int[][]unitStats={//count per unit icon, one row per mission
		{1,0,0,1},
		{2,0,0,1},
		{2,1,0,1},
		{3,1,1,0},
		{2,1,1,1},
		{0,0,4,0},
	};
	Image splashImage;
	Image menuIcons;
	Image folderImage;
	Image mapImage;
	Image unitIcons;
	int screenWidth,screenHeight;

	/**
	 * Loading runs in order: images first, since mapX needs the map image width, then saved
	 * settings and level progress, and last the repaint thread.
	 */
	MenuCanvas(Mid app){
		super(false);
		setFullScreenMode(true);
		midlet=app;
		try {
			splashImage=Image.createImage("/splash.png");
			folderImage=Image.createImage("/folders.png");
			mapImage=Image.createImage("/campaignMap2.png");
			menuIcons=Image.createImage("/menuIcons.png");
			unitIcons=Image.createImage("/unitIcons.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		screenWidth=getWidth();
		screenHeight=getHeight();
		System.out.println("menus "+screenWidth+"x"+screenHeight);
		// Centres the campaign map horizontally at the top of the screen.
		mapX=(screenWidth-mapImage.getWidth())/2;
		mapY=0;
		screen=SPLASH;
		Mid.loadSettings();
		Mid.loadLevel();
		new Thread(this).start();
	}
	
	/**
	 * Clears to black, then draws only the current screen; frames is counted in BattleCanvas on
	 * each call.
	 */
	public void paint(final Graphics graphics){
		BattleCanvas.frames++;
		graphics.setColor(0x000000);
		graphics.fillRect(0,0,screenWidth,screenHeight);
		switch(screen){
			case SPLASH:
				graphics.drawImage(splashImage,screenWidth>>1,screenHeight>>1,Graphics.VCENTER|Graphics.HCENTER);
				// Shows only the selected icon of the menuIcons strip by clipping to one button
				// and shifting the strip left by selected button widths.
				int buttonX=screenWidth-buttonWidth>>1;
				graphics.setClip(buttonX,menuY,buttonWidth,buttonHeight);
				graphics.drawImage(menuIcons,buttonX-selected*buttonWidth,menuY,Graphics.TOP|Graphics.LEFT);
				graphics.setClip(0,0,screenWidth,screenHeight);
				// Centres 7 pixel tall glyphs on the button, with one placed just left of it and
				// one just right.
				int buttonY=menuY+(buttonHeight-7>>1);
				buttonX--;
				TextRenderer.drawText(graphics,"\0",buttonX,buttonY,0,Graphics.RIGHT,false);
				TextRenderer.drawText(graphics,"\1",buttonX+buttonWidth,buttonY,0,Graphics.LEFT,false);
				String menuLabel=menuLabels[selected];
				// The sound label shows the mode by number: 0 all, 1 off, 2 music only, 3 effects
				// only.
				if(SOUND_SETTINGS==selected){
					switch(Mid.soundMode){
						case 0: menuLabel+="- ALL";break;
						case 1: menuLabel+="- OFF";break;
						case 2: menuLabel+="- MUSIC ONLY";break;
						case 3: menuLabel+="- FX ONLY";break;
					}
				}
				TextRenderer.drawText(graphics,menuLabel,screenWidth/2,menuY-10,0,Graphics.HCENTER|Graphics.TOP,false);
			break;
			case ABOUT:
				graphics.setColor(0x574027);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				graphics.setColor(0xa4aa8b);
				graphics.setFont(boldFont);
				graphics.drawString("------ Campaign 1944 ------",screenWidth/2,20,Graphics.HCENTER|Graphics.TOP);
				TextRenderer.drawText(graphics,"game code, artwork and design",10,50,screenWidth-20,Graphics.HCENTER|Graphics.TOP,true);
				TextRenderer.drawText(graphics,"by",10,58,screenWidth-20,Graphics.HCENTER|Graphics.TOP,true);
				TextRenderer.drawText(graphics,"PETER HOLLIS",10,66,screenWidth-20,Graphics.HCENTER|Graphics.TOP,true);
				TextRenderer.drawText(graphics,"and",10,74,screenWidth-20,Graphics.HCENTER|Graphics.TOP,true);
				TextRenderer.drawText(graphics,"SIMON ARKWRIGHT",10,82,screenWidth-20,Graphics.HCENTER|Graphics.TOP,true);
				// The clip is one button wide and centred, and the strip is shifted one extra
				// button width left, so icon 1 (the ABOUT icon) shows.
				graphics.setClip(screenWidth/2-buttonWidth/2,100,buttonWidth,buttonHeight);
				graphics.drawImage(menuIcons,screenWidth/2-buttonWidth-buttonWidth/2,100,Graphics.TOP|Graphics.LEFT);
				graphics.setClip(0,0,screenWidth,screenHeight);
				graphics.setColor(0xffffff);
				graphics.drawString("northwind games 2004",screenWidth/2,100+buttonHeight,Graphics.HCENTER|Graphics.TOP);
			break;
			case LEVEL_SELECT:
				graphics.setColor(0x000000);
				graphics.fillRect(0,mapImage.getHeight(),screenWidth,screenHeight-mapImage.getHeight());
				graphics.drawImage(mapImage,mapX,mapY,Graphics.TOP|Graphics.LEFT);
				graphics.setFont(smallFont);
				// Each mission label is drawn twice, a black copy offset by one pixel behind it,
				// with reached missions in white and the rest in light grey.
				for(int i=0;i<missionNames.length;i++){
					String missionStr=(i+1)+" "+missionNames[i];
					int missionPinX=mapX+missionLabelX[i],missionPinY=mapY+missionLabelY[i];
					graphics.setColor(0x000000);
					graphics.drawString(missionStr,1+missionPinX,1+missionPinY,Graphics.TOP|Graphics.LEFT);
					if(i<=Mid.level){
						graphics.setColor(0xffffff);
					}else{
						graphics.setColor(0xd0d0d0);
					}
					graphics.drawString(missionStr,missionPinX,missionPinY,Graphics.TOP|Graphics.LEFT);
					// The selected mission gets two offset outlines, one grey and one in the
					// label's own colour.
					if(selectedMission==i){
						int lastColor=graphics.getColor();
						int labelWidth=smallFont.stringWidth(missionStr)+4;
						int labelHeight=smallFont.getHeight()+4;
						graphics.setColor(0x707070);
						graphics.drawRect(missionPinX-1,missionPinY-1,labelWidth,labelHeight);
						graphics.setColor(lastColor);
						graphics.drawRect(missionPinX-2,missionPinY-2,labelWidth,labelHeight);
					}
				}
				graphics.setFont(boldFont);
				graphics.setColor(0xff7800);
				graphics.drawString("Mission: "+missionNames[selectedMission],5,mapY+mapImage.getHeight(),Graphics.TOP|Graphics.LEFT);
			break;
			case CAMPAIGN_BRIEF:
				int bannerHeight=20;
				int briefX=5;
				graphics.setColor(0x000000);
				graphics.fillRect(0,0,screenWidth,bannerHeight);
				graphics.setClip(0,0,screenWidth,bannerHeight);
				// folders.png holds 20 px tall banners stacked vertically, and briefPage (0 or
				// 1) picks the row.
				graphics.drawImage(folderImage,0,-bannerHeight*briefPage,Graphics.TOP|Graphics.LEFT);
				graphics.setClip(0,bannerHeight,screenWidth,screenHeight-bannerHeight);
				graphics.setColor(0xd2b8ab);
				graphics.fillRect(0,bannerHeight,screenWidth,screenHeight-bannerHeight);
				graphics.setColor(0x604e29);
				int briefY=bannerHeight;
				graphics.setFont(boldFont);
				// Page 0 shows the brief and the starting forces; page 1 shows hints and victory
				// locations.
				if(0==briefPage){
					 graphics.drawString("MISSION: "+missionNames[selectedMission],briefX,briefY,Graphics.TOP|Graphics.LEFT);
					 briefY+=16;

					// row is set to 1 only around the wrapped brief text and put back to 0 right
					// after.
					TextRenderer.row=1;
					// drawWrappedText returns the height it used, which moves the next block below
					// the text.
					briefY+=TextRenderer.drawWrappedText(graphics,missionBriefs[selectedMission].toUpperCase(),briefX,briefY,screenWidth-10,Graphics.TOP|Graphics.LEFT,false);
					TextRenderer.row=0;
					graphics.setColor(0x746255);
					graphics.fillRoundRect(2,briefY,screenWidth-4,40,10,10);
					graphics.setColor(0xffffff);
					graphics.setFont(boldFont);
					graphics.drawString("Your Forces",briefX,briefY,Graphics.TOP|Graphics.LEFT);
					briefY+=16;
					graphics.setFont(smallFont);
					// Four unit slots, each a 12 pixel cell from unitIcons clipped into a framed
					// box with its count beside it, 35 pixels apart.
					for(int i=0;i<=3;i++){
						graphics.setColor(0xffffff);
						graphics.fillRect(briefX,briefY,11,11);
						graphics.setClip(briefX,briefY,12,12);
						graphics.drawImage(unitIcons,briefX-i*12,briefY,Graphics.TOP|Graphics.LEFT);
						graphics.setColor(0x000000);
						graphics.drawRect(briefX,briefY,11,11);
						graphics.setClip(0,briefY,screenWidth,screenHeight-briefY);
						TextRenderer.drawText(graphics," "+unitStats[selectedMission][i],briefX+12,briefY,0,Graphics.TOP|Graphics.LEFT,false);
						briefX+=35;
					}
				}else{
					graphics.drawString("Special Information",5,briefY,Graphics.TOP|Graphics.LEFT);
					briefY+=16;
					graphics.setFont(smallFont);
					TextRenderer.row=1;
					briefY+=TextRenderer.drawWrappedText(graphics,missionHints[selectedMission].toUpperCase(),briefX,briefY,screenWidth-10,Graphics.TOP|Graphics.LEFT,false);
					TextRenderer.row=0;
					graphics.setColor(0x746255);
					graphics.fillRoundRect(2,briefY,screenWidth-4,40,10,10);
					graphics.setColor(0xffffff);
					graphics.setFont(boldFont);
					graphics.drawString("Victory Locations",briefX,briefY,Graphics.TOP|Graphics.LEFT);
					briefY+=16;
					graphics.setFont(smallFont);
					briefY+=TextRenderer.drawWrappedText(graphics,victoryLocations[selectedMission],briefX,briefY,screenWidth-10,Graphics.TOP|Graphics.LEFT,false);
				}
			break;
		}
	}
	
	/**
	 * Held keys repeat the same action as a fresh press.
	 */
	protected void keyRepeated(final int keyCode){
		keyPressed(keyCode);
	}
	
	/**
	 * Handles the number keys and their game-action equivalents, and repaints at once only for
	 * fire, left and right; up and down on the map wait for the repaint thread.
	 */
	protected void keyPressed(final int keyCode){
		boolean dirty=false;
		int action=getGameAction(keyCode);
		if(KEY_NUM5==keyCode || Canvas.FIRE==action){
			activate();
			dirty=true;
		}else if(KEY_NUM4==keyCode || Canvas.LEFT==action){
			if(LEVEL_SELECT==screen){
				selectedMission--;
				// Wraps to the highest reached mission, so missions above Mid.level stay out of
				// reach.
				if(selectedMission<0) selectedMission=Mid.level;
			}else if(SPLASH==screen){
				selected--;
				if(selected<0) selected=menuLabels.length-1;
			}else if(CAMPAIGN_BRIEF==screen && 1==briefPage){
				briefPage=0;
			}else{
				goBack();
			}
			dirty=true;
		}else if(KEY_NUM6==keyCode || Canvas.RIGHT==action){
			if(LEVEL_SELECT==screen){
				selectedMission++;
				if(selectedMission>Mid.level) selectedMission=0;
			}else if(SPLASH==screen){
				selected++;
				if(selected>=menuLabels.length) selected=0;
			}else if(CAMPAIGN_BRIEF==screen){
				briefPage=1;
			}
			dirty=true;
		}else if(KEY_NUM8==keyCode || Canvas.DOWN==action){
			if(LEVEL_SELECT==screen){
				selectedMission++;
				if(selectedMission>Mid.level) selectedMission=0;
			}
		}else if(Canvas.KEY_NUM2==keyCode || Canvas.UP==action){
			if(LEVEL_SELECT==screen){
				selectedMission--;
				if(selectedMission<0) selectedMission=Mid.level;
			}
		}
		if(dirty) repaint();
	}
	
	/**
	 * Fire moves forward: splash menu item, then map, then brief, then the level starts through
	 * the midlet.
	 */
	private void activate(){
		switch(screen){
			case SPLASH:
				switch(selected){
					case 0://game
						screen=LEVEL_SELECT;
					break;
					case 1://about
						screen=ABOUT;
					break;
					case 2://sound
						// Cycles through the four modes. Music plays only in modes 0 (all) and
						// 2 (music only), and the new mode is saved straight away.
						Mid.soundMode=(Mid.soundMode+1)%4;
						// Music plays only in modes 0 and 2.
						if(0!=Mid.soundMode && 2!=Mid.soundMode) Mid.stopMusic();
						else Mid.playMusic("/march.mid",-1);
						Mid.saveSettings();
					break;
					case 3://quit
						midlet.destroyApp(true);
					break;
				}
			break;
			case LEVEL_SELECT:
				screen=CAMPAIGN_BRIEF;
			break;
			case CAMPAIGN_BRIEF:
				midlet.startLevel(selectedMission);
			break;
		}
	}
	
	/**
	 * Every screen goes back to the splash menu.
	 */
	private void goBack(){
		switch(screen){
			default:
				screen=SPLASH;
				cursor=0;
		}
	}
	
	private static int frameCount=0;
	volatile boolean running=true;
	/**
	 * Ends the repaint loop and drops the menu images so they can be collected.
	 */
	void stop(){
		running=false;
		splashImage=null;
		mapImage=null;
		folderImage=null;
		menuIcons=null;
		unitIcons=null;
	}
	/**
	 * Starts the menu music if the sound mode allows it, then repaints about ten times a second
	 * until stop is called.
	 */
	public void run(){
		if(0==Mid.soundMode || 2==Mid.soundMode){
			Mid.playMusic("/march.mid",-1);
		}
		while(running){
			frameCount++;
			repaint();
			try{Thread.sleep(100);}catch(InterruptedException ex){}
		}
	}
	
	/**
	 * Screen ids stored in screen and tested by paint, keyPressed and activate.
	 */
	static final int SPLASH=1,ABOUT=4,LEVEL_SELECT=6,CAMPAIGN_BRIEF=7;
	static private final int SOUND_SETTINGS=2;
	private static int mapX,mapY;
	//mission label positions relative to the campaign map
	private static final int[]missionLabelX={0,13,27,110,110,100};
	private static final int[]missionLabelY={10,40,58,6,40,20};
}
