package com.inet.editor;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;

/**
 * Hilfsklasse: ComboBox, die ihr ActionEvent erst beim Verlassen des Fokus feuert, wenn sich die Auswahl geaendert hat.
 * 
 */
class FocusLostComboBox extends JComboBox implements FocusListener {
	private static final long serialVersionUID = 6975900908437940675L;

	private Object oldItem;
	private Component lastFocusComponent;

	/**
	 * Unterdrueckt das ActionEvent bei der Auswahl; es wird erst in focusLost gefeuert.
	 */
	@Override
	protected void fireActionEvent() {
	}

	FocusLostComboBox(Object[] items) {
		super(items);
	}

	@Override
	public void focusGained(FocusEvent e) {
		// -----------------------------------------------------
		// die letzte vom user modifizierte Daten merken
		Component comp = e.getOppositeComponent();
		// Focus arriving from the combo itself is ignored. This way, moving focus from the combo
		// into its editor does not reset the remembered value.
		if (comp != this) {
			oldItem = super.getSelectedItem();
			lastFocusComponent = comp;
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		// A null selection fires only if there was a value when focus was gained.
		if (super.getSelectedItem() == null) {
			if (oldItem == null) {
				return;
			}
			super.fireActionEvent();
			return;
		}

		// -----------------------------------------------------
		// wechsel das focus ohne das was sich geandert hat? so wieder raus ohne etwas bewegen
		if (super.getSelectedItem().equals(oldItem)) {
			return;
		}
		
		// Fires only when the selection differs from the value at focus gain.
		super.fireActionEvent();
	}	
	
	@Override
	public void setPopupVisible(boolean v) {		
		super.setPopupVisible(v);
		Component comp = lastFocusComponent;
		if (v || isVisible()==false) {
			return;
		}
		// Returning focus to the previous component makes this combo lose focus, which fires the
		// deferred action event.
		if (comp != null) {
			comp.requestFocusInWindow();
		}	
	}

	@Override
	public void addNotify() {
		// Registered on the editor component as well, since an editable combo's focus goes to that
		// component.
		super.addFocusListener(this);
		this.getEditor().getEditorComponent().addFocusListener(this);
		super.addNotify();
	}

	@Override
	public void removeNotify() {
		ComboBoxEditor editor = this.getEditor();
		if (editor != null && editor.getEditorComponent() != null) {
			editor.getEditorComponent().removeFocusListener(this);
		}
		super.removeNotify();
	};
}
