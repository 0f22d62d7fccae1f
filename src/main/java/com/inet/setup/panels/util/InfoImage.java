/*
 * A help icon label that shows its tooltip only while the pointer is within 10 pixels of a fixed
 * point, where it swaps to a rollover image. Both images are loaded once in the constructor. The
 * motion and mouse listeners then switch between them and set or clear the tooltip on each move,
 * release and exit. While the label is disabled, moves and releases clear the tooltip but leave
 * the icon as it is.
 */
package com.inet.setup.panels.util;

import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Info icon which shows a tooltip when the mouse is over it
 *
 */
public class InfoImage extends JLabel
{

	/**
	 * Icon shown on rollover
	 */
	private ImageIcon helpIconRollover;
	
	/**
	 * Normal Icon
	 */
	private ImageIcon helpIconDisabled;
	
	/**
	 * Create instance of InfoImage with tooltip
	 * @param tooltip the tooltip which will be showed
	 */
	public InfoImage(String tooltip) {
		
		try
		{
			// If loading fails, the trace is printed and the field stays null, so setIcon(null)
			// shows no image.
			helpIconDisabled = ResourceManager.getInstance().getImageIconResource("com/inet/setup/images/installer.image.help_dis.png");
			helpIconRollover = ResourceManager.getInstance().getImageIconResource("com/inet/setup/images/installer.image.help.png");
		}
		catch (ResourceNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		setIcon(helpIconDisabled);
		
		addMouseMotionListener(new MouseMotionAdapter()
		{
			
			@Override
			public void mouseMoved(MouseEvent e) {
				super.mouseMoved(e);
				Point point = new Point(e.getX(), e.getY());
				// The hot spot is centred at (10, 14); a pointer at (10, 24) is exactly 10 px away
				// and still counts.
				Point localPoint = new Point(10, 14);
				if (isEnabled()) {
					if (point.distance(localPoint) <= 10.0D) {
						setIcon(helpIconRollover);
						setToolTipText(tooltip);
					} else {
						setIcon(helpIconDisabled);
						setToolTipText(null);
					}
				} else {
					// While disabled, the tooltip is removed but the icon is not changed.
					setToolTipText(null);
				}				
			}
			
			
		});
		
		addMouseListener(new MouseAdapter() {
			
			/**
			 * On exit the normal icon is restored
			 */
			@Override
			public void mouseExited(MouseEvent e) {
				super.mouseExited(e);
				// Leaving the label restores the normal image and removes the tooltip, whether or
				// not it is enabled.
				setIcon(helpIconDisabled);
				setToolTipText(null);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				Point point = new Point(e.getX(), e.getY());
				// Releases test a circle centred at (10, 10); a release at (10, 22) is 12 px away
				// and resets the icon and tooltip.
				Point localPoint = new Point(10, 10);
				if (isEnabled()) {
					if (point.distance(localPoint) <= 10.0D) 
					{
						setIcon(helpIconRollover);
						setToolTipText(tooltip);
					} 
					else 
					{
						setIcon(helpIconDisabled);
						setToolTipText(null);
					}
				} 
				else 
				{
					setToolTipText(null);
				}
			}

		});
	}
}
