package com.inet.viewer;

import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A dialog that shows an error to the user: the message and, in a scrollable text area, the stack trace.
 */
public class JErrorDialog {

    private JErrorDialog() {
    }

    /**
     * Show a modal error dialog for a throwable.
     *
     * @param parentComponent the component over which the dialog is shown, can be null
     * @param throwable the error
     */
    public static void showError( Component parentComponent, Throwable throwable ) {
        String message = throwable.getMessage();
        if( message == null || message.isEmpty() ) {
            message = throwable.getClass().getName();
        }
        StringWriter trace = new StringWriter();
        throwable.printStackTrace( new PrintWriter( trace ) );

        JTextArea details = new JTextArea( trace.toString() );
        details.setEditable( false );
        details.setCaretPosition( 0 );
        JScrollPane scroll = new JScrollPane( details );
        scroll.setPreferredSize( new Dimension( 500, 200 ) );

        JPanel panel = new JPanel();
        panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );
        JLabel label = new JLabel( message );
        label.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );
        label.setAlignmentX( Component.LEFT_ALIGNMENT );
        scroll.setAlignmentX( Component.LEFT_ALIGNMENT );
        panel.add( label );
        panel.add( scroll );

        JOptionPane.showMessageDialog( parentComponent, panel, "Error", JOptionPane.ERROR_MESSAGE );
    }
}
