package com.inet.editor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * This class is used as ActionListener, when a keystroke should be sent to a
 * textcomponent. It executes the given KeyEvent on the target component and therefore it
 * behaves like the keystroke is performed normally.
 */
public class ActionExecutor implements Action {

	private int code;

	private char chr;

	private int modifiers;

	private JComponent targetComponent;

	public ActionExecutor(int code, char chr, int modifiers, JComponent targetComponent) {
		this.code = code;
		this.chr = chr;
		this.modifiers = modifiers;
		this.targetComponent = targetComponent;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Nothing to do here
	}

	@Override
	public Object getValue(String key) {
		return null;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void putValue(String key, Object value) {
		// Nothing to do here
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		// Nothing to do here

	}

	@Override
	public void setEnabled(boolean b) {
		// Nothing to do here
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The event is built as KEY_PRESSED with the stored modifiers, key code and character, and
		// is stamped with the current time.
		KeyEvent ke = new KeyEvent(targetComponent, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, chr);
		// Dispatches straight to the stored component; a null target throws here.
		targetComponent.dispatchEvent(ke);
	}

}
