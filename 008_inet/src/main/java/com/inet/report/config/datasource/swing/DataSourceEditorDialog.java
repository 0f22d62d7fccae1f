package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Modal dialog that returns the configuration chosen in a DataSourceEditor, or null when
 * cancelled.
 */
public class DataSourceEditorDialog extends JDialog implements ActionListener
{

	private JButton okButton;
	private JButton cancelButton;
	private DataSourceEditor editor;
	private DataSourceConfiguration configuration;
	private String titleSuffix;

	private DataSourceEditorDialog( Frame owner, DataSourceConfiguration configuration, String titleSuffix )
	{
		super( owner, true );
		this.configuration = configuration;
		this.titleSuffix = titleSuffix;
		buildLayout();
	}

	public static DataSourceConfiguration showDialog( 
			Frame owner, DataSourceConfiguration configuration, String titleSuffix ) 
	{
		DataSourceEditorDialog dialog = new DataSourceEditorDialog( owner, configuration, titleSuffix );
		dialog.setVisible( true );
		// setVisible blocks because the dialog is modal, so this reads the field after the user
		// has closed the dialog.
		return dialog.configuration;
	}

	/**
	 * Creates all component instances of this dialog and arranges them into a
	 * new layout. Layout is controlled by a simple BorderLayout.<br>
	 * The dialog is disposed after ok or cancel is clicked.
	 */
	private void buildLayout() {
		Container contentPane = getContentPane();
		contentPane.setLayout( new BorderLayout() );

		String title = Resources.getMsg( "dscd.title" );
		if( titleSuffix != null )
		{
			// The suffix is appended directly, with no separator.
			title += titleSuffix;
		}
		setTitle( title );

		JPanel basePanel = new JPanel( new BorderLayout() );

		Icon bluePrint = Resources.getIcon( "defaultDriver.png" );
		basePanel.add( LaF.createNorthPanel( Resources.getMsg( "dscd.subtitle" ), 
				Resources.getMsg( "dscd.description" ), bluePrint ), BorderLayout.NORTH );

		// get widget providing the datasource configuration
		editor = new DataSourceEditor( true );
		if( configuration != null )
		{
			// With no configuration the editor opens with nothing preselected.
			editor.selectConfiguration( configuration );
		}
		editor.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
		basePanel.add( editor, BorderLayout.CENTER );

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(LaF.getBorder(1));
		buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );

		// On Mac, or when the look and feel asks for it, cancel comes before OK.
		boolean lastButtonFirst = System.getProperty( "os.name", "" ).toLowerCase().startsWith( "mac" ) ||
			UIManager.getBoolean( "OptionPane.isYesLast" );

		okButton = new JButton( Resources.getMsg( "ok" ) );
		okButton.setName( "config.datasource.ok" );
		cancelButton = new JButton( Resources.getMsg( "cancel" ) );

		if( lastButtonFirst )
		{
			buttonPanel.add( cancelButton );
			buttonPanel.add( okButton );
		}
		else
		{
			buttonPanel.add( okButton );
			buttonPanel.add( cancelButton );
		}
		basePanel.add( buttonPanel, BorderLayout.SOUTH );

		contentPane.add( basePanel, BorderLayout.CENTER );

		okButton.addActionListener( this );
		cancelButton.addActionListener( this );
		// An editor action, such as choosing an entry, is handled the same way as OK.
		editor.addActionListener( this );

		// Escape key closes the dialog
		KeyStroke escape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		InputMap inputMap = basePanel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
		inputMap.put( escape, "escape" );
		ActionMap actionMap = basePanel.getActionMap();
		actionMap.put( "escape", new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				// Escape clears the result, the same as cancel.
				configuration = null;
				DataSourceEditorDialog.this.dispose();
			}

		} );

		getRootPane().setDefaultButton( okButton );

		// Closing the window leaves whatever configuration was passed in, unlike cancel or Escape,
		// which return null.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		LaF.center(this);
	}

	/**
	 * Reacts on all button pushes as well as changes in the datasource editor.<br>
	 * For OK button pushes or changes in the editor it checks if the password is 
	 * stored to the properties file and shows up a password dialog if not. <br>
	 * For cancel button pushes the {@link #configuration configuration} is reseted.<br>
	 * In both cases the dialog is disposed afterwards.
	 */
	public void actionPerformed( ActionEvent e )
	{
		Object source = e.getSource();
		if( (source == okButton || source == editor) ) 
		{
			// read password when needed
			DataSourceConfiguration config = editor.getSelectedConfiguration();
			if( config != null )
			{
				String pwd = config.getPassword();
				// A password is asked for only when none is set and it is not saved.
				if( (pwd == null || pwd.equals( "" )) && !config.isSavePassword() )
				{
					pwd = PasswordDialog.execute( Resources.getWindow( DataSourceEditorDialog.this ), 
							config.getConfigurationName() );
					if( pwd == null )
					{
						// Cancelling the password prompt returns null and closes the dialog, the
						// same as cancel.
						config = null; // cancel ok action
					}
					else
					{
						config.setPassword( pwd );
					}
				}
			}
			configuration = config;
			dispose();
		}
		else if( source == cancelButton )
		{
			configuration = null;
			dispose();
		}
	}
}
