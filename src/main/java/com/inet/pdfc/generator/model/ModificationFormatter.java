/*
 * Turns a Modification into one localized sentence. format takes both affected element lists and
 * finds each side's common base type with getBaseType. It then uses isText to decide whether the
 * elements are read as text, and builds a prefix label, the quoted content of each side and a list
 * of attribute-change messages. These fill a resource string picked by modification type plus a
 * singular or plural suffix. The protected helpers can be overridden; format calls getContent
 * through the instance, so an override also changes the quoting format produces.
 */
package com.inet.pdfc.generator.model;

import com.inet.pdfc.generator.model.Modification.ModificationType;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.AnnotationElement.AnnotationSubtype;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Takes a modification and formats this into a human readable string. The modification is formatted with the
 * appropriate resource string, which includes parts of the modification into placeholders.
 */
public class ModificationFormatter
{

    /**
     * Formats the modification to a {@link String}
     * 
     * @param m the modification to format
     * @return the formatted modification as {@link String}
     */
    public @Nonnull String format( @Nonnull Modification m )
    {
        List<PagedElement> affectedFirst = m.getAffectedElements( true );
        List<PagedElement> affectedSecond = m.getAffectedElements( false );

        ElementType noBaseFirst = getBaseType( affectedFirst );
        ElementType noBaseSecond = getBaseType( affectedSecond );

        // Annotations never count as text here, even when isText accepts them, so annotation
        // content is joined with ", " and location changes of annotations are not singled out.
        boolean isTextModification = false;
        {
            isTextModification = isText( noBaseFirst, affectedFirst ) || isText( noBaseSecond, affectedSecond );
            if( noBaseFirst == ElementType.Annotation || noBaseSecond == ElementType.Annotation )
            {
                isTextModification = false;
            }
        }
        
        String suffix = ".plural";
        // Singular when the first document has exactly one element, or it has none and the second
        // has at most one, or the change is text or merged. For example, 2 removed images and
        // nothing added give ".plural", while 3 removed words give ".singular" because text counts
        // as one change.
        if( (affectedFirst.size() <= 1 && affectedFirst.size() != 0) || (affectedFirst.size() == 0 && affectedSecond.size() <= 1) || isTextModification || m.isShouldPageElementMerge() )
        {
            suffix = ".singular";
        }

        // The prefix describes the first document's elements if there are any, otherwise the
        // second's; a null type from mixed elements falls back to the "Element" key in
        // getPrefixLabel.
        List<PagedElement> list1 = affectedFirst.size() > 0 ? affectedFirst : affectedSecond;
        ElementType type = affectedFirst.size() > 0 ? noBaseFirst : noBaseSecond;

        // showNumber false and firstinlabel true: the label has no count and keeps its leading
        // capital.
        final String prefixLabel = getPrefixLabel(type, type == ElementType.Annotation ? getSubType( list1 ) : null, list1.size(), false, true);

        String removed = getContent( affectedFirst, isTextModification, noBaseFirst );
        String added = getContent( affectedSecond, isTextModification, noBaseSecond );

        ModificationType modificationType;
        AttributeDifference<?> locationModifications = null;
        // A position change of text, or of an image on both sides, turns the sentence into an
        // attribute-difference sentence, whatever type the modification itself carries.
        if((isTextModification || (noBaseFirst == ElementType.Image && noBaseSecond == ElementType.Image)) && (locationModifications = getLocationChange( m )) != null)
        {
            modificationType = ModificationType.attributeDifference;
        }
        else
        {
            modificationType = m.getModificationType();
        }

        // Merged modifications show only the first element of each side and no attribute list.
        if (m.isShouldPageElementMerge()) {
            if(!affectedFirst.isEmpty()) {
                List<PagedElement> singleElement = new ArrayList<>();
                singleElement.add(affectedFirst.get(0));
                removed = getContent(singleElement, isTextModification, noBaseFirst);
            }
            if(!affectedSecond.isEmpty()) {
                List<PagedElement> singleElement = new ArrayList<>();
                singleElement.add(affectedSecond.get(0));
                added = getContent(singleElement, isTextModification, noBaseSecond);
            }
            return Msg.getMsg( "Modification." + modificationType +  suffix, prefixLabel, removed, added, "");
        }
        // add short diff
        List<AttributeDifference<?>> modifications = m.getAttributeDifferences();
        String modificationsString;
        if(locationModifications != null)
        {
            // The list is copied so the Modification's own list stays untouched while the location
            // difference is moved to the end, where the coordinates appended by getPosition follow
            // it.
            modifications = new ArrayList<>( modifications );
            modifications.remove( locationModifications );
            modifications.add( locationModifications );
            modificationsString = getModifications( modifications ) + getPosition(affectedFirst, affectedSecond);
        }
        else
        {
            modificationsString = getModifications( modifications );
        }
        // For add, remove, replace and the other non-attribute types, a non-empty change list
        // replaces the whole sentence with just the joined change messages.
        if( modificationType != ModificationType.attributeDifference && modifications != null && !modifications.isEmpty() )
        {
            return modificationsString;
        }

        // Arguments in order: prefix label, removed content, added content, joined attribute
        // changes.
        return Msg.getMsg( "Modification." + modificationType +  suffix, prefixLabel, removed, added, modificationsString);
    }

    /**
     * Returns the one base type shared by all elements, null for an empty list or for mixed base
     * types; for example, an image next to a text element gives null.
     */
    protected ElementType getBaseType(List<PagedElement> list)
    {
        ElementType result = null;
        for(PagedElement element : list)
        {
            ElementType base = element.getType().getBaseType();
            if(result == null)
            {
                result = base;
            }
            else if(result != base)
            {
                return null;
            }
        }
        return result;
    }

    /**
     * Reads each element's label as an annotation subtype and returns it only if all elements
     * agree; an empty list or any disagreement gives null.
     */
    protected AnnotationSubtype getSubType(List<PagedElement> list)
    {
        AnnotationSubtype result = null;
        for(PagedElement element : list)
        {
            AnnotationSubtype subType = AnnotationElement.AnnotationSubtype.fromName(element.getLabel());
            if(result == null)
            {
                result = subType;
            }
            else if(result != subType)
            {
                return null;
            }
        }
        return result;
    }

    /**
     * Matches by simple class name and returns the first text or image location difference in list
     * order, or null.
     */
    protected AttributeDifference<?> getLocationChange(Modification m)
    {
        if(m.getAttributeDifferences() != null && m.getAttributeDifferences().size() > 0)
        {
            for(AttributeDifference<?> diff : m.getAttributeDifferences())
            {
                if("TextLocationDiff".equals( diff.getClass().getSimpleName() ))
                {
                    return diff;
                }
                if("ImageLocationDiff".equals( diff.getClass().getSimpleName() ))
                {
                    return diff;
                }
            }
        }
        return null;
    }

    /**
     * Joins the change messages with ", " in list order; null or empty input gives "".
     */
    protected @Nonnull String getModifications(List<AttributeDifference<?>> modificationList)
    {
        String replacedAttributes = "";
        if(modificationList != null && modificationList.size() > 0)
        {
            StringBuilder replacedAttributesSB = new StringBuilder();
            for( AttributeDifference<?> modification : modificationList )
            {
                if(replacedAttributesSB.length() > 0)
                {
                    replacedAttributesSB.append( ", " );
                }
                replacedAttributesSB.append( modification.getMessage() );
            }
            replacedAttributes = replacedAttributesSB.toString();
        }
        return replacedAttributes;
    }

    protected String getContent( List<PagedElement> list, boolean isTextModification, ElementType noBase ) {
        if (list == null || list.isEmpty()) {
            return "";
        }

        // Text words are joined with a space; annotations treated as text are joined with "', '"
        // so that, after the outer quotes are added, each comment appears quoted on its own. For
        // example, words Hello and World give 'Hello World', and comments a and b give 'a', 'b'.
        String delimiter = isTextModification ? (noBase == ElementType.Annotation ? "', '" : " ") : ", ";
        StringBuilder sb = new StringBuilder();
        for (PagedElement pagedElement : list) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }

            // Elements without display text add nothing of their own.
            String text = getDisplayText(pagedElement);
            if (text != null) {
                sb.append(text);
            }
        }
        // The quotes are added only around non-empty content, so an empty side stays "".
        return sb.length() > 0 ? "'" + sb.toString() + "'" : "";
    }

    /**
     * Only elements whose type is exactly Annotation get special text: a "Comment: " prefix is cut
     * off, otherwise a custom-data entry under the key from getCustomDataKey replaces the label if
     * present.
     */
    private String getDisplayText(PagedElement pagedElement)
    {
        String label = pagedElement.getLabel();

        if (pagedElement.getType() == ElementType.Annotation)
        {
            if (label != null && label.startsWith("Comment: "))
            {
                label = label.substring("Comment: ".length());
            }
            else if (pagedElement instanceof CustomDataHolder)
            {
                CustomDataHolder holder = (CustomDataHolder) pagedElement;
                Map<String, String> customData = holder.getCustomData();

                if (customData == null)
                {
                    return label;
                }

                String linkKey = getCustomDataKey(label);
                String customLabel = customData.get(linkKey);
                if(customLabel != null)
                {
                    label = customLabel;
                }
            }
        }
        return label;
    }

    /**
     * Text, TextWord and Tag always count as text; Annotation counts only if every element either
     * has a "Comment: " label or a custom-data entry under its key, so one plain annotation makes
     * the whole list non-text; a null base type never does.
     */
    protected boolean isText( ElementType noBase, List<PagedElement> list )
    {
        if(noBase == null)
        {
            return false;
        }
        boolean isTextModification;
        switch ( noBase )
        {
            case Annotation:
                isTextModification = true;

                for (PagedElement pageElement : list)
                {
                    String label = pageElement.getLabel();
                    if(label != null && label.startsWith( "Comment: " ))
                    {
                        continue;
                    }

                    if( pageElement instanceof CustomDataHolder )
                    {
                        CustomDataHolder holder = (CustomDataHolder) pageElement;
                        Map<String, String> customData = holder.getCustomData();

                        if (customData != null && customData.get(getCustomDataKey(label)) != null) {
                            continue;
                        }
                    }

                    isTextModification = false;
                    break;
                }
                break;
            case Text:
            case TextWord:
            case Tag:
                isTextModification = true;
                break;
            default:
                isTextModification = false;
                break;
        }
        return isTextModification;
    }

    /**
     * Link annotations take their display text from the "Link" entry, all other labels from
     * "Comment".
     */
    private String getCustomDataKey(String label)
    {
        return AnnotationSubtype.fromName(label) == AnnotationSubtype.Link ? "Link" : "Comment";
    }
    
    /**
     * Needs at least one element on each side; compares only the first element of each. For
     * example, bounds starting at x 72.5, y 100 and x 80, y 100 give " ( 72.500 : 100.000 ) -> (
     * 80.000 : 100.000 )".
     */
    protected String getPosition( List<PagedElement> affected, List<PagedElement> affectedSecond )
    {
        final String positions;
        if( affected != null && affected.size() != 0 && affectedSecond != null && affectedSecond.size() != 0 )
        {
            int precision = 3;
            final StringBuilder sb = new StringBuilder();
            sb.append( " ( " );

            final Rectangle2D bounds1 = affected.get( 0 ).getBounds();
            // BigDecimal with setScale gives exactly three decimals rounded half up, without the
            // exponent form a double may print.
            BigDecimal x = new BigDecimal( bounds1.getX() );
            BigDecimal y = new BigDecimal( bounds1.getY() );

            sb.append( x.setScale( precision, RoundingMode.HALF_UP ) ).append( " : " );
            sb.append( y.setScale( precision, RoundingMode.HALF_UP ) ).append( " ) -> ( " );

            final Rectangle2D bounds2 = affectedSecond.get( 0 ).getBounds();
            x = new BigDecimal( bounds2.getX() );
            y = new BigDecimal( bounds2.getY() );

            sb.append( x.setScale( precision, RoundingMode.HALF_UP ) ).append( " : " );
            sb.append( y.setScale( precision, RoundingMode.HALF_UP ) ).append( " )" );
            positions = sb.toString();
        }
        else
        {
            positions = "";
        }
        return positions;
    }

    /**
     * Builds a resource key from the type name, or "Element" when the type is null, plus the
     * annotation subtype if given, then picks a plural or singular prefix.
     */
    protected String getPrefixLabel( ElementType type, AnnotationSubtype subtype, int size, boolean showNumber, boolean firstinlabel )
    {
        String template = type != null ? type.name() : "Element";
        if( subtype != null )
        {
            template = template + "." + subtype;
        }

        if( size > 1 )
        {
            if( showNumber )
            {
                // With showNumber, three images give "3 " followed by the "Type.Image.plural"
                // text.
                return size + " " + Msg.getMsg( "Type." + template + ".plural" );
            }

            return Msg.getMsg( "Prefix." + template + ".plural" );
        }
        
        // Sizes of 0 and 1 both take the singular branch.
        String label = null;
        String secondKey = "Prefix." + template + ".singular.second";
        // A later position in the sentence prefers a dedicated ".singular.second" text if one
        // exists; otherwise the normal singular text is lowercased at its first character, for
        // example "Image" becomes "image".
        if( !firstinlabel && Msg.hasMsg( secondKey ))
        {
            label = Msg.getMsg( secondKey );
        }
        else
        {
            label = Msg.getMsg( "Prefix." + template + ".singular" );
            if(!firstinlabel && Character.isUpperCase(label.charAt(0)))
            {
                label = Character.toLowerCase(label.charAt( 0 )) + label.substring( 1 );
            }
        }

        return label;
    }
}
