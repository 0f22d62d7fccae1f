/*
 * Lets the user edit the tags of all selected resources in a TagDialog. getValue supplies the
 * tooltip and the icon. The dialog's validator gets the TagPanel, saves each selected resource's
 * tag list, and fires a folder action for every resource it handles. The names of resources whose
 * save failed are joined into one error message; when every save succeeds it returns null.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.manage.InputValidator;
import com.inet.report.repository.filechooser.manage.TagDialog;
import com.inet.report.repository.filechooser.tagging.TagPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * Lets the user edit the tags of the selected resources.
 */
public class TagAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final FileChooserContext chooser;

    /**
     * Constructor
     * 
     * @param chooser the file chooser dialog
     */
    public TagAction( FileChooserContext chooser ) {
        this.chooser = chooser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key ) {
        if( Action.SHORT_DESCRIPTION.equals( key ) ) {
            return Msg.getMsg( "tag.res.tooltip" );
        }
        if( Action.SMALL_ICON.equals( key ) ) {
            URL url = getClass().getResource( "/com/inet/report/repository/filechooser/images/tag_16.gif" );
            return new ImageIcon( url );
        }
        return super.getValue( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( final ActionEvent e ) {
        // The dialog parent is found before the selection is checked, so the event source must be
        // a Component; for a popup menu item, the popup's invoker is used.
        Object parentObj = e.getSource();
        Component parent = (Component)e.getSource();
        if( parent.getParent() instanceof JPopupMenu ) {
            parent = ( (JPopupMenu)( (Component)parentObj ).getParent() ).getInvoker();
        } else {
            parent = (Component)parentObj;
        }
        DavResource[] resources = chooser.getSelectedResources();

        // A null or empty selection opens no dialog.
        if( resources == null ) {
            return;
        }

        if( resources.length < 1 ) {
            return;
        }

        new TagDialog( Msg.getMsg( "tag.res.dialog.head" ), Msg.getMsg( "tag.res.dialog.desc.long" ), parent,
                new InputValidator() {

                    public String validate( Object data ) {
                        if( data != null && data instanceof TagPanel ) {
                            final TagPanel value = ( (TagPanel)data );
                            // This runs before any tags are read, so whatever it adds to the panel
                            // is included in what gets saved.
                            value.triggerAdd();
                            StringBuilder errors = new StringBuilder();
                            boolean first = true;
                            // The selection is read again when the user confirms, not taken from
                            // the array read when the dialog opened.
                            for( DavResource resource : chooser.getSelectedResources() ) {
                                List<String> tagsFor = value.getTagsFor( resource );
                                // A null tag list skips the resource: nothing is saved and no
                                // folder action is fired for it.
                                if( tagsFor != null ) {
                                    // Failed names are comma-joined; failures on a.rpt and b.rpt
                                    // give "a.rpt, b.rpt".
                                    if( !resource.saveTags( tagsFor ) ) {
                                        if( first ) {
                                            errors.append( resource.getName() );
                                            first = false;
                                        } else {
                                            errors.append( ", " + resource.getName() );
                                        }
                                    }
                                    // Fired for each resource that had a tag list, including those
                                    // whose save failed.
                                    chooser.fireFolderAction( resource.getParent(), resource );
                                }
                            }
                            // The error text is the access-denied message, the abbreviated name
                            // list, and two line breaks.
                            if( errors.toString().length() > 0 ) {
                                return Msg.getMsg( "error.AccessDeniedException.folder" ) + "\n"
                                        + ResourceTransferHelper.abbreviateList( errors ) + "\n\n";
                            }
                            return null;
                        }
                        // Data that is not a TagPanel is accepted without saving anything.
                        return null;
                    }
                }, chooser );
    }
}
