package com.inet.report.renderer.base;

import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.LayoutProvider;
import com.inet.report.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle currency fields to layout currency fields with outside symbol.
 */
public class CurrencyFieldHandler implements SectionListener
{

    /**
     * One layout per collected currency field. Collecting the same section twice adds duplicates,
     * and findState then always returns the first.
     */
    private List<CurrencyFieldLayout> currencyFields = new ArrayList<CurrencyFieldLayout>();

    private final FieldTextBuilder factory;

    /**
     * Create a new currency handler with a specific text builder.
     *
     * @param factory text factory
     */
    CurrencyFieldHandler( FieldTextBuilder factory )
    {
        this.factory = factory;
    }

    /**
     * Create a new currency handler with default text builder.
     *
     * @param fg the layout provider
     * @param fields fields to be used to build formulas
     */
    public CurrencyFieldHandler( LayoutProvider fg, Fields fields )
    {
        this( new FieldTextBuilder( fg, fields ) );
    }

    @Override
    public void applyToSection( Section section )
    {
        for( Element e : section.getElements() )
        {
            if( e instanceof FieldElement )
            {
                CurrencyFieldLayout field = findState( (FieldElement)e );
                if( field != null )
                {
                    field.layoutCurrency();
                }
            }
        }
    }

    private CurrencyFieldLayout findState( FieldElement element )
    {
        for( CurrencyFieldLayout field : currencyFields )
        {
            // Matched by identity, so a copy of the element is not found.
            if( field.getElement() == element )
            {
                return field;
            }
        }
        return null;
    }

    @Override
    public void collectSection( Section section )
    {
        for( Element e : section.getElements() )
        {
            if( isCurrencyField( e ) && findState( (FieldElement)e ) == null )
            {
                CurrencyFieldLayout ftext = factory.createFieldText( (FieldElement)e, section );
                currencyFields.add( ftext );
            }
        }
    }

    /**
     * Check whether the element is a field element of value type 6 or 7 with currency symbol type 1 or a currency
     * symbol type formula.
     *
     * @param e the element
     * @return true if the element needs a currency layout
     */
    boolean isCurrencyField( Element e )
    {
        if( e instanceof FieldElement )
        {
            Field f = e.getField();
            // The && operators bind tighter than ||, so the formula checks form one alternative. A
            // non-empty symbol-type formula qualifies because it may yield type 1 at render time.
            if( f != null && ( f.getValueType() == 6 || f.getValueType() == 7 )
                && ( ( (FieldElement)e ).getCurrencySymbolType() == 1 || ( (FieldElement)e )
                    .getCurrencySymbolTypeFormula() != null
                    && ( (FieldElement)e ).getCurrencySymbolTypeFormula().getFormula() != null
                    && ( (FieldElement)e ).getCurrencySymbolTypeFormula().getFormula().length() > 0 ) )
            {
                return true;
            }
        }
        return false;
    }

}
