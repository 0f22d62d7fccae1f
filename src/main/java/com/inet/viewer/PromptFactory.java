package com.inet.viewer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import com.inet.viewer.i18n.Messages;

/**
 * Helpers of the viewer's dialogs: the owner window of a dialog and the platform order of the OK and cancel buttons.
 */
public class PromptFactory {

    private PromptFactory() {
    }

    /**
     * Sorts the OK and cancel buttons of a dialog, found by their texts "ok" and "cancel", into the platform order:
     * cancel before OK on Mac or if the look and feel wants the yes button last, else OK before cancel. Other buttons
     * keep their places.
     * @param buttons the buttons, sorted in place
     */
    public static void sortButtons( JButton[] buttons ) {
        final boolean yesIsLast = System.getProperty( "os.name", "" ).toLowerCase().startsWith( "mac" ) || UIManager.getBoolean( "OptionPane.isYesLast" );
        final String okText = Messages.getString( "ok" );
        final String cancelText = Messages.getString( "cancel" );
        Arrays.sort( buttons, new Comparator<JButton>() {
            private int rank( JButton b ) {
                if( okText.equals( b.getText() ) ) {
                    return yesIsLast ? 2 : 1;
                }
                if( cancelText.equals( b.getText() ) ) {
                    return yesIsLast ? 1 : 2;
                }
                return -1;
            }

            @Override
            public int compare( JButton b1, JButton b2 ) {
                int r1 = rank( b1 );
                int r2 = rank( b2 );
                return r1 == -1 || r2 == -1 ? 0 : r1 - r2;
            }
        } );
    }

    /**
     * Returns the frame or dialog that holds the given component, as owner of a new dialog.
     * @param c the component, can be null
     * @return the frame or dialog of the component, the shared root frame if there is none
     */
    public static Window getOwnerWindow( Component c ) {
        while( c != null ) {
            if( c instanceof Frame || c instanceof Dialog ) {
                return (Window)c;
            }
            c = c.getParent();
        }
        return JOptionPane.getRootFrame();
    }
}
