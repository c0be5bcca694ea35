package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu extends Group implements SpriteListener
{
	static MovieCanvas settings = (MovieCanvas)GameEngine.instance;
	
	/** the animation drawn behind each menu item */
	private Animation animation;
	
	private int pendingAction;
	private int[] clipSaved = new int[4];
	private int dragStep;
	private int dropTarget;
	int flingSpeed;
	private static final int maxFlingSpeed = MovieCanvas.gridSize << 1;
	/** the menu item background color (not filled if not defined) */
	int[] background;
	/** the menu border color */
	int[] borderColor;
	
	/** the direction in which the menu moves away when an item is activated */
	int alignMode; // 0=up 1=left 2=down 3=right
	private int scrollOrigin;
	int dragEnd;
	int dragAxis;
	int dragStart;
	
	/** the listener for menu selection events */
	private SpriteListener listener;
	
	/** the font for the menu item text */
	private BitmapFont font;
	/** the text layout for the menu item text */
	private TextFormat format;
	/** the horizontal alignment for text items, 0=left 1=right 2=center */
	int itemAlign;
	/** the width passed to the text layout */
	private int panelWidth;
	/** the vertical text alignment offset */
	int itemOffset;
	/** used for setting up the item clip */
	int padding;
	/** the gap between the selected row and the arrows */
	private int itemMargin;
	/** the gap between menu items */
	int rowGap;
	/** the list of texts for each menu item */
	private Vector itemTexts;
	/** the list of icon sprites for each menu item */
	private Vector itemLabels;
	/** the list of images for each menu item */
	static Vector itemImages;
	/** the list of text panels for each menu item */
	private Vector itemWidgets;
	/** the list of row sprites that identify menu items */
	Vector rows;
	/** the sprite used for visible clipping region */
	Sprite clipSprite;
	/** the sprite used for inner clipping region */
	Sprite innerSprite;
	/** the bounds for the visible clipping region */
	RectSprite clipBounds;
	/** the bounds for the inner clipping region */
	RectSprite innerBounds;
	Group horizontalArrows;
	Group verticalArrows;
	private Sprite arrowLeft;
	private Sprite arrowRight;
	private Sprite arrowUp;
	Sprite arrowDown;
	/** the content sprite that holds row sprites */
	Group content;
	/** the number of menu items */
	private int rowCount;
	/** the total height of the menu */
	int height;
	/** the size of a single menu item */
	int itemWidth;
	int itemHeight;
	/** the row that has focus */
	int focusIndex;
	
	int mode;
	static final int MOD_IDLE = 0;
	static final int MOD_SELECT = 1;
	static final int MOD_SHIFT = 2;
	static final int MOD_CLICK = 3;
	static final int MOD_EXIT = 4;
	
	
	/** the menu layout flags; bit 1 scrolls the rows so that the focused row stays in place */
	int layoutFlags = 1;
	/** when the menu item is selected, what action to take */
	int activateMode = EXIT_NOTIFY;
	
	/** sets the action to take when the menu item is selected, 
	 * @param EXIT_NOTIFY (default) run the assigned SpriteListener object 
	 * @param EXIT_BLINK blink the menu item, move the menu away, then run the SpriteListener
	 * @see #activateMode
	 */
	public static final int EXIT_NOTIFY = 0;
	public static final int EXIT_BLINK = 1;
	public static final int TIMER_NORMAL = 0;
	
	private static boolean wasCreated = false;
	
	/** tells whether a menu has been created */
	public static boolean isCreated()
	{
		return wasCreated;
	}
	
	/** creates a vertical scrolling menu for the given menu font
	 *  @param listener the listener for menu selection events 
	 *  @param animation the animation drawn behind each menu item 
	 *  @param font the font for the menu text
	 *  @see #addItem
	 */
	public ScrollMenu(SpriteListener listener, Animation animation, BitmapFont font)
	{
		wasCreated = true;
		this.listener = listener;
		this.animation = animation;
		this.font = font;
		this.itemWidth = animation.getBounds()[2];
		this.itemHeight = animation.getBounds()[3];
		itemMargin = 2;
		content = new Group();
		add(content);
		
		itemTexts = new Vector();
		itemLabels = new Vector();
		itemWidgets = new Vector();
		rows = new Vector();
		if(itemImages == null)
			itemImages = new Vector();
		itemAlign = 1;
		panelWidth = ((MovieCanvas)GameEngine.instance).getBaseSize();
		itemOffset = -1;
		padding = 0;
		mode = MOD_IDLE;
		
		this.arrowLeft = new Sprite(settings.arrowIcons[1]);
		arrowRight = new Sprite(settings.arrowIcons[3]);
		arrowUp = new Sprite(settings.arrowIcons[0]);
		arrowDown = new Sprite(settings.arrowIcons[2]);
		
		verticalArrows = new Group();
		verticalArrows.add(arrowUp);
		verticalArrows.add(arrowDown);
		add(verticalArrows);
		verticalArrows.blink(LevelSelect.transition);
		horizontalArrows = new Group();
		horizontalArrows.add(arrowLeft);
		horizontalArrows.add(arrowRight);
		add(horizontalArrows);
		horizontalArrows.hide();
		
		createPanel();
		clipBounds = new RectSprite(0 - itemWidth / 2 - padding, 0 - padding,
		itemWidth + (padding << 1), height + (padding << 1));
		clipSprite = new Sprite(new Animation(clipBounds));
		clipSprite.depth = 0;
		add(clipSprite);
		clipSprite.hide();
		this.innerBounds = new RectSprite(0 - itemWidth / 2 - padding, 0 - padding,
		itemWidth + (padding << 1), height + (padding << 1));
		this.innerBounds.filled = false;
		innerSprite = new Sprite(new Animation(this.innerBounds));
		innerSprite.depth = 0;
		add(innerSprite);
		innerSprite.hide();
	}

	
	/**
	 * scrolls to the row whose user value is 4
	 * @param uservalue not used
	 */
	public final void selectItemAt(int uservalue)
	{
		int index;
		Enumeration cniter;
		Sprite row;
		
		index = 0;
		cniter = rows.elements();
		
		while(cniter.hasMoreElements())
		{
			row = (Sprite)cniter.nextElement();
			if(row.timers[2] == 4)
			{
				scrollTo(index);
				return;
			}
			index++;
		}
	}
	
	/** scrolls the menu to the specified menu item  
	 * @param id the index of the menu item to scroll to
	 */
	private void scrollTo(int id)
	{
		int index;
		
		// An id past the end is clamped to the last row. With no rows this gives -1, and the
		// repaint loop below does nothing.
		if(id >= rowCount)
			id = rowCount - 1;
		focusIndex = id;
		
		for(index = 0; index < rowCount; index++)
		{
			paintItem(index);
		}
		
		// Recentres the focused row at half the menu height only when bit 1 of layoutFlags is set.
		// Otherwise the rows keep the positions they were added at.
		if((layoutFlags & 1) > 0)
		{
			layoutRows(height / 2);
		}
	}
	
	/**
	 * positions the rows in the conveyor belt
	 * @param offset the row offset in which to position all rows
	 */
	private final void layoutRows(int offset)
	{
		int index, id;
		Sprite label;
		
		int viewHeight;
		Sprite itemRow;
		
		viewHeight = height;
		id = focusIndex;
		
		// Rows are placed starting from the focused row and wrapping around, so the focused row
		// always lands at the given offset and the rest follow it in order.
		for(index = 0; index < rowCount; index++)
		{
			itemRow = (Sprite)rows.elementAt(id);
			itemRow.position[1] = offset;
			// A row that would extend past the bottom of the view is moved up by the full view
			// height, and later rows continue from there, which gives the conveyor belt its
			// wraparound.
			if(itemRow.getBottom() > viewHeight)
			{
				itemRow.position[1] -= viewHeight;
				offset -= viewHeight;
			}
			// Each step advances by one row pitch; for example with itemHeight 20 and rowGap 4 the
			// rows sit 24 apart.
			offset += itemHeight + rowGap;
			id++;
			if(id >= rowCount)
				id = 0;
		}
		
		// Icon sprites are kept at the same height as their rows, so this pass has to run after
		// every row move.
		for(index = 0; index < rowCount; index++)
		{
			itemRow = (Sprite)rows.elementAt(index);
			label = (Sprite)itemLabels.elementAt(index);
			label.position[1] = itemRow.position[1];
		}
	}
	
	/** recreates the menu layout when the menu properties changed
	 */
	final void createPanel()
	{
		format = new TextFormat(panelWidth, 0, itemAlign | 4 | 0x20, itemWidth);
		updateClip();
	}
	
	/** updates the menu layout when the clipping rect changes
	 */
	final void updateClip()
	{
		int[] clip;
		
		if(clipBounds != null && (clip = content.clipRect) != null)
		{
			clipBounds.setBounds(clip[0] - padding, clip[1] - padding,
			clip[2] + (padding << 1), clip[3] + (padding << 1));
			innerBounds.setBounds(clip[0] - padding, clip[1] - padding,
			(clip[2] + (padding << 1)) - 1, (clip[3] + (padding << 1)) - 1);
		}
	}
	
	/** positions the menu cursor items at the currently selected menu item
	 */
	void updateSelection()
	{
		Sprite row;
		
		row = (Sprite)rows.elementAt(focusIndex);
		
		arrowLeft.setRight(row.getBounds()[0] - itemMargin);
		arrowRight.setX(row.getRight() + itemMargin);
		horizontalArrows.position[1] = row.position[1];
		arrowUp.setBottom(content.clipRect[1] - itemMargin);
		arrowDown.setY(content.clipRect[1] + content.clipRect[3] + itemMargin);
	}
	
	/**
	  * adds the menu item the menu choices
	 * @param label the label of the menu item
	 * @param anim the animation associated with the menu item
	 * @param usr the user value of the menu item
	 */
	public final void addItem(String label, Animation anim, int usr)
	{
		addItemFull(label, anim, usr, false, true);
	}
	public final void addItemFull(String label, Animation anim, int usr, boolean autoList, boolean editable)
	{
		Sprite icon;
		Sprite row;
		
		if(anim == null)
		{
			anim = new Animation();
		}
		anim.single = true;
		
		// The item images are static and shared between menu instances, so a new image is only
		// created once there are more rows than cached images. Existing images are reused and
		// repainted.
		if(rowCount >= itemImages.size())
		{
			itemImages.addElement(GameEngine.createBlankImage(itemWidth, itemHeight, 0));
		}
		
		itemWidgets.addElement(new TextPanel(font, format, label, null));
		row = new Sprite(new Animation((Image)itemImages.elementAt(rowCount)));
		row.setFlag(512, autoList);
		row.setFlag(32768, editable);
		// New rows are stacked by index at one row pitch, before scrollTo lays them out again.
		row.setY(rowCount * (itemHeight + rowGap));
		// The user value is kept in timers[2] and cast to short, so values outside the short range
		// wrap. It is passed back to the listener when the row is activated.
		row.timers[2] = (short)usr;
		
		content.add(row);
		
		icon = new Sprite(anim);
		icon.setX(row.getBounds()[0] + padding);
		icon.position[1] = row.getBounds()[3] / 2;
		icon.hide();
		content.add(icon);
		
		itemTexts.addElement(label);
		itemLabels.addElement(icon);
		rows.addElement(row);
		
		// paintItem has to run while rowCount still equals the new index, and before rowCount is
		// incremented.
		paintItem(rowCount);
		
		rowCount++;
		height += itemHeight + rowGap;
		scrollTo(0);
		
		// The clip is centred horizontally on x = 0 and covers the full height of all rows, so
		// rows that scroll outside it are hidden.
		content.setClip(0 - itemWidth / 2, 0, itemWidth, height);
		
		updateSelection();
		updateClip();
		refreshRows();
	}
	
	/** updates the item text image for the given menu item
	 * @param id the index of the menu item
	 */
	private void paintItem(int id)
	{
		Graphics graphics;
		TextPanel panel;
		Sprite label;
		Animation animation;
		
		graphics = ((Image)itemImages.elementAt(id)).getGraphics();
		panel = (TextPanel)itemWidgets.elementAt(id);
		label = (Sprite)itemLabels.elementAt(id);
		animation = label.animation;
		
		if(background != null)
		{
			graphics.setColor(background[0], background[1], background[2]);
			graphics.fillRect(0, 0, itemWidth, itemHeight);
		}
		// The backing animation is drawn with frame 1 for the focused row and frame 0 for the
		// others.
		if(id == focusIndex && this.animation.frames.length > 0)
			this.animation.setFrame(1);
		else
			this.animation.setFrame(0);
		this.animation.draw(graphics, itemWidth / 2, itemHeight / 2);
		
		// The live, animated icon appears only on the focused row while idle. Otherwise its first
		// frame is baked into the row image and the sprite is hidden.
		if(id == focusIndex && mode == MOD_IDLE)
		{
			label.show();
			animation.single = false;
		}
		else
		{
			label.hide();
			animation.single = true;
			animation.setFrame(0);
			animation.draw(graphics, label.position[0] + itemWidth / 2, this.animation.getBounds()[3] / 2);
		}
		
		int anchorX=0;
		// The text anchor x comes from itemAlign: 0 gives padding, 1 gives itemWidth minus
		// padding, and any other value gives the centre. For example, itemWidth 100 with padding 4
		// and right alignment anchors at 96.
		switch(itemAlign)
		{
			case 0:
				anchorX = padding;
				break;
			case 1:
				anchorX = itemWidth - padding;
				break;
			case 2:
			default:
				anchorX = itemWidth / 2;
		}
		panel.draw(graphics, anchorX, itemHeight - itemOffset);
	}

	
	/**
	 * Changes the text of the menu item whose user value is 8
	 * @param uservalue not used
	 * @param icon not used
	 * @param text the new text of the item to be changed
	 */
	public final void setItemText(int uservalue, Animation icon, String text)
	{
		Enumeration cniter;
		int index;
		cniter = rows.elements();
		index = 0;
		while(cniter.hasMoreElements())
		{
			Sprite row = (Sprite)cniter.nextElement();
			if(row.timers[2] == 8)
			{
				Animation newIcon = null;
				
				TextPanel panel = (TextPanel)itemWidgets.elementAt(index);
				if(panel.text != null)
				{
					panel.text.text = text;
					panel.text.updateMetrics();
				}
				else
				{
					panel.panel.setText(text);
				}
				if(newIcon != null)
				{
					((Sprite)itemLabels.elementAt(index)).setAnimation(newIcon);
				}
				paintItem(index);
				return;
			}
			index++;
		}
	}
	
	/** removes all menu items from the menu
	 */
	private void clearItems()
	{
		Enumeration cniter;
		Sprite row;
		
		cniter = rows.elements();
		
		while(cniter.hasMoreElements())
		{
			row = (Sprite)cniter.nextElement();
			row.release();
		}
		
		itemTexts.removeAllElements();
		itemLabels.removeAllElements();
		itemWidgets.removeAllElements();
		rows.removeAllElements();
		
		horizontalArrows.hide();
		this.verticalArrows.hide();
		rowCount = 0;
		height = 0;
	}
	
	/** removes any resources allocated for the menu
	 */
	public final void release()
	{
		clearItems();
		super.release();
	}
	
	/** clears any resources allocated for the menu
	 */
	public final void clear()
	{
		clearItems();
		itemImages = null;
	}
	
	public final boolean paint(int x, int y, Graphics graphics)
	{
		boolean flag;
		int currentMode;
		Enumeration cniter;
		Sprite row;
		
		flag = super.paint(x, y, graphics);
		currentMode = mode;
		cniter = rows.elements();
		
		while(cniter.hasMoreElements())
		{
			row = (Sprite)cniter.nextElement();
			// Looks for the first row that has moved above the top. That row is drawn a second
			// time one menu height lower, inside the content clip, so the wrapped part shows at
			// the bottom.
			if(row.getBounds()[1] >= 0)
				continue;
			// The current clip is saved and restored around the extra draw so that later painting
			// is not clipped to the menu.
			System.arraycopy(GameEngine.clipRect, 0, clipSaved, 0, 4);
			graphics.setClip
			(
				x + content.clipRect[0] + content.position[0],
				y + content.clipRect[1] + content.position[1],
				content.clipRect[2], content.clipRect[3]
			);
			
			row.render(x, y + height, graphics);
			graphics.setClip(clipSaved[0], clipSaved[1], clipSaved[2], clipSaved[3]);
			break;
		}
		return flag;
	}
	
	private final void notifyListener(int command)
	{
		listener.onTimer(this, command);
	}
	
	/**
	 * clears any temporary menu states and scrolls to the selected item
	 */
	private void refreshRows()
	{
		Enumeration cniter;
		Sprite row;
		Sprite focusedRow;
		
		cniter = rows.elements();
		
		while(cniter.hasMoreElements())
		{
			row = (Sprite)cniter.nextElement();
			row.blink(0);
		}
		
		// Assumes at least one row exists, because focusIndex must index rows.
		focusedRow = (Sprite)rows.elementAt(focusIndex);
		
		verticalArrows.show();
		verticalArrows.blink(LevelSelect.transition);
		if(focusedRow.hasFlag(512))
		{
			updateSelection();
			horizontalArrows.show();
			horizontalArrows.blink(LevelSelect.transition);
		}
		mode = MOD_IDLE;
		paintItem(focusIndex);
		// Rows get this menu as their listener again only after the state is reset to idle.
		markRows(true);
	}
	
	/** marks or unmarks the rows for blink and motion events
	 * @param flag true marks rows for blink and motion events or false unmarks rows for blink and motion events
	 */
	private final void markRows(boolean flag)
	{
		Enumeration cniter;
		Sprite row;
		
		cniter = rows.elements();
		
		while(cniter.hasMoreElements())
		{
			row = (Sprite)cniter.nextElement();
			if(flag)
				row.listener = this;
			else
				row.listener = null;
		}
	}
	
	/**
	 * increments the flingSpeed to give impetus to menu flings
	 */
	private final void boostFling()
	{
		flingSpeed++;
		// flingSpeed is capped at twice MovieCanvas.gridSize.
		if(flingSpeed > maxFlingSpeed)
			flingSpeed = maxFlingSpeed;
		applyFling();
	}
	
	/**
	 * applies the flingSpeed to the menu content
	 */
	private final void applyFling()
	{
		// The sign of the current speed param is kept, and only its size is replaced by
		// flingSpeed.
		if(xBinding.getParam(3) > 0)
			xBinding.setParam(3, flingSpeed);
		else
			xBinding.setParam(3, 0 - flingSpeed);
	}
	
	/**
	 * adjusts the dragStep possibly reversing the drag
	 * @param row the row that was dragged
	 */
	private final void adjustDrag(Sprite row)
	{
		// The step is applied towards dropTarget, so a row that overshoots is driven back.
		if(row.position[1] < dropTarget)
			row.yBinding.setParam(3, dragStep);
		else
			row.yBinding.setParam(3, 0 - dragStep);
	}
	public final void onDetached(Sprite sprite)
	{
	}
	public final boolean canUpdate()
	{
		return true;
	}
	public final boolean onUpdate(Sprite row)
	{
		// Rows whose user value is one of these reserved codes are not handled here.
		switch(row.timers[2])
		{
			case 12032:
			case 12033:
			case 12034:
			case 12035:
				return true;
		}
		switch(mode)
		{
			case MOD_SHIFT:
				layoutRows(row.position[1]);
				// The drag speeds up while the row is more than half a row pitch from its target
				// and slows down near it, but never drops below 1.
				if(Math.abs(row.position[1] - dropTarget) > (itemHeight + rowGap) / 2)
					dragStep++;
				else
				{
					dragStep--;
					if(dragStep <= 0)
						dragStep = 1;
				}
				adjustDrag(row);
				break;
			case MOD_CLICK:
				int pos;
				switch(dragAxis)//get axis
				{
					case 1:
					case 3:
						pos = position[0];
						break;
					default:
						pos = position[1];
						break;
				}
				if(Math.abs(pos - dragStart) > Math.abs(dragEnd - dragStart) / 2)
					boostFling();
				else
				{
					flingSpeed--;
					// flingSpeed does not drop below 4 while a click motion is running.
					if(flingSpeed < 4)
						flingSpeed = 4;
					applyFling();
				}
				break;
			case MOD_EXIT:
				boostFling();
				break;
		}
		return true;
	}
	public final boolean onTick(Sprite sprite)
	{
		return true;
	}
	public final boolean onCollide(Sprite row, int type, int param)
	{
		switch(this.mode)
		{
			case MOD_SHIFT://snaps the row to the end of its motion
				// A positive speed ends at param 0, a negative one at param 1, so the row is
				// snapped exactly to that end.
				if(row.yBinding.getParam(3) > 0)
					row.position[1] = row.yBinding.getParam(0);
				else
					row.position[1] = row.yBinding.getParam(1);
				layoutRows(row.position[1]);
				row.listener = null;
				refreshRows();
				break;
			case MOD_CLICK:
				refreshRows();
				super.listener = null;
				break;
			case MOD_EXIT:
				((Animator)row.xBinding).snapToEnd();
				settings.repaintNow();
				// In exit mode the listener is told only after the move-away motion has finished
				// and the screen has been repainted. Returning false stops further handling.
				notifyListener(pendingAction);
				super.listener = null;
				return false;
		}
		return true;
	}
	public final void onTimer(Sprite row, int id)
	{
		Behavior behavior;
		
		switch(id)
		{
			case TIMER_NORMAL:
				// A row without the editable flag (32768) notifies at once and returns to idle,
				// whatever activateMode is.
				if(!row.hasFlag(32768))
				{
					row.listener = null;
					notifyListener(row.timers[2]);
					refreshRows();
					return;
				}
				switch(activateMode)
				{
					case EXIT_NOTIFY:
						notifyListener(row.timers[2]);
						break;
					case EXIT_BLINK:
						row.blink(0);
						pendingAction = row.timers[2];
						verticalArrows.hide();
						horizontalArrows.hide();
						
						int speed=0;
						int animatorId;
						switch(alignMode)
						{
							case 0: // up
								// The exit target places the menu fully off screen on the chosen
								// side, with a margin of one gridSize. Negative speeds move up or
								// left.
								scrollOrigin = 0 - height - MovieCanvas.gridSize;
								animatorId = 16;
								speed = -4;
								break;
							case 1: // left
								scrollOrigin = 0 - itemWidth / 2 - MovieCanvas.gridSize;
								animatorId = 15;
								speed = -4;
								break;
							case 2: // down
								scrollOrigin = GameEngine.height;
								animatorId = 16;
								speed = 4;
								break;
							case 3: // right
								scrollOrigin = GameEngine.width + itemWidth / 2 + MovieCanvas.gridSize;
								animatorId = 15;
								speed = 4;
								break;
							default:
								animatorId = 0;
						}
						flingSpeed = 4;
		
						behavior = new Animator(this, animatorId);
						behavior.setParam(10220222, 0);
						behavior.setParam(4, 9);
						behavior.setParam(3, speed); // speed
						// A positive speed uses param 0 as its end point and a negative one uses
						// param 1, matching how onCollide reads them.
						if(speed > 0)
						{
							behavior.setParam(0, scrollOrigin);
						}
						else
						{
							behavior.setParam(1, scrollOrigin);
						}
						setExtraBehavior(behavior);
						super.listener = this;
						mode = MOD_EXIT;
						break;
				}
				row.listener = null;
				return;
			case 12051:
				refreshRows();
				return;
		}
	}
	public final void onKeyDown(int keyCode)
	{
		// Key input is ignored while any motion or selection is in progress.
		if(mode != MOD_IDLE)
			return;
		int gameAction = GameEngine.instance.getGameAction(keyCode);
		
		Sprite row;
		int selection;
		int selectionOffset;
		Sprite label;
		Behavior behavior;
		
		selectionOffset = 0;
		switch(gameAction)
		{
			case Canvas.LEFT:
				return;
			case Canvas.RIGHT:
				return;
			case Canvas.UP://go up one item
				selectionOffset = -1;
			// UP falls through into DOWN on purpose, with selectionOffset already set to -1.
			case Canvas.DOWN://go down one item
				if(selectionOffset == 0)
					selectionOffset = 1;
				if((layoutFlags & 1) == 0)
				{
					// move the highlight without scrolling
					horizontalArrows.hide();
					selection = focusIndex;
					
					focusIndex += selectionOffset;
					// Focus wraps at both ends of the list.
					if(focusIndex < 0)
					{
						focusIndex = itemTexts.size() - 1;
					}
					else if(focusIndex >= itemTexts.size())
					{
						focusIndex = 0; 
					}
					paintItem(selection);
					refreshRows();
					break;
				}
				// scroll the rows and highlight
				horizontalArrows.hide();
				verticalArrows.hide();
				settings.repaintNow();
				
				//unselect current item
				selection = focusIndex;
				// focusIndex is set to -1 for a moment so that paintItem draws the old row without
				// focus.
				focusIndex = -1;
				paintItem(selection);
				
				focusIndex = selection + selectionOffset;
				if(focusIndex < 0)
				{
					focusIndex = itemTexts.size() - 1;
				}
				else if(focusIndex >= itemTexts.size())
				{
					focusIndex = 0;
				}
				markRows(false);
				
				row = (Sprite)rows.elementAt(focusIndex);
				behavior = new Animator(row, 16);
				dragStep = 1;
				// The focused row moves against the key direction by one row pitch to dropTarget,
				// and onUpdate and onCollide then carry the rest of the shift.
				behavior.setParam(3, 0 - selectionOffset * dragStep);
				behavior.setParam(10220222, 0);
				behavior.setParam(4, 9);
				if(selectionOffset < 0)
				{
					dropTarget = row.position[1] + rowGap + itemHeight;
					behavior.setParam(0, dropTarget);
				}
				else
				{
					dropTarget = row.position[1] - rowGap - itemHeight;
					behavior.setParam(1, dropTarget);
				}
				
				row.setBehavior(behavior);
				row.listener = this;
				mode = MOD_SHIFT;
				break;
			case Canvas.FIRE:
				selection = focusIndex;
				
				markRows(false);
				verticalArrows.hide();
				horizontalArrows.hide();
				
				label = (Sprite)itemLabels.elementAt(selection);
				label.hide();
				row = (Sprite)rows.elementAt(selection);
				row.blink(1);
				// The row blinks and expires after 24 ticks, after which onTimer runs the
				// activation.
				row.setExpiry(24, (byte)0);
				row.listener = this;
				mode = MOD_SELECT;
				paintItem(selection);
				break;
		}
	}
}
