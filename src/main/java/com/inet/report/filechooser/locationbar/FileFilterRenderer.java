/*
 * Renders FileFilter values in a list or combo box by their description, with rows at least 18
 * pixels high. Any other value falls back to the default rendering. LocationBar uses it for the
 * file type combo box.
 */
package com.inet.report.filechooser.locationbar;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.filechooser.FileFilter;

public class FileFilterRenderer extends DefaultListCellRenderer
{

    public FileFilterRenderer()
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
        if( ret instanceof JLabel && value instanceof FileFilter )
        {
            FileFilter filter = (FileFilter)value;
            JLabel label = (JLabel)ret;
            label.setText( filter.getDescription() );
            // Cleared so the height is measured from this description, not from a size set while
            // another row was rendered.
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
