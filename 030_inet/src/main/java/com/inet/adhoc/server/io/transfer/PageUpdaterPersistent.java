/*
 * Implements the page updater on top of the session data and a cached session that serves page
 * templates, data views and report types. The session's ordered page list is shared state that
 * most methods read or replace: processChanges and cleanPagesAfter both treat pages listed after a
 * given type as depending on it. merge folds settings pages into a template page set. loadSession
 * and loadHistory both end in loadPages, which installs a fresh page list in the session, matches
 * a stored data view against the available ones, and then replays the stored user choices through
 * a PageChangeHandler.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.model.diff.IDiffCreator;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.PageHolder;
import com.inet.adhoc.server.cache.core.CacheOption;
import com.inet.adhoc.server.cache.core.CachedSession;
import com.inet.adhoc.server.handler.PageHandlerUtilities;
import com.inet.adhoc.server.model.CustomDataView;
import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class PageUpdaterPersistent implements PageUpdater
{
    /**
     * Source of the page list, chosen report type, user locale, client attributes and history
     * entries.
     */
    private final ISessionData session;

    /**
     * Serves page holders per report type, data views, report types and the data-view mode flag.
     */
    private final CachedSession templateCache;


    public PageUpdaterPersistent( ISessionData session, CachedSession cs )
    {
        this.session = session;
        this.templateCache = cs;
    }

    /**
     * Does nothing unless both pages exist, share a page type, the old page has user choices and
     * both choices implement IDiffCreator.
     */
    @Override
    public void processChanges( Page oldPage, Page newPage )
    {
        if( oldPage == null || newPage == null || oldPage.getPageType() != newPage.getPageType()
            || oldPage.getUserChoices() == null )
        {
            return;
        }

        VO oldPageVO = oldPage.getUserChoices();
        if( !(oldPageVO instanceof IDiffCreator) )
        {
            return;
        }
        VO newPageVO = newPage.getUserChoices();
        if( !(newPageVO instanceof IDiffCreator) )
        {
            return;
        }

        // The new choices are diffed against the old ones, giving the elements that disappeared.
        List<VO> removedElements = ((IDiffCreator)newPageVO).getRemovedElements( oldPageVO );
        // Cascades removals. Each round sends the current removals to every later page that
        // consumes diffs, and whatever those pages report as removed in turn becomes the next
        // round's input. For example, a removed field on one page may make a later page drop a
        // group, and that group is then sent round again. The loop ends once a round collects
        // nothing.
        while( removedElements != null && removedElements.size() > 0 )
        {
            // Collect the VOs removed as a consequence
            List<VO> list = new ArrayList<>();

            // notify all pages behind oldpage
            for( Page pageToNotify : getPagesAfter( oldPage.getPageType() ) )
            {
                // Update page with removals
                if( pageToNotify.getUserChoices() instanceof IDiffConsumer )
                {
                    List<VO> requestOfChanges = ((IDiffConsumer)pageToNotify.getUserChoices())
                        .notifyRemoval( removedElements );
                    if( requestOfChanges != null )
                    {
                        list.addAll( requestOfChanges );
                    }
                }
            }
            removedElements = list;
        }
    }

    /**
     * Returns the pages after the first page of the given type, in session order, excluding that
     * page itself. For example, a list of Report, Datasource, Column and Group with type
     * Datasource gives Column and Group. The result is empty if the type is absent. Null entries
     * are skipped.
     */
    private List<Page> getPagesAfter( PageType type )
    {
        List<Page> pagesAfter = new ArrayList<Page>();
        boolean afterType = false;
        // Get all pages behind 'type'
        List pages = session.getPagesList();
        for( Object pageTmp : pages )
        {
            Page page = (Page)pageTmp;

            if( page == null )
            {
                continue;
            }

            // A later page of the same type is skipped too, since it also hits this continue.
            if( page.getPageType() == type )
            {
                afterType = true;
                continue;
            }

            // Add all pages after 'type' page
            if( !afterType )
            {
                continue;
            }
            else
            {
                pagesAfter.add( page );
            }
        }
        return pagesAfter;
    }

    /**
     * Uses the report type currently chosen in the session.
     */
    @Override
    public PageHolder getPageHolder()
    {
        return templateCache.getPageHolder( session.getChosenReportType() );
    }

    /**
     * Silently ignored when the session has no page of that type.
     */
    @Override
    public void setPageData( PageType type, VO pageData )
    {
        Page page = session.getPage( type );

        if( page != null )
        {
            page.setPageData( pageData );
        }
    }

    /**
     * Returns null when the session has no page of that type.
     */
    @Override
    public VO getPageData( PageType type )
    {
        Page page = session.getPage( type );
        return page != null ? page.getPageData() : null;
    }

    /**
     * Returns null when the session has no page of that type.
     */
    @Override
    public VO getUserChoices( PageType type )
    {
        Page page = session.getPage( type );
        return page != null ? page.getUserChoices() : null;
    }

    @Override
    public Locale getUserLocale()
    {
        return session.getUserLocale();
    }

    /**
     * Cleans all pages after the given pageType
     *
     * @param pageType the page type to start clean up
     */
    @Override
    public void cleanPagesAfter( PageType pageType )
    {
        boolean afterType = false;

        // Load all local pages to a list
        PageHolder pageHolder = templateCache.getPageHolder( session.getChosenReportType() );
        // Without a holder for the chosen report type, no page is reset.
        if( pageHolder == null )
        {
            return;
        }
        // A freshly built page set, created with the cache's data-view mode and the user's locale,
        // which serves as the reset source.
        List<Page> locPageHolder = pageHolder.getPages( templateCache.isDataViewMode(), session.getUserLocale() );

        // Get all pages behind 'type'
        List pages = session.getPagesList();
        for( Object pageTmp : pages )
        {
            Page page = (Page)pageTmp;

            // The flag turns on at the first page of the given type, so only pages listed after it
            // are reset. Document pages keep their choices. If the type is not in the list,
            // nothing changes.
            if( afterType && page.getPageType() != PageType.Document )
            {
                // Load all existing 'local pages' and copy their PageData & UserChoices to session
                Page locPage = PageHandlerUtilities.getPage( page.getPageType(), locPageHolder );

                // Now, locPage is the page reference in a fresh, unchanged local page set
                if( locPage != null )
                {
                    // Both choices and page data come from the fresh counterpart. When no
                    // counterpart exists, only the choices are cleared and the page data is left
                    // as is.
                    page.setUserChoices( locPage.getUserChoices() );
                    page.setPageData( locPage.getPageData() );
                }
                else
                {
                    // no local counterpart, reset the choices
                    page.setUserChoices( null );
                }
            }
            else
            {
                if( page.getPageType() == pageType )
                {
                    afterType = true;
                }
            }
        }
    }

    /**
     * Merges settings pages into templatePages, which is changed in place: pages are added and the
     * list is then sorted. Both lists are indexed by page type, so a later page of the same type
     * replaces an earlier one in the maps.
     */
    @Override
    public void merge( List<Page> settingsPages, List<Page> templatePages, PageChangeHandler pageChangeHandler,
                       int layoutID )
    {
        // build maps by page type
        Map<PageType, Page> settingsPageMap = new HashMap<>();
        Map<PageType, Page> templatePageMap = new HashMap<>();
        for( Page page : templatePages )
        {
            templatePageMap.put( page.getPageType(), page );
        }
        for( Page page : settingsPages )
        {
            settingsPageMap.put( page.getPageType(), page );
        }

        // set the client's author on the document page
        Page docPage = templatePageMap.get( PageType.Document );
        // The author is only applied for a non-negative layout ID and when the session holds a
        // client author attribute.
        if( docPage != null && layoutID >= 0 )
        {
            String docAuthor = (String)session.getAttribute( "KEY_CLIENT_AUTHOR" );
            if( docAuthor != null && docPage.getUserChoices() instanceof DocumentVO )
            {
                ((DocumentVO)docPage.getUserChoices()).setAuthor( docAuthor );
            }
        }

        // only merge if both page sets contain a data page
        if( templatePageMap.containsKey( PageType.Datasource )
            || templatePageMap.containsKey( PageType.DataView ) )
        {
            // Nothing is merged unless both sets contain a Datasource or DataView page. Otherwise
            // only the author step and the sort take effect.
            if( settingsPageMap.containsKey( PageType.Datasource )
                || settingsPageMap.containsKey( PageType.DataView ) )
            {
                // Pages are visited in enum order, not list order, which fixes the order in which
                // changes are applied.
                for( PageType pageType : PageType.values() )
                {
                    // Report and Document pages are not merged
                    if( pageType != PageType.Report
                        && pageType != PageType.Document )
                    {
                        Page newPage = settingsPageMap.get( pageType );
                        if( newPage != null )
                        {
                            Page templatePage = templatePageMap.get( pageType );
                            // Despite its name, this holds the settings page's choices, and those
                            // are what get applied to the template page.
                            VO templateVO = newPage.getUserChoices();
                            if( templatePage != null )
                            {
                                // Any template page that receives settings is marked available.
                                templatePage.setAvailable( true );
                                // process datasource separately
                                if( pageType == PageType.Datasource || pageType == PageType.DataView )
                                {
                                    templatePage.setUserChoices( templateVO );
                                }

                                try
                                {
                                    // If applying the changes throws, the catch puts the settings
                                    // choices on the template page directly.
                                    pageChangeHandler.applyChangesToPage( templatePage, templateVO, this );
                                }
                                catch( Exception e )
                                {
                                    // reset for problems
                                    templatePage.setUserChoices( templateVO );
                                }
                            }
                            else
                            {
                                // skip data pages of the other mode
                                if( (pageType == PageType.Datasource || pageType == PageType.VisualLinking)
                                    && templatePageMap.containsKey( PageType.DataView ) )
                                {
                                    continue;
                                }

                                // The template has no page of this type. Data pages of the other
                                // mode are skipped: Datasource and VisualLinking when the template
                                // uses DataView, and DataView when it uses Datasource.
                                if( pageType == PageType.DataView && templatePageMap.containsKey( PageType.Datasource ) )
                                {
                                    continue;
                                }

                                // The settings page is copied into the template set but marked
                                // unavailable.
                                Page newTemplatePage = newPage.copy();
                                newTemplatePage.setAvailable( false );

                                // put page back to list
                                templatePages.add( newTemplatePage );

                                try
                                {
                                    // initialize user choices
                                    if( templateVO != null )
                                    {
                                        // A fresh instance of the same VO class is created by
                                        // reflection, so the class needs an accessible no-argument
                                        // constructor. processChanges then diffs the settings
                                        // choices against this empty instance, so all of their
                                        // elements count as removed and are reported to the pages
                                        // after this type in the session list.
                                        newTemplatePage.setUserChoices( templateVO.getClass().newInstance() );
                                        processChanges( newPage, newTemplatePage );
                                    }
                                    // After the propagation, the copy gets the settings choices
                                    // back.
                                    newTemplatePage.setUserChoices( templateVO );
                                }
                                catch( Exception e )
                                {
                                    // ignored, the page stays as copied
                                }
                            }
                        }
                    }
                }
            }
        }

        // sort the template pages
        Collections.sort( templatePages );
    }

    /**
     * Passes through the session's custom properties.
     */
    @Override
    public Properties getCustomData()
    {
        return session.getCustomData();
    }

    /**
     * Preview is reported exactly when the session is a copy.
     */
    @Override
    public boolean isPreview()
    {
        return session.isCopy();
    }

    @Override
    public List<DataViewVO> getDBViews()
    {
        return templateCache.getDataViews();
    }

    /**
     * Builds pages for the given report type with the cache's mode and the user's locale, or
     * returns an empty list when no holder exists.
     */
    @Override
    public List<Page> getPages( int value )
    {
        PageHolder ph = templateCache.getPageHolder( value );
        if( ph != null )
        {
            return ph.getPages( templateCache.isDataViewMode(), session.getUserLocale() );
        }
        return new ArrayList<>();
    }

    @Override
    public boolean isDataViewMode()
    {
        return templateCache.isDataViewMode();
    }

    @Override
    public int getLayoutID( int reportID )
    {
        return templateCache.getLayoutID( reportID );
    }

    /**
     * Loads the pages stored under storeID and replays them for the given report type.
     */
    @Override
    public List<Page> loadSession( int reportType, int storeID ) throws SessionLoadException, ReportException
    {
        return loadPages( reportType, templateCache.loadStoredPages( storeID ) );
    }

    @Override
    public List<Page> loadPages( int reportType, List<Page> newPages ) throws SessionLoadException, ReportException
    {
        // With no cached holder for the report type, the stored pages themselves become the
        // holder's source.
        PageHolder ph = templateCache.getPageHolder( reportType );
        if( ph == null )
        {
            ph = new PageHolder( newPages );
        }
        // Pages are built without a locale here, unlike getPages.
        List<Page> pages = ph.getPages( templateCache.isDataViewMode(), null );
        if( pages == null )
        {
            return null;
        }
        // With no stored pages, the built pages are returned without touching the session.
        // Otherwise the session's page list is replaced before the lookups below, which go through
        // the session.
        if( newPages == null )
        {
            return pages;
        }
        // set session pages, now
        this.session.setPagesList( pages );

        // prepare the data pages before the stored choices are applied
        List<DataViewVO> collectedVOs = null;
        // The handler is shared by preparation, initialisation and change application below.
        PageChangeHandler pageChangeHandler = new PageChangeHandler( templateCache, session, true );
        // In preview, data pages are not prepared, so collectedVOs stays null and the data view
        // matching is skipped.
        if( !isPreview() )
        {
            final Page dataViewPage = session.getPage( PageType.DataView );
            if( dataViewPage != null )
            {
                // Only a DataView page without page data is prepared, and only then are the
                // available views collected. An already prepared page also skips the matching.
                if( dataViewPage.getPageData() == null )
                {
                    pageChangeHandler.preparePage( dataViewPage, this, false );
                    // After preparePage, the page data is expected to be a VOList of DataViewVO.
                    collectedVOs = ((VOList)dataViewPage.getPageData()).getVOList();
                }
            }
            final Page datasourcePage = session.getPage( PageType.Datasource );
            if( datasourcePage != null )
            {
                if( datasourcePage.getPageData() == null )
                {
                    pageChangeHandler.preparePage( datasourcePage, this, false );
                }
            }
        }

        // match the stored data view against the available views by name and fields
        // (display name or CC name with a matching value type)
        for( Page storePage : newPages )
        {
            // Only stored DataView pages take part in the matching.
            if( storePage.getPageType() != PageType.DataView )
            {
                continue;
            }
            //if there is no dataviewvo, it is not possible
            DataViewVO storedVO = (DataViewVO)storePage.getUserChoices();
            // A missing or custom stored view ends the whole scan, not just this page.
            if( storedVO == null )
            {
                break;
            }
            //if this is a custom dataview, no changes can be made or handled
            if( storedVO instanceof CustomDataView )
            {
                break;
            }
            if( collectedVOs != null )
            {
                // These are all fields referenced from the stored non-data pages. Duplicates are
                // kept, so every reference can be updated later.
                List<FieldVO> storedFields = collectFields( newPages );
                List<FieldVO> localFields = storedVO.getFields();
                String localViewName = storedVO.getName();
                // The first attempt looks for a view with the stored view's name that holds all of
                // the stored view's own fields. For example, a stored view Orders with Id and
                // Total matches an available orders view with Id, Total and Date, because names
                // compare case-insensitively.
                DataViewVO foundVO = findDataView( localFields, localViewName, collectedVOs );
                if( foundVO == null )
                {
                    // try again with the fields used in the stored pages
                    localFields = (new HashSet<>( storedFields )).stream().collect( Collectors.toList() );
                    foundVO = findDataView( localFields, localViewName, collectedVOs );
                    if( foundVO == null )
                    {
                        // view not found, keep the stored one
                        continue;
                    }
                }
                // update the stored fields from the found view
                for( FieldVO storedField : storedFields )
                {
                    // Every referenced field with a counterpart in the found view is updated from
                    // it, so the pages point at current field definitions.
                    FieldVO foundField = findMatchingField( storedField, foundVO.getFields() );
                    if( foundField != null )
                    {
                        storedField.updateFromDatasource( foundField );
                    }
                }
                // use the found view
                storePage.setUserChoices( foundVO );
            }
        }

        // Replays the stored choices onto each session page of the same type. Session pages
        // without a stored counterpart keep their fresh state.
        for( Page page : pages )
        {
            // the Report page holds the layout ID
            if( page.getPageType() == PageType.Report )
            {
                // The Report page's choices carry the report type as a number, which loadHistory
                // reads back.
                page.setUserChoices( new NumberVO( reportType ) );
            }
            else
            {
                for( Page newPage : newPages )
                {
                    // If several stored pages share a type, each is applied to the page in turn.
                    if( newPage.getPageType() == page.getPageType() )
                    {
                        //first initialize page
                        pageChangeHandler.initPage( page, this, false );
                        //then provide changes
                        VO templateVO = newPage.getUserChoices();
                        // only column choices are copied, all other pages start empty
                        page.setUserChoices( page.getPageType() == PageType.Column && templateVO != null
                            ? templateVO.copy()
                            : null );
                        // The stored choices are applied as changes on top of the initialised
                        // page.
                        pageChangeHandler.applyChangesToPage( page, templateVO, this );
                    }
                }
            }
        }
        return pages;
    }

    /**
     * Gathers the fields referenced from every page except the data and report pages, keeping
     * duplicates.
     */
    private List<FieldVO> collectFields( List<Page> pages )
    {
        List<FieldVO> listOfFields = new ArrayList<>();
        for( Page page : pages )
        {
            switch( page.getPageType() )
            {
                // skip data source and report pages
                case DataView:
                case Datasource:
                case Report:
                case VisualLinking:
                    break;
                default:
                    VO vo = page.getUserChoices();
                    if( vo != null )
                    {
                        collectReferencedFields( vo, listOfFields );
                    }
                    break;
            }
        }
        return listOfFields;
    }

    /**
     * Walks references depth-first. A field is collected without looking inside it, and any other
     * VO is searched recursively.
     */
    private void collectReferencedFields( VO vo, List<FieldVO> listOfFields )
    {
        List<VO> referencedVOs = vo.getReferencedVOs();
        if( referencedVOs == null || referencedVOs.isEmpty() )
        {
            return;
        }
        for( VO refVO : referencedVOs )
        {
            if( refVO instanceof FieldVO )
            {
                listOfFields.add( (FieldVO)refVO );
            }
            else
            {
                collectReferencedFields( refVO, listOfFields );
            }
        }
    }

    /**
     * Returns the first view whose name equals the given one ignoring case and which has a match
     * for every searched field. An empty field list accepts the first view with a matching name.
     * Returns null if no view qualifies.
     */
    private DataViewVO findDataView( List<FieldVO> searchedFields, String localViewName, List<DataViewVO> localDataViews )
    {
        for( DataViewVO foundViewVO : localDataViews )
        {
            //check all fields of this view
            if( foundViewVO.getName().equalsIgnoreCase( localViewName ) )
            {
                boolean viewIsValidForLoading = true;
                for( FieldVO searchedField : searchedFields )
                {
                    FieldVO foundField = findMatchingField( searchedField, foundViewVO.getFields() );
                    if( foundField == null )
                    {
                        viewIsValidForLoading = false;
                        break; //field not found
                    }
                }
                if( viewIsValidForLoading )
                {
                    return foundViewVO;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first field of the view, in list order, that matches by display name or by CC
     * name.
     */
    private FieldVO findMatchingField( FieldVO searchedField, List<FieldVO> fieldsOfView )
    {
        String searchedName = searchedField.getDisplayName( true );
        String ccName = searchedField.getCCName();
        for( FieldVO foundField : fieldsOfView )
        {
            // Value types must agree, except that a candidate with value type -1 is accepted for
            // any searched type. For example, a searched type 12 against a candidate of type 8 is
            // skipped, while a candidate of type -1 is then compared by name.
            if( searchedField.getValueType() != foundField.getValueType()
                && foundField.getValueType() != -1 )
            {
                continue; //valuetype mismatch
            }
            // Both sides use the display name with the same flag, so the names are comparable.
            String localFieldName = foundField.getDisplayName( true );
            // compare the display names
            if( searchedName.equals( localFieldName ) )
            {
                return foundField;
            }
            // compare the CC names
            if( ccName.equals( foundField.getCCName() ) )
            {
                return foundField;
            }
        }
        return null;
    }

    /**
     * The value is an index into the session's history entries.
     */
    @Override
    public List<Page> loadHistory( int value ) throws SessionLoadException, ReportException
    {
        // get and check history entry
        List allEntries = session.getAllHistoryEntries();
        // An out-of-range index gives null instead of an exception.
        if( value < 0 || value >= allEntries.size() )
        {
            return null;
        }
        ISessionData.HistoryEntry previous = (ISessionData.HistoryEntry)allEntries.get( value );

        List<Page> pages = previous.getPages();
        // A usable entry starts with a Report page whose choices are a NumberVO holding the report
        // type, as written by loadPages.
        if( pages.size() == 0 || pages.get( 0 ).getPageType() != PageType.Report )
        {
            return null;
        }

        Page firstPage = pages.get( 0 );
        if( !(firstPage.getUserChoices() instanceof NumberVO) )
        {
            return null;
        }

        // switch to the historic layout, restore the previous one on failure
        NumberVO pageDataNumber = (NumberVO)firstPage.getUserChoices();
        int historicReportType = pageDataNumber.getNumber().intValue();
        int oldReportType = session.getChosenReportType();

        // The chosen report type is switched first, so the session matches the layout being
        // loaded. Only runtime exceptions restore the old type. The declared checked exceptions
        // pass through with the historic type still set.
        try
        {
            session.setChosenReportType( historicReportType );
            return loadPages( historicReportType, pages );
        }
        catch( RuntimeException ex )
        {
            session.setChosenReportType( oldReportType );
            throw ex;
        }
    }

    /**
     * Throws IllegalStateException carrying the layoutRemoved key when a non-negative layout ID is
     * absent from every report type list. Negative IDs are accepted without a check.
     */
    @Override
    public void checkLayout( int layoutId, Map<String, ArrayList<ReportTypeVO>> reportMap )
    {
        templateCache.getPageHolder( layoutId );
        if( layoutId < 0 )
        {
            return;
        }

        // An empty or missing report type map counts as the layout being removed.
        Map<String, ArrayList<ReportTypeVO>> reportTypeMap = templateCache.getReportTypes();
        if( reportTypeMap == null || reportTypeMap.size() == 0 )
        {
            throw new IllegalStateException( ErrorCodes.layoutRemoved.getI18nKey() );
        }

        // The break only leaves the inner list. Once found is set, the outer loop makes no
        // difference to the result.
        boolean found = false;
        for( ArrayList<ReportTypeVO> list : reportTypeMap.values() )
        {
            if( list == null )
            {
                continue;
            }

            for( ReportTypeVO reportTypeVO : list )
            {
                if( reportTypeVO != null && reportTypeVO.getId() == layoutId )
                {
                    found = true;
                    break;
                }
            }
        }

        if( !found )
        {
            throw new IllegalStateException( ErrorCodes.layoutRemoved.getI18nKey() );
        }
    }

    /**
     * Stores a history entry labelled with the name of the current layout.
     */
    @Override
    public void storeHistoryEntry()
    {
        String layoutName;
        int reportType = session.getChosenReportType();
        // Negative report types are blank layouts: -1 uses the blankReport message, and any other
        // negative value uses blankLandscape, so -2 gives blankLandscape.
        if( reportType < 0 )
        {
            layoutName = (reportType == -1)
                ? Msg.getMsg( "blankReport" )
                : Msg.getMsg( "blankLandscape" );
        }
        else
        {
            // Non-negative types take their display name from the cached report type, in the
            // user's locale.
            ReportTypeVO templateTemp = templateCache.getReportType( session.getChosenReportType() );
            layoutName = templateTemp.getDisplayName( getUserLocale() );
        }
        session.storeHistoryEntry( layoutName );
    }

    /**
     * Upload availability follows the cache's CSV upload option.
     */
    @Override
    public boolean isUploadAvailable()
    {
        return this.templateCache.isAvailable( CacheOption.uploadCSV );
    }

}
