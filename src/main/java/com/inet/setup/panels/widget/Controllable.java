/*
 * Contract for components to which ActionListeners can be added and removed.
 */
package com.inet.setup.panels.widget;

import java.awt.event.ActionListener;

public interface Controllable {
	public void addActionListener(
            ActionListener al);

	public boolean removeActionListener(
            ActionListener al);
}
