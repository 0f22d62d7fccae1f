package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import com.inet.viewer.i18n.MessageBundle;

/**
 * This panel caches the text of the TextField and allows to change the text to the NoValueText.
 */
public class NullValuePanel extends JPanel implements ActionListener
{


    /**
     * Stays fixed for the panel's lifetime; the button toggles only its text and enabled state.
     */
    private final JTextComponent textField;

    /**
     * Created in buildLayout; setNoValueButtonShown adds it to or removes it from the layout.
     */
    private JToggleButton noValueButton;

    private final String noValueText;

    /**
     * Holds the user's text while the placeholder is shown, so it can be put back when the button
     * is released.
     */
    private String savedText;

    private final Component contentComponent;


    /**
     * Create a panel for a given entry field and a given content component.
     * 
     * @param textField the entry field
     * @param contentComponent the component on the center
     */
    public NullValuePanel( JTextComponent textField, Component contentComponent )
    {
        this.textField = textField;
        this.contentComponent = contentComponent;
        buildLayout();
        noValueText = "<No Value>";
    }

    private void buildLayout()
    {
        setLayout( new BorderLayout( 5, 5 ) );
        setName( "pnlContent" );
        // A name the caller already set is kept; the default name applies only when none is set.
        if( textField.getName() == null )
        {
            textField.setName( "txtEntry" );
        }
        final ImageIcon imageIcon = ViewerUtils.getImageIcon( "icn_null.png" );
        noValueButton = new JToggleButton( imageIcon );
        noValueButton.setSize( new Dimension( 24, 24 ) );
        noValueButton.setPreferredSize( new Dimension( 24, 24 ) );
        noValueButton.setMaximumSize( new Dimension( 24, 24 ) );
        noValueButton.setName( "btnNoValue" );
        noValueButton.addActionListener( this );
        noValueButton.setToolTipText( MessageBundle.getMsg( "novalue.tooltip" ) );

        add( contentComponent, BorderLayout.CENTER );
        add( noValueButton, BorderLayout.EAST );
    }


    /**
     * Returns the text of the entry field.
     * 
     * @return the text, or null if no value is selected
     */
    public String getText()
    {
        // A selected button makes the value null, so callers never receive the placeholder text as
        // a value.
        if( noValueButton.isSelected() )
        {
            return null;
        }
        else
        {
            return textField.getText();
        }
    }

    /**
     * Called if the noValueButton is pressed.
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        if( noValueButton.isSelected() )
        {
            // The text must be saved before the placeholder replaces it, or the placeholder would
            // be restored later.
            textField.setEnabled( false );
            savedText = textField.getText();
            textField.setText( noValueText );
        }
        else
        {
            textField.setEnabled( true );
            // Restores the text saved at selection time.
            textField.setText( savedText );
            textField.requestFocusInWindow();
        }
    }


    /**
     * Can we choose <No Value>.
     * 
     * @param showNoValue true if we can choose <No Value>, false else.
     */
    public void setNoValueButtonShown( boolean showNoValue )
    {
        if( showNoValue )
        {
            // The guard keeps the button from being added twice and skips relayout when nothing
            // changes.
            if( !this.isAncestorOf( noValueButton ) )
            {
                add( noValueButton, BorderLayout.EAST );
                invalidate();
                revalidate();
            }
        }
        else
        {
            if( this.isAncestorOf( noValueButton ) )
            {
                // The field text is restored before the button goes away.
                if( noValueButton.isSelected() )
                {
                    // restore the text that was replaced by the no value text
                    textField.setText( savedText );
                    noValueButton.setSelected( false );
                }
                remove( noValueButton );
                invalidate();
                revalidate();
                textField.setEnabled( true );
            }
        }
    }

    /**
     * Set the <No Value> button to the given value.
     *
     * @param noValue true, if it shall be set, false else.
     */
    public void setNoValueSelected( boolean noValue )
    {
        if( noValueButton.isSelected() != noValue )
        {
            // doClick fires actionPerformed, so the text is swapped the same way as with a user
            // click.
            noValueButton.doClick();
        }
    }

}
