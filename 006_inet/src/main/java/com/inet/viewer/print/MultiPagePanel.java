/*
 * Lets the user pick how many pages are printed on one sheet and keeps the choice in the owning
 * dialog's attributes as NumberUp, with a preview icon for each choice. actionPerformed stores the
 * combo's value, and loadNumberUp syncs the combo and icon back from the attributes.
 */
package com.inet.viewer.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.print.attribute.standard.NumberUp;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The panel with the multi page properties.
 */
class MultiPagePanel extends JPanel implements ActionListener {

    private final PrintDialog owner;
    private final JComboBox multiPageBox;
    private final JLabel multiPageIcon;

    public MultiPagePanel( PrintDialog parent ) {
        owner = parent;

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        setLayout( gridbag );
        setBorder( BorderFactory.createTitledBorder( owner.getMsg( "border.multipage" ) ) );

        c.fill = GridBagConstraints.NONE;
        c.insets = PrintDialog.DEFAULT_INSETS;
        c.weighty = 1.0;

        // Choices are strings so they compare directly with the text loadNumberUp builds.
        multiPageBox = new JComboBox( new String[] { "1", "2", "4", "8", "9", "16" } );
        multiPageBox.setName( "Vcobo_multipage" );
        multiPageBox.setSelectedItem( "1" );
        multiPageBox.addActionListener( this );
        PrintDialog.addComponent( multiPageBox, this, gridbag, c );

        multiPageIcon = new JLabel();
        PrintDialog.addComponent( multiPageIcon, this, gridbag, c );
    }

    @Override
    public void actionPerformed( ActionEvent ev ) {
        // Every item is a digit string, so parseInt always succeeds.
        String sNo = (String)multiPageBox.getSelectedItem();
        int iNo = Integer.parseInt( sNo );
        owner.attributes.add( new NumberUp( iNo ) );
        loadNumberUp();
    }

    public void loadNumberUp() {
        NumberUp numberUp = (NumberUp)owner.attributes.get( NumberUp.class );
        // A missing NumberUp counts as 1; the combo is set only when it differs, so the call from
        // actionPerformed does not set it again, and the icon name is built from the count, e.g.
        // "multipage4.gif".
        String sNo = String.valueOf( numberUp == null ? 1 : numberUp.getValue() );
        if( !sNo.equals( multiPageBox.getSelectedItem() ) ) {
            multiPageBox.setSelectedItem( sNo );
        }
        multiPageIcon.setIcon( PrintDialog.getImageIcon( "multipage" + sNo + ".gif" ) );
    }
}
