/*
 * Runs the in-game pause menu: a party overview with a footer of menu buttons, an item list with
 * tabs, and equipment, status, skill, message log, save/load, sound and help views, all driven by
 * one BattleMenu built over fourteen item lists indexed by menu id. update polls the menu each
 * tick, reads the open menu id and the chosen row, and refills the list that the next menu level
 * will show. The menu then calls back into handleItem, drawLayer, drawItem, paintItem and
 * showsLevel to paint each level. Static backgrounds are painted once into RenderUtil's shared
 * buffer, guarded by needsRedraw and drawMode, and copied to the screen every frame. The item and
 * skill lists exist only while the screen is active.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The public callbacks below take a menu level and look up its menu id with getLevelPart(level,
 * 0), so each one branches on the same menu ids that update handles.
 */
public final class EquipmentScreen extends GameScreen
{
	// menu lists, one per menu id
	private Vector[] menuLists;
	/**
	 * Built once in the constructor over menuLists and a layout table; its cursor is the depth of
	 * the open menu chain, and update reads and writes levelsToClose, allSelected and the column
	 * and row of its levels.
	 */
	private BattleMenu menu = null;
	// icon frames of the main, party and system menus
	private byte[] mainMenuIcons;
	private byte[] partyMenuIcons;
	private byte[] systemMenuIcons;
	/**
	 * Stays false until the first resume, and the party and item choices of the main menu close
	 * their level instead of opening while it is false.
	 */
	private boolean hasData = false;
	// fighter card layout
	private int boxWidth = 58;
	private int originX = 2;
	private int originY = 3;
	private int boxHeight = 192;
	private int iconInsetX = 5;
	private int iconInsetY = 4;
	private int iconWidth = 46;
	private int iconHeight = 117;
	// portrait frame offsets per portrait
	private byte[] iconXs = { 36, 27, 40, 22, 28 };
	private byte[] iconYs = { 0, 1, 4, 1, 4 };
	private byte portraitWidth = 42;
	private byte portraitHeight = 113;
	private int levelInsetX = 2;
	private int levelY = 123;
	private int rowInsetX = 2;
	private int rowY = 145;
	private int rowSpacing = 18;
	/**
	 * rowY - 5 gives 140; drawLayer passes it to drawStatValue as the y of the first stat value,
	 * with rowSpacing added for the second.
	 */
	private int valueY = rowY - 5;
	private int iconGap = 10;
	private int expX = 2;
	private int expY = 174;
	private int footerHeight = 24;
	/**
	 * Computed once from GameConfig when the screen is built; the footer buttons, the list boxes
	 * and the main button row are all placed from this value.
	 */
	private int footerY = GameConfig.contentHeight - footerHeight;
	private int buttonStride = 44;
	private int listX = 0;
	private int panelHeight = 126;
	// stat box of the equipment panel
	private int statX = originX + boxWidth - 1;
	private int statY = originY;
	private int statWidth = GameConfig.contentWidth - statX - 2;
	private int statHeight = 55;
	// pairs of stat id and label frame
	private int[] statRows = { 2, 0, 4, 1, 6, 2, 8, 3, 11, 4, 12, 5 };
	private int detailX = statX;
	/**
	 * statY + statHeight - 1 gives 57, so the description box overlaps the stat box by one pixel;
	 * detailHeight is 126 - 55 + 1 = 72, which ends it on the same line as the portrait panel.
	 */
	private int detailY = statY + statHeight - 1;
	private int detailWidth = statWidth;
	private int detailHeight = panelHeight - statHeight + 1;
	private int slotBoxX = originX;
	/**
	 * originY + panelHeight - 1 gives 128, just under the portrait panel; paintEquipPanel also
	 * hands this value to menu.setTop so the four slot rows are placed inside this box.
	 */
	private int slotBoxY = originY + panelHeight - 1;
	private int slotBoxWidth = GameConfig.contentWidth - 4;
	/**
	 * Room for four rows of lineStep + 1 pixels, one per equipment slot filled by loadItemSlots.
	 */
	private int slotBoxHeight = 4 * (GameConfig.lineStep + 1);
	// titles of the equipment slots
	private String[] slotTitles;
	// "unequip" entry placed on top of the equipment list
	private MenuItem unequipEntry;
	// stat box of the status view
	private int statusBoxX = originX + boxWidth - 1;
	private int statusBoxY = originY;
	private int statusBoxWidth = GameConfig.contentWidth - statusBoxX - 3;
	private int statusBoxHeight = boxHeight;
	// boxes of the skill view
	private int skillBoxX = originX + boxWidth - 1;
	private int skillBoxY = originY;
	private int skillBoxWidth = GameConfig.contentWidth - skillBoxX - 3;
	private int skillBoxHeight = 95;
	/**
	 * skillBoxY + 95 - 1 gives 97, so with the next field the detail box height is 192 + 3 - 97 +
	 * 30 = 128.
	 */
	private int skillDetailY = skillBoxY + skillBoxHeight - 1;
	private int skillDetailHeight = boxHeight + originY - skillDetailY + 30;
	private String consumeLabel = "Ti\u00eau hao tinh l\u1ef1c:";
	private int headerX;
	private int headerY;
	// item list layout
	private int screenWidth = GameConfig.contentWidth;
	private int headerHeight = 52;
	/**
	 * The item list starts one pixel below the 52-pixel tab header, at 53; with the list height of
	 * 80 the description line then sits at 53 + 80 + 8 = 141.
	 */
	private int itemBoxY = 0 + headerHeight + 1;
	private int itemBoxX = 0;
	private int itemBoxHeight = GameConfig.contentHeight - itemBoxY;
	private int contentWidth = screenWidth;
	private int itemListHeight = 80;
	/**
	 * The description line sits 8 pixels below the item list.
	 */
	private int descriptionY = itemBoxY + itemListHeight + 8;
	// selected fighter of the status, equipment and skill views, and the selected item tab
	private int statusFighterIndex;
	private int equipFighterIndex;
	private int itemTabIndex;
	private int skillFighterIndex;
	// item kinds shown on each item tab
	private short[][] itemTabKinds = new short[][] {
		new short[] { 0, 1, 2, 3 },
		new short[] { 10, 11, 12, 13, 14, 15 },
		new short[] { 30 }
	};
	// item kinds fitting each equipment slot
	private short[][] equipGroups = new short[][] {
		new short[] { 10 },
		new short[] { 11 },
		new short[] { 12 },
		new short[] { 13 }
	};
	/**
	 * One shared placeholder for empty slots; drawItem tells an empty row from a filled one by
	 * comparing labels with it, so a real item whose name equals the blank text would also be
	 * drawn as empty.
	 */
	private final MenuItem blankSlot = new MenuItem(
		ResourceCache.getString(ResourceCache.blankText), ResourceCache.getString(ResourceCache.blankText), -1);
	/**
	 * The equipment slot chosen in menu 4; menu 10 and the stat comparison in drawLayer read it to
	 * know which equipped item the candidates replace.
	 */
	private int slotIndex = 0;
	private int frameTick;
	// stats of the equipped item and of the item under the cursor
	private int[] equippedStats = new int[19];
	/**
	 * Both arrays are indexed by stat id, so every stat id in an item's stat triples must be below
	 * 19.
	 */
	private int[] compareStats = new int[19];
	// message log scrolling
	private int scrollPos;
	/**
	 * scrollDir is +1, -1 or 0 for the key held in the log view; update sets it and drawLayer
	 * applies it to scrollPos.
	 */
	private int scrollDir;
	/**
	 * A key press sets holdTicks to 3 and update adds one to reach 4; drawLayer then moves the log
	 * one line and drops it back to 1, so the next update clears it to 0 and a held key moves the
	 * text one line every other update.
	 */
	private int holdTicks;
	private int scrollTimer;
	private String logText;
	/**
	 * Set from the chosen row of the save slot list, 1 to 3, and later handed to SaveManager by
	 * the confirmation menu.
	 */
	private int saveSlot = 0;
	private boolean unusedFlag;
	private Vector itemList;
	private Vector skillList;
	/**
	 * needsRedraw asks for the cached background to be repainted, and only the view whose id
	 * matches drawMode does it, so a stale request can never paint one view's background under
	 * another.
	 */
	private boolean needsRedraw = false;
	// which view is cached in the buffer
	private int drawMode = -1;
	// help text
	private String helpText;
	// help text scrolling
	private int helpHoldTicks;
	private int helpScrollPos;
	private int helpScrollDir;
	private int helpScrollTimer;
	/**
	 * Passed unchanged to RenderUtil.drawFrameSet each time paintPortrait draws a portrait frame.
	 */
	private int[] paletteColors;

	/**
	 * Builds every menu list and the BattleMenu once; the item, equipment, skill and target lists
	 * (menu ids 2, 4, 6, 10 and 11) start empty and are filled by update when their menus open.
	 */
	public EquipmentScreen(final GameCanvas canvas)
	{
		super(canvas);
		new Vector();
		this.helpText = Cipher.helpText;
		this.paletteColors = new int[] { 10460271, 0, 0, 16777215, 1, 1, 14855769, 2, 2 };
		this.slotTitles = new String[] {
			ResourceCache.getString(ResourceCache.equipSlotText0), ResourceCache.getString(ResourceCache.equipSlotText1),
			ResourceCache.getString(ResourceCache.equipSlotText2), "(Ngo\u1ea1i trang)"
		};
		this.unequipEntry = new MenuItem(ResourceCache.getString(ResourceCache.unequipText),
			ResourceCache.getString(ResourceCache.blankText), -1);
		// values[0] and values[1] carry a sprite sheet id and frame, the same sheet drawItem
		// paints in front of the unequip label.
		this.unequipEntry.values[0] = 6031;
		this.unequipEntry.values[1] = 0;
		// One list per menu id 0 to 13; the ids are the same numbers that update, drawLayer and
		// drawItem switch on.
		this.menuLists = new Vector[14];
		for(int i = 0; i < 14; i++)
			this.menuLists[i] = new Vector();
		// One row of eight numbers per menu id, in the same order as menuLists; BattleMenu reads
		// them, and only row 2 is derived from this screen's item list size and position.
		final int[][] layouts = {
			{ 100, 3, 0, 1, 0, 0, 0, 0 }, { 35, 3, 0, 1, 0, 1, 0, 0 },
			{ (short)(this.contentWidth - 20), (short)(this.itemListHeight / GameConfig.lineStep), 2, 1, 0, 10, (short)this.itemBoxY, 15 },
			{ 35, 6, 0, 1, 0, 96, 0, 0 },
			{ 160, 4, 2, 0, 0, 8, 135, 13 }, { 67, 1, 0, 0, 0, 0, 0, 0 }, { 98, 3, 2, 1, 0, 68, 11, 13 },
			{ 176, 1, 0, 0, 1, -1, -1, 0 }, { 104, 3, 0, 1, 0, -1, -1, 53 }, { 48, 3, 0, 1, 1, -1, -1, 21 },
			{ 154, 3, 2, 0, 0, 12, 135, 15 }, { 120, 3, 0, 1, 0, -1, -1, 21 }, { 120, 1, 0, 1, 1, -1, -1, 0 },
			{ 48, 2, 0, 0, 1, -1, -1, 21 }
		};
		final String[] mainItems = { ResourceCache.getString(ResourceCache.partyMenuText),
			ResourceCache.getString(ResourceCache.itemMenuText), ResourceCache.getString(ResourceCache.systemMenuText) };
		final String[] partyItems = { ResourceCache.getString(ResourceCache.equipMenuText),
			ResourceCache.getString(ResourceCache.statusMenuText), ResourceCache.getString(ResourceCache.skillMenuText) };
		final String[] systemItems = { ResourceCache.getString(ResourceCache.logMenuText),
			ResourceCache.getString(ResourceCache.saveMenuText), ResourceCache.getString(ResourceCache.loadMenuText),
			ResourceCache.getString(ResourceCache.soundMenuText), "Tr\u1ee3 gi\u00fap",
			ResourceCache.getString(ResourceCache.quitMenuText) };
		// The numbers given with each entry become its action id and match the menu id that update
		// handles next, so the main menu leads to 1, 2 and 3 and the party menu to 4, 5 and 6.
		Resources.fillVector(this.menuLists[0], mainItems, new int[] { 1, 2, 3 });
		Resources.fillVector(this.menuLists[1], partyItems, new int[] { 4, 5, 6 });
		// Save and load both lead to the slot list, menu 8; the confirmation menu later tells them
		// apart by the row chosen in this system menu.
		Resources.fillVector(this.menuLists[3], systemItems, new int[] { 7, 8, 8, 9, 12, 13 });
		// The yes/no list of menu 13 gets no action ids, and update acts on its chosen row
		// directly.
		Resources.fillVector(this.menuLists[13], new String[] { ResourceCache.getString(ResourceCache.yesText),
			ResourceCache.getString(ResourceCache.noText) }, null);
		Resources.fillVector(this.menuLists[5], new String[] { ResourceCache.getString(ResourceCache.blankText) }, new int[] { -1 });
		Resources.fillVector(this.menuLists[8], new String[] { ResourceCache.getString(ResourceCache.saveSlotText1),
			ResourceCache.getString(ResourceCache.saveSlotText2), ResourceCache.getString(ResourceCache.saveSlotText3) },
			new int[] { 13, 13, 13 });
		Resources.fillVector(this.menuLists[9], new String[] { ResourceCache.getString(ResourceCache.soundOffText),
			ResourceCache.getString(ResourceCache.soundLowText), ResourceCache.getString(ResourceCache.soundHighText) }, null);
		// Every list and the layout table must be complete before this call, since the menu is
		// built over them here.
		this.menu = new BattleMenu(this.menuLists, layouts);
		this.menu.layoutMode = 2;
		this.mainMenuIcons = new byte[] { 5, 0, 1 };
		this.partyMenuIcons = new byte[] { 4, 3, 2 };
		this.systemMenuIcons = new byte[] { 6, 7, 8, 9, 11, 10 };
		// The screen starts disabled.
		this.enabled = false;
	}

	/**
	 * On resume it rebuilds the item list, the skill list and the cached overview; on leaving it
	 * drops them, so resume must run before any view that reads itemList or skillList is opened.
	 */
	public final void onActiveChanged(final boolean resuming)
	{
		if(resuming)
		{
			this.menu.reset();
			final int fighterCount = this.app.fighters.size();
			// The party may have shrunk while the screen was inactive, so each saved fighter index
			// is pulled back to the last fighter; with three saved indexes and two fighters, index
			// 2 becomes 1.
			if(this.statusFighterIndex >= fighterCount) this.statusFighterIndex = fighterCount - 1;
			if(this.equipFighterIndex >= fighterCount) this.equipFighterIndex = fighterCount - 1;
			if(this.skillFighterIndex >= fighterCount) this.skillFighterIndex = fighterCount - 1;
			this.hasData = true;
			this.itemList = new Vector();
			// itemList is the index space for every item MenuItem: their index fields point into
			// it, so rows must be rebuilt whenever this list is rebuilt.
			ResourceCache.collectActiveItems(null, this.itemList);
			this.skillList = new Vector();
			// Skills of every fighter go into one shared list; fillSkillList later picks each
			// fighter's own entries out of it by id.
			for(int i = 0; i < this.app.fighters.size(); ++i)
				ResourceCache.addItemRecords(((Fighter)this.app.fighters.elementAt(i)).skillIds, this.skillList);
			this.needsRedraw = true;
			// Asks for the party overview to be painted into the buffer on the next drawLayer of
			// menu 0.
			this.drawMode = 0;
		}
		else
		{
			// The log text and all lists that hold indexes into itemList or skillList are cleared
			// together, so no row can point into a list that no longer exists.
			this.logText = null;
			// Lists are dropped on deactivation and rebuilt on resume, so no code may touch
			// itemList or skillList while the screen is inactive.
			this.itemList.removeAllElements(); this.itemList = null;
			this.skillList.removeAllElements(); this.skillList = null;
			this.menuLists[2].removeAllElements(); this.menuLists[4].removeAllElements();
			this.menuLists[6].removeAllElements(); this.menuLists[10].removeAllElements();
			this.menuLists[11].removeAllElements();
		}
		// Restarts the animation counter that drives the background, arrows and markers.
		this.frameTick = 0;
	}

	/**
	 * Slots with no stored time keep their original label; a used slot shows SaveManager's label
	 * and gets 10 written to values[3].
	 */
	private void labelSaveSlots()
	{
		// label the used save slots
		for(int i = 0; i < 3; i++)
		{
			final MenuItem item = (MenuItem)this.menuLists[8].elementAt(i);
			// SaveManager numbers its slots from 1, while the menu rows start at 0.
			final long slotTime = SaveManager.getSlotTime(i + 1);
			if(slotTime > 0L)
			{
				item.label = SaveManager.getSlotLabel(i + 1);
				item.values[3] = 10;
			}
		}
	}

	/**
	 * Rebuilds the four rows of menu 4 from the fighter's equipIds: an id of 0 or below gives the
	 * shared blank row, any other id gives a row built from the matching entry of itemList.
	 */
	private void loadItemSlots(final Fighter f)
	{
		// fill the 4 equipment slots of the fighter
		final Vector slots = this.menuLists[4];
		slots.removeAllElements();
		for(int i = 0; i < 4; i++)
		{
			MenuItem itm = this.blankSlot;
			if(f.equipIds[i] > 0)
			{
				final short id = f.equipIds[i];
				// position of the equipped item in the item list, -1 if missing
				int itemPos = -1;
				// Looks up the equipped id by linear search, skipping the null entries left behind
				// by used-up items, and stops at the first match.
				for(int j = 0; j < this.itemList.size(); j++)
				{
					final BaitItem listed = (BaitItem)this.itemList.elementAt(j);
					if(listed == null || listed.id != id) continue;
					itemPos = j; break;
				}
				final BaitItem equipped = (BaitItem)this.itemList.elementAt(itemPos);
				itm = new MenuItem(equipped.name, equipped.description, 10);
				itm.values[0] = 6046;
				itm.values[1] = equipped.stats[0];
				// Keeps the list position so drawItem can find the item's name, colour and frame
				// again later.
				itm.index = itemPos;
			}
			// Every slot row, blank or filled, leads to the candidate list of menu 10 when chosen.
			itm.actionId = 10;
			slots.addElement(itm);
		}
	}

	/**
	 * Fills menu 2 with the available items of the tab's kinds, then sets each row's action id
	 * from the item kind so update can refuse, ignore or accept the choice.
	 */
	private void fillItemList(final int tabIndex)
	{
		final Vector rows = this.menuLists[2];
		fillMatchingItems(this.itemTabKinds[tabIndex], rows);
		for(int i = 0; i < rows.size(); i++)
		{
			final MenuItem itm = (MenuItem)rows.elementAt(i);
			final BaitItem item = (BaitItem)this.itemList.elementAt(itm.index);
			// Kinds 10 to 12 cannot be used from the item menu (actionId -2, with a dialog). Other
			// kinds above 4 are disabled silently (-1). Kinds 0 to 4 are usable (11).
			if(item.kind >= 10 && item.kind <= 12) itm.actionId = -2;
			else if(item.kind > 4) itm.actionId = -1;
			else itm.actionId = 11;
		}
	}

	/**
	 * Fills menu 6 with the fighter's own skills and marks the ones that cannot be cast now with a
	 * negative action id.
	 */
	private void fillSkillList(final Fighter f)
	{
		final Vector rows = this.menuLists[6];
		// Rows start with action id 11, which opens the target list; the checks below override it.
		Resources.filterById(f.skillIds, this.skillList, rows, 11);
		for(int i = 0; i < rows.size(); i++)
		{
			final MenuItem itm = (MenuItem)rows.elementAt(i);
			final BaitItem skill = (BaitItem)this.skillList.elementAt(itm.index);
			// not affordable
			if(skill.stats[2] > f.getStat(5, 0)) itm.actionId = -1;
			// not usable now
			if(f.defeated || skill.kind > 23) itm.actionId = -2;
		}
	}

	/**
	 * Shared by the item list and the equipment candidates: rows keep the itemList position in
	 * index, and the list is cleared first so it never holds stale rows.
	 */
	private void fillMatchingItems(final short[] kinds, final Vector out)
	{
		// list the available items of the given kinds
		out.removeAllElements();
		for(int i = 0; i < this.itemList.size(); i++)
		{
			final BaitItem item = (BaitItem)this.itemList.elementAt(i);
			// Items whose count equals used are skipped. The remainder, count - used, is
			// shown as the amount in values[2].
			if(item == null || item.count == item.used) continue;
			// The break stops at the first matching kind, so an item is listed at most once even
			// if a kind appears twice in the array.
			for(int k = 0; k < kinds.length; k++)
				if(item.kind == kinds[k])
				{
					final MenuItem itm = new MenuItem(item.name, item.description, -1);
					itm.index = i;
					itm.values[0] = 6046;
					itm.values[1] = item.stats[0];
					itm.values[2] = item.count - item.used;
					out.addElement(itm);
					break;
				}
		}
	}

	/**
	 * Builds the candidate list of menu 10 for one slot: items of the slot's kinds, minus weapons
	 * of another type than the fighter's, with the unequip entry always placed at row 0.
	 */
	private void loadEquipSlot(final Fighter f, final int slotIndex)
	{
		final Vector choices = this.menuLists[10];
		fillMatchingItems(this.equipGroups[slotIndex], choices);
		for(int i = 0; i < choices.size(); i++)
		{
			final MenuItem itm = (MenuItem)choices.elementAt(i);
			final BaitItem item = (BaitItem)this.itemList.elementAt(itm.index);
			// drop weapons of another type; 0 means no weapon type
			final short weaponType = item.stats[1];
			// The i-- after the removal makes the loop look again at the element that moved into
			// position i.
			if(weaponType != 0 && weaponType != f.weaponType)
				choices.removeElementAt(i--);
		}
		// unequip option
		choices.insertElementAt(this.unequipEntry, 0);
	}

	/**
	 * The filter comes from the item or skill kind: kind % 4 of 2 or 3 asks for defeated fighters,
	 * other kinds for living ones, and 0 lists everyone; each row's index is the fighter's
	 * position in app.fighters.
	 */
	private void fillTargetList(final int filter)
	{
		// list the fighters: 0 all, 1 alive, 2 dead
		final Vector list = this.menuLists[11];
		list.removeAllElements();
		for(int i = 0; i < this.app.fighters.size(); i++)
		{
			final Fighter f = (Fighter)this.app.fighters.elementAt(i);
			if((filter == 0) || (filter == 1 && !f.defeated) || (filter == 2 && f.defeated))
			{
				final MenuItem itm = new MenuItem(f.name, null, -1);
				itm.index = i;
				list.addElement(itm);
			}
		}
	}

	/**
	 * One tick of menu logic: it polls the menu once, branches on the menu id at the cursor and
	 * the mode poll returned, and prepares lists or runs effects; finished closes the current
	 * level and repaints the cached view at the end.
	 */
	public final void update()
	{
		if(!GameCanvas.isReady()) return;
		// The returned mode drives every branch below: mode 2 acts on the chosen row, and mode 3
		// rebuilds the view underneath, or leaves the screen from the main menu.
		final int mode = this.menu.poll();
		final int level = this.menu.cursor;
		final int menuId = this.menu.getLevelPart(level, (byte)0);
		final int choice = this.menu.getLevelPart(level, (byte)1);
		final MenuItem selected = this.menu.getMenuItem(this.menu.cursor);
		boolean moved = false;
		// set when the menu closes and the view must be redrawn
		boolean finished = false;
		// Each case matches one menu id from menuLists; ids without a case, such as 2's target
		// list opening, rely on BattleMenu following the action id of the chosen row.
		switch(menuId)
		{
			case 0:
				if(mode == 2)
				{
					switch(choice)
					{
						case 0:
							// Returning right after setting levelsToClose skips the frame counter
							// update for this tick.
							if(!this.hasData)
							{
								this.menu.levelsToClose = 1;
								return;
							}
							this.listX = 3;
							break;
						case 1:
							if(!this.hasData)
							{
								this.menu.levelsToClose = 1;
								return;
							}
							this.fillItemList(this.itemTabIndex);
							this.needsRedraw = true;
							this.drawMode = 2;
							break;
						case 2:
							// Places the system list box above the third footer button: 3 + 2 * 44
							// = 91, while the buttons start at 10 + 44 * row.
							this.listX = 3 + (this.buttonStride << 1);
							break;
					}
				}
				else if(mode == 3)
					this.app.setScreen(4, 0);
				break;
			// Choice 1, the status view, needs no setup because drawLayer paints it from scratch
			// every frame.
			case 1:
				if(mode == 2)
				{
					switch(choice)
					{
						case 0:
							this.loadItemSlots((Fighter)this.app.fighters.elementAt(this.equipFighterIndex));
							this.drawMode = 4;
							this.needsRedraw = true;
							break;
						case 2:
							this.fillSkillList((Fighter)this.app.fighters.elementAt(this.skillFighterIndex));
							this.needsRedraw = true;
							this.drawMode = 6;
							break;
					}
				}
				break;
			case 2:
				// Keys 4 and 5 cycle the tabs with wrap-around: from tab 0 key 4 goes to tab 2,
				// from tab 2 key 5 goes to tab 0.
				if(InputState.isKeyDown(4))
				{
					if(--this.itemTabIndex < 0) this.itemTabIndex = this.itemTabKinds.length - 1;
					moved = true;
				}
				else if(InputState.isKeyDown(5))
				{
					if(++this.itemTabIndex >= this.itemTabKinds.length) this.itemTabIndex = 0;
					moved = true;
				}
				if(moved)
				{
					// The keys are cleared so one press moves one tab, the cursor goes back to the
					// first row since the old row may not exist in the new tab, and the tab header
					// is repainted.
					InputState.clearKeys();
					this.menu.setColumnRow(menuId, 0);
					this.fillItemList(this.itemTabIndex);
					this.needsRedraw = true;
					this.drawMode = 2;
				}
				if(mode == 2)
				{
					// The item is looked up before the action id checks, through the row's index
					// into itemList.
					final BaitItem item = (BaitItem)this.itemList.elementAt(selected.index);
					if(selected.actionId == -2)
					{
						this.app.showDialog(-1, 0, ResourceCache.getString(ResourceCache.cannotUseHereText), null, true);
						return;
					}
					if(selected.actionId == -1) return;
					// odd kinds apply to the whole party
					this.menu.allSelected[this.menu.cursor + 1] = item.kind % 2 > 0;
					// Odd kinds set allSelected for the next level so the whole target list is
					// chosen; kind % 4 picks dead or living targets, so kind 3 heals every
					// defeated fighter and kind 0 one living fighter.
					if(item.kind % 4 > 1) this.fillTargetList(2);
					else this.fillTargetList(1);
					// With no fighter matching the filter, the target level is closed right after
					// opening.
					if(this.menuLists[11].size() <= 0)
						this.menu.levelsToClose = 1;
				}
				else if(mode == 3)
				{
					this.needsRedraw = true;
					this.drawMode = 0;
				}
				break;
			case 3:
				if(mode == 2)
				{
					switch(choice)
					{
						case 0:
						{
							// build the message log text
							final StringBuffer chat = new StringBuffer();
							// The log entries are app.logLines; each must be a UIInteractive whose
							// kind is 0, 1 or 2, and other kinds add only the "# " prefix.
							final Vector messages = this.app.logLines;
							// The text width used for counting lines must match the width
							// drawLayer wraps the log with, or the start offset would land on the
							// wrong line.
							final int textWidth = GameConfig.contentWidth - 10 - (this.menu.padding << 1);
							int scrollLines = 0;
							int contentLines = 0;
							// The log is walked newest first, with entries joined by "|"
							// separators. Only kind-2 entries count towards scrollLines, so the
							// start offset skips exactly that many lines.
							for(int i = messages.size() - 1; i >= 0; --i)
							{
								final UIInteractive cur = (UIInteractive)messages.elementAt(i);
								chat.append("# ");
								switch(cur.kind)
								{
									case 0:
										chat.append(ResourceCache.getString(ResourceCache.lockedText));
										++contentLines;
										break;
									case 1:
										chat.append('(');
										chat.append(cur.text);
										chat.append(')');
										contentLines += RenderUtil.countLines(cur.text, textWidth);
										break;
									case 2:
										chat.append('[');
										chat.append(cur.text);
										chat.append(')');
										scrollLines += RenderUtil.countLines(cur.text, textWidth);
										contentLines += RenderUtil.countLines(cur.text, textWidth);
										break;
								}
								if(i > 0)
									chat.append("|");
							}
							// Scroll positions are zero or negative line offsets; starting at
							// minus the kind-2 line count skips those lines, and the clamp below
							// keeps at least a full page: with 10 visible rows and 25 lines the
							// lowest value is -15.
							this.scrollPos = -scrollLines;
							final int listY = this.menu.margin + 1;
							final int visibleRows = (GameConfig.contentHeight - listY - (this.menu.margin << 1)) / GameConfig.lineStep;
							if(this.scrollPos < visibleRows - contentLines)
								this.scrollPos = visibleRows - contentLines;
							this.logText = chat.toString();
							break;
						}
						case 1:
						case 2:
							this.labelSaveSlots();
							// Puts the slot list cursor on the slot in use; SaveManager slots
							// start at 1 and rows at 0.
							this.menu.setColumnRow(8, SaveManager.getCurrentSlot() - 1);
							break;
						case 3:
							// With sound, the volume list opens on the current level; without it a
							// dialog is shown and the level is closed again.
							if(GameConfig.soundSupport > 0)
							{
								this.menu.setColumnRow(9, GameScreen2.volumeLevel);
								break;
							}
							this.app.showDialog(-1, 0, "Kh\u00f4ng h\u1ed7 tr\u1ee3 \u00e2m thanh", null, true);
							this.menu.levelsToClose = 1;
							break;
						case 4:
							// Asks the help view to draw on its next frame.
							this.helpScrollTimer = 1;
							break;
					}
				}
				break;
			case 4:
				// Keys 4 and 5 switch the fighter with wrap-around and rebuild the slot rows
				// without moving the cursor, since every fighter has the same four slots.
				if(InputState.isKeyDown(4))
				{
					if(--this.equipFighterIndex < 0) this.equipFighterIndex = this.app.fighters.size() - 1;
					moved = true;
				}
				else if(InputState.isKeyDown(5))
				{
					if(++this.equipFighterIndex >= this.app.fighters.size()) this.equipFighterIndex = 0;
					moved = true;
				}
				if(moved)
				{
					InputState.clearKeys();
					this.loadItemSlots((Fighter)this.app.fighters.elementAt(this.equipFighterIndex));
					this.needsRedraw = true;
				}
				if(mode == 2)
				{
					// The chosen row is the slot index 0 to 3, kept for menu 10 and the stat
					// comparison.
					this.slotIndex = choice;
					this.loadEquipSlot((Fighter)this.app.fighters.elementAt(this.equipFighterIndex), this.slotIndex);
				}
				else if(mode == 3)
				{
					this.needsRedraw = true;
					this.drawMode = 0;
				}
				break;
			case 5:
				// The status view is painted live every frame, so changing the fighter needs only
				// the new index and cleared keys.
				if(InputState.isKeyDown(4))
				{
					if(--this.statusFighterIndex < 0) this.statusFighterIndex = this.app.fighters.size() - 1;
					InputState.clearKeys();
				}
				else if(InputState.isKeyDown(5))
				{
					if(++this.statusFighterIndex >= this.app.fighters.size()) this.statusFighterIndex = 0;
					InputState.clearKeys();
				}
				break;
			case 6:
				if(InputState.isKeyDown(4))
				{
					if(--this.skillFighterIndex < 0) this.skillFighterIndex = this.app.fighters.size() - 1;
					moved = true;
				}
				else if(InputState.isKeyDown(5))
				{
					if(++this.skillFighterIndex >= this.app.fighters.size()) this.skillFighterIndex = 0;
					moved = true;
				}
				if(moved)
				{
					InputState.clearKeys();
					this.menu.setColumnRow(menuId, 0);
					this.fillSkillList((Fighter)this.app.fighters.elementAt(this.skillFighterIndex));
					this.needsRedraw = true;
					this.drawMode = 6;
				}
				if(mode == 2)
				{
					// The action ids come from fillSkillList: -1 means the cost is above the
					// fighter's stat 5, -2 that the fighter is defeated or the kind is above 23.
					if(selected.actionId == -1)
					{
						this.app.showDialog(-1, 0, "Vi\u1ec7n c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u1ee7", null, true);
						return;
					}
					if(selected.actionId == -2)
					{
						this.app.showDialog(-1, 0, "L\u00fac n\u00e0y kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng", null, true);
						return;
					}
					// Targeting follows the same kind rules as items: odd kinds select the whole
					// list, kind % 4 above 1 targets defeated fighters.
					final BaitItem skill = (BaitItem)this.skillList.elementAt(selected.index);
					this.menu.allSelected[this.menu.cursor + 1] = skill.kind % 2 > 0;
					if(skill.kind % 4 > 1) this.fillTargetList(2);
					else this.fillTargetList(1);
					if(this.menuLists[11].size() <= 0)
						this.menu.levelsToClose = 1;
				}
				else if(mode == 3)
				{
					this.needsRedraw = true;
					this.drawMode = 0;
				}
				break;
			// Keys 2 and 3 start a scroll step only when holdTicks is 0, so one step is taken per
			// key-down cycle rather than one per tick.
			case 7:
				// scroll the message log
				if(InputState.isKeyDown(2) && this.holdTicks == 0)
				{
					this.scrollDir = 1;
					this.holdTicks = 3;
				}
				else if(InputState.isKeyDown(3) && this.holdTicks == 0)
				{
					this.scrollDir = -1;
					this.holdTicks = 3;
				}
				else this.scrollDir = 0;
				if(this.scrollDir != 0)
				{
					++this.holdTicks;
					this.scrollTimer = 2;
				}
				else this.holdTicks = 0;
				// Confirming in the log view closes it.
				if(mode == 2) this.menu.levelsToClose = 1;
				break;
			case 8:
				// The chosen slot is stored as 1 to 3 and the menu goes on to the yes/no list by
				// the row's action id 13.
				if(mode == 2)
					this.saveSlot = choice + 1;
				break;
			case 9:
				if(mode == 2)
				{
					// Rows 0, 1 and 2 give volumes 0, 33 and 66; volume 0 releases the player
					// instead of playing the current track.
					MusicPlayer.setVolume(choice * 33);
					GameScreen2.volumeLevel = choice;
					if(choice > 0)
						MusicPlayer.play(this.app.musicName, this.app.musicLoops);
					else MusicPlayer.release();
					this.menu.levelsToClose = 1;
				}
				break;
			case 10:
			{
				// Row 0 of this list is the unequip entry added by loadEquipSlot, and every other
				// row is an item from itemList.
				final Fighter f = (Fighter)this.app.fighters.elementAt(this.equipFighterIndex);
				if(mode == 2)
				{
					// The last entry of an item's stats is its required level, compared with the
					// fighter's stat 0; a fighter below it gets a dialog and the list closes.
					if(choice > 0)
					{
						final BaitItem item = (BaitItem)this.itemList.elementAt(selected.index);
						// required level is the last stat entry
						if(item.stats[item.stats.length - 1] > f.getStat(0, 0))
						{
							this.app.showDialog(-1, 0,
								"Kh\u00f4ng \u0111\u1ea1t t\u1edbi trang b\u1ecb \u0111\u1eb3ng c\u1ea5p", null, true);
							this.menu.levelsToClose = 1;
						}
						else
							f.equip(item, true);
					}
					else if(f.equipIds[this.slotIndex] > 0)
						f.equip(ResourceCache.getItemRecord(f.equipIds[this.slotIndex]), false);
					// The slot rows are rebuilt after any change so menu 4 shows the new equipment
					// when this level closes.
					this.loadItemSlots(f);
					finished = true;
				}
				else if(mode == 3)
				{
					this.loadItemSlots(f);
					this.needsRedraw = true;
				}
				break;
			}
			// Applies the item or skill chosen one level back to the chosen fighter, or to every
			// fighter in the list for odd kinds, then refreshes the source list.
			case 11:
				if(mode == 2)
				{
					// The previous menu in the chain tells whether this target list came from the
					// item menu (2) or the skill menu (6), so the same target list serves both.
					final int previousMenuId = this.menu.getLevelPart(this.menu.cursor - 1, (byte)0);
					final MenuItem chosen = this.menu.getMenuItem(this.menu.cursor - 1);
					if(chosen != null)
					{
						if(previousMenuId == 2)
						{
							// use an item
							final BaitItem item = (BaitItem)this.itemList.elementAt(chosen.index);
							if(item.kind % 2 > 0)
								for(int i = 0; i < this.menuLists[11].size(); i++)
								{
									final MenuItem target = (MenuItem)this.menuLists[11].elementAt(i);
									((Fighter)this.app.fighters.elementAt(target.index)).applyItem(item);
								}
							else
							{
								final MenuItem target = this.menu.getMenuItem(this.menu.cursor);
								((Fighter)this.app.fighters.elementAt(target.index)).applyItem(item);
							}
							// One use is taken off the item; once the count has reached 0 the
							// entry is nulled below.
							ResourceCache.addActiveCount(item.id, -1);
							// null instead of removing so the indexes stay valid
							if(item.count <= 0)
								this.itemList.setElementAt(null, chosen.index);
							if(item.id == 101)
								this.app.inventoryChanged = true;
							// Rebuilding the rows drops items with nothing left and updates the
							// amounts shown.
							this.fillItemList(this.itemTabIndex);
						}
						else
						{
							// apply a skill paid by the selected fighter
							final BaitItem skill = (BaitItem)this.skillList.elementAt(chosen.index);
							// The caster is the fighter of the skill view, not the target, so stat
							// 5 is taken from the one who owns the skill.
							final Fighter f = (Fighter)this.app.fighters.elementAt(this.skillFighterIndex);
							// The cost is paid once by the casting fighter, even when an odd
							// kind applies the skill to the whole party.
							f.setStat(5, 0, -skill.stats[2], false);
							if(skill.kind % 2 > 0)
								for(int i = 0; i < this.menuLists[11].size(); i++)
								{
									final MenuItem target = (MenuItem)this.menuLists[11].elementAt(i);
									((Fighter)this.app.fighters.elementAt(target.index)).applySkill(f, skill);
								}
							else
							{
								final MenuItem target = this.menu.getMenuItem(this.menu.cursor);
								((Fighter)this.app.fighters.elementAt(target.index)).applySkill(f, skill);
							}
							// Rebuilding after the cast updates which skills the caster can still
							// afford.
							this.fillSkillList(f);
						}
					}
					// Set even when no row was found one level back, so the target level still
					// closes.
					finished = true;
				}
				break;
			// Same hold logic as the message log, applied to the help text counters.
			case 12:
				// scroll the help text
				if(InputState.isKeyDown(2) && this.helpHoldTicks == 0)
				{
					this.helpScrollDir = 1;
					this.helpHoldTicks = 3;
				}
				else if(InputState.isKeyDown(3) && this.helpHoldTicks == 0)
				{
					this.helpScrollDir = -1;
					this.helpHoldTicks = 3;
				}
				else this.helpScrollDir = 0;
				if(this.helpScrollDir != 0)
				{
					++this.helpHoldTicks;
					this.helpScrollTimer = 2;
				}
				else this.helpHoldTicks = 0;
				if(mode == 2) this.menu.levelsToClose = 1;
				break;
			// Yes is row 0; any other row closes only the confirmation.
			case 13:
				if(mode == 2)
				{
					if(choice == 0)
					{
						// Save and load reach this menu through the slot list, three levels deep,
						// while quit comes straight from the system menu with the cursor at 2, so
						// the depth tells them apart.
						if(this.menu.cursor > 2)
						{
							// Two menus back sits the system menu entry that opened the slot list.
							// Its selected row of 1 means save and 2 means load.
							final int systemRow = this.menu.getLevelPart(this.menu.cursor - 2, (byte)1);
							if(systemRow == 2)
							{
								final String err = SaveManager.loadRecord(this.saveSlot);
								if(err != null)
								{
									if(err.equals("Kh\u00f4ng c\u00f3 hi\u1ec7u qu\u1ea3 l\u01b0u tr\u1eef"))
									{
										this.app.showDialog(-1, 0, err, null, true);
										this.menu.levelsToClose = 1;
										return;
									}
									// A load error other than the one shown in the dialog above
									// resets the game; a null error returns with no further action
									// here.
									this.app.runCommand(new String[] { "reset" }, false);
								}
								return;
							}
							if(systemRow == 1)
							{
								final String err = SaveManager.saveRecord(this.saveSlot);
								if(err == null)
									this.app.showDialog(-1, 0, ResourceCache.getString(ResourceCache.saveSuccessText), null, true);
								else this.app.showDialog(-1, 0, err, null, true);
								// After saving, three levels are closed and the menu is polled at
								// once so the result dialog shows over the system menu.
								this.menu.levelsToClose = 3;
								this.menu.poll();
								return;
							}
						}
						// Reached by quit and by any other yes at this depth, and resets the game.
						this.app.runCommand(new String[] { "reset" }, false);
					}
					else this.menu.levelsToClose = 1;
				}
				break;
		}
		// Applied after the switch so every case that sets finished closes its level and repaints
		// the cached view the same way.
		if(finished)
		{
			this.menu.levelsToClose = 1;
			this.needsRedraw = true;
		}
		// Counts ticks for the arrow and marker animations; it is not advanced on ticks that
		// return early.
		++this.frameTick;
	}

	/**
	 * Paints the animated background and the content panel, sets the menu row height for the open
	 * menu and hands the rest to BattleMenu, which calls back into this screen for each level.
	 */
	public final void paint(final Graphics g)
	{
		RenderUtil.drawCheckerBackground(g, this.frameTick % 52, true);
		g.setClip(0, 0, GameConfig.contentWidth, GameConfig.contentHeight);
		RenderUtil.fillPanel(g, 0, 0, GameConfig.contentWidth, GameConfig.contentHeight, 1);
		RenderUtil.drawInset(g, 0, 0, GameConfig.contentWidth, GameConfig.contentHeight, 0);
		// The button and icon menus (0, 1 and 3) use 18-pixel rows; every text list uses the
		// font's line step.
		switch(this.menu.getLevelPart(this.menu.cursor, (byte)0))
		{
			case 0:
			case 3:
			case 1:
				this.menu.rowHeight = 18; break;
			default:
				this.menu.rowHeight = GameConfig.lineStep; break;
		}
		// The screen passes itself so the menu can call handleItem, drawLayer, drawItem, paintItem
		// and showsLevel.
		this.menu.paint(this, g);
		RenderUtil.restoreOrigin(g);
		RenderUtil.drawTopCorners(g, GameConfig.viewHeight);
	}

	/**
	 * Draws the description of the highlighted row in the view's detail area and returns true, or
	 * false for menus with no description area.
	 */
	public final boolean handleItem(final Graphics g, final int level, final MenuItem item)
	{
		switch(this.menu.getLevelPart(level, (byte)0))
		{
			case 2:
			{
				// The description goes below the divider at descriptionY, indented by the menu
				// padding plus 3 on both sides.
				final int x = 0 + this.menu.padding + 3;
				final int y = this.descriptionY + 3;
				final int w = this.contentWidth - ((this.menu.padding + 3) << 1);
				RenderUtil.drawCenteredText(g, item.description, x, y, w, 3);
				return true;
			}
			case 4:
			case 10:
			{
				final int x = this.detailX + this.menu.padding + 3;
				final int y = this.detailY + 3;
				final int w = this.detailWidth - ((this.menu.padding + 3) << 1);
				RenderUtil.drawCenteredText(g, item.description, x, y, w, 3);
				return true;
			}
			case 6:
			{
				final int x = this.skillBoxX + 4;
				final int y = this.skillDetailY + 3;
				final int w = this.skillBoxWidth - 8;
				// Skill rows index skillList, so the cost drawn here is the same stats[2] that
				// fillSkillList compares with the fighter's stat 5.
				final BaitItem skill = (BaitItem)this.skillList.elementAt(item.index);
				// cost label and cost
				RenderUtil.drawWrappedTextSimple(this.consumeLabel, 0, 0, 0, g, x, y, GameConfig.drawShadow);
				RenderUtil.drawNumber(skill.stats[2], 2, g, x + w - 2, y);
				final int textY = y + GameConfig.lineStep;
				RenderUtil.drawCenteredText(g, item.description, x, textY, w, 3);
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * Paints the background of one menu level; the cached views repaint the shared buffer only
	 * when needsRedraw and a matching drawMode ask for it, then copy it to the screen.
	 */
	public final boolean drawLayer(final Graphics g, final int level)
	{
		final int menuId = this.menu.getLevelPart(level, (byte)0);
		// Reset on each call so only the main menu lays its items out horizontally.
		this.menu.horizontal = false;
		switch(menuId)
		{
			case 0:
			{
				this.menu.horizontal = true;
				// party overview, cached in the buffer
				if(this.needsRedraw && this.drawMode == 0)
				{
					// The buffer is shared by the overview, item, skill and equipment views, so it
					// is cleared and fully repainted instead of drawn over.
					RenderUtil.clearBuffer();
					final Graphics bg = RenderUtil.bufferGraphics;
					bg.setClip(0, 0, GameConfig.contentWidth, GameConfig.contentHeight);
					RenderUtil.fillPanel(bg, 0, 0, GameConfig.contentWidth, GameConfig.contentHeight, 1);
					RenderUtil.drawInset(bg, 0, 0, GameConfig.contentWidth, GameConfig.contentHeight, 0);
					for(int i = 0; i < 3; i++)
					{
						// Three cards are painted even with fewer fighters; cards past the party
						// size, or before data is loaded, stay empty.
						final int fx = (this.boxWidth - 1) * i + this.originX;
						final int fy = this.originY;
						RenderUtil.fillPanel(bg, fx + 1, fy + 1, this.boxWidth - 2, this.boxHeight - 2, 0);
						RenderUtil.drawInset(bg, fx + 2, fy + 2, this.boxWidth - 4, this.boxHeight - 4, 4);
						Fighter fighter;
						if(this.hasData && i < this.app.fighters.size()
							&& (fighter = (Fighter)this.app.fighters.elementAt(i)) != null)
						{
							this.paintPortrait(bg, fighter.iconIndex, fx + this.iconInsetX, fy + this.iconInsetY, this.iconWidth, this.iconHeight);
							final SpriteSheet smallNum = ResourceCache.getImage(6053);
							ResourceCache.getImage(6034).draw(bg, fx + this.levelInsetX, fy + this.levelY);
							RenderUtil.drawNumberWithSprite(fighter.getStat(0, 0), 0, smallNum, bg,
								fx + this.levelInsetX + 24, fy + this.levelY + 2);
							final SpriteSheet bar = ResourceCache.getImage(6032);
							bar.draw(bg, 0, fx + this.rowInsetX, fy + this.rowY);
							bar.draw(bg, 1, fx + this.rowInsetX, fy + this.rowY + this.rowSpacing);
							final SpriteSheet digits = ResourceCache.getImage(6051);
							RenderUtil.drawStatValue(fighter, true, false, bg, digits, fx + this.rowInsetX + this.iconGap, this.valueY);
							RenderUtil.drawStatValue(fighter, false, false, bg, digits, fx + this.rowInsetX + this.iconGap, this.valueY + this.rowSpacing);
							RenderUtil.drawStatBar(fighter, true, bg, fx + this.rowInsetX + 2, fy + this.rowY + 1, 48);
							RenderUtil.drawStatBar(fighter, false, bg, fx + this.rowInsetX + 2, fy + this.rowY + this.rowSpacing + 1, 48);
							final SpriteSheet expLabel = ResourceCache.getImage(6033);
							final int expLabelWidth = expLabel.getFrameWidth();
							expLabel.draw(bg, 0, fx + this.expX, fy + this.expY);
							// The number shown under the experience label is getStat(1, 0) minus
							// getStat(1, 4).
							final SpriteSheet expDigits = ResourceCache.getImage(6051);
							RenderUtil.drawNumberWithSprite(fighter.getStat(1, 0) - fighter.getStat(1, 4), 0, expDigits, bg,
								fx + this.expX + expLabelWidth + 2, fy + this.expY + 2);
						}
					}
					// footer with the gold amount
					RenderUtil.fillPanel(bg, 0, this.footerY, GameConfig.contentWidth, this.footerHeight, 1);
					RenderUtil.drawInset(bg, 0, this.footerY, GameConfig.contentWidth, this.footerHeight, 0);
					// Drawn at fixed offsets from the content corner, followed by the gold amount
					// ending 4 pixels from the right edge.
					ResourceCache.getImage(6035).draw(bg, GameConfig.contentWidth - 26, GameConfig.contentHeight - 16);
					final SpriteSheet goldDigits = ResourceCache.getImage(6051);
					RenderUtil.drawNumberWithSprite(this.app.gold, 2, goldDigits, bg, GameConfig.contentWidth - 4, GameConfig.contentHeight - 15);
					// Cleared after painting so later frames only copy the buffer.
					this.needsRedraw = false;
				}
				// Copies the cached view inset by two pixels, keeping the frame drawn by paint.
				RenderUtil.drawBufferClip(g, 0, 0, 2, 2, GameConfig.contentWidth - 4, GameConfig.contentHeight - 4);
				return false;
			}
			case 1:
				this.paintListBox(g, this.menuLists[1]);
				return false;
			case 2:
			{
				// Places the item rows just under the tab header, one pixel inside the list box.
				this.menu.setTop(this.itemBoxY + 1);
				// item list with its tabs, cached in the buffer
				if(this.needsRedraw && this.drawMode == 2)
				{
					RenderUtil.clearBuffer();
					final Graphics bg = RenderUtil.bufferGraphics;
					bg.setClip(0, 0, GameConfig.contentWidth, GameConfig.contentHeight);
					RenderUtil.fillPanel(bg, 0, 0, GameConfig.contentWidth, GameConfig.contentHeight, 1);
					RenderUtil.drawInset(bg, 0, 0, GameConfig.contentWidth, GameConfig.contentHeight, 0);
					RenderUtil.fillRectColor(bg, 0, 0 + this.headerHeight - 1, GameConfig.contentWidth, 5, 15395028);
					RenderUtil.fillPanel(bg, 0, 0, this.screenWidth, this.headerHeight, 1);
					RenderUtil.drawInset(bg, 0, 0, this.screenWidth, this.headerHeight, 0);
					final SpriteSheet tab = ResourceCache.getImage(6044);
					for(int i = 0; i < this.itemTabKinds.length; i++)
					{
						// Tabs are spaced 40 pixels apart from x = 35, each with a 4-pixel panel
						// around its frame.
						final int tx = 35 + i * 40;
						RenderUtil.fillPanel(bg, tx - 4, 10, tab.getFrameWidth() + 8, tab.getFrameHeight() + 8, 1);
						RenderUtil.drawInset(bg, tx - 4, 10, tab.getFrameWidth() + 8, tab.getFrameHeight() + 8, 0);
						// The current tab uses frame i and the others frame i + 3.
						if(i == this.itemTabIndex) tab.draw(bg, i, tx, 14);
						else tab.draw(bg, i + 3, tx, 14);
					}
					RenderUtil.fillPanel(bg, 0, this.itemBoxY, this.contentWidth, this.itemBoxHeight, 0);
					RenderUtil.drawInset(bg, 0, this.itemBoxY, this.contentWidth, this.itemBoxHeight, 0);
					// A one-pixel line separates the item list from the description drawn by
					// handleItem.
					RenderUtil.fillRectColor(bg, 1, this.descriptionY, this.contentWidth - 2, 1, 15395028);
					this.needsRedraw = false;
				}
				RenderUtil.drawBufferClip(g, 0, 0, 1, 1, GameConfig.contentWidth - 2, GameConfig.contentHeight - 2);
				return false;
			}
			case 3:
				this.paintListBox(g, this.menuLists[3]);
				return false;
			case 4:
				this.paintEquipPanel(g);
				return false;
			case 5:
			{
				// status of the selected fighter
				final Fighter f = (Fighter)this.app.fighters.elementAt(this.statusFighterIndex);
				// Painted straight to the screen every frame rather than through the buffer, so
				// changing the fighter in update shows at once.
				final int x = this.originX;
				final int y = this.originY;
				paintFrame(g, x, y, this.boxWidth, this.boxHeight);
				this.paintPortrait(g, f.iconIndex, x + this.iconInsetX, y + this.iconInsetY, this.iconWidth, this.iconHeight);
				g.setColor(2281215);
				RenderUtil.drawTextShadow(g, f.name, this.originX + 4, y + this.iconInsetY + this.portraitHeight + 5, GameConfig.drawShadow);
				final SpriteSheet smallNum = ResourceCache.getImage(6053);
				ResourceCache.getImage(6034).draw(g, x + 8, y + 145);
				RenderUtil.drawNumberWithSprite(f.getStat(0, 0), 0, smallNum, g, x + 8 + 24, y + 145 + 2);
				ResourceCache.getImage(6033).draw(g, 0, x + 18, y + 165);
				RenderUtil.drawNumberWithSprite(f.getStat(1, 0) - f.getStat(1, 4), 1, smallNum, g, x + 18 + 10, y + 165 + 15);
				paintFrame(g, this.statusBoxX, this.statusBoxY, this.statusBoxWidth, this.statusBoxHeight);
				final int sx = this.statusBoxX + 8;
				final int sy = this.statusBoxY + 24;
				final SpriteSheet lbl = ResourceCache.getImage(6043);
				final SpriteSheet val = ResourceCache.getImage(6051);
				final SpriteSheet pip = ResourceCache.getImage(6042);
				// Value digits are shifted by the height difference of the label and digit frames
				// minus 5, so numbers line up with their labels.
				final int offset = lbl.getFrameHeight() - val.getFrameHeight() - 5;
				final int cnt = this.statRows.length / 2;
				for(int i = 0; i < cnt; i++)
				{
					// One stat per row, 20 pixels apart, with a frame of sheet 6042 per row next
					// to the label.
					lbl.draw(g, this.statRows[(i << 1) + 1], sx, sy + i * 20 + 3);
					pip.draw(g, i, sx + 25, sy + i * 20 + 3);
					// The first two rows use drawStatValue and the others the stat value
					// getStat(id, 3).
					if(i < 2)
						RenderUtil.drawStatValue(f, i == 0, false, g, val, sx + 58, sy + i * 20 + offset + 2);
					else
						RenderUtil.drawNumberWithSprite(f.getStat(this.statRows[i << 1], 3), 0, val, g, sx + 58,
							sy + i * 20 + offset + 3);
				}
				final SpriteSheet arr = ResourceCache.getImage(6036);
				// frameTick / 2 % 4 steps 0 to 3, each held two ticks, so the two arrows move
				// apart by up to 3 pixels and snap back.
				arr.draw(g, 0, x + this.iconInsetX - 2 - this.frameTick / 2 % 4, (this.portraitHeight - arr.getFrameHeight()) / 2);
				arr.draw(g, 1, x + this.iconInsetX + this.portraitWidth + this.frameTick / 2 % 4,
					(this.portraitHeight - arr.getFrameHeight()) / 2);
				return true;
			}
			// Portrait, bars and frames are cached in the buffer; only the arrows are drawn each
			// frame, with their offset cycling 0 to 5 by frameTick % 6.
			case 6:
			{
				// skill view, cached in the buffer
				if(this.needsRedraw && this.drawMode == 6)
				{
					RenderUtil.clearBuffer();
					final Graphics bg = RenderUtil.bufferGraphics;
					bg.setClip(0, 0, GameConfig.contentWidth, GameConfig.contentHeight);
					RenderUtil.fillPanel(bg, 0, 0, GameConfig.contentWidth, GameConfig.contentHeight, 1);
					RenderUtil.drawInset(bg, 0, 0, GameConfig.contentWidth, GameConfig.contentHeight, 0);
					final Fighter f = (Fighter)this.app.fighters.elementAt(this.skillFighterIndex);
					final int x = this.originX;
					final int y = this.originY;
					paintFrame(bg, x, y, this.boxWidth, this.boxHeight);
					this.paintPortrait(bg, f.iconIndex, x + this.iconInsetX, y + this.iconInsetY, this.iconWidth, this.iconHeight);
					bg.setColor(2281215);
					RenderUtil.drawTextShadow(bg, f.name, this.originX + 4, y + this.iconInsetY + this.portraitHeight + 5, GameConfig.drawShadow);
					final int barX = this.rowInsetX;
					final int barY = this.rowY + 10;
					final SpriteSheet bar = ResourceCache.getImage(6032);
					bar.draw(bg, 0, x + barX, y + barY);
					bar.draw(bg, 1, x + barX, y + barY + this.rowSpacing);
					final SpriteSheet digits = ResourceCache.getImage(6051);
					RenderUtil.drawStatValue(f, true, false, bg, digits, x + barX + this.iconGap, y + barY - 8);
					RenderUtil.drawStatValue(f, false, false, bg, digits, x + barX + this.iconGap, y + barY - 8 + this.rowSpacing);
					RenderUtil.drawStatBar(f, true, bg, x + barX + 2, y + barY + 1, 48);
					RenderUtil.drawStatBar(f, false, bg, x + barX + 2, y + barY + this.rowSpacing + 1, 48);
					paintFrame(bg, this.skillBoxX, this.skillBoxY, this.skillBoxWidth, this.skillBoxHeight);
					paintFrame(bg, this.skillBoxX, this.skillDetailY, this.skillBoxWidth, this.skillDetailHeight);
					this.needsRedraw = false;
				}
				RenderUtil.drawBufferClip(g, 0, 0, 2, 2, GameConfig.contentWidth - 4, GameConfig.contentHeight - 4);
				final SpriteSheet arr = ResourceCache.getImage(6036);
				arr.draw(g, 0, this.originX + this.iconInsetX - 2 - this.frameTick % 6, (this.portraitHeight - arr.getFrameHeight()) / 2);
				arr.draw(g, 1, this.originX + this.iconInsetX + this.portraitWidth + this.frameTick % 6,
					(this.portraitHeight - arr.getFrameHeight()) / 2);
				return false;
			}
			case 7:
			{
				// message log with scroll bar
				final int rowCount = (GameConfig.contentHeight - 6) / GameConfig.lineStep;
				// The text, page height and visible row count are computed the same way as in
				// update, so the scroll limits set there still hold here.
				final int start = this.menu.margin + 1;
				final int width = GameConfig.contentWidth - 10 - (this.menu.padding << 1);
				final int height = GameConfig.contentHeight - start - (this.menu.margin << 1);
				// The scroll bar sits just right of the wrapped text, 3 pixels wide.
				final int barX = width + 10 + 2;
				final int visibleRows = height / GameConfig.lineStep;
				// Set just before the test, so the panel is repainted and the bar drawn on every
				// frame.
				this.scrollTimer = 1;
				int totalLines;
				if(this.scrollTimer == 1)
				{
					RenderUtil.fillPanel(g, 3, 3, GameConfig.contentWidth - 6, GameConfig.contentHeight - 6, 0);
					totalLines = RenderUtil.drawWrappedTextSimple(this.logText, width - 4,
						-this.scrollPos, rowCount, g, 10, start, GameConfig.drawShadow);
				}
				else
				{
					totalLines = RenderUtil.drawWrappedTextSimple(this.logText, width - 4, 99, rowCount,
						g, 10, start, GameConfig.drawShadow);
				}
				// A step is taken once update has raised holdTicks above 3, then scrollPos is
				// clamped to the range from visibleRows - totalLines up to 0.
				if(this.holdTicks > 3)
				{
					this.scrollPos += this.scrollDir;
					if(this.scrollPos < visibleRows - totalLines) this.scrollPos = visibleRows - totalLines;
					if(this.scrollPos > 0) this.scrollPos = 0;
					this.holdTicks = 1;
				}
				if(this.scrollTimer == 1)
				{
					g.setColor(5136000);
					g.fillRect(barX - 5, 6, 3, height);
					g.setColor(9279140);
					// Bar position and length scale with the text: with height 100, 30 lines, 10
					// visible and scrollPos -20, y1 is 66 and h is 33, ending at 99.
					final int y1 = -this.scrollPos * height / totalLines;
					int h = visibleRows * height / totalLines;
					// Within 2 pixels of the bottom the bar is stretched to the end, so in the
					// example above h becomes 34 and the bar reaches 100.
					if(Math.abs(y1 + h - height) < 2) h = height - y1;
					if(h > height) h = height;
					g.fillRect(barX - 5, y1 + 6, 3, h);
				}
				if(this.scrollTimer > 0) --this.scrollTimer;
				return true;
			}
			// Draws the equipment panel, then marks each stat as higher or lower for the candidate
			// under the cursor compared with the item now in the slot.
			case 10:
			{
				this.paintEquipPanel(g);
				final BaitItem equipped = ResourceCache.getItemRecord(
					((Fighter)this.app.fighters.elementAt(this.equipFighterIndex)).equipIds[this.slotIndex]);
				// Cleared first so stats the equipped item lacks count as 0; an empty slot
				// compares against all zeros.
				for(int i = 0; i < this.equippedStats.length; i++) this.equippedStats[i] = 0;
				// stats come in triples of stat id, unused, value
				if(equipped != null && equipped.stats != null)
				{
					final short[] s = equipped.stats;
					// Equipment stats are read as triples starting at index 3: stat id, unused,
					// value. An id of -1 marks an empty triple, and any other id must be below 19
					// to fit equippedStats.
					for(int i = 3; i < s.length; i += 3)
						if(s[i] != -1)
							this.equippedStats[s[i]] = s[i + 2];
				}
				// The highlighted row at this level is the candidate being compared.
				final MenuItem itm = this.menu.getMenuItem(level);
				if(itm != null)
				{
					// The unequip entry has index -1, so it compares against all zeros,
					// which shows what removing the item would lose.
					final BaitItem candidate = itm.index >= 0 ? (BaitItem)this.itemList.elementAt(itm.index) : null;
					for(int i = 0; i < this.compareStats.length; i++) this.compareStats[i] = 0;
					if(candidate != null && candidate.stats != null)
					{
						final short[] s = candidate.stats;
						for(int i = 3; i < s.length; i += 3)
							if(s[i] != -1)
								this.compareStats[s[i]] = s[i + 2];
					}
					// up or down marker next to each stat
					int markerX = this.statX - 5 + 53;
					int markerY = this.statY;
					final SpriteSheet arrows = ResourceCache.getImage(6038);
					final int cnt = this.statRows.length / 2;
					for(int i = 0; i < cnt; i++)
					{
						// Marker 2 means equal and is not drawn; 1 means the equipped value is
						// higher and 0 that the candidate's is higher.
						int marker = 0;
						final int stat = this.statRows[i << 1];
						if(this.equippedStats[stat] == this.compareStats[stat])
							marker = 2;
						if(this.equippedStats[stat] > this.compareStats[stat])
							marker = 1;
						if(marker < 2)
							arrows.draw(g, marker, markerX, markerY + 4 + this.frameTick / 4 % 2);
						// Markers follow the panel's two-per-row layout: odd rows move 16 pixels
						// down and back to the first column, even ones 53 pixels right.
						if(i % 2 == 1)
						{
							markerY += 16;
							markerX = this.statX - 5 + 53;
						}
						else markerX += 53;
					}
				}
				return false;
			}
			// Uses the whole view, so when content is centred the offset is undone first and
			// restored at the end.
			case 12:
			{
				// help text
				if(GameConfig.centerContent) g.translate(-GameConfig.contentOffsetX, -GameConfig.contentOffsetY);
				final int width = GameConfig.viewWidth;
				final int height = GameConfig.viewHeight;
				// Leaves 5 pixels above and below the text.
				final int visibleRows = (height - 10) / GameConfig.lineStep;
				this.helpScrollTimer = 1;
				g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
				g.setColor(0);
				g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
				RenderUtil.fillPanel(g, 0, 0, GameConfig.viewWidth, GameConfig.viewHeight, 1);
				RenderUtil.drawInset(g, 0, 0, GameConfig.viewWidth, GameConfig.viewHeight, 0);
				// The text starts -helpScrollPos lines in and returns its total line count, which
				// sets the scroll limits below.
				final int totalLines = RenderUtil.drawWrappedTextSimple(this.helpText, width - 20, -this.helpScrollPos, visibleRows,
					g, 5, 5, GameConfig.drawShadow);
				// Same step and clamp as the message log, applied to the help counters.
				if(this.helpHoldTicks > 3)
				{
					this.helpScrollPos += this.helpScrollDir;
					if(this.helpScrollPos < visibleRows - totalLines) this.helpScrollPos = visibleRows - totalLines;
					if(this.helpScrollPos > 0) this.helpScrollPos = 0;
					this.helpHoldTicks = 1;
				}
				// Shows the visible window of lines against the total.
				RenderUtil.drawProgressBar(g, width - 5, 3, height - 6, -this.helpScrollPos, visibleRows, totalLines);
				if(this.helpScrollTimer > 0) --this.helpScrollTimer;
				// Restores the translation so later drawing uses content coordinates again.
				if(GameConfig.centerContent)
					g.translate(GameConfig.contentOffsetX, GameConfig.contentOffsetY);
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * Shared by menus 4 and 10, so the cached panel is repainted when drawMode is either; the
	 * animated arrows are drawn on top each frame.
	 */
	private void paintEquipPanel(final Graphics g)
	{
		// Positions the four slot rows inside the slot box.
		this.menu.setTop(this.slotBoxY);
		// equipment view, cached in the buffer
		if(this.needsRedraw && (this.drawMode == 4 || this.drawMode == 10))
		{
			RenderUtil.clearBuffer();
			final Graphics bg = RenderUtil.bufferGraphics;
			bg.setClip(0, 0, GameConfig.contentWidth, GameConfig.contentHeight);
			RenderUtil.fillPanel(bg, 0, 0, GameConfig.contentWidth, GameConfig.contentHeight, 1);
			RenderUtil.drawInset(bg, 0, 0, GameConfig.contentWidth, GameConfig.contentHeight, 0);
			final Fighter f = (Fighter)this.app.fighters.elementAt(this.equipFighterIndex);
			final int x = this.originX;
			final int y = this.originY;
			paintFrame(bg, x, y, this.boxWidth, this.panelHeight);
			this.paintPortrait(bg, f.iconIndex, x + this.iconInsetX, y + this.iconInsetY,
				this.iconWidth, this.iconHeight);
			paintFrame(bg, this.statX, this.statY, this.statWidth, this.statHeight);
			final int labelX = this.statX + 4;
			final int labelY = this.statY + 2;
			int column = 0;
			int row = 0;
			final SpriteSheet lbl = ResourceCache.getImage(6043);
			final SpriteSheet val = ResourceCache.getImage(6051);
			// Aligns the value digits with the labels in the same way as the status view.
			final int offset = lbl.getFrameHeight() - val.getFrameHeight() - 5;
			// two stats per row
			final int cnt = this.statRows.length / 2;
			for(int i = 0; i < cnt; i++)
			{
				// Two stats per row: columns are 55 pixels apart and rows 16, so the fourth stat
				// (i = 3) lands in column 1, row 1.
				lbl.draw(bg, this.statRows[(i << 1) + 1], labelX + column * 55, labelY + (row << 4));
				RenderUtil.drawNumberWithSprite(f.getStat(this.statRows[i << 1], 3), 0, val,
					bg, labelX + column * 55 + 20, labelY + (row << 4) + offset);
				if(++column > 1) { column = 0; ++row; }
			}
			paintFrame(bg, this.detailX, this.detailY, this.detailWidth, this.detailHeight);
			paintFrame(bg, this.slotBoxX, this.slotBoxY, this.slotBoxWidth, this.slotBoxHeight);
			this.needsRedraw = false;
		}
		// Copies the cached panel inset two pixels, as the other cached views do.
		RenderUtil.drawBufferClip(g, 0, 0, 2, 2, GameConfig.contentWidth - 4, GameConfig.contentHeight - 4);
		final SpriteSheet arr = ResourceCache.getImage(6036);
		arr.draw(g, 0, this.originX + this.iconInsetX - 2 - this.frameTick / 2 % 4, (this.portraitHeight - arr.getFrameHeight()) / 2);
		arr.draw(g, 1, this.originX + this.iconInsetX + this.portraitWidth + this.frameTick / 2 % 4,
			(this.portraitHeight - arr.getFrameHeight()) / 2);
	}

	/**
	 * A dark panel with a one-pixel inset border.
	 */
	private static void paintFrame(final Graphics g, final int fx, final int fy, final int fw, final int fh)
	{ RenderUtil.fillPanel(g, fx, fy, fw, fh, 0); RenderUtil.drawInset(g, fx + 1, fy + 1, fw - 2, fh - 2, 4); }

	/**
	 * Draws the panel behind the party or system list so it rests on the footer: the height is the
	 * row count times rowHeight plus 10.
	 */
	private void paintListBox(final Graphics g, final Vector rows)
	{
		final int dx = this.listX;
		// With 18-pixel rows and 3 entries the box is 64 pixels tall and its top is footerY - 64.
		final int dy = this.footerY - rows.size() * this.menu.rowHeight - 10;
		final int sw = this.menu.width;
		final int sh = rows.size() * this.menu.rowHeight + 10;
		RenderUtil.fillPanel(g, dx, dy, sw, sh, 1);
		RenderUtil.drawInset(g, dx, dy, sw, sh + 2, 0);
	}

	/**
	 * Draws a portrait frame and the face sprite numbered portrait + 3000 inside it, clipped to
	 * portraitWidth by portraitHeight.
	 */
	private void paintPortrait(final Graphics g, final int portrait, final int dx, final int dy, final int dw, final int dh)
	{
		RenderUtil.drawFrameSet(g, dx, dy, dw, dh, this.paletteColors);
		final SpriteSheet face = ResourceCache.getImage(portrait + 3000);
		// iconXs and iconYs hold one offset per portrait, so portrait must be below 5. A negative
		// room value flips the sign of the vertical offset.
		final int faceX = dx + 2 - this.iconXs[portrait];
		// A face shorter than the frame is pushed down by the spare room: with a 100-pixel face
		// the room is 13 and the face starts 15 pixels below dy.
		final int room = this.portraitHeight - face.getFrameHeight();
		int faceY = dy + 2;
		int offsetY = this.iconYs[portrait];
		if(room > 0) faceY += room; else offsetY = -offsetY;
		// The shift and source offsets come from iconXs and iconYs for this portrait.
		face.drawFrame(g, faceX, faceY, this.iconXs[portrait], offsetY, this.portraitWidth, this.portraitHeight);
	}

	/**
	 * Draws one row of a list; returning true tells the menu the row is done, false leaves the
	 * default drawing.
	 */
	public final boolean drawItem(final Graphics g, final int level, final MenuItem item, final int row, final int x, final int y)
	{
		final int menuId = this.menu.getLevelPart(level, (byte)0);
		final int sel = this.menu.getLevelPart(level, (byte)1);
		final int cursor = this.menu.cursor;
		switch(menuId)
		{
			case 0:
			{
				ResourceCache.getImage(6041);
				// Main buttons sit 44 pixels apart from x = 10, above the footer edge by 6 pixels.
				final int bx = 10 + this.buttonStride * row;
				final int by = this.footerY + 6;
				paintIconButton(g, this.mainMenuIcons, row, bx, by, sel == row, cursor == level);
				return true;
			}
			case 1:
			{
				final SpriteSheet icons = ResourceCache.getImage(6041);
				// The icon is centred in the list box width at listX.
				final int iconX = this.listX + (this.menu.width - icons.getFrameWidth()) / 2;
				final int iconY = y + (this.footerY - this.menuLists[menuId].size() * this.menu.rowHeight - 3);
				paintIconButton(g, this.partyMenuIcons, row, iconX, iconY, sel == row, true);
				return true;
			}
			case 3:
			{
				final SpriteSheet icons = ResourceCache.getImage(6041);
				final int iconX = this.listX + (this.menu.width - icons.getFrameWidth()) / 2;
				final int iconY = y + (this.footerY - this.menuLists[menuId].size() * this.menu.rowHeight - 3);
				paintIconButton(g, this.systemMenuIcons, row, iconX, iconY, sel == row, true);
				return true;
			}
			case 4:
			{
				// slot title and the equipped item
				RenderUtil.drawWrappedTextSimple(this.slotTitles[row], 0, 0, 1, g, x, y, GameConfig.drawShadow);
				// A blank row shows only the slot title; a filled row adds the item name and its
				// frame after the title area.
				if(!item.label.equals(this.blankSlot.label))
				{
					final BaitItem equipped = (BaitItem)this.itemList.elementAt(item.index);
					final SpriteSheet frame = ResourceCache.getImage(6046);
					final int textX = frame.getFrameWidth() + (GameConfig.textMargin << 1) + 6;
					final int oldColor = g.getColor();
					// stats[2] of an item picks its name colour from ByteTable.colors, and the old
					// colour is restored afterwards.
					g.setColor(ByteTable.colors[equipped.stats[2]]);
					RenderUtil.drawTextShadow(g, equipped.name, x + textX, y, GameConfig.drawShadow);
					g.setColor(oldColor);
					frame.draw(g, equipped.stats[0], x + textX - frame.getFrameWidth(), y + 1);
				}
				return true;
			}
			case 6:
			{
				// disabled skills are drawn greyed here
				final BaitItem skill = (BaitItem)this.skillList.elementAt(item.index);
				// Only rows with a negative action id are drawn here, in a grey that depends on
				// the shadow setting; usable skills use the default drawing.
				if(skill != null && item.actionId < 0)
				{
					final short[] s = skill.stats;
					int textX = 0;
					if(s != null)
					{
						final SpriteSheet frame = ResourceCache.getImage(6046);
						frame.draw(g, s[0], x - 1, y + 1);
						textX = frame.getFrameWidth() + 2;
					}
					if(GameConfig.drawShadow) g.setColor(8623288);
					else g.setColor(1976379);
					RenderUtil.drawTextShadow(g, skill.name, x + textX, y, GameConfig.drawShadow);
					return true;
				}
				return false;
			}
			case 10:
				// The unequip row has its own icon, which bobs by frameTick % 6 / 2 pixels.
				if(item == this.unequipEntry)
				{
					final SpriteSheet frame = ResourceCache.getImage(6031);
					if(frame != null) frame.draw(g, x, y + this.frameTick % 6 / 2);
					RenderUtil.drawTextShadow(g, item.label, x + frame.getFrameWidth(), y, GameConfig.drawShadow);
				}
				else if(!item.label.equals(this.blankSlot.label))
				{
					final BaitItem candidate = (BaitItem)this.itemList.elementAt(item.index);
					final SpriteSheet frame = ResourceCache.getImage(6046);
					final int textX = frame.getFrameWidth();
					final int oldColor = g.getColor();
					g.setColor(ByteTable.colors[candidate.stats[2]]);
					RenderUtil.drawTextShadow(g, candidate.name, x + textX, y, GameConfig.drawShadow);
					g.setColor(oldColor);
					frame.draw(g, candidate.stats[0], x + textX - frame.getFrameWidth(), y + 1);
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * Draws one footer or list icon, with a selection frame behind it when the row is selected.
	 */
	private static void paintIconButton(final Graphics g, final byte[] iconMap, final int idx, final int bx, final int by,
		final boolean isSelected, final boolean alsoOnParent)
	{
		final SpriteSheet icons = ResourceCache.getImage(6041);
		g.getColor();
		g.setColor(16777215);
		// The icon is drawn whether or not the row is selected; only the frame behind it depends
		// on the selection.
		if(isSelected)
		{
			// selection frame behind the icon
			ResourceCache.getImage(6075).drawFrame(g, bx - 6, by - 3, 0, 0, 38, 20);
			if(!alsoOnParent)
			{
				icons.draw(g, iconMap[idx], bx, by);
				return;
			}
		}
		icons.draw(g, iconMap[idx], bx, by);
	}

	/**
	 * Adds extras after a row is drawn; in the target list each row gets the fighter's two stat
	 * bars.
	 */
	public final void paintItem(final Graphics g, final int level, final MenuItem item, final int x, final int y)
	{
		switch(this.menu.getLevelPart(level, (byte)0))
		{
			case 2:
			case 10:
				// Item and candidate rows get no extras here unless the row is the unequip entry.
				if(item != this.unequipEntry) return;
				break;
			case 11:
			{
				// health and energy bars of the target fighter
				final Fighter target = (Fighter)this.app.fighters.elementAt(item.index);
				final SpriteSheet bars = ResourceCache.getImage(6032);
				// Bars start past the name column, three text margins minus 2 in.
				final int barX = x + (GameConfig.textMargin * 3 - 2);
				bars.draw(g, 0, barX, y + 1);
				bars.draw(g, 1, barX, y + 9);
				RenderUtil.drawStatBar(target, true, g, barX + 2, y + 2, 48);
				RenderUtil.drawStatBar(target, false, g, barX + 2, y + 10, 48);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Tells the menu whether a level stays visible under the open one.
	 */
	public final boolean showsLevel(final int level)
	{
		final int cursorMenuId = this.menu.getLevelPart(this.menu.cursor, (byte)0);
		final int menuId = this.menu.getLevelPart(level, (byte)0);
		// These keep the item list or skill list visible while the target menu is active.
		if((menuId == 2 || menuId == 6) && cursorMenuId == 11) return true;
		// The main menu stays visible under the party, system, slot, sound and confirmation menus
		// so the footer buttons show behind them.
		if(menuId == 0 && (cursorMenuId == 1 || cursorMenuId == 3 || cursorMenuId == 8 || cursorMenuId == 13 || cursorMenuId == 9)) return true;
		// Any other level is shown only while it is the open one.
		return level == this.menu.cursor;
	}
}
