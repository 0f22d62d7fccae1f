/*
 * Gives each distinct font layout a single shared wrapper per session and forwards every
 * measurement and font query to the wrapped layout. wrap() finds or lazily creates the session's
 * SessionState. It returns an existing wrapper when one is registered, and otherwise appends the
 * layout to a list and stores its list index in a new wrapper. Because the layout reference is
 * transient, unwrap() can reload it from the current session's list by that index, so it relies on
 * that session's state holding the entry.
 */
package com.inet.report.renderer.doc;

import com.inet.font.layout.FontLayout;
import com.inet.thread.SessionLocal;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The layout wrapper for fonts. Instead of duplicate {@link FontLayout} objects, it can be used without any functional changes.
 * The wrapped layouts are held per session.
 */
public class CachedFontLayout extends FontLayout
{

    /**
     * Holds one SessionState per session; wrap() creates it on first use.
     */
    private static final SessionLocal<SessionState> sessionState = new SessionLocal<>();

    private transient FontLayout wrappedLayout;

    /**
     * Position of the wrapped layout in the session's layouts list, used to restore the reference
     * after the transient field comes back empty.
     */
    private int layoutIndex;

    private CachedFontLayout( FontLayout wrappedLayout, int layoutIndex )
    {
        // Copying name, style and size into the base class lets those properties be read without
        // unwrapping.
        super( wrappedLayout.getName(), wrappedLayout.getStyle(), wrappedLayout.getSizeTwips() );
        this.wrappedLayout = wrappedLayout;
        this.layoutIndex = layoutIndex;
    }

    /**
     * Wraps a layout if not already done.
     * 
     * @param wrappedLayout the layout
     * @return wrapped layout
     */
    public static CachedFontLayout wrap( FontLayout wrappedLayout )
    {
        SessionState sessionState = CachedFontLayout.sessionState.get();
        if( sessionState == null )
        {
            CachedFontLayout.sessionState.set( sessionState = new SessionState() );
        }
        CachedFontLayout wrapper = sessionState.layoutToWrapper.get( wrappedLayout );
        if( wrapper != null )
        {
            return wrapper;
        }
        // The index is the list size before the add, so the third distinct layout gets index 2,
        // which matches layouts.get(2) in unwrap().
        int layoutIndex = sessionState.layouts.size();
        sessionState.layouts.add( wrappedLayout );
        wrapper = new CachedFontLayout( wrappedLayout, layoutIndex );
        sessionState.layoutToWrapper.put( wrappedLayout, wrapper );
        // Registering the wrapper as its own key makes wrap(wrapper) return that same wrapper
        // instead of nesting a second one.
        sessionState.layoutToWrapper.put( wrapper, wrapper );
        return wrapper;
    }

    /**
     * Unwraps the layout.
     * 
     * @return the layout
     */
    @Override
    public FontLayout unwrap()
    {
        // A transient field is null after deserialization, so the layout is looked up again by
        // index in the current session.
        if( wrappedLayout == null )
        {
            wrappedLayout = sessionState.get().layouts.get( layoutIndex );
        }
        return wrappedLayout;
    }

    @Override
    public int stringWidthSpecial( String s )
    {
        return unwrap().stringWidthSpecial( s );
    }

    @Override
    public int charWidth( int ch )
    {
        return unwrap().charWidth( ch );
    }

    @Override
    public int getAscent()
    {
        return unwrap().getAscent();
    }

    @Override
    public int getDescent()
    {
        return unwrap().getDescent();
    }

    @Override
    public int getLeading()
    {
        return unwrap().getLeading();
    }

    @Override
    public int stringWidth( String s )
    {
        return unwrap().stringWidth( s );
    }

    @Override
    public int getItalicIndent()
    {
        return unwrap().getItalicIndent();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        if( obj instanceof FontLayout )
        {
            // Compares the unwrapped forms of both sides, so a wrapper can equal a raw layout as
            // well as another wrapper.
            return unwrap().equals( ( (FontLayout)obj ).unwrap() );
        }
        return false;
    }

    @Override
    public Font getJavaFont()
    {
        return unwrap().getJavaFont();
    }

    @Override
    public boolean isSymbolCodePage()
    {
        return unwrap().isSymbolCodePage();
    }

    @Override
    public void setExtraLeading( int leading )
    {
        // This changes the wrapped layout itself, so every holder of this session's wrapper sees
        // the new leading.
        unwrap().setExtraLeading( leading );
    }

    @Override
    public int getExtraLeading()
    {
        return unwrap().getExtraLeading();
    }

    @Override
    public boolean canDisplay( char c )
    {
        return unwrap().canDisplay( c );
    }

    @Override
    public HashMap<Character, FontLayout> getCharToFontLayoutMap()
    {
        return unwrap().getCharToFontLayoutMap();
    }

    @Override
    public String toString()
    {
        return unwrap().toString();
    }

    private static class SessionState
    {
        /**
         * Keys are both original layouts and their wrappers.
         */
        private Map<FontLayout, CachedFontLayout> layoutToWrapper = new HashMap<>();

        /**
         * Entries are only appended here, so an index handed out by wrap() stays valid for the
         * session.
         */
        private List<FontLayout> layouts = new ArrayList<>();
    }
}
