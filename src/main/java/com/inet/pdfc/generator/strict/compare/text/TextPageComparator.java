/*
 * Compares the text words of two pages by aligning them with a weighted shortest-path search and
 * turning the resulting edit script into diff groups. comparePages reads profile settings to
 * decide whether a post-compare processor is used and whether neighboring groups merge. It then
 * keeps only the TextWord elements of each page and runs ShortestPathDP with PositionCostFunction,
 * which favors matching equal words that sit at similar relative positions. buildDiffGroups turns
 * the changes into runs, lets an optimizer reduce and realign them over copies of the word lists,
 * and builds the final groups. The same comparator from ElementComparatorFactory drives both the
 * cost function and the optimizer, so both judge word equality alike.
 */
package com.inet.pdfc.generator.strict.compare.text;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.comparator.DrawableElementDiffOptimizer;
import com.inet.pdfc.generator.comparator.DrawableElementDiffRuns;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.ElementDiffToCompareDiffGroups;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.comparator.ShortestPathDP;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.postcompare.PostCompareProcessor;
import com.inet.pdfc.generator.strict.compare.PageComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Compares the text words of two pages with each other. Differences are collected in CompareDiffGroups.
 */
public class TextPageComparator implements PageComparator
{
    private IProfile profile;

    public TextPageComparator( IProfile profile )
    {
        this.profile = profile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CompareDiffGroup> comparePages( Page firstPage, Page secondPage, int pageIndex1, int pageIndex2 )
    {
        // A non-empty text-style setting is enough to switch on the post-compare processing.
        boolean complexCompare = !profile.getString( PDFCProperty.COMPARE_TEXT_STYLES ).isEmpty();
        // Without text styles, complex compare is still enabled for STRICT continuous compare, but
        // only when the text location tolerance is zero or positive; a negative tolerance leaves
        // it off.
        if( !complexCompare && "STRICT".equalsIgnoreCase( profile.getString( PDFCProperty.CONTINUOUS_COMPARE ) )
            && profile.getDouble( PDFCProperty.TOLERANCE_TEXT_LOCATION ) >= 0 )
        {
            complexCompare = true;
        }
        // The type list passed in is an anonymous ArrayList whose remove(Object) returns false
        // without removing, so TEXT stays in the list whatever is removed through that method.
        PostCompareProcessor collector = complexCompare
                ? new PostCompareProcessor( profile, new ArrayList<CompareType>( Arrays.asList( CompareType.TEXT ) )
                {

                    @Override
                    public boolean remove( Object element )
                    {
                        return false;
                    }
                } )
                : null;
        // When complex compare is off, the collector stays null and is passed on as null to the
        // group builder.
        if (collector != null) {
            collector.init( profile );
        }
        // Only a factor strictly above zero enables merging; zero or a negative value disables it.
        boolean diffMerge = profile.getInt( PDFCProperty.DIFF_MERGE_FACTOR ) > 0;
        IElementComparator tc = ElementComparatorFactory.createComparator( profile );

        List<DrawableElement> words1 = getTextWords( firstPage );
        List<DrawableElement> words2 = getTextWords( secondPage );
        // Example: an equal word at (100,200) on a 500x1000 first page and at (150,200) on a
        // same-sized second page normalizes to (0.2,0.2) and (0.3,0.2) and costs 0.1, far below
        // deleting and inserting it (2). Equal words in opposite corners can cost up to about
        // 1.41, more than an unequal substitution (1).
        ShortestPathDP<DrawableElement> shortestPath =
                new ShortestPathDP<DrawableElement>( new PositionCostFunction( tc, firstPage, secondPage ) );
        List<ShortestPathDP<DrawableElement>.Change> changes = shortestPath.findPath( words1, words2 );

        return buildDiffGroups( words1, words2, changes, tc, collector, diffMerge );
    }

    /**
     * Build a list of compare-diff-groups out of the changes from a shortest path.
     *
     * @param words1 the first list of text words.
     * @param words2 the second list of text words.
     * @param longestCommonSubsequence the result from the shortest/longest common subsequence algorithm.
     * @param pairComparator Comparator for pairs of words.
     * @param collector post compare processor, can be null.
     * @param diffMerge {@code true} if diff-groups should be merged with the neighbors.
     * @return List with new compare-diff-groups.
     */
    private static List<CompareDiffGroup> buildDiffGroups( List<DrawableElement> words1, List<DrawableElement> words2,
                                                           @Nonnull List<ShortestPathDP<DrawableElement>.Change> longestCommonSubsequence,
                                                           @Nonnull IElementComparator pairComparator,
                                                           PostCompareProcessor collector, boolean diffMerge )
    {
        // The optimizer and the group builder both receive these same copies, so they index the
        // same word order that the shortest path was computed on.
        ArrayList<DrawableElement> compareList1 = new ArrayList<DrawableElement>( words1 );
        ArrayList<DrawableElement> compareList2 = new ArrayList<DrawableElement>( words2 );
        LinkedList result =
                DrawableElementDiffRuns.fromShortestPathChanges( longestCommonSubsequence, pairComparator );

        // The anonymous optimizer only supplies the two word lists and the pair comparator; the
        // optimization steps themselves come from DrawableElementDiffOptimizer.
        DrawableElementDiffOptimizer diffOptimizer = new DrawableElementDiffOptimizer()
        {
            @Override
            protected @Nonnull List<DrawableElement> getCompareList1()
            {
                return compareList1;
            }

            @Override
            protected @Nonnull List<DrawableElement> getCompareList2()
            {
                return compareList2;
            }

            @Override
            protected @Nonnull IElementComparator getPairComparator()
            {
                return pairComparator;
            }
        };
        // The runs are first reduced, then alignment mixups are fixed, both on the same result
        // list, and only then flattened by optimizeResult.
        diffOptimizer.reduceResult( result );
        diffOptimizer.fixAlignmentMixups( result );
        var flatCompareResult = diffOptimizer.optimizeResult( result, false );

        return ElementDiffToCompareDiffGroups.build( flatCompareResult, compareList1, compareList2, null, null,
                                                     collector, diffMerge, ElementDiffToCompareDiffGroups::defaultHyphenationCheck );
    }

    /**
     * Get a list of all text words on this page.
     *
     * @param p Get the text words on this page.
     * @return Text words on this page.
     */
    private List<@Nonnull DrawableElement> getTextWords( Page p )
    {
        // Keeps the page's elements of type TextWord in list order and drops every other type; the
        // result is a new mutable ArrayList.
        return p.getElementList().getList().stream().filter( x -> x.getType() == ElementType.TextWord ).collect( Collectors.toCollection( ArrayList::new ) );
    }

    /**
     * Cost function for the shortest path calculation. Missing, added or different words cost 1, equal words cost the
     * distance of their positions relative to the page size.
     */
    private static class PositionCostFunction implements ShortestPathDP.WeightFunction
    {

        private IElementComparator comparator;

        private Page firstPage;

        private Page secondPage;

        public PositionCostFunction( IElementComparator comparator, Page firstPage, Page secondPage )
        {
            this.comparator = comparator;
            this.firstPage = firstPage;
            this.secondPage = secondPage;
        }

        /**
         * Substitution is priced by position only when the comparator calls the words equal; any
         * unequal pair costs a flat 1.
         */
        public double substitutionCost( DrawableElement a, DrawableElement b )
        {
            if( comparator.isEqual( a, b ) )
            {
                return normalizedPosition( a, true ).distance( normalizedPosition( b, false ) );
            }
            return 1;
        }

        /**
         * The flag picks which page's size is used: a is always taken from the first page and b
         * from the second, since their widths and heights may differ.
         */
        private Point2D normalizedPosition( DrawableElement e, boolean firstPage )
        {
            Page relevantPage = firstPage ? this.firstPage : secondPage;
            double x = e.getX() / relevantPage.getWidth();
            double y = e.getY() / relevantPage.getHeight();
            return new Point2D.Double( x, y );
        }

        public double insertCost( DrawableElement a )
        {
            return 1;
        }

        public double deleteCost( DrawableElement a )
        {
            return 1;
        }

        /**
         * These Object overloads fulfil WeightFunction and cast to DrawableElement, so any other
         * argument type throws ClassCastException.
         */
        @Override
        public double deletionCost( Object a )
        {
            return deleteCost( (DrawableElement)a );
        }

        @Override
        public double insertionCost( Object a )
        {
            return insertCost( (DrawableElement)a );
        }

        @Override
        public double substitutionCost( Object a, Object b )
        {
            return substitutionCost( (DrawableElement)a, (DrawableElement)b );
        }
    }
}
