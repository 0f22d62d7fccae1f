/*
 * Shows a monochrome/color radio pair and a transparency check box, and keeps them in step with
 * the host dialog's shared attribute set. Clicks write straight into dialog.attributes. updateInfo
 * reads the selected print service's supported and default Chromaticity values back into the
 * buttons' enabled and selected states. ensureChromaticity stores the shown choice if no
 * Chromaticity was ever added. The constructor must run first, since every other method uses the
 * components it creates.
 */
package com.inet.viewer.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.print.attribute.standard.Chromaticity;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class ChromaticityPanel extends JPanel implements ActionListener {

    /**
     * The dialog to get resources and attributes from.
     */
    private final PrintDialogHost dialog;
    
    /**
     * The border title translated and set in constructor.
     */
    private final String borderTitle;
    /**
     * choice for monochrome output
     */
    private JRadioButton monochromeButton;
    
    /**
     * choice for color output
     */
    private JRadioButton colorButton;
    
    /**
     * choice for transparency output
     */
    private JCheckBox transparencyBox;


    /**
     * Creates a new ChromaticityPanel
     * @param dialog the dialog to get resources
     */
    public ChromaticityPanel(final PrintDialogHost dialog) {
        this.dialog = dialog;
        borderTitle = this.dialog.translate("border.chromaticity");
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        setLayout(layout);
        setBorder(BorderFactory.createTitledBorder(borderTitle));
        constraints.fill = GridBagConstraints.BOTH;
        // REMAINDER ends the row after each component, so the three controls stack vertically, and
        // weighty 1 shares spare height among them.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weighty = 1;
        // Only the two radio buttons join the group, so they exclude each other while the check
        // box toggles independently.
        ButtonGroup chromaticityGroup = new ButtonGroup();

        monochromeButton = PrintDialogHost.createRadioButton("radiobutton.monochrome",
                this.dialog.translate("radiobutton.monochrome"),
                this.dialog.getMnemonic("radiobutton.monochrome.mnemonic"),
                this);
        // Selecting programmatically fires no action event, so this default reaches the attributes
        // only through a later click or ensureChromaticity.
        monochromeButton.setSelected(true);
        chromaticityGroup.add(monochromeButton);
        PrintDialogHost.addComponent(monochromeButton, this, layout, constraints);

        colorButton = PrintDialogHost.createRadioButton("radiobutton.color",
                this.dialog.translate("radiobutton.color"),
                this.dialog.getMnemonic("radiobutton.color.mnemonic"),
                this);
        chromaticityGroup.add(colorButton);
        PrintDialogHost.addComponent(colorButton, this, layout, constraints);
        
        transparencyBox = PrintDialogHost.createCheckBox("checkbox.transparency",
                this.dialog.translate("checkbox.transparency"),
                this.dialog.getMnemonic("checkbox.transparency.mnemonic"),
                this);
        PrintDialogHost.addComponent(transparencyBox, this, layout, constraints);
    }

    /**
     *  {@inheritDoc}
     */
    public void actionPerformed(ActionEvent e) {
        Object obj = e.getSource();
        // The source is compared by identity against the three components; events from anything
        // else are ignored.
        if (obj == monochromeButton) {
            dialog.attributes.add(Chromaticity.MONOCHROME);
        } else if (obj == colorButton) {
            dialog.attributes.add(Chromaticity.COLOR);
        } else if (obj == transparencyBox) {
            if(transparencyBox.isSelected()){
                dialog.attributes.add(new Transparency());
            } else {
                // Removing by category class drops whatever Transparency value is stored,
                // whichever instance was added.
                dialog.attributes.remove(Transparency.class);
            }
        }
    }

    /**
     * Update the states of the components to the current information.
     */
    public void updateInfo() {
        // enable the choices supported by the selected printer
        Class category = Chromaticity.class;
        boolean isMonochromeSupported = false;
        boolean isColorSupported = false;
        // If the service does not support the category at all, both radio buttons end up disabled.
        if (dialog.printService.isAttributeCategorySupported(category)) {
            Object values = dialog.printService.getSupportedAttributeValues(category, dialog.docFlavor, dialog.attributes);

            // Only a Chromaticity array counts as support; a null or any other result leaves both
            // flags false.
            if (values instanceof Chromaticity[]) {
                Chromaticity[] chromaticities = (Chromaticity[]) values;
                for (int i = 0; i < chromaticities.length; i++) {
                    Chromaticity chromaticity = chromaticities[i];
                    if (chromaticity == Chromaticity.MONOCHROME) {
                        isMonochromeSupported = true;
                    } else if (chromaticity == Chromaticity.COLOR) {
                        isColorSupported = true;
                    }
                }
            }
        }
        monochromeButton.setEnabled(isMonochromeSupported);
        colorButton.setEnabled(isColorSupported);

        // Fallback chain: stored attribute, then the service default, then MONOCHROME. For
        // example, with nothing stored and a service default of COLOR, the color button is
        // selected, even if it was just disabled.
        Chromaticity chromaticity = (Chromaticity) dialog.attributes.get(category);
        if (chromaticity == null) {
            chromaticity = (Chromaticity) dialog.printService.getDefaultAttributeValue(category);
            if (chromaticity == null) {
                chromaticity = Chromaticity.MONOCHROME;
            }
        }
        // Any value other than MONOCHROME selects the color button.
        if (chromaticity == Chromaticity.MONOCHROME) {
            monochromeButton.setSelected(true);
        } else {
            colorButton.setSelected(true);
        }
        
        Object transparency = dialog.attributes.get(Transparency.class);
        // The check box reflects only whether some Transparency attribute is present, not its
        // value.
        transparencyBox.setSelected(transparency != null);
    }

    /**
     * Ensure that the dialog has an Chromaticity setup for a printing
     */
    public void ensureChromaticity() {
        Object chromaticity = dialog.attributes.get(Chromaticity.class);
        // An existing value, such as one set by a click, is kept; only a missing one is taken from
        // the current button state.
        if (chromaticity == null) {
            if(monochromeButton.isSelected()){
                dialog.attributes.add(Chromaticity.MONOCHROME);
            } else {
                dialog.attributes.add(Chromaticity.COLOR);
            }
        }
    }
}
