/*
 * Holds one on-screen dialog in static fields and draws it as a scrolling menu, a header with
 * paged text, or a bordered text box. A caller first runs setColors to load the fonts, palette and
 * arrow strip. It then calls showItemList followed by setItem for indices 0, 1, 2 and so on, or
 * showMessage or showBox followed by showPages, and later calls paint from the render loop. Each
 * show or change call sets SettingsStore.overlayPending, while paint draws most content only while
 * SettingsStore.redrawDialog is set and clears that flag afterwards. wrapText splits strings into
 * lines and pages by font width and by two-character backslash-n and backslash-p markers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DialogScreen 
{
	/**
	 * Public record of the last box passed to showBox and, in lastText, the last text passed to
	 * showPages; boxSaved marks the box values as set.
	 */
	public static boolean boxSaved; 
	public static int lastX, lastY, lastWidth, lastHeight;	
	public static int lastStyle, lastFlag, lastTextColor;
	public static String lastText;
	
	private static Image headerImage;
	private static String headerLines[];
	private static int colors[]; 
	/**
	 * mode picks what paint draws (MENU, MESSAGE or BOX); it is -1 before any show call and 0
	 * after reset, and paint draws nothing for either value.
	 */
	private static int mode = -1, alignment;
	private static boolean paged, lastPage;
	private static int pageIndex, itemCount, selectedIndex;
	/**
	 * Start time of the multi-line header scroll; 0 makes drawHeader restart the cycle on its next
	 * frame.
	 */
	private static long scrollStartTime;
	private static Image itemImages[];
	/**
	 * itemLines[i] holds the wrapped lines of menu item i.
	 */
	private static String itemLines[][];
	private static int itemTypes[];
	/**
	 * Largest icon size seen by setItem; both values feed the menu row height and the item wrap
	 * width.
	 */
	private static int maxIconHeight, maxIconWidth;
	/**
	 * pageLines[page][line] holds the text wrapped by showPages.
	 */
	private static String pageLines[][];
	/**
	 * One image strip holding several arrow frames; drawArrow and drawUpArrow pick a frame by
	 * clipping.
	 */
	private static Image arrowImage;
	/**
	 * -1 marks an unset layout value; a textColor of -1 makes the text drawers fall back to
	 * colors[1].
	 */
	private static int textWidth = -1, height = -1, originX = -1, originY = -1, width = -1, style = -1, textColor = -1;
	private static final int MENU = 1, MESSAGE = 2, BOX = 3;
	/**
	 * TEXT_MARGIN is 16, the border margin plus the page inset.
	 */
	private static final int ICON_MARGIN = 8, MENU_MARGIN = 8, BORDER_MARGIN = 8, PAGE_MARGIN = 8, TEXT_MARGIN = BORDER_MARGIN + PAGE_MARGIN;
	private static final int LEFT = 0, CENTER = 1;
	private static final int TOP = 0;
	private static final int BOX_COLOR = 255;
	private static Font smallFont, largeFont;
	private static boolean headerCentered;
	/**
	 * Countdown set to 500 by showBox and used up by slideX.
	 */
	private static int timer;
	private static boolean focused = true;
	private static final int tickSpeed = 2;
	private static final int selectDelay = 3;
	/**
	 * Throttles tickScroll to one step per 50 ms.
	 */
	private static long lastTickTime = 0;
	/**
	 * Pixel height of the fullest page, set by showPages and lowered by tickScroll; once it drops
	 * below zero the scroll is done.
	 */
	private static int scrollOffset = 0;
	
	/**
	 * Must run before any wrap or draw call, since setHeader, setItem and the draw methods read
	 * the fonts and the palette. The palette is read at indices up to 9 (0 header, 1 page text, 3
	 * item text, 5 box fill, 6 type 2 items, 7 highlight, 8 selected text, 9 box border), so it
	 * needs at least ten entries.
	 */
	public static final void setColors( int[] c )
	{
		smallFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		largeFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		colors = c;
		arrowImage = ImageLoader.loadImage( 0 );
		
		SettingsStore.overlayPending = true;
	}
	
    /**
     * Dispatches on mode; only the menu path is wrapped so an exception is logged instead of
     * reaching the caller. Clearing redrawDialog last means the next paint skips the dialog body
     * unless something sets the flag again, as the scrolling header does during a transition.
     */
    public static final void paint( Graphics g )
    {
    	switch( mode )
    	{
    	case MENU:
		    try 
		    {
		    		drawMenu( g );
		    } 
		    catch (Exception e) 
		    {
		    	System.out.println( "draw.drawScreenWithMenu:" + e );
		    }
	    	break;
    		
    	case MESSAGE:
    		drawMessage( g );
    		break;
    		
    	case BOX:
    		drawBox( g );
    		break;
    	}
    
    	SettingsStore.redrawDialog = false;
    }
    
    /**
     * Starts a menu of up to count items; the item arrays have exactly count slots, so setItem
     * indices must stay below count. A width of -1 means the full screen width, then it is cut to
     * fit to the right of x: with x 20 on a 176-pixel screen the width becomes 156. A height of -1
     * becomes the screen height and drawMenu trims it later. isFocused false hides the highlight
     * bar and switches to the animated arrows.
     */
    public static final void showItemList( int count, Image header, String headerText, int align, int x, int y, int w, int h, boolean isFocused )
    {
    	itemCount = 0;
    	reset();
    	
    	itemImages = new Image[count];
    	itemLines = new String[count][];
    	itemTypes = new int[count];  
    	
    	originX = x;
    	originY = y;
    	width = w;
    	if( width == -1 )
    	{
    		width = GameMIDlet.screenWidth;
    	}
    	width = Math.min( width, GameMIDlet.screenWidth - originX );
    	height = h;
    	if( height == -1 )
    	{
    		height = GameMIDlet.screenHeight;
    	}
    	mode = MENU;
    	alignment = align;
    	setHeader( header, headerText );
    	// Zero makes drawHeader restart the header scroll from its first line.
    	scrollStartTime = 0; 
    	
    	SettingsStore.overlayPending = true;
    	
    	focused = isFocused;
    }
    
    /**
     * The message text becomes the header through setHeader, and the body comes from a later
     * showPages call. y is pushed below the 30-pixel header bar, or below a taller centered header
     * image. The height keeps 20 pixels free at the bottom: on a 208-pixel screen with y 10 and h
     * -1, y becomes 30 and the height min(208 - 30 - 20, 208) = 158.
     */
    public static final void showMessage( Image header, String message, int align, int x, int y, int w, int h )
    {
    	reset();
    	
    	mode = MESSAGE;
    	setHeader( header, message );
    	
    	int border = 30;
    	if( headerCentered && headerImage != null )
    	{
    		border = Math.max( border, headerImage.getHeight() );
    	}
    	y = Math.max( border, y );
    
    	if( h == -1 )
    	{
    		h = GameMIDlet.screenHeight;
    	}
    	if( w == -1 )
    	{
    		w = GameMIDlet.screenWidth;
    	}
        
        setLayout( x, y, w, Math.min( GameMIDlet.screenHeight - y - 20, h ), DialogScreen.BOX_COLOR, align );
        
        SettingsStore.overlayPending = true;
    }

    /**
     * Moves the dialog sideways by dx. Once originX is within one step of 0 and the timer is not
     * zero, it holds originX at 0 and counts the timer down by dx instead; a step that goes below
     * zero sets the timer to dx. With the 500 from showBox and dx 4, originX stays at 0 for 125
     * calls until the timer reaches exactly 0, and later calls move it again.
     */
    public static final void slideX( int dx )
    {  
		if (Math.abs(originX) <= Math.abs(dx) && timer != 0) {
		    originX = 0;
		    timer -= dx;
		    if (timer < 0) {
			timer = dx;
		    }
		} else {
		    originX += dx;
		}	    
    }

    /**
     * The page text comes from a later showPages call. color is stored as style, where 0 (TOP)
     * makes drawBox skip the fill and border, and text_color replaces colors[1] for the text.
     */
    public static final void showBox( int x,  int y, int w, int h, int color, int align, int text_color )
    {
    	reset();
	
        mode = BOX;
        setLayout( x, y, w, h, color, align );
        textColor = text_color;
        
        SettingsStore.overlayPending = true;
        
        // The last box is kept only when SettingsStore.activeState is 1. reset clears boxSaved
        // under the same condition.
        if( SettingsStore.activeState == 1 )
        {
        	lastX = x;
        	lastY = y;
        	lastWidth = w; 
        	lastHeight = h;
        	
        	lastStyle = color; 
        	lastFlag = align;
        	lastTextColor = text_color;
        	
        	boxSaved = true;
       	
        }	
         timer = 500;
    }
    
    /**
     * reset sets mode 0, so the next paint draws nothing for the dialog.
     */
    public static final void clearScreen()
    {
    	reset();

    	SettingsStore.overlayPending = true;
    }
    
    /**
     * Ignored unless a menu is active. Items must be set in index order from 0, because itemCount
     * grows by one only when i is past it: setting index 3 on an empty menu leaves itemCount at 1.
     * The wrap width subtracts the widest icon seen so far, so an item set before a wider icon
     * keeps the wider wrap it was given.
     */
    public static final void setItem( int i, Image image, String text, int type )
    {
    	if( mode == MENU )
    	{
	    	if( image != null )
	    	{
		    	maxIconHeight = Math.max( maxIconHeight, image.getHeight() );
		    	maxIconWidth = Math.max( maxIconWidth, image.getWidth() );
	    	}
	    	if( i + 1 > itemCount )
	    	{
	    		itemCount++;
	    	}
	    	
	    	itemImages[i] = image; 
	    	itemLines[i] = wrapLines( text, width - MENU_MARGIN * 2 - maxIconWidth, largeFont );
	    	itemTypes[i] = type;
    	}    	
    }
    
    /**
     * Needs the height and textWidth set by showMessage or showBox. Lines per page are (height -
     * 40) / font height: height 158 with a 13-pixel font gives 118 / 13 = 9 lines, each wrapped at
     * textWidth. paged and lastPage are only set here, so the earlier show call's reset must have
     * cleared them.
     */
    public static final void showPages( String text )
    {
    	pageLines = wrapText( text, ( ( height - TEXT_MARGIN * 2 - PAGE_MARGIN ) / largeFont.getHeight() ), textWidth, largeFont );
	
	// scrollOffset becomes the pixel height of the fullest page, the distance tickScroll counts
	// down.
	int maxlen = 0;
        for( int i = 0 ; i < pageLines.length ; i++ )
        {
            if( pageLines[i].length > maxlen )
            {
                maxlen = pageLines[i].length;
            }
        }
	scrollOffset = maxlen;
	scrollOffset *= largeFont.getHeight();	

        if( pageLines.length > 1 )
        {
        	paged = true;
        	pageIndex = 0;
        }
        else
        {
        	lastPage = true;
        }
 
        SettingsStore.overlayPending = true;
        
        if( SettingsStore.activeState == 1 )
	{
		lastText = text;
	}

    }
    
    /**
     * Moves by delta pages, clamped to the valid range: with 3 pages at index 2, a delta of +1
     * stays at 2 and marks the last page. It also copies SettingsStore.menuSelection into
     * selectedIndex, the item drawMenu highlights and keeps in view, so menu moves must be
     * followed by this call.
     */
    public static final void scrollPage( int delta )
    {
    	if( paged )
    	{
    		pageIndex += delta;
    		pageIndex = Math.max( 0, pageIndex );
    		pageIndex = Math.min( pageLines.length - 1, pageIndex );
    		lastPage = pageIndex == pageLines.length - 1;
    	}
    	
    	SettingsStore.overlayPending = true;
    	selectedIndex = SettingsStore.menuSelection;
	
    }
    
    public static final boolean isAtLastPage()
    {
    	return lastPage;
    }
    
    /**
     * A null header gives one empty line and sets headerCentered. Otherwise the text wraps at
     * screen width minus 40 in smallFont, which is 136 pixels on a 176-pixel screen.
     */
    private static final void setHeader( Image image, String header )
    {
    	headerImage = image;  	
    	
    	headerCentered = false;
    	
    	if( header == null )
    	{
    		headerLines = new String[] { "" };
    		headerCentered = true;
    	}
    	else
    	{
    		headerLines = wrapLines( header, GameMIDlet.screenWidth - TEXT_MARGIN * 2 - PAGE_MARGIN - 0, smallFont );
    	}
    	
    	SettingsStore.overlayPending = true;
    }
    
    /**
     * textWidth, the wrap width showPages uses, is the clamped width minus 16.
     */
    private static final void setLayout( int x, int y, int w, int h, int color, int align )
    {
    	originX = x;
    	originY = y;
    	width = w;
    	height = h;
    	style = color;
    	alignment = align;
    	
    	// make sure the text at least fits inside the bounds of the screen
    	width = Math.min( width, GameMIDlet.screenWidth - originX );
    	
    	textWidth = width - TEXT_MARGIN;      	
    }
    
    /**
     * Leaves the fonts, palette, arrow image, alignment, headerCentered, timer and scroll timing
     * fields as they are.
     */
    private static final void reset()
    {
	    focused = true;
   
    	mode = 0;
    	headerImage = null;
    	headerLines = null;
    	lastPage = false;
    	pageIndex = 0;
    	itemCount = 0;
    	selectedIndex = 0;
    	itemImages = null; 
    	itemLines = null;
    	itemTypes = null;
    	maxIconHeight = 0;
    	maxIconWidth = 0;
    	pageLines = null;
    	textWidth = originX = originY = width = height = style = textColor = -1;
    	paged = false;
	if( SettingsStore.activeState == 1 )
    	{
    		boxSaved = false;
    	}
    }
    
    /**
     * Lays out the menu so the selected item sits near the middle of the visible rows, and draws
     * only lines that fit fully inside the list area. Lines that are cut off mark that more items
     * lie above or below. originY and height are changed in place, so later paints start from the
     * clamped values.
     */
    private static final void drawMenu( Graphics g ) 
    {
    	g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight );
		    	
		try
		{
			drawHeader( g );
		}
		catch( Exception e )
		{
			System.out.println( "drawScreenWithMenu:" + e );
		}
    	
		// force packing of menu
		alignment = CENTER;
		
    	if( SettingsStore.redrawDialog ) 
    	{	 		 		
	    	// Menu screen 4 repaints the backdrop: the left half of cover 0 at its stored
	    	// position, its right half at the right screen edge, and cover 2 near the top.
	    	if( SettingsStore.menuScreen == 4 ) {
			//cover left half
			g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.clipRect( MainMenuScreen.coverPositions[ 0][ 0], MainMenuScreen.coverPositions[ 0][1],  (MainMenuScreen.coverImages[ 0].getWidth() >> 1), MainMenuScreen.coverImages[ 0].getHeight() );
			g.drawImage( MainMenuScreen.coverImages[ 0], MainMenuScreen.coverPositions[ 0][ 0], MainMenuScreen.coverPositions[ 0][ 1], Graphics.TOP | Graphics.LEFT );
			
		    		
			//cover right half
			g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.clipRect( GameMIDlet.screenWidth - (MainMenuScreen.coverImages[ 0].getWidth() >> 1), MainMenuScreen.coverPositions[ 0][ 1], MainMenuScreen.coverImages[ 0].getWidth() >> 1, MainMenuScreen.coverImages[ 0].getHeight()  );
			g.drawImage( MainMenuScreen.coverImages[ 0], GameMIDlet.screenWidth - MainMenuScreen.coverImages[ 0].getWidth(), MainMenuScreen.coverPositions[ 0][ 1], Graphics.TOP | Graphics.LEFT );
			
			//cover selected
			g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			int offsetTop = 0;
			// Centers cover 2 on screens taller than 208 pixels: a 240-pixel screen gives (240 -
			// 208) / 2 = 16, so it is drawn at y 21.
			if (GameMIDlet.screenHeight > 208) {
			    offsetTop = GameMIDlet.screenHeight - 208;	
			    offsetTop >>= 1;
			}
			    
			g.drawImage( MainMenuScreen.coverImages[ 2], MainMenuScreen.coverPositions[2][ 0], 5+offsetTop, Graphics.TOP | Graphics.LEFT );

		}	
			// get height of each element
			int menuHeight = Math.max( largeFont.getHeight(), maxIconHeight + 2 );
			
			// calculate horizontal text position depending on alignment
			g.setFont( largeFont );
			// Because alignment was forced to CENTER above, textX ends at the horizontal middle of
			// the menu.
			int textX = originX + MENU_MARGIN * 2 + maxIconWidth;
			int iconX = originX + MENU_MARGIN;
			
			if ( alignment == CENTER )
			{
			    textX = originX + ( width >> 1 );
			}
			// The list starts at least 40 pixels down, or below a centered header image, and its
			// first row 20 pixels below that.
			originY = Math.max( originY, 40 );
			if ( headerCentered && headerImage != null )
			{
			    originY = Math.max( originY, headerImage.getHeight() );
			}
			int topY = originY + 12 + BORDER_MARGIN;
	
	        height = Math.min( GameMIDlet.screenHeight - ( originY + 10 ), height );
			int visibleHeight = height;
			int maxY = topY + visibleHeight;
			// height keeps 10 pixels free under the list; visibleCount is how many one-line rows
			// fit, and half, (visibleCount - 1) / 2, is how many rows stay above the selection.
			int visibleCount = height / menuHeight;
			int half = visibleCount - 1 >> 1;
			// Icon and text are each centered vertically in the row.
			int iconYOffset = menuHeight - maxIconHeight >> 1;
			int textYOffset = menuHeight - largeFont.getHeight() >> 1;
			int selectedStartY = menuHeight;
			int totalMenuHeight = 0;
			int lineIndex = 0;
			
			// find selected y offset
			for( int i = 0 ; i < itemCount ; i++ )
			{
				String itemLine[] = itemLines[ i ];
				
				if( i == selectedIndex )
				{
					selectedStartY = totalMenuHeight;
				}
				if( i < selectedIndex )
				{
					lineIndex += itemLine.length;
				}
				
				// Each item takes one row plus one font height per extra wrapped line.
				totalMenuHeight += menuHeight + largeFont.getHeight() * ( itemLine.length - 1 );
			}
			
			// startY tries to keep half rows above the selection, then textY clamps the shift
			// between 0 and the overflow. With 18-pixel rows, visibleCount 8 (half 3) and 10
			// one-line items, selecting item 6 gives startY 108 - 54 = 54, clamped to 180 - 144 =
			// 36, so the list moves up 36 pixels. A list shorter than the area has a negative
			// overflow and does not move.
			int startY = selectedStartY - half * menuHeight;
			boolean itemsAbove = false, itemsBelow = false;
			
			int textY = topY - Math.max( 0, Math.min( startY, totalMenuHeight - visibleCount * menuHeight ) );
			
	        for(int i = 0; i < itemCount; i++)
	        {
	            String itemLine[] = itemLines[ i ];

	            // The highlight bar spans the screen width minus margins and covers all of the
	            // item's lines; stage 1 draws it in black instead of colors[7].
	            if( i == selectedIndex && focused )
	            {	
	            	g.setColor( colors[ 7 ] );
					
	            if ( GameMIDlet.getInstance().stage == 1) {
			    g.setColor(0x00000000);
			    g.fillRect(MENU_MARGIN, textY, GameMIDlet.screenWidth-2*MENU_MARGIN , menuHeight + largeFont.getHeight() * ( itemLine.length - 1 ));
	            } else {
		            g.fillRect( MENU_MARGIN, textY, GameMIDlet.screenWidth - MENU_MARGIN * 2, menuHeight + largeFont.getHeight() * ( itemLine.length - 1 ) );
	            }
	        }
	            	
	            // Type 2 items use colors[6] even when selected. Other items use colors[3], or
	            // colors[8] when selected, with black and white taking their places in stage 1.
	            if( itemTypes[ i ] == 2 )
	            {
	            	g.setColor( colors[ 6 ] );
	            }
	            else
	            {
		            g.setColor( colors[ 3 ] );
			    if ( GameMIDlet.getInstance().stage == 1) {
				g.setColor(0x00000000);
	            }
				if( i == selectedIndex )
				{	
					g.setColor( colors[ 8 ] );
				    if ( GameMIDlet.getInstance().stage == 1) {
					g.setColor( 0x00ffffff );
				}
				}
	            }
	            
	            // The chosen color is saved because the outline pass below changes it.
	            int itemColor = g.getColor();
	            int flags = Graphics.TOP | Graphics.HCENTER;
	            if( alignment == LEFT )
	            {
	            	flags = Graphics.TOP | Graphics.LEFT;
	            }
	            // draw menu item
	            for( int j = 0 ; j < itemLine.length ; j++ )
	            {
					// Skipped lines before the selection set itemsAbove and the others set
					// itemsBelow.
					if( textY >= topY && textY + menuHeight <= maxY )
					{
							
						//draw icon
					if( itemImages[ i ] != null && j == 0 )
						{
						// In the centered layout the icon moves from iconX by textX minus the icon
						// width, the icon margin and half the widest line of the item, so it sits
						// beside the centered text.
						int offset = 0;
						if( alignment == CENTER )
						{
								int itemWidth = 0;
								for( int k = 0 ; k < itemLine.length ; k++ )
								{
							itemWidth = Math.max( itemWidth, largeFont.stringWidth( itemLine[ k ] ) );
								}								
							offset = textX - ( maxIconWidth + ICON_MARGIN + ( itemWidth >> 1 ) );
						}							
						g.drawImage( itemImages[ i ], iconX + offset, textY + iconYOffset, Graphics.TOP | Graphics.LEFT );
						}
						//draw text outline

						g.setColor( 0xffffffff );
							g.drawString
							( 
								itemLine[ j ], 								
								textX - 1, 
								textY + textYOffset, 
								flags
							);
							g.drawString
							( 
								 itemLine[ j ], 								
								textX, 
								textY + textYOffset - 1, 
								flags
							);
							g.drawString
							( 
								itemLine[ j ], 								
								textX + 1, 
								textY + textYOffset, 
								flags
							);
							g.drawString
							( 
								 itemLine[ j ], 								
								textX, 
								textY + textYOffset + 1, 
								flags
							);
						
							g.setColor( itemColor );
					
						g.drawString
						( 
								itemLine[ j ], 
								textX, 
								textY + textYOffset, 
								flags
						);
					}
					else
					{
						if( i < selectedIndex )
						{
						itemsAbove = true;
						}
						else
						{
						itemsBelow = true;
						}
					}
					// Extra wrapped lines advance by one font height, and the advance after the
					// loop adds the row height, matching the totals summed earlier.
					if( j < itemLine.length - 1 )
					{
						textY += largeFont.getHeight();
					}
	            }
	            
	            textY += menuHeight;
	        }
        
	        // Focused menus use frames of the arrow strip at fixed spots.
	        if( itemsAbove && focused)
	        {
	        	drawUpArrow( g, originX + width / 2 - 6, originY + BORDER_MARGIN, true );
	        }
	        if( itemsBelow && focused)
	        {
				drawArrow( g, originX + width / 2 - 6, originY + height - 2 * MENU_MARGIN - 4, false );
	        }
		// animated arrows when the menu is not focused
		if (itemsAbove && !focused) {
		    int sx = originX + width / 2 - 6;
		    // The offset changes every 128 ms (millis >> 7), and overlayPending asks for more
		    // frames while the arrows are shown.
		    int sy = originY + 5 + (int) ( System.currentTimeMillis() >> 7 ) % 4;	
			
		    g.setClip( sx, sy, MainMenuScreen.coverImages[ 5 ].getWidth(), MainMenuScreen.coverImages[ 5 ].getHeight()  );
			g.drawImage( MainMenuScreen.coverImages[ 5 ], sx, sy, Graphics.TOP | Graphics.LEFT );
		    
		    SettingsStore.overlayPending = true;
		}
		if (itemsBelow && !focused) {
		    int sx = originX + width / 2 - 6;
		    int sy = originY + height + 20 - (int) ( System.currentTimeMillis() >> 7 ) % 4;

			g.setClip( sx, sy, MainMenuScreen.coverImages[ 5 ].getWidth(), MainMenuScreen.coverImages[ 5 ].getHeight()  );
			// The down arrow is the same image turned 180 degrees.
			g.drawRegion( MainMenuScreen.coverImages[ 5 ], 0, 0, MainMenuScreen.coverImages[ 5 ].getWidth(), MainMenuScreen.coverImages[ 5 ].getHeight(), Sprite.TRANS_ROT180, sx, sy, Graphics.TOP | Graphics.LEFT );
		    
		    SettingsStore.overlayPending = true;
		}
    	}
    }
    
    /**
     * Draws the header on every paint, but draws the backdrop covers and page text only while
     * redrawDialog is set, and unlike drawMenu it does not check SettingsStore.menuScreen.
     * pageLines must already be filled by showPages. enableArrows false means no arrow on the last
     * page.
     */
    private static final void drawMessage( Graphics g )
    {
    	drawHeader( g );    		
    	
    	if ( SettingsStore.redrawDialog ) { 	
    		
    		//cover left half
			g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.clipRect( MainMenuScreen.coverPositions[ 0][ 0], MainMenuScreen.coverPositions[ 0][1],  (MainMenuScreen.coverImages[ 0].getWidth() >> 1), MainMenuScreen.coverImages[ 0].getHeight() );
			g.drawImage( MainMenuScreen.coverImages[ 0], MainMenuScreen.coverPositions[ 0][ 0], MainMenuScreen.coverPositions[ 0][ 1], Graphics.TOP | Graphics.LEFT );
			
		    		
			//cover right half
			g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.clipRect( GameMIDlet.screenWidth - (MainMenuScreen.coverImages[ 0].getWidth() >> 1), MainMenuScreen.coverPositions[ 0][ 1], MainMenuScreen.coverImages[ 0].getWidth() >> 1, MainMenuScreen.coverImages[ 0].getHeight()  );
			g.drawImage( MainMenuScreen.coverImages[ 0], GameMIDlet.screenWidth - MainMenuScreen.coverImages[ 0].getWidth(), MainMenuScreen.coverPositions[ 0][ 1], Graphics.TOP | Graphics.LEFT );
			
			//cover selected
			g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			int offsetTop = 0;
			if (GameMIDlet.screenHeight > 208) {
			    offsetTop = GameMIDlet.screenHeight - 208;	
			    offsetTop >>= 1;
			}
			    
			g.drawImage( MainMenuScreen.coverImages[ 2], MainMenuScreen.coverPositions[2][ 0], 5+offsetTop, Graphics.TOP | Graphics.LEFT );

    		drawText( g, false, true );
    	}
    }
    
    /**
     * Draws only while redrawDialog is set. A style other than 0 fills the box with colors[5] and
     * outlines it with colors[9], while style 0 leaves the background as it is. The text then goes
     * through drawText with the last-page arrow turned on.
     */
    private static final void drawBox( Graphics g )
    {    
    	if( SettingsStore.redrawDialog ) 
    	{
    		int X2 = originX + width;
    		int Y2 = originY + height;

            g.setClip( originX, originY, X2, Y2 );

    		// draw border and background
	    	if( style != DialogScreen.TOP )
	    	{
					g.setColor( colors[ 5 ] );
        	g.fillRect( originX, originY, width, height );
        		g.setColor( colors[ 9 ] );
  	        g.drawLine( originX, originY, X2, originY );
    	        g.drawLine( X2, originY, X2, Y2 );
      	      g.drawLine( originX, Y2, X2, Y2 );
    	        g.drawLine( originX, originY, originX, Y2 );
	    	}
		
	    	drawText( g, true, true );
	    	
    	}
    }
    
    /**
     * Outside stages 1 and 2 it draws a 30-pixel header bar with the header image at the top left
     * or centered and the header lines in colors[0]. In stages 1 and 2, only while redrawDialog is
     * set, it clears the screen to white instead. Stage 2 also makes the text black and centers
     * the header image above the page text, moving originY to the image's middle, so headerImage
     * and pageLines must be set there.
     */
    private static final void drawHeader( Graphics g )
    {

    	if( GameMIDlet.getInstance().stage != 2 && GameMIDlet.getInstance().stage != 1) 
	    {
		int barHeight = 30;
		
		// center text vertically
		int vOffset = barHeight - smallFont.getHeight() >> 1;
		// Text starts vOffset in from the left edge, or at 26 when an image takes the corner.
		int textX = vOffset;
		int textY = 0;
		
		if( headerImage != null )
		{
			if( headerCentered )
			{
				g.drawImage( headerImage, GameMIDlet.screenWidth / 2 - headerImage.getWidth() / 2, 5, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				g.drawImage( headerImage, 1, 1, Graphics.TOP | Graphics.LEFT );
			}
			textX = 26;
		}
		if( headerLines != null )
		{
			g.setColor( colors[ 0 ] );
			g.setFont( smallFont );
			
    		if( headerLines.length > 1 )
    		{
				int period = 1500; // time per line, including the scroll
    						
				// start timer if needed
				if( scrollStartTime == 0 )
				{
					scrollStartTime = System.currentTimeMillis();
				}

				// get current time for this scroll period
				int time = (int)( System.currentTimeMillis() - scrollStartTime ) % ( period * headerLines.length + 500 );
				
				// get the index 
				int lineIndex = time / period;
				// get the time for this scroll event
				time %= period;

				// determine if text has paused or started transition
				if( lineIndex < headerLines.length )
				{
					time -= 1000;
				}
				// after the last line the first one scrolls back in
				else
				{
					lineIndex = -1;
				}
				
				int lineHeight = barHeight;
				
				// backup clipping rect
				int origClipX = g.getClipX();
				int origClipY = g.getClipY();
				int origClipWidth = g.getClipWidth();
				int origClipHeight = g.getClipHeight();
				
				// Clips to one bar-high strip so lines sliding in and out are cut at the bar
				// edges.
				g.setClip( textX, textY, GameMIDlet.screenWidth - 27, lineHeight );
	
				// get first line of scroll
				String text1 = null;
				if( lineIndex >= 0 )
				{
					text1 = headerLines[ lineIndex ];
				}
				
				// text is paused
				if( time < 0 )
				{
					if( text1 != null )
					{
						g.drawString( text1, textX, textY + vOffset, Graphics.TOP | Graphics.LEFT );
					}
				}
				// text is transitioning
				else
				{
					// get last line of scroll
					String text2 = null;
					if( lineIndex + 1 < headerLines.length )
					{
						text2 = headerLines[ lineIndex + 1 ];
					}
					
					// dy grows from 0 to the line height over the 500 ms transition, moving text1
					// up and out while text2 rises from below.
					int dy = lineHeight * time / 500;

					if( text1 != null )
					{
						g.drawString( text1, textX, textY + vOffset - dy, Graphics.TOP | Graphics.LEFT );
					}
					
					if( text2 != null )
					{
						g.drawString( text2, textX, textY + vOffset + lineHeight - dy, Graphics.TOP | Graphics.LEFT );
					}

					// Asking for another overlay and redraw keeps the slide going, since paint
					// clears redrawDialog after each frame.
					SettingsStore.overlayPending = true;	
					SettingsStore.redrawDialog = true;
				   
				}
				
				// restore clipping rect
				g.setClip( origClipX, origClipY, origClipWidth, origClipHeight );		
    		}
    		else
    		{
    			// A single line is centered across the screen rather than starting at textX.
    			g.drawString( headerLines[ 0 ], GameMIDlet.screenWidth >> 1, textY + vOffset, Graphics.TOP | Graphics.HCENTER );
    		}
		}
		if( SettingsStore.redrawDialog ) {
		}
	    } else if( SettingsStore.redrawDialog ) {
		
		    g.setColor(0x00ffffff);
		    g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);	

		    if( GameMIDlet.getInstance().stage == 2) {

			textColor = 0;

			// cy is half of the screen height less 20, minus half the font height times
			// pageLines.length, which is the page count.
			int cy = (GameMIDlet.screenHeight - 20 >> 1) - (largeFont.getHeight() * DialogScreen.pageLines.length >> 1);
			
			 g.drawImage( headerImage , GameMIDlet.screenWidth >> 1, cy, Graphics.HCENTER | Graphics.VCENTER);

			 originY = cy + (headerImage.getHeight() >> 1);
		    }
	    }
    }

    /**
     * A call made more than 50 ms after the last step moves originY and scrollOffset up by 2
     * pixels. It returns true only once originY is below four font heights plus 3 and scrollOffset
     * has gone below zero; with a 13-pixel font the threshold is 55.
     */
    public static final boolean tickScroll( int demo )
    {
	if (System.currentTimeMillis() - lastTickTime > 50) {
	    originY -= tickSpeed;
	    scrollOffset -= tickSpeed;
	    lastTickTime = System.currentTimeMillis();
	}
	

	return originY >= (largeFont.getHeight() << 2) + selectDelay ? originY < (largeFont.getHeight() << 2) + selectDelay : scrollOffset < 0;
    }

    /**
     * Draws the current page as scrolling text, starting two lines above originY, so tickScroll
     * moves it upward. The clip keeps drawing in the band from two font heights below the top to
     * two above the bottom. Each line gets a one-pixel 0x000050 outline and a white face, so the
     * text color chosen first is drawn over.
     */
    public static final void drawPageText( Graphics g )
    {			  
    	Font font = largeFont;
    	int leftX = originX;
    	int rightX = originX + width;
    	int centerX = originX + width / 2;
    	int lineSpace = font.getHeight();
    	int pageX = leftX + PAGE_MARGIN;
    	
		if( textColor == -1 )
		{
	    	g.setColor( colors[ 1 ] );
		}
		else
		{
			g.setColor( textColor );
		}

    	g.setFont( font );
    	
    	int pageY = originY - ( lineSpace << 1 );
    	
		g.setClip( leftX, lineSpace << 1, rightX, GameMIDlet.screenHeight - ( lineSpace << 2 ) );

		for( int i = 0; i < pageLines[ pageIndex ].length ; i++, pageY += lineSpace )
		{
			if( alignment == CENTER )
			{
			    g.setColor( 0x000050 );

			    g.drawString( pageLines[ pageIndex ][i], centerX - 1, pageY, Graphics.TOP | Graphics.HCENTER );
			    g.drawString( pageLines[ pageIndex ][i], centerX, pageY - 1, Graphics.TOP | Graphics.HCENTER );
			    g.drawString( pageLines[ pageIndex ][i], centerX + 1, pageY, Graphics.TOP | Graphics.HCENTER );
			    g.drawString( pageLines[ pageIndex ][i], centerX, pageY + 1, Graphics.TOP | Graphics.HCENTER );

			    g.setColor( 0xffffffff );

			    g.drawString( pageLines[ pageIndex ][i], centerX, pageY, Graphics.TOP | Graphics.HCENTER );
			} else {
			    g.setColor( 0x000050 );

			    g.drawString( pageLines[ pageIndex ][i], pageX - 1, pageY, Graphics.TOP | Graphics.LEFT );
			    g.drawString( pageLines[ pageIndex ][i], pageX, pageY - 1, Graphics.TOP | Graphics.LEFT );
			    g.drawString( pageLines[ pageIndex ][i], pageX + 1, pageY, Graphics.TOP | Graphics.LEFT );
			    g.drawString( pageLines[ pageIndex ][i], pageX, pageY + 1, Graphics.TOP | Graphics.LEFT );

			    g.setColor( 0xffffffff );

			    g.drawString( pageLines[ pageIndex ][i], pageX, pageY, Graphics.TOP | Graphics.LEFT );
			}
		}
    }

    
    /**
     * Draws the current page inside the dialog bounds, 20 pixels below its top, in textColor or
     * colors[1]. An up arrow shows when earlier pages exist and a down arrow when later ones do;
     * on the last page enableArrows adds a different arrow frame at the bottom. The clip is reset
     * to the full screen at the end.
     */
    public static final void drawText( Graphics g, boolean enableArrows, boolean large )
    {
    	Font font = large ? largeFont : smallFont;
    	int leftX = originX;
    	int rightX = originX + width;
    	int centerX = originX + width / 2;
    	int topY = originY;
    	int bottomY = originY + height;
    	int pageY = topY + BORDER_MARGIN;
    	int lineSpace = font.getHeight();
    	int pageX = leftX + PAGE_MARGIN;
    	
		if( textColor == -1 )
		{
	    	g.setColor( colors[ 1 ] );
		}
		else
		{
			g.setColor( textColor );
		}

    	g.setFont( font );
		
		// draw up arrow if there are previous pages
		if( paged && pageIndex > 0 )
		{
			drawUpArrow( g, centerX - 6, topY + 2, false );
		}
		
		pageY += 12;
		
		g.setClip( leftX, topY, rightX, bottomY );

		for( int i = 0; i < pageLines[ pageIndex ].length ; i++, pageY += lineSpace )
		{
			if( alignment == CENTER )
			{
				g.drawString( pageLines[ pageIndex ][i], centerX, pageY, Graphics.TOP | Graphics.HCENTER );
			}
			else
			{
				g.drawString( pageLines[ pageIndex ][i], pageX, pageY, Graphics.TOP | Graphics.LEFT );
			}
		}
		
		// draw down arrow if there are more pages
		if( lastPage )
		{
			if( enableArrows )
			{
				drawArrow( g, centerX - 6, bottomY - 12 - 1, true );
			}
		}
		else if( paged )
		{
			drawArrow( g, centerX - 6, bottomY - 12 - 1, false );
		}
	
		g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight  );
    }

    /**
     * The clip opens a 10- or 13-pixel window and the strip is shifted 10 or 20 pixels left, so up
     * shows the frame at 20 and otherwise the frame at 10; the clip is then reset to the full
     * screen.
     */
    public static final void drawArrow( Graphics g, int x, int y, boolean up )
    {
    	if( up )
    	{
    		g.setClip( x, y, 10 + 3, 15 );
    		g.drawImage( arrowImage, x - 20, y, Graphics.TOP | Graphics.LEFT );
    	}
    	else
    	{
    		g.setClip( x, y, 10, 15 );
    		g.drawImage( arrowImage, x - 10, y, Graphics.TOP | Graphics.LEFT );
    	}
    	
		g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight  );
    }
    
    /**
     * Shows the frame at the strip's left edge. With clip false the 10 by 15 clip stays set, so
     * the caller must reset it, as drawText does right after.
     */
    public static final void drawUpArrow( Graphics g, int x, int y, boolean clip )
    {
		g.setClip( x, y, 10, 15 );
    	g.drawImage( arrowImage, x, y, Graphics.TOP | Graphics.LEFT );
    	
    	if( clip )
    	{
    		g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight  );
    	}
    }

	/**
	 * Wraps with no line limit and returns only page 0, so text after a backslash-p marker is left
	 * out.
	 */
	public static final String[] wrapLines( String s, int lineWidth, Font font )
	{
        return wrapText( s, -1, lineWidth, font )[ 0 ];
	}
    
    /**
     * Breaks s into pages of lines narrower than lineWidth in font. Each loop turn yields at most
     * one line, ending at the nearest backslash-n marker, a backslash-p marker that also closes
     * the page, the last space that fits, or the last fitting character of a word too wide for the
     * line. lineCount -1 means no per-page limit; otherwise a page closes after lineCount lines. s
     * must not be null.
     */
    public static final String[][] wrapText( String s, int lineCount, int lineWidth, Font font )
    {      
		String entryItemText[][] ;
		// An empty s still runs the loop once and, with a positive lineWidth, yields one page
		// holding one empty line.
		int length = s.length();
		
		Vector pages = new Vector(), m_lines = null;
	    int index = 0, curLines = 0, width = 0, dashPos = 0, nlPos = 0;
	    String line;
	
		do
	    {
	    	boolean lastLine = false;   // the current page ends here
	    	boolean newline = false;    // the current line ends here
	    	boolean oversized = false;  // a single word does not fit into the line
	    	
		    if( m_lines == null )
		    {
		    	if( lineCount != -1 )
		    	{
		    		m_lines = new Vector( lineCount );
		    	}
		    	else
		    	{
			    	m_lines = new Vector();
		    	}
		    	curLines = 0;
		    }
		    
		    // next line break
		    if( dashPos <= index )
		    {
		    	// Marker positions are cached and searched again only once index passes them; a
		    	// missing marker counts as the end of the string.
		    	dashPos = s.indexOf( "\\n",index );
			    if( dashPos == -1 )
			    {
			    	dashPos = length;
			    }
		    }
		    // next page break
	    	if( nlPos <= index )
	    	{
		    	nlPos = s.indexOf( "\\p",index );
			    if( nlPos == -1 )
			    {
			    	nlPos = length;
			    }
	    	}
		    
		    int t;   // end of the text for this line
		    int t2;  // start of the text after this line
		    
		    // The nearer marker ends the segment and t2 skips its two characters. For a, b, a
		    // backslash-n marker, c, d with room to spare, the first turn gets t 2 and t2 4 and
		    // emits "ab"; the second finds no marker, leaves "cd" open, and the end of the method
		    // adds it, giving one page {"ab", "cd"}.
		    if( nlPos < dashPos )
		    {
		    	t = nlPos;
		    	t2 = nlPos + "\\p".length();
		    	lastLine = true;
		    	newline = true;
		    }
		    else if( dashPos < nlPos )
		    {
		    	t = dashPos;
		    	t2 = dashPos + "\\n".length();
		    	newline = true;
		    }
		    else
		    {
				t = length;
				t2 = length;
		    }
		    
	    	int spaceIndex = s.indexOf( ' ', index );
	    	if( spaceIndex == -1 )
	    	{
	    		spaceIndex = length;
	    	}
		    // spaceIndex never goes past the segment end, so the loop below treats the marker
		    // position as the last word end.
		    spaceIndex = Math.min( spaceIndex, t );
	    	int bestSpaceIndex = -1;
	    	
	    	// take as many words as fit into the line
	    	for( int lineEndWidth = width + font.substringWidth( s, index, spaceIndex - index ); lineEndWidth < lineWidth && spaceIndex != -1; lineEndWidth = width + font.substringWidth( s, index, spaceIndex - index ) )
	    	{
		    	bestSpaceIndex = spaceIndex;
		    	// The loop keeps the farthest space whose prefix stays under lineWidth and stops
		    	// at the segment end.
		    	if( bestSpaceIndex == t )
		    	{
		    		break;
		    	}
		    	
		    	spaceIndex = s.indexOf( ' ', spaceIndex + 1 );
		    	if( spaceIndex > t || spaceIndex == -1 )
		    	{
		    		spaceIndex = t;
		    	}
	    	}
	    	
	    	// No candidate fitting means the first word alone is too wide.
	    	if( bestSpaceIndex == -1 )
	    	{
	    		oversized = true;
	    	}
	    	// break the line at the last word that fits
	    	else if( bestSpaceIndex < t )
	    	{
	    		// Ending at a space drops that space and clears lastLine, so a backslash-p later
	    		// in the segment waits for a later line.
	    		t = bestSpaceIndex;
	    		t2 = bestSpaceIndex + 1;
	    		newline = true;
	    		lastLine = false;
	    	}
		    
		    int nextWidth = width + font.substringWidth( s, index, t - index );
		    line = s.substring( index, t );
		    
		    // split the oversized word at the last character that fits
		    if( oversized )
		    {
		    	// Grows the prefix one character at a time while it stays under lineWidth, keeping
		    	// at least one character so the loop always moves on; t2 ends just past the last
		    	// character kept.
		    	t2 = index;
		    	while( true )
		    	{
		    		t2++;
		    		String part = s.substring( index, t2 );
		    		if( font.stringWidth( part ) < lineWidth || t2 == index + 1 )
		    		{
		    			line = part;
		    			if( t2 < length )
		    			{
		    				continue;
		    			}
		    		}
		    		else
		    		{
		    			t2--;
		    		}
		    		newline = true;
		    		break;
		    	}
		    }
		    
		    // width carries over only for a line left open at the end of the text, because an
		    // ended line resets it to 0.
		    width = nextWidth;
		    if( newline )
		    {
		    	m_lines.addElement( line );
		    	line = null;
		    	curLines++;
		    	width = 0;
		    	
		    	if( lineCount != -1 && curLines >= lineCount )
		    	{
		    		// force next page
		    		lastLine = true;
		    	}
		    }
	
		    // Setting m_lines to null makes the next turn start a fresh page.
		    if( lastLine )
		    {   
				pages.addElement( m_lines );
				m_lines = null;
		    }
		    index = t2;
	    }
	    while( index < length );
	
	    // An open page is added with its pending line; text that ends by closing a page adds no
	    // empty page after it.
	    if( m_lines != null )
	    {
		    if( line != null )
		    {
		      	m_lines.addElement( line );
		    }
	
			pages.addElement( m_lines );
	    }
	    
	    // Copies the Vectors into a String[page][line] array.
	    entryItemText = new String[ pages.size() ][];
	    
	    for( int i = 0 ; i < pages.size() ; i++ )
	    {
	    	Vector temp = ( (Vector)pages.elementAt( i ) ) ;
	    	int count = temp.size();
	    	entryItemText[ i ] = new String[ count ];
	    	
	    	for( int j = 0 ; j < count ; j++ )
	    	{
	    		entryItemText[ i ][ j ] = (String)temp.elementAt( j );
	    	}
	    }
	    return entryItemText;
	}
}
