package com.inet.pdfc.results;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.Modification.ModificationType;
import com.inet.pdfc.generator.model.MutableDiffGroup;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Contains the data needed for a {@link ResultModel} like pagesL, pagesR, diffs, highlights.
 *
 */
@JsonData
public class ResultModelData implements Serializable
{
    /**
     * Orders pages for a binary search by vertical offset: a probe compares equal to the page
     * whose range [offset, offset + height) contains the probe's offset. The list must be sorted
     * by offset with no overlapping ranges.
     */
    private static final Comparator<ResultPage> PAGE_SEARCHER = ( o1, o2 ) -> {
        if( o2.getPageOffset() < o1.getPageOffset() )
        {
            return +1;
        }
        else if( o2.getPageOffset() >= o1.getPageOffset() + o1.getHeight() )
        {
            // The probe lies at or past the end of this page, so the page sorts before the probe.
            return -1; // element is greater than search value and not equal
        }
        return 0;
    };

    private static final long serialVersionUID = -8321040843435719927L;

    // persistent (cached) Data

    private InfoData info = new InfoData( null, null, (IProfile)null );

    private List<ResultPage> pagesL = new ArrayList<>();

    private List<ResultPage> pagesR = new ArrayList<>();

    private List<DiffGroup> diffs = new ArrayList<>();
    private LinkedHashMap<String, HighlightData> highlights = new LinkedHashMap<>();

    private ProgressState progress = new ProgressState( State.IDLE );

    // transient Data
    private transient PdfcRenderCache pageImageCache;
    private transient Set<ModificationType> visibleModTypes = new HashSet<>( Arrays.asList( ModificationType.values() ) );
    private transient int differencesLimit = -1;
    private List<DiffGroup> filteredDiffs = null;
    private transient List<DiffGroup> filteredDiffsNoSync = null;
    private transient List<DiffGroup> diffsNoSync = null;
    private transient GUID comparisonID = null;

    /**
     * Deserialization skips the initializers of the transient fields, so the filter state is set as in a new instance.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        visibleModTypes = new HashSet<>( Arrays.asList( ModificationType.values() ) );
        differencesLimit = -1;
    }

    /**
     * Returns the informations about the the current generator session
     *
     * @return The current info data shared from ResultModel.
     */
    public InfoData getInfo()
    {
        return info;
    }

    /**
     * @return the current status of the data generation
     */
    public ProgressState getProgress()
    {
        return progress;
    }
    public void setProgress(ProgressState progress)
    {
        // A cancel or error message that carries no progress value would otherwise reset a bar
        // that had already advanced, so the last known progress is kept.
        if( ( progress.getId() == State.CANCELED || progress.getId() == State.ERROR ) && progress.getValue() == 0.0f && this.progress != null
            && this.progress.getValue() > 0.0f )
        {
            progress = new ProgressState( progress.getId(), this.progress.calculateProgressValue() );
        }
        this.progress = progress;

    }
    /**
     * Sets the info about the current comparison.
     *
     * @param info The new info data to share.
     */
    public void setInfo( InfoData info )
    {
        this.info = info;
    }

    public ResultPage getPage( int pageIndex, boolean left )
    {
        if( pageIndex < 0 )
        {
            return null;
        }
        List<ResultPage> pages = left ? pagesL : pagesR;
        if( pageIndex >= pages.size() )
        {
            return null;
        }
        return pages.get( pageIndex );
    }

    public ResultPage getPageAt( int offset, boolean left )
    {
        List<ResultPage> pages = left ? pagesL : pagesR;
        if( pages.isEmpty() )
        {
            return null;
        }
        if( offset < 0 )
        {
            return pages.get( 0 );
        }
        ResultPage t = new ResultPage();
        t.setPageOffset( offset );
        // Only the probe's offset is used by the comparator; its height is never read.
        int index = Collections.binarySearch( pages, t, PAGE_SEARCHER );
        if( index < 0 )
        {
            // When there is no match, the insertion point is recovered. It is the first page that
            // starts after the offset, which can fall in a gap between pages.
            index = -( index + 1 );
        }
        // The insertion point lies past the last page, so the offset is either inside the last
        // page or below all pages.
        if( index == pages.size() )
        {
            ResultPage page = getPage( index - 1, left );
            if( offset < page.getPageOffset() + page.getHeight() )
            {
                // offset lies within the last page
                return page;
            }
            return null; // element greater than all others
        }
        return getPage( index, left );
    }

    public int getPageCount( boolean left )
    {
        return left ? pagesL.size() : pagesR.size();
    }

    public void addPage( ResultPage page, boolean left )
    {
        List<ResultPage> pages = left ? this.pagesL : this.pagesR;
        // A slot is only replaced while it is missing or still a placeholder with no width. A page
        // that is already filled keeps its object, but its offset is still recomputed.
        if( pages.size() <= page.getPageIndex() || pages.get( page.getPageIndex() ).getWidth() <= 0 )
        {
            // Placeholder pages pad the list so that a page arriving out of order lands at its own
            // index. Example: index 3 added to an empty list creates three placeholders first.
            while( pages.size() < page.getPageIndex() )
            {
                pages.add( new ResultPage() );
            }
            if( page.getPageIndex() < pages.size() )
            {
                pages.set( page.getPageIndex(), page );
            }
            else
            {
                pages.add( page );
            }
        }
        updateOffset( page );
    }

    /**
     * Updates the page offset of the given page and, for strict comparison, of the page with the same index on the other side.
     *
     */
    protected void updateOffset( ResultPage page )
    {
        // In strict mode, pages with the same index on both sides share one offset, so each row
        // grows to the taller of the two predecessors. Example: left previous page at 0 with
        // height 800, right at 0 with height 900: both next pages start at 900.
        boolean strictCompare = "STRICT".equalsIgnoreCase( getInfo().getProfile().getString( PDFCProperty.CONTINUOUS_COMPARE ) );
        int pageindex = page.getPageIndex();
        // The first page, and any negative index, keeps its current offset.
        if( pageindex <= 0 )
        {
            return;
        }
        boolean otherside = !page.isLeft();
        ResultPage lastPage = getPage( pageindex - 1, page.isLeft() );
        // The other side only takes part once it has at least pageindex pages, so its previous
        // page exists or is at least a placeholder.
        if( strictCompare && getPageCount( otherside ) >= pageindex )
        {
            ResultPage otherLastPage = getPage( pageindex - 1, otherside );
            int maxHeight = Math.max( lastPage.getHeight(), otherLastPage != null ? otherLastPage.getHeight() : 0 );
            page.setPageOffset( lastPage.getPageOffset() + maxHeight );
            ResultPage otherPage = getPage( pageindex, otherside );
            if( otherPage != null && otherLastPage != null )
            {
                otherPage.setPageOffset( otherLastPage.getPageOffset() + maxHeight );
            }
        }
        else
        {
            page.setPageOffset( lastPage.getPageOffset() + lastPage.getHeight() );
        }
    }

    /**
     * Returns the differences of the given model. If filteredByVisiblePainters flag is true only the differences with visible
     * ModificationTypes within the differences limit will be returned. The syncGroups will be only included if includeSyncGroups is true.
     *
     * @param filteredByVisiblePainters If true only differences with visible ModificationTypes are returned
     * @param includeSyncGroups If true SyncGroups will also appear
     * @param model the model to take the differences from
     * @return the filtered diffs
     */
    public static List<DiffGroup> getDifferences( boolean filteredByVisiblePainters, boolean includeSyncGroups, ResultModel model )
    {
        return model.getModelData().getDiffs( filteredByVisiblePainters, includeSyncGroups );
    }

    public List<DiffGroup> getDiffs( boolean filteredByVisiblePainters, boolean includeSyncGroups )
    {
        if( filteredByVisiblePainters )
        {
            // The filtered lists are built lazily on first access, but only once diffs exist.
            // Until then the unfiltered lists are returned.
            if( filteredDiffs == null || ( filteredDiffsNoSync == null && !includeSyncGroups ) )
            {
                if( diffs.size() > 0 )
                {
                    this.setVisibleModTypes( visibleModTypes );
                }
            }
            if( filteredDiffs != null )
            {
                // The lists returned here are the live internal lists. Later additions and filter
                // changes can replace them or change them in place.
                return !includeSyncGroups && filteredDiffsNoSync != null ? filteredDiffsNoSync : filteredDiffs;
            }
            else
            {
                return !includeSyncGroups && diffsNoSync != null ? diffsNoSync : diffs;
            }
        }
        // The non-filtered request still depends on diffsNoSync, so a missing cache is rebuilt by
        // the full filter pass.
        if( diffsNoSync == null && !includeSyncGroups )
        {
            updateFilteredDiffs();
        }
        // This can be null if includeSyncGroups is false and the rebuild could not run.
        return includeSyncGroups ? diffs : diffsNoSync;
    }

    /**
     * Adds the provided diff groups to the model.
     *
     * @param diffGroups The diff groups to be added.
     * @return the updated diff groups.
     */
    public List<? extends MutableDiffGroup> addDiffs( List<? extends MutableDiffGroup> diffGroups )
    {
        if( diffGroups == null || diffGroups.isEmpty() )
        {
            return null;
        }

        // The sync-free list must exist before the loops below append to it.
        if( diffsNoSync == null )
        {
            diffsNoSync = new ArrayList<>();
        }
        // Bounds are computed before the groups become visible in diffs, so no reader sees a group
        // without bounds.
        diffGroups = updateDiffBounds( diffGroups );
        diffs.addAll( diffGroups );
        // Once filtered lists exist, they are extended incrementally instead of rebuilt. The
        // remaining limit is the configured limit minus the modifications already counted.
        if( filteredDiffsNoSync != null )
        {
            int limit = differencesLimit >= 0 ? differencesLimit : Integer.MAX_VALUE;
            // All modifications of the kept groups count here, visible or not, while
            // updateFilteredDiffs counts only visible ones.
            for( DiffGroup group : filteredDiffs )
            {
                if( group.getType() != DiffGroup.GroupType.Sync )
                {
                    limit -= group.getModifications().size();
                }
            }
            for( DiffGroup group : diffGroups )
            {
                if( group.getType() == DiffGroup.GroupType.Sync )
                {
                    filteredDiffs.add( group );
                }
                else
                {
                    diffsNoSync.add( group );
                    // The limit is checked once per group, so a group can push the count below
                    // zero. Example: a limit of 1 and a group with three visible modifications
                    // keeps the group and ends at -2.
                    if( limit > 0 )
                    {
                        for( Modification m : group.getModifications() )
                        {
                            if( visibleModTypes.contains( m.getModificationType() ) )
                            {
                                limit--;
                                if( !filteredDiffs.contains( group ) )
                                {
                                    filteredDiffs.add( group );
                                    filteredDiffsNoSync.add( group );
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            for( DiffGroup group : diffGroups )
            {
                if( group.getType() != DiffGroup.GroupType.Sync )
                {
                    diffsNoSync.add( group );
                }
            }
        }
        return diffGroups;
    }

    /**
     * Updates the bounds of all DiffGroup.
     *
     * @param diffGroups to be updated
     * @return the given diffGroups list is modified and returned
     */
    public List<? extends MutableDiffGroup> updateDiffBounds( List<? extends MutableDiffGroup> diffGroups )
    {
        // Bounds use continuous layout only for the CONTINUOUS setting. updateOffset instead
        // checks for STRICT on the same property.
        boolean strictCompare = "CONTINUOUS".equalsIgnoreCase( getInfo().getProfile().getString( PDFCProperty.CONTINUOUS_COMPARE ) );
        for( MutableDiffGroup diffGroup : diffGroups )
        {
            // A validation-error group only gets bounds on a side where it has elements. Existing
            // bounds are never overwritten.
            if( diffGroup.getBounds( true ) == null && ( diffGroup.getType() != DiffGroup.GroupType.ValidationError
                                                         || diffGroup.getRemovedElements().size() > 0 ) )
            {
                diffGroup.setBounds( ResultModel.computeDiffBounds( diffGroup, true, strictCompare, this ), true );
            }
            if( diffGroup.getBounds( false ) == null && ( diffGroup.getType() != DiffGroup.GroupType.ValidationError
                                                          || diffGroup.getAddedElements().size() > 0 ) )
            {
                diffGroup.setBounds( ResultModel.computeDiffBounds( diffGroup, false, strictCompare, this ), false );
            }
        }
        return diffGroups;
    }


    /**
     * Returns the current highlights.
     *
     * @return map of all highlightsData
     */
    public LinkedHashMap<String, HighlightData> getHighlights()
    {
        synchronized( highlights )
        {
            // A copy is returned under the lock so callers can iterate while the generator keeps
            // adding highlights.
            return new LinkedHashMap<>( highlights );
        }
    }

    PdfcRenderCache getPageImageCache()
    {
        return pageImageCache;
    }

    void setPageImageCache( PdfcRenderCache pageImageCache )
    {
        this.pageImageCache = pageImageCache;
    }

    /**
     * Clears all generated data. Used to remove old data if the model started a new generator thread.
     *
     * @param clearSessionFonts true if session fonts should be removed. False if the clear operation belongs to same session like previous calls.
     */
    public void clear( boolean clearSessionFonts )
    {
        // The cache is emptied before the page lists, so no page can render an image from the
        // previous run.
        if( pageImageCache != null )
        {
            pageImageCache.clearResult();
        }
        pagesL.clear();
        pagesR.clear();
        clearDiffs();
        synchronized( highlights )
        {
            highlights.clear();
        }
        info = new InfoData( null, null, (IProfile)null );
        progress = new ProgressState( State.IDLE );

        // Session resources are only released when the current thread runs inside a PdfcSession.
        if( clearSessionFonts )
        {
            if( SessionLocator.exists() )
            {
                RunnableSession session = SessionLocator.getCurrent();
                if( session instanceof PdfcSession )
                {
                    ((PdfcSession)session).cleanUp();
                }
            }
        }
    }

    /**
     * Clears the differences.
     */
    protected void clearDiffs()
    {
        diffs.clear();
        // An empty list is used instead of null so the non-filtered getter has a list at once. The
        // filtered lists are reset to null so they are rebuilt lazily.
        diffsNoSync = new ArrayList<>();
        filteredDiffs = null;
        filteredDiffsNoSync = null;
    }

    /**
     * Adds a highlight chunk to the highlights map.
     *
     * @param filter key for map
     * @param chunk highlight data
     */
    public void addHighlight( String filter, HighlightData chunk )
    {
        synchronized( highlights )
        {
            highlights.put( filter, chunk );
        }
    }

    /**
     * Sets the ResultModel instance for all pages so the attached model can be replaced.
     *
     * @param attachedModel the model to attach this data to
     */
    public void setModel( ResultModel attachedModel )
    {
        pagesL.forEach( p -> p.setModel( attachedModel ) );
        pagesR.forEach( p -> p.setModel( attachedModel ) );
    }

    void finish()
    {
        // nothing to do for now
    }

    /**
     * This method changes the filter for ModificationTypes.
     *
     * @param filter The set of visible ModificationTypes
     * @return was the value changed
     */
    boolean setVisibleModTypes( Set<ModificationType> filter )
    {
        // If nothing changed, the rebuild is skipped, but only once the filtered lists exist.
        if( filter.equals( visibleModTypes ) && filteredDiffs != null )
        {
            return false;
        }
        visibleModTypes = new HashSet<>( filter );
        updateFilteredDiffs();
        return true;
    }

    /**
     * Rebuilds all three derived lists in one pass and assigns them together. Sync groups are
     * always kept in the filtered list, and a negative limit means no limit.
     */
    private void updateFilteredDiffs()
    {
        List<DiffGroup> localFiltered = new ArrayList<>();
        List<DiffGroup> localFilteredNoSync = new ArrayList<>();
        List<DiffGroup> localNoSync = new ArrayList<>();
        int limit = differencesLimit >= 0 ? differencesLimit : Integer.MAX_VALUE;
        for( DiffGroup diffGroup : diffs )
        {
            if( diffGroup.getType() == DiffGroup.GroupType.Sync )
            {
                localFiltered.add( diffGroup );
                continue;
            }
            localNoSync.add( diffGroup );
            // Once the limit reaches zero, the remaining groups are still recorded in the
            // sync-free list but are no longer filtered.
            if( limit > 0 )
            {
                boolean addGroup = false;
                for( Modification modification : diffGroup.getModifications() )
                {
                    if( visibleModTypes.contains( modification.getModificationType() ) )
                    {
                        limit--;
                        if( !addGroup )
                        {
                            // add group once
                            localFiltered.add( diffGroup );
                            localFilteredNoSync.add( diffGroup );
                            addGroup = true;
                        }
                    }
                }
            }
        }
        filteredDiffs = localFiltered;
        filteredDiffsNoSync = localFilteredNoSync;
        diffsNoSync = localNoSync;
    }


    /**
     * Get number of all visible modifications in the DiffGroup.
     *
     * @param group the DiffGroup its number of Modifications to return
     * @return number of visible modifications in this group
     */
    public int getDifferencesCount( DiffGroup group )
    {
        if( group == null || group.getType() == DiffGroup.GroupType.Sync )
        {
            return 0;
        }

        List<Modification> modifications = group.getModifications();
        if( modifications == null || modifications.size() == 0 )
        {
            return 0;
        }

        int count = 0;
        for( int i = 0; i < modifications.size(); i++ )
        {
            Modification modification = modifications.get( i );
            ModificationType type = modification.getModificationType();
            // The modification is only counted if it passes both the type filter and its own
            // visibility flag.
            if( visibleModTypes.contains( type ) && modification.isVisible() )
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Change the max number of differences.
     *
     * @param limit the new limit
     * @return was the limit changed
     */
    boolean setDifferencesLimit( int limit )
    {
        // A changed limit rebuilds the filtered lists right away. The same limit leaves them
        // untouched.
        boolean changed = limit != differencesLimit;
        differencesLimit = limit;
        if( changed )
        {
            updateFilteredDiffs();
        }
        return changed;
    }

    /**
     * Evaluate the filter limit.
     *
     * @return current filter limit
     */
    protected int getDifferencesLimit()
    {
        return differencesLimit;
    }

    /**
     * Attach a {@link GUID} to the result.
     *
     * @param comparisonID the id to upload the result
     */
    void setComparisonID( @Nullable GUID comparisonID )
    {
        this.comparisonID = comparisonID;
    }

    /**
     * Get the GUID or null, if no such exists.
     *
     * @return the id to upload the result
     */
    public @Nullable GUID getComparisonID()
    {
        return comparisonID;
    }

    /**
     * Creates a new instance and copies all data with references only into new instance. Changes in this models values can affect the copy. Also the
     * page images will be shared between both instances!!!
     *
     * @return a shallow copy of this instance
     */
    public ResultModelData createCopy()
    {
        // The diff and filter lists are new lists holding the same groups. Pages, info, progress
        // and the render cache are shared references.
        ResultModelData copy = new ResultModelData();
        copy.differencesLimit = this.differencesLimit;
        copy.diffs.addAll( this.diffs );
        copy.filteredDiffs = this.filteredDiffs != null ? new ArrayList<>( this.filteredDiffs ) : null;
        copy.filteredDiffsNoSync = this.filteredDiffsNoSync != null ? new ArrayList<>( this.filteredDiffsNoSync ) : null;
        copy.diffsNoSync = this.diffsNoSync != null ? new ArrayList<>( this.diffsNoSync ) : null;
        synchronized( this.highlights )
        {
            copy.highlights.putAll( this.highlights );
        }
        copy.info = this.info;
        copy.pageImageCache = this.pageImageCache;
        copy.pagesL.addAll( this.pagesL );
        copy.pagesR.addAll( this.pagesR );
        copy.progress = this.progress;
        copy.visibleModTypes = new HashSet<>( this.visibleModTypes );
        copy.comparisonID = this.comparisonID;
        return copy;
    }
}
