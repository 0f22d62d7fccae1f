package com.inet.pdfc.generator.filter.hyphen;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.text.IcuBreakIterator;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.postcompare.DiffGroupMerger;
import com.inet.pdfc.model.AWTFontInfo;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PaintComparator;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.thread.SessionLocator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * This filter merges hyphenated text of a page and the first word of the next page.
 */
public class HyphenationFilter implements ISortFilter {

    /**
     * Stores, per page index, the first word of a page whose preceding page ends with a hyphen mark.
     */
    private Pair<Map<Integer, WordElement>> wordsByPage = new Pair<>(new ConcurrentHashMap<>(), new ConcurrentHashMap<>());

    /**
     * Placeholder for a page whose first word is still to be found, since the map does not allow null values
     */
    private static final WordElement EMPTY_WORD = new WordElement("", new Rectangle2D.Double(), new double[0], 0, new TextStyle( 0, 12, new AWTFontInfo( new Font("Serif", Font.PLAIN, 12))), ElementID.DUMMY);

    static{
        EMPTY_WORD.setCharWidths( new double[]{});
    }
    private boolean checkStyle = true;

    @Override
    public String getExtensionName() {
        return "HYPHENATION";
    }

    @Override
    public @Nonnull ISortFilter setProfile( IProfile profile ) {
        //the style check is skipped unless the session property "filter.nobreakiterator" is set to something other than true
        if( SessionLocator.exists() &&
            SessionLocator.getCurrent() instanceof PdfcSession &&
            "true".equals(PdfcSession.getSession().getSessionProperties().getProperty("filter.nobreakiterator", "true").toLowerCase())) {
            checkStyle = false;
        }
        return this;
    }

    @Override
    public void reInit( IProfile profile ) {
        //nothing to do here
    }

    @Override
    public void setTotalPages( int pages, boolean isSource ) {
        //nothing to do here
    }

    @Override
    public void analyze( int pageIndex, Dimension dim, List<DrawableElement> pageElements, final boolean isSource ) {
        Map<Integer, WordElement> pageMap = wordsByPage.get( isSource );
        if (pageMap.containsKey (pageIndex) && pageMap.get (pageIndex)==EMPTY_WORD) {
            WordElement leadingCandidate = findWord( pageElements, true, x -> x.getType() == ElementType.TextWord);
            if( leadingCandidate != null )
            {
                pageMap.put( pageIndex, leadingCandidate );
            }
        }
        WordElement trailingCandidate = findWord( pageElements, false, x -> x.getType() == ElementType.TextWord);
        if( trailingCandidate != null && trailingCandidate.getLabel().length()==1 && trailingCandidate.getLabel().charAt(0)=='\uefff' )
            pageMap.put(pageIndex + 1, EMPTY_WORD);
    }

    /**
     * Recursively searches a list of page elements for an element matching a type predicate, searching
     * forwards or backwards depending on the given parameter
     * @param pageElements the list of page elements
     * @param leading whether the search direction should be forwards or backwards
     * @param predicate the predicate to test for matching element types
     * @return an element of the given type if it was found
     */
    private WordElement findWord( List<DrawableElement> pageElements, boolean leading, Predicate<DrawableElement> predicate )
    {
        if( leading )
        {
            for( int i = 0; i < pageElements.size(); i++ )
            {
                DrawableElement element = pageElements.get(i);
                if( predicate.test( element ) )
                {
                    return (WordElement)element;
                }

                ElementType type = element.getType();
                if( type.isStructuralType() )
                {
                    WordElement foundElement = findWord( ((StructureElement)element).getChildren(), leading, predicate );
                    if( foundElement != null )
                    {
                        return foundElement;
                    }
                }
            }
        }
        else
        {
            for( int i = pageElements.size() - 1; i >= 0; i-- )
            {
                DrawableElement element = pageElements.get(i);
                if( predicate.test( element ) )
                {
                    return (WordElement)element;
                }

                ElementType type = element.getType();
                if( type.isStructuralType() )
                {
                    WordElement foundElement = findWord( ((StructureElement)element).getChildren(), leading, predicate );
                    if( foundElement != null )
                    {
                        return foundElement;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public List<DrawableElement> sortOrFilterPage( int pageIndex, List<DrawableElement> pageElements,
                                                   final boolean isSource, List<CompareDiffGroup> materialGroups ) {
        Map<Integer, WordElement> map = wordsByPage.get( isSource );
        // remove() consumes the entry so the word is skipped on this page only once; the next
        // page's entry stays for its own sortOrFilterPage call.
        WordElement lastWordOfPreviousPage = map.remove( pageIndex );
        WordElement firstWordOfNextPage = map.get( pageIndex + 1 );
        // The placeholder means no TextWord was found on that page and must never be merged or
        // matched by identity.
        if( lastWordOfPreviousPage == EMPTY_WORD )
            lastWordOfPreviousPage = null;
        if( firstWordOfNextPage == EMPTY_WORD )
            firstWordOfNextPage = null;
        AnnotationMerger annotationMerger = new AnnotationMerger();
        // potentially merge annotations that used to be split by word segmentation
        mergeAnnotations( pageElements , annotationMerger );
        annotationMerger.flush();

        // potentially merge hyphenated words over page breaks
        hyphenate( pageElements, new HyphenState( pageElements ), firstWordOfNextPage, lastWordOfPreviousPage, TextModuleUtils.isSymbolicLanguage(isSource));

        return pageElements;
    }

    /**
     * Tries to merge annotations that are identical and positioned directly near each other.
     *
     * @param elements the page elements to work on
     *
     * @param annotationMerger the merger object that keeps track on the current state
     */
    private void mergeAnnotations( List<DrawableElement> elements, AnnotationMerger annotationMerger )
    {
        // declared outside the loop because it is needed after the loop
        DrawableElement last = null;

        for( Iterator<DrawableElement> i = elements.iterator(); i.hasNext(); )
        {
            DrawableElement element = i.next();
            last = element;
            ElementType type = element.getType();

            // the word segmenter (the one that splits up links like "firstname.lastname@mail.example"
            // splits links into text words and annotations and encloses them in a StructEl.
            // the algorithm here looks for "StructEl Annotation Annotation StructEl TextWord"
            // sequences and merges the annotations, which is trivial but might not always be the
            // best option

            // if we encounter any structure element that may not be empty, we already
            // know we have ending element and can flush our current state

            if( type.isStructuralType() )
            {
                if( type.isRemoveIfEmpty() )
                {
                    //here we recurse into structure elements
                    // that may be empty (and so be deleted entirely).
                    List<DrawableElement> children = ((StructureElement)element).getChildren();
                    mergeAnnotations( children, annotationMerger );
                    // The repeated isRemoveIfEmpty check is always true here; the empty structure
                    // is removed through the iterator to keep the loop valid.
                    if( children.isEmpty() && type.isRemoveIfEmpty() )
                    {
                        i.remove();
                    }
                }
                else
                {
                    // an element that cannot be empty
                    if( annotationMerger.hasCurrent() )
                    {
                        // we can flush our potential merge
                        annotationMerger.flush();
                    }
                    mergeAnnotations( ((StructureElement)element).getChildren(), annotationMerger );
                }

            }
            else if( isLinkedAnnotation( element ) )
            {
                // if we encounter a linked annotation, we check if the current state
                // can be merged, modifies, flushed

                if( annotationMerger.hasCurrent() )
                {
                    Rectangle2D b = LocationUtils.getNormedBounds( element );
                    // Absorbs a matching annotation unless it starts both right of and below the
                    // group's last bounds; starting past the right edge alone on a later line
                    // still merges, which allows links wrapped over a line break.
                    if( annotationMerger.matchesCurrent( (AnnotationElement)element ) && (!(b.getX() > annotationMerger.bounds.getMaxX()) || !(b.getY() > annotationMerger.bounds.getMaxY())) )
                    {
                        annotationMerger.absorb( (AnnotationElement)element );
                        i.remove();
                    }
                    else
                    {
                        // if the annotations don't match, we can flush our current state
                        annotationMerger.flush();
                        // and the current set the state based on this element
                        annotationMerger.setCurrent( (AnnotationElement)element );
                    }
                }
                else
                {
                    annotationMerger.setCurrent( (AnnotationElement)element );
                }
            }
            else
            {
                // it is not a structEl, nor a link, so any element that is not in bounds
                // can trigger a flush (not replacing the state)

                if( annotationMerger.hasCurrent() && !annotationMerger.overlapsBounds( element ) )
                {
                    annotationMerger.flush();
                }
            }
        }

        // flush if at end of stream
        if( annotationMerger.hasCurrent() && !annotationMerger.overlapsBounds( last ) )
            annotationMerger.flush();
    }

    /**
     * Checks whether a given element is a linked annotation element.
     *
     * @param child the element to check
     * @return true if the element is an annotation linked to text
     */
    private boolean isLinkedAnnotation( DrawableElement child ) {
        if( child.getType() != ElementType.Annotation )
            return false;
        return ((AnnotationElement)child).isLinkedToText();
    }

    /**
     * Searches the page for hyphenated text, as indicated by a trailing dash, and looks for a possible successor.
     * If a possible successor is found, the hyphenated text will be merged with it to
     * result in a single correctly positioned word. The found successor will not be shown.
     *
     * @param elements     A List with DrawableElement
     * @param state        the current hyphenation state
     * @param savedElement element on the next page that may be the successor of the hyphenated word, initialized with
     *                     the first element of the next page
     * @param elementToAppend first word of this page that was already appended to the previous page; it is removed
     * @param symbolic true if text is in symbolic language
     */
    private void hyphenate( List<DrawableElement> elements, HyphenState state, WordElement savedElement, WordElement elementToAppend, boolean symbolic ) {
        BreakIterator bit = null;
        for( int i = 0; i < elements.size(); i++ )
        {
            DrawableElement element = elements.get( i );
            /* 1. Check if the elem is the element already appended to the previous page
             * 2. If it is: delete it in the list and continue with the next elem
             */
            if( element == elementToAppend )
            {
                elements.remove( i );
                i--;
                elementToAppend = null;
                continue;
            }

            ElementType type = element.getType();
            if( type.isStructuralType() )
            {
                List<DrawableElement> children = ((StructureElement)element).getChildren();
                // Only the last child of a list may reach the next page's first word, so
                // savedElement is passed down only into a structure element in the last position;
                // any other nested call sees null.
                WordElement newSavedElem = i == elements.size() - 1 ? savedElement : null;
                hyphenate(children, state, newSavedElem, elementToAppend, symbolic );

                // remove structure elements that became empty
                if( children.isEmpty() && type.isRemoveIfEmpty() )
                {
                    elements.remove( i );
                    i--;
                }
                continue;
            }

            if( state.word == null )
            {
                // we haven't found a start candidate
                // a text word may only be a start candidate
                if( type == ElementType.TextWord )
                {
                    state.select( i, elements );
                }
                else
                {
                    // otherwise, we reset
                    state.clearSelection();
                }
                continue;
            }

            // we have the begin (state.word) of a possibly hyphenated word
            // we check if we have its end

            if( type != ElementType.TextWord )
            {
                // only a text word can end an existing hyphenation
                state.clearSelection();
                continue;

            }

            WordElement word = (WordElement)element;
            // In symbolic text, a candidate word followed by a word on a different baseline
            // triggers re-merging along the current line, since word boundaries there come from
            // segmentation symbols rather than spaces.
            if( symbolic && state.word.getBounds().getY() != word.getY() ) {
                /*
                 * Word splitting may split up words in exotic languages incorrectly when they are split from each other by a wordsegmentationsymbol
                 * if both words are on the same line because the PDF-comment-generator does not have a model of the written language
                 * and will therefore see the 2 words in front of and behind the wordsegmentationssymbol as equal
                 *
                 * E.G. Thai text might look like this after textmodelgeneration (the English words are only placeholders)
                 * BUT the wordsegmentationsymbol splits up the actual words
                 *
                 * "I am ??Bald" --> "I am ????amBald"
                 *
                 * Here Iam and amBald are the resulting words. Bald is the actual word on the page that needs to be merged if it is found on the next page
                 * Now if Bald is found on the next line, we need to merge |Iam amBald| until we find |Bald| and merge it if we find it on the next line
                 */
                double y = word.getY();
                String line = state.word.getLabel();
                // Collects the labels of all TextWords on the same baseline as word, starting at
                // i, appended to the candidate's label.
                for( int j = i; j < elements.size(); j++ ) {
                    DrawableElement e = elements.get( j );
                    if (y != e.getY())
                        break;
                    if( e.getType() == ElementType.TextWord )
                        line += e.getLabel();
                }
                ArrayList<String> words  = splitWords( line );
                // If the break iterator's first word already equals the candidate's label, the
                // segmentation is consistent and nothing is merged.
                if ( !state.word.getLabel().equals( words.get( 0 ) ) ) {
                    for( int k = 0; k < words.size(); k++ ) {
                        String targetWord = words.get( k );
                        // Merging stops once a target word equals the candidate or no longer
                        // contains it as a substring.
                        if (state.word.getLabel().equals( targetWord ) || !targetWord.contains( state.word.getLabel() ))
                            break;
                        WordElement combined = mergeWords( state.word, word, false );
                        int index = state.elements.indexOf( state.word );
                        state.elements.set( index, combined );
                        //update state
                        elements.remove( word );
                        state.word = combined;
                        for( int j = i; j < elements.size(); j++) {
                            DrawableElement e = elements.get( j );
                            if (e.getType() == ElementType.TextWord) {
                                word = (WordElement) e;
                                // k is decremented so the same target word is tested again against
                                // the grown candidate with the next TextWord.
                                k--;
                                break;
                            }
                        }
                    }
                }
                state.clearSelection();
                continue;
            }

            if( !state.hasHyphen() ) {
                // if there is no hyphen yet, a separate dash
                // directly after the word may follow

                if( state.word.getY() == element.getY() && element.getLabel().length() == 1 && DiffGroupMerger.isDashChar( element.getLabel().charAt( 0 ) ) ) {
                    double diff = Math.abs( element.getX() - state.word.getBounds().getMaxX() );
                    // A dash farther away than one scaled whitespace width is treated as a
                    // separate token and becomes the new start candidate instead of a hyphen.
                    if( diff > word.getStyle().getWsWidthScaled() )
                    {
                        state.select( i, elements );
                    }
                    else
                    {
                        state.hyphenChar = element.getLabel().charAt( 0 );
                    }
                }
                else
                {
                    state.select( i, elements );
                }
            }
            else // state.hasHyphen()
            {
                Rectangle2D beginCandidate = LocationUtils.getNormedBounds( element );
                Rectangle2D hyphCandidate = LocationUtils.getNormedBounds( state.word );
                // A vertical overlap means the candidate end is on the same line as the hyphenated
                // word, so it cannot be the continuation after a line break.
                if( beginCandidate.getMinY() < hyphCandidate.getMaxY() && beginCandidate.getMaxY() > hyphCandidate.getMinY() )
                {
                    // candidate is on word already - reject candidate
                    state.select( i, elements );
                }
                else
                {

                    String startLabel = state.word.getLabel();
                    String endLabel = element.getLabel();
                    char beforeHyphen = startLabel.charAt( startLabel.length() - 1 );
                    if( !state.hyphenAttached )
                    {
                        /*
                         * this may also be line broken text. A separate hyphen is only
                         * accepted between a lower case letter and a letter.
                         */
                        if( state.hyphenChar != '\uefff' && (!Character.isLetter( beforeHyphen ) || !Character.isLowerCase( beforeHyphen ) || !Character.isLetter(endLabel.charAt(0)))) {
                            state.select( i, elements );
                            continue;
                        }
                    }
                    // AT THIS POINT we know we have a hyphenated word
                    // terminator
                    // we merge
                    if (checkStyle && !sameStyle( state.word.getStyle(), word.getStyle() ) ) {
                        state.select( i, elements );
                    }
                    else {
                        WordElement combined = mergeWords( state.word, word, state.hyphenAttached );
                        state.elements.set( state.index, combined );
                        if( !state.hyphenAttached )
                        {
                            // A detached hyphen is its own element right after the start word; it
                            // is dropped because mergeWords only strips a hyphen that is part of
                            // the label.
                            state.elements.remove( state.index + 1 );
                        }
                        // When the hyphen is a separate element, it sits at state.index + 1 in
                        // state.elements and was removed just above; if that is the same list as
                        // elements, the current word has moved one slot left, so i is shifted
                        // before removing it.
                        i = i - ((state.elements == elements && !state.hyphenAttached) ? 1 : 0);

                        elements.remove( i );
                        i--;

                        state.clearSelection();
                    }
                }

            }
        }

        // check if the last element was hyphenated. If yes -> add word of the next page
        if( savedElement != null && state.hasHyphen() )
        {
            WordElement combined = mergeWords( state.word, savedElement, state.hyphenAttached );
            state.elements.set( state.index, combined );
            if( !state.hyphenAttached )
            {
                state.elements.remove( state.index + 1 );
            }
            state.clearSelection();
        }
    }

    private static boolean sameAnnotation( AnnotationElement a, AnnotationElement b )
    {
        // A link annotation without an action target never matches, so such links are never
        // merged.
        if( (a.getSubtypeEnum() == AnnotationElement.AnnotationSubtype.Link && a.getActionTarget() == null)
            || (b.getSubtypeEnum() == AnnotationElement.AnnotationSubtype.Link && b.getActionTarget() == null) )
        {
            // invalid: a link without an actionTarget
            return false;
        }
        return Objects.equals( a.getActionTarget(), b.getActionTarget() ) &&
            a.getActionType() == b.getActionType() &&
            Objects.equals( a.getAuthor(), b.getAuthor() ) &&
            Objects.equals( a.getColor(), b.getColor() ) &&
            Objects.equals( a.getCreationDate(), b.getCreationDate() ) &&
            Double.doubleToLongBits( a.getOpacity() ) == Double.doubleToLongBits( b.getOpacity() ) &&
            Objects.equals( a.getSubject(), b.getSubject() ) &&
            Objects.equals( a.getSubtype(), b.getSubtype() );
    }

    /**
     * Splits a String based on BreakIterator and returns an ArrayList of split words.
     * @param line the text to split
     * @return the split words
     */
    private ArrayList<String> splitWords(String line) {
        ArrayList<String> list = new ArrayList<>();
        BreakIterator breakIter = new IcuBreakIterator();
        breakIter.setText( line );
        int lastIndex = 0;
        // Each substring runs from the previous boundary to the next; e.g. boundaries 3 and 7 in
        // "abcdefg" give "abc" and "defg".
        for( int next = breakIter.next(); next != BreakIterator.DONE; next = breakIter.next() ) {
            String word = line.substring( lastIndex, next );
            list.add( word );
            lastIndex = next;
        }
        return list;
    }

    private boolean sameStyle( TextStyle style, TextStyle otherStyle )
    {
        // Font size and text height may differ by up to 0.1; slope must match exactly.
        if( Math.abs( style.getFontSize() - otherStyle.getFontSize() ) > 0.1 )
        {
            return false;
        }
        if( Math.abs( style.getTextHeight() - otherStyle.getTextHeight() ) > 0.1 )
        {
            return false;
        }
        if( Double.compare( style.getSlope(), otherStyle.getSlope() ) != 0 )
        {
            return false;
        }
        if( style.getStyle() != otherStyle.getStyle() )
        {
            return false;
        }
        if( !style.getFont().getActualFontName().equals( otherStyle.getFont().getActualFontName() ) )
        {
            return false;
        }
        if( !style.getFont().getFamilyName().equals( otherStyle.getFont().getFamilyName() ) )
        {
            return false;
        }
        PaintComparator pv = new PaintComparator(0.01);
        if( !pv.isEqual( style.getFillPaint(), otherStyle.getFillPaint() ) )
        {
            return false;
        }
        if( !pv.isEqual( style.getStrokePaint(), otherStyle.getStrokePaint() ) )
        {
            return false;
        }
        return true;
    }

    private WordElement mergeWords( WordElement word, WordElement after, boolean dehyphen )
    {
        String label = word.getLabel();
        // trimLength is counted from charWidths, not the label, so label and widths are trimmed
        // separately by one when dehyphenating.
        int trimLength = word.getCharWidths().length;
        if( dehyphen )
        {
            label = label.substring( 0, label.length() - 1 );
            trimLength -= 1;
        }
        double[] charWidths = new double[trimLength + after.getCharWidths().length];
        System.arraycopy( word.getCharWidths(), 0, charWidths, 0, trimLength );
        System.arraycopy( after.getCharWidths(), 0, charWidths, trimLength, after.getCharWidths().length );
        WordElement mergedWord = new WordElement( label + after.getLabel(), word.getBounds(), charWidths, word.getPageIndex(), word.getStyle(), word.getElementID() );
        String compareWord = word.getCompareWord();
        // Reference comparison: a separate compare word is set only if either part has a compare
        // word that is not its own label object.
        if( !(compareWord == label && after.getCompareWord() == after.getLabel()) )
        {
            if( dehyphen )
            {
                compareWord = compareWord.substring( 0, compareWord.length() - 1 );
            }
            mergedWord.setWord( compareWord + after.getCompareWord(), true );
        }
        // The after part's bounds are kept as additional bounds starting at the length of the
        // first part's compare word; e.g. "exam" + "ple" gives offset 4.
        mergedWord.setAdditionalBounds( new AdditionalBoundsInfo( after.getBounds(), compareWord.length() ) );
        return mergedWord;
    }

    @Override
    public int getLookAheadWindowSize() {
        // One page of look-ahead lets the next page's first word be analyzed before this page is
        // filtered.
        return 1;
    }

    @Override
    public HighlightData getHighlightProvider()
    {
        return null;
    }

    @Override
    public void setCurrentSyncOffset(int offset) {
        // do nothing
    }

    /**
     * Keeps track on hyphenated words to detect their "end parts".
     */
    private static class HyphenState
    {
        /**
         * The potentially hyphenated text, starting with the hyphen in the last word
         */
        WordElement word = null;

        /**
         * The index of the hyphenated text in the element list.
         */
        int index = 0;

        /**
         * The element list.
         */
        List<DrawableElement> elements;

        /**
         * The optional hyphen char.
         */
        char hyphenChar = 0;

        /**
         * If hyphenChar is part of state.word.
         */
        boolean hyphenAttached = false;

        public HyphenState( List<DrawableElement> elements )
        {
            this.elements = elements;
        }

        /**
         * Test whether this state selects a hyphen as text end.
         *
         * @return true if a hyphen char is set
         */
        public boolean hasHyphen()
        {
            return hyphenChar > 0;
        }

        /**
         * Notify a the possible start of new hyphen selection.
         *
         * @param index the index of the new possible hyphen. This makes it the
         *            new current hyphenation.
         * @param elements the  element list
         */
        public void select( int index, List<DrawableElement> elements )
        {
            //start a new hyphenated word
            this.elements = elements;
            this.index = index;
            // A negative index clears the word; a non-negative index must point to a WordElement
            // or the cast fails.
            this.word = this.index >= 0 ? (WordElement) this.elements.get( this.index ) : null;
            hyphenChar = 0;
            hyphenAttached = false;

            if( word != null )
            {
                // new possible candidate, check if there can be a hyphen
                String label = word.getLabel();
                if( label.length() > 0 )
                {
                    // hyphen check
                    if( DiffGroupMerger.isDashChar( label.charAt( label.length() - 1 ) ) )
                    {
                        hyphenChar = label.charAt( label.length() - 1 );
                        hyphenAttached = true;
                    }
                }
            }
        }

        /**
         * Clear the current hyphenation.
         */
        public void clearSelection()
        {
            index = -1;
            word = null;
            hyphenChar = 0;
            hyphenAttached = false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            return word + Arrays.toString( elements.toArray() );
        }

    }

    /**
     * Used to merge annotations based on their page display rect.
     */
    private static class AnnotationMerger
    {

        /**
         * The first element of an annotation group where links are contiguous.
         */
        AnnotationElement annotation;

        /**
         * The bounds of the last element of the group.
         */
        Rectangle2D bounds;

        /**
         * The list of absorbed annotation groups following the first element.
         */
        List<AnnotationElement> absorbed = new ArrayList<>();

        public void setCurrent( AnnotationElement newCurrent )
        {
            // at the group, the new element is set to current and stored as first element of the current group
            annotation = newCurrent;
            // Group bounds include any additional bounds, so a wrapped link covers all of its
            // lines.
            bounds = computeBounds( annotation );
        }

        public boolean hasCurrent()
        {
            return annotation != null;
        }

        public boolean matchesCurrent( AnnotationElement other )
        {
            return sameAnnotation( annotation, other );
        }

        public boolean overlapsBounds( DrawableElement element )
        {
            if( element == null )
            {
                return false;
            }
            // Other annotations never end the current group, because linked annotations of one
            // wrapped link can overlap.
            if( element.getType() == ElementType.Annotation )
            {
                // we ignore overlaps here. Sth like
                //
                //  foo@mail.example<comment-linked>em<comment-linked>jane.roe@mail.example
                //
                // that describes the same link twice but with linebreaks,
                // is placed like
                //
                //  em<comment-linked>
                //  jane...@mail.example
                //
                // this is "overlapping" (the comment-annotations), but mergeable!

                return true;
            }
            // Elements that are neither annotations nor text words always count as outside and end
            // the group.
            if( element.getType() != ElementType.TextWord )
            {
                return false;
            }

            return bounds.intersects( LocationUtils.getNormedBounds( element ) );
        }

        public void absorb( AnnotationElement merged )
        {
            absorbed.add( merged );
            // Bounds track only the most recently absorbed annotation, so each absorbed one is
            // compared to the previous.
            bounds = computeBounds( merged );
        }

        private Rectangle2D computeBounds( AnnotationElement element )
        {
            if( element.hasAdditionalBounds() )
            {
                Rectangle bounds = LocationUtils.getNormedBounds( element ).getBounds();
                for( AdditionalBoundsInfo b : element.getAdditionalBounds() )
                {
                    Rectangle2D.union( bounds, LocationUtils.getNormedBounds( b.getBounds() ), bounds );
                }
                return bounds;
            }
            else
            {
                return LocationUtils.getNormedBounds( element );
            }
        }

        public void flush()
        {
            // commit our changes and clears the state

            if( annotation != null && !absorbed.isEmpty() )
            {
                List<AdditionalBoundsInfo> collected = new ArrayList<>();
                for( AnnotationElement e : absorbed )
                {
                    // Each absorbed annotation contributes its own bounds with offset 0, followed
                    // by any additional bounds it already had.
                    collected.add( new AdditionalBoundsInfo( LocationUtils.getDoubleBounds( e.getBounds() ), 0 ) );

                    if( e.hasAdditionalBounds() )
                    {
                        for( AdditionalBoundsInfo a : e.getAdditionalBounds() )
                        {
                            collected.add( a );
                        }
                    }

                }
                // The array size is only a hint; toArray grows it when absorbed annotations add
                // extra bounds.
                annotation.setAdditionalBounds( collected.toArray( new AdditionalBoundsInfo[absorbed.size()] ) );
            }
            annotation = null;
            bounds = null;
            absorbed.clear();
        }
    }

}
