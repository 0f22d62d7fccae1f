package com.inet.adhoc.server.cache;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.BoundVO;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.AHConstants.LayoutType;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.PageHolder;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.cache.impl.PlaceholderFolder;
import com.inet.adhoc.server.cache.impl.upload.UploadData;
import com.inet.adhoc.server.cache.impl.userstore.StorageException;
import com.inet.adhoc.server.cache.intf.AccessChecker;
import com.inet.adhoc.server.cache.intf.AccessRule;
import com.inet.adhoc.server.cache.intf.FileResource2;
import com.inet.adhoc.server.cache.intf.FileSystem;
import com.inet.adhoc.server.cache.intf.Folder;
import com.inet.adhoc.server.cache.intf.StoredItem;
import com.inet.adhoc.server.cache.intf.UploadCache;
import com.inet.adhoc.server.cache.intf.UserStore;
import com.inet.adhoc.server.cache.intf.UserStoreProvider;
import com.inet.adhoc.server.model.DataView;
import com.inet.adhoc.server.model.LocalizedString;
import com.inet.adhoc.server.model.ReportType;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.parser.RFReader;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.translation.Translations;
import com.inet.report.translation.TranslationsFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages a cache of layouts (e.g. Reports and DataViews) identified by a unique id.
 */
public class LayoutCache
{
    private static final String RPT = ".rpt";

    private static final String DATAVIEW = ".dataview";

    private AtomicInteger idCounter = new AtomicInteger();

    private CacheFolder rootFolder;

    private ConcurrentHashMap<Integer, PageHolder> pageHolders = new ConcurrentHashMap<Integer, PageHolder>();

    private long lastUpdated = 0;

    private boolean initialized = false;

    private LinkedBlockingQueue<PrefetchItem> prefetchQueue = new LinkedBlockingQueue<PrefetchItem>();

    private long refreshInterval = 30000;

    private ReentrantLock scanLock = new ReentrantLock();

    private ReentrantLock treeLock = new ReentrantLock();

    private Thread scanThread, prefetchThread;

    private FileSystem store;

    private UploadCache uploadStore;

    private UserStoreProvider resolver;

    /*
     * Auto-enabler for DataViews
     */
    private boolean dataViewsEnabled = true;

    /**
     * Filter for file system crawler. Accepts *.rpt
     */
    private SuffixFilter2 layoutFilter = new SuffixFilter2( RPT );

    /**
     * Filter for file system crawler. Accepts *.dataview
     */
    private SuffixFilter2 dataViewFilter = new SuffixFilter2( DATAVIEW );

    /**
     * Sort Templates by name and the rpt first.
     */
    private static final Comparator<BoundVO> layoutOrder = new Comparator<BoundVO>()
    {
        @Override
        public int compare( BoundVO o1, BoundVO o2 )
        {
            // Sorting is by name first; a report and a dataview with the same name stay apart
            // because ReportTypeVO entries sort before the others. Returning 0 for them would make
            // the TreeSet keep only one of the two.
            int result = o1.getName().compareTo( o2.getName() );
            if( result == 0 && o1 != o2 )
            {
                int one = o1 instanceof ReportTypeVO ? 1 : 0;
                int two = o2 instanceof ReportTypeVO ? 1 : 0;
                // Gives a negative result when only o1 is a ReportTypeVO, so the report comes
                // first. Two entries of the same kind with the same name compare as 0 and the
                // TreeSet treats them as duplicates.
                return two - one;
            }
            return result;
        }
    };
    
    /**
     * Stands in for a real web user during background work: it reports administrator rights, no
     * roles and a null user name. The scan and prefetch threads install it, and init() sets it
     * around building the root CacheFolder.
     */
    public static final WebUserInfo DUMMY_WEBUSERINFO = new WebUserInfo()
    {
        
        @Override
        public boolean isWebUserInRole( String roleName )
        {
            return false;
        }
        
        @Override
        public String getWebUserName()
        {
            return null;
        }
        
        @Override
        public boolean isSystemAdministrator()
        {
            return true;
        }
    };

    /**
     * Clears this cache. This cache is instantly unusable.
     */
    public void clear()
    {
        initialized = false;
        rootFolder = null;
        prefetchQueue.clear();
        pageHolders.clear();
        if( scanThread != null )
        {
            scanThread.interrupt();
            scanThread = null;
        }
        if( prefetchThread != null )
        {
            prefetchThread.interrupt();
            prefetchThread = null;
        }
    }

    /**
     * Initialize the cache: get access to the file system, start the background scan for layouts.
     */
    private void init()
    {
        if( initialized )
        {
            return;
        }
        initialized = true;
        lastUpdated = 0;
        final Folder rootDir = store.getRootFolder();

        if( rootFolder == null )
        {
            WebUserInfo org = WebUserInfoFactory.getSessionWebUserInfo();
            // The root folder is built under the dummy user, and the session's own user info is
            // put back afterwards. If the CacheFolder constructor throws, the restore line never
            // runs.
            WebUserInfoFactory.setWebUserInfo( DUMMY_WEBUSERINFO );
            rootFolder = new CacheFolder( rootDir );
            WebUserInfoFactory.setWebUserInfo( org );
        }
        // A background scan only starts while the cached tree is empty. Once a tree exists, later
        // calls to init() return early, and setStore() clears the cache first.
        if( rootFolder.isEmpty() )
        { // try reading from disk

            if( rootDir == null )
            {
                throw new IllegalStateException( "invalid argument dir" );
            }
            scanThread = new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    Folder dir = rootDir;
                    try
                    {
                        // Math.max of these two values always gives MIN_PRIORITY + 1, the same
                        // value the starter sets on this thread before start().
                        Thread.currentThread().setPriority( Math.max( Thread.MIN_PRIORITY + 1, Thread.MIN_PRIORITY ) );
                        Thread.currentThread().setName( "AdHoc Layout Finder" );
                    }
                    catch( Throwable e )
                    {
                        // task is not fatal
                    }
                    // Set for the life of this thread, so every file access made while scanning
                    // runs as the dummy user.
                    WebUserInfoFactory.setWebUserInfo( DUMMY_WEBUSERINFO );

                    while( true )
                    {
                        // lastUpdated stays 0 until the first scan ends with a change or ends on a
                        // placeholder folder. Until then each pass holds scanLock, so readers in
                        // getLayoutTree() and getDataViews() can wait for the first result.
                        if( lastUpdated == 0 )
                        {
                            scanLock.lock();
                        }
                        // A placeholder root is checked again on every pass. When the store
                        // returns a real root, the cached tree is rebuilt from an empty
                        // CacheFolder created from that new root.
                        if( dir instanceof PlaceholderFolder )
                        {
                            dir = store.getRootFolder();
                            if( !( dir instanceof PlaceholderFolder ) )
                            {
                                rootFolder = new CacheFolder( dir );
                            }
                        }
                        try
                        {
                            final boolean updated;
                            try
                            {
                                // tryLock does not wait. If another thread holds treeLock, the
                                // scan runs without the lock, and the finally block only unlocks
                                // when this thread actually got it.
                                treeLock.tryLock();
                                updated = scanDirectory( dir, rootFolder );
                            }
                            finally
                            {
                                if( treeLock.isHeldByCurrentThread() )
                                {
                                    treeLock.unlock();
                                }
                            }
                            // A placeholder root counts as one finished scan even without changes,
                            // so readers stop waiting for the first result.
                            if( dir instanceof PlaceholderFolder && lastUpdated == 0 )
                            {
                                lastUpdated = System.currentTimeMillis();
                            }
                            if( updated )
                            {
                                lastUpdated = System.currentTimeMillis();
                                // Each pass that brings changes starts a new prefetch thread. That
                                // thread drains the queue filled during this scan and then ends.
                                startPrefetch();
                            }
                        }
                        catch( Throwable e )
                        {
                            // task is not fatal
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( e );
                            }
                        }
                        finally
                        {
                            if( dir != null )
                            {
                                // done() runs on the scanned folder after every pass, whether or
                                // not the scan threw.
                                dir.done();
                            }
                        }
                        // Only the pass that locked scanLock (the one with lastUpdated == 0)
                        // releases it. The catch block keeps an unexpected state from ending the
                        // thread.
                        if( scanLock.isLocked() && scanLock.isHeldByCurrentThread() )
                        {
                            try
                            {
                                scanLock.unlock();
                            }
                            catch( IllegalMonitorStateException e )
                            {
                            }
                        }
                        try
                        {
                            // An interrupt during the sleep is the only way out of this loop;
                            // clear() and shutDown() send it. refreshInterval is never below 1000
                            // ms when set through setRefreshInterval().
                            Thread.sleep( refreshInterval );
                        }
                        catch( InterruptedException e )
                        {
                            break;
                        }
                    }
                }
            } );
            // A daemon thread, so this endless loop does not keep the JVM from exiting.
            scanThread.setDaemon( true );
            scanThread.setPriority( Thread.MIN_PRIORITY + 1 );
            scanThread.setName( "AdHoc Layout Cache" );
            scanThread.start();
        }
    }

    /**
     * Recursively collect all layouts to the cache and clear not visible layouts.
     * @param dir The parent folder.
     * @param currentFolder The parent folder cache object.
     * @return <code>True</code> if there were changes to the cache.
     */
    @SuppressWarnings( "synthetic-access" )
    private boolean scanDirectory( Folder dir, CacheFolder currentFolder )
    {
        // Counts the layouts queued for prefetch in this call. Nothing reads the value after that.
        int pref = 0;
        List<FileResource2> files = dir.getFiles();

        // The Folder contract uses null from getFiles() to signal a non-directory. The exception
        // ends this pass, and the scan thread's catch block absorbs it.
        if( files == null )
        {
            throw new IllegalStateException( "dir at " + dir.getName() + " is not a directory!" );
        }
        boolean updated = false;
        // Names seen on disk in this pass. Cached entries missing from these sets are removed
        // below.
        Set<String> folderNames = new TreeSet<String>();
        Set<String> layouts = new TreeSet<String>();
        for( FileResource2 file : files )
        {
            String name = file.getName();
            if( layoutFilter.accept( file ) )
            {// RPT
                // The name without its suffix is the layout key. For example, "sales.rpt" becomes
                // "sales".
                String reportName = name.substring( 0, name.length() - RPT.length() );
                layouts.add( reportName );

                BoundVO layout = currentFolder.findLayout( reportName, false );
                // The lastModified time is the only change check. An unchanged file keeps its
                // cached entry with its id, thumbnail and display name.
                if( layout != null && file.lastModified() == ( (ReportType)layout ).getLastModified() )
                {
                    // no change
                    continue;
                }

                // create entry
                try
                {
                    int layoutId;
                    // A changed report keeps its old id, so history entries and PageHolders that
                    // refer to it still resolve. Only new reports draw a fresh id from the
                    // counter.
                    if( layout instanceof ReportTypeVO )
                    {
                        layoutId = ( (ReportTypeVO)layout ).getId();
                    }
                    else
                    {
                        layoutId = idCounter.incrementAndGet();
                    }
                    URL url = file.toURI().toURL();
                    ReportType rep = new ReportType( layoutId, url, reportName, file.lastModified() );
                    // The report is queued for prefetch before its thumbnail and title are read.
                    // The PageHolder is then built in the background by PrefetchTask.
                    prefetchQueue.offer( new PrefetchItem( rep, layoutId ) );
                    pref++;
                    try
                    {
                        // If the thumbnail or title cannot be read, only a stack trace is printed.
                        // The layout is still added, without them.
                        RFReader rfreader = new RFReader( rep.getURL() );
                        rep.setThumbnail( rfreader.getThumbnail() );
                        rep.setDisplayName( readLayoutInfo( rfreader ) );
                    }
                    catch( IOException e )
                    {
                        BaseUtils.printStackTrace( e );
                    }
                    // All changes to the tree lock on the rootFolder monitor; readers in
                    // getLayoutTree(), getDataViews() and findLayoutById() use the same monitor.
                    synchronized( rootFolder )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "AHCache: Added layout '" + file.getName() + "' width id " + layoutId );
                        }
                        updated = true;
                        putLayout( currentFolder, reportName, rep );
                    }
                }
                catch( MalformedURLException e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }
            else if( dataViewFilter.accept( file ) )
            {// dataview
                String dvName = name.substring( 0, name.length() - DATAVIEW.length() );
                layouts.add( dvName );

                BoundVO layout = currentFolder.findLayout( dvName, true );
                if( layout != null && file.lastModified() == ( (DataView)layout ).getLastModified() )
                {
                    // no change
                    continue;
                }
                try
                {
                    // The file name without its suffix serves as both arguments of the DataView
                    // constructor, and dataviews get no numeric id.
                    DataView dv = new DataView( dvName, dvName, file.toURI().toURL(), file.lastModified() );
                    synchronized( rootFolder )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "AHCache: Added DataView '" + file.getName() + "'" );
                        }
                        updated = true;
                        putLayout( currentFolder, dvName, dv );
                    }
                }
                catch( MalformedURLException e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }
        }

        // Removal is skipped for a folder that is still empty, since nothing cached can have
        // vanished from it.
        if( !currentFolder.isEmpty() )
        { // scann for layouts that are removed from the FS
            List<Folder> list = dir.getFolders();
            if( list != null && list.size() > 0 )
            {
                for( Folder f : list )
                {
                    folderNames.add( f.getName() );
                }
            }
            List<BoundVO> cachedLayouts;
            // getLayouts() and getSubFolders() return copies, so the loops below can remove
            // entries from the folder while iterating over the copies.
            synchronized( rootFolder )
            {
                cachedLayouts = currentFolder.getLayouts();
            }
            for( BoundVO layout : cachedLayouts )
            {
                // Matching is by name only. A cached report "x" stays as long as either x.rpt or
                // x.dataview still exists in this folder.
                if( !layouts.contains( layout.getName() ) )
                {
                    synchronized( rootFolder )
                    {
                        currentFolder.removeLayout( layout );
                        updated = true;
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "AHCache: Layout '" + layout.getName()
                                + "' was removed in background, removing the layout from the cache..." );
                        }
                    }
                }
            }
            List<CacheFolder> cachedFolders;
            synchronized( rootFolder )
            {
                cachedFolders = currentFolder.getSubFolders();
            }
            for( CacheFolder folder : cachedFolders )
            {
                if( !folderNames.contains( folder.getName() ) )
                {
                    synchronized( rootFolder )
                    {
                        currentFolder.removeFolder( folder );
                        updated = true;
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "AHCache: Dir '" + folder.getName()
                                + "' was removed in background, removing the directory from the cache..." );
                        }
                    }
                }
            }
        }

        // Sub folders are listed again from disk here. Their names were already collected above,
        // but only when the current folder was not empty.
        List<Folder> folders = dir.getFolders();
        if( folders != null && folders.size() > 0 )
        { // scan for new folders and layouts
            for( Folder subDir : folders )
            {
                // Folders whose names start with a dot are never cached or scanned. The removal
                // step above does not skip them, because it uses the full disk listing.
                if( subDir.getName().startsWith( "." ) )
                {
                    continue;
                }
                CacheFolder sub = currentFolder.getSubFolder( subDir.getName() );
                if( sub == null )
                {
                    // A new folder is added without the rootFolder monitor. Translations are
                    // reloaded only for folders already known, because the constructor loads them.
                    sub = new CacheFolder( subDir );
                    currentFolder.addFolder( sub );
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "AHCache: Added directory '" + subDir.getName() + "'" );
                    }
                }
                else
                {
                    try
                    {
                        // A read error in the translations file is ignored here, and the old
                        // translations stay.
                        updated |= sub.loadTranslations( subDir );
                    }
                    catch( IOException e )
                    {
                    }
                }
                updated |= scanDirectory( subDir, sub );
            }
        }
        return updated;
    }

    /**
     * Puts a layout into the cache: either report or dataview
     * @param currentFolder The folder for the layout.
     * @param reportName The name of the layout.
     * @param layout The layout VO.
     */
    private void putLayout( CacheFolder currentFolder, String reportName, BoundVO layout )
    {
        // The kind of the new layout decides which existing entry it replaces. A report and a
        // dataview with the same name can sit side by side.
        BoundVO oldLayout = currentFolder.findLayout( reportName, layout instanceof DataViewVO );
        if( oldLayout != null )
        { // remove the existing layout
            // removeLayout() also drops the report's PageHolder, so the changed file is loaded
            // again on next use.
            currentFolder.removeLayout( oldLayout );
        }
        currentFolder.addLayout( layout );
    }

    /**
     * Reads display name of layouts stored into the layout file the property name Title of the summary meta info.
     * @param rfreader the layout file
     * @return the display name or null
     */
    private LocalizedString readLayoutInfo( RFReader rfreader )
    {
        try
        {
            Hashtable summaryParameters = rfreader.getSummaryMetaInfo();
            if( summaryParameters == null )
            {
                return null;
            }
            // The summary field "Title" supplies the display name. Without it the display name is
            // null.
            String displayName = (String)summaryParameters.get( "Title" );
            if( displayName == null )
            {
                return null;
            }
            Translations t = TranslationsFactory.createFromReader( rfreader );
            return new LocalizedString( displayName, t, LocalizedString.REPORT_NAME_PATTERN );
        }
        catch( IOException e )
        {
            BaseUtils.error( e );
        }
        return null;
    }

    /**
     * Find a layout by its ID.
     * @param id The layout id.
     * @return The layout.
     */
    private ReportTypeVO findLayoutById( int id )
    {
        //get all layouts
        List<BoundVO> layouts = new ArrayList<BoundVO>();
        // Layouts are copied while the monitor is held and searched afterwards. The search is
        // linear over every folder, run on each lookup.
        if( rootFolder != null )
        {
            synchronized( rootFolder )
            {
                rootFolder.collectLayouts( layouts );
            }
        }
        //look for the reportType with matching id
        for( BoundVO layout : layouts )
        {
            if( ( layout instanceof ReportTypeVO ) && ( ( (ReportTypeVO)layout ).getId() == id ) )
            {
                return (ReportTypeVO)layout;
            }
        }
        return null;
    }

    /**
     * gets a flat tree of the registered layouts
     * @param locale the locale
     * @param session the session
     * @return a flat tree map of ReportTypeVO
     */
    private Map<String, ArrayList<ReportTypeVO>> getLayoutTree( Locale locale, LayoutSession session )
    {
        try
        {
            // Waits up to 10 seconds for a first scan still in progress. Once the wait ends, the
            // tree may still be incomplete.
            if( scanLock.isLocked() )
            {
                if( scanLock.tryLock( 10, TimeUnit.SECONDS ) )
                {
                    //wait for background scan to finish
                    scanLock.unlock();
                }
            }
        }
        catch( InterruptedException e )
        {
            BaseUtils.debug( e );
        }
        Map<String, ArrayList<ReportTypeVO>> result = new LinkedHashMap<String, ArrayList<ReportTypeVO>>();
        // Both rootFolder reads in this method can see null after clear(), so they return an empty
        // map rather than failing.
        if( rootFolder == null )
        {
            return result;
        }
        synchronized( rootFolder )
        {
            fillLayoutTree( rootFolder, result, "", locale, session );
        }

        return result;
    }

    /**
     * gets a list of the registered dataviews
     * @param locale the locale
     * @param session the session
     * @return a list of DataViewVO
     */
    private List<DataViewVO> getDataViews( Locale locale, LayoutSession session )
    {
        ArrayList<DataViewVO> result = new ArrayList<DataViewVO>();

        // Any value of the adhoc.forceVL system property turns off the listing of dataviews here.
        if( System.getProperty( "adhoc.forceVL" ) != null )
        { // if "do not read dataviews" mode is enabled, do nothing
            return result;
        }

        // Dataviews wait only 1 second for the first scan, and only while no scan has finished
        // yet.
        if( lastUpdated == 0 )
        {
            try
            {
                if( scanLock.isLocked() )
                {
                    if( scanLock.tryLock( 1, TimeUnit.SECONDS ) )
                    {
                        //wait for background scan to finish
                        scanLock.unlock();
                    }
                }
            }
            catch( InterruptedException e )
            {
                BaseUtils.debug( e );
            }
        }

        if( rootFolder == null )
        {
            return result;
        }

        //now we put all dataviews into the list
        synchronized( rootFolder )
        {
            fillDataViews( rootFolder, result, "", locale, session );
        }

        return result;
    }

    /**
     * Recursive method that fills map returned in getLayoutTree(...)
     * @param cache the CacheFolder
     * @param map the Map of ReportTypeVOs
     * @param path the current path of the cache
     * @param locale the locale
     * @param session the session
     */
    private static void fillLayoutTree( CacheFolder cache, Map<String, ArrayList<ReportTypeVO>> map, String path,
        Locale locale, LayoutSession session )
    {
        AccessChecker source = cache.getSource();
        // A tree key is the parent path plus the localized folder name. For example, root "" with
        // a sub folder translated as "Berichte" gives the key "/Berichte". The root's own name
        // comes first, so keys look like "rootName/Sub".
        String pathToTemplate = path + cache.getLocalizedName( locale );

        ArrayList<BoundVO> layouts = cache.getLayouts();
        if( layouts != null && layouts.size() > 0 )
        {
            ArrayList<ReportTypeVO> list = new ArrayList<ReportTypeVO>();
            for( BoundVO layoutVO : layouts )
            {
                // A report is listed only if the access rule passes for "<name>.rpt" in this path
                // and it has not been marked invalid by a failed load.
                if( layoutVO instanceof ReportTypeVO
                    && ( session.accessFilter == null || session.accessFilter.check( layoutVO.getName() + RPT,
                        pathToTemplate, source ) )
                    && ( !( layoutVO instanceof ReportType ) || ( (ReportType)layoutVO ).isValid() ) )
                {
                    list.add( (ReportTypeVO)layoutVO );
                }
            }
            if( list.size() > 0 )
            {
                // Folders with no visible report add no entry, but the walk still goes down into
                // their sub folders.
                map.put( pathToTemplate, list );
            }
        }

        //iteration
        for( CacheFolder subFolder : cache.getSubFolders() )
        {
            // Sub trees with no layouts at all are skipped. countLayouts() counts dataviews too,
            // so a folder holding only dataviews is still walked.
            if( subFolder.countLayouts() > 0 )
            {
                fillLayoutTree( subFolder, map, pathToTemplate + "/", locale, session );
            }
        }
    }

    /**
     * Recursive method that fills list returned in getDataViews(...)
     * @param cache the CacheFolder
     * @param list the List of DataViewVOs
     * @param path the current path of the cache
     * @param locale the locale
     * @param session the session
     */
    private static void fillDataViews( CacheFolder cache, ArrayList<DataViewVO> list, String path, Locale locale,
        LayoutSession session )
    {
        AccessChecker source = cache.getSource();
        // The path is built only for the access check here, since the result list is flat.
        String pathToTemplate = path + cache.getLocalizedName( locale );

        ArrayList<BoundVO> layouts = cache.getLayouts();
        if( layouts != null && layouts.size() > 0 )
        {
            for( BoundVO layoutVO : layouts )
            {
                // Same rules as the report tree, with the suffix ".dataview".
                if( layoutVO instanceof DataViewVO
                    && ( session.accessFilter == null || session.accessFilter.check( layoutVO.getName() + DATAVIEW,
                        pathToTemplate, source ) )
                    && ( !( layoutVO instanceof DataView ) || ( (DataView)layoutVO ).isValid() ) )
                {
                    list.add( (DataViewVO)layoutVO );
                }
            }
        }

        //iteration
        for( CacheFolder subFolder : cache.getSubFolders() )
        {
            if( subFolder.countLayouts() > 0 )
            {
                fillDataViews( subFolder, list, pathToTemplate + "/", locale, session );
            }
        }
    }

    /**
     * Loads a PageHolder for the given layoutId
     * @param layoutId the layout id
     * @return the loaded PageHolder
     */
    private PageHolder getPageHolder( int layoutId )
    {
        PageHolder result;
        Integer intId = Integer.valueOf( layoutId );
        result = pageHolders.get( intId );

        if( result == null )
        {
            ReportTypeVO rep = null;
            // Negative ids are not looked up. They go to createPageHolder() with a null layout,
            // and an id that is not in the cache throws.
            if( layoutId >= 0 )
            {
                rep = findLayoutById( layoutId );
                if( rep == null )
                {
                    throw new IllegalStateException( ErrorCodes.layoutRemoved.getI18nKey() );
                }
            }
            result = createPageHolder( intId, rep );
        }
        return result;
    }

    /**
     * Creates a pageHolder for the given Layout
     * @param layoutId the layoutId
     * @param rep the reportTypeVO
     * @return the pageHolder
     */
    private PageHolder createPageHolder( Integer layoutId, ReportTypeVO rep )
    {
        PageHolder result;

        // This get happens outside the lock, so two threads can both see null, and the second one
        // builds the PageHolder again inside the lock.
        result = pageHolders.get( layoutId );

        synchronized( pageHolders )
        {
            if( result == null )
            {
                try
                {
                    // Ids below 0 build a PageHolder from a flag instead of a URL; the flag is
                    // true only for -2.
                    if( layoutId.intValue() >= 0 )
                    {
                        result = new PageHolder( rep == null ? null : rep.getURL() );
                    }
                    else
                    {
                        result = new PageHolder( layoutId.intValue() == -2 );
                    }

                    // A successful load marks the report valid, and a ReportException marks it
                    // invalid. Invalid reports are hidden from the layout tree.
                    if( rep instanceof ReportType )
                    {
                        ( (ReportType)rep ).setValid( true );
                    }
                }
                catch( ReportException e )
                {
                    if( rep instanceof ReportType )
                    {
                        ( (ReportType)rep ).setValid( false );
                    }
                    BaseUtils.printStackTrace( e );
                    throw new IllegalStateException( e );
                }
            }

            // The queue holds PrefetchItem objects, so removing by an Integer key finds nothing.
            // Queued items for this id stay in the queue, and PrefetchTask reuses the holder
            // stored here.
            prefetchQueue.remove( layoutId );
            pageHolders.put( layoutId, result );
        }

        return result;
    }

    /**
     * Set the default update delay in milliseconds.
     * @param delay The number of milliseconds to wait between scans if there are no changes.
     */
    public void setRefreshInterval( long delay )
    {
        // The lower bound is 1000 ms. For example, 200 becomes 1000. The value takes effect after
        // the current sleep ends.
        refreshInterval = Math.max( 1000, delay );
    }

    /**
     * Start a prefetch thread.
     */
    private void startPrefetch()
    {
        // No check for an earlier prefetch thread: a new one starts on every update and the field
        // points to the latest. Several threads can drain the same queue, and createPageHolder()
        // synchronizes them.
        prefetchThread = new Thread( new PrefetchTask() );
        try
        {
            prefetchThread.setName( "AdHoc layout prefetch" );
            prefetchThread.setDaemon( true );
            prefetchThread.setPriority( Math.max( Thread.MIN_PRIORITY + 1, Thread.MIN_PRIORITY ) );
        }
        catch( Throwable e )
        {
        }
        prefetchThread.start();
    }

    /**
     * sets the store
     * @param store the store
     */
    public void setStore( FileSystem store )
    {

        if( store != null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "AdHoc Cache started for Store type " + store.getClass().getName() );
            }
            this.store = store;
            // Stops the old threads and empties the tree before init() reads from the new store. A
            // null store is ignored.
            clear();
            init();
        }
    }

    /**
     * sets the upload store for given upload cache type
     * @param uploadStore the upload cache type
     */
    public void setUploadStore( UploadCache uploadStore )
    {
        if( uploadStore != this.uploadStore )
        {
            if( this.uploadStore != null )
            {
                // Clears the old upload store when it is replaced.
                this.uploadStore.clear();
            }
            this.uploadStore = uploadStore;
        }
    }

    /**
     * sets the resolver
     * @param resolver the resolver
     */
    public void setResolver( UserStoreProvider resolver )
    {
        this.resolver = resolver;
    }

    /**
     * Searches the path to the specified layout by the given layoutId
     * @param targetId the layout id
     * @param currentPath current path
     * @param currentFolder current directory
     * @return path to layout or null
     */
    private String findLayoutPath( int targetId, String currentPath, CacheFolder currentFolder )
    {
        if( currentFolder == null )
        {
            return null;
        }

        // scann current folder
        ArrayList<BoundVO> layouts;

        // tryLock does not block. The copy is made whether or not the lock was taken.
        try
        {
            treeLock.tryLock();
            layouts = currentFolder.getLayouts();
        }
        finally
        {
            if( treeLock.isHeldByCurrentThread() )
            {
                treeLock.unlock();
            }
        }

        if( layouts != null )
        {
            for( BoundVO layout : layouts )
            {
                if( layout instanceof ReportTypeVO && ( (ReportTypeVO)layout ).getId() == targetId )
                {
                    // The result is the path plus the layout name without the suffix. For example,
                    // "/sub/sales", which findLayoutByPath() can resolve.
                    return currentPath + layout.getName();
                }
            }
        }
        List<CacheFolder> subFolders;

        try
        {
            treeLock.tryLock();
            subFolders = currentFolder.getSubFolders();
        }
        finally
        {
            if( treeLock.isHeldByCurrentThread() )
            {
                treeLock.unlock();
            }
        }

        if( subFolders != null )
        {
            for( CacheFolder folder : subFolders )
            {
                String subPath = findLayoutPath( targetId, currentPath + folder.getName() + '/', folder );

                if( subPath != null )
                {
                    return subPath;
                }
            }
        }
        return null;
    }

    /**
     * Searches the layout by the given path
     * @param path the path
     * @return the layout or null
     */
    private BoundVO findLayoutByPath( String path )
    {
        if( path == null || path.trim().length() == 0 || rootFolder == null )
        {
            return null;
        }
        // One leading slash is removed; "/a/b" and "a/b" give the same result. The last segment is
        // always looked up as a report, never a dataview.
        if( path.startsWith( "/" ) )
        {
            // remove leading /
            path = path.substring( 1 );
        }
        String[] name = path.split( "/" );

        CacheFolder cacheFolder = rootFolder;
        for( int i = 0; i < name.length; i++ )
        {
            if( i == name.length - 1 )
            {
                return cacheFolder.findLayout( name[i], false );
            }
            cacheFolder = cacheFolder.getSubFolder( name[i] );
            if( cacheFolder == null )
            {
                return null;
            }
        }
        return null;
    }

    /**
     * sets whether dataviews are supported by protocol (enabled/disabled)
     * @param dataViewsEnabled if true then dataviews are supported otherwise false
     */
    public void setDataViewsEnabled( boolean dataViewsEnabled )
    {
        this.dataViewsEnabled = dataViewsEnabled;
    }

    /**
     * A cached folder holding its layouts and sub folders.
     */
    private class CacheFolder implements Comparable<CacheFolder>
    {

        /**
         * Sub folders are ordered and kept unique by name, through compareTo and equals.
         */
        private TreeSet<CacheFolder> subFolders;

        /**
         * Layouts use layoutOrder, so equality means the same name and the same kind.
         */
        private TreeSet<BoundVO> layouts;

        private HashMap<String, String> translations;

        private String name;

        private long translationsModified = 0;

        private AccessChecker source;

        /**
         * Creates a new CacheFolder for the given Folder.
         * @param folder the Folder this CacheFolder represents
         */
        public CacheFolder( Folder folder )
        {
            this.source = folder.getAccessChecker();
            this.name = folder.getName();
            try
            {
                loadTranslations( folder );
            }
            catch( IOException e )
            {
                if( BaseUtils.isWarn() )
                {
                    BaseUtils.warning( "AHCache: Failed to read directory translations for '" + folder.getName() + "'" );
                }
            }
        }

        /**
         * the AccessSource
         * @return the AccessChecker
         */
        public AccessChecker getSource()
        {
            return source;
        }

        /**
         * Reads the translations file of the given folder if it has changed.
         * @param folder the Folder
         * @return true if the translations changed, false otherwise.
         * @throws IOException if reading the translations file fails
         */
        @SuppressWarnings( "synthetic-access" )
        public boolean loadTranslations( Folder folder ) throws IOException
        {
            FileResource2 file = folder.getFile( ".directoryName" );
            if( file != null )
            {
                // Reread only when the file is newer than the time stored last. The time stored is
                // the folder's lastModified, not the file's.
                if( file.lastModified() <= translationsModified )
                {
                    return false;
                }
                if( translations != null )
                {
                    translations.clear();
                }
                // The file is read with the platform's default charset. On an exception the reader
                // is not closed.
                BufferedReader reader = new BufferedReader( new InputStreamReader( file.getContent() ) );
                String line;
                while( ( line = reader.readLine() ) != null )
                {
                    int pos = line.indexOf( "=" );
                    // Lines without "=", or starting with it, are ignored. Keys are lowercased
                    // language codes. For example, "DE = Berichte" maps "de" to "Berichte".
                    if( pos <= 0 )
                    {
                        continue;
                    }
                    String key = line.substring( 0, pos ).trim().toLowerCase();
                    String value = line.substring( pos + 1, line.length() ).trim();

                    if( translations == null )
                    {
                        translations = new HashMap<String, String>();
                    }
                    translations.put( key, value );
                }
                reader.close();

                translationsModified = folder.lastModified();
                return true;
            }
            else if( translations != null )
            {
                translations = null;
                return true;
            }
            return false;
        }

        /**
         * tries to resolve the sub folder for the given folder name
         * @param folderName the name of the sub folder
         * @return the sub folder or null if a sub folder with the given name does not exists.
         */
        public CacheFolder getSubFolder( String folderName )
        {
            if( subFolders != null )
            {
                for( CacheFolder subFolder : subFolders )
                {
                    if( folderName.equals( subFolder.getName() ) )
                    {
                        return subFolder;
                    }
                }
            }
            return null;
        }

        /**
         * the real name of the folder.
         * @return the name of the folder.
         */
        public String getName()
        {
            return name;
        }

        /**
         * resolves the name of the folder. If a localization for the given locale exists, then the translation will be
         * returned, else the real name will be returned.
         * @param locale the Locale
         * @return the name of the folder.
         */
        public String getLocalizedName( Locale locale )
        {
            if( locale != null && translations != null )
            {
                // Only the language part of the locale is matched. For example, de_AT looks up
                // "de".
                String name = locale.getLanguage().toLowerCase();
                String base = translations.get( name );
                if( base != null )
                {
                    return base;
                }
            }
            return this.name;
        }

        /**
         * removes the given Layout from this CacheFolder
         * @param layout the Layout to remove
         */
        public void removeLayout( BoundVO layout )
        {
            if( layouts != null )
            {
                layouts.remove( layout );
            }
            if( layout instanceof ReportTypeVO )
            {
                // Drops the cached PageHolder so that a later lookup by this id does not reuse the
                // stale page.
                pageHolders.remove( Integer.valueOf( ( (ReportTypeVO)layout ).getId() ) );
            }
        }

        /**
         * removes a sub folder from this CacheFolder
         * @param folder the folder to remove
         */
        public void removeFolder( CacheFolder folder )
        {
            if( subFolders != null )
            {
                subFolders.remove( folder );
                // Layouts anywhere below the removed folder have their PageHolders dropped too.
                List<BoundVO> children = new ArrayList<BoundVO>();
                folder.collectLayouts( children );
                for( BoundVO child : children )
                {
                    if( child instanceof ReportTypeVO )
                    {
                        pageHolders.remove( Integer.valueOf( ( (ReportTypeVO)child ).getId() ) );
                    }
                }
            }
        }

        /**
         * gets all layouts contained in this CacheFolder (sub folders are not included)
         * @return all layouts contained in this CacheFolder
         */
        public ArrayList<BoundVO> getLayouts()
        {
            ArrayList<BoundVO> result = new ArrayList<BoundVO>( layouts != null ? layouts.size() : 0 );
            if( layouts != null )
            {
                result.addAll( layouts );
            }
            return result;
        }

        /**
         * tries to resolve a layout for the name in this folder and returns the layout or null. If a dataview should
         * resolved, then the parameter dataview should set to true, else false.
         * @param layoutName the name of the layout
         * @param dataview if true, then a dataview should be returned, else a report
         * @return the resolved layout for the given parameters or null
         */
        public BoundVO findLayout( String layoutName, boolean dataview )
        {
            if( layouts == null )
            {
                return null;
            }
            for( BoundVO layout : layouts )
            {
                if( layoutName.equals( layout.getName() ) && ( dataview ? ( layout instanceof DataViewVO )
                    : ( layout instanceof ReportTypeVO ) ) )
                {
                    return layout;
                }
            }
            return null;
        }

        /**
         * gets all sub-folders of this CacheFolder (layouts are not included)
         * @return all sub-folders of this CacheFolder
         */
        public List<CacheFolder> getSubFolders()
        {
            // The initial size comes from the layout count. It only affects capacity, since the
            // list is filled from subFolders.
            ArrayList<CacheFolder> result = new ArrayList<CacheFolder>( layouts != null ? layouts.size() : 0 );
            if( subFolders != null )
            {
                result.addAll( subFolders );
            }
            return result;
        }

        /**
         * adds a SubFolder to this CacheFolder
         * @param folder the SubFolder to add
         */
        public void addFolder( CacheFolder folder )
        {
            if( subFolders == null )
            {
                subFolders = new TreeSet<CacheFolder>();
            }
            subFolders.add( folder );
        }

        /**
         * adds a layout to this CacheFolder
         * @param layout the layout to add
         */
        public void addLayout( BoundVO layout )
        {
            if( layouts == null )
            {
                layouts = new TreeSet<BoundVO>( layoutOrder );
            }
            layouts.add( layout );
        }

        /**
         * returns true if this CacheFolder does not contain any sub folders or layouts
         * @return true if this CacheFolder does not contain any sub folders or layouts
         */
        public boolean isEmpty()
        {
            if( subFolders != null && subFolders.size() > 0 )
            {
                return false;
            }
            if( layouts != null && layouts.size() > 0 )
            {
                return false;
            }
            return true;
        }

        /**
         * returns the number of contained layouts
         * @return the number of contained layouts
         */
        public int countLayouts()
        {
            int result = 0;
            if( subFolders != null )
            {
                for( CacheFolder subFolder : subFolders )
                {
                    result += subFolder.countLayouts();
                }
            }
            if( layouts != null )
            {
                result += layouts.size();
            }
            return result;
        }

        /**
         * collects all contained layouts, including those of sub folders, and adds them to the given list.
         * @param layouts the List to add the layouts to.
         */
        public void collectLayouts( List<BoundVO> layouts )
        {
            // Returns early through isEmpty(). An empty folder adds nothing.
            if( isEmpty() )
            {
                return;
            }
            if( this.layouts != null )
            {
                layouts.addAll( this.layouts );
            }
            if( subFolders != null )
            {
                for( CacheFolder subFolder : subFolders )
                {
                    subFolder.collectLayouts( layouts );
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            // Identity is the real name only, and it matches compareTo, so a TreeSet holds at most
            // one folder per name.
            return name.hashCode();
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals( Object obj )
        {
            if( obj instanceof CacheFolder )
            {
                return ( (CacheFolder)obj ).name.equals( name );
            }

            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compareTo( CacheFolder o )
        {
            return name.compareTo( o.name );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            return getName() + " - " + ( layouts != null ? layouts.size() : 0 ) + " Templates, "
                + ( subFolders != null ? subFolders.size() : 0 ) + " sub-directories";
        }
    }

    /**
     * Creates a new LayoutSession for the given parameters:
     * @param session the serverSession
     * @param userctx the userContext
     * @param l the Locale
     * @param accessFilter specifies the access rule
     * @return the created LayoutSession
     */
    public LayoutSession newSession( ServerSession session, Object userctx, Locale l, AccessRule accessFilter )
    {
        return new LayoutSession( session, userctx, l, accessFilter );
    }

    /**
     * closes the LayoutCache
     */
    public void shutDown()
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "AdHoc Cache shutdown" );
        }
        if( this.scanThread != null )
        {
            this.scanThread.interrupt();
        }
        if( this.prefetchThread != null )
        {
            this.prefetchThread.interrupt();
        }
    }

    /**
     * The view of a single user on the layout cache, including stored layouts, history and uploads.
     */
    public class LayoutSession implements Serializable
    {
        private final ServerSession server;

        private final Object identifier;

        private final Locale locale;

        private UserStore storedLayouts;

        private boolean dataViewEnabled = true;
        
        private final AccessRule accessFilter;

        /**
         * Creates a new LayoutSession for the given parameters:
         * @param server the server session
         * @param identifier the user identifier
         * @param locale the locale
         * @param accessFilter specifies the access rules
         */
        private LayoutSession( ServerSession server, Object identifier, Locale locale, AccessRule accessFilter )
        {
            this.server = server;
            this.identifier = identifier;
            this.locale = locale;
            this.accessFilter = accessFilter;
            // The stored layouts store is fetched once when the session is created, if a resolver
            // is set.
            this.storedLayouts = resolver != null ? resolver.getStorage( identifier ) : null; // load stored layouts
        }

        /**
         * gets a flat tree of all dataViews for the current session
         * @return a flat tree list of all dataviews
         */
        public List<DataViewVO> getDataViews()
        {
            // A session with dataviews turned off gets a new empty list.
            if( !dataViewEnabled )
            {
                return new ArrayList<DataViewVO>();
            }
            // make a clone
            List<DataViewVO> result = LayoutCache.this.getDataViews( locale, this );
            //check for an active upload (upload will be the the last DataView)
            UploadData upload = getUpload();
            // The current upload's dataview is always added at the end of the list.
            if( upload != null && upload.getDataView() != null )
            {
                if( result == null )
                {
                    result = new ArrayList<DataViewVO>();
                }
                result.add( upload.getDataView() );
            }
            return result;
        }

        /**
         * gets a flat tree of all layouts for the current session
         * @return a flat tree map of all layouts
         */
        public Map<String, ArrayList<ReportTypeVO>> getLayoutTree()
        {
            // we can not write into the cache, make a clone
            Map<String, ArrayList<ReportTypeVO>> result = LayoutCache.this.getLayoutTree( locale, this );

            if( storedLayouts != null )
            { // readd stored layouts
                // Waits up to 10 seconds on treeLock before resolving stored layouts by path,
                // since the first scan may still be filling the tree.
                if( lastUpdated == 0 ) // we have to wait for initial scan
                {
                    try
                    {
                        if( treeLock.tryLock( 10, TimeUnit.SECONDS ) )
                        {
                            treeLock.unlock();
                        }
                    }
                    catch( InterruptedException e )
                    {
                        // thread was stopped
                    }
                }
                List<StoredItem> stored = storedLayouts.getStorages();
                ArrayList<ReportTypeVO> list = new ArrayList<ReportTypeVO>();
                int i = 0;
                for( StoredItem item : stored )
                {
                    BoundVO storedLayout = LayoutCache.this.findLayoutByPath( item.getLayoutName() );
                    if( storedLayout instanceof ReportTypeVO )
                    {
                        ReportTypeVO rep = (ReportTypeVO)storedLayout;
                        // Stored entries get virtual ids equal to the STORED offset plus their
                        // index in getStorages(). The index counts entries that no longer resolve
                        // too, so ids stay in line with that list.
                        ReportTypeVO stor = new ReportTypeVO( AHConstants.LayoutType.STORED.getOffset() + i, rep
                            .getURL(), item.getName() );
                        stor.setThumbnail( rep.getThumbnail() );
                        list.add( stor );
                    }
                    i++;
                }
                if( list.size() > 0 )
                {
                    // Stored and history groups go under localized keys after the folder paths,
                    // and a folder named the same would be overwritten.
                    result.put( Msg.getMsg( locale, "store.save.treeEntry" ), list );
                }
            }

            //readd history
            List<ServerSession.NamedPages> history = server.getPageGroups();
            if( history.size() > 0 )
            {
                ArrayList<ReportTypeVO> list = new ArrayList<ReportTypeVO>();
                int i = 0;
                for( ServerSession.NamedPages element : history )
                {
                    // History ids also use the position in getPageGroups(), counting skipped
                    // entries, so HISTORY offset plus index points back to the same element.
                    final int pos = i++;
                    final int reportId = getHistoryLayoutId( element );
                    if( reportId == Integer.MIN_VALUE )
                    {
                        // this page can not be used for reloading
                        continue;
                    }
                    ReportTypeVO histRep = null;
                    // Negative history ids get an empty file URL and no thumbnail; history entries
                    // whose report is gone are skipped.
                    if( reportId >= 0 )
                    {
                        ReportTypeVO rep = getLayout( reportId );
                        if( rep == null )
                        {
                            continue;
                        }
                        byte[] thumbnail = rep.getThumbnail();
                        histRep = new ReportTypeVO( AHConstants.LayoutType.HISTORY.getOffset() + pos, rep.getURL(),
                            element.getName() );
                        histRep.setThumbnail( thumbnail );
                    }
                    else
                    {
                        try
                        {
                            histRep = new ReportTypeVO(
                                AHConstants.LayoutType.HISTORY.getOffset() + pos,
                                new URL( "file", null, "" ), element.getName() );
                        }
                        catch( MalformedURLException e )
                        {
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( e );
                            }
                        }
                    }
                    if( histRep != null )
                    {
                        list.add( histRep );
                    }
                }
                if( list.size() > 0 )
                {
                    result.put( Msg.getMsg( locale, "ReportPage.history" ), list );
                }
            }
            return result;
        }

        /**
         * the time at which the cache was last updated in milliseconds
         * @return the time at which the cache was last updated in milliseconds
         */
        public long getLastUpdated()
        {
            return lastUpdated;
        }

        /**
         * resolves the layout for the given layoutId, for virtual ids like STORED or HISTORY the specific layout will
         * be resolved.
         * @param layoutId the layout id
         * @return the PageHolder for the given id
         */
        public PageHolder getPageHolder( int layoutId )
        {
            final LayoutType type = LayoutType.getType( layoutId );

            switch( type )
            {
                case STORED:
                    if( storedLayouts != null )
                    {
                        List<StoredItem> stored = storedLayouts.getStorages();
                        // Only the upper bound of the index is checked here. An id below the
                        // offset gives a negative index, and get() throws.
                        if( stored.size() > layoutId - type.getOffset() )
                        {
                            StoredItem item = stored.get( layoutId - type.getOffset() );
                            BoundVO layout = LayoutCache.this.findLayoutByPath( item.getLayoutName() );
                            if( layout instanceof ReportTypeVO )
                            {
                                return getPageHolder( ( (ReportTypeVO)layout ).getId() );
                            }

                        }
                    }
                    return null;
                case HISTORY:
                    int index = layoutId - LayoutType.HISTORY.getOffset();
                    List<ServerSession.NamedPages> history = server.getPageGroups();

                    if( index < 0 || index >= history.size() )
                    {
                        return null;
                    }
                    // Falls through to default on purpose, with the real id from history.
                    // Integer.MIN_VALUE reaches the cache lookup, where a negative id creates a
                    // holder without a layout.
                    layoutId = getHistoryLayoutId( history.get( index ) );
                default:
                    break;
            }
            return LayoutCache.this.getPageHolder( layoutId );
        }

        private int getHistoryLayoutId( ServerSession.NamedPages element )
        {
            List<Page> pages = element.getPages();
            // Only history entries whose first page is a Report page holding a NumberVO can be
            // reloaded. All others give the Integer.MIN_VALUE marker.
            if( pages.size() == 0 || pages.get( 0 ).getPageType() != PageType.Report )
            {
                return Integer.MIN_VALUE;
            }
            Page page = pages.get( 0 );
            if( !( page.getUserChoices() instanceof NumberVO ) )
            {
                return Integer.MIN_VALUE;
            }
            return ( (NumberVO)page.getUserChoices() ).getNumber().intValue();
        }

        /**
         * enables or disables the dataviews for this session
         * @param enable if true, then dataviews are enabled otherwise disabled
         */
        public void setDataViewEnabled( boolean enable )
        {
            this.dataViewEnabled = enable;
        }

        /**
         * tells whether the cache is in DV mode, or not
         * @return if true, than the cache is in DV mode otherwise the cache is in Layout mode
         */
        public boolean isDataViewMode()
        {
            // DV mode needs both switches on, plus either visible dataviews or an access rule
            // denying access. getDataViews() is built again on each call.
            return dataViewEnabled
                && LayoutCache.this.dataViewsEnabled
                && ( getDataViews().size() > 0 || ( accessFilter != null && !accessFilter.hasAccess() ) );
        }

        /**
         * resolves the layout for the given layoutId
         * @param layoutId the layout id
         * @return the layout or null
         */
        public ReportTypeVO getLayout( int layoutId )
        {
            final LayoutType type = LayoutType.getType( layoutId );

            switch( type )
            {
                case STORED:
                    if( storedLayouts != null )
                    {
                        List<StoredItem> stored = storedLayouts.getStorages();
                        if( stored.size() > layoutId - type.getOffset() )
                        {
                            StoredItem item = stored.get( layoutId - type.getOffset() );
                            BoundVO layout = LayoutCache.this.findLayoutByPath( item.getLayoutName() );
                            if( layout instanceof ReportTypeVO )
                            {
                                return (ReportTypeVO)layout;
                            }
                            
                        }
                    }
                    return null;
                case HISTORY:
                    int index = layoutId - LayoutType.HISTORY.getOffset();
                    List<ServerSession.NamedPages> history = server.getPageGroups();
                    if( index < 0 || index >= history.size() )
                    {
                        return null;
                    }
                    layoutId = getHistoryLayoutId( history.get( index ) );
                default:
                    break;
            }

            return LayoutCache.this.findLayoutById( layoutId );
        }

        /**
         * tells whether current user has access for ruled folders
         * @return if true, then the user has access, otherwise and for each exception the user has no access
         */
        public boolean isAccessible()
        {
            return accessFilter != null? accessFilter.hasAccess() : true;
        }

        /**
         * tells whehter any UploadStore was set
         * @return true, if any upload store was set
         */
        public boolean hasUploadStore()
        {
            return uploadStore != null;
        }

        /**
         * uploads the given Document into the UploadStore
         * @param upload the Document
         * @throws StorageException if the Document could not be uploaded, or this specific store does not allows
         *             uploads
         */
        public void uploadDocument( UploadData upload ) throws StorageException
        {
            if( uploadStore != null )
            {
                try
                {
                    uploadStore.store( upload, identifier, server );
                }
                catch( IOException e )
                {
                    throw new StorageException( Msg.getMsg( locale, "store.upload.failed", e.getMessage() ), e );
                }
            }
            else
            {
                throw new StorageException( Msg.getMsg( locale, "store.upload.forbidden" ), true );
            }
        }

        /**
         * the current uploaded document
         * @return the current uploaded document or null
         */
        public UploadData getUpload()
        {
            if( uploadStore != null )
            {
                return uploadStore.load( identifier, server );
            }
            return null;
        }

        /**
         * the max database size, or 0 if the database brings no upload store
         * @return the maximum size in kb
         */
        public int getMaxUploadKb()
        {
            if( uploadStore != null )
            {
                // Converts bytes to whole kilobytes, rounding down. For example, 1500 bytes gives
                // 1.
                return uploadStore.getMaxSize() / 1024;
            }
            return 0;
        }

        /**
         * tells whether this session has a stored layout storage
         * @return if true, than a stored layout storage is available, otherwise false.
         */
        public boolean hasStoredLayouts()
        {
            return storedLayouts != null;
        }

        /**
         * saves the given pages by name into a stored layout.
         * @param name the name of the layout
         * @param pages the pages to save
         * @param overwrite if true, than an already existing layout will be automatically replaced
         * @return the stored layout
         * @throws StorageException if any exception occurred while storing the layout.
         */
        public StoredItem saveLayout( String name, List<Page> pages, boolean overwrite ) throws StorageException
        {
            if( storedLayouts != null )
            {
                if( pages == null || pages.size() == 0 )
                {
                    throw new StorageException( Msg.getMsg( locale, "store.save.noPages" ), true );
                }
                if( name == null || name.trim().length() == 0 )
                {
                    throw new StorageException( Msg.getMsg( locale, "store.save.missingName" ), true );
                }
                // The save path comes from the first page's layout id. The id is mapped to the
                // real id first, so stored and history entries resolve to their base report.
                String path = findPagePath( pages.get( 0 ) );
                if( path == null )
                {
                    throw new StorageException( Msg.getMsg( locale, "store.save.layoutMissing" ), true );
                }

                List<StoredItem> stored = storedLayouts.getStorages();
                if( stored != null )
                {
                    for( StoredItem item : stored )
                    {
                        // A matching name either throws or, when overwrite is set, removes the old
                        // entry before the new one is added. Removing it shifts the virtual ids of
                        // later stored entries.
                        if( name.equals( item.getName() ) )
                        {
                            // same name, lets check overwrote
                            if( !overwrite )
                            {
                                throw new StorageException( Msg.getMsg( locale, "store.save.duplicateName", name ),
                                    false );
                            }
                            storedLayouts.remove( item );
                            break;
                        }
                    }
                }
                try
                {
                    return storedLayouts.add( name, path, pages );
                }
                catch( StorageException e )
                {
                    throw new StorageException( Msg.getMsg( locale, "store.save.generalError", e.getMessage() ), e
                        .getCause() );
                }
            }
            return null;
        }

        private String findPagePath( Page page )
        {
            if( page == null || page.getPageType() != PageType.Report || !( page.getUserChoices() instanceof NumberVO ) )
            {
                return null;
            }
            int layoutId = ( (NumberVO)page.getUserChoices() ).getNumber().intValue();
            layoutId = getLayoutID( layoutId );
            if( layoutId == Integer.MIN_VALUE )
            {
                return null;
            }
            return LayoutCache.this.findLayoutPath( layoutId, "/", rootFolder );

        }

        /**
         * deletes the specific stored layout identified by layout id.
         * @param layoutId the layout id
         * @return true, if the layout was removed, otherwise false
         */
        public boolean remove( int layoutId )
        {
            if( storedLayouts != null )
            {
                List<StoredItem> stored = storedLayouts.getStorages();
                // The index is checked only at the upper end, and removal shifts later stored ids
                // down by one.
                if( stored.size() > layoutId - AHConstants.LayoutType.STORED.getOffset() )
                {
                    StoredItem item = stored.get( layoutId - AHConstants.LayoutType.STORED.getOffset() );
                    storedLayouts.remove( item );
                    return true;
                }
            }
            return false;
        }

        /**
         * Resolves a list of pages by the given virtual ID.
         * @param layoutId the ID.
         * @return the list of pages or null.
         */
        public List<Page> getStoredPages( int layoutId )
        {
            if( LayoutType.getType( layoutId ) == AHConstants.LayoutType.STORED && storedLayouts != null )
            {
                List<StoredItem> stored = storedLayouts.getStorages();
                if( stored.size() > layoutId - AHConstants.LayoutType.STORED.getOffset() )
                {
                    StoredItem item = stored.get( layoutId - AHConstants.LayoutType.STORED.getOffset() );
                    return item.getPages();
                }
            }
            return null;
        }

        /**
         * Creates the layout Id for the specific layoutId identified by layout id.
         * @param id layout id
         * @return normal layout id
         */
        public int getLayoutID( int id )
        {
            LayoutType storedLayout = LayoutType.getType( id );
            int actId = id;

            switch( storedLayout )
            {
                case STORED:
                    if( storedLayouts != null )
                    {
                        List<StoredItem> stored = storedLayouts.getStorages();
                        // A STORED id below the offset is returned unchanged. A missing or
                        // unresolvable entry gives the Integer.MIN_VALUE marker.
                        if( id >= AHConstants.LayoutType.STORED.getOffset() )
                        {
                            if( stored.size() > id - AHConstants.LayoutType.STORED.getOffset() )
                            {
                                StoredItem item = stored.get( id - AHConstants.LayoutType.STORED.getOffset() );
                                BoundVO layout = LayoutCache.this.findLayoutByPath( item.getLayoutName() );
                                if( layout instanceof ReportTypeVO )
                                {
                                    actId = ( (ReportTypeVO)layout ).getId();
                                }
                                else
                                { // path removed
                                    actId = Integer.MIN_VALUE;
                                }
                            }
                            else
                            {
                                return Integer.MIN_VALUE;
                            }
                        }
                    }
                    break;
                case HISTORY:
                    int index = id - LayoutType.HISTORY.getOffset();
                    List<ServerSession.NamedPages> history = server.getPageGroups();
                    if( index < 0 || index >= history.size() )
                    {
                        return Integer.MIN_VALUE;
                    }
                    // Falls through to default with the id from history, which may itself be
                    // Integer.MIN_VALUE.
                    actId = getHistoryLayoutId( history.get( index ) );

                default:
                    break;
            }
            return actId;
        }
    }

    /**
     * Used for layout prefetching.
     */
    private static class PrefetchItem
    {
        /**
         * The Layout itself.
         */
        private ReportTypeVO layout;

        /**
         * The layout ID
         */
        private Integer layoutId;

        /**
         * Creates a new PrefetchItem with the given parameters
         * @param layout the layout
         * @param layoutId the layout id
         */
        public PrefetchItem( ReportTypeVO layout, Integer layoutId )
        {
            this.layout = layout;
            this.layoutId = layoutId;
        }
    }

    @SuppressWarnings( "synthitic-access" )
    private class PrefetchTask implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // This gives MIN_PRIORITY, one below the scan thread.
                int priority = Math.max( Thread.MIN_PRIORITY, Thread.MIN_PRIORITY );
                Thread.currentThread().setPriority( priority );
            }
            catch( SecurityException e )
            {
            }
            // Prefetched PageHolders are built as the dummy user.
            WebUserInfoFactory.setWebUserInfo( DUMMY_WEBUSERINFO );

            while( true )
            {
                // The queue is filled by the background scan thread.
                PrefetchItem item = prefetchQueue.poll();
                if( item == null )
                {
                    // The thread ends as soon as the queue is empty. The next scan that finds
                    // changes starts a new one.
                    break;
                }
                try
                {
                    // A failure is only logged. createPageHolder() has already marked the report
                    // invalid.
                    createPageHolder( item.layoutId, item.layout );
                }
                catch( Throwable t )
                {
                    if( BaseUtils.isError() )
                    {
                        BaseUtils.error( "AdHoc prefetch failed for layout #" + item.layoutId );
                        BaseUtils.error( t );
                    }
                }
                try
                {
                    // A short pause between layouts limits the load of prefetching. An interrupt
                    // ends the thread.
                    Thread.sleep( 10 );
                }
                catch( InterruptedException e )
                {
                    break;
                }
            }
        }
    }

    /**
     * Filter for file system crawler. Accepts files with the given suffix.
     */
    private static class SuffixFilter2
    {
        /**
         * the suffix filter for this filter
         */
        private final String suffix;

        /**
         * Creates a new Filter with the given suffix
         * @param suffix the suffix to use
         */
        public SuffixFilter2( String suffix )
        {
            this.suffix = suffix;
        }

        /**
         * Returns true if the FileResource suffix matches and the file is not hidden
         * @param pathname the File
         * @return true if the FileResource suffix matches and the file is not hidden
         */
        public boolean accept( FileResource2 pathname )
        {
            // Suffix matching is case sensitive. For example, "A.RPT" is not accepted. Hidden
            // files are skipped.
            return pathname.getName().endsWith( suffix ) && !pathname.isHidden();
        }
    }
}
