/*
 * Lets the user edit the tags of the resources selected in the file chooser context through a
 * TagPanel, which the dialog returns as its value. Pressing Enter in the tag editor while its text
 * is empty confirms the dialog.
 */
package com.inet.report.repository.filechooser.manage;

import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.tagging.TagPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for entering input
 */
public class TagDialog extends InputDialog {

    private TagPanel tagChooser;

    /**
     * Creates a new TagDialog
     *
     * @param title the title of the dialog
     * @param message the message which is displayed above the input field
     * @param parent the parent component
     * @param validator an optional validator
     * @param model model
     */
    public TagDialog( String title, String message, Component parent, InputValidator validator, FileChooserContext model )
    {
        super( title, message, "", parent, validator, true, model );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getInputValue()
    {
        // Returns the TagPanel itself rather than a list of tags; null before initContent has
        // built it.
        if( tagChooser != null )
        {
            return tagChooser;
        }
        else
        {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initContent( JPanel panel )
    {
        panel.setPreferredSize( new Dimension( 400, 230 + 40 ) );

        JLabel label = new JLabel( getMessage() );
        label.setBorder( new EmptyBorder( 0, 0, 10, 0 ) );
        panel.add( label, BorderLayout.NORTH );

        tagChooser = new TagPanel( true, getContext() );
        // The panel works on the resources selected in the context at the moment the dialog is
        // built.
        tagChooser.setResources( Arrays.asList( getContext().getSelectedResources() ) );
        tagChooser.getTagInput().getEditor().addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                Object source = e.getSource();
                // Only an empty editor text confirms the dialog; Enter with text typed does not
                // trigger the OK action.
                if( source instanceof JTextField &&
                ( (JTextField)source ).getText().length() == 0 )
                {
                    getOkAction().actionPerformed( e );
                }
            }
        } );

        panel.add( tagChooser, BorderLayout.CENTER );
    }
}
