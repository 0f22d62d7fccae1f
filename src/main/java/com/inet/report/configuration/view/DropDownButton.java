package com.inet.report.configuration.view;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * This class implements a button with dropdown menu.
 */
public class DropDownButton extends JButton
{
	/**
	 * Button that opens a popup menu of actions when clicked.
	 */
	private final JPopupMenu popup = new JPopupMenu();
	public DropDownButton()
	{
		this(null);
	}
	/**
	 * Create a DropDownButton with a specific Icon in the button
	 * 
	 * @param icon to show in the button
	 */
	public DropDownButton(final Icon icon)
	{
		super();
		setIcon(icon);
		addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				Point p = getPopupLocation();
				popup.show(DropDownButton.this, p.x, p.y);
			}
		});
	}
	/**
	 * Add action to the drop down menu
	 * 
	 * @param items the actions to add as menu items
	 */
	public void addMenuItems(List<AbstractAction> items)
	{
		for (AbstractAction aa : items)
		{
			JMenuItem mi = new JMenuItem(aa);
			// Each action must carry a NAME value, otherwise toString is called on null. The name
			// also becomes the component name of the menu item.
			mi.setName(aa.getValue(Action.NAME).toString());
			popup.add(mi);
		}
	}

	public boolean hasMenuItems()
	{
		return popup.getComponentCount() > 0;
	}

	private Point getPopupLocation()
	{
		Point p = new Point();
		// The popup opens directly below the button, aligned with its left edge.
		p.y = 0 + getHeight();
		p.x = 0;
		return p;
	}
}
