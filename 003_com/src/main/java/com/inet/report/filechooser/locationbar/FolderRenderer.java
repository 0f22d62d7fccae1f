/*
 * Renders list cells for IFolder values with the folder's display name and its selection-dependent
 * icon, and raises the row height to at least 18 pixels. Any other value keeps the default
 * rendering. LocationBar uses it for the root combo box.
 */
package com.inet.report.filechooser.locationbar;

import com.inet.report.filechooser.model.IFolder;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class FolderRenderer extends DefaultListCellRenderer
{

    public FolderRenderer()
    {
    }

    @Override
    public Component getListCellRendererComponent( JList list, Object value,
                                                   int index, boolean isSelected,
                                                   boolean cellHasFocus )
    {
        Component ret = super.getListCellRendererComponent( list, value, index,
                                                            isSelected,
                                                            cellHasFocus );
        if( ret instanceof JLabel && value instanceof IFolder )
        {
            IFolder folder = (IFolder)value;
            JLabel label = (JLabel)ret;
            label.setText( folder.getDisplayName() );
            label.setIcon( folder.getIcon( isSelected, false ) );
            // Cleared so the measured height comes from this folder's text and icon, not from a
            // size left by the previously rendered row.
            label.setPreferredSize( null );
            Dimension size = label.getPreferredSize();
            if( size.height < 18 )
            {
                size.height = 18;
            }
            label.setPreferredSize( size );
        }
        return ret;
    }
}
