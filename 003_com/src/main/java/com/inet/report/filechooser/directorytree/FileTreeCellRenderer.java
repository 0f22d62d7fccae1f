package com.inet.report.filechooser.directorytree;

import com.inet.report.filechooser.model.FileElement;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.Component;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Custom cell renderer for the directory tree: reads display names and icons from {@link FileElement}
 * userObjects, shows an error icon for other userObjects, bolds {@link LocationTreeNode} rows, marks the
 * selected folder and the drop-target node, shows the error of a {@link WebDavRootFolder} in error state
 * as tooltip and keeps a blank placeholder icon for empty nodes so rows align vertically.
 *
 */
public class FileTreeCellRenderer extends DefaultTreeCellRenderer
{

    private static final long serialVersionUID = 1L;

    /** The selected folder. */
    private IFolder selectedFolder;

    /** blank icon for correct vertical position. */
    private ImageIcon blankIcon = new ImageIcon( new BufferedImage( 16, 16, BufferedImage.TYPE_4BYTE_ABGR ) );

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree,
     * java.lang.Object, boolean, boolean, boolean, int, boolean)
     */

    @Override
    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean isSelected, boolean isExpanded,
                                                   boolean isLeaf, int row, boolean hasFocus )
    {
        // Super sets the default text, icon and colors; the code below overrides them.
        Component ret = super.getTreeCellRendererComponent( tree, value, isSelected, isExpanded, isLeaf, row, hasFocus );

        if( ret instanceof JLabel )
        {
            JLabel label = (JLabel)ret;
            // give some space for background painting
            label.setBorder( new EmptyBorder( 1, 1, 1, 1 ) );
            // The same label paints every row, so the border and tooltip are reset here or they
            // would carry over from the previous row.
            label.setToolTipText( null );
            IFolder currentFolder = null;
            // Only a FolderTreeNode equal to this row gets the drop border.
            Object dropTargetNode = tree.getClientProperty( "dropTargetNode" );
            if( dropTargetNode instanceof FolderTreeNode && ((FolderTreeNode)dropTargetNode).equals( value ) )
            {
                // The border color follows the current text color.
                label.setBorder( new LineBorder( label.getForeground() ) );
            }
            if( value instanceof DefaultMutableTreeNode )
            {
                Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
                if( userObject instanceof FileElement )
                {
                    FileElement userFile = (FileElement)userObject;
                    label.setText( userFile.getDisplayName() );
                    // The open variant of the icon is used for expanded or selected rows.
                    label.setIcon( userFile.getIcon( isExpanded || isSelected, false ) );
                }
                else if( userObject != null )
                { // on errors
                    // The text keeps what super set.
                    label.setIcon( FileChooserUtils.ICON_ERROR );
                }
                else
                { // empty nodes have blank icon to initialize correct vertical position
                    label.setIcon( blankIcon );
                }
                if( userObject instanceof IFolder )
                {
                    currentFolder = (IFolder)userObject;
                    // state 4: the root folder could not be loaded
                    if( currentFolder instanceof WebDavRootFolder && currentFolder.getState() == 4 )
                    {
                        label.setToolTipText( ((WebDavRootFolder)currentFolder).getError() );
                    }
                }
                // the location node is marked as bold
                label.setFont( new Font( label.getFont().getFamily(),
                                         value instanceof LocationTreeNode ? Font.BOLD : Font.PLAIN,
                                         label.getFont().getSize() ) );
            }
            // The selected folder uses the swapped background colors as text color, so it stands
            // out whether or not its row is selected; non-folder rows leave currentFolder null and
            // get normal colors.
            label.setForeground( selectedFolder != null && selectedFolder.equals( currentFolder )
                ? (isSelected ? backgroundNonSelectionColor : backgroundSelectionColor)
                : (isSelected ? textSelectionColor : textNonSelectionColor) );
        }

        return ret;
    }

    /**
     * Sets selected folder.
     *
     * @param selectedFolder the selected folder
     */
    public void setSelectedFolder( IFolder selectedFolder )
    {
        // Takes effect only on the next repaint; the renderer does not repaint by itself.
        this.selectedFolder = selectedFolder;
    }

}
