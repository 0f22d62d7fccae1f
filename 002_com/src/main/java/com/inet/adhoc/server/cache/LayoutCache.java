package com.inet.adhoc.server.cache;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.BoundVO;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.PageHolder;
import com.inet.adhoc.server.cache.impl.EmptyFolder;
import com.inet.adhoc.server.cache.impl.upload.UploadData;
import com.inet.adhoc.server.cache.impl.userstore.UserStoreException;
import com.inet.adhoc.server.cache.intf.AdHocFile;
import com.inet.adhoc.server.cache.intf.AdHocFolder;
import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.adhoc.server.cache.intf.IPermissionAccess;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.adhoc.server.cache.intf.IUserStore;
import com.inet.adhoc.server.cache.intf.IUserStoreFactory;
import com.inet.adhoc.server.cache.intf.IUserStoredSettings;
import com.inet.adhoc.server.cache.intf.UploadCache;
import com.inet.adhoc.server.cache.webuser.WebUserContext;
import com.inet.adhoc.server.io.transfer.TransferException;
import com.inet.adhoc.server.model.DataViewModel;
import com.inet.adhoc.server.model.LayoutModel;
import com.inet.adhoc.server.model.LayoutTitle;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.parser.RFReader;
import com.inet.report.translation.Translations;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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

import javax.imageio.ImageIO;

/**
 * Factory and cache for layouts and dataviews. Will parse all RFs and read meta-data out of them by a configured store.
 * 
 * @see #init()
 * @see #clear()
 */
public class LayoutCache
{

    /**
     * Features of AdHoc that can be enabled or disabled on the server side.
     */
    public static enum LayoutSetting {

        /**
         * enabled or disabled usage of DataSources and DataViews in AdHoc
         */
        dataview("KEY_DATAVIEWS_ACTIVE"),
        /**
         * enabled or disabled downloading a dump of the current state
         */
        downloadState("KEY_DOWNLOAD_DUMP_ACTIVE"),
        /**
         * enabled or disabled downloading the report as RPT file
         */
        downloadRPT("KEY_DOWNLOAD_RPT_ACTIVE"),
        /**
         * enabled or disabled usage of the "Save" menu-entry and storing of AdHoc-reports for users.
         */
        userStore("KEY_STORE_ACTIVE"),
        /**
         * enabled or disabled usage of the CSV-upload for AdHoc and rendering of uploaded CSV-files.
         */
        uploadCSV("KEY_UPLOAD_ACTIVE");

        private final String key;

        LayoutSetting( String key )
        {
            this.key = key;
        }

        public String getKey()
        {
            return key;
        }

    }

    private AtomicInteger idCounter = new AtomicInteger();

    private FolderNode rootFolderNode;

    // the page holders by layout id
    private ConcurrentHashMap<Integer, PageHolder> pageHolders = new ConcurrentHashMap<Integer, PageHolder>();

    private long lastScanTime = 0;

    private boolean initialized = false;

    private boolean scanning = false;

    private LinkedBlockingQueue<PrefetchEntry> prefetchQueue = new LinkedBlockingQueue<PrefetchEntry>();

    private long scanInterval = 30 * 1000;

    private ReentrantLock scanLock = new ReentrantLock();

    private ReentrantLock storeLock = new ReentrantLock();

    private Thread finderThread;

    private Thread prefetchThread;

    private IStore store;

    private UploadCache uploadHandler;

    private IUserStoreFactory userStoreFactory;

    private SuffixFilter rptFilter = new SuffixFilter( ".rpt" );

    private SuffixFilter dataViewFilter = new SuffixFilter( ".dataview" );

    private static final Comparator<BoundVO> boundVoOrder = new Comparator<BoundVO>()
    {//provide a order of BoundVO objects

        /**
         * Compare ReportTypeVo and DataViewModel objects by name. On equal names a ReportTypeVO is sorted before
         * other objects.
         * 
         * @param {@link BoundVO} o1
         * @param {@link BoundVO} o2
         * @return int negative, positive or 0
         */
        public int compareBoundVO( com.inet.adhoc.base.model.BoundVO o1, com.inet.adhoc.base.model.BoundVO o2 )
        {
            // Names decide first; for equal names a ReportTypeVO sorts before any other type, so a
            // layout and a DataView of the same name both fit into one TreeSet. Example: for two
            // layouts of equal name that are different objects, i is -1 + 1 = 0 and the TreeSet
            // keeps only one.
            int i = o1.getName().compareTo( o2.getName() );
            // The identity check keeps compare(x, x) at 0 even for a ReportTypeVO, so remove()
            // finds the element.
            if( i == 0 && o1 != o2 )
            {
                i = 0 - (o1 instanceof ReportTypeVO ? 1 : 0);
                i += (o2 instanceof ReportTypeVO ? 1 : 0);
            }
            return i;
        }

        public int compare( Object o1, Object o2 )
        {
            return compareBoundVO( (BoundVO)o1, (BoundVO)o2 );
        }
    };

    //runs code in the context of the web user
    private final WebUserContext webUserContext;

    private static byte[] warningThumbnail;

    //Makes it possible for developers and system-administrators to hide some features of AdHoc. Works like a toggle. 
    private Map<String, Boolean> enabledSettings = new HashMap<String, Boolean>()
    {
        {
            put( LayoutSetting.dataview.getKey(), Boolean.TRUE ); // enabled by default
        }
    };

    /**
     * Builds a 68 x 96 white PNG with a warning mark in the lower right corner, used as the
     * thumbnail of stored user layouts whose target layout no longer exists.
     */
    static
    {

        BufferedImage canvas = new BufferedImage( 68, 96, BufferedImage.TYPE_INT_ARGB );

        Graphics g = canvas.getGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );

        try
        {
            BufferedImage warning =
                ImageIO.read( AHBaseUtils.class.getResource( "images/warning.gif" ) );//$NON-NLS-1$
            // The icon sits 5 pixels from the right and bottom edges.
            g.drawImage( warning, canvas.getWidth() - 5 - warning.getWidth(),
                         canvas.getHeight() - 5 - warning.getHeight(), null );
        }
        catch( IOException ex )
        {
            BaseUtils.warning( ex );
            g.setColor( Color.RED );
            // Fallback cross drawn in red when the icon cannot be read, starting 20 pixels in from
            // the right and bottom edges.
            int x = canvas.getWidth() - 20;
            int y = canvas.getHeight() - 20;
            g.drawLine( x, y, x + 15, x + 15 );
            g.drawLine( x + 15, y, x, x + 15 );
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            ImageIO.write( canvas, "png", baos ); //$NON-NLS-1$
            // If PNG encoding fails, warningThumbnail stays null and the affected entries get no
            // thumbnail.
            warningThumbnail = baos.toByteArray();
        }
        catch( IOException ex )
        {
            BaseUtils.warning( ex );
        }
    }

    /**
     * Creates a new LayoutCache object.
     * 
     * @param webUserContext needed to run deferred operations in a given context
     */
    public LayoutCache( final WebUserContext webUserContext )
    {
        this.webUserContext = webUserContext;
    }

    /**
     * Clear all collected and cached objects and data from this cache. This makes a later call to {@link #init()}
     * neccessary.
     */
    public void clear()
    {
        // Resetting the flag lets the next init() build a new tree and start a new finder thread.
        this.initialized = false;

        this.rootFolderNode = null;
        prefetchQueue.clear();
        this.pageHolders.clear();

        if( finderThread != null )
        {
            // Interrupting wakes the finder from its sleep, which ends its loop.
            finderThread.interrupt();
            finderThread = null;
        }

        if( prefetchThread != null )
        {
            prefetchThread.interrupt();
            prefetchThread = null;
        }
    }

    /**
     * Read all AdHoc-capable or AdHoc-compatible files of a given directory (store). Will populate the current cache
     * with detected layouts or dataViews for a given directory. Behavior described by the rptFilter and
     * dataViewFilter.
     */
    private void init()
    {
        if( initialized )
        {
            return;
        }
        // The scanning flag makes collectLayoutTree wait up to about one second until the finder
        // thread has taken the scan lock.
        this.scanning = true;

        initialized = true;
        // A zero lastScanTime marks that no scan has completed; readers use it to decide whether
        // to wait for the first scan.
        lastScanTime = 0; // Reset the timer

        final AdHocFolder rootFolder = store.getRootFolder();
        if( this.rootFolderNode == null )
        {
            // The root node is built in the web user context because reading folder permissions
            // and translations may depend on the current user.
            webUserContext.runAsWebUser( new Runnable()
            {
                public void run()
                {
                    rootFolderNode = new FolderNode( rootFolder );
                }
            } );

        }
        //initialize this cache for a given directory-structure
        if( this.rootFolderNode.isEmpty() )
        {
            if( rootFolder == null )
            {
                throw new IllegalStateException( "invalid argument dir" ); //$NON-NLS-1$
            }

            finderThread = new Thread( new Runnable()
            {

                public void run()
                {
                    AdHocFolder dir = rootFolder;

                    try
                    {
                        Thread.currentThread().setPriority( Math.max( Thread.MIN_PRIORITY + 1, Thread.MIN_PRIORITY ) );
                        Thread.currentThread().setName( "AdHoc Layout Finder" ); //$NON-NLS-1$
                    }
                    catch( Throwable t )
                    {//throws IllegalArgumentException if prio not inside
                    }

                    // apply the current WebUser to this thread 
                    webUserContext.applyWebUser();

                    do
                    {
                        // The first pass, and any later pass while no change was ever found, runs
                        // with the scan lock held so readers can wait for a complete tree.
                        if( lastScanTime == 0 )
                        {
                            // hold the scan lock during the initial scan
                            scanLock.lock();
                        }

                        // Cleared only once the scan lock is held, so a reader waiting on this
                        // flag then blocks on the lock instead of reading a half-built tree.
                        scanning = false;

                        // An EmptyFolder root means the store was not available; each pass asks
                        // the store again until a real root appears.
                        if( dir instanceof EmptyFolder )
                        {// the store was empty, reload the root folder
                            dir = store.getRootFolder();
                            if( !(dir instanceof EmptyFolder) )
                            { // the store is available now, start with a new tree
                                rootFolderNode = new FolderNode( dir );
                            }
                        }

                        try
                        {
                            boolean modified = false;
                            try
                            {
                                // tryLock does not block; the scan proceeds even if the lock is
                                // held elsewhere, and the finally block only unlocks what this
                                // thread got.
                                storeLock.tryLock();
                                modified = scanFolder( dir, rootFolderNode );
                            }
                            finally
                            {
                                if( storeLock.isHeldByCurrentThread() )
                                {
                                    storeLock.unlock();
                                }
                            }

                            // An unavailable store still counts as a completed first scan, so
                            // readers stop waiting for it.
                            if( dir instanceof EmptyFolder && lastScanTime == 0 )
                            {// initial start of the cache
                                lastScanTime = System.currentTimeMillis();
                            }

                            if( modified )
                            {
                                // lastScanTime is set only on changes, so clients can compare it
                                // through getLastUpdateTime to see whether to refresh.
                                lastScanTime = System.currentTimeMillis();
                                startPrefetch();
                            }
                        }
                        catch( Throwable t )
                        {
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( t );
                            }
                        }
                        finally
                        {
                            if( dir != null )
                            {
                                // done() is called after every pass, whether the scan failed or
                                // not, so the folder can release what it holds.
                                dir.done();
                            }

                        }

                        if( scanLock.isLocked() && scanLock.isHeldByCurrentThread() )
                        {
                            try
                            {
                                scanLock.unlock();
                            }
                            catch( java.lang.IllegalMonitorStateException ex )
                            {
                            }

                        }

                        try
                        {
                            // don't scan all the time 
                            Thread.sleep( scanInterval );
                        }
                        catch( InterruptedException e )
                        {
                            // An interrupt, as sent by clear(), ends the finder thread for good.
                            return;
                        }
                    }
                    while( true );
                }
            } );

            // As a daemon the finder thread does not keep the JVM alive on shutdown.
            finderThread.setDaemon( true );
            finderThread.setPriority( Thread.MIN_PRIORITY + 1 );
            finderThread.setName( "AdHoc Layout Cache" ); //$NON-NLS-1$
            finderThread.start();
        }
        else
        {
            this.scanning = false;
        }
    }

    /**
     * Scan the given AdHocFolder for new / changed layout files.
     * 
     * @param dir {@link AdHocFolder} the folder to scan.
     * @param rootNode {@link FolderNode} the objects to store found layouts.
     * @return <code>true</code> if a change was found, <code>false</code> otherwise.
     */
    private boolean scanFolder( AdHocFolder dir, FolderNode rootNode )
    {
        List<AdHocFile> files = dir.getFiles();
        if( files == null )
        {
            // A null file list means the store could not list this folder; the exception aborts
            // the whole scan pass, which the finder loop swallows.
            throw new IllegalStateException( "dir at " + dir.getName() + " is not a directory!" ); //$NON-NLS-1$//$NON-NLS-2$
        }

        boolean changed = false;

        Set<String> folderNames = new TreeSet<String>();
        Set<String> layoutNames = new TreeSet<String>();
        //fill lists + cache with detected layouts or dataViews
        for( AdHocFile indexedFile : files )
        {
            String name = indexedFile.getName();

            if( rptFilter.matches( indexedFile ) )
            {
                // Strips the four-character ".rpt" suffix, so "Sales.rpt" is cached under the name
                // "Sales"; the filter guarantees the suffix is present.
                name = name.substring( 0, name.length() - 4 );
                layoutNames.add( name );

                BoundVO existing = rootNode.findLayout( name, false );

                if( existing == null || indexedFile.lastModified() != ((LayoutModel)existing).getLastModified() )
                {//create a new layout or exchange an existing one
                    try
                    {
                        final int layoutId;
                        if( existing instanceof ReportTypeVO )
                        {
                            // Reusing the id keeps page holders and ids already handed out to
                            // clients pointing at the same layout after the file changes on disk.
                            layoutId = ((ReportTypeVO)existing).getId();//keep id of a modified layout
                        }
                        else
                        {
                            // New ids start at 1 and only grow, so ids are never reused within the
                            // lifetime of this cache even after clear().
                            layoutId = idCounter.incrementAndGet();
                        }

                        LayoutModel newLayout =
                            new LayoutModel( layoutId, indexedFile.toURI().toURL(), name, indexedFile.lastModified() );
                        // The layout is queued for prefetch before its thumbnail and title are
                        // read; the prefetch thread only starts after the whole scan reports a
                        // change.
                        prefetchQueue.offer( new PrefetchEntry( newLayout, Integer.valueOf( layoutId ) ) );

                        try
                        {
                            RFReader rfReader = new RFReader( newLayout.getURL() );
                            newLayout.setThumbnail( rfReader.getThumbnail() );
                            newLayout.setLayoutTitle( readLayoutMeta( rfReader ) );
                        }
                        catch( IOException ex )
                        {
                            BaseUtils.printStackTrace( ex );
                        }

                        //cache current layout
                        synchronized( rootFolderNode )
                        {
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( "AHCache: Added layout '" + indexedFile.getName() + "' width id "
                                    + layoutId ); //$NON-NLS-1$//$NON-NLS-2$
                            }
                            changed = true;
                            replaceLayout( rootNode, name, newLayout );
                        }
                    }
                    catch( MalformedURLException ex )
                    {
                        BaseUtils.printStackTrace( ex );
                    }
                }
            }
            else if( dataViewFilter.matches( indexedFile ) )
            {
                // Strips the nine-character ".dataview" suffix, so "Orders.dataview" becomes
                // "Orders"; a layout and a DataView with the same base name can coexist because
                // findLayout also filters by type.
                name = name.substring( 0, name.length() - 9 );
                layoutNames.add( name );

                BoundVO existing = rootNode.findLayout( name, true );

                if( existing == null || indexedFile.lastModified() != ((DataViewModel)existing).getLastModified() )
                {//create a new dataView or exchange an existing one

                    try
                    {
                        DataViewModel dataViewModel =
                            new DataViewModel( name, name, indexedFile.toURI().toURL(), indexedFile.lastModified() );

                        synchronized( rootFolderNode )
                        {
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( "AHCache: Added DataView '" + indexedFile.getName() + "'" ); //$NON-NLS-1$//$NON-NLS-2$
                            }
                            changed = true;
                            replaceLayout( rootNode, name, dataViewModel );
                        }
                    }
                    catch( MalformedURLException ex )
                    {
                        BaseUtils.printStackTrace( ex );
                    }

                }
            }
        }

        //Check for layout / datamodel changes in the background
        if( !(rootNode.isEmpty()) )
        {
            List<AdHocFolder> subDirs = dir.getFolders();
            if( subDirs != null && subDirs.size() > 0 )
            {
                for( AdHocFolder adHocFolder : subDirs )
                {
                    // Folder names are gathered without the dot filter used below, so a cached
                    // folder whose name starts with a dot is never removed by this pass.
                    folderNames.add( adHocFolder.getName() );
                }
            }

            List<BoundVO> rootNodeLayouts;
            synchronized( rootFolderNode )
            {
                rootNodeLayouts = rootNode.getLayouts();
            }

            // Names are compared without type, so a layout is kept as long as either an .rpt or a
            // .dataview file with its base name still exists.
            for( BoundVO boundVO : rootNodeLayouts )
            {
                String name = boundVO.getName();
                if( !layoutNames.contains( name ) )
                {
                    synchronized( rootFolderNode )
                    {
                        rootNode.removeLayout( boundVO );
                        changed = true;
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "AHCache: Layout '" + name
                                + "' was removed in background, removing the layout from the cache..." ); //$NON-NLS-1$//$NON-NLS-2$
                        }
                    }
                }
            }

            List<FolderNode> children;
            synchronized( rootFolderNode )
            {//work on a copy of linked nodes
                children = rootNode.getSubFolders();
            }

            for( FolderNode folderNode : children )
            {
                if( !(folderNames.contains( folderNode.getName() )) )
                {//name updated or dir removed in background
                    synchronized( rootFolderNode )
                    {
                        rootNode.removeSubFolder( folderNode );
                        changed = true;
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "AHCache: Dir '" + folderNode.getName()
                                + "' was removed in background, removing the directory from the cache..." ); //$NON-NLS-1$//$NON-NLS-2$
                        }
                    }
                }
            }
        }

        List<AdHocFolder> subDirs = dir.getFolders();
        if( subDirs != null && subDirs.size() > 0 )
        {//collect or read updated sub-directories of the current directory
            for( AdHocFolder adHocFolder : subDirs )
            {
                // Folders whose names start with a dot are neither cached nor scanned.
                if( adHocFolder.getName().startsWith( "." ) ) //$NON-NLS-1$
                {
                    continue;
                }
                FolderNode sub = rootNode.getSubFolder( adHocFolder.getName() );
                if( sub == null )
                {//no cache for the current node
                    sub = new FolderNode( adHocFolder );
                    rootNode.addSubFolder( sub );
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "AHCache: Added directory '" + adHocFolder.getName() + "'" ); //$NON-NLS-1$//$NON-NLS-2$
                    }
                }
                else
                {//look for updated translations
                    try
                    {
                        // A changed .directoryName file counts as a modification, so the display
                        // names of the tree are refreshed for clients.
                        changed |= sub.loadDirectoryName( adHocFolder );
                    }
                    catch( IOException ex )
                    {
                    }
                }

                // Recursion descends the whole store on every scan; the result is true if any
                // level changed.
                changed |= scanFolder( adHocFolder, sub );
            }
        }

        return changed;
    }

    /**
     * Substitute an existing {@code BoundVO}.
     * 
     * @param rootNode {@link FolderNode} The currently processed folder
     * @param name {@link String}
     * @param newLayout {@link BoundVO} The added element
     */
    private void replaceLayout( FolderNode rootNode, String name, BoundVO newLayout )
    {
        // The type check picks the entry of the same kind only, so replacing a DataView never
        // removes a layout of the same name or the other way round.
        BoundVO existing = rootNode.findLayout( name, newLayout instanceof DataViewVO );
        if( existing != null )
        {//remove the older layout
            // The old entry must be removed first: with boundVoOrder an equal-named object of the
            // same type compares as equal, so add() alone would keep the old one.
            rootNode.removeLayout( existing );
        }
        //add the new layout or the DataView
        rootNode.addLayout( newLayout );
    }

    /**
     * Extract layout meta-data out of a {@code RFReader} if possible.
     * 
     * @param rfReader {@link RFReader} the RF-file to read from
     * @return a {@link LayoutTitle} object
     */
    private LayoutTitle readLayoutMeta( RFReader rfReader )
    {
        try
        {
            Hashtable<?,?> summaryMetaInfo = rfReader.getSummaryMetaInfo();
            // Layouts without summary meta info or without a title get no LayoutTitle; the caller
            // stores null.
            if( summaryMetaInfo == null )
            {
                return null;
            }
            String title = (String)summaryMetaInfo.get( "Title" ); //$NON-NLS-1$
            if( title == null )
            {
                return null;
            }
            Translations translations = com.inet.report.translation.f.c( rfReader );
            return new LayoutTitle( title, translations, LayoutTitle.DEFAULT_TYPE );
        }
        catch( IOException ex )
        {
            BaseUtils.error( ex );
        }
        return null;
    }

    /**
     * Find a cached {@link ReportTypeVO} by its layout id.
     * 
     * @param qlid The selected layout
     * @return the {@link ReportTypeVO} for qlid, <code>null</code> if not found.
     */
    private ReportTypeVO findLayoutById( int qlid )
    {
        // The layouts are copied under the tree lock and searched outside it, so the lock is held
        // only briefly.
        List<BoundVO> layouts = new ArrayList<BoundVO>();
        if( rootFolderNode != null )
        {
            synchronized( rootFolderNode )
            {
                rootFolderNode.collectLayoutsInto( layouts );
            }
        }

        for( BoundVO boundVO : layouts )
        {
            if( boundVO instanceof ReportTypeVO )
            {
                ReportTypeVO layout = (ReportTypeVO)boundVO;
                if( layout.getId() == qlid )
                {
                    return layout;
                }
            }
        }

        return null;
    }

    /**
     * collect the currently cached and updated objects for the given locale
     * 
     * @param locale Locale used for name-assignment
     * @param sessionLayouts SessionLayouts for the current session (uploaded reports) and permission information
     * @return Map with Name and the collected {@link ReportTypeVO} objects
     */
    private Map<String, ArrayList<ReportTypeVO>> collectLayoutTree( Locale locale, SessionLayouts sessionLayouts )
    {
        // Polls up to 100 times every 10 ms, about one second, for the finder thread to take the
        // scan lock.
        if( scanning )
        {// wait a short time while a scan is starting
            int timeout = 0;
            while( scanning && timeout < 100 )
            {
                try
                {
                    Thread.sleep( 10 );
                    timeout++;
                }
                catch( InterruptedException e )
                {
                    // On interrupt an empty tree is returned rather than a partial one.
                    return new LinkedHashMap<String, ArrayList<ReportTypeVO>>();
                }
            }
        }
        try
        {
            // Waits at most 10 seconds for a running scan; on timeout the tree is read in whatever
            // state it has.
            if( scanLock.isLocked() && scanLock.tryLock( 10, TimeUnit.SECONDS ) ) // give the cache some time to process
            {
                scanLock.unlock();
            }
        }
        catch( InterruptedException ex )
        {
            BaseUtils.debug( ex );
        }

        //the layouts by Locale-specific directory-name
        LinkedHashMap<String, ArrayList<ReportTypeVO>> result = new LinkedHashMap<String, ArrayList<ReportTypeVO>>();
        if( rootFolderNode == null )
        {
            return result;//early return
        }

        synchronized( rootFolderNode )
        {
            collectLayouts( rootFolderNode, result, "", locale, sessionLayouts );
        }

        return result;
    }

    /**
     * Collect the currently cached and updated DataViews for the locale.
     * 
     * @param locale Locale used for name-assignment
     * @param sessionLayouts SessionLayouts for the current session (uploaded reports) and permission information
     * @return List with {@link DataViewVO}.
     */
    private List<DataViewVO> collectDataViews( Locale locale, SessionLayouts sessionLayouts )
    {
        //the DataViews visible for the session
        ArrayList<DataViewVO> dataViews = new ArrayList<DataViewVO>();
        // With the system property adhoc.forceVL set, no DataViews are offered at all.
        if( System.getProperty( "adhoc.forceVL" ) != null )
        {
            return dataViews;
        }
        if( lastScanTime == 0 )
        {
            try
            {
                // Only before the first finished scan, and for at most one second, does this wait
                // for it.
                if( scanLock.isLocked() && scanLock.tryLock( 1, TimeUnit.SECONDS ) ) // wait shortly for the initial scan
                {
                    scanLock.unlock();
                }
            }
            catch( InterruptedException ex )
            {
                BaseUtils.debug( ex );
            }
        }
        if( rootFolderNode == null )
        {
            return dataViews;//early return
        }
        synchronized( rootFolderNode )
        {
            collectDataViewsInto( rootFolderNode, dataViews, "", locale, sessionLayouts );
        }
        return dataViews;
    }

    /**
     * Collect and add layouts for the current directory and traverse sub-elements.
     * 
     * @param dir {@link FolderNode} the currently processed folder-element
     * @param result Map with Name and the collected {@link ReportTypeVO} objects
     * @param path {@link String} the current path
     * @param locale The Locale as used to translate the directory-name
     */
    private static void collectLayouts( FolderNode dir, Map<String, ArrayList<ReportTypeVO>> result, String path,
                                        Locale locale, SessionLayouts sessionLayouts )
    {
        IPermissionAccess permissionsAccess = dir.getPermissionsAccess();
        // The path is built from translated folder names, so the keys of the map and the path
        // given to permission checks depend on the locale.
        path += dir.getDisplayName( locale );
        ArrayList<BoundVO> layouts = dir.getLayouts();
        if( layouts != null && layouts.size() > 0 )
        {
            //put the current layouts into the ArrayList for the current directory
            ArrayList<ReportTypeVO> layoutList = new ArrayList<ReportTypeVO>();
            for( BoundVO boundVO : layouts )
            {
                if( boundVO instanceof ReportTypeVO )
                {
                    // A null permission object grants every layout; a LayoutModel that failed to
                    // load is hidden.
                    if( (sessionLayouts.permission == null || sessionLayouts.permission.canAccess(
                                                                                                   boundVO.getName()
                                                                                                       + ".rpt",
                                                                                                   path,
                                                                                                   permissionsAccess ))
                        && (!(boundVO instanceof LayoutModel) || ((LayoutModel)boundVO).isValid()) )
                    {
                        layoutList.add( (ReportTypeVO)boundVO );
                    }
                }
            }
            if( layoutList.size() > 0 )
            {
                result.put( path, layoutList );
            }
        }
        //scan sub-directories for available layouts
        List<FolderNode> subDirectories = dir.getSubFolders();
        for( FolderNode folderNode : subDirectories )
        {
            // Sub-trees without any layout or DataView are skipped entirely.
            if( folderNode.countLayouts() > 0 )
            {
                collectLayouts( folderNode, result, path + "/", locale, sessionLayouts );
            }
        }
    }

    /**
     * Collect and add DataViews for the current directory and traverse sub-elements.
     * 
     * @param dir {@link FolderNode} the currently processed folder-element
     * @param result Map with Name and the collected {@link DataViewVO} objects
     * @param path {@link String} the current path
     * @param locale The Locale as used to translate the directory-name in relation to the root-folder
     */
    private static void collectDataViewsInto( FolderNode dir, ArrayList<DataViewVO> result, String path, Locale locale,
                                              SessionLayouts sessionLayouts )
    {
        IPermissionAccess permissionsAccess = dir.getPermissionsAccess();
        path += dir.getDisplayName( locale );
        ArrayList<BoundVO> layouts = dir.getLayouts();
        if( layouts != null && layouts.size() > 0 )
        {
            //put the datamodels into the dataview-list for the current directory
            for( BoundVO boundVO : layouts )
            {
                if( boundVO instanceof DataViewVO )
                {
                    // A null permission object grants every DataView; a DataViewModel marked
                    // invalid is hidden.
                    if( (sessionLayouts.permission == null || sessionLayouts.permission.canAccess(
                                                                                                   boundVO.getName()
                                                                                                       + ".dataview",
                                                                                                   path,
                                                                                                   permissionsAccess ))
                        && (!(boundVO instanceof DataViewModel) || ((DataViewModel)boundVO).isValid()) )
                    {
                        result.add( (DataViewVO)boundVO );
                    }
                }
            }
        }
        //scan sub-directories for available dataviews
        List<FolderNode> subDirectories = dir.getSubFolders();
        for( FolderNode folderNode : subDirectories )
        {
            if( folderNode.countLayouts() > 0 )
            {
                collectDataViewsInto( folderNode, result, path + "/", locale, sessionLayouts );
            }
        }
    }

    /**
     * Helper class to provide translated directory name or content for the current session.
     */
    private class FolderNode implements Comparable
    {

        private TreeSet<FolderNode> subFolders;

        private TreeSet<BoundVO> layouts;

        private HashMap<String, String> directoryProperties;

        private String name;

        private long lastDirFileTime = 0;

        private IPermissionAccess permissionsAccess;

        public FolderNode( AdHocFolder adHocFile )
        {
            this.permissionsAccess = adHocFile.getPermissionsAccess();
            this.name = adHocFile.getName();
            try
            {
                loadDirectoryName( adHocFile );
            }
            catch( IOException ex )
            {
                if( BaseUtils.gk() )
                {
                    BaseUtils.warning( "AHCache: Failed to read directory translations for '" + adHocFile.getName()
                        + "'" ); //$NON-NLS-1$//$NON-NLS-2$
                }
            }
        }

        /**
         * Get the permission information of the current folder.
         * 
         * @return The permission access of the current folder.
         */
        public IPermissionAccess getPermissionsAccess()
        {
            return permissionsAccess;
        }

        /**
         * Load locale-directory names.
         * 
         * @param dir {@link AdHocFolder} The directory to load
         * @return <code>true</code> if directory named translations are loaded
         * @exception IOException by InputStream
         */
        public boolean loadDirectoryName( AdHocFolder dir ) throws IOException
        {
            // Each line of ".directoryName" holds a lowercase language code, "=", and the folder
            // name in that language, such as "de=Berichte".
            AdHocFile file = dir.getFile( ".directoryName" );
            if( file != null )
            {
                // The file is only reread when newer than the directory time stored after the last
                // read.
                if( file.lastModified() <= this.lastDirFileTime )
                {
                    return false; // no changes
                }

                if( directoryProperties != null )
                {
                    directoryProperties.clear();
                }

                BufferedReader inBR = new BufferedReader( new InputStreamReader( file.getContent() ) );
                try
                {
                    String line = inBR.readLine();
                    while( line != null )
                    {
                        int i = line.indexOf( "=" );
                        // Lines without "=", or where "=" is the first character, are ignored.
                        if( i > 0 )
                        {
                            String key = line.substring( 0, i ).trim().toLowerCase();
                            String name = line.substring( i + 1, line.length() ).trim();
                            if( directoryProperties == null )
                            {
                                directoryProperties = new HashMap<String, String>();
                            }

                            directoryProperties.put( key, name );
                        }
                        line = inBR.readLine();
                    }
                }
                finally
                {
                    inBR.close();
                }
                // The stored time is that of the directory, not of the file, which the check above
                // compares against.
                this.lastDirFileTime = dir.lastModified();
                return true;
            }
            else if( directoryProperties != null )
            {
                // A removed ".directoryName" file drops all translations and counts as a change.
                directoryProperties = null;
                return true;
            }

            return false;
        }

        /**
         * Find a sub-folder.
         * 
         * @param name The name of the sub-folder to find
         * @return The {@link FolderNode} or <code>null</code>.
         */
        public FolderNode getSubFolder( String name )
        {
            if( subFolders == null )
            {
                return null;
            }
            for( FolderNode test : subFolders )
            {
                if( name.equals( test.getName() ) )
                {
                    return test;
                }
            }
            return null;
        }

        /**
         * Get the name of this folder.
         * 
         * @return The name of this folder
         */
        public String getName()
        {
            return name;
        }

        /**
         * Get the currently translated name for this folder.
         * 
         * @param locale Locale as used to translate the folder-name
         * @return The language specific folder-name of this folder
         */
        public String getDisplayName( Locale locale )
        {
            if( locale != null && directoryProperties != null )
            {
                // Only the language is matched, so "de_CH" and "de_DE" use the same "de" entry.
                String language = locale.getLanguage().toLowerCase();
                String match = directoryProperties.get( language );
                if( match != null )
                {
                    return match;
                }
            }

            return name;
        }

        /**
         * Remove the given {@link BoundVO} in the Cache.
         * 
         * @param boundVO The object to remove
         */
        public void removeLayout( BoundVO boundVO )
        {
            if( layouts != null )
            {
                layouts.remove( boundVO );
            }
            if( boundVO instanceof ReportTypeVO )
            {
                // Dropping the page holder frees its pages and makes a later request for that id
                // fail with layoutRemoved.
                pageHolders.remove( Integer.valueOf( ((ReportTypeVO)boundVO).getId() ) );
            }
        }

        /**
         * Remove a sub-folder in the Cache.
         * 
         * @param subDir The sub-folder to remove
         */
        public void removeSubFolder( FolderNode subDir )
        {
            if( subFolders != null )
            {
                subFolders.remove( subDir );
                // Page holders of every layout in the removed sub-tree are dropped as well.
                List<BoundVO> list = new ArrayList<BoundVO>();
                subDir.collectLayoutsInto( list );
                for( BoundVO boundVO : list )
                {
                    if( boundVO instanceof ReportTypeVO )
                    {
                        pageHolders.remove( Integer.valueOf( ((ReportTypeVO)boundVO).getId() ) );
                    }
                }
            }
        }

        /**
         * Get a copy of the layouts and DataViews of the current Cache-element.
         * 
         * @return The {@link ArrayList} with {@link BoundVO}s.
         */
        public ArrayList<BoundVO> getLayouts()
        {
            // Returns a copy, so callers may iterate it outside the tree lock while the scan
            // changes the set.
            ArrayList<BoundVO> result = new ArrayList<BoundVO>( layouts == null ? 0 : layouts.size() );
            if( layouts != null )
            {
                result.addAll( layouts );
            }
            return result;
        }

        /**
         * Find a given layout.
         * 
         * @param name The name of the layout(s) to find.
         * @param dataview Wished type of reports.
         * @return {@link ReportTypeVO} or <code>null</code> if not found.
         */
        public BoundVO findLayout( String name, boolean dataview )
        {
            if( layouts == null )
            {
                return null;
            }
            for( BoundVO test : layouts )
            {
                if( name.equals( test.getName() ) )
                {
                    if( dataview ? test instanceof DataViewVO : test instanceof ReportTypeVO )
                    {
                        return test;
                    }
                }
            }
            return null;
        }

        /**
         * Get sub-folders of the current Cache-element.
         * 
         * @return The {@link List} with {@link FolderNode}s.
         */
        public List<FolderNode> getSubFolders()
        {
            List<FolderNode> result = new ArrayList<FolderNode>( layouts == null ? 0 : layouts.size() );
            if( subFolders != null )
            {
                result.addAll( subFolders );
            }
            return result;
        }

        /**
         * Add a new sub-folder to this Cache-element.
         * 
         * @param subDir The sub-folder to add
         */
        public void addSubFolder( FolderNode subDir )
        {
            if( this.subFolders == null )
            {
                this.subFolders = new TreeSet<FolderNode>();
            }
            this.subFolders.add( subDir );
        }

        /**
         * Add a new report or data model to this Cache-element.
         * 
         * @param boundVO The object to add
         */
        public void addLayout( BoundVO boundVO )
        {
            if( this.layouts == null )
            {
                this.layouts = new TreeSet<BoundVO>( boundVoOrder );
            }
            this.layouts.add( boundVO );
        }

        /**
         * Check for reports or sub-directories.
         * 
         * @return <code>true</code> if there are no reports and no sub-directories.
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
         * Count currently known layouts.
         * 
         * @return the number of registered layouts in the current folder
         */
        public int countLayouts()
        {
            int count = 0;
            if( subFolders != null )
            {
                for( FolderNode folderNode : subFolders )
                {
                    count += folderNode.countLayouts();
                }
            }
            if( layouts != null )
            {
                count += layouts.size();
            }
            return count;
        }

        /**
         * Collect the layouts of this folder and all its sub-folders.
         * 
         * @param result The list to add the layouts to
         */
        public void collectLayoutsInto( List<BoundVO> result )
        {
            // An empty folder has no layouts and no sub-folders, so nothing is lost by returning
            // early.
            if( isEmpty() )
            {// don't add empty dirs
                return;
            }

            if( layouts != null )
            {
                result.addAll( layouts );
            }

            if( subFolders != null )
            {
                for( FolderNode folderNode : subFolders )
                {
                    folderNode.collectLayoutsInto( result );
                }
            }
        }

        @Override
        public int hashCode()
        {
            return name.hashCode();
        }

        @Override
        public boolean equals( Object obj )
        {
            if( obj instanceof FolderNode )
            {
                return ((FolderNode)obj).name.equals( name );
            }
            return false;
        }

        /**
         * Compare two folders.
         * 
         * @param other The second instance to compare
         * @return an integer as defined in Comparable
         */
        public int compareName( FolderNode other )
        {
            return name.compareTo( other.name );
        }

        @Override
        public String toString()
        {
            return this.getName() + " - " + (this.layouts != null ? this.layouts.size() : 0) + " Templates, "
                + (this.subFolders != null ? this.subFolders.size() : 0) + " sub-directories";
        }

        public int compareTo( Object o )
        {
            return compareName( (FolderNode)o );
        }
    }

    /**
     * method for the entry page in AdHoc.
     * 
     * @param sessionData Data of the current session
     * @param identifier identifier used to access the user store and the uploads
     * @param locale Locale for the current session
     * @param permission Object with information for the current session
     * @return A new live SessionLayouts Object
     */
    public SessionLayouts createSessionLayouts( ISessionData sessionData, final Object identifier, Locale locale,
                                                IPermission permission )
    {
        return new SessionLayouts( sessionData, identifier, locale, permission );
    }

    private class PrefetchTask implements Runnable
    {
        public void run()
        {
            // lowest priority
            try
            {
                // Both arguments are equal, so this always yields MIN_PRIORITY.
                int prio = Math.max( Thread.MIN_PRIORITY, Thread.MIN_PRIORITY );
                Thread.currentThread().setPriority( prio );
            }
            catch( SecurityException ex )
            {
                // discard
            }

            // apply the current WebUser to this thread 
            webUserContext.applyWebUser();

            PrefetchEntry entry;
            // The task ends as soon as the queue is empty; startPrefetch starts a new thread for
            // later entries.
            while( ((entry = prefetchQueue.poll()) != null) )
            {
                try
                {
                    // Failures are logged per layout and the queue keeps draining;
                    // createPageHolder also marks the layout invalid, which hides it from the
                    // tree.
                    createPageHolder( entry.layoutId, entry.layout );
                }
                catch( Throwable ex )
                {
                    if( BaseUtils.isError() )
                    {
                        BaseUtils.error( "AdHoc prefetch failed for layout #" + entry.layoutId ); //$NON-NLS-1$
                        BaseUtils.error( ex );
                    }
                }
                try
                {
                    // A 10 ms pause between layouts keeps the prefetch from occupying the CPU.
                    Thread.sleep( 10 );
                }
                catch( InterruptedException e )
                {
                    prefetchThread = null;
                    return;
                }
            }
        }
    }

    private static class SuffixFilter
    {
        private final String suffix;

        public SuffixFilter( String suffix )
        {
            this.suffix = suffix;
        }

        public boolean matches( AdHocFile f )
        {
            // Hidden files are skipped even if they have the right suffix.
            return (f.getName().endsWith( suffix ) && !f.isHidden());
        }
    }

    private PageHolder getPageHolder( int qrid )
    {
        Integer key = Integer.valueOf( qrid );
        PageHolder holder = pageHolders.get( key );
        if( holder == null )
        {
            ReportTypeVO rt = null;
            // Negative ids are not looked up in the tree; createPageHolder builds a holder without
            // a layout for them.
            if( qrid >= 0 )
            {
                rt = findLayoutById( qrid );
                if( rt == null )
                {
                    // An id that is no longer in the tree, such as one of a deleted file, raises
                    // the layoutRemoved error key.
                    throw new IllegalStateException( ErrorCodes.layoutRemoved.getI18nKey() );
                }
            }
            holder = createPageHolder( key, rt );
        }

        return holder;
    }

    private PageHolder createPageHolder( Integer key, ReportTypeVO rt )
    {
        PageHolder holder = pageHolders.get( key );
        // The existence check inside the lock uses the value read before it, so two threads can
        // both build a holder for the same key; the last put wins.
        synchronized( pageHolders )
        {
            if( holder == null )
            {
                try
                {
                    if( key.intValue() >= 0 )
                    {
                        holder = new PageHolder( rt == null ? null : rt.getURL() );
                    }
                    else
                    {
                        // Negative keys get a holder without a layout; -2 passes true to the
                        // constructor, any other negative key false.
                        holder = new PageHolder( key.intValue() == -2 );
                    }
                    if( rt instanceof LayoutModel )
                    {
                        ((LayoutModel)rt).setValid( true );
                    }
                }
                catch( ReportException ex )
                {
                    if( rt instanceof LayoutModel )
                    {
                        ((LayoutModel)rt).setValid( false );
                    }
                    BaseUtils.printStackTrace( ex );
                    // The layout stays marked invalid, so collectLayouts hides it until a later
                    // load succeeds.
                    throw new IllegalStateException( ex ); // forward throwable
                }
            }
            // The queue holds PrefetchEntry objects, so removing an Integer key finds nothing;
            // entries already loaded are skipped only because pageHolders is filled.
            prefetchQueue.remove( key );
            pageHolders.put( key, holder );
        }

        return holder;
    }

    private synchronized void startPrefetch()
    {
        // Only one prefetch thread runs at a time; a finished one is replaced.
        if( prefetchThread == null || !prefetchThread.isAlive() )
        {
            prefetchThread = new Thread( new PrefetchTask() );
            try
            {
                prefetchThread.setName( "AdHoc layout prefetch" );//$NON-NLS-1$
                prefetchThread.setDaemon( true );
                prefetchThread.setPriority( Math.max( Thread.MIN_PRIORITY + 1, Thread.MIN_PRIORITY ) );
            }
            catch( Throwable t )
            {
                //throws IllegalArgumentException if prio not inside
            }
            prefetchThread.start();
        }
    }

    private static class PrefetchEntry
    {
        private ReportTypeVO layout;

        private Integer layoutId;

        public PrefetchEntry( ReportTypeVO layout, Integer layoutId )
        {
            this.layout = layout;
            this.layoutId = layoutId;
        }
    }

    /**
     * Replace the existing store with a new {@link IStore}.
     * 
     * @param store Referenced parent for folders and layouts
     */
    public void setStore( IStore store )
    {
        if( store != null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "AdHoc Cache started for Store type " + store.getClass().getName() ); //$NON-NLS-1$
            }
            // Setting a store always discards the cached tree and page holders and starts a full
            // new scan.
            this.store = store;
            clear();
            init();
        }
    }

    /**
     * Replace the Upload-Handler with a new {@link UploadCache}.
     * 
     * @param handler The new {@link UploadCache} to use
     */
    public void setUploadHandler( UploadCache handler )
    {
        if( handler != uploadHandler )
        {
            if( uploadHandler != null )
            {
                // The previous handler is cleared before it is dropped, so its stored uploads do
                // not survive the switch.
                uploadHandler.clear();
            }
            this.uploadHandler = handler;
        }
    }

    /***
     * Replace the UserStoreFactory with a new {@link IUserStoreFactory}.
     * 
     * @param factory the new {@link IUserStoreFactory}
     */
    public void setUserStoreFactory( IUserStoreFactory factory )
    {
        this.userStoreFactory = factory;
    }

    /**
     * Find the path of the layout with the given id.
     * 
     * @param id the id of the layout
     * @param path {@link String} the path of the given folder
     * @param dir {@link FolderNode} the folder to start the search at
     * @return {@link String} the path of the layout or <code>null</code> if not found
     */
    private String findLayoutPath( int id, String path, FolderNode dir )
    {
        if( dir == null )
        {
            return null;
        }

        ArrayList<BoundVO> myLayouts;
        try
        {
            // tryLock does not block; the read goes ahead whether or not the lock was obtained.
            storeLock.tryLock();
            myLayouts = dir.getLayouts();
        }
        finally
        {
            if( storeLock.isHeldByCurrentThread() )
            {
                storeLock.unlock();
            }
        }

        if( myLayouts != null )
        {
            for( BoundVO boundVO : myLayouts )
            {
                if( boundVO instanceof ReportTypeVO && ((ReportTypeVO)boundVO).getId() == id )
                {
                    // The path uses raw folder names and the layout name without ".rpt", such as
                    // "/Sales/Monthly", in the form findByPath resolves.
                    return path + (boundVO.getName());
                }
            }
        }

        List<FolderNode> subFolders;
        try
        {
            storeLock.tryLock();
            subFolders = dir.getSubFolders();
        }
        finally
        {
            if( storeLock.isHeldByCurrentThread() )
            {
                storeLock.unlock();
            }
        }

        if( subFolders != null )
        {
            for( FolderNode subDir : subFolders )
            {
                String res = findLayoutPath( id, path + (subDir.getName()) + "/", subDir );
                if( res != null )
                {
                    return res;
                }
            }
        }

        return null;
    }

    /**
     * Find a BoundVO by path.
     * 
     * @param layoutTarget {@link String} path of the layout
     * @return BoundVO is the matched target or <code>null</code>.
     */
    private BoundVO findByPath( String layoutTarget )
    {
        if( layoutTarget == null || layoutTarget.trim().length() == 0 || rootFolderNode == null )
        {
            return null;
        }

        // A leading slash is dropped, so "/a/b" and "a/b" find the same layout.
        if( layoutTarget.startsWith( "/" ) )
        {
            layoutTarget = layoutTarget.substring( 1 );
        }

        String[] parts = layoutTarget.split( "/" );
        FolderNode folder = rootFolderNode;
        for( int i = 0; i < parts.length; i++ )
        {
            // The last path part is the layout name; the parts before it name sub-folders, matched
            // by raw name.
            if( i == parts.length - 1 )
            {
                return folder.findLayout( parts[i], false );
            }
            folder = folder.getSubFolder( parts[i] );
            if( folder == null )
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Enable or disable a feature.
     * 
     * @param key {@link LayoutSetting}
     * @param value <code>true</code> if enabled otherwise <code>false</code>
     */
    public void setEnabled( LayoutSetting key, boolean value )
    {
        enabledSettings.put( key.getKey(), value );
    }

    /**
     * Check if the feature with the given key is enabled. Returns <code>false</code> if not set.
     * 
     * @param key {@link String} the key of the feature
     * @return {@link Boolean}
     */
    private boolean isEnabled( String key )
    {
        // A missing key counts as disabled; only dataview starts as enabled.
        return Boolean.TRUE.equals( enabledSettings.get( key ) );
    }

    /**
     * Object that keeps data of the current session.<br>
     * Lists with DataViews and layouts will be collected into a report-tree for the current session instance.
     */
    public class SessionLayouts implements Serializable
    {
        private final ISessionData sessionData;

        private final Object identifier;

        private final Locale locale;

        private IUserStore userStore;

        private boolean layoutsEnabled = true;

        private final IPermission permission;

        private SessionLayouts( ISessionData sessionData, final Object identifier, Locale locale, IPermission permission )
        {
            this.sessionData = sessionData;
            this.identifier = identifier;
            this.locale = locale;
            this.permission = permission;
            // The user store is fixed when the session object is created; a later
            // setUserStoreFactory does not reach existing sessions.
            userStore = userStoreFactory != null ? userStoreFactory.getUserStoreAccess( identifier ) : null;
        }

        /**
         * Collect the currently cached DataViews for this session, including the uploaded CSV (if any).
         * 
         * @return List with {@link DataViewVO}.
         */
        public List<DataViewVO> getDataViews()
        {
            if( !layoutsEnabled )
            {
                return new ArrayList<DataViewVO>();
            }
            List<DataViewVO> dataViews = collectDataViews( locale, this );
            UploadData upload = getUpload();
            // The uploaded CSV, if any, is appended after the DataViews of the store.
            if( upload != null && upload.getDataView() != null )
            {
                if( dataViews == null )
                {
                    dataViews = new ArrayList<DataViewVO>();
                }
                dataViews.add( upload.getDataView() );
            }
            return dataViews;
        }

        /**
         * Collect the currently cached report types for this session, including stored layouts and the history.
         * 
         * @return Map with Locale and the collected {@link ReportTypeVO} objects
         */
        public Map<String, ArrayList<ReportTypeVO>> getLayoutTree()
        {
            Map<String, ArrayList<ReportTypeVO>> resultLayouts = collectLayoutTree( locale, this );

            if( userStore != null )
            {
                if( lastScanTime == 0 )
                {
                    try
                    {
                        // Waits up to 10 seconds for the scan's store lock only if no scan has
                        // finished; returns at once if the lock is free.
                        if( storeLock.tryLock( 10, TimeUnit.SECONDS ) ) // wait for store update if never done
                        {
                            storeLock.unlock();
                        }
                    }
                    catch( InterruptedException ex )
                    {
                        // ignore
                    }
                }
                List<IUserStoredSettings> settings = userStore.getStoredFiles();
                ArrayList<ReportTypeVO> rfs = new ArrayList<ReportTypeVO>();
                // Stored ids are the position in the user store plus the STORED offset, so they
                // shift when an earlier entry is removed.
                int id = 0;
                for( IUserStoredSettings adHocFile : settings )
                {
                    BoundVO layout = findByPath( adHocFile.getLayoutTarget() );
                    if( layout instanceof ReportTypeVO )
                    {
                        ReportTypeVO rt = (ReportTypeVO)layout;
                        byte[] thumbnail = rt.getThumbnail();
                        rt = new ReportTypeVO( id + AHConstants.LayoutType.STORED.getOffset(), rt.getURL(),
                                               adHocFile.getName() );
                        rt.setThumbnail( thumbnail );
                        rfs.add( rt );
                    }
                    // A stored layout whose target path no longer resolves is still listed, with
                    // the warning thumbnail and a null URL.
                    if( layout == null )
                    {
                        ReportTypeVO rt =
                            new ReportTypeVO( id + AHConstants.LayoutType.STORED.getOffset(), null,
                                              adHocFile.getName() );
                        rt.setThumbnail( warningThumbnail );
                        rfs.add( rt );
                    }
                    id++;
                }
                if( rfs.size() > 0 )
                {
                    resultLayouts.put( Msg.getMsg( locale, "store.save.treeEntry" ), rfs ); //$NON-NLS-1$
                }
            }

            List<ISessionData.HistoryEntry> history = sessionData.getAllHistoryEntries();
            if( history.size() > 0 )
            {
                ArrayList<ReportTypeVO> historyLayouts = new ArrayList<ReportTypeVO>();
                int i = 0;
                for( ISessionData.HistoryEntry entry : history )
                {
                    // The index is taken before the skip checks, so history ids keep matching
                    // positions in getAllHistoryEntries even when entries are left out.
                    int index = i++;
                    int rfid = historyLayoutId( entry );
                    // Entries whose first page is not a report page with a numeric choice are left
                    // out.
                    if( rfid == Integer.MIN_VALUE )
                    {
                        continue;
                    }

                    ReportTypeVO hrt;
                    // A negative id refers to a layout that is not in the tree, so a dummy entry
                    // with an empty file URL stands in for it.
                    if( rfid >= 0 )
                    {
                        ReportTypeVO rt = findLayoutById( rfid );
                        // History entries of layouts removed from the store are left out.
                        if( rt == null )
                        {
                            continue;
                        }

                        byte[] thumbnail = rt.getThumbnail();
                        hrt = new ReportTypeVO( index + AHConstants.LayoutType.HISTORY.getOffset(), rt.getURL(),
                                                entry.getName() );
                        hrt.setThumbnail( thumbnail );
                    }
                    else
                    {
                        // or create dummy report
                        try
                        {
                            hrt = new ReportTypeVO( index + AHConstants.LayoutType.HISTORY.getOffset(), new URL( "file",
                                                                                                                 null, "" ),
                                                    entry.getName() );
                        }
                        catch( MalformedURLException ex )
                        {
                            hrt = null;
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( ex );
                            }
                        }
                    }
                    if( hrt != null )
                    {
                        historyLayouts.add( hrt );
                    }
                }
                if( historyLayouts.size() > 0 )
                {
                    resultLayouts.put( Msg.getMsg( locale, "ReportPage.history" ), historyLayouts ); //$NON-NLS-1$
                }
            }

            return resultLayouts;
        }

        /**
         * Return the time of the last detected change in the layout cache.
         * 
         * @return {@code long} value representing the timestamp
         */
        public long getLastUpdateTime()
        {
            //return changed when the cache has updated
            return lastScanTime;
        }

        /**
         * Get an pageHolder object for the given id.
         * 
         * @param qrid Id for the PageHolder
         * @return The PageHolder or <code>null</code>.
         */
        public PageHolder getPageHolder( int qrid )
        {
            AHConstants.LayoutType type = AHConstants.LayoutType.getType( qrid );
            switch( type )
            {
                case STORED:
                    if( userStore != null )
                    {
                        List<IUserStoredSettings> settings = userStore.getStoredFiles();
                        // Only the upper bound is checked; a negative offset id would throw in
                        // get().
                        if( settings.size() > qrid - type.getOffset() )
                        {
                            IUserStoredSettings adHocSettings = settings.get( qrid - type.getOffset() );
                            BoundVO layout = findByPath( adHocSettings.getLayoutTarget() );
                            if( layout instanceof ReportTypeVO )
                            {
                                return getPageHolder( ((ReportTypeVO)layout).getId() );
                            }
                        }
                    }
                    return null;
                case HISTORY:
                    int index = qrid - AHConstants.LayoutType.HISTORY.getOffset();
                    List<ISessionData.HistoryEntry> history = sessionData.getAllHistoryEntries();
                    if( index >= 0 && index < history.size() )
                    {
                        ISessionData.HistoryEntry entry = history.get( index );
                        // The id taken from the history entry is used as is, including
                        // Integer.MIN_VALUE, which then goes to the outer lookup.
                        qrid = historyLayoutId( entry );
                    }
                    else
                    {
                        return null; // not found
                    }
                    break;
                default:
                    //UPLOAD and DEFAULT
                    break;
            }

            // Outer lookup by raw layout id; a missing layout with a non-negative id throws
            // IllegalStateException.
            return LayoutCache.this.getPageHolder( qrid );
        }

        private int historyLayoutId( ISessionData.HistoryEntry entry )
        {
            List<Page> pages = entry.getPages();
            if( pages.size() == 0 || !(pages.get( 0 ).getPageType() == PageType.Report) )
            {
                // Integer.MIN_VALUE marks an entry without a resolvable layout id.
                return Integer.MIN_VALUE;
            }
            Page page = pages.get( 0 );

            if( !(page.getUserChoices() instanceof NumberVO) )
            {
                return Integer.MIN_VALUE;
            }

            return ((NumberVO)page.getUserChoices()).getNumber().intValue();
        }

        /**
         * Enable or disable the DataViews for the current session.
         * 
         * @param enabled <code>false</code> to hide the DataViews in the current session
         */
        public void setLayoutsEnabled( boolean enabled )
        {
            this.layoutsEnabled = enabled;
        }

        /**
         * Determine whether the current mode is DataView.
         * 
         * @return {@code boolean} true if DataViews are enabled and either DataViews are available or the user is not
         *         allowed to use data sources.
         */
        public boolean isDataViewMode()
        {
            // DataView mode also applies when no DataViews are found but the user may not use data
            // sources, so such users are not offered data sources instead.
            return layoutsEnabled && isEnabled( LayoutSetting.dataview )
                && (getDataViews().size() > 0 || permission != null && !permission.allowedToUseDatasources());
        }

        /**
         * Get the {@link ReportTypeVO} for the given id.
         * 
         * @param rtl A number identifying a {@link ReportTypeVO}, a stored layout or a history entry.
         * @return A {@link ReportTypeVO} object or <code>null</code> if not found
         */
        public ReportTypeVO getLayout( int rtl )
        {
            AHConstants.LayoutType type = AHConstants.LayoutType.getType( rtl );
            switch( type )
            {
                case STORED:
                    if( userStore != null )
                    {
                        List<IUserStoredSettings> settings = userStore.getStoredFiles();
                        if( settings.size() > rtl - type.getOffset() )
                        {
                            IUserStoredSettings adHocSettings = settings.get( rtl - type.getOffset() );
                            BoundVO layout = findByPath( adHocSettings.getLayoutTarget() );
                            if( layout instanceof ReportTypeVO )
                            {
                                return (ReportTypeVO)layout;
                            }

                        }
                    }
                    return null;
                case HISTORY:
                    int index = rtl - AHConstants.LayoutType.HISTORY.getOffset();
                    List<ISessionData.HistoryEntry> history = sessionData.getAllHistoryEntries();
                    if( index >= 0 && index < history.size() )
                    {
                        ISessionData.HistoryEntry entry = history.get( index );
                        rtl = historyLayoutId( entry );
                    }
                    else
                    {
                        return null; // not found
                    }
                    break;
                default:
                    //UPLOAD and DEFAULT
                    break;
            }
            return findLayoutById( rtl );
        }

        /**
         * Whether the current user may use data sources.
         * 
         * @return <code>true</code> if the user is enabled to work with data-sources.
         */
        public boolean allowedToUseDatasources()
        {
            // A missing permission object allows data sources.
            return permission != null ? permission.allowedToUseDatasources() : true;
        }

        /**
         * Store Uploaded data for the current session.
         * 
         * @param data the wished data to upload
         * @throws UserStoreException if storing fails or no upload handler is set
         */
        public void storeUpload( UploadData data ) throws UserStoreException
        {
            if( uploadHandler != null )
            {
                try
                {
                    uploadHandler.store( data, identifier, sessionData );
                }
                catch( IOException ex )
                {
                    throw new UserStoreException( ErrorCodes.errorUserUploadFailed, ex, ex.getMessage() );
                }
            }
            else
            {
                throw new UserStoreException( ErrorCodes.errorUserUploadForbidden, true );
            }
        }

        /***
         * Get the last Upload for the current session.
         * 
         * @return {@link UploadData} or <code>null</code>
         */
        public UploadData getUpload()
        {
            if( uploadHandler != null )
            {
                return uploadHandler.load( identifier, sessionData );
            }
            return null;
        }

        /***
         * Max size in kB that can be uploaded in the current session.
         * 
         * @return The maximum size (upload) or <code>0</code> if no upload handler is set.
         */
        public int getUploadMaxSizeKb()
        {
            if( uploadHandler != null )
            {
                // The handler's size is in bytes, divided down to kilobytes with truncation, such
                // as 1536000 bytes to 1500 kB.
                return uploadHandler.getMaxSize() / 1024;
            }
            return 0;
        }

        /**
         * save a certain pagelist under a given name. if no user store is available, this method does nothing and
         * return null.
         * 
         * @param name {@link String} the name who want to assign to the given Layout-configurqtion
         * @param pages {@link List} the Layout configuration to store
         * @param replaceOld if true, old, already stored settings with the name will be deleted
         * @return the stored page configuration with name
         * @throws UserStoreException if the input is invalid or storing fails
         */
        public IUserStoredSettings saveUserLayout( String name, List<Page> pages, boolean replaceOld )
            throws UserStoreException
        {
            if( userStore == null )
            {
                return null;
            }
            if( pages == null || pages.size() == 0 )
            {
                throw new UserStoreException( ErrorCodes.errorUserStoreNoPages, true );
            }
            if( name == null || name.trim().length() == 0 )
            {
                throw new UserStoreException( ErrorCodes.errorUserStoreMissingName, true );
            }
            String path = layoutPathOf( pages.get( 0 ) );
            if( path == null )
            {
                throw new UserStoreException( ErrorCodes.errorUserStoreLayoutMissing, true );
            }
            List<IUserStoredSettings> store = userStore.getStoredFiles();
            if( store != null )
            {
                for( IUserStoredSettings settings : store )
                {
                    // Names are matched exactly; with replaceOld only the first match is removed
                    // before adding.
                    if( name.equals( settings.getName() ) )
                    {
                        if( replaceOld )
                        {
                            userStore.remove( settings );
                            break;
                        }
                        else
                        {
                            throw new UserStoreException( ErrorCodes.errorUserStoreDuplicateName, false, name );
                        }
                    }
                }
            }
            try
            {
                return userStore.add( name, path, pages );
            }
            catch( UserStoreException ex )
            {
                // A store failure is wrapped into the general store error, keeping cause and
                // message.
                throw new UserStoreException( ErrorCodes.errorUserStoreGeneralError, ex.getCause(), ex.getMessage() );

            }
        }

        /**
         * determine a stored path for the given page.
         * 
         * @param page {@link Page} where is in the path
         * @return {@link String} the stored path to a layout where page belongs to
         */
        private String layoutPathOf( Page page )
        {
            if( page != null && page.getPageType() == PageType.Report && page.getUserChoices() instanceof NumberVO )
            {
                // The page's number may be an offset id of a stored or history entry; getLayoutID
                // resolves it to a raw layout id first.
                int id = getLayoutID( ((NumberVO)page.getUserChoices()).getNumber().intValue() );
                if( id == Integer.MIN_VALUE )
                {
                    return null;
                }
                return findLayoutPath( id, "/", rootFolderNode ); //$NON-NLS-1$
            }
            return null;
        }

        /**
         * Removes a stored user layout.
         * 
         * @param rtl the id of the stored layout
         * @return <code>true</code> if removed.
         */
        public boolean remove( int rtl )
        {
            if( userStore != null )
            {
                List<IUserStoredSettings> settings = userStore.getStoredFiles();
                // The offset id shifts the indexes of all later stored entries once an entry is
                // removed.
                if( settings.size() > rtl - AHConstants.LayoutType.STORED.getOffset() )
                {
                    IUserStoredSettings adHocSettings = settings.get( rtl - AHConstants.LayoutType.STORED.getOffset() );
                    userStore.remove( adHocSettings );
                    return true;
                }
            }
            return false;
        }

        /**
         * Fetch the stored Report pages for the given id from the store.
         * 
         * @param rtl {@link ReportTypeVO#getId()} the id of a stored layout
         * @return null if rtl do not refer to a user-layout or List of {@link Page}
         * @throws TransferException if the Reports are not anymore present in/at the store
         */
        public List<Page> getStoredPages( int rtl ) throws TransferException
        {
            if( AHConstants.LayoutType.getType( rtl ) == AHConstants.LayoutType.STORED && userStore != null )
            {
                List<IUserStoredSettings> settings = userStore.getStoredFiles();
                if( settings.size() > rtl - AHConstants.LayoutType.STORED.getOffset() )
                {
                    IUserStoredSettings adHocSettings = settings.get( rtl - AHConstants.LayoutType.STORED.getOffset() );
                    try
                    {
                        return adHocSettings.getStoredPages();
                    }
                    catch( IOException ex )
                    {
                        throw new TransferException( ex, locale, ErrorCodes.layoutRemoved, adHocSettings.getName() );
                    }
                }
            }
            return null;
        }

        /**
         * resolve a previously normalized ReportTypeVO.id to its layout_id (no offset).
         * 
         * @param qrid to resolve
         * @return layout_id or <code>Integer.MIN_VALUE</code> if the layout is not found
         */
        public int getLayoutID( int qrid )
        {
            AHConstants.LayoutType type = AHConstants.LayoutType.getType( qrid );
            switch( type )
            {
                case STORED:
                    if( userStore == null )
                    {
                        return qrid;
                    }
                    List<IUserStoredSettings> settings = userStore.getStoredFiles();
                    // A STORED type id below the offset is passed through unchanged.
                    if( qrid >= AHConstants.LayoutType.STORED.getOffset() )
                    {
                        if( settings.size() > qrid - AHConstants.LayoutType.STORED.getOffset() )
                        {
                            IUserStoredSettings adHocSettings =
                                settings.get( qrid - AHConstants.LayoutType.STORED.getOffset() );
                            BoundVO layout = findByPath( adHocSettings.getLayoutTarget() );
                            if( layout instanceof ReportTypeVO )
                            {
                                return ((ReportTypeVO)layout).getId();
                            }

                        }
                        return Integer.MIN_VALUE;
                    }
                    else
                    {
                        return qrid;
                    }
                case HISTORY:
                    int index = qrid - AHConstants.LayoutType.HISTORY.getOffset();
                    List<ISessionData.HistoryEntry> history = sessionData.getAllHistoryEntries();
                    if( index >= 0 && index < history.size() )
                    {
                        ISessionData.HistoryEntry entry = history.get( index );
                        return historyLayoutId( entry );
                    }
                    return Integer.MIN_VALUE;
                default:
                    //UPLOAD and DEFAULT
                    break;
            }
            return qrid;
        }

        /**
         * Determine whether a feature is available and enabled.
         * 
         * @param feature on of the current {@link LayoutSetting}
         * @return <code>true</code> if present and enabled.
         */
        public boolean isEnabled( LayoutSetting feature )
        {
            // userStore and uploadCSV depend on whether the store or handler is set, not on the
            // settings map.
            if( feature == LayoutSetting.userStore )
            {
                return userStore != null;
            }
            if( feature == LayoutSetting.uploadCSV )
            {
                return uploadHandler != null;
            }
            return LayoutCache.this.isEnabled( feature.getKey() );
        }
    }

    /**
     * Gracefully shut down the thread that scans for RFs.
     */
    public void shutDown()
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "AdHoc Cache shutdown" ); //$NON-NLS-1$
        }

        // Shuts down both worker threads; prefetchThread is cleared here only if that thread has
        // already ended.
        BaseUtils.a( finderThread );
        BaseUtils.a( prefetchThread );
        Thread localRef = prefetchThread;
        if( localRef != null && !localRef.isAlive() )
        {
            prefetchThread = null;
        }
    }
}
