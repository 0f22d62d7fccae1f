package com.inet.pdfc.generator.strict.compare.forms;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.ContinuousDiffer;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.ImageLocationDiff;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.postcompare.IPostComparator;
import com.inet.pdfc.generator.strict.compare.PageComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Page compare implementation for comparing pages via forms.
 */
public class FormPageComparator<T extends DrawableElement> implements PageComparator {

    private Set<ElementType> elementTypes;

    private IPostComparator<T> postComparator;

    private CompareForm<T> form;

    /**
     * Construct the page comparator reading all drawable elements of the given compare type
     *
     * @param postComparator used to analyze type of diff between two similar elements
     * @param form compare form to analyze similarity of two elements
     */
    public FormPageComparator( IPostComparator<T> postComparator, CompareForm<T> form ) {
        this.postComparator = postComparator;
        this.form = form;
        elementTypes = CompareType.getElementTypesForCompareTypes( Arrays.asList( new CompareType[] { form.getCompareType() } ) );
    }

    /**
     * Construct the page comparator reading elements types from list.
     *
     * @param postComparator used to analyze type of diff between two similar elements
     * @param form compare form to analyze similarity of two elements
     * @param elementTypes all element types which shall be diff
     */
    public FormPageComparator( IPostComparator<T> postComparator, CompareForm<T> form, ElementType... elementTypes ) {
        this.postComparator = postComparator;
        this.form = form;
        // This copies the varargs into a set, so duplicate types collapse and later changes to the
        // array do not affect the comparator.
        this.elementTypes = new HashSet<>();
        this.elementTypes.addAll( Arrays.asList( elementTypes ) );
    }

    private LinkedList<T> collectElements( Page page ) {
        LinkedList<T> list = new LinkedList<>();
        for( DrawableElement e : page.getElementList().getList() ) {
            if( elementTypes.contains( e.getType() ) ) {
                // This cast is unchecked. The types passed in must only select elements that
                // really are T, or the form casts fail later.
                list.add( (T)e );
            }
        }
        return list;
    }

    @Override
    public List<CompareDiffGroup> comparePages( Page p0, Page p1, int deltaLeft, int deltaRight ) {
        List<CompareDiffGroup> list = new ArrayList<>();

        LinkedList<T> e0s = collectElements( p0 );
        LinkedList<T> e1s = collectElements( p1 );

        // sort elements vertical
        Collections.sort( e1s, ElementSorter.YX_COMPARATOR_PAGED );
        // Both lists must be sorted by Y, because the first pass stops scanning e1s once an
        // element lies below the window of e0.
        Collections.sort( e0s, ElementSorter.YX_COMPARATOR_PAGED );

        //region check already detected elements
        ListIterator<T> e0i = e0s.listIterator();
        while( e0i.hasNext() ) {
            T e0 = e0i.next();
            double tolerance = form.getTolerance( e0 );
            double startY = e0.getY() - tolerance;
            double endY = e0.getY() + tolerance;

            DrawableElement bestElement = null;
            T maxscoreElement = null;
            // The start score of 2 is above the match limit of 1, so any accepted score of at most
            // 1 replaces it.
            double maxscore = 2;

            ListIterator<T> e1i = e1s.listIterator();
            while( e1i.hasNext() ) {
                // This variable ends up holding the last element the iterator returned. That
                // matters for removal below, because ListIterator.remove deletes only that
                // element.
                maxscoreElement = e1i.next();
                double eltDeltaY = maxscoreElement.getY();
                if( eltDeltaY > endY ) {
                    //the next elements will not match
                    break;
                }
                if( eltDeltaY < startY || maxscoreElement.getClass() != e0.getClass() ) {
                    continue;
                }
                double score = form.measureDistance( e0, maxscoreElement );
                //check if distance is in allowed distance
                if( score <= 1 ) {
                    IPostComparator.PostCompareResult result = postComparator.compareElements( e0, maxscoreElement, true );
                    // A null post-compare result is treated as "no difference". Only such
                    // identical pairs are consumed in this pass, and the lowest distance wins.
                    if( result == null && score < maxscore ) {
                        bestElement = maxscoreElement;
                        maxscore = score;
                        if( score == 0 ) {
                            //we have exactly match
                            break;
                        }
                    }
                }
            }

            if( bestElement != null ) {
                // The iterator's last returned element is the best one, so it can be removed
                // directly.
                if( maxscoreElement == bestElement ) {
                    // if the last from the iterator is the best remove it
                    e0i.remove();
                    e1i.remove();
                } else {
                    //jump back to found element
                    while( e1i.hasPrevious() ) {
                        if( e1i.previous() == bestElement ) {
                            e0i.remove();
                            e1i.remove();
                            break;
                        }
                    }
                }
            }
        }
        //endregion

        //region check removed and created elements
        List<T> removedElements = new ArrayList<>();
        List<T> addedElements = new ArrayList<>();

        e0i = e0s.listIterator();
        // Second pass: among the elements still left, the first near pair whose post-compare
        // reports a difference becomes diff groups and is removed from both lists. Left elements
        // that find no pair are collected as removed.
        p0:
        while( e0i.hasNext() ) {
            T e0 = e0i.next();
            Iterator<T> e1i = e1s.iterator();
            while( e1i.hasNext() ) {
                T e1 = e1i.next();
                if( e1.getClass() == e0.getClass() && form.measureDistance( e0, e1 ) <= 1 ) {
                    IPostComparator.PostCompareResult result = postComparator.compareElements( e0, e1, false );
                    if( result != null ) {
                        result.createDiffGroups( list, e0, e1 );
                        e0i.remove();
                        e1i.remove();
                        continue p0;
                    }
                }
            }
            removedElements.add( e0 );
        }

        p1:
        for( T e1 : e1s ) {
            e0i = e0s.listIterator();
            while( e0i.hasNext() ) {
                T e0 = e0i.next();
                if( e0.getClass() == e1.getClass() && form.measureDistance( e0, e1 ) <= 1 ) {
                    IPostComparator.PostCompareResult result = postComparator.compareElements( e0, e1, false );
                    if( result != null ) {
                        result.createDiffGroups( list, e0, e1 );
                        e0i.remove();
                        continue p1;
                    }
                }
            }
            addedElements.add( e1 );
        }
        //endregion

        // if only images are compared, pair the remaining images by running a continuous diff over them
        if( elementTypes.contains( ElementType.Image ) && elementTypes.size() == 1 ) {
            // hold the removed and neu images continuous and process it as as once
            ContinuousDiffer imgDiffContinuous = new ContinuousDiffer( new IElementComparator() {
                @Override
                public boolean isEqual( DrawableElement element1, DrawableElement element2 ) {
                    return ((IPostComparator)postComparator).compareElements( element1, element2, true ) == null;
                }
            }, null, 1, true, null );
            imgDiffContinuous.addPage( new ElementsPage( removedElements ), true );
            imgDiffContinuous.addPage( new ElementsPage( addedElements ), false );
            List<CompareDiffGroup> imgGroups = imgDiffContinuous.getDiffGroups( true );

            if( !imgGroups.isEmpty() ) {
                for( CompareDiffGroup group : imgGroups ) {
                    // Groups with a type are taken as they are. Untyped groups are resolved below.
                    if( group.getType() != null ) {
                        list.add( group );
                    } else {
                        List<PagedElement> imgRemoved = group.getRemovedElements();
                        List<PagedElement> imgAdded = group.getAddedElements();
                        // With equal counts the images are paired by index, so the i-th removed
                        // image replaces the i-th added one.
                        if( imgRemoved.size() == imgAdded.size() ) {
                            // if an equal number of images are deleted and added, assume they are replaced
                            for( int i = 0; i < imgRemoved.size(); i++ ) {
                                PagedElement eltRemoved = imgRemoved.get( i );
                                PagedElement eltAdded = imgAdded.get( i );
                                List<ImageLocationDiff> sections = new ArrayList<>();
                                sections.add( new ImageLocationDiff( LocationUtils.getDoubleBounds( eltRemoved.getBounds() ),
                                                                               LocationUtils.getDoubleBounds( eltAdded.getBounds() ) ) );
                                Modification diffModification = new Modification( DiffGroup.GroupType.Replaced, eltRemoved, eltAdded, sections );
                                list.add( new CompareDiffGroup( diffModification, DiffGroup.GroupType.Replaced ) );
                            }
                        } else {
                            // different number of changed images. Assume as deleted and added
                            imgRemoved.forEach( eltRemoved -> {
                                createAddedOrRemovedGroup( (DrawableElement)eltRemoved, deltaLeft, deltaRight, false, list );
                            } );
                            imgAdded.forEach( eltAdded -> {
                                createAddedOrRemovedGroup( (DrawableElement)eltAdded, deltaLeft, deltaRight, true, list );
                            } );
                        }
                    }
                }
            }
        } else {
            removedElements.forEach( eltRemoved -> {
                createAddedOrRemovedGroup( eltRemoved, deltaLeft, deltaRight, false, list );
            } );
            addedElements.forEach( eltAdded -> {
                createAddedOrRemovedGroup( eltAdded, deltaLeft, deltaRight, true, list );
            } );
        }
        return list;
    }

    /**
     * Creating CompareDiffGroup for super rect of removed or added element with delta for origin page location.
     * 
     * @param elt source element
     * @param deltaLeft page delta to align first page
     * @param deltaRight page delta to align second page
     * @param isAdded weather the element is added or removed
     * @param list list of diff groups to collect result in
     */
    protected void createAddedOrRemovedGroup( DrawableElement elt, int deltaLeft, int deltaRight, boolean isAdded, List<CompareDiffGroup> list ) {
        // Underline lines are never reported as added or removed on their own.
        if( elt.getType() == ElementType.LineHorizontal && ((LineShape)elt).isUnderline() ) {
            return;
        }
        List<PagedElement> removedElements = new ArrayList<>();
        List<PagedElement> addedElements = new ArrayList<>();
        Rectangle rectFirst = elt.getBounds().getBounds();
        // x is zeroed so the group marks a full-width band: only the vertical position and height
        // matter.
        rectFirst.x = 0;
        // getBounds returns a copy, so the two rectangles can be shifted independently.
        Rectangle rectSecond = rectFirst.getBounds();
        rectSecond.x = 0;
        if( isAdded ) {
            addedElements.add( elt );
            // Each rectangle gets one page's delta, so the band is placed in page coordinates for
            // each side.
            rectFirst.y += deltaRight;
            rectSecond.y += deltaLeft;
        } else {
            removedElements.add( elt );
            rectFirst.y += deltaLeft;
            rectSecond.y += deltaRight;
            // For removed elements the rectangles are swapped, so rectSecond, stored with true,
            // always carries the left delta and rectFirst the right delta.
            Rectangle temp = rectFirst;
            rectFirst = rectSecond;
            rectSecond = temp;
        }

        CompareDiffGroup group = new CompareDiffGroup( removedElements, addedElements, null, null, null, null, DiffGroup.GroupType.AddedOrRemoved );
        group.setBounds( rectSecond, true );
        group.setBounds( rectFirst, false );
        list.add( group );
    }

    private static class ElementsPage extends Page {

        public ElementsPage( List<? extends DrawableElement> elements ) {
            // This placeholder page exists only to hand an element list to the continuous differ;
            // nothing is rendered, so getImage returns null.
            super( 0, 100f, 100f, 0 );
            getElementList().setElements( (List)elements );
        }

        @Override
        public BufferedImage getImage( int dpi, int threadNumber, @Nullable Rectangle2D bbox, boolean force, boolean wait ) {
            return null;
        }

        @Override
        public void releaseResources() {
            //nothing to clean
        }

        @Override
        public Exception getRecentError() {
            return null;
        }
    }
}
