package com.inet.config.recovery;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An OutputStream that appends the written text to a text area, e.g. to show the console output in a window. Only the
 * last lines are kept.
 */
public class TextAreaOutputStream extends OutputStream {

    private final JTextArea textArea;

    private final int maxLines;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Create a new stream.
     *
     * @param textArea the text area to write to
     * @param maxLines the count of lines that are kept, older lines are removed
     */
    public TextAreaOutputStream( JTextArea textArea, int maxLines ) {
        this.textArea = textArea;
        this.maxLines = maxLines;
    }

    @Override
    public synchronized void write( int b ) {
        buffer.write( b );
        if( b == '\n' ) {
            flush();
        }
    }

    @Override
    public synchronized void write( byte[] b, int off, int len ) {
        buffer.write( b, off, len );
        flush();
    }

    @Override
    public synchronized void flush() {
        if( buffer.size() == 0 ) {
            return;
        }
        final String text = new String( buffer.toByteArray(), Charset.defaultCharset() );
        buffer.reset();
        Runnable append = () -> {
            textArea.append( text );
            int lines = textArea.getLineCount();
            if( maxLines > 0 && lines > maxLines ) {
                try {
                    textArea.replaceRange( "", 0, textArea.getLineStartOffset( lines - maxLines ) );
                } catch( javax.swing.text.BadLocationException e ) {
                    // the line count was checked, can not occur
                }
            }
            textArea.setCaretPosition( textArea.getDocument().getLength() );
        };
        if( SwingUtilities.isEventDispatchThread() ) {
            append.run();
        } else {
            SwingUtilities.invokeLater( append );
        }
    }
}
