package com.inet.report.renderer.base;

import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.FontLayoutProvider;
import com.inet.report.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * this class moves static fields and formulas so that currency fields gets the right format
 */
public class CurrencyFieldPositioner implements SectionPreparer
{

  /**
   * Current fields and there used elements.
   */
  private List<CurrencyFieldWrapper> knownCurrencyFields;

  /**
   * Factory for producing the right wrapper on the given element.
   */
  private final CurrencyFieldWrapperFactory factory;

  /**
   * Init the instance
   * 
   * @param factory 
   *            factory for producing the right wrapper on the given element.
   */
  CurrencyFieldPositioner( CurrencyFieldWrapperFactory factory )
  {
    knownCurrencyFields = new ArrayList<CurrencyFieldWrapper>();
    this.factory = factory;
  }

  /**
   * Init the instance
   * 
   * @param layoutProvider 
   *            data comes from that
   * @param fields 
   *            used to produce fields with raw formatting type
   */
  public CurrencyFieldPositioner( FontLayoutProvider layoutProvider, Fields fields )
  {
    this( new CurrencyFieldWrapperFactory( layoutProvider, fields ) );
  }

  /***
   * Calls positionElements() for every known currency field as long as they are in given section. 
   * 
   * @param sec 
   *            Section to prepare
   * @see com.inet.report.renderer.base.SectionPreparer#prepareSection(com.inet.report.Section)
   */
  @Override
  public void prepareSection( Section sec )
  {
    Element[] elements = sec.getElements();
    for( Element element : elements )
    {
      if( element instanceof FieldElement )
      {
        // Only field elements registered by initSection have a wrapper; initSection must run
        // before this for positioning to happen.
        final CurrencyFieldWrapper currencyFieldNeedsPositioning = getWrapper( (FieldElement)element );
        if( currencyFieldNeedsPositioning != null )
        {
          currencyFieldNeedsPositioning.positionElements();
        }
      }
    }
  }

  /**
   * 
   * @param curEl current element
   * @return returns wrapper for given element if it exists otherwise null
   */
  private CurrencyFieldWrapper getWrapper( FieldElement curEl )
  {
    for( CurrencyFieldWrapper currencyFieldNeedsPositioning : knownCurrencyFields )
    {
      // Lookup is by identity, so a copy of the element will not match its wrapper.
      if( currencyFieldNeedsPositioning.getCurrencyField() == curEl )
      {
        return currencyFieldNeedsPositioning;
      }
    }
    return null;
  }

  /***
   * Searches every element if it IS a currency field. 
   * If it finds one it add it to memory for later processing

   * @param sec 
   *            Section to init
   * @see com.inet.report.renderer.base.SectionPreparer#initSection(com.inet.report.Section)
   */
  @Override
  public void initSection( Section sec )
  {
    for( Element curEl : sec.getElements() )
    {
      if( needsCurrencyOptions( curEl ) )
      {
        // needsCurrencyOptions has confirmed a FieldElement, so the cast cannot fail. Calling
        // initSection twice for a section registers duplicate wrappers; only the first is found.
        CurrencyFieldWrapper currencyFieldNeedsPositioning = factory.createWrapperFor( (FieldElement)curEl, sec );
        knownCurrencyFields.add( currencyFieldNeedsPositioning );
      }
    }
  }

  /**
   * 
   * @param curEl 
   *            current element
   * @return return true if element needs to be positioned otherwise false
   */
  boolean needsCurrencyOptions( Element curEl )
  {
    if( curEl instanceof FieldElement )
    {
      Field field = curEl.getField();
      if( field != null )
      {
        // return true when the field supports a currency sign
        if( ( field.getValueType() == 6 || field.getValueType() == 7 )
            && ( ( (FieldElement)curEl ).getCurrencySymbolType() == 1 || ( (FieldElement)curEl )
                .getCurrencySymbolTypeFormula() != null
                && ( (FieldElement)curEl ).getCurrencySymbolTypeFormula().getFormula() != null && ( (FieldElement)curEl ).getCurrencySymbolTypeFormula()
                .getFormula()
                .length() > 0 ) )
        {
          return true;
        }
      }
    }
    return false;
  }
}
