package com.inet.report.renderer.base;

import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.LayoutFactory;
import com.inet.report.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * A manager implementation to find the {@link FieldElement}s which needs to have some
 * special formatting as they are used as currency fields. On the end of a {@link Section} all
 * {@link FieldElement}s which are candidates for a special currency handling are kept and in the
 * beginning of the {@link Section} all {@link FieldElement}s are modified for this special
 * formatting.<br/>
 */
public class CurrencyFieldManager implements SectionListener {

    private List<CurrencyFieldLayout> layouts = new ArrayList<>();

    private final CurrencyFieldFactory factory;

    CurrencyFieldManager( CurrencyFieldFactory factory ) {
        this.factory = factory;
    }

    /**
     * Constructs a new instance of <code>CurrencyFieldManager</code>.
     *
     * @param engine the engine to use for the currency measuring
     * @param fields the {@link Fields} instance used by the engine
     */
    public CurrencyFieldManager( LayoutFactory engine, Fields fields ) {
        this( new CurrencyFieldFactory( engine, fields ) );
    }

    /**
     * Called on start of a section.
     *
     * @param section the section that starts
     */
    public void onSectionStart( Section section ) {
        // Layouts are created at section end and applied here at the next start of that section. A
        // field element without a stored layout is left unchanged.
        for( Element e : section.getElements() ) {
            if( e instanceof FieldElement ) {
                final CurrencyFieldLayout layout = findLayout( (FieldElement)e );
                if( layout != null ) {
                    layout.layout();
                }
            }
        }
    }

    /**
     * @param element to search
     * @return the layout
     */
    private CurrencyFieldLayout findLayout( FieldElement element ) {
        // Matches by identity. If several layouts hold the same element, the one added first wins.
        for( CurrencyFieldLayout layout : layouts ) {
            if( layout.getFieldElement() == element ) {
                return layout;
            }
        }
        return null;
    }

    /**
     * Called on end of a section.
     *
     * @param section the section that ends
     */
    public void onSectionEnd( Section section ) {
        // A new layout is created only for a qualifying element that has no stored layout yet. Each new
        // layout adds its text elements to the section and its formulas to the fields.
        for( Element e : section.getElements() ) {
            if( isCurrencyField( e ) && findLayout( (FieldElement)e ) == null ) {
                CurrencyFieldLayout layout = factory.createLayout( (FieldElement)e, section );
                layouts.add( layout );
            }
        }
    }

    /**
     * 
     * @param e the element to check
     * @return true when e is a currency field
     */
    boolean isCurrencyField( Element e ) {
        // Qualifies only with a field whose value type is 6 or 7, and with either symbol type 1 or
        // a symbol type formula set.
        if( e instanceof FieldElement ) {
            Field field = e.getField();
            if( field != null
                && (field.getValueType() == 6 || field.getValueType() == 7)
                && (((FieldElement)e).getCurrencySymbolType() == 1 || ((FieldElement)e)
                    .getCurrencySymbolTypeFormula() != null) ) {
                return true;
            }
        }
        return false;
    }
}
