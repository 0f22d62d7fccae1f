/*
 * Opens a TagInputDialog for the resources selected in the ChooserState and stores the edited tags
 * when the dialog's input is validated. The validator submits the TagSelectionPanel's pending
 * input and saves each resource's tag list. It notifies the chooser for each resource and reports
 * the names of resources whose save failed.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.manage.InputValidator;
import com.inet.report.repository.filechooser.manage.TagInputDialog;
import com.inet.report.repository.filechooser.tagging.TagSelectionPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * Managed a tag edit dialog for the selected resource.
 */
public class TagAction extends AbstractAction
{

    private final ChooserState chooser;

    /**
     * Init action
     * 
     * @param chooser The { @link ChooserState }
     */
    public TagAction( ChooserState chooser )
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
            return Messages.getText( "tag.res.tooltip" );
        }
        if( Action.SMALL_ICON.equals( key ) )
        {
            return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/tag_16.gif" ) );
        }
        return super.getValue( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        Object source = e.getSource();
        Component comp = null;
        // From a popup menu item, the dialog is anchored to the menu's invoker; this is worked out
        // before the selection is checked.
        if( ( (Component)source ).getParent() instanceof JPopupMenu )
        {
            JPopupMenu menue = (JPopupMenu)( (Component)source ).getParent();
            comp = menue.getInvoker();

        }
        else
        {
            comp = (Component)source;
        }
        DavResource[] resources = chooser.getCurrentResources();
        // A null or empty selection opens no dialog.
        if( resources == null )
        {
            return;
        }
        if( resources.length < 1 )
        {
            return;
        }

        new TagInputDialog( Messages.getText( "tag.res.dialog.head" ), Messages.getText( "tag.res.dialog.desc.long" ), comp,
            new InputValidator() {

                @Override
                public String validate( Object obj )
                {
                    if( obj != null && obj instanceof TagSelectionPanel )
                    {
                        TagSelectionPanel panel = (TagSelectionPanel)obj;
                        // Pending edits in the panel are committed first so getResourceTags sees
                        // them.
                        panel.submitInput();

                        StringBuilder fails = new StringBuilder();
                        boolean firstFail = true;
                        // The selection is read again at validation time rather than reusing the
                        // array checked above.
                        for( DavResource resource : chooser.getCurrentResources() )
                        {
                            List tags = panel.getResourceTags( resource );
                            // A null tag list skips the resource entirely, with no save and no
                            // notification.
                            if( tags != null )
                            {
                                boolean result = resource.saveTags( tags );
                                if( !result )
                                {
                                    // Failed names are joined with ", ", so failures on a.rpt and
                                    // b.rpt give "a.rpt, b.rpt".
                                    if( firstFail )
                                    {
                                        fails.append( resource.getName() );
                                        firstFail = false;
                                    }
                                    else
                                    {
                                        fails.append( ", " + resource.getName() );
                                    }
                                }
                                // The chooser is notified for every resource that had a tag list,
                                // whether its save succeeded or not.
                                chooser.notifyFolderAction( resource.getParent(), resource );
                            }
                        }
                        // Any failure produces one error text with the access-denied message and
                        // the abbreviated name list. With no failures, or when the object is not a
                        // TagSelectionPanel, null accepts the input.
                        if( fails.toString().length() > 0 )
                        {
                            return Messages.getText( "error.AccessDeniedException.folder" ) + "\n" + ResourceTransfer.abbreviateList( fails ) + "\n\n";
                        }
                    }
                    return null;
                }
            }, chooser );
    }
}
