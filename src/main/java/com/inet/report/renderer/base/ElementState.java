package com.inet.report.renderer.base;

import com.inet.report.AbstractFontElement;
import com.inet.report.Element;
import com.inet.report.FormulaField;
import com.inet.report.Hack;
import com.inet.report.layout.FontContext;

import javax.annotation.Nullable;

/**
 * Internal class to save the state of the element.
 *
 * @param <T> the element type
 */
public class ElementState<T extends Element> {

    //ref to the containing section state
    private final SectionState parent;

    //element, which generates new engine elements
    private final T element;

    // remember the page, a currency symbol field was printed for
    private int lastPageDisplayedFor = -1;

    //fontContext of Element
    private FontContext fontContext;

    ElementState( SectionState parent, T element ) {
        this.parent = parent;
        this.element = element;
    }

    SectionState getParent() {
        return this.parent;
    }

    public T getModel() {
        return this.element;
    }

    /**
     * Checks if this currency symbol has already been printed on this page.
     * 
     * @param currentPage the current page
     * @return <code>true</code>, if this symbol has already been printed on this page; <code>false</code>
     * otherwise
     */
    public boolean showedSymbolFor( int currentPage ) {
        // Only a page higher than the last one counts as new; a repeated or lower page number
        // reports the symbol as already shown.
        if( currentPage > this.lastPageDisplayedFor ) {
            this.lastPageDisplayedFor = currentPage;
            return false;
        }

        return true;
    }

    public void setLastValue( Object value ) {
        Hack.setLastValue( this.element, value );
    }

    public Object getLastValue() {
        return Hack.getLastValue( this.element );
    }

    public void setSecondLastValue() {
        Hack.setSecondLastValue( this.element );
    }

    public void reset() {
        // nothing by default
      
    }

    protected boolean isEmpty( FormulaField formula ) {
        return formula == null || formula.isEmpty();
    }
    
    /**
     * If no font format formula is set, the font context can be reused.
     * 
     * @return a font context which can be updated and reused for further lines or {@code null} if
     *         none has been stored
     */
    @Nullable
    public FontContext getFontContext()
    {
      return fontContext;

    }

    /**
     * Stores the font context for reuse if no font format formula is set on the element.
     * 
     * @param fontContext a font context which can be updated and reused for further lines
     */
    public void setFontContext( FontContext fontContext )
    {
      // The context is cached only when no font formula is set, since any formula could change the
      // font per record and make a cached context stale.
      if(    isEmpty( ((AbstractFontElement)element ).getFontColorFormula() )
          && isEmpty( ((AbstractFontElement)element).getFontNameFormula() )
          && isEmpty( ((AbstractFontElement)element).getFontSizeFormula() )
          && isEmpty( ((AbstractFontElement)element).getFontStyleFormula() )
          && isEmpty( ((AbstractFontElement)element).getUnderlineFormula() )
          && isEmpty( ((AbstractFontElement)element).getStrikeoutFormula() ) )
      {
        this.fontContext = fontContext;
      }
    }
}
