package com.inet.pdfc.plugin.pdfparserconfig;

import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Sort filter that does not sort the elements and returns them unchanged.
 */
public class NoCmapSortFilter extends SortFilterBase
{

    /**
     * Init with internal name.
     */
    public NoCmapSortFilter()
    {
        // The name must equal EXTENSION_NAME_CMAP, the value stored in the profile filter list.
        super( PDFParserConfigPlugin.EXTENSION_NAME_CMAP );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DrawableElement> sortOrFilterPage( int nr, List<DrawableElement> elements, boolean isFirst,
                                                   @Nullable List<CompareDiffGroup> compareDiffs )
    {
        // Returns the same list instance, so order and content stay exactly as the parser produced
        // them.
        return elements;
    }

}
