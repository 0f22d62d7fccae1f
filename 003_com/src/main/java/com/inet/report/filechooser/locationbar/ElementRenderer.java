/*
 * Renders list cells for FileElement values by replacing the default text with the element's
 * relative path and its selection-dependent icon, and by giving each such row a height of at least
 * 18 pixels. Any other value keeps the plain DefaultListCellRenderer output. LocationBar installs
 * it on its path combo box.
 */
package com.inet.report.filechooser.locationbar;

import com.inet.report.filechooser.model.FileElement;
import com.inet.report.filechooser.model.IElement;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class ElementRenderer extends DefaultListCellRenderer
{

    public ElementRenderer()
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
        if( ret instanceof JLabel )
        {
            JLabel label = (JLabel)ret;
            if( value instanceof FileElement )
            {
                IElement element = (IElement)value;
                label.setText( element.getRelativePath() );
                label.setIcon( element.getIcon( isSelected, false ) );
                // The same label is reused for every row, so its preferred size is cleared first.
                // getPreferredSize then measures this element's text and icon instead of returning
                // a size fixed while an earlier row was rendered.
                label.setPreferredSize( null );
                Dimension size = label.getPreferredSize();
                if( size.height < 18 )
                {
                    size.height = 18;
                }

                label.setPreferredSize( size );
            }
        }

        return ret;
    }
}
