package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.CategorySelectPane;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.ListBox;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.DefaultListCellRenderer;
import nextapp.echo2.app.list.DefaultListModel;

/**
 * A simple list component with import, paste and delete buttons.
 */
public class LicenseListPanel extends Grid {
	/** The version id to support serializing */
	private static final long serialVersionUID = 1L;

	final MessageBundle messages;

	// buttons for adding and deleting list elements
	private Button importButton, pasteButton, deleteButton;

	// the list component
	private ListBox listBox;

	// the content of the list component
	DefaultListModel listModel;

	private final CategorySelectPane configManager;

	/**
	 * Constructs a component for manipulating a list. All changes done to the list model directly, change the list box
	 * too.
	 * 
	 * @param configManager manager
	 * @param messages messages
	 */
	public LicenseListPanel( CategorySelectPane configManager, MessageBundle messages )
	{
		this.configManager = configManager;
		this.messages = messages;

		setWidth( new Extent( 100, Extent.PERCENT ) );
		setInsets( new Insets( 0, 0 ) );

		// The list column takes 95 percent and the button column 5 percent of the full width set
		// above.
		setColumnWidth( 0, new Extent( 95, Extent.PERCENT ) );
		setColumnWidth( 1, new Extent( 5, Extent.PERCENT ) );

		GridLayoutData gridLayoutData = new GridLayoutData();
		// The list spans three rows so that the three buttons stack in the second column beside
		// it.
		gridLayoutData.setRowSpan( 3 );

		// create list model and box
		listModel = new DefaultListModel();
		listBox = new ListBox( listModel );
		listBox.setSelectionMode( ListBox.MULTIPLE_SELECTION );
		listBox.setLayoutData( gridLayoutData );
		listBox.setHeight( new Extent( 100, Extent.PERCENT ) );

		listBox.setCellRenderer( new DefaultListCellRenderer() {
			@Override
			public Object getListCellRendererComponent( Component list, Object value, int index )
			{
				Object obj = super.getListCellRendererComponent( list, value, index );
				if( obj instanceof String )
				{
					String s = (String)obj;
					// Entries longer than 60 characters show their first 56 plus " ...", so a
					// shown entry is at most 60 characters; the model keeps the full text.
					if( s.length() > 60 )
					{
						obj = s.substring( 0, 56 ) + " ...";
					}
				}

				return obj;
			}
		} );

		add( listBox );

		// add the buttons
		importButton = new Button( CategorySelectPane.createIconReference( "openFile.gif" ) );
		importButton.setToolTipText( messages.getMsg( "license.import.title" ) );
		add( importButton );

		pasteButton = new Button( CategorySelectPane.createIconReference( "pattern_add_16.gif" ) );
		pasteButton.setToolTipText( messages.getMsg( "license.paste.title" ) );
		pasteButton.setDisabledIcon( CategorySelectPane.createIconReference( "pattern_add_16_disabled.gif" ) );
		add( pasteButton );

		deleteButton = new Button( CategorySelectPane.createIconReference( "delete_16.gif" ) );
		deleteButton.setDisabledIcon( CategorySelectPane.createIconReference( "delete_16_disabled.gif" ) );
		deleteButton.setToolTipText( messages.getMsg( "license.delete.title" ) );
		add( deleteButton );

		registerListeners();
		updateButtons();
	}

	/**
	 * Sets the list model to the string slected with delimiters ",".
	 * 
	 * @param str list entries
	 */
	public void setValue( String str )
	{
		if( str != null )
		{
			// Blank entries are skipped, but kept entries are not trimmed, so " a, b" adds " b"
			// with its leading space. Entries are appended to the existing model, not replacing
			// it.
			String[] strL = str.split( "," );
			for( int i = 0; i < strL.length; i++ )
			{
				if( strL[i].trim().length() != 0 )
					listModel.add( strL[i] );
			}
		}
	}

	/**
	 * Returns all list entries delimited with ", ".
	 * 
	 * @return list entries
	 */
	public String getValue()
	{
		// An empty model gives an empty string; entries are joined with ", ", which setValue
		// splits on "," only, so a round trip keeps the leading spaces.
		String str = new String();
		for( int i = 0; i < listModel.size(); i++ )
		{
			if( i > 0 )
				str += ", ";
			str += listModel.get( i );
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
		// The delete button state must be recomputed after the superclass call, since it depends
		// on the current selection.
		updateButtons();
	}

	/**
	 * Adds all neccessary listeners to the components.
	 */
	private void registerListeners()
	{
		// add an action listener to the list
		listBox.addActionListener( new ActionListener() {

			private static final long serialVersionUID = 1L;

			/**
			 * {@inheritDoc}
			 */
			public void actionPerformed( ActionEvent arg0 )
			{
				updateButtons();
			}
		} );

		// add an action listener to the delete button
		deleteButton.addActionListener( new ActionListener() {

			private static final long serialVersionUID = 1L;

			/**
			 * {@inheritDoc}
			 */
			public void actionPerformed( ActionEvent arg0 )
			{
				// delete all selected lines
				Object[] objl = listBox.getSelectedValues();
				// Selected values are removed by value, so equal duplicates elsewhere in the list
				// may be removed instead of the selected row.
				if( objl != null )
				{
					for( Object obj : objl )
						listModel.remove( obj );
				}

				// clear selection and update buttons
				listBox.getSelectionModel().clearSelection();
				updateButtons();
				// The validator is optional; it is only run when the config manager has one.
				if( configManager.getValidator() != null )
					configManager.getValidator().validate();
			}
		} );

		// add an action listener the paste button
		pasteButton.addActionListener( new PasteButtonListener( this ) );

		importButton.addActionListener( new ImportButtonListener( this ) );
	}

	/**
	 * Updates the delete button.
	 */
	private void updateButtons()
	{
		// set availability
		deleteButton.setEnabled( !listBox.getSelectionModel().isSelectionEmpty() );
	}

	/**
	 * Joins all trimmed lines of the text that are neither empty nor start with "#" into one entry and adds it.
	 * 
	 * @param str the text to add
	 */
	public void addLines( String str )
	{
		// Null or blank text adds nothing and skips validation.
		if( str != null && str.trim().length() > 0 )
		{
			String[] sl = str.split( "\n" );
			StringBuffer sb = new StringBuffer();
			for( String key : sl )
			{
				// Comment lines starting with "#" and blank lines are dropped; the rest are
				// concatenated without separator, so a multi-line key becomes one entry.
				if( key.trim().startsWith( "#" ) || key.trim().length() <= 0 )
					continue;
				sb.append( key.trim() );
			}
			// Validation still runs when every line was a comment and nothing was added.
			if( sb.length() > 0 )
				listModel.add( sb.toString() );

			if( configManager.getValidator() != null )
				configManager.getValidator().validate();
		}
	}
}
