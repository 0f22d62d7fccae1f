/*
 * Provides a toolbar whose two toggle buttons switch the chooser between view 0 and view 1. It
 * also holds the refresh and connect actions, a tag action for one dialog type, and a properties
 * toggle whose state is kept in user preferences. Clicking the properties toggle fires
 * "showproperties" or "hideproperties" on this toolbar. The toolbar also listens to its own
 * property changes and sets that toggle on "presspropertybutton" or "unpresspropertybutton".
 * selectDefaultView must be called after construction to set the tooltips and activate view 0.
 */
package com.inet.report.filechooser.toolbar;

import com.inet.lib.util.PreferencesUtils;
import com.inet.report.filechooser.FileChooserPanel;
import com.inet.report.filechooser.UnifiedFileChooser;
import com.inet.report.filechooser.actions.ActionRegistry;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

/**
 * ToolBar which contains different Buttons to change views in case if more the
 * one exist
 */
public class ViewToolBar extends FileChooserToolBar implements PropertyChangeListener
{

	private static final String prefPath = PreferencesUtils.getRelativePrefPath( UnifiedFileChooser.class );

	/**
	 * When the preference node is not user-readable, this is null. The expanded state is then read
	 * from the button itself and never stored.
	 */
	private static final Preferences prefs = PreferencesUtils.isUserReadable( prefPath ) ? PreferencesUtils.userRoot().node( prefPath ) : null;

	private static final boolean prefsWritable = PreferencesUtils.isUserWriteable( prefPath );

	private JToggleButton detailsButton;

	private JToggleButton previewButton;

	private JToggleButton propertiesButton;

	public ViewToolBar( FileSelection selection, ActionRegistry actions, FileChooserPanel chooser )
	{
		super( selection, actions, chooser );
		// The toolbar registers as a listener of its own property events, which propertyChange
		// handles.
		addPropertyChangeListener( this );
		setBorder( null );
	}

	@Override
	protected void buildComponents()
	{
		detailsButton = new JToggleButton( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/view_details_16.gif" ) ) );
		detailsButton.putClientProperty( "JButton.buttonType", "segmented" );
		detailsButton.putClientProperty( "JButton.segmentPosition", "first" );
		// The two view buttons are not in a ButtonGroup, so each one selects itself and deselects
		// the other. Clicking the view that is already active changes nothing more. Otherwise the
		// view is switched and the current folder is shown again in it.
		detailsButton.addActionListener( new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				detailsButton.setSelected( true );
				previewButton.setSelected( false );
				if( getChooser().getView( 0 ).equals( getChooser().getActiveView() ) )
				{
					return;
				}
				getChooser().setActiveView( getChooser().getView( 0 ) );
				getChooser().showFolder( getSelectionModel().getFolder() );
			}
		} );
		add( detailsButton );
		previewButton = new JToggleButton( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/view_preview_16.gif" ) ) );
		previewButton.putClientProperty( "JButton.buttonType", "segmented" );
		previewButton.putClientProperty( "JButton.segmentPosition", "last" );

		previewButton.addActionListener( new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				previewButton.setSelected( true );
				detailsButton.setSelected( false );
				if( getChooser().getView( 1 ).equals( getChooser().getActiveView() ) )
				{
					return;
				}
				getChooser().setActiveView( getChooser().getView( 1 ) );
				getChooser().showFolder( getSelectionModel().getFolder() );
			}
		} );

		add( previewButton );

		addComponent( Box.createHorizontalStrut( 20 ) );

		add( getToolBarActions().getRefreshAction() );
		add( getToolBarActions().getConnectAction() );
		addComponent( Box.createHorizontalStrut( 20 ) );
		// The tag action is only added when the dialog type is 0.
		if( getChooser().getDialogType() == 0 )
		{
			add( getToolBarActions().getTagAction() );
		}
		addComponent( Box.createHorizontalGlue() );
		// The override keeps the text, the three icons and the stored preference in step with
		// every selection change. This includes programmatic changes from propertyChange and the
		// initial call below.
		propertiesButton = new JToggleButton( Msg.getMsg( "properties.hidedetails" ), AsyncUiUtils.ICON_DETAILS_OPEN )
		{
			@Override
			public void setSelected( boolean b )
			{
				super.setSelected( b );
				// The text is read after super.setSelected, so it reflects the new state.
				propertiesButton.setText( propertiesButton.isSelected() ? Msg.getMsg( "properties.hidedetails" ) : Msg.getMsg( "properties.showdetails" ) );
				if( b )
				{
					propertiesButton.setSelectedIcon( AsyncUiUtils.ICON_DETAILS_OPEN );
					propertiesButton.setIcon( AsyncUiUtils.ICON_DETAILS_OPEN );
					propertiesButton.setRolloverIcon( AsyncUiUtils.ICON_DETAILS_OPEN );
				}
				else
				{
					propertiesButton.setIcon( AsyncUiUtils.ICON_DETAILS_CLOSE );
					propertiesButton.setSelectedIcon( AsyncUiUtils.ICON_DETAILS_CLOSE );
					propertiesButton.setRolloverIcon( AsyncUiUtils.ICON_DETAILS_CLOSE );
				}
				if( prefs != null && prefsWritable )
				{
					prefs.putBoolean( "propertiesExpanded", propertiesButton.isSelected() );
					try
					{
						// Flushing writes the value at once. A failure of the backing store is
						// ignored, and the button still shows the new state.
						prefs.flush();
					}
					catch( BackingStoreException e )
					{
					}
				}
			}
		};

		// This first call also writes the value back to the preferences when they are writable.
		// With no stored value, the button starts expanded.
		propertiesButton.setSelected( isPropertiesExpanded() );
		propertiesButton.putClientProperty( "JButton.buttonType", "segmented" );
		propertiesButton.putClientProperty( "JButton.segmentPosition", "only" );
		propertiesButton.setToolTipText( Msg.getMsg( "properties.reportdetails" ) );

		propertiesButton.addActionListener( new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				// The old and new values differ, so the event is always delivered. The property
				// name alone tells listeners whether the details should be shown.
				ViewToolBar.this.firePropertyChange( propertiesButton.isSelected() ? "showproperties" : "hideproperties", false, true );
			}
		} );

		add( propertiesButton );

	}

	@Override
	protected JButton createActionComponent( Action a )
	{
		JButton b = super.createActionComponent( a );
		b.putClientProperty( "JButton.buttonType", "segmented" );
		b.putClientProperty( "JButton.segmentPosition", "only" );
		return b;
	}

	public boolean isPropertiesExpanded()
	{
		if( prefs != null )
		{
			// The default is true when nothing has been stored yet.
			return prefs.getBoolean( "propertiesExpanded", true );
		}
		else
		{
			return propertiesButton.isSelected();
		}
	}

	/**
	 * Selects the initial view of the file chooser. If different names for the
	 * views are set the toggle button tooltip are set to the specified view
	 * names.
	 */
	public void selectDefaultView()
	{
		// The chooser must provide views 0 and 1, and their toString text becomes the tooltips.
		detailsButton.setToolTipText( getChooser().getView( 0 ).toString() );
		previewButton.setToolTipText( getChooser().getView( 1 ).toString() );

		detailsButton.setSelected( true );
		getChooser().setActiveView( getChooser().getView( 0 ) );
	}

	@Override
	public void propertyChange( PropertyChangeEvent evt )
	{
		// The property name is used as a command. All other names, including the toolbar's own
		// show and hide events, are ignored.
		String containerId = evt.getPropertyName();
		if( "presspropertybutton".equals( containerId ) )
		{
			propertiesButton.setSelected( true );
		}
		else if( "unpresspropertybutton".equals( containerId ) )
		{
			propertiesButton.setSelected( false );
		}
	}

}
