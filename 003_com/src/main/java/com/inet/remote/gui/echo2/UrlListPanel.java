package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.CategorySelectPane;

import echopointng.LabelEx;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.ListBox;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.DefaultListModel;

/**
 * A list component with an TextField and add and delete buttons to collect URLs.
 */
public class UrlListPanel extends Grid
{

	/** The version id to support serializing */
	private static final long serialVersionUID = 1L;

	// the delimeter to store the content of this list
	private static final String URL_DELIMETER = ";";

	private final MessageBundle messages;

	// the add and the delete button, the url field and the list box itself
	private Button addButton, deleteButton;

	private ListBox urlList;

	private TextField urlField;

	// the content of the list component
	private DefaultListModel urlModel;

	/**
	 * Constructs a component for manipulating a list. All changes done to the list model directly, change the list box
	 * too.
	 * 
	 * @param messages messages
	 */
	public UrlListPanel( MessageBundle messages )
	{
		this.messages = messages;

		setWidth( new Extent( 100, Extent.PERCENT ) );
		setInsets( new Insets( 0, 5 ) );

		// The label column takes 5 percent and the field 95 percent; the button row and the list
		// both span the two columns through the shared layout data.
		setColumnWidth( 0, new Extent( 5, Extent.PERCENT ) );
		setColumnWidth( 1, new Extent( 95, Extent.PERCENT ) );

		add( new LabelEx( messages.getMsg( "Permission.Url" ) ) );//$NON-NLS-1$
		urlField = new TextField();
		urlField.setWidth( new Extent( 100, Extent.PERCENT ) );
		add( urlField );
		GridLayoutData gridLayoutData = new GridLayoutData();
		gridLayoutData.setColumnSpan( 2 );
		Row row = new Row();
		row.setLayoutData( gridLayoutData );
		add( row );

		addButton = new Button( CategorySelectPane.createIconReference( "pattern_add_16.gif" ) );//$NON-NLS-1$
		addButton.setDisabledIcon( CategorySelectPane
				.createIconReference( "pattern_add_16_disabled.gif" ) );//$NON-NLS-1$
		row.add( addButton );

		deleteButton = new Button( CategorySelectPane.createIconReference( "delete_16.gif" ) );//$NON-NLS-1$
		deleteButton.setDisabledIcon( CategorySelectPane.createIconReference( "delete_16_disabled.gif" ) );//$NON-NLS-1$
		row.add( deleteButton );
		urlModel = new DefaultListModel();
		urlList = new ListBox( urlModel );
		urlList.setSelectionMode( ListBox.MULTIPLE_SELECTION );
		urlList.setLayoutData( gridLayoutData );
		add( urlList );

		registerListeners();
		updateButtons();
	}

	/**
	 * Sets the list model to the URLs in the string delimited with ";".
	 * 
	 * @param str list entries
	 */
	public void setValue( String str )
	{
		if( str != null )
		{
			// The split is on ";" only; entries that do not parse as URLs are dropped without
			// notice.
			String[] strL = str.split( URL_DELIMETER );
			for( int i = 0; i < strL.length; i++ )
			{
				try
				{
					if( strL[i].trim().length() != 0 )
						urlModel.add( new URL( strL[i] ) );
				}
				catch( MalformedURLException e )
				{
					// entries that are no valid URLs are skipped
				}
			}
		}
	}

	/**
	 * Returns the url objects delimited with ";".
	 * 
	 * @return list entries
	 */
	public String getValue()
	{
		// An empty model gives an empty string, and entries are joined with ";" so setValue can
		// read them back.
		String str = new String();
		for( int i = 0; i < urlModel.size(); i++ )
		{
			if( i > 0 )
				str += UrlListPanel.URL_DELIMETER;
			str += urlModel.get( i );
		}
		return str;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		updateButtons();
	}

	/**
	 * Adds all neccessary listeners to the components.
	 */
	private void registerListeners()
	{
		// add action listener to the add button and pressing enter in the text field
		ActionListener listener = new ActionListener() {

			private static final long serialVersionUID = 1L;

			/**
			 * {@inheritDoc}
			 */
			public void actionPerformed( ActionEvent arg0 )
			{
				// An empty field is ignored; a whitespace-only field goes on to getURL, which
				// trims it.
				if( urlField.getText().length() > 0 )
				{
					// check the url and add it
					URL url = getURL( urlField.getText() );
					if( url != null )
					{
						boolean exists = false;
						for( int i = 0; i < urlModel.size(); i++ )
						{
							// Duplicates are found with URL.equals, so an existing URL is reported
							// instead of added twice and the field keeps the text.
							if( urlModel.get( i ).equals( url ) )
								exists = true;
						}
						if( !exists )
						{
							urlModel.add( url );
							urlField.setText( "" ); //$NON-NLS-1$
						}
						else
						{
							String title = messages.getMsg( "Logging.log.level.WARN" ); //$NON-NLS-1$
							String message = messages.getMsg( "Permission.urlAllreadyExists" ); //$NON-NLS-1$

							new com.inet.remote.gui.dialogs.MessageDialog( title, message, 2 );
						}
					}
					else
					{
						String title = messages.getMsg( "Logging.log.level.WARN" ); //$NON-NLS-1$
						String message = messages.getMsg( "Permission.couldntAddUrl" ); //$NON-NLS-1$

						new com.inet.remote.gui.dialogs.MessageDialog( title, message, 2 );
					}
				}
			}
		};
		addButton.addActionListener( listener );
		urlField.addActionListener( listener );

		// add action listener to the delete button
		deleteButton.addActionListener( new ActionListener() {

			private static final long serialVersionUID = 1L;

			/**
			 * {@inheritDoc}
			 */
			public void actionPerformed( ActionEvent arg0 )
			{
				// delete all selected lines
				Object obj = null;
				Object[] objl = urlList.getSelectedValues();
				if( objl != null )
				{
					for( Object key : objl )
					{
						obj = key;
						urlModel.remove( key );
					}
				}

				// clear selection and update buttons
				urlList.getSelectionModel().clearSelection();
				updateButtons();
				// The last removed URL is put back into an empty field so it can be edited and
				// re-added.
				if( obj != null && urlField.getText().trim().length() == 0 )
					urlField.setText( obj + "" ); //$NON-NLS-1$
			}
		} );

		// add an action listener to the list
		urlList.addActionListener( new ActionListener() {

			private static final long serialVersionUID = 1L;

			/**
			 * {@inheritDoc}
			 */
			public void actionPerformed( ActionEvent arg0 )
			{
				updateButtons();
			}
		} );
	}

	/**
	 * Updates the delete button.
	 */
	private void updateButtons()
	{
		// set availability
		deleteButton.setEnabled( !urlList.getSelectionModel().isSelectionEmpty() );
	}

	/**
	 * Gets the url and adds a '/' to it if it does not end with one. If the text is no valid URL but an existing
	 * directory, the URL of that directory is returned.
	 * 
	 * @param url the url to check
	 * @return the url, or null if it is not valid
	 */
	public static URL getURL( String url )
	{
		URL result = null;
		if( url != null && url.length() != 0 )
		{
			url = url.trim();
			if( !url.endsWith( "/" ) ) //$NON-NLS-1$
				url += "/"; //$NON-NLS-1$
			try
			{
				result = new URL( url );
			}
			catch( MalformedURLException e )
			{
				// The text with the appended "/" is tried as a local directory when it is not a
				// URL.
				File f = new File( url );
				if( f.isDirectory() )
				{
					try
					{
						result = f.toURL();
					}
					catch( MalformedURLException e1 )
					{
						// the result stays null
					}
				}
			}
			return result;
		}
		return null;
	}
}
