package com.inet.pdfc.generator.model.text;

import java.text.BreakIterator;
import java.text.CharacterIterator;

import javax.annotation.Nonnull;

/**
 * A {@link BreakIterator} that delegates all calls to another one. The wrapped variant replaces null (\0) characters
 * before setting the text.
 */
public class NullCharBreakIterator extends BreakIterator {

    /**
     * Wraps a break iterator with one doing the replace calls of null characters. The {@link #setText(String)} now
     * searches and replaces the String BEFORE sending it into the delegate {@link BreakIterator}
     *
     * @param iterator the iterator to keep the real calls except for setText
     * @return a wrapped iterator
     */
    public static NullCharBreakIterator wrap( BreakIterator iterator ) {
        return new NullCharBreakIterator( iterator ) {
            @Override
            public void setText( @Nonnull String newText ) {
                // One character is swapped for another, so the length and all break offsets stay
                // the same as in the caller's text.
                String fixedText = newText.replace( '\0', nullReplacement );
                delegate.setText( fixedText );
            }
        };
    }

    BreakIterator delegate;
    /**
     * Static and package-visible, so changing it affects every wrapped iterator.
     */
    static char nullReplacement = 'a';

    /**
     * Package-private; outside code obtains instances through wrap, which is the only path that
     * replaces null characters.
     */
    NullCharBreakIterator( BreakIterator delegate ) {
        this.delegate = delegate;
    }

    @Override
    public int next() {
        return delegate.next();
    }

    @Override
    public int following( int offset ) {
        return delegate.following( offset );
    }

    @Override
    public int first() {
        return delegate.first();
    }

    @Override
    public int last() {
        return delegate.last();
    }

    @Override
    public int next( int n ) {
        return delegate.next( n );
    }

    @Override
    public int previous() {
        return delegate.previous();
    }

    @Override
    public int current() {
        return delegate.current();
    }

    @Override
    public CharacterIterator getText() {
        return delegate.getText();
    }

    @Override
    public void setText( CharacterIterator newText ) {
        delegate.setText( newText );
    }

    @Override
    public void setText( @Nonnull String newText ) {
        delegate.setText( newText );
    }
}
