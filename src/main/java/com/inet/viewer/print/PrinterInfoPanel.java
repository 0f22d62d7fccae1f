/*
 * Shows four read-only facts about the dialog's current print service in a two-column grid of
 * caption and value. The constructor builds the rows once, and updateInfo refills the value labels
 * from the service's attributes. Because of that, updateInfo has to run again whenever the
 * dialog's printService changes. A null service or a missing attribute shows empty text.
 */
package com.inet.viewer.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.print.PrintService;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.standard.PrinterInfo;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterLocation;
import javax.print.attribute.standard.PrinterMakeAndModel;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the state, type, location and description of the print service selected in the {@link PrintDialog}.
 */
class PrinterInfoPanel extends JPanel {

    private final PrintDialog owner;
    /**
     * The value labels are created once and only have their text replaced by updateInfo.
     */
    private final JLabel      statusValue   = new JLabel();
    private final JLabel      typeValue     = new JLabel();
    private final JLabel      locationValue = new JLabel();
    private final JLabel      infoValue     = new JLabel();

    /**
     * Creates the panel for the dialog.
     * @param owner the dialog whose print service is shown
     */
    PrinterInfoPanel( PrintDialog owner ) {
        this.owner = owner;
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout( layout );
        setBorder( BorderFactory.createTitledBorder( owner.text( "border.printerinfo" ) ) );
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = PrintDialog.smallInsets;
        constraints.weighty = 1.;
        addRow( "label.status", statusValue, layout, constraints );
        addRow( "label.pstype", typeValue, layout, constraints );
        addRow( "label.pslocation", locationValue, layout, constraints );
        addRow( "label.psinfo", infoValue, layout, constraints );
    }

    /**
     * The constraints object is shared between calls, so both fields are set for each cell. The
     * caption takes RELATIVE width and no extra horizontal space; the value ends the row with
     * REMAINDER and takes the spare width.
     */
    private void addRow( String key, JLabel value, GridBagLayout layout, GridBagConstraints constraints ) {
        constraints.weightx = 0.;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        PrintDialog.addToGrid( new JLabel( owner.text( key ) ), this, layout, constraints );
        constraints.weightx = 1.;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        PrintDialog.addToGrid( value, this, layout, constraints );
    }

    /**
     * Reads the attributes of the current print service into the labels.
     */
    void updateInfo() {
        PrintService service = owner.printService;
        // service.getAttribute returns the attribute of the requested category, so the cast
        // matches it.
        PrinterIsAcceptingJobs accepting = (PrinterIsAcceptingJobs)getAttribute( service, PrinterIsAcceptingJobs.class );
        // An empty status covers both a null service and a service that does not report the
        // attribute.
        if( accepting == null ) {
            statusValue.setText( "" );
        } else {
            // Any value other than ACCEPTING_JOBS shows the not-accepting text.
            statusValue.setText( owner.text( accepting == PrinterIsAcceptingJobs.ACCEPTING_JOBS ? "label.acceptingjobs" : "label.notacceptingjobs" ) );
        }
        typeValue.setText( valueOf( getAttribute( service, PrinterMakeAndModel.class ) ) );
        locationValue.setText( valueOf( getAttribute( service, PrinterLocation.class ) ) );
        infoValue.setText( valueOf( getAttribute( service, PrinterInfo.class ) ) );
    }

    /**
     * A null service gives null, which valueOf turns into empty text.
     */
    private static PrintServiceAttribute getAttribute( PrintService service, Class<? extends PrintServiceAttribute> category ) {
        return service == null ? null : service.getAttribute( category );
    }

    private static String valueOf( Object attribute ) {
        // For the text attributes used here, toString returns their text, for example the location
        // string.
        return attribute == null ? "" : attribute.toString();
    }
}
