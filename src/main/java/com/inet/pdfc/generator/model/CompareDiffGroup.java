package com.inet.pdfc.generator.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.Pair;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class represents one difference group between two documents. It contains a list of elements bounds in the first document which need to be
 * removed, a list of element bounds from the second document which need to be added and a type.
 */
@JsonData
@InternalApi
public class CompareDiffGroup extends MutableDiffGroup implements IDiffGroupBounds {
     
    /**
     * Cached flattened removed and added elements, rebuilt on demand from the modifications and
     * left out of serialization; resetCache sets both to null to force a rebuild.
     */
    private transient List<PagedElement> list1;
    private transient List<PagedElement> list2;

    /** the modifications between the compared documents */
    private List<Modification> modifications;

    /** The bounds of the candidate differences from the first document **/
    private Rectangle r1;
    /** The bounds of the candidate differences from the second document **/
    private Rectangle r2;

    // Used for navigation purpose
    private PagedElement elementAfter1, /** after 2 **/ elementAfter2, /** before 1 **/ lastElement1, /** before 2 **/ lastElement2;

    /**
     * Needed by the JSON reader to create an instance before filling in the fields.
     */
    @SuppressWarnings("unused")
    private CompareDiffGroup() {
        // Default ctor for JSON
    }

    /**
     * Create new differences group from lists of removed and added elements. The modifications are derived from the lists
     * depending on the given type.
     *
     * @param removed list with removed elements
     * @param added list with added elements.
     * @param lastElement1 last element in the first document before the group
     * @param lastElement2 last element in the second document before the group
     * @param after1 next element in the first document after the group
     * @param after2 next element in the second document after the group
     * @param type see <code>GroupType</code>.
     */
    public CompareDiffGroup( List<? extends PagedElement> removed, List<? extends PagedElement> added, PagedElement lastElement1, PagedElement lastElement2, //
            PagedElement after1, PagedElement after2, GroupType type ) {
        super( type );
        this.lastElement1 = lastElement1;
        this.lastElement2 = lastElement2;
        this.elementAfter1 = after1;
        this.elementAfter2 = after2;
        // Only Sync, AddedOrRemoved and Replaced are accepted here; Modified, MetadataChanged and
        // other types throw an IllegalStateException.
        createModificationsFromAddedRemovedLists( removed, added );
    }

    /**
     * Creates the modifications from the lists of removed and added elements depending on the group type.
     *
     * @param removed list of removed elements
     * @param added list of added elements
     */
    protected void createModificationsFromAddedRemovedLists( List<? extends PagedElement> removed, List<? extends PagedElement> added ) {
        // Any previous modifications are discarded, so calling this again rebuilds them from
        // scratch.
        modifications = new ArrayList<>();
        ElementType lastType = null;
        int startIndex = 0;
        // A Sync group gets an empty modification list, so it counts zero differences.
        switch ( getType() ) {
            case Sync :
                break;
            case AddedOrRemoved :
            {
                // separate the removed to sublists with elements of the same type
                for ( int i = 0; i < removed.size(); i++ ) {
                    PagedElement next = removed.get( i );
                    // A new run starts each time the base element type changes. For example,
                    // removed elements of base types A, A, B, A give three modifications: [A, A],
                    // [B], [A].
                    if ( lastType != null && lastType != next.getType().getBaseType() ) {
                        modifications.add( new Modification( getType(), new ArrayList<>( removed.subList( startIndex, i ) ), new ArrayList<>(), null ) );
                        startIndex = i;
                    }
                    lastType = next.getType().getBaseType();
                }
                // The loop only closes runs when the type changes, so the last run is added here;
                // for an empty list nothing is added.
                if ( removed.size() > 0 ) {
                    modifications.add( new Modification( getType(), new ArrayList<>( removed.subList( startIndex, removed.size() ) ), new ArrayList<>(),
                            null ) );
                }
                // same for the added
                int startIndex2 = 0;
                // The type is reset so that a run of removed elements never merges with the first
                // added run.
                lastType = null;
                for ( int i = 0; i < added.size(); i++ ) {
                    PagedElement next = added.get( i );
                    if ( lastType != null && lastType != next.getType().getBaseType() ) {
                        modifications.add( new Modification( getType(), new ArrayList<>(), new ArrayList<>( added.subList( startIndex2, i ) ), null ) );
                        int startIndexTmp2 = i;
                        startIndex2 = startIndexTmp2;
                    }
                    lastType = next.getType().getBaseType();
                }
                if ( added.size() > 0 ) {
                    modifications.add(
                            new Modification( getType(), new ArrayList<>(), new ArrayList<>( added.subList( startIndex2, added.size() ) ), null ) );
                }
                break;
            }
            case Replaced :
                // The lists are passed in directly, without copying, so later changes to them also
                // show up in this modification.
                modifications.add( new Modification( getType(), removed, added, null ) );
                break;
            case Modified : // fall through intended
            case MetadataChanged : // fall through intended
                throw new IllegalStateException( "Cannot create a 'style change' modification instance wihtout any actual modifications!" );
            default :
                throw new IllegalStateException( "Cannot derive modifications from a '" + getType() + "' differences group." );
        }
    }

    /**
     * Create new differences group with a list of modification between the compared documents.
     *
     * @param modifications the modifications
     * @param lastElement1 just for setup the offsets
     * @param lastElement2 just for setup the offsets
     * @param after1 just for setup the offsets
     * @param after2 just for setup the offsets
     * @param type the see <code>{@link DiffGroup.GroupType}</code>
     */
    public CompareDiffGroup( List<Modification> modifications, PagedElement lastElement1, PagedElement lastElement2, //
            PagedElement after1, PagedElement after2, GroupType type ) {
        super( type );
        this.modifications = modifications;
        this.lastElement1 = lastElement1;
        this.lastElement2 = lastElement2;
        elementAfter1 = after1;
        elementAfter2 = after2;
    }

    /**
     * Special constructor just that the client don't need to create modifications as this it just a
     * container.
     *
     * @param removed list of removed elements
     * @param added list of added elements
     */
    public CompareDiffGroup( @Nonnull List<? extends PagedElement> removed, //
            @Nonnull List<? extends PagedElement> added ) {
        // The group type is null here; toString shows such a group as "Equal", and a call to
        // getType in a switch would throw a NullPointerException.
        super( null );
        this.list1 = new ArrayList<>( removed );
        this.list2 = new ArrayList<>( added );
        modifications = new ArrayList<>();
        // list1 and list2 are shared with the single modification and stay as mutable copies; they
        // are only replaced by read-only lists after resetCache or minifyDiffs.
        modifications.add( new Modification( null, list1, list2, null ) );
    }

    /**
     * Create a group with only one modification
     * 
     * @param modification the single modification belongs to that group
     * @param type one of{@link GroupType}
     */
    public CompareDiffGroup( Modification modification, GroupType type ) {
        super( type );
        // At least one modification is required; a null one is rejected before the list is built.
        if ( modification == null ) {
            throw new IllegalArgumentException( "Cannot instantiate a DiffGroup without any modification or bounds" );
        }
        modifications = new ArrayList<>();
        modifications.add( modification );
    }

    /**
     * derive lists of elements from modification list.
     *
     * @return a list of removed and another of added elements
     */
    private @Nonnull Pair<@Nonnull List<PagedElement>> getElementsFromModifications( List<Modification> modifications ) {
        List<PagedElement> li1 = new ArrayList<>();
        List<PagedElement> li2 = new ArrayList<>();
        if ( modifications != null ) {
            for ( Modification modification : modifications ) {
                List<PagedElement> l1 = modification.getAffectedElements( true );
                // A modification may hold no list for one side, so null results are skipped rather
                // than added.
                if ( l1 != null ) {
                    li1.addAll( l1 );
                }
                List<PagedElement> l2 = modification.getAffectedElements( false );
                if ( l2 != null ) {
                    li2.addAll( l2 );
                }
            }
        }
        return new Pair<List<PagedElement>>( li1, li2 );
    }

    /**
     * Sets the type. If the type changes from AddedOrRemoved to Replaced, the modifications are rebuilt as a single replacement.
     * 
     * @param type the type to set.
     */
    @Override
    public void setType( GroupType type ) {
        GroupType oldType = getType();
        super.setType( type );
        // Only the change from AddedOrRemoved to Replaced merges all the per-type runs into a
        // single modification; every other type change keeps the modifications as they are.
        if ( oldType == GroupType.AddedOrRemoved && type == GroupType.Replaced ) {
            var pair = getElementsFromModifications( getModifications() );
            // The caches must be cleared here, or getRemovedElements would keep returning the
            // elements from before the merge.
            resetCache();
            modifications.clear();
            Modification mod = new Modification( GroupType.Replaced, pair.get( true ), pair.get( false ), null );
            modifications.add( mod );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<PagedElement> getRemovedElements() {
        // Both caches are filled together, so checking that both are null avoids rebuilding one
        // side while the other is still in use.
        if ( list1 == null && list2 == null ) {
            Pair<List<PagedElement>> lists = getElementsFromModifications( modifications );
            list1 = Collections.unmodifiableList( lists.get( true ) );
            list2 = Collections.unmodifiableList( lists.get( false ) );
        }
        return list1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<PagedElement> getAddedElements() {
        if ( list1 == null && list2 == null ) {
            Pair<List<PagedElement>> lists = getElementsFromModifications( modifications );
            list1 = Collections.unmodifiableList( lists.get( true ) );
            list2 = Collections.unmodifiableList( lists.get( false ) );
        }
        return list2;
    }

    @Override
    public void setBounds( Rectangle r, boolean first ) {
        if ( first ) {
            r1 = r;
        } else {
            r2 = r;
        }
    }

    @Override
    public Rectangle getBounds( boolean first ) {
        return first ? r1 : r2;
    }

    /**
     * A Sync group never counts as a difference, even if it holds modifications.
     */
    @Override
    public int getDifferencesCount() {
        if ( getType() == null ) {
            return getModifications().size();
        }
        switch ( getType() ) {
            case Sync :
                return 0;
            default :
                return getModifications().size();
        }
    }

    /**
     * Method to minify difference elements.
     */
    public void minifyDiffs() {
        // The element lists are changed in place, so each modification must hand back its own
        // list, which must be mutable.
        for ( Modification modification : modifications ) {
            minifyList( modification.getAffectedElements( true ) );
            minifyList( modification.getAffectedElements( false ) );
        }
        // The caches are rebuilt only if they already existed, so they point at the minified
        // elements rather than the originals.
        if ( list1 != null || list2 != null ) {
            Pair<List<PagedElement>> lists = getElementsFromModifications( modifications );
            list1 = Collections.unmodifiableList( lists.get( true ) );
            list2 = Collections.unmodifiableList( lists.get( false ) );
        }
        // The elements around the group are stored only for their page and position, so they are
        // reduced to bounds, type and page.
        lastElement1 = minifyNoDiff( lastElement1 );
        lastElement2 = minifyNoDiff( lastElement2 );
        elementAfter1 = minifyNoDiff( elementAfter1 );
        elementAfter2 = minifyNoDiff( elementAfter2 );
    }

    private void minifyList( List<PagedElement> list ) {
        if ( list != null ) {
            for ( int i = 0; i < list.size(); i++ ) {
                list.set( i, MinifiedElement.minify( list.get( i ) ) );
            }
        }
    }

    /**
     * Elements that are already minified, and null, are passed through unchanged, so this can be
     * called more than once.
     */
    private DrawableElement minifyNoDiff( PagedElement elm ) {
        if ( elm == null || elm instanceof MinifiedDrawableElement ) {
            return (DrawableElement)elm;
        }
        // the id is derived from the page and the position of the element
        ElementID id = new ElementID( false, elm.getPageIndex(), (int)elm.getBounds().getX(), (int)elm.getBounds().getY() );
        return new MinifiedDrawableElement( MinifiedElement.getBoundsFloat( elm.getBounds() ), elm.getType(), elm.getPageIndex(), id );
    }

    @Override
    public void setElementsAfterGroup( PagedElement first, PagedElement second ) {
        this.elementAfter1 = first;
        this.elementAfter2 = second;
    }

    @Override
    public void setElementsInFrontOfGroup( PagedElement l1, PagedElement l2 ) {
        this.lastElement1 = l1;
        this.lastElement2 = l2;
    }

    @Override
    public PagedElement getBeforeFirst() {
        return lastElement1;
    }

    @Override
    public PagedElement getBeforeSecond() {
        return lastElement2;
    }

    @Override
    public PagedElement getAfterFirst() {
        return elementAfter1;
    }

    @Override
    public PagedElement getAfterSecond() {
        return elementAfter2;
    }

    @Override
    public IDiffGroupBounds getBoundingElements() {
        return this;
    }

    @Override
    public List<Modification> getModifications() {
        // A group built without modifications, for example one read from JSON, rebuilds them from
        // the cached lists based on its type.
        if ( modifications == null && list1 != null && list2 != null ) {
            createModificationsFromAddedRemovedLists( list1, list2 );
        }
        return modifications;
    }

    private static <T> boolean isEqual( T o1, T o2 ) {
        return o1 == null ? o2 == null : o1.equals( o2 );
    }

    @Override
    public boolean equals( Object o ) {
        if ( !( o instanceof CompareDiffGroup ) ) {
            return false;
        }
        CompareDiffGroup other = (CompareDiffGroup)o;
        // Cached lists are part of equality, so two groups with the same modifications can still
        // differ depending on whether their caches have been filled.
        return isEqual( list1, other.list1 ) && //
                isEqual( list2, other.list2 ) && //
                isEqual( modifications, other.modifications ) && //
                isEqual( r1, other.r1 ) && //
                isEqual( r2, other.r2 ) && //
                isEqual( elementAfter1, other.elementAfter1 ) && //
                isEqual( elementAfter2, other.elementAfter2 ) && //
                isEqual( lastElement1, other.lastElement1 ) && //
                isEqual( lastElement2, other.lastElement2 );
    }

    @Override
    public void resetCache() {
        list1 = null;
        list2 = null;
    }

    @Override
    public boolean isVisible() {
        // The group is visible as soon as one modification is visible; a group with no
        // modifications is never visible.
        for(int i = 0; i < modifications.size(); i++){
            if(modifications.get(i).isVisible()){
                return true;
            }
        }
        return false;
    }
}
