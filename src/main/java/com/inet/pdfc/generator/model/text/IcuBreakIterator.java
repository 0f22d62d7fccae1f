package com.inet.pdfc.generator.model.text;

import java.text.BreakIterator;
import java.text.CharacterIterator;

/**
 * A {@link BreakIterator} that delegates all calls to an ICU4J break iterator.
 */
public class IcuBreakIterator extends BreakIterator {

    private final com.ibm.icu.text.BreakIterator delegate;

    /**
     * Creates a simple default {@link com.ibm.icu.text.BreakIterator#getWordInstance()} using ICU4J
     */
    public IcuBreakIterator() {
        // Uses ICU's default locale word instance.
        this( com.ibm.icu.text.BreakIterator.getWordInstance());
    }

    /**
     * Break iterator with a delegate from ICU4J
     *
     * @param delegate The ICU BreakIterator
     */
    public IcuBreakIterator(com.ibm.icu.text.BreakIterator delegate) {
        this.delegate = delegate;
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
    public int next() {
        return delegate.next();
    }

    @Override
    public int previous() {
        return delegate.previous();
    }

    @Override
    public int following( int offset ) {
        return delegate.following( offset );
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
}
