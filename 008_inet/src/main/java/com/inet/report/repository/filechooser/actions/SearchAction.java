/*
 * Runs a text search through the repository connector and makes a SearchFolder holding the results
 * the chooser's current folder. When started from a button or menu, it opens a SearchDialog whose
 * validator checks the text and runs the search. When started with a SearchFolder as the event
 * source, it repeats that folder's stored criteria without a dialog; DeleteResourceAction
 * refreshes search results this way. The fields carry the criteria, base folder and dialog from
 * actionPerformed into runSearch, so an instance holds the state of its latest call.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.BaseUtils;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.manage.InputValidator;
import com.inet.report.repository.filechooser.manage.SearchDialog;
import com.inet.report.repository.filechooser.search.SearchCriteria;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Execut a search using the search criteria.
 */
public class SearchAction extends AbstractAction
{

    private final ChooserState chooser;

    /**
     * Reset on every call and set only when a SearchFolder supplies stored criteria.
     */
    private SearchCriteria criteria;
    /**
     * The base folder handed to the new SearchFolder; once actionPerformed has resolved it, it is
     * not itself a SearchFolder.
     */
    private DavFolder folder;
    /**
     * Used by runSearch as the parent of error messages when set; null outside the dialog's
     * construction.
     */
    private SearchDialog searchDialog;

    /**
     * Init action
     * 
     * @param chooser The { @link ChooserState }
     */
    public SearchAction( ChooserState chooser )
    {
        this.chooser = chooser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key )
    {
        if( Action.SHORT_DESCRIPTION.equals( key ) )
        {
            return Messages.getText( "search.res.tooltip" );
        }
        if( Action.SMALL_ICON.equals( key ) )
        {
            return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/search_16.gif" ) );
        }
        return super.getValue( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        criteria = null;
        // An event whose source is a SearchFolder means a repeat of an earlier search.
        if( e != null && e.getSource() instanceof SearchFolder )
        {
            folder = (SearchFolder)e.getSource();
            criteria = ( (SearchFolder)folder ).getCriteria();
        }
        else
        {
            folder = chooser.getCurrentFolder();
        }

        WebDavConnector connector = chooser.getConnector();
        // With no current folder, the connector's root folder becomes the base, as long as a
        // connector exists.
        if( connector != null && folder == null )
        {
            folder = connector.getRootFolder();
        }
        // Searching within search results searches their base folder again, so SearchFolders never
        // nest.
        if( folder instanceof SearchFolder )
        {
            folder = ( (SearchFolder)folder ).getBaseFolder();
        }
        // With neither a folder nor a connector, nothing happens.
        if( folder != null )
        {
            if( criteria != null )
            {
                runSearch( chooser.getDialog(), criteria );
            }
            else
            {
                Object source = e != null ? e.getSource() : null;
                Component comp = null;
                // From a popup menu item, the dialog is anchored to the menu's invoker.
                if( ( (Component)source ).getParent() instanceof JPopupMenu )
                {
                    JPopupMenu menue = (JPopupMenu)( (Component)source ).getParent();
                    comp = menue.getInvoker();

                }
                else
                {
                    comp = (Component)source;
                }
                searchDialog = new SearchDialog( Messages.getText( "search.res.dialog.head" ), Messages.getText( "search.res.dialog.text" ), comp,
                    new InputValidator() {

                        @Override
                        public String validate( Object obj )
                        {
                            if( obj instanceof SearchCriteria )
                            {
                                try
                                {
                                    // Blank text such as "   " is rejected before any search is
                                    // made.
                                    if( ( (SearchCriteria)obj ).getSearchText().trim().length() == 0 )
                                    {
                                        return Messages.getText( "error.search.missing" );
                                    }
                                    runSearch( chooser.getDialog(), (SearchCriteria)obj );
                                }
                                catch( Throwable throwable )
                                {
                                    // Any failure is printed and its message returned, so the
                                    // dialog shows it as the validation error.
                                    throwable.printStackTrace();
                                    return throwable.getMessage();
                                }
                                return null;
                            }

                            // error
                            return Messages.getText( "error.search.novalue" );
                        }
                    }, chooser );
                // The dialog reference is dropped once the SearchDialog constructor returns.
                searchDialog = null;
            }
        }
    }

    /**
     * Executes the search and changes the current folder to the created search results folder.
     * 
     * @param parent the parent component for the search
     * @param criteria the search criteria
     */
    private void runSearch( Component parent, SearchCriteria criteria )
    {
        List parts;
        try
        {
            // The results are announced as a tag change before the new SearchFolder is made
            // current. The SearchFolder keeps the base folder and criteria so the search can be
            // repeated.
            parts = chooser.getConnector().search( parent, criteria.getSearchText() );
            chooser.notifyTagsChanged( parts );
            chooser.setCurrentFolder( new SearchFolder( parts, folder, criteria ) );
        }
        catch( Exception ex )
        {
            BaseUtils.a( ex );
            String msg = ex.getMessage();
            // Long messages are cut: a 150-character message becomes its first 100 characters plus
            // "...", 103 characters in all.
            if( msg != null && msg.length() > 100 ) // check the length
            {
                msg = msg.substring( 0, 100 ) + "...";
            }
            // An exception without a message shows the generic error label instead.
            if( msg == null )
            {
                msg = Messages.getText( "gui.label.error" );
            }
            JOptionPane.showMessageDialog( searchDialog == null ? null : searchDialog.getDialog(), msg, Messages.getText( "gui.label.error" ),
                JOptionPane.ERROR_MESSAGE );
        }
    }
}
