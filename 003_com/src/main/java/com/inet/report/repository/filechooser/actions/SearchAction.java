/*
 * Searches for resources below a base folder and shows the result by making a SearchFolder the
 * chooser's current folder. actionPerformed picks the base folder: a SearchFolder passed as event
 * source (this also supplies its stored query), else the current folder, else the connector's
 * root. A SearchFolder is never used as the base; its parent folder is used instead. With a stored
 * query the search runs at once; otherwise a SearchDialog opens, and its validator starts the
 * search. The fields folder, criteria and dialog carry state from actionPerformed to the validator
 * and to runSearch.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.BaseUtils;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.manage.InputValidator;
import com.inet.report.repository.filechooser.manage.SearchDialog;
import com.inet.report.repository.filechooser.search.SearchFolder;
import com.inet.report.repository.filechooser.search.SearchQuery;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Searches for resources below the current folder and shows the result as a search folder.
 */
public class SearchAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final FileChooserContext chooser;

	/**
	 * The query of a SearchFolder being re-run; reset to null at the start of each call.
	 */
	private SearchQuery criteria;

	/**
	 * The base folder, which runSearch passes as the parent of the new SearchFolder.
	 */
	private DavFolder folder;

	/**
	 * runSearch uses this as the parent of its error message box when it is not null.
	 */
	private SearchDialog dialog;

	/**
	 * Constructor
	 *
	 * @param chooser the file chooser dialog
	 */
	public SearchAction( FileChooserContext chooser ) {
		this.chooser = chooser;
	}

	@Override
	public Object getValue( String key ) {
		if( Action.SHORT_DESCRIPTION.equals( key ) ) {
			return Msg.getMsg( "search.res.tooltip" );
		}
		if( Action.SMALL_ICON.equals( key ) ) {
			URL url = getClass().getResource( "/com/inet/report/repository/filechooser/images/search_16.gif" );
			return new ImageIcon( url );
		}
		return super.getValue( key );
	}

	@Override
	public void actionPerformed( final ActionEvent e ) {
		// The reset keeps a query from an earlier re-run from being reused when the action is
		// started from a button or menu.
		criteria = null;
		// RenameAction uses this path: a SearchFolder as source repeats its query without showing
		// a dialog.
		if( e != null && e.getSource() instanceof SearchFolder ) {
			folder = ( (SearchFolder)e.getSource() );
			criteria = ( (SearchFolder)folder ).getQuery();
		} else {
			folder = chooser.getCurrentFolder();
		}
		WebDavConnector connector = chooser.getConnector();
		// The root folder is used as a fallback only when a connector exists.
		if( connector != null && folder == null ) {
			folder = connector.getRootFolder();
		}
		// Starting from a result view searches the folder the results came from, not the search
		// view itself.
		if( folder instanceof SearchFolder ) {
			folder = ( (SearchFolder)folder ).getParentFolder();
		}
		if( folder == null ) {
			return;
		}

		if( criteria != null ) {
			// Re-runs use the chooser's dialog as parent and show no search dialog.
			runSearch( chooser.getDialog(), criteria );
		} else {
			Component parent = null;
			Object parentObj = ( ( e != null ) ? e.getSource() : null );
			parent = (Component)parentObj;
			// As in the other actions, the popup's invoker replaces a popup menu item as the
			// dialog parent.
			if( parent.getParent() instanceof JPopupMenu ) {
				parent = ( (JPopupMenu)( (Component)parentObj ).getParent() ).getInvoker();
			} else {
				parent = (Component)parentObj;
			}
			dialog = new SearchDialog( Msg.getMsg( "search.res.dialog.head" ), Msg.getMsg( "search.res.dialog.text" ),
					parent, new InputValidator() {

						public String validate( Object data ) {
							if( data instanceof SearchQuery ) {
								try {
									SearchQuery value = ( (SearchQuery)data );
									// A search string made only of spaces is rejected before any
									// search runs.
									if( ( (SearchQuery)value ).getSearchString().trim().length() == 0 ) {
										return Msg.getMsg( "error.search.missing" );
									}
									runSearch( chooser.getDialog(), value );
									return null;
								} catch( Throwable t ) {
									t.printStackTrace();
									return t.getMessage();
								}
							} else {
								return Msg.getMsg( "error.search.novalue" );
							}
						}
					}, chooser );
			dialog = null;
		}
	}

	/**
	 * Listeners are notified with the result list first, then a new SearchFolder built from that
	 * list, the base folder and the query becomes the current folder.
	 */
	private void runSearch( Component parent, SearchQuery query ) {
		try {
			List<DavResource> folderList = null;
			chooser.fireResourcesChanged( folderList );
			chooser.setCurrentFolder( new SearchFolder( folderList, folder, query ) );
		} catch( Exception e2 ) {
			// The error is logged, then a message longer than 100 characters is cut: a
			// 250-character message shows its first 100 characters followed by "...". A null
			// message is replaced by the generic error label.
			BaseUtils.error( e2 );
			String messageText = e2.getMessage();
			if( messageText != null && messageText.length() > 100 ) {
				messageText = e2.getMessage().substring( 0, 100 ) + "...";
			}
			if( messageText == null ) {
				messageText = Msg.getMsg( "gui.label.error" );
			}
			JOptionPane.showMessageDialog(
					( dialog == null ) ? null : dialog.getDialog(),
					messageText, Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
		}
	}
}
