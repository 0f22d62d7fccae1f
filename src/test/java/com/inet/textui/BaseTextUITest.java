/*
 * Tests that the console UI edits the Swing controls of a panel and prints one prompt per control.
 * Each test wraps a panel in a PanelGroup and hands it to an anonymous BaseTextUI that offers it
 * once. The first test swaps System.in for scripted answers, and both tests swap System.out for a
 * buffer. The standard streams and the test property are restored in finally blocks, so a failed
 * run leaves no redirection behind for later tests.
 */
package com.inet.textui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Runs the console UI over the group of a panel with a labelled text field and a check box; the answers come on
 * System.in one line per read, as from a terminal.
 */
public class BaseTextUITest
{
    @Test
    public void editsPanelFields() throws Exception
    {
        JPanel panel = new JPanel();
        panel.setBorder( BorderFactory.createTitledBorder( "Account" ) );
        JTextField name = new JTextField( "Bob" );
        JCheckBox news = new JCheckBox( "Newsletter" );
        panel.add( new JLabel( "Name:" ) );
        panel.add( name );
        panel.add( news );
        Group group = new PanelGroup( panel );
        String[] lines = { "Alice\n", "y\n" };
        // Each bulk read yields exactly one whole answer line, as a terminal would. The
        // single-byte read throws, so this test fails if the UI reads input byte by byte.
        InputStream in = new InputStream() {
            int line;
            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }
            @Override
            public int read( byte[] b, int off, int len ) {
                byte[] data = lines[line++].getBytes( StandardCharsets.UTF_8 );
                System.arraycopy( data, 0, b, off, data.length );
                return data.length;
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        // Set only around the run and cleared in finally, so the flag cannot leak into other
        // tests.
        System.setProperty( "runningtextuitest", "true" );
        System.setIn( in );
        // Autoflush is on and the charset is UTF-8, so the buffer decodes with the same charset
        // later.
        System.setOut( new PrintStream( out, true, StandardCharsets.UTF_8 ) );
        try {
            new BaseTextUI() {
                boolean given;
                @Override
                public Group getNextGroup() {
                    // The first call returns the group and every later call returns null, after
                    // which the output is expected to end with "Finished".
                    Group next = given ? null : group;
                    given = true;
                    return next;
                }
            }.run();
        } finally {
            System.setIn( oldIn );
            System.setOut( oldOut );
            System.clearProperty( "runningtextuitest" );
        }
        String text = out.toString( StandardCharsets.UTF_8 );
        assertEquals( "Alice", name.getText() );
        assertTrue( news.isSelected() );
        assertTrue( text.contains( "Account" ), text );
        // The label "Name:" loses its colon, and the field's current value "Bob" appears in
        // parentheses; the answer "Alice" replaces it.
        assertTrue( text.contains( "Name (Bob) : " ), text );
        // Capital N marks no as the default; the scripted "y" selects the box.
        assertTrue( text.contains( "Newsletter (y/N): " ), text );
        assertTrue( text.trim().endsWith( "Finished" ), text );
    }

    /**
     * A text area of a little over eighty characters that trims to fewer is printed as one line.
     */
    @Test
    public void printsTextAreaThatTrimsBelowLineWidth() throws Exception
    {
        JPanel panel = new JPanel();
        // The text is 79 x plus 5 blanks, 84 characters in all, but only 79 after trimming.
        String line = "x".repeat( 79 );
        panel.add( new JTextArea( line + "     " ) );
        Group group = new PanelGroup( panel );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        System.setProperty( "runningtextuitest", "true" );
        System.setOut( new PrintStream( out, true, StandardCharsets.UTF_8 ) );
        try {
            new BaseTextUI() {
                boolean given;
                @Override
                public Group getNextGroup() {
                    Group next = given ? null : group;
                    given = true;
                    return next;
                }
            }.run();
        } finally {
            System.setOut( oldOut );
            System.clearProperty( "runningtextuitest" );
        }
        String text = out.toString( StandardCharsets.UTF_8 );
        // The 79 characters followed directly by a newline show that the trailing blanks were
        // dropped and no wrap occurred.
        assertTrue( text.contains( line + "\n" ), text );
        assertTrue( text.trim().endsWith( "Finished" ), text );
    }
}
