package com.inet.viewer.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.print.PrintService;
import javax.print.attribute.standard.Destination;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The printer part of the general tab of the {@link PrintDialog}: the list of the printers and the "print to file" choice.
 * Selecting a printer makes it the dialog's print service and refreshes all panels for it.
 */
class PrinterSelectionPanel extends JPanel implements ActionListener {

    private final PrintDialog owner;
    private final JComboBox   printerBox;
    private final JCheckBox   printToFileBox;
    private boolean           updating;

    /**
     * Creates the panel for the dialog.
     * @param owner the dialog whose print service and attributes this panel changes
     */
    PrinterSelectionPanel( PrintDialog owner ) {
        this.owner = owner;
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout( layout );
        setBorder( BorderFactory.createTitledBorder( owner.text( "border.printservice" ) ) );
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = PrintDialog.smallInsets;
        constraints.weighty = 1.;
        constraints.weightx = 0.;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        JLabel label = new JLabel( owner.text( "label.psname" ) );
        PrintDialog.addToGrid( label, this, layout, constraints );
        constraints.weightx = 1.;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        printerBox = new JComboBox();
        printerBox.setName( "Vcb_Printer" );
        PrintService[] services = PrintDialog.printServices;
        if( services != null ) {
            for( int i = 0; i < services.length; i++ ) {
                printerBox.addItem( services[i].getName() );
            }
        }
        label.setLabelFor( printerBox );
        printerBox.addActionListener( this );
        PrintDialog.addToGrid( printerBox, this, layout, constraints );
        printToFileBox = PrintDialog.createCheckBox( "checkbox.printtofile", owner.text( "checkbox.printtofile" ), owner.getMnemonicChar( "checkbox.printtofile.mnemonic" ), this );
        PrintDialog.addToGrid( printToFileBox, this, layout, constraints );
    }

    /**
     * @return true if the user chose to print into a file
     */
    boolean isPrintToFileSelected() {
        return printToFileBox.isSelected();
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e ) {
        if( updating || e.getSource() != printerBox ) {
            return;
        }
        int index = printerBox.getSelectedIndex();
        PrintService[] services = PrintDialog.printServices;
        if( services != null && index >= 0 && index < services.length && services[index] != owner.printService ) {
            owner.printService = services[index];
            // the other panels show what the new printer supports
            owner.refreshAllPanels();
        }
    }

    /**
     * Selects the dialog's current print service in the list and shows whether a destination file is requested.
     */
    void updateInfo() {
        updating = true;
        try {
            PrintService[] services = PrintDialog.printServices;
            if( services != null ) {
                for( int i = 0; i < services.length; i++ ) {
                    if( services[i].equals( owner.printService ) ) {
                        printerBox.setSelectedIndex( i );
                        break;
                    }
                }
            }
            Class cls = PrintDialog.destinationClass != null ? PrintDialog.destinationClass : ( PrintDialog.destinationClass = PrintDialog.loadClass( "javax.print.attribute.standard.Destination" ) );
            boolean fileSupported = owner.printService != null && owner.printService.isAttributeCategorySupported( cls );
            printToFileBox.setEnabled( fileSupported );
            printToFileBox.setSelected( fileSupported && owner.attributes.get( cls ) instanceof Destination );
        } finally {
            updating = false;
        }
    }
}
