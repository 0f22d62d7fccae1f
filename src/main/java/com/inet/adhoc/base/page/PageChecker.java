package com.inet.adhoc.base.page;

import com.inet.adhoc.base.model.IEmptyCheck;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.model.filter.Op;

import java.util.List;

/**
 * There are some important page function. So, check following rules. 1. No datasource -> no report -> no data. 2. If
 * there are remaining data and exact chart or crosstab, warning 3. big size of filter -> long working time
 */
public class PageChecker {

    /**
     * Number of top-level filter groups allowed before complexFilter is reported.
     */
    public static final int FILTER_COMPLEXITY_LIMIT = 5;

    /**
     * Warnings found by the page check
     */
    public enum WARNING {

        noDataSource(PageType.Datasource),
        noDataView(PageType.DataView),
        complexFilter(PageType.Filter),
        equalFilter(PageType.Filter),
        emptyColumns(PageType.Column),
        emptyChart(PageType.Chart),
        emptyCrosstab(PageType.Crosstab),
        /**
         * Not returned by checkPages.
         */
        pagelimit(PageType.Filter),
        none(null);

        private final PageType refPage;

        /**
         * @param refPage the page that is the reason for this warning
         */
        private WARNING( PageType refPage )
        {
            this.refPage = refPage;
        }

        /**
         * @return the pageType for this warning
         */
        public final PageType getRefPage()
        {
            return refPage;
        }

        /**
         * Mesage key for this warning, eg. i18n key
         * 
         * @return a message key for this warning
         */
        @Override
        public final String toString()
        {
            // Gives the message key, e.g. "warning.noDataSource", so renaming a constant changes
            // its key.
            return "warning." + name();
        }
    }

    /**
     * check pages and validate it
     * 
     * @param pages Pages
     * @return WARNING error code
     */
    public static WARNING checkPages( List<Page> pages )
    {
        // need to check the order of warnings

        WARNING warningChartOrCross = null; // should be checked at last
        // Pages are checked in list order, so the first Datasource or DataView that is empty wins
        // over any later warning.
        for( Page page : pages )
        {

            // A missing choice counts as empty, and choices that do not implement IEmptyCheck
            // always count as filled.
            boolean empty = page.getUserChoices() == null
                ? true
                : ( page.getUserChoices() instanceof IEmptyCheck ) && ( (IEmptyCheck)page.getUserChoices() ).isEmpty();
            switch( page.getPageType() )
            {
                case Datasource:
                    if( empty )
                    {
                        return WARNING.noDataSource; // No datasource -> NO Report
                    }
                    break;
                case DataView:
                    if( empty )
                    {
                        return WARNING.noDataView; // No DataView -> NO Report
                    }
                    break;
                case Column:
                    // No report column -> Last of some is crosstab or chart => not working
                    if( empty )
                    {
                        // Unlike chart and crosstab, an empty column page overwrites an earlier
                        // chart warning, so emptyColumns takes priority.
                        warningChartOrCross = WARNING.emptyColumns;
                    }
                    else
                    {
                        // Any filled Column, Chart or Crosstab page ends the check at once,
                        // because the report then has some output.
                        return WARNING.none;
                    }
                    break;
                case Chart:
                    if( empty )
                    {
                        if( warningChartOrCross == null )
                        {
                            warningChartOrCross = WARNING.emptyChart;
                        }
                    }
                    else
                    {
                        return WARNING.none;
                    }
                    break;
                case Crosstab:
                    if( empty )
                    {
                        if( warningChartOrCross == null )
                        {
                            // A crosstab warning returns at once only when no earlier column or
                            // chart page was empty; otherwise the earlier warning is kept.
                            return WARNING.emptyCrosstab;
                        }
                    }
                    else
                    {
                        return WARNING.none;
                    }
                    break;
                case Filter: // more than FILTER_COMPLEXITY_LIMIT filters => long working time
                {
                    WARNING warn = null;
                    // Uses the same emptiness rule as above, so an empty filter is skipped rather
                    // than cast.
                    FilterVO filter = page.getUserChoices() == null
                        ? null
                        : ( page.getUserChoices() instanceof IEmptyCheck) && ( (IEmptyCheck)page.getUserChoices() ).isEmpty()
                            ? null
                            : (FilterVO)page.getUserChoices();

                    boolean hasEqualFilter = false;
                    if( filter != null )
                    {
                        for( VOList fieldAndsVOs : filter.getFilter().getVOList() )
                        {
                            if( !fieldAndsVOs.isEmpty() )
                            {
                                int size = fieldAndsVOs.getSize();
                                for( Expr expr : (List<Expr>)fieldAndsVOs.getVOList() )
                                {
                                    // Only an OR group holding a single equality expression
                                    // counts, so "a = 1 or b = 2" does not raise equalFilter.
                                    if( expr.getOp() == Op.OP_EQUAL && size == 1 )
                                    {
                                        hasEqualFilter = true;
                                    }
                                }
                            }
                        }
                        // equalFilter wins over complexFilter; complexity counts the top-level
                        // groups, so 6 groups with the limit of 5 warn.
                        warn = hasEqualFilter
                            ? WARNING.equalFilter
                            : filter.getFilter().getSize() > FILTER_COMPLEXITY_LIMIT
                                ? WARNING.complexFilter
                                : null;

                    }
                    if( warn != null )
                    {
                        return warn;
                    }
                }
                // Falls through from Filter when no filter warning was found; all other page types
                // are ignored.
                default:
            }
        }
        // Reached only when no filled output page exists; a stored emptyColumns, emptyChart or
        // crosstab-shadowed warning is returned then.
        if( warningChartOrCross == null )
        {
            return WARNING.none;
        }
        return warningChartOrCross;
    }
}
