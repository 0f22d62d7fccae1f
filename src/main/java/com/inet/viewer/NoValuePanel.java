package com.inet.viewer;

import com.inet.viewer.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

/**
 * The NoValuePanel displays a content component and a "NoValue" toggle button.
 */
public class NoValuePanel extends JPanel implements ActionListener {
	final private JTextComponent textComponent;
	final private Component content;
	private JToggleButton noValueToggle;
	final private String noValueText;
	private String savedText;

	/**
	 * comp is the text component whose text is saved and replaced; content is the component shown
	 * in the center and may wrap comp. initComponents does not read noValueText, so assigning it
	 * afterwards is harmless.
	 */
	public NoValuePanel( JTextComponent comp, Component content ) {
		this.textComponent = comp;
		this.content = content;
		initComponents();
		noValueText = "<No Value>";
	}

	/**
	 * Initialize the components of the panel
	 */
	private void initComponents() {
		setLayout( new BorderLayout( 5, 5 ) );
		setName( "pnlContent" );
		// A name already set by the caller is kept.
		if( textComponent.getName() == null ) {
			textComponent.setName( "txtEntry" );
		}
		ImageIcon icon = ViewerUtils.getImageIcon( "icn_null.png" );
		noValueToggle = new JToggleButton( icon );
		noValueToggle.setSize( new Dimension( 24, 24 ) );
		noValueToggle.setPreferredSize( new Dimension( 24, 24 ) );
		noValueToggle.setMaximumSize( new Dimension( 24, 24 ) );
		noValueToggle.setName( "btnNoValue" );
		noValueToggle.addActionListener( this );
		noValueToggle.setToolTipText( Messages.getMsg( "novalue.tooltip" ) );
		this.add( content, BorderLayout.CENTER );
		this.add( noValueToggle, BorderLayout.EAST );
	}

	/**
	 * @return The text of the managed text component. If the NoValue toggle button is selected, null is returned.
	 */
	public String getText() {
		// Null signals "no value", which keeps it distinct from an empty string typed by the user.
		if( noValueToggle.isSelected() ) {
			return null;
		} else {
			return textComponent.getText();
		}
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		// The current text is saved before the placeholder overwrites it, so deselecting can
		// restore what the user had typed.
		if( noValueToggle.isSelected() ) {
			textComponent.setEnabled( false );
			savedText = textComponent.getText();
			textComponent.setText( noValueText );
		} else {
			textComponent.setEnabled( true );
			textComponent.setText( savedText );
			textComponent.requestFocusInWindow();
		}
	}

	/**
	 * Set the visibility of the NoValue toggle button.
	 * 
	 * @param visible flag indicating if the button is visible.
	 */
	public void setNoValueVisible( boolean visible ) {
		if( visible ) {
			// The isAncestorOf checks make repeated calls with the same flag do nothing, so the
			// button is never added twice or removed when absent.
			if( !isAncestorOf( this.noValueToggle ) ) {
				this.add( noValueToggle, BorderLayout.EAST );
				this.invalidate();
				this.revalidate();
			}
		} else {
			if( isAncestorOf( this.noValueToggle ) ) {
				// The saved text replaces the placeholder, and the field is re-enabled, because
				// without the button the user could not leave the NoValue state.
				if( noValueToggle.isSelected() ) {
					noValueToggle.setSelected( false );
					textComponent.setText( savedText );
				}
				this.remove( noValueToggle );
				this.invalidate();
				this.revalidate();
				textComponent.setEnabled( true );
			}
		}
	}

	/**
	 * Set the NoValue toggle button selected or deselected.
	 * 
	 * @param state the state to set the toggle button.
	 */
	public void setNoValueSelected( boolean state ) {
		// doClick runs actionPerformed, so the text component follows the toggle. Clicking only on
		// a mismatch matters because each click flips the state.
		if( noValueToggle.isSelected() != state ) {
			noValueToggle.doClick();
		}
	}
}
