package com.inet.pdfc.results;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.textselection.TextInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This utility is used to test if {@link TextInfo}s will be available for the page.
 *
 */
@InternalApi
public class TextSelectionUtil
{

    /**
     * Get the text infos for a {@link ResultPage}. If the given page is not a real page,
     * this method will return an empty list.
     *
     * @see CollapsePagesModelData#isRealPage(ResultPage)
     *
     * @param page the current active page
     * @return the text infos of the page
     */
    public static List<TextInfo> getTextInfos( ResultPage page )
    {
        // Placeholder pages are not real pages, so they get an empty list instead of reaching the
        // render source.
        return CollapsePagesModelData.isRealPage( page ) ? (List<TextInfo>)page.getTextInfos() : new ArrayList<>();
    }

}
