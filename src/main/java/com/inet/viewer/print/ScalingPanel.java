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
 * The scaling part of the appearance tab of the {@link PrintDialog}: how many report pages are printed on one sheet
 * ({@link NumberUp}), with the matching "multipage&lt;n&gt;.gif" icon.
 */
class ScalingPanel extends JPanel implements ActionListener {

    private static final String[] PAGES_PER_SHEET = { "1", "2", "4", "8", "9", "16" };

    private final PrintDialog owner;
    private final JComboBox   pagesBox;
    private final JLabel      pagesIcon = new JLabel();
    private boolean           updating;

    /**
     * Creates the panel for the dialog.
     * @param owner the dialog whose attributes receive the choice
     */
    ScalingPanel( PrintDialog owner ) {
        this.owner = owner;
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout( layout );
        setBorder( BorderFactory.createTitledBorder( owner.text( "border.multipage" ) ) );
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = PrintDialog.smallInsets;
        constraints.weighty = 1.;
        pagesBox = new JComboBox( PAGES_PER_SHEET );
        pagesBox.setName( "Vcobo_multipage" );
        pagesBox.addActionListener( this );
        PrintDialog.addToGrid( pagesBox, this, layout, constraints );
        PrintDialog.addToGrid( pagesIcon, this, layout, constraints );
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e ) {
        if( updating ) {
            return;
        }
        owner.attributes.add( new NumberUp( Integer.parseInt( (String)pagesBox.getSelectedItem() ) ) );
        updateInfo();
    }

    /**
     * Shows the requested pages per sheet (1 if none is requested); the choice is enabled if the service supports it.
     */
    void updateInfo() {
        updating = true;
        try {
            NumberUp numberUp = (NumberUp)owner.attributes.get( NumberUp.class );
            String pages = String.valueOf( numberUp == null ? 1 : numberUp.getValue() );
            pagesBox.setSelectedItem( pages );
            pagesBox.setEnabled( owner.printService != null && owner.printService.isAttributeCategorySupported( NumberUp.class ) );
            pagesIcon.setIcon( PrintDialog.getImageIcon( "multipage" + pages + ".gif" ) );
        } finally {
            updating = false;
        }
    }
}
