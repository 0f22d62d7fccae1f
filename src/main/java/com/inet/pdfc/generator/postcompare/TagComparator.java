package com.inet.pdfc.generator.postcompare;

import com.inet.annotations.JsonData;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.TagElement;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Comparator for {@link TagElement}
 */
public class TagComparator extends AbstractDiffComparator
{
    /**
     * When false, texts are lowercased before they are compared.
     */
    private boolean caseSensitive;

    /**
     * Create a new TagComparator instance
     * 
     * @param config the configuration profile
     */
    public TagComparator( IProfile config )
    {
        this.caseSensitive = config.getBool( PDFCProperty.COMPARE_TEXT_CASE_SENSITIVE );
    }

    /**
     * Compare two tag elements
     * 
     * @param expectedTag first <code>TagElement</code>
     * @param documentTag second <code>TagElement</code>
     * @param last flag passed on by the caller, not used here
     * @return <code>PostCompareResult</code> in case both <code>TagElement</code> are not equal, <code>null</code> otherwise
     */
    public PostCompareResult compareTags( TagElement expectedTag, TagElement documentTag, boolean last )
    {
        List<AttributeDifference<?>> diffs = null;

        // Check the alternate text.
        String pAlt = normalizeText( expectedTag.getAltText() );
        // A null text counts as an empty string, so null and "" match.
        String aAlt = normalizeText( documentTag.getAltText() );
        if( !pAlt.equals( aAlt ) )
        {
            // The diff keeps the texts as given, without lowercasing or null mapping.
            diffs = addDiff( diffs, new TagLabelDiff( expectedTag.getAltText(), documentTag.getAltText() ) );
        }

        String pActual = normalizeText( expectedTag.getActualText() );
        String aActual = normalizeText( documentTag.getActualText() );
        if( !pActual.equals( aActual ) )
        {
            // A differing actual text is not reported when each tag's actual text equals its own
            // alt text, because the alt text diff already covers that change.
            if( !(pAlt.equals( pActual ) && aAlt.equals( aActual )) )
            {
                diffs = addDiff( diffs, new TagLabelDiff( expectedTag.getActualText(), documentTag.getActualText() ) );
            }

        }

        // Null means the tags match.
        if( diffs == null || diffs.isEmpty() )
        {
            return null;
        }
        return new PostCompareResult( diffs, DiffGroup.GroupType.Modified, null );
    }

    private @Nonnull String normalizeText( @Nullable String t )
    {
        // Lowercasing uses the default locale.
        return t != null ? (caseSensitive ? t : t.toLowerCase()) : "";
    }


    /**
     * A difference of the corresponding labels between two {@link TagElement}
     */
    @JsonData
    public static class TagLabelDiff extends AttributeDifference<String>
    {

        /**
         * Create a new TagLabelDiff instance
         * 
         * @param expected expected label
         * @param actual actual label
         */
        public TagLabelDiff( String expected, String actual )
        {
            // The string is a message key that goes with the tag diff type.
            super( TYPE.TAG, expected, actual, "PostDiff.tag.label" );
        }
    }


    @Override
    public PostCompareResult compareElements( PagedElement e1, PagedElement e2, boolean e1Read )
    {
        // The caller must pass TagElement instances, otherwise a ClassCastException is thrown.
        return compareTags( (TagElement)e1, (TagElement)e2, e1Read );
    }
}
