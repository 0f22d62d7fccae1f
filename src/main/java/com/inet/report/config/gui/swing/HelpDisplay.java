package com.inet.report.config.gui.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.config.i18n.Localizer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;

/**
 *
 * A class for creating simple HTML based help viewers.
 * 
 */
public class HelpDisplay extends JDialog implements PropertyChangeListener {

	/**
	 * The page is read-only. Its "page" property drives the dialog title, see propertyChange.
	 */
	private JEditorPane helpPane = new JEditorPane();
	
	private JButton closeButton = new JButton( Localizer.translate( "global.close" ) );
	
	/**
	 *
	 * Create a new help display.
	 * 
	 */
	public HelpDisplay( JFrame owner ){
		super( owner );
		// Modal, so showing this dialog blocks the caller until the help dialog is closed.
		setModal( true );
		buildLayout();
	}
	
	/**
	 *
	 * Create a new help display.
	 * 
	 */
	public HelpDisplay( JDialog owner ){
		super( owner );
		setModal( true );
		buildLayout();
	}
	
	/**
	 *
	 * Display the help display for the given help page. The page should be
	 * a HTML file located in the same package as the HelpDisplay class. Optional
	 * the Locale can be inserted into the file name. It will be searched for
	 * specific locale as well as for language specific files. The lookup order
	 * is the following: filename_language_COUNTRY.html, filename_language.html,
	 * filename.html.
	 * 
	 */
	public static void showHelp( Window parent, String page ){
		
		// The parent must be a JFrame or a JDialog; these are the only owner types this class has
		// constructors for.
		HelpDisplay dlg = null;
		if( parent instanceof JFrame ){
			dlg = new HelpDisplay( (JFrame) parent );
		}
		if( parent instanceof JDialog ){
			dlg = new HelpDisplay( (JDialog) parent );
		}
		
		// find file by locale
		Locale locale = Locale.getDefault();
		Class callingClass = dlg.getClass();
		// Resources resolve relative to this class's package. Example: page "intro" under locale
		// de_DE tries intro_de_DE.html, then intro_de.html, then intro.html. With an empty country
		// the first name becomes intro_de_.html.
		URL helpURL = callingClass.getResource( page + "_" + locale.getLanguage() + "_" + locale.getCountry()  + ".html" );
		if( helpURL == null ){
			helpURL = callingClass.getResource( page + "_" + locale.getLanguage()  + ".html");
		}			
		if( helpURL == null ){
			helpURL = callingClass.getResource( page + ".html" );
		}			
	
		// check url
		if( helpURL == null ){
			// No variant exists. Report it with the page name as the message title and release the
			// dialog, which was never shown.
			JOptionPane.showMessageDialog( parent, Localizer.translate( "help.error.loading" ), page, JOptionPane.ERROR_MESSAGE  );
			dlg.dispose();
		} else {
			// Returns only after the modal dialog is closed, or at once if the page fails to load.
			dlg.loadPage( helpURL );
		}
	}
	
	private void buildLayout(){

		// create and init components
	   helpPane.setEditable( false );

	   // add everything
	   getContentPane().add( new JScrollPane( helpPane ), BorderLayout.CENTER );

	   JPanel southPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
		ActionListener bl = new ActionListener (){
		  public void actionPerformed( ActionEvent e ){
        	dispose();
			}
		};
		closeButton.addActionListener( bl );
		southPanel.add( closeButton );
		getContentPane().add( southPanel, BorderLayout.SOUTH );
		
		// The close button, Escape and the window close all dispose, so every way out releases the
		// dialog.
		setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		
		helpPane.setPreferredSize( new Dimension( 600, 500) );
		
		LaF.center( this );
		// The title comes from the document's title property, so it is set only once the "page"
		// property changes, i.e. after setPage has loaded the page.
		helpPane.addPropertyChangeListener("page", this );
		
		// add esc handling
		final KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		((JComponent)getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) .put(keyStroke, "escape");
		((JComponent)getContentPane()).getActionMap().put("escape", new AbstractAction() {
		      public void actionPerformed(ActionEvent e) {
		    	  	dispose();
		      }
		});
	}

	/**
	 * Shows the dialog only after the page loaded. On failure the error is shown against the owner
	 * and the dialog is disposed unshown.
	 */
	private void loadPage( URL url ){
		try {
			helpPane.setPage( url );
		} catch( IOException ioex ){
			// dialog was not shown yet, thus show an error
			ioex.printStackTrace();
			JOptionPane.showMessageDialog( getOwner(), ioex.getMessage(), String.valueOf( url ), JOptionPane.ERROR_MESSAGE  );
			dispose();
			return;
		}
		
		// all went well, show the help dialog
		setVisible( true );
	}

	public void propertyChange( PropertyChangeEvent ev ){
		if( "page".equals( ev.getPropertyName() ) ){
			Object title = ((AbstractDocument)helpPane.getDocument()).getProperty("title");
			setTitle( Localizer.translate( "global.help" ) + ": " + title );
		}
	}
	
}
