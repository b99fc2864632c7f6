/*
 * Binds a menu element to a list of menu items and filters them by segment code, descending into
 * any item that carries its own nested menu. getMenuItemsBySegment returns a flat list of the
 * matching leaf items from the whole tree. menuType and reorganizeDone are plain flags set through
 * their setters, with defaults of plain and false.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Menu implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String FLYOUT_SEGMENT = "2";
    public static final String GRID_SEGMENT = "1";

	public static final int MENU_TYPE_GROUP = 1;
	public static final int MENU_TYPE_PLAIN = 0;

	@ElementList(name="menuItem",inline = true)
	protected List<MenuItem> menuItems;
	
	private boolean reorganizeDone = false;

	protected int menuType = MENU_TYPE_PLAIN;
	
	/**
	 * @return the menuItems
	 */
	public List<MenuItem> getMenuItems() {
		return menuItems;
	}

    /**
     * Returns null, not an empty list, when this menu has no items; otherwise it returns a new
     * list, which may be empty. An item with a nested menu is never added itself, only the
     * matching leaves beneath it.
     */
    public List<MenuItem> getMenuItemsBySegment(String aSegmentCode) {
        List<MenuItem> menuItemViewList = null;

        if (menuItems != null && menuItems.size() > 0) {
            menuItemViewList = new ArrayList<MenuItem>();
            for (MenuItem menuItem : menuItems) {
                if (menuItem.getMenu() != null) {
                    List<MenuItem> subMenuItemViewList;
                    subMenuItemViewList = menuItem.getMenu().getMenuItemsBySegment(aSegmentCode);
                    if (subMenuItemViewList != null) {
                        menuItemViewList.addAll(subMenuItemViewList);
                    }
                } else {
                    final String segmentStr = menuItem.getSegment();

                    // Matching is by substring, so a segment of "12" matches both GRID_SEGMENT "1"
                    // and FLYOUT_SEGMENT "2". An item with a null segment never matches.
                    if (segmentStr != null && segmentStr.contains(aSegmentCode)) {
                        menuItemViewList.add(menuItem);
                    }
                }
            }
        }
        return menuItemViewList;
    }

	/**
	 * @return the menuType
	 */
	public int getMenuType() {
		return menuType;
	}

	public boolean isReorganizeDone() {
		return reorganizeDone;
	}

	/**
	 * @param menuItems the menuItems to set
	 */
	public void setMenuItems(List<MenuItem> menuItems) {
		this.menuItems = menuItems;
	}

	/**
	 * @param menuType the menuType to set
	 */
	public void setMenuType(int menuType) {
		this.menuType = menuType;
	}

	public void setReorganizeDone(boolean reorganizeDone) {
		this.reorganizeDone = reorganizeDone;
	}
}
