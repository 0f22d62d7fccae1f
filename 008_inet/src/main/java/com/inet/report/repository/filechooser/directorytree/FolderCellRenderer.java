/*
 * Draws folder tree cells: for DirectoryNode values it shows the folder name, colours the marked
 * folder red and switches between a closed and an open folder icon, while other values keep the
 * default look.
 */
package com.inet.report.repository.filechooser.directorytree;

import com.inet.report.repository.davclient.DavFolder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class FolderCellRenderer extends DefaultTreeCellRenderer{
    /**
     * Folder drawn in red, matched with equals; null marks nothing.
     */
    private DavFolder markedFolder;
    /**
     * Both icons are read from the classpath once, when the class loads.
     */
    private static final ImageIcon folderIcon = new ImageIcon(FolderCellRenderer.class.getResource("/com/inet/report/repository/filechooser/images/tree_folder.gif"));
    private static final ImageIcon openFolderIcon = new ImageIcon(FolderCellRenderer.class.getResource("/com/inet/report/repository/filechooser/images/tree_folderopen.gif"));
    
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        Component superCell=super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if(superCell instanceof JLabel){
            JLabel lc=((JLabel)superCell);
            if(value instanceof DirectoryNode){
                DirectoryNode node=(DirectoryNode)value;
                DavFolder folder=node.getFolder();
                if(folder!=null){
                    lc.setText(folder.getName());
                    // Red for the marked folder takes precedence over the selection colours: white
                    // when selected, black otherwise.
                    lc.setForeground((markedFolder!=null && folder.equals(markedFolder)) ? Color.RED : (sel) ? Color.WHITE : Color.BLACK);
                }
                // The closed icon is used only when the row is neither selected nor expanded; the
                // icon is set even when the node has no folder.
                lc.setIcon(((!sel) && (!expanded)) ? folderIcon : openFolderIcon);
            }
        }
        return superCell;
    }
    
    public void setMarkedFolder(DavFolder markedFolder){
        this.markedFolder=markedFolder;
    }
    
}
