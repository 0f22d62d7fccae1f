/*
 * A panel where the user picks monochrome or colour printing and turns transparent painting on or
 * off. It shares state with its owner dialog: updateInfo reads the dialog's print service, flavor
 * and attributes into the controls, and applySettings writes the controls back into the same
 * attribute set. For that reason updateInfo has to run again whenever the print service or the
 * attributes change.
 */
package com.inet.viewer.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.print.attribute.standard.Chromaticity;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The colour options of the appearance tab of the {@link PrintDialog}: monochrome or colour and transparent painting.
 * The choice goes into the dialog's attributes only by {@link #applySettings()}, which the dialog calls when Print is
 * pressed.
 */
class AppearanceOptions extends JPanel {

    /**
     * The dialog whose printService, flavor and attributes this panel reads and changes.
     */
    private final PrintDialog  owner;
    private final JRadioButton monochromeButton;
    private final JRadioButton colorButton;
    private final JCheckBox    transparencyBox;

    /**
     * Creates the panel for the dialog.
     * @param owner the dialog whose attributes receive the choice
     */
    AppearanceOptions( PrintDialog owner ) {
        this.owner = owner;
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout( layout );
        setBorder( BorderFactory.createTitledBorder( owner.text( "border.chromaticity" ) ) );
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weighty = 1.;
        ButtonGroup group = new ButtonGroup();
        // The ButtonGroup keeps at most one of the two radio buttons selected. Monochrome starts
        // selected until updateInfo shows the real state.
        monochromeButton = PrintDialog.createRadioButton( "radiobutton.monochrome", owner.text( "radiobutton.monochrome" ), owner.getMnemonicChar( "radiobutton.monochrome.mnemonic" ), null );
        monochromeButton.setSelected( true );
        group.add( monochromeButton );
        PrintDialog.addToGrid( monochromeButton, this, layout, constraints );
        colorButton = PrintDialog.createRadioButton( "radiobutton.color", owner.text( "radiobutton.color" ), owner.getMnemonicChar( "radiobutton.color.mnemonic" ), null );
        group.add( colorButton );
        PrintDialog.addToGrid( colorButton, this, layout, constraints );
        // The checkbox is outside the group, so it is independent of the colour choice.
        transparencyBox = PrintDialog.createCheckBox( "checkbox.transparency", owner.text( "checkbox.transparency" ), owner.getMnemonicChar( "checkbox.transparency.mnemonic" ), null );
        PrintDialog.addToGrid( transparencyBox, this, layout, constraints );
    }

    /**
     * Writes the chosen chromaticity and the transparency flag into the dialog's attributes.
     */
    void applySettings() {
        // A selected button counts only while it is enabled. If neither enabled button is
        // selected, no Chromaticity is added and any value already in the attributes stays there.
        if( colorButton.isEnabled() && colorButton.isSelected() ) {
            owner.attributes.add( Chromaticity.COLOR );
        } else if( monochromeButton.isEnabled() && monochromeButton.isSelected() ) {
            owner.attributes.add( Chromaticity.MONOCHROME );
        }
        // An unchecked box removes the attribute, so an earlier Transparency does not linger.
        if( transparencyBox.isSelected() ) {
            owner.attributes.add( new Transparency() );
        } else {
            owner.attributes.remove( Transparency.class );
        }
    }

    /**
     * Enables the chromaticity values the print service supports and shows the requested or default values.
     */
    void updateInfo() {
        boolean monochrome = false, color = false;
        // Without a service, or when the service does not support the category, both flags stay
        // false and both buttons end up disabled.
        if( owner.printService != null && owner.printService.isAttributeCategorySupported( Chromaticity.class ) ) {
            Object values = owner.printService.getSupportedAttributeValues( Chromaticity.class, owner.flavor, owner.attributes );
            // getSupportedAttributeValues returns an Object; only an array result enables
            // anything.
            if( values instanceof Chromaticity[] ) {
                Chromaticity[] chromaticities = (Chromaticity[])values;
                for( int i = 0; i < chromaticities.length; i++ ) {
                    if( chromaticities[i] == Chromaticity.MONOCHROME ) {
                        monochrome = true;
                    } else if( chromaticities[i] == Chromaticity.COLOR ) {
                        color = true;
                    }
                }
            }
        }
        monochromeButton.setEnabled( monochrome );
        colorButton.setEnabled( color );
        // A value the caller already requested wins over the service default.
        Chromaticity chromaticity = (Chromaticity)owner.attributes.get( Chromaticity.class );
        if( chromaticity == null && owner.printService != null ) {
            chromaticity = (Chromaticity)owner.printService.getDefaultAttributeValue( Chromaticity.class );
        }
        // Anything other than COLOR selects monochrome, including null when there is no service.
        // For example, a service whose default is COLOR, with no request, selects the colour
        // button.
        if( chromaticity == Chromaticity.COLOR ) {
            colorButton.setSelected( true );
        } else {
            monochromeButton.setSelected( true );
        }
        // The checkbox mirrors whether any Transparency attribute is present.
        transparencyBox.setSelected( owner.attributes.get( Transparency.class ) != null );
    }
}
