/*
 * Colors HTML source by rescanning the whole text after each insert or remove and setting
 * foreground attributes on tags, attribute names, values, entities and comments. The collecting
 * and coloring flags steer fireUndoableEditUpdate: while an insert or remove runs, the user's edit
 * opens a CompoundEdit and the color edits that follow join it. postCollected then fires that
 * compound as a single edit, so one undo reverts both the text and its colors.
 */
package com.inet.editor;

import java.awt.Color;

import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.CompoundEdit;

/**
 * A document for HTML source code that colors its syntax: tags, attribute names, attribute values, entities and
 * comments. The coloring is done after every change and is undone and redone together with that change.
 */
public class SyntaxDocument extends DefaultStyledDocument {

    private static final long serialVersionUID = 1L;

    private static final AttributeSet TEXT = color( Color.BLACK );

    private static final AttributeSet TAG = color( new Color( 0, 0, 160 ) );

    private static final AttributeSet ATTRIBUTE = color( new Color( 128, 0, 128 ) );

    private static final AttributeSet VALUE = color( new Color( 0, 128, 0 ) );

    private static final AttributeSet ENTITY = color( new Color( 160, 80, 0 ) );

    private static final AttributeSet COMMENT = color( Color.GRAY );

    /**
     * True only inside highlight; undo events raised then are color changes, never a user edit.
     */
    private boolean coloring;

    /**
     * True while insertString or remove runs; undo events are then gathered instead of fired at
     * once.
     */
    private boolean collecting;

    /**
     * The edit being gathered; stays null until a non-coloring event arrives during collecting.
     */
    private CompoundEdit collected;

    private static AttributeSet color( Color color ) {
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setForeground( attrs, color );
        return attrs;
    }

    @Override
    public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException {
        // Set before the change so the user's own undo event is already caught.
        collecting = true;
        try {
            super.insertString( offs, str, a );
            highlight();
        } finally {
            collecting = false;
            // In finally so a gathered edit is still fired and cleared when the change or coloring
            // throws.
            postCollected();
        }
    }

    @Override
    public void remove( int offs, int len ) throws BadLocationException {
        collecting = true;
        try {
            super.remove( offs, len );
            highlight();
        } finally {
            collecting = false;
            postCollected();
        }
    }

    /**
     * The color changes are no edits of the user; they are collected with the edit that caused them.
     */
    @Override
    protected void fireUndoableEditUpdate( UndoableEditEvent e ) {
        if( collecting ) {
            // Only a user edit can open the compound; color edits with no user edit before them
            // are dropped.
            if( collected == null && !coloring ) {
                collected = new CompoundEdit();
            }
            if( collected != null ) {
                collected.addEdit( e.getEdit() );
            }
        } else if( !coloring ) {
            // Color edits made outside insertString or remove are dropped too; any other edit
            // passes through.
            super.fireUndoableEditUpdate( e );
        }
    }

    /**
     * Fire the collected user edit together with its color changes as one edit.
     */
    private void postCollected() {
        CompoundEdit edit = collected;
        // Cleared before firing so a listener that edits again starts a fresh compound.
        collected = null;
        if( edit != null ) {
            // Ended first, so the compound is complete when listeners get it.
            edit.end();
            super.fireUndoableEditUpdate( new UndoableEditEvent( this, edit ) );
        }
    }

    /**
     * Color the whole text.
     */
    private void highlight() throws BadLocationException {
        String text = getText( 0, getLength() );
        coloring = true;
        try {
            // Resetting everything to TEXT removes colors left over from text that is no longer a
            // tag or entity.
            setCharacterAttributes( 0, text.length(), TEXT, true );
            int i = 0;
            while( i < text.length() ) {
                char c = text.charAt( i );
                if( c == '<' && text.startsWith( "<!--", i ) ) {
                    int end = text.indexOf( "-->", i + 4 );
                    // An unclosed comment is colored to the end of the text.
                    end = end < 0 ? text.length() : end + 3;
                    setCharacterAttributes( i, end - i, COMMENT, true );
                    i = end;
                } else if( c == '<' ) {
                    i = highlightTag( text, i );
                } else if( c == '&' ) {
                    int end = i + 1;
                    // At most nine letters, digits or '#' after '&'; for "&amp;" at 0, end stops
                    // at 4 on ';' and offsets 0 to 4 become ENTITY.
                    while( end < text.length() && end - i < 10 && ( Character.isLetterOrDigit( text.charAt( end ) ) || text.charAt( end ) == '#' ) ) {
                        end++;
                    }
                    if( end < text.length() && text.charAt( end ) == ';' ) {
                        setCharacterAttributes( i, end + 1 - i, ENTITY, true );
                        i = end + 1;
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }
            }
        } finally {
            coloring = false;
        }
    }

    /**
     * Color a tag with its attributes.
     * @param text the text
     * @param start the offset of the "&lt;"
     * @return the offset behind the tag
     */
    private int highlightTag( String text, int start ) {
        int len = text.length();
        int i = start + 1;
        while( i < len && !Character.isWhitespace( text.charAt( i ) ) && text.charAt( i ) != '>' ) {
            i++;
        }
        setCharacterAttributes( start, i - start, TAG, true );
        // Stopping at '<' keeps an unclosed tag from swallowing the next one.
        while( i < len && text.charAt( i ) != '>' && text.charAt( i ) != '<' ) {
            char c = text.charAt( i );
            if( c == '"' || c == '\'' ) {
                int end = text.indexOf( c, i + 1 );
                end = end < 0 ? len : end + 1;
                setCharacterAttributes( i, end - i, VALUE, true );
                i = end;
            } else if( Character.isWhitespace( c ) || c == '=' || c == '/' ) {
                i++;
            } else {
                int end = i;
                while( end < len && !Character.isWhitespace( text.charAt( end ) ) && "=>/<".indexOf( text.charAt( end ) ) < 0 ) {
                    end++;
                }
                // A word right after '=' is an unquoted value; in "<a href=x>" "href" becomes
                // ATTRIBUTE, "x" VALUE, and 10 is returned.
                setCharacterAttributes( i, end - i, i > 0 && text.charAt( i - 1 ) == '=' ? VALUE : ATTRIBUTE, true );
                i = end;
            }
        }
        if( i < len && text.charAt( i ) == '>' ) {
            setCharacterAttributes( i, 1, TAG, true );
            i++;
        }
        return i;
    }
}
