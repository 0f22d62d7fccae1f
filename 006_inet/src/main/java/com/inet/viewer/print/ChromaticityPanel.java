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

/**
 * Panel to inpect and update the JobAttribute <tt>Chromaticity</tt>. The panel offers radio button to enable the choice
 * between the values from the enum during printing.<br>
 * 
 */
class ChromaticityPanel extends JPanel implements ActionListener
{

    /**
     * The {@link PrintDialog} who is owned this {@link ChromaticityPanel}.
     */
    private final PrintDialog owner;

    /**
     * The title of this {@link ChromaticityPanel}.
     */
    private final String title;

    /**
     * The user interface to select the color mode parameter.
     */
    private JRadioButton monochromeButton, colorButton;

    /**
     * Its state matches whether a Transparency attribute is present in owner.attributes.
     */
    private JCheckBox transparencyCheck;

    /**
     * Creates the {@link JPanel} to set the Chromaticity properties for printing.
     * 
     * @param owner The {@link PrintDialog} who is owned this ChromaticityPanel
     */
    public ChromaticityPanel( PrintDialog owner )
    {
        // init the panel
        this.owner = owner;
        this.title = this.owner.getMsg( "border.chromaticity" );
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout( gbl );
        setBorder( BorderFactory.createTitledBorder( title ) );

        // set grid bag layout constraints
        c.fill = GridBagConstraints.BOTH;
        // REMAINDER puts each component on its own row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weighty = 1;

        // initialize the user interface
        ButtonGroup chromatic = new ButtonGroup();
        monochromeButton = PrintDialog.createRadioButton( "radiobutton.monochrome", this.owner
            .getMsg( "radiobutton.monochrome" ), this.owner.getMnemonic( "radiobutton.monochrome.mnemonic" ), this );
        // Monochrome is the initial choice, matching the last fallback in refresh.
        monochromeButton.setSelected( true );
        chromatic.add( monochromeButton );
        PrintDialog.addComponent( monochromeButton, this, gbl, c );
        colorButton = PrintDialog.createRadioButton( "radiobutton.color", this.owner.getMsg( "radiobutton.color" ), this.owner.getMnemonic( "radiobutton.color.mnemonic" ), this );
        chromatic.add( colorButton );
        PrintDialog.addComponent( colorButton, this, gbl, c );
        transparencyCheck =
            PrintDialog.createCheckBox( "checkbox.transparency", this.owner.getMsg( "checkbox.transparency" ), this.owner.getMnemonic( "checkbox.transparency.mnemonic" ), this );
        PrintDialog.addComponent( transparencyCheck, this, gbl, c );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( final ActionEvent e )
    {
        // Each click writes the job attribute at once. In a javax.print attribute set, adding a
        // Chromaticity replaces any earlier value of that category.
        final Object source = e.getSource();
        if ( source == monochromeButton )
        {
            owner.attributes.add( Chromaticity.MONOCHROME );
        }
        else if ( source == colorButton )
        {
            owner.attributes.add( Chromaticity.COLOR );
        }
        else if ( source == transparencyCheck )
        {
            if ( transparencyCheck.isSelected() )
            {
                owner.attributes.add( new Transparency() );
            }
            else
            {
                // Removed by category, so no Transparency attribute remains.
                owner.attributes.remove( Transparency.class );
            }
        }
    }

    /**
     * Update the available Chromaticity values from the currently selected printer and inspect the set JobAttributes to
     * update the user interface.
     */
    public void refresh()
    {
        final Class<Chromaticity> category = Chromaticity.class;
        boolean supportsMonochrome = false;
        boolean supportsColor = false;
        // If the category is unsupported, both buttons stay disabled, but the selection below is
        // still updated.
        if ( owner.printService.isAttributeCategorySupported( category ) )
        {
            // Passing the current attributes lets the service limit the values to those compatible
            // with this job.
            final Object cv = owner.printService.getSupportedAttributeValues( category, owner.docFlavor, owner.attributes );
            if ( cv instanceof Chromaticity[] )
            {
                for ( final Chromaticity chromaticity : (Chromaticity[])cv )
                {
                    if ( chromaticity == Chromaticity.MONOCHROME )
                    {
                        supportsMonochrome = true;
                    }
                    else if ( chromaticity == Chromaticity.COLOR )
                    {
                        supportsColor = true;
                    }
                }
            }
        }
        monochromeButton.setEnabled( supportsMonochrome );
        colorButton.setEnabled( supportsColor );

        // The selection falls back from the job attribute to the service default and then to
        // MONOCHROME. setSelected fires no ActionEvent, so this only updates the display and never
        // writes attributes.
        Chromaticity chromaticity = (Chromaticity)owner.attributes.get( category );
        if ( chromaticity == null )
        {
            chromaticity = (Chromaticity)owner.printService.getDefaultAttributeValue( category );
            if ( chromaticity == null )
            {
                chromaticity = Chromaticity.MONOCHROME;
            }
        }
        // Any value other than MONOCHROME selects the color button.
        if ( chromaticity == Chromaticity.MONOCHROME )
        {
            monochromeButton.setSelected( true );
        }
        else
        {
            colorButton.setSelected( true );
        }
        transparencyCheck.setSelected( owner.attributes.get( Transparency.class ) != null );
    }

    /**
     * Adds the Chromaticity attribute of the currently selected radio button if no such attribute is present yet.
     */
    public void applyDefault()
    {
        // Only fills a missing attribute. An existing one is kept even if it differs from the
        // selected button.
        Chromaticity attribute = (Chromaticity)owner.attributes.get( Chromaticity.class );
        if ( attribute == null )
        {
            if ( monochromeButton.isSelected() )
            {
                owner.attributes.add( Chromaticity.MONOCHROME );
            }
            else
            {
                owner.attributes.add( Chromaticity.COLOR );
            }
        }
    }

}
