import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DragonSword extends GameMIDlet implements GameState {
    
    private static int[] cachedValues = null;
    private Image[] mainImages = null;
    private Image barImage = null;
    private Image altImage = null;
    private Image cursorImage = null;
    private Image backImage = null;
    private Command backCommand = null;
    private int action = 0;
    private static Actor[] sprites = null;
    private static int activeSpriteCount = 0;
    private static int gameState = 0;
    private boolean gamePaused = false;
    private boolean isDead = false;
    public static int freezeTimer = 0;
    private int skipID = 0;
    private String[] multiValueVariable = null;
    public static int stageMonsterCount = 0;
    public static int levelIndex = 0;
    private static int timerPos = 0;
    private boolean musicEnabled = false;
    private boolean isRunning = false;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int panelX = 0;
    private int menuTop = 0;
    private boolean done = false;
    private int extraSlices = 0;
    //Interface graphics
    private static Image[] imgs = new Image[10];
    private int tabCount = 0;
    private int tabSpacing = 0;
    private int contentWidth = 0;
    private int stateValue = 0;
    private int arrowPhase = 0;
    private String[][] pages = null;
    private int currentSlot = 0;
    private boolean magicPending = false;
    private boolean focused = false;
    private int pageIndex = 0;
    private int lineCount = 0;
    private int linesInText = 0;
    private boolean atLastPage = false;
    private int currentMenu = 0;
    private int frameCounter = 0;
    public static int spriteCount = 0;
    private byte[] scrollPages = {4,5,6};
    private short[] nodePages = {52,64,87};
    public static int projectileX = 0;
    public static int projectileY = 0;
    private static int velocityX=0;
    private static int velocityY=0;
    private boolean inFlight=false;
    public static int targetEnemy=-1;
    public static int[] trophies=null;
    private int camTimer = 0;
    private int transitionMode = 0;
    //per world: map, start level, start tile x, start tile y
    private final static byte[] LEVELS={3,0,19,19,18,7,9,19,29,0,19,19,32,0,19,
        19,38,0,19,19,41,23,11,19,127,127,127,127};
    private static int currentWorld=0;
    private int dialogState = 0;
    private boolean hasCard = false;
    private boolean skipRequested = false;
    private Image logoImage = null;
    private Image splashImage = null;
    private int splashDeadline = 0;
    private int splashPhase = 0;
    private boolean exited = false;
    private boolean menuActive = false;
    private boolean buttonPressed = false;
    private int pressCount = 0;
    public static Actor player = null;
    public static Image backgroundImage = null;
    private boolean entered = false;
    private boolean gameOver = false;
    public static Actor[] monsters = null;
    public static int missile = -1;
    public static byte[][] eventTable = null;
    private static int waveCounter = 0;
    private int lastScriptId = 0;
    public static Actor[] sprites2 = null;
    public static int tileSize;
    public static byte[] tileData;
    public static int mapWidth;
    public static int mapHeight;
    private Image overlayImage = null;
    private static int screenWidth2;
    private static int screenHeight2;
    private byte[] mStorageMapData = null;
    private static boolean scriptPending;
    public static int currLevel;
    public static byte[] levelMaps;
    private static final int activeCapacity;
    private static final int AIM_FRAME_H;
    private static final int AIM_FRAME_V;
    private int minX = 0;
	
    
    private void updateProjectile(int val2){
	
	//first see if we're leaving the stage
	int tempX = projectileX >> 16;
	int tileX = tempX / tileSize;
	int tileY = (projectileY >> 16) / tileSize;
	//reached the map edge?
	if( tileX == 0 || tileX == mapWidth-1 || tileY == 0 || tileY == mapHeight-1){
	    inFlight = false;
	}
	//also check tilemap for an obstacle
	int tileIndex = tileY*mapWidth + tileX;
	if( Actor.getTileCode(tileData[tileIndex]) == 1 ){
	    inFlight = false;
	}
	for(int i=0;i<spriteCount; i++){
	    if( sprites2[i].mode != 4 && sprites2[i].isAlive() &&
		 sprites2[i].ready && !(sprites2[i].fleeTimer>0 && sprites2[i].fleeTimer<=1000) &&
		Math.abs((projectileX>>16) - sprites2[i].tileX) < sprites2[i].cellWidth>>1 &&
		Math.abs((projectileY>>16)-(sprites2[i].tileY-(sprites2[i].height>>1))) <
		sprites2[i].height>>1 && sprites2[i].elevationTile < player.height){
		sprites2[i].resetAggro();
		inFlight = false;
		targetEnemy = i;
		break;				    
	    }
	}
	// A caught enemy is moved with the projectile every frame, foot placed half its height below
	// the tip. That drags it back toward the hero.
	if( targetEnemy >= 0 ){
	    sprites2[targetEnemy].setTilePosition(projectileX>>16, (projectileY>>16)+
		(sprites2[targetEnemy].height>>1));
	}
	
	int currTile = player.tileX;
	int currTileY = player.tileY-(player.height>>1);
	//round trip - goes out, then comes back to player
	if( inFlight ){
	    if( velocityX != 0 ){
		//on the way out
		projectileX += (velocityX)*val2;
		// The outward leg ends 80 pixels from the hero on the travel axis, even if nothing was
		// hit.
		if( Math.abs(currTile - (projectileX>>16)) > 80 ){
		    inFlight = false;	    		
		}	
	    } else {
		//on the way out
		projectileY += (velocityY)*val2;
		if( Math.abs(currTileY - (projectileY>>16)) > 80 ){
		    inFlight = false;		    
		}	
	    }
	} else {
	    //on the way back
	    if( velocityX != 0 ){
		projectileX -= (velocityX)*val2;
		// The return ends once within one tile of the hero. -1 marks the projectile gone, and the
		// hero then interacts with the dragged enemy exactly once.
		if( Math.abs(currTile - (projectileX>>16)) < tileSize){
		    projectileX = -1;		    
		    projectileY = -1;
		    if( targetEnemy >= 0 ){
			player.interactWith(sprites2[targetEnemy]);
			targetEnemy = -1;
		    }
		}					
	    } else {
		projectileY -= (velocityY)*val2;
		if( Math.abs(currTileY - (projectileY>>16)) < tileSize){
		    projectileX = -1;		    
		    projectileY = -1;
		    if( targetEnemy >= 0 ){
			player.interactWith(sprites2[targetEnemy]);
			targetEnemy = -1;
		    }
		}					
	    }
	}	
    }
    
     private void drawAimLine(int x, int y, Graphics gr){
     	int x1 = (projectileX>>16)-x;
	int y1 = (projectileY>>16)-y;
	
	int x2 = player.tileX-x;
	int y2 = player.tileY-y - player.height*3/8;
	int x3 = player.tileX-x - 1;
	int y3 = player.tileY-y - player.height*2/7;
	
	gr.setClip(0,0,screenWidth2, screenHeight2);
	gr.setColor(0xc7c7c7);	
	gr.drawLine( x1, y1, x3, y3);
	gr.setColor(0xa2a2a2);
	// The second, darker line is shifted one pixel across the travel direction to thicken the
	// line.
	if( velocityX != 0 ){
	    gr.drawLine( x1, y1+1, x3, y3+1);
	} else {
	    gr.drawLine( x1+1, y1, x3+1, y3);
	}	    
	
	if( velocityX > 0 ){
	    //right
	    y1 -= 4;
	    // Each cursor frame is a 9x9 cell of cursorImage. AIM_FRAME_H and AIM_FRAME_V select the
	    // horizontal or vertical frames, and the extra 18 moves two cells further along the strip
	    // for right and down.
	    gr.setClip(x1, y1, 9, 9);
	    int frameX = x1 - (AIM_FRAME_H+18);
	    gr.drawImage(cursorImage,frameX,y1,Graphics.TOP|Graphics.LEFT);	   	    
	} else if( velocityX < 0 ){
	    //left
	    x1 -= 9;
	    y1 -= 4;
	    gr.setClip(x1, y1, 9, 9);
	    gr.drawImage(cursorImage,x1-AIM_FRAME_H,y1,Graphics.TOP|Graphics.LEFT);
	} else if( velocityY > 0 ){
	    //down
	    x1 -= 4;
	    gr.setClip(x1, y1, 9, 9);
	    int frameX = x1 - (AIM_FRAME_V+18);
	    gr.drawImage(cursorImage,frameX,y1,Graphics.TOP|Graphics.LEFT);	    
	} else {
	    //up
	    x1 -= 4;
	    y1 -= 9;
	    gr.setClip(x1, y1, 9, 9);
	    gr.drawImage(cursorImage,x1-AIM_FRAME_V,y1,Graphics.TOP|Graphics.LEFT);
	}
    }    
    private void launchPlayer(){
	// The start point equals the aim line's hero anchor (x3, y3), one pixel left and 2/7 of the
	// height up.
	projectileX = (player.tileX-1) << 16;
	projectileY = (player.tileY-player.height*2/7) << 16;
	inFlight = true;
	
	// Facing 0 is left, 1 up, 3 right, anything else down. 8192 in 16.16 is 1/8 pixel per time
	// unit, so the 80-pixel range takes 640 units each way.
	if( player.facing == 0 ){
	    velocityX = -8192;
	    velocityY = 0;
	} else if( player.facing == 1 ){
	    velocityX = 0;
	    velocityY = -8192;
	} else if( player.facing == 3 ){
	    velocityX = 8192;
	    velocityY = 0;
	} else {
	    velocityX = 0;
	    velocityY = 8192;
	}		
    }
    private void nextStage(){
	// Case 0 stops the music and falls through to case 1. States 2 and 5 are not handled here.
	switch (dialogState){
	case 0:
	    super.mainSound.stop();
	    musicEnabled = false;
	    //falls through
	case 1:
	    transitionMode = 1;
	    camTimer = 0;
	    dialogState = 2;
	    gameState = 2;
	    break;
	case 3:
	    missile = -1;
	    // Levels 29 and 38 skip the card message. The number shown is currentWorld+1 below level
	    // 29, currentWorld between 29 and 38, and currentWorld-1 above 38.
	    if( currLevel != 29 && currLevel != 38 ){
		skipID = 42;
		if( currLevel < 29 ){
		    multiValueVariable = new String[]{""+(currentWorld+1)};
		} else if( currLevel > 29 && currLevel < 38  ){
		    multiValueVariable = new String[]{""+(currentWorld)};
		} else {
		    multiValueVariable = new String[]{""+(currentWorld-1)};
		}
		hasCard = true;
		setState(4); 
	    }
	    camTimer=0;
	    transitionMode=0;
	    dialogState=4;
	    break;
	case 4:
	    player.health = player.maxHealth;
	    // LEVELS holds 4 bytes per world. For world 0 the start level is 0 and the hero stands at
	    // 19*tileSize+8, 20*tileSize. The y is one tile lower because tileY is the foot.
	    levelIndex = LEVELS[currentWorld*4+1];
	    gameOver = false;
	    setState(2); 
	    player.setTilePosition(LEVELS[currentWorld*4+2]*tileSize+8,
		LEVELS[currentWorld*4+3]*tileSize + tileSize);
	    player.facing = 1;
	    player.clearPathCells();
	    if(  currentWorld == 1 ){
		player.facing = 2;
	    }
	    dialogState = 5;
	    camTimer=2048;
	    break;
	case 6:
	    currentWorld ++;	    	    
	    Dialog.lastMode = 1;
	    dialogState = 0;
	    if( currLevel == 18 ){
		nextSong(false);
	    }
	    break;
	default:
	    break;
	}
    }
    private void runScript(){
	scriptPending = false;
	//entries of three bytes: map, text id, trigger kind
	for(int i = 0, i2=0; i < mStorageMapData.length/3; i++, i2+=3){
	    boolean rise = true;
	    if( mStorageMapData[i2+2] == 1 ){
		rise=false;
	    }
	    if( (rise && mStorageMapData[i2+0] == currLevel) ||
                (!rise && mStorageMapData[i2+0] == levelMaps[levelIndex])
            ){
		if( rise ){
		    nextSong(true);
		}else{
		    nextSong(false);
		}
		skipID = mStorageMapData[i2+1]&255;
		lastScriptId = skipID;
		multiValueVariable=null;
		setState(4); 
		break;
            }
        }
    }
    private static void loadActiveSprites() {
	
	// The whole capacity is cleared so sprites from the previous map do not linger past
	// activeSpriteCount.
	for(int i = 0; i < activeCapacity; i++) 
	    sprites[i] = null;	
	System.gc();
	Thread.yield();
	
	//0 reserved for hero
	sprites[0] = player;
	activeSpriteCount = 1;
	
	// Each monster row's first byte picks which triple holds its map range, start inclusive and
	// end exclusive. activeCapacity must hold the hero, every matching monster and all spriteCount
	// extras.
	for(int i = 0; i < stageMonsterCount; i++) {
	    byte temp = eventTable[i][0];
	    byte temp2 = eventTable[i][1+temp*3+0]; //first map
	    byte temp3 = eventTable[i][1+temp*3+1]; //end map (exclusive)
	    if( currLevel >= temp2 && currLevel < temp3){
		sprites[activeSpriteCount] = monsters[i];
		++activeSpriteCount;
	    }
	}		
	for(int i = 0; i < spriteCount; i++) {	
	    sprites[activeSpriteCount] = sprites2[i];
	    ++activeSpriteCount;
	}
	
    }
    protected void setupGame(){
	logoImage=Resources.loadImage(48);
	splashImage = Resources.loadImage(38);
    }
    protected boolean updateGame(int timeIncrement, int elapsedTime) {	
	boolean advance = true;
	
	// Splash phases go 0 (splash, 3 s or skip), then 1 (logo, 3 s or skip), then -1. false is
	// returned only on the frame the logo phase ends, which also starts the music when setting 9
	// is 0.
	if( splashPhase == -1 ){
	    splashDeadline = elapsedTime + 3000;	    
	    splashPhase = 0;
	} else if( splashPhase == 0 &&
		   (splashDeadline < elapsedTime || skipRequested) ){
	    splashDeadline = elapsedTime + 3000;
	    splashPhase = 1;
	    skipRequested = false;
	    splashImage = null;	    
	} else if( splashPhase == 1 &&
		   (splashDeadline < elapsedTime || skipRequested) ){
	    splashPhase = -1;
	    advance=false;
	    skipRequested = false;
	    if( Settings.getSetting(9) == 0 ){
		super.mainSound.play(49, -1);
	    }	    	    
	    logoImage = null;
	    System.gc();
	}    	
	return advance;
    }
    protected void renderGame(Graphics g){
	if( splashPhase == 0 ){
	    g.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
	    g.setColor(0xffffff);
	    g.fillRect(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
	    if( splashImage != null ){	    
		g.drawImage(splashImage, GameMIDlet.screenWidth>>1, GameMIDlet.screenHeight>>1, Graphics.HCENTER|Graphics.VCENTER);
	    }
	}
	if( splashPhase == 1 ){
	    g.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
	    g.setColor(0xffffff);
	    g.fillRect(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
	    if( logoImage != null ){	    
		g.drawImage(logoImage, GameMIDlet.screenWidth>>1, GameMIDlet.screenHeight>>1, Graphics.HCENTER|Graphics.VCENTER);
	    }
	}
    }
    protected void updateMenu(){
        boolean soundEnabled = false;
        if( Settings.getSetting(9) == 0 ){
            soundEnabled = true;
            super.mainSound.play(49, -1);
        }
        super.mainSound.setEnabled(soundEnabled);	    
    }
    /**
     * Offsets are 16.16. Zone 0 is within one tile on both axes, zone 1 within two, otherwise 2.
     * With tileSize 16, zone 0 allows up to 1048576.
     */
    public static int getDistanceZone(int tempX, int tempY) {
	
	tempX = Math.abs(tempX);
	tempY = Math.abs(tempY);	
	
	if(tempX <= tileSize << 16 && tempY <= tileSize << 16)
	    return 0;
	else if(tempX <= tileSize << 17 && tempY <= tileSize << 17)	
	    return 1;
	else
	    return 2;
	
    }
    public void onEnter() {
	action = 0;
        menuActive = true;
        exited = false;
        buttonPressed = false;
        pressCount = 0;
        super.screen.setSoftKey( backCommand, backImage);
        try{
            Settings.setOption(15, 0);
        }catch(Exception e){
            System.out.println("DragonSword.initGUI()"+e);
        }
	entered = true;
	// Setting 16 at 0 starts a new game with text 47. Otherwise the saved session is resumed.
	if( Settings.getSetting(16) == 0 ){
	    Settings.setSetting(8, 1);
	    resetGame();
	    gamePaused = false;
	    skipID = 47;
	    multiValueVariable = null;
	    setState(12); 
            isDead = false;
        } else {
	    //restore the dialog that was open
	    if(Dialog.hasSaved){
		done = true;
		Dialog.showBox(Dialog.lastX, Dialog.lastY, Dialog.lastWidth, Dialog.lastHeight,
		    Dialog.lastStyle, Dialog.lastMode, Dialog.lastColor);
		Dialog.showPage(Dialog.lastPage);
		for( int i = 0; i < extraSlices; ++i ){
		    Dialog.scrollPage(1);	
		}
	    }
	    if( !gamePaused && gameState != 12 ){
		newMap();
	    }
        }
        super.mainSound.stop();
	if( musicEnabled ){
	    isRunning = true;
	}
	timerPos = -65535;
    }
    protected void renderOverlay(Graphics g) {
	if( Settings.getSelectedIndex() != 1 ){
	    g.setColor(0x9BC8FA);
	    g.fillRect(0,0,GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}
    }
    public void prepareFrame(){
        if( action == 1 ){
            super.screen.removeSoftKey( backCommand);
            super.mainMenu.setMode(1);
        } else if( action == 2 ){
            // The hero's held keys are cleared except in states 1 and 12.
            if( gameState != 1 && gameState != 12 ){
		player.clearKeys();
	    }
	    super.mainSound.stop();
            super.screen.removeSoftKey( backCommand);
            super.mainMenu.setMode(2);
        }
	// The requested action is consumed so it runs only once.
	action = 0;
    }  
    private void drawHud(Graphics g){
	drawPanel(g);
    }  
    private void drawPanel(Graphics g){
        //draw panel
        g.setClip(0,0,screenWidth2,screenHeight2);
	int width = imgs[2].getWidth();
        int height = imgs[2].getHeight();
	// Centres the tab row. With screen 176, 4 tabs, spacing 30 and width 40: (176-130)/2 = 23.
	int middle = (( screenWidth2 - ( (tabCount-1)*tabSpacing + width ))>>1);
	int x3 = middle + currentMenu*tabSpacing;
        int y3 = menuTop - height + 8;
        g.clipRect(x3,y3, width, height);
        g.drawImage(imgs[2],x3, y3,
            Graphics.TOP|Graphics.LEFT);
        //draw icon
	int w = imgs[9].getWidth()/4;
	int h = imgs[9].getHeight();
	// This is (width-w)>>1, because - binds tighter than >>.
	int x4 = x3 + (width-w>>1);
	int y4 = y3 + (height-h>>1);
	g.setClip(0,0,screenWidth2,screenHeight2);
	g.clipRect(x4,y4,w,h);
	g.drawImage(imgs[9], x4-currentMenu*w,
            y4, Graphics.TOP|Graphics.LEFT);
	    
	//options pane
	int x = panelX + 10;
	int y = menuTop + 10;
	int w2 = contentWidth;
	int h2 = panelHeight - 20;
	g.setClip(x,y,w2,h2);
	switch (currentMenu){
	case 0:
            drawScrollList(x,y,w2,h2,g);     
	    break;
	case 1:
	    drawSkillBar(x,y,w2,h2,g);
	    break;	    
	case 2:
	    drawSlotPanel(x,y,w2,h2,g);	    
	    break;
	case 3:
	    try{
		drawGrid(x+w2/10,y+h2/10,w2*4/5,h2*4/5,true,g);
	    }catch(Exception ex){
		System.out.println("drawMicroMap error:"+ex);
	    }
	    break;
	}      
	//left arrow 
	int arrowW = imgs[7].getWidth()/2;
	int arrowH = imgs[7].getHeight();
	int tempX1 = panelX+10;
	int tempY1 = menuTop - arrowH - 2;
	//arrows swing back and forth
	int offset = ((arrowPhase&511)*13)>>10;
	tempX1 -= offset;
	g.setClip(0,0,screenWidth2,screenHeight2);
	g.clipRect(tempX1,tempY1,arrowW,arrowH);
	g.drawImage(imgs[7],tempX1,tempY1,
		Graphics.TOP|Graphics.LEFT);          
	//right arrow
	tempX1 = panelX + panelWidth  - arrowW - 10 + offset;
	g.setClip(0,0,screenWidth2,screenHeight2);
	g.clipRect(tempX1,tempY1,arrowW,arrowH);
	// imgs[7] holds two arrows side by side; the right arrow uses the second half.
	g.drawImage(imgs[7],tempX1-arrowW,tempY1,
            Graphics.TOP|Graphics.LEFT);
    }
    private void drawSlotPanel(int x, int y, int width, int height, Graphics g){
        int imgNum = 12;
        //frame width of the animated background
        int bgWidth = Actor.cumulativeOffsets[12][imgNum+1] -
                    Actor.cumulativeOffsets[12][imgNum];
        minX = Math.min(minX, bgWidth);
        // Every 128 ms the frame steps through +1, +0, +2, +0.
        int wallNum = (int)(System.currentTimeMillis()>>7)&3;
        if( wallNum == 0 ){
            imgNum += 1;
        } else if( wallNum == 2 ){
            imgNum += 2;
        }
        //sliding background        
        g.setClip(0,0,screenWidth2,screenHeight2);
        g.clipRect(x, y, bgWidth,32);
        if(backgroundImage != null){
	    g.drawImage(backgroundImage, x-Actor.cumulativeOffsets[12][imgNum],
		y, Graphics.TOP|Graphics.LEFT);
	}
        //draw selection
        int tileWidth = 24;
        int tileHeight = 24;
        // Leaves room for 4 tiles even though scrollPages has 3. With width 156: (156-31-96)/5 =
        // 5.
        int space = (width - 31 - tileWidth*4)/5;
        
        int tempX = Math.max(x + minX, x + width - ((tileWidth+space)*4));
        int tempY = y;
        for(int i2=0; i2< scrollPages.length; i2++){
            //draw shadow
	    g.setClip(x,y,width,32+4);
	    g.clipRect(tempX+1, tempY+1, tileWidth+1, tileHeight+1);
            g.setColor(0x8e8472);
            g.fillRect(tempX+1, tempY+1, tileWidth+1, tileHeight+1);
	    //draw border
	    g.setClip(x,y,width,32+4);
            g.clipRect(tempX-1, tempY-1, tileWidth+1, tileHeight+1);
            g.setColor(0xebcc4f);
            g.drawRect(tempX-1, tempY-1, tileWidth+1, tileHeight+1);
            //draw area
            g.setColor(0xdd7733);
            // A nonzero trophy marks the slot unlocked. Only unlocked slots show their
            // 22-pixel-wide icon from barImage.
            if( trophies[scrollPages[i2]] != 0 ){
                g.setColor(0xfebb31);
            }
            g.fillRect(tempX,tempY,tileWidth,tileHeight);
            if( trophies[scrollPages[i2]] != 0 ){
                if( i2 == currentSlot && focused ){
                    g.setColor(0xffff00);
                    g.setClip(0,0,screenWidth2,screenHeight2);
                    g.fillRect(tempX, tempY, tileWidth, tileHeight);
                }
                int tempY2 = tempY + 1;
                int tempX2 = tempX + 1;
                g.clipRect(tempX2, tempY2, tileWidth-2, tileHeight-2);
                g.drawImage(barImage, tempX2 -
                    scrollPages[i2]*(tileWidth-2), tempY2,
                        Graphics.TOP|Graphics.LEFT);
            }
            if( i2 == currentSlot ){
                //draw selection if there is one
                drawSelectionBorder(g,tempX,tempY,tileWidth, tileHeight);
            }
            tempX += tileWidth + space;
        }
        
        //text area
	int x2 = x;
	int y2 = y+30;
	int w2 = width;
	int h2 = height-30;
	g.setClip(x2,y2,w2,h2);	
	g.setColor(0);
	g.fillRect(x2,y2,w2,h2);
	try{
	    // currentSlot indexes both scrollPages and nodePages, so the two arrays must keep the same
	    // length and order.
	    if( trophies[scrollPages[currentSlot]] != 0 ){
		Font defaultFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		int h3 = defaultFont.getHeight();
		int topPadding = (h3<<1)/5;
		if( focused ){
		    if( pageIndex > 0 ){
			//draw up pointer
			Dialog.drawUpArrow(g, x2+(w2>>1), y2-6, true);
		    }
		    if( !atLastPage ) {
			//draw down pointer
			Dialog.drawDownArrow(g, x2+(w2>>1), y2+h2-6, false);
		    }
		}
		// The number of text rows that fit. When the whole text fits, the row count shrinks to it
		// and the last page is flagged.
		lineCount = (h2-topPadding*2)/h3;		    
		// Text is wrapped only once after a slot change, not every frame.
		if( magicPending ){
		    magicPending = false;
		    String[] pages2 = null;
		    String str2 = "";
		    try{
			str2 = Resources.getString(nodePages[currentSlot]);
		    }catch(Exception ex){
			//use default
		    }
		    pages2 =
			Dialog.wrapLines(str2,w2, defaultFont);
		    linesInText = pages2.length;
		    if( lineCount > linesInText ){
			lineCount = linesInText;
			atLastPage = true;
		    } else {
			atLastPage=false;
		    }
		    wrapTextLines(nodePages,currentSlot,lineCount,w2,defaultFont);	    
		    pageIndex = 0;
		}			    
		if( pages != null ){
		    g.setFont(defaultFont);
		    g.setColor(0xffffff);
		    g.setClip(0,0,screenWidth2,screenHeight2);
		    for(int i2 = 0; i2 < pages[pageIndex].length; i2++){
			g.drawString(pages[pageIndex][i2],
			    x2,y2+topPadding,Graphics.TOP|Graphics.LEFT);
			y2 += h3;
		    }
		}		    
	    }
	} catch (Exception ex){
	}
    }
    private void wrapTextLines(short[] nodePage,int slot,int lines,int width,Font defaultFont){
	// A slot of -1 leaves the previous pages unchanged.
	if( currentSlot == -1 ){return;}
	String text = "";
	try{
	    text = Resources.getString(nodePage[slot]);
	}catch(Exception ex){
		//use default				
	    }
	pages = Dialog.wrapText(text,lines,width, defaultFont);
    }
    private void drawSelectionBorder(Graphics g, int x, int y, int width, int height){
        if( !focused ){
	    // When unfocused the border blinks every 128 ms by moving in one pixel.
	    if( ((System.currentTimeMillis()>>7)%2) == 0 ){
		x+=1;
		y+=1;
		width-=2; //keep within bounds
		height-=2; //keep within bounds
	    }	    
	}
    	g.setClip(0,0,screenWidth2,screenHeight2);
	// Each corner is an L-shaped bracket 5 pixels long, black outside and white inside.
	int length = 5;
	//top left corner
	int xCopy = x-1;
	int yCopy = y-1;		
	g.setColor(0);
	g.fillRect(xCopy+1,yCopy,length,1);
	g.fillRect(xCopy,yCopy+1,1,length);
	g.setColor(0xffffff);
	g.fillRect(xCopy+1,yCopy+1,length-1,1);
	g.fillRect(xCopy+1,yCopy+1,1,length-1);
	//bottom left corner
	xCopy = x-1;
	yCopy = y+height;
	
	g.setColor(0);
	g.fillRect(xCopy,yCopy-length,1,length);
	g.fillRect(xCopy+1,yCopy,length,1);
	g.setColor(0xffffff);
	g.fillRect(xCopy+1,yCopy-length,1,length-1);
	g.fillRect(xCopy+1,yCopy-1,length-1,1);	
	//top right corner
	xCopy = x+width;
	yCopy = y-1;
	g.setColor(0);
	g.fillRect(xCopy-length,yCopy,length,1);
	g.fillRect(xCopy,yCopy+1,1,length);
	g.setColor(0xffffff);
	g.fillRect(xCopy-length,yCopy+1,length-1,1);
	g.fillRect(xCopy-1,yCopy+1,1,length-1);					    
	
	//bottom right corner
	xCopy = x+width;
	yCopy = y+height;
	g.setColor(0);
	g.fillRect(xCopy-length,yCopy,length,1);
	g.fillRect(xCopy,yCopy-length,1,length);
	g.setColor(0xffffff);
	g.fillRect(xCopy-length,yCopy-1,length,1);
	g.fillRect(xCopy-1,yCopy-length,1,length);
    }
}
