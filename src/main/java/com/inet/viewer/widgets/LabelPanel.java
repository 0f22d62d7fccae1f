package com.inet.viewer.widgets;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A header line of a dialog section: the title followed by a horizontal line over the rest of the width. Without a
 * title only the line is shown, as separator above the buttons of a dialog.
 */
public class LabelPanel extends JPanel {

    /**
     * Creates the header line.
     * @param title the title, or null for a line only
     */
    public LabelPanel( String title ) {
        super( new GridBagLayout() );
        int x = 0;
        if( title != null ) {
            add( new JLabel( title ), new GridBagConstraints( x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        }
        add( new JSeparator(), new GridBagConstraints( x, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }
}
