package com.inet.report.configuration.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

/**
 * KeyAdapter to insert line-breaks in textAreas after commas and semicolons to make value-lists
 * readable.
 *
 */
public class CommaLineBreakKeyAdapter extends KeyAdapter {

    /**
     * inserts a line break in a JTextArea so that it is better readable
     */
    @Override
    public void keyReleased(KeyEvent e) {
        // On key release the typed separator is already in the text, so the break lands right
        // after it at the caret.
        if (e.getKeyChar() == ',' || e.getKeyChar() == ';') {
            // Other sources are ignored, so the adapter is harmless on any other component.
            if (e.getSource() instanceof JTextArea) {
                JTextArea textArea = (JTextArea)e.getSource();
                textArea.insert("\n", textArea.getCaretPosition());
            }
        }
        super.keyReleased(e);
    }
}
