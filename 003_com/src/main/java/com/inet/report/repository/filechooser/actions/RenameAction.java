/*
 * Renames a single selected repository resource through an input dialog. getValue supplies the
 * menu text, the tooltip and the icon. actionPerformed works out the dialog parent and opens an
 * InputDialog only when exactly one resource is selected. The dialog's validator does the actual
 * work: it checks the new name, renames the resource, and refreshes whatever view the chooser is
 * showing. It returns null after a successful rename and an error message text otherwise.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.manage.InputDialog;
import com.inet.report.repository.filechooser.manage.InputValidator;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * The action that is responsible for resource renaming. It asks the user for a new name for the selected resource.
 */
public class RenameAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final FileChooserContext chooser;

	/**
	 * Constructor
	 *
	 * @param chooser the file chooser dialog
	 */
	public RenameAction( FileChooserContext chooser ) {
		this.chooser = chooser;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue( String key ) {
		// The texts are looked up through Msg on every call rather than stored with putValue, so
		// each request gets the current message; other keys fall through to the stored values.
		if( Action.NAME.equals( key ) ) {
			return Msg.getMsg( "rename.res.dialog.head" );
		}
		if( Action.SHORT_DESCRIPTION.equals( key ) ) {
			return Msg.getMsg( "rename.res.tooltip" );
		}
		if( Action.SMALL_ICON.equals( key ) ) {
			// A new ImageIcon is built for each lookup of the icon key.
			URL url = getClass().getResource( "/com/inet/report/repository/filechooser/images/rename_16.gif" );
			return new ImageIcon( url );
		}
		return super.getValue( key );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed( final ActionEvent e ) {
		DavResource[] resources = chooser.getSelectedResources();
		// A null selection means there is nothing to rename.
		if( resources == null ) {
			return;
		}
		Object parentObj = e.getSource();
		Component parent = (Component)e.getSource();
		// When the source is an item inside a popup menu, the component that opened the popup
		// becomes the dialog parent instead of the menu item.
		if( parent.getParent() instanceof JPopupMenu ) {
			parent = ( (JPopupMenu)( (Component)parentObj ).getParent() ).getInvoker();
		} else {
			parent = (Component)parentObj;
		}

		// An empty selection and a selection of two or more resources both end without a dialog.
		if( resources.length == 0 ) {
			return;
		} else if( resources.length == 1 ) {
			final DavResource target = resources[0];
			if( target != null ) {
				new InputDialog( Msg.getMsg( "rename.res.dialog.head" ), Msg.getMsg( "rename.res.dialog.text" ),
						target.getName(), parent, new InputValidator() {

							public String validate( Object data ) {
								if( data instanceof String ) {
									// Existence is checked again when the user confirms, because
									// the resource can be gone by then.
									if( !target.exists() ) {
										return Msg.getMsg( "error.resource.missing" );
									}
									// The input is trimmed, so " a.rpt " becomes "a.rpt", and
									// input made only of spaces counts as empty.
									String newName = ( (String)data ).trim();
									if( newName.length() == 0 ) {
										return Msg.getMsg( "error.enter.name.resource" );
									} else {
										DavFolder target2;
										// Names are compared exactly and case-sensitively against
										// every resource in the parent folder. Keeping the current
										// name unchanged matches the target itself and is reported
										// as a duplicate. Without a parent, no duplicate check is
										// done.
										if( ( target2 = target.getParent() ) != null ) {
											DavResource[] resources = target2.getResources();
											for( DavResource res : resources ) {
												if( res.getName().equals( newName ) ) {
													return Msg.getMsg( "error.duplicate.resource" );
												}
											}
										}
										if( !target.rename( newName ) ) {
											return Msg.getMsg( "error.notrename" );
										}

										// In a search view, SearchAction is run with the
										// SearchFolder as event source, which makes it repeat the
										// stored query instead of asking for a new one.
										if( chooser.getCurrentFolder() instanceof SearchFolder ) {
											SearchFolder folder = (SearchFolder)chooser.getCurrentFolder();
											new SearchAction( chooser ).actionPerformed(
													new ActionEvent( folder, 0, null ) );
										} else {
											// The parent's cache is cleared before it is set as
											// the current folder; a null parent sets the current
											// folder to null.
											if( target2 != null ) {
												target2.clearCache();
											}
											chooser.setCurrentFolder( target2 );
										}
										return null;
									}
								} else {
									return Msg.getMsg( "error.notvalide" );
								}
							}
						}, chooser );
			}
		}

	}
}
