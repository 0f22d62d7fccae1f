/*
 * Formats modifications for the graphical interface. When merge is off, every call goes to the
 * ModificationFormatter behaviour unchanged. When merge is on, format uses the shorter
 * "Modification.short" resource strings with a separate description of each document's elements
 * from formatElements, and getContent drops the outer quotes the base class adds. formatElements
 * is only reached through the merged path of format.
 */
package com.inet.pdfc.generator.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.Modification.ModificationType;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Modification formatter for the graphical user interface.
 */
@InternalApi
public class ModificationFormatterGUI extends ModificationFormatter
{

    /**
     * Fixed at construction; selects between the base sentence and the short merged form.
     */
    private boolean merge;

    /**
     * Creates the formatter.
     * 
     * @param merge true to format to merged
     */
    public ModificationFormatterGUI( boolean merge )
    {
        super();
        this.merge = merge;
    }

    @Override
    protected String getContent( List<PagedElement> list, boolean isText, ElementType type )
    {
        // Strips only one leading and one trailing quote, turning 'Hello World' into Hello World;
        // empty content is returned as is.
        String content = super.getContent( list, isText, type );
        if(merge && content.startsWith( "'" ) && content.endsWith( "'" ))
        {
            return content.substring( 1, content.length()-1 );
        }
        return content;
    }
    
    @Override
    public String format( Modification m )
    {
        if(!merge)
        {
            return super.format( m );
        }
        List<PagedElement> affectedFirst = m.getAffectedElements( true );
        List<PagedElement> affectedSecond = m.getAffectedElements( false );

        ElementType noBaseFirst = getBaseType( affectedFirst );
        ElementType noBaseSecond = getBaseType( affectedSecond );

        // Text-ness is kept per side so each side's description is formatted by its own kind.
        boolean isTextFirst = isText( noBaseFirst, affectedFirst );
        boolean isTextSecond = isText( noBaseSecond, affectedSecond );
        boolean isTextModification = false;
        {
            isTextModification = isTextFirst || isTextSecond;
            if( noBaseFirst == ElementType.Annotation || noBaseSecond == ElementType.Annotation )
            {
                isTextModification = false;
            }
        }

        String suffix = ".plural";
        // Unlike the base class, two or more first-document elements always give ".plural", even
        // for text; for example, no removed elements and 3 added words still give ".singular".
        if( affectedFirst.size() <= 1 && (affectedFirst.size() != 0 || affectedSecond.size() <= 1 || isTextModification || m.isShouldPageElementMerge()) )
        {
            suffix = ".singular";
        }

        String prefixFirst = formatElements( affectedFirst, noBaseFirst, isTextFirst, true );
        // The second side is described as leading the sentence only when the first side is empty.
        String prefixSecond = formatElements( affectedSecond, noBaseSecond, isTextSecond, affectedFirst.isEmpty() );

        // Only text modifications look for a location difference here; images keep their own
        // modification type.
        AttributeDifference<?> locationModifications = isTextModification ? getLocationChange( m ) : null;

        ModificationType modificationType = locationModifications != null ? ModificationType.attributeDifference : m.getModificationType();

        if( m.isShouldPageElementMerge() )
        {
            if( !affectedFirst.isEmpty() )
            {
                List<PagedElement> singleElement = new ArrayList<>();
                singleElement.add( affectedFirst.get( 0 ) );
                prefixFirst = getContent( singleElement, isTextFirst, noBaseFirst );
            }
            if( !affectedSecond.isEmpty() )
            {
                List<PagedElement> singleElement = new ArrayList<>();
                singleElement.add( affectedSecond.get( 0 ) );
                prefixSecond = getContent( singleElement, isTextSecond, noBaseSecond );
            }
            // The short strings take three arguments: first-side text, second-side text and the
            // change list.
            return Msg.getMsg( "Modification.short." + modificationType + suffix, prefixFirst, prefixSecond, "" );
        }
        // add short diff
        List<AttributeDifference<?>> modifications = m.getAttributeDifferences();
        String modificationsString;
        if( locationModifications != null )
        {
            modifications = new ArrayList<>( modifications );
            modifications.remove( locationModifications );
            modifications.add( locationModifications );
            modificationsString = getModifications( modifications ) + getPosition( affectedFirst, affectedSecond );
        }
        else
        {
            modificationsString = getModifications( modifications );
        }
        // Any non-empty change list, including for attribute-difference modifications, replaces
        // the sentence with the joined change messages.
        if( modifications != null && !modifications.isEmpty() )
        {
            return modificationsString;
        }

        return Msg.getMsg( "Modification.short." + modificationType + suffix, prefixFirst, prefixSecond, modificationsString ).trim();
    }

    /**
     * Describes one side's elements. isText can only be true for a non-empty list, because an
     * empty list has no base type, so reading the first element is sound.
     */
    private String formatElements( List<PagedElement> affectedFirst, ElementType noBaseFirst, boolean isText, boolean noLabel )
    {
        if( isText )
        {
            if( noBaseFirst == ElementType.Tag )
            {
                if( affectedFirst.size() > 1 )
                {
                    List<String> altList = new ArrayList<>();
                    for( PagedElement pagedElement : affectedFirst )
                    {
                        String altValue = null;
                        if( pagedElement instanceof CustomDataHolder )
                        {
                            CustomDataHolder customData = (CustomDataHolder)pagedElement;
                            if( customData.getCustomData() != null )
                            {
                                altValue = customData.getCustomData().get( "alt" );
                            }
                        }
                        // A missing or blank "alt" entry falls back to the element label.
                        if( altValue == null || altValue.isBlank() )
                        {
                            altValue = pagedElement.getLabel();
                        }
                        altList.add( altValue );
                    }
                    // Several tags are listed by alt text or label, joined with ", ".
                    return Msg.getMsg( "Prefix.Tag.plural", altList.stream().collect( Collectors.joining( ", " ) ) );
                }
                PagedElement pagedElement = affectedFirst.get( 0 );
                String altValue = null;
                if( pagedElement instanceof CustomDataHolder )
                {
                    CustomDataHolder customData = (CustomDataHolder)pagedElement;
                    if( customData.getCustomData() != null )
                    {
                        altValue = customData.getCustomData().get( "alt" );
                    }
                }
                if( altValue == null || altValue.isBlank() )
                {
                    return Msg.getMsg( "Prefix.Tag.singular", pagedElement.getLabel() );
                }
                return Msg.getMsg( "Prefix.Tag.singular.alttext", pagedElement.getLabel(), altValue );
            }
            if( noBaseFirst == ElementType.Annotation )
            {
                String prefix = getPrefixLabel( noBaseFirst, getSubType( affectedFirst ), affectedFirst.size(), true, noLabel );
                if( prefix.endsWith( " " ) == false )
                {
                    prefix += " ";
                }
                // getContent has already stripped the outer quotes, so they are put back around
                // the whole list; comments a and b give a count prefix followed by 'a', 'b'.
                return prefix + (merge ? "'" : "") + getContent( affectedFirst, true, noBaseFirst ) + (merge ? "'" : "");
            }
            return getContent( affectedFirst, true, noBaseFirst );
        }
        // Non-text elements are named only by a counted or singular type label, not by content.
        return getPrefixLabel( noBaseFirst, noBaseFirst == ElementType.Annotation ? getSubType( affectedFirst ) : null, affectedFirst.size(), true, noLabel );
    }
}
