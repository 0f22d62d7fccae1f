/*
 * Collects the control views that belong to one form element and turns a button click, or Enter in
 * a field, into a page load. addControl registers each view by its element, listens to buttons for
 * clicks and to other components except text areas for keys, groups radio buttons by name, and
 * keeps track of the default submit control. On submit, the successful controls are gathered in
 * document order and encoded as UTF-8 pairs. The encoded data is either stored on the document as
 * a POST body or appended as a query string to the action, and the enclosing JEditorPane then
 * loads the result relative to the document base.
 */
package com.inet.html.views.form;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.HTML;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.utils.Logger;
import com.inet.html.views.BoxView;
import com.inet.html.views.ControlView;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.text.Element;

/**
 * Captures and handles input from elements inside the FORM environment.
 * <p>
 */
public class Form implements ActionListener, KeyListener {

	/**
	 * Set only when the METHOD attribute equals "post" in any letter case; otherwise the data
	 * travels in the query string.
	 */
	private boolean methodPOST = false;

	/**
	 * The ACTION attribute: a UrlValue, another object used through toString, or null.
	 */
	private Object target;

	/**
	 * Keyed by element, so adding a second view for the same element replaces the first.
	 */
	private HashMap<Element, BoxView> controls = new HashMap<Element, BoxView>( 3 );

	/**
	 * Created on the first named radio button; keys are lower-cased NAME values, so "Color" and
	 * "color" share one group.
	 */
	private HashMap<String, ButtonGroup> radios;

	private final Element formElement;

	/**
	 * The submit control that is not a reset and has the lowest start offset; Enter in a field
	 * submits as if this control had been pressed.
	 */
	private ControlView defaultSubmit = null;

	/**
	 * Document property that receives the encoded body before setPage when the method is POST.
	 */
	private static final String POST_DATA_PROPERTY = "javax.swing.JEditorPane.postdata";

	public Form( Element form ){
		formElement = form;
		if( form != null ) {
			if( form.getAttributes().isDefined( HTML.Attribute.METHOD )
				&& "post"
					.equalsIgnoreCase( form.getAttributes().getAttribute( HTML.Attribute.METHOD ).toString() ) ) {
				methodPOST = true;
			}
			target = form.getAttributes().getAttribute( HTML.Attribute.ACTION );
		}
	}

	public void addControl( BoxView view ){
		controls.put( view.getElement(), view );
		if( view instanceof ControlView ) {
			ControlView cview = (ControlView)view;
			JComponent comp = cview.getControl();
			// type 3 is a radio button
			if( cview.getType() == 3 ) {
				addRadioButton( comp, view.getElement() );
			}
			if( comp != null ) {
				// Buttons submit on click; other components get keyTyped, so Enter submits, but a
				// JTextArea is skipped so Enter there does not submit.
				if( comp instanceof JButton ) {
					((AbstractButton)comp).addActionListener( this );
				} else {
					if( !(comp instanceof JTextArea) ) {
						comp.addKeyListener( this );
					}
				}
			}

			// Only a submit control can change the default, so only then is it recomputed.
			if( cview.isSubmit() && !cview.isReset() ) {
				updateDefaultControl();
			}
		}
	}

	public void removeControl( BoxView view ){
		if( view == null || controls == null ) {
			return;
		}

		controls.remove( view.getElement() );
		if( view instanceof ControlView ) {
			ControlView cview = (ControlView)view;
			JComponent comp = cview.getControl();
			// The owning group is not tracked, so the button is removed from every radio group.
			if( comp != null && comp instanceof AbstractButton ) {
				if( radios != null ) {
					for( ButtonGroup group : radios.values() ) {
						group.remove( (AbstractButton)comp );
					}
				}
			}

			if( cview.isSubmit() && !cview.isReset() ) {
				updateDefaultControl();
			}
		}
	}

	private void updateDefaultControl(){
		defaultSubmit = null;
		for( BoxView cv : controls.values() ) {
			if( cv instanceof ControlView ) {
				if( ((ControlView)cv).isSubmit() && !((ControlView)cv).isReset() ) {
					// A linear scan: with submits at offsets 40 and 12, the one at 12 wins; on
					// equal offsets the first one met is kept.
					if( defaultSubmit == null || cv.getStartOffset() < defaultSubmit.getStartOffset() ) {
						defaultSubmit = (ControlView)cv;
					}
				}
			}
		}
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isEmpty(){
		if( controls != null && controls.size() > 0 ) {
			return false;
		}
		return true;
	}

	private void addRadioButton( JComponent comp, Element ele ){
		if( !(comp instanceof JRadioButton) ) {
			return;
		}
		if( !ele.getAttributes().isDefined( HTML.Attribute.NAME ) ) {
			return;
		}
		String name = ele.getAttributes().getAttribute( HTML.Attribute.NAME ).toString().toLowerCase();
		if( radios == null ) {
			radios = new HashMap<String, ButtonGroup>();
		}
		ButtonGroup group = radios.get( name );
		// The first button of a new group is selected so the group starts with a selection; a
		// later CHECKED button takes it over, since a ButtonGroup allows only one selected button.
		if( group == null ) {
			group = new ButtonGroup();
			((JRadioButton)comp).setSelected( true );
			radios.put( name, group );
		}
		group.add( (JRadioButton)comp );
		if( ele.getAttributes().isDefined( HTML.Attribute.CHECKED ) ) {
			((JRadioButton)comp).setSelected( true );
		}
	}

	@Override
	public void actionPerformed( ActionEvent e ){
		if( e.getSource() != null && e.getSource() instanceof JComponent ) {
			JComponent source = (JComponent)e.getSource();
			ControlView view = getViewForControl( source );
			JEditorPane parent = getEditor( view, source );
			// Only submit-type controls act here; a reset control goes to resetForm instead.
			if( view.isSubmit() ) {
				if( view.isReset() ) {
					resetForm( view );
				} else {
					submitForm( view, parent );
				}
			}
		}
	}

	private void submitForm( ControlView triggered, JEditorPane parent ){
		if( parent == null ) {
			if( Logger.doesLog( 1 ) ) {
				Logger.error( "Could no submit " + formElement + " because no parent editor could be found" );
			}
			return;
		}
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Object> values = new ArrayList<Object>();
		// Names already sent; together with the sort, the first successful control with a given
		// name wins, so two fields named q at offsets 5 and 30 send only the one at 5.
		TreeSet<String> name = new TreeSet<String>();
		ArrayList<BoxView> viewList = new ArrayList<BoxView>( controls.size() );
		viewList.addAll( controls.values() );
		// Sorting by start offset puts the parameters in document order rather than HashMap order.
		Collections.sort( viewList, VIEW_SORTER );
		for( BoxView vv : viewList ) {
			if( vv instanceof ControlView ) {
				ControlView cv = (ControlView)vv;
				Object attr = cv.getValue();
				String attrName = cv.getName();
				if( cv.isSuccessful( triggered ) ) {
					if( !name.contains( attrName ) ) {
						name.add( attrName );
						keys.add( attrName );
						values.add( attr );
					}
				}
			}
		}
		String data = createData( keys, values );
		// For POST the body goes to the document property and the URL gets no query string.
		if( data != null && methodPOST ) {
			getDocument().putProperty( POST_DATA_PROPERTY, data );
			data = null;
		}
		if( data != null ) {
			data = "?" + data;
		} else {
			data = "";
		}
		Object action;
		// With target "find.html" and data "q=a" this builds "find.html?q=a"; with no target or
		// "_self" only "?q=a" is resolved against the document base.
		if( target != null && !"_self".equals( target.toString() ) ) {
			if( target instanceof UrlValue ) {
				action = ((UrlValue)target).getUrl() + data;
			} else {
				action = target.toString() + data;
			}
		} else {
			action = data;
		}

		try {
			parent.setPage( new URL( getDocument().getBase(), action.toString() ) );
		} catch( IOException e ) {
			if( Logger.doesLog( 1 ) ) {
				Logger.error( e );
			}
		}
	}

	/**
	 * Prefers the ancestor chain of the view's container and falls back to the chain of the event
	 * source; null if neither reaches a JEditorPane.
	 */
	private JEditorPane getEditor( ControlView view, JComponent source ){
		if( view == null && source == null ) {
			return null;
		}
		Container parent;
		if( view != null ) {
			parent = view.getContainer();
			while( parent != null && !(parent instanceof JEditorPane) ) {
				parent = parent.getParent();
			}
			if( parent != null ) {
				return (JEditorPane)parent;
			}
		}
		if( source != null ) {
			parent = source;
			while( parent != null && !(parent instanceof JEditorPane) ) {
				parent = parent.getParent();
			}
			if( parent != null ) {
				return (JEditorPane)parent;
			}
		}
		return null;
	}

	private InetHtmlDocument getDocument(){
		return (InetHtmlDocument)formElement.getDocument();
	}

	/**
	 * keys and values are parallel lists. An array value expands into repeated pairs, and a null
	 * value writes the key alone: keys [a, b] with values ["1 2", null] give "a=1+2&b". Returns
	 * null when there are no values.
	 */
	private String createData( ArrayList<String> keys, ArrayList<Object> values ){
		StringBuilder data = new StringBuilder();
		if( values != null && values.size() > 0 ) {
			for( int i = 0; i < keys.size(); i++ ) {
				if( data.length() > 0 ) {
					data.append( '&' );
				}
				String key = keys.get( i );
				Object val = values.get( i );
				if( val != null && val instanceof Object[] ) {
					data.append( buildMultiValueString( key, (Object[])val ) );
				} else {
					try {
						data.append( URLEncoder.encode( key, "UTF-8" ) );
					} catch( UnsupportedEncodingException ex ) {
						data.append( key );
					}
					if( val != null ) {
						data.append( "=" );
						try {
							data.append( URLEncoder.encode( val.toString(), "UTF-8" ) );
						} catch( UnsupportedEncodingException ex ) {
							data.append( val );
						}
					}
				}
			}
			return data.toString();
		}
		return null;
	}

	/**
	 * Key "c" with values {"x", "y"} yields "c=x&c=y"; if encoding fails, the raw text is used.
	 */
	private String buildMultiValueString( String key, Object[] values ){
		StringBuilder result = new StringBuilder();

		try {
			key = URLEncoder.encode( key, "UTF-8" );
		} catch( UnsupportedEncodingException ex ) {
			if( Logger.doesLog( 1 ) ) {
				Logger.error( "Could not encode the URL parameter key '" + key + "'" );
			}
		}

		for( Object value : values ) {
			if( result.length() > 0 ) {
				result.append( '&' );
			}

			String val_find = value.toString();
			try {
				val_find = URLEncoder.encode( val_find, "UTF-8" );
			} catch( UnsupportedEncodingException ex ) {
				if( Logger.doesLog( 1 ) ) {
					Logger.error( "Could not encode the URL parameter value '" + val_find + "'" );
				}
			}

			result.append( key ).append( '=' ).append( val_find );
		}

		return result.toString();
	}

	private void resetForm( ControlView view ){

	}

	private ControlView getViewForControl( JComponent control ){
		if( control == null ) {
			return null;
		}
		for( BoxView view : controls.values() ) {
			if( view != null && view instanceof ControlView ) {
				if( ((ControlView)view).getControl() == control ) {
					return (ControlView)view;
				}
			}
		}
		return null;
	}

	@Override
	public void keyPressed( KeyEvent e ){
		// nothing to do
	}

	@Override
	public void keyReleased( KeyEvent e ){
		// nothing to do
	}

	/**
	 * Enter in any listened component submits with the default submit control as the trigger,
	 * whichever field had focus.
	 */
	@Override
	public void keyTyped( KeyEvent e ){
		if( e.getKeyChar() == '\n' ) {
			if( e.getSource() != null && e.getSource() instanceof JComponent ) {
				JComponent comp = (JComponent)e.getSource();
				JEditorPane editor = getEditor( getViewForControl( comp ), comp );
				submitForm( defaultSubmit, editor );
			}
		}
	}

	private static final ViewSorter VIEW_SORTER = new ViewSorter();

	/**
	 * Orders views by start offset, with nulls placed first.
	 */
	private static class ViewSorter implements Comparator<BoxView> {
		@Override
		public int compare( BoxView view1, BoxView view2 ){
			if( view1 == null && view2 == null ) {
				return 0;
			}
			if( view1 == null ) {
				return -1;
			}
			if( view2 == null ) {
				return 1;
			}
			return view1.getStartOffset() - view2.getStartOffset();
		}
	}
}
