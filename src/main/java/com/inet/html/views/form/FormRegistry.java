package com.inet.html.views.form;

import com.inet.html.css.HTML;
import com.inet.html.views.BoxView;
import com.inet.html.views.ControlView;

import java.util.HashMap;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Helper to connect controls and forms.
 */
public class FormRegistry {

	/**
	 * Keyed by FORM element. Controls with no FORM ancestor all share the null key, which HashMap
	 * allows.
	 */
	private HashMap<Element, Form> forms;

	/**
	 * Used to store the view to form connection which has been resolved.
	 */
	private HashMap<BoxView, Form> viewToForm;

	/**
	 * Add the ControlView to the parent form.
	 * @param view The view to be added
	 */
	public void addControl( ControlView view ){
		if( view == null ) {
			return;
		}
		if( view.getElement() == null ) {
			return;
		}
		if( forms == null ) {
			forms = new HashMap<Element, Form>( 2 );
		}
		if( viewToForm == null ) {
			viewToForm = new HashMap<BoxView, Form>();
		}
		Element formElement = getFormForControl( view.getElement() );
		Form form = forms.get( formElement );
		if( form == null ) {
			form = new Form( formElement );
			forms.put( formElement, form );
		}
		form.addControl( view );
		viewToForm.put( view, form );
	}

	/**
	 * Remove the ControlView from the parent form.
	 * @param view The view to be removed
	 */
	public void removeControl( ControlView view ){
		if( view == null ) {
			return;
		}
		if( viewToForm != null ) {
			viewToForm.remove( view );
		}
		if( forms == null ) {
			return;
		}

		// The form is found again from the element tree, not from viewToForm.
		Element formElement = getFormForControl( view.getElement() );
		Form form = forms.get( formElement );
		if( form != null ) {
			form.removeControl( view );
			// Empty forms are dropped. When no forms remain, both maps become null and are created
			// again on the next add.
			if( form.isEmpty() ) {
				forms.remove( formElement );
			}
			if( forms.size() == 0 ) {
				clear();
			}
		}
	}

	/**
	 * Check for the form parent of a control.
	 * @param element the element of the control
	 * @return the form element
	 */
	private Element getFormForControl( Element element ){
		while( element != null ) {
			// The tag is compared by identity with HTML.Tag.FORM.
			if( element.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.FORM ) {
				return element;
			}
			element = element.getParentElement();
		}
		return element;
	}

	/**
	 * Remove all references of forms
	 */
	public void clear(){
		forms = null;
		viewToForm = null;
	}
}
