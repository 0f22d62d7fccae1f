package com.inet.report;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigValues;
import com.inet.font.FontUtils;
import com.inet.font.cache.FontCache;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.TextStyle;
import com.inet.graphics.GraphicsBase;
import com.inet.lib.list.IntList;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.cache.store.CachedOutput;
import com.inet.report.chart.ChartConverter;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.coredata.CoreData;
import com.inet.report.database.fetch.FetchHelper;
import com.inet.report.formula.JavaFunctionProvider;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.layout.FontLayoutFactory;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.output.DocumentOutput;
import com.inet.report.output.DocumentOutputDelegate;
import com.inet.report.output.MemoryDocumentOutput;
import com.inet.report.renderer.BorderUtils;
import com.inet.report.renderer.ElementUtils;
import com.inet.report.renderer.FontHelper;
import com.inet.report.renderer.RenderUtils;
import com.inet.report.renderer.base.AreaRenderer;
import com.inet.report.renderer.base.CrossTabRenderer;
import com.inet.report.renderer.base.DataFieldCollector;
import com.inet.report.renderer.base.ElementRenderer;
import com.inet.report.renderer.base.EmbeddedDocumentRenderer;
import com.inet.report.renderer.base.FieldRenderer;
import com.inet.report.renderer.base.GroupRenderer;
import com.inet.report.renderer.base.ImageRenderer;
import com.inet.report.renderer.base.LineRange;
import com.inet.report.renderer.base.PageTransaction;
import com.inet.report.renderer.base.RenderJob;
import com.inet.report.renderer.base.RenderListener;
import com.inet.report.renderer.base.RenderListeners;
import com.inet.report.renderer.base.RenderPhase;
import com.inet.report.renderer.base.RenderQueue;
import com.inet.report.renderer.base.RenderRestartException;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.base.SectionListener;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.base.TextRenderer;
import com.inet.report.renderer.base.UnderlayPositions;
import com.inet.report.renderer.crosstab.CrossTabLayout;
import com.inet.report.rowsource.EmptyRowSource;
import com.inet.report.rowsource.FetchCancelledException;
import com.inet.report.rowsource.MemoryRowSource;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceFactory;
import com.inet.report.statistic.Accumulator;
import com.inet.report.translation.Translations;
import com.inet.report.translation.Translator;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.ImageLoader;
import com.inet.report.util.PromptUtils;
import com.inet.report.util.ReservedParameters;
import com.inet.shared.utils.MemoryStream;
import com.inet.thread.ThreadPool;
import com.inet.thread.job.manager.JobManager;

import java.awt.ComponentOrientation;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is abstract for reduce class loading at start time. This class is extended from the real engine.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractReportEngine<T extends AbstractReportEngine> extends GroupContainer
                              implements EngineContext, FontLayoutFactory, GraphicsProvider, Runnable {

    /**
     *  Empty byte array instead of 'null'. 
     */
    public static final byte[] EMPTY_BYTES = new byte[0];
    
    /**
     * Check if a group break must be searched when a page is finished.
     */
    private boolean checkBreaks = true;
    
    /**
     * true if the data of a subreport must not be fetched from a datasource
     */
    private boolean skipDataFetch = false;

    /**
     * the output driver
     */
    private DocumentOutput output;
    
    /**
     * status information of the rendering
     */
    private boolean finished;
    
    /**
     * true if a page break is pending before the next printed section
     */
    private transient boolean sectionBreakPending;

    /**
     * this flag will be set ones if the page is finished 
     */
    private transient boolean pageFinished;

    /**
     * true if the sections of the page header and repeated group headers must still be printed
     */
    private transient boolean lineFlushPending;
    
    /**
     * Each section add here, which has to be printed after the pending areas
     */
    private transient ArrayList<SectionRenderer> pendingSections;

    /**
     * Row position of the last finished section.
     */
    private int lastSectionRow;

    /**
     * Flag defines if the page numbering must be reset on the next page.
     */
    private boolean newPageRequested;

    /**
     * The Engine from the main report. Should be null if no subreport.
     */
    private final AbstractReportEngine parentEngine;

    /**
     * the height of the page footer
     */
    private int pageFooterHeight;
    
    /**
     * true if the page footer height depends on page dependent formulas
     */
    private boolean footerHeightVariable;
    
    /**
     * the charts which must be replaced after rendering
     */
    private transient ArrayList charts;

    /**
     * the saved value of newPageRequested at section start
     */
    private transient boolean savedNewPageRequested = false;

    /**
     * the horizontal step from one column to the next
     */
    private transient int columnStep;
    
    /**
     * the width of one column
     */
    private transient int columnWidth;
    
    /**
     * the x offset of the current column
     */
    private transient int columnOffset;
    
    /**
     * the y position where the current column row starts
     */
    private transient int columnStartY;
    
    /**
     * the maximum y position of the current column row
     */
    private transient int columnMaxY;
    
    /**
     * the available width of the page
     */
    private transient int availableWidth;

    /**
     * the saved column offset of the current subsection
     */
    private transient int savedColumnOffset;

    /**
     * the saved column start y of the current subsection
     */
    private transient int savedColumnStartY;

    /**
     * the saved max height of the current subsection
     */
    private transient int savedColumnMaxY;

    /**
     * the saved Y position of the current subsection
     */
    private transient int savedY;

    /**
     * the saved X position of the current subsection
     */
    private transient int savedX;

    /**
     * true if the rendering must be stopped
     */
    private transient boolean stopRequested;
    
    /**
     * true if the total page count is known
     */
    private transient boolean totalPagesKnown;

    /**
     * the total page count
     */
    private transient int totalPageCount;

    /**
     * the page references of the current rendering
     */
    private ArrayList<PageReferenceException> pageReferences;

    /**
     * the size of pageReferences at the start of the current section
     */
    private int pageReferenceMark = -1;

    /**
     * true if UsingTotalPage is called 
     */
    private boolean usingTotalPage;

    /**
     * counter of rendered sections, used to detect a restart
     */
    private transient int sectionCount;

    /**
     * the group tree node which is waiting to be started
     */
    private transient int pendingGroupTreeNode;

    /**
     * Flag set during the repeating of group headers
     */
    private transient boolean inGroupPass;

    /**
     * true if the last repeated group header must not be printed
     */
    private transient boolean skipLastGroupHeader;

    /**
     * true if the compatibility level is 8 or higher
     */
    private transient boolean compatibilityLevel8;

    /**
     * the transaction which is saved before each section
     */
    private transient PageTransaction sectionTransaction;

    /**
     * false if engine is running in drill down mode
     */
    private boolean normalMode = true;

    /**
     * the lines of all sections
     */
    private transient SectionLineTracker sectionLines;

    /**
     * the stream of the current page
     */
    final MemoryStream pageStream = new MemoryStream();

    /**
     * the stream for the element frames
     */
    MemoryStream elementStream = new MemoryStream();

    /**
     * the current y position
     */
    private transient int currentY;

    /**
     * the current x position
     */
    private transient int currentX;

    /**
     * for subreports it will store the X-Position in the main report
     */
    private int subreportX;

    /**
     * for subreports it will store the Y-Position in the main report
     */
    private int subreportY;

    /**
     * the width of the subreport element
     */
    int subreportWidth;

    /**
     * Current group tree
     */
    private transient GroupTree groupTree;

    /**
     * report or subreport instance number
     */
    int instanceNumber;

    /**
     * the group number were to drill down.
     */
    private transient int drillDownGroup;

    /** the number of deleted groups if we use a drill down */
    int removedGroupCount;

    /**
     * a string with the selection filter of the drill down
     */
    String selectionFilter = "";

    /**
     * the current position in the group tree
     */
    private transient int groupTreePosition;

    /**
     * the size of the group tree at the start of the current section
     */
    private transient int groupTreeMark;

    /**
     * true if all rows are rendered
     */
    private boolean afterLast;

    /**
     * statement for reportEngine subreports
     */
    transient Statement statement;

    /**
     * array with all group renderers
     */
    private transient GroupRenderer[] groupAreas;

    /**
     * page header band
     */
    private transient AreaRenderer pageHeaderBand;

    /**
     * page footer band
     */
    private transient AreaRenderer pageFooterBand;

    /**
     * report header band
     */
    private transient AreaRenderer reportHeaderBand;

    /**
     * report footer band
     */
    private transient AreaRenderer reportFooterBand;

    /**
     * detail band
     */
    private transient AreaRenderer detailBand;

    /**
     * Contains all sections in order they are printed.
     */
    private transient SectionRenderer[] allSections;

    /**
     * Contains the MinY for each area.
     */
    private transient UnderlayPositions underlayPositions;

    /**
     * the listeners for render events
     */
    private transient RenderListeners renderListeners;

    /** the watermark as a background Area */
    private AreaRenderer watermarkBand;

    /**
     * used to generate a random watermark color
     */
    private Random random = new Random();

    /**
     * true if multiple columns are used
     */
    transient boolean multiColumn;

    /**
     * the transactions of the group levels
     */
    private transient PageTransaction[] groupTransactions;

    /**
     * the transaction for an empty area
     */
    private transient PageTransaction emptyTransaction;

    /**
     * true if an empty area is needed
     */
    private transient boolean needsEmptyArea;

    /**
     * the count of printed rows
     */
    transient int printedRowCount;

    /**
     * Is set on fetching if there is no database.
     */
    private transient ReportException subreportError;
    
    /**
     * the current element
     */
    private transient Element currentElement = null;

    /**
     * the subreport element of this subreport engine
     */
    private transient Subreport subreport;

    /**
     * in case of subreports, this is the content of the old pages. 
     */
    private transient MemoryStream oldPages = null;
    
    /**
     * The prompt values used last time for detecting where we need a new pass to refetch the data
     */
    private Object[] promptValues;
    
    /**
     * the current section
     */
    transient Section currentSection;

    /**
     * the renderer of the current section
     */
    private transient SectionRenderer currentSectionRenderer;

    /**
     * the current group. is needed for layout the relative positions.
     */
    private transient Group currentGroup;

    /**
     * the maxErrors parameter from the configuration
     */
    private static int maxErrors;

    /**
     * true if hierarchical grouping is used
     */
    private boolean hierarchicalGrouping;
    
    /** this is the root level. for example 2 for the main report */
    private final int rootLevel;
    
    /**
     * the level at which the rendering restarts
     */
    private int restartLevel;
    /**
     * the resource bundle specific to this engine
     */
    private transient ResourceBundle bundle;
    /**
     * the locale for which the current resource bundle was loaded
     */
    private transient Locale bundleLocale;
    /**
     * true iff timezone is already read from export properties
     */
    private transient boolean timeZoneRead;
    /**
     * timezone to be used
     */
    private transient TimeZone timeZone;
    
    /** engine handling all data related tasks */
    private final DataEngine dataEngine = new DataEngine( this );
    
    /** the section listener list used to add data fields to sections */
    private ArrayList<SectionListener> listeners;

    /**
     * a formula that is evaluated when the rendering is finished.
     */
    private Trigger trigger;
        
    /**
     * this is the report orientation. we have normal left-to-right (LTR) and right-to-left (RTL)
     */
    private transient boolean rightToLeft;
    
    /**
     * stopAfterPage
     */
    private static final ConfigValue<Integer> stopAfterPage;

    /**
     * the render queue of this report
     */
    private final RenderQueue renderQueue = new RenderQueue();

    /**
     * the fetchHelper is only initialized for the main report
     */
    private transient FetchHelper fetchHelper;

    /**
     * The cacheKey of the document if it is cached.
     */
    private transient ReportCacheKey cacheKey;

    /**
     * useClientTimezone
     */
    private static final ConfigValue<Boolean> useClientTimezone;

    /**
     * The compatibility level
     */
    private static final ConfigValue<Integer> compatibilityLevel;

    static {
        new ConfigValues(new ConfigKey[]{ConfigKey.MAXIMUM_ERRORS, ConfigKey.TOLERATE_ERRORS}) {
            protected void changed() {
                if( (Boolean)get(ConfigKey.TOLERATE_ERRORS) ) {
                    maxErrors = Integer.MAX_VALUE;
                } else {
                    maxErrors = (Integer)get(ConfigKey.MAXIMUM_ERRORS);
                }
            }            
        };

        stopAfterPage = new ConfigValue<Integer>( ConfigKey.STOP_AFTER_PAGE );
        useClientTimezone = new ConfigValue<Boolean>(ConfigKey.USE_CLIENT_TIMEZONE) {
            @Override
            protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
                super.setValue(strValue);
                ReservedParameters.setReservedKey( "timezone", (Boolean)get() );
            }
        };
        compatibilityLevel = new ConfigValue<Integer>(ConfigKey.COMPATIBILITY_LEVEL);
    }

    /**
     * The standard constructor.
     */
    protected AbstractReportEngine() {
        this( ( JavaFunctionProvider ) null );
    }

    /**
     * Construct an engine for given java functions.
     *
     * @param provider some java functions for formula fields
     */
    protected AbstractReportEngine( JavaFunctionProvider provider ) {
        super( null, provider );
        rootLevel = 2;
        parentEngine = null;
        charts = new ArrayList<>();
    }

    /**
     * Constructor of subreport engine.
     *
     * @param parent The parent engine
     */
    protected AbstractReportEngine( T parent ) {
        super( parent, parent.functionProvider );
        rootLevel = 1;
        parentEngine = parent;
        setEngine( new Engine( this ) );
        charts = new ArrayList<>();
    }
    
    /**
     * Starts a thread for the given {@link Runnable}. If this is the root engine and the thread is not already
     * in a pool the job is submitted to the JobManager.
     * @param run  the {@link Runnable} to start
     */
    public final void submit( Runnable run ) {
        if( isRootEngine() && !ThreadPool.DEFAULT.isPoolThread() ) {
            JobManager.instance().submitJob( new RenderJob( run, this ) );
        } else {
            ThreadPool.DEFAULT.startSubThread( run, new RenderSession( this ) );
        }
    }
    
    /**
     * This terminates all running threads.
     */
    public static void shutdown() {
        ThreadPool.DEFAULT.shutdown();
    }

    /**
     * @return true if the group headers are repeated currently
     */
    public boolean isInGroupPass() {
        return inGroupPass;
    }

    /**
     * Creates a Transaction that is restoreable.
     *
     * @return an new created Transaction.
     */
    protected abstract PageTransaction createPageTransaction();

    /**
     * @param element the element
     * @param reference the page reference
     * @return element formula value or null if no formula for element is found.
     * @throws ReportException on exception
     */
    protected Object evaluateElementFormula( Element element, PageReferenceException reference ) throws ReportException {
        return null;
    }

    /**
     * saves the current state of the page.
     *
     * @param transaction the Transaction to save
     */
    final void saveTransaction( PageTransaction transaction ) {
        transaction.active = true;
        transaction.page = pageNumber;
        transaction.treePosition = groupTreePosition;
        transaction.treeSize = groupTree.getNodeCount();
        transaction.sectionCount = sectionCount;
        transaction.groupCounter = dataEngine.getGroupCounter();
        transaction.rowPosition = dataEngine.getRowPosition();
        transaction.newPageRequested = newPageRequested;
        transaction.atPageTop = currentY == bodyTop;
        transaction.currentY = currentY;
        sectionLines.save( transaction );
        getFormulaContext().saveState( transaction.formulaState );
        writeTransaction( transaction );
    }
    
    /**
     * Allows to save driver specific data in the transaction.
     * 
     * @param transaction  the transaction to save
     */
    protected abstract void writeTransaction( PageTransaction transaction );

    /**
     * This restores the current page for the given Transaction
     *
     * @param transaction the Transaction to restore
     * @throws ReportException if we can not restore all data
     */
    private final void restoreTransaction( PageTransaction transaction ) throws ReportException {
        if( transaction.page != pageNumber ) {
            throw new RuntimeException( "Transactions cannot be restored after page has been finished." );
        }
        if( !canRestore() ) {
            BaseUtils.info( "Restore not allowed... Continue..." );
            return;
        }
        currentSection.resetRendering( this, currentSectionRenderer );
        sectionCount = transaction.sectionCount;
        dataEngine.setGroupCounter( transaction.groupCounter );

        if( hasGroupTree() ) {
            groupTreePosition = transaction.treePosition;
            if( groupTree.getNodeCount() > transaction.treeSize ) {
                groupTree.truncate( transaction.treeSize );
            }
        }
        dataEngine.setRowPosition( transaction.rowPosition );
        newPageRequested = transaction.newPageRequested;
        currentY = transaction.currentY;
        sectionLines.restore( transaction );

        getFormulaContext().restoreState( transaction.formulaState );

        applyTransaction( transaction );
        
        if( transaction.level >= rootLevel ) {
            restartLevel = transaction.level;
        }
    }

    /**
     * @return true if a restore() is allowed
     */
    protected abstract boolean canRestore();

    /**
     * Restores the driver specific data of the transaction.
     *
     * @param transaction the Transaction to restore
     */
    protected abstract void applyTransaction( PageTransaction transaction );

    /**
     * Mark Transaction as unused.
     * 
     * @param transaction the Transaction 
     */
    final void clearTransactionFlag( PageTransaction transaction ) {
        transaction.active = false;
    }

    /**
     * @return a new engine instance. this is the Object for a subreport.
     */
    @Nonnull
    protected abstract AbstractReportEngine createChildEngine();

    /**
     * @return true if row positions of groups are persisted
     */
    public boolean hasGroupTree() {
        return getDataEngine().hasGroupTree();
    }

    public int getDrillGroup() {
        return drillDownGroup;
    }

    /**
     * Reduces the groups and the selection formula for a drill down.
     * @param parameter the drill down parameters
     */
    void applyDrillDown( Properties parameter ) {
        BaseUtils.info( "Execute DrillDown: " + parameter );
        instanceNumber = Integer.valueOf( parameter.getProperty( "instance" ) );
        drillDownGroup = Integer.valueOf( parameter.getProperty( "group" ) );
        if( isRootEngine() ) {
            drillDownGroup--;
        }
        if( getReportProperties().isIgnoreFiltering() ) {
            dataEngine.setIgnoreFiltering( true );
        }
        if( getSelectionFormula() == null || dataEngine.needsSelectionFormula() ) {
            setSelectionFormula( new FormulaField( this ) );
            getSelectionFormula().formulaType = 1;
        }
        getSelectionFormula().name = "Record_Selection";
        try {
            String inputSF = parameter.getProperty( "sf" );
            if( inputSF != null ) {
                String sfWithDrillDown = " ( " + ReportKeyFactory.decode( inputSF ) + " ) ";
                selectionFilter = " AND " + sfWithDrillDown;
                if( getSelectionFormula().getFormula() != null && getSelectionFormula().getFormula().trim().length() != 0
                    && !getReportProperties().isIgnoreFiltering() ) {
                    StringBuilder sf = new StringBuilder();
                    sf.append( '(' );
                    sf.append( getSelectionFormula().getFormula() );
                    sf.append( "\n ) AND " );
                    sf.append( sfWithDrillDown );
                    getEngine().setSF( sf.toString() );
                } else {
                    getEngine().setSF( sfWithDrillDown );
                }
            }
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }

        Group[] groups = getGroups();
        int groupNum = Integer.parseInt( parameter.getProperty( "group" ) );
        if( groupNum >= 0 && groupNum < groups.length ) {
            int numGroupOpt = hasPageHeaderFooter() ? 2 : 1; // The index of the first valid group
            removedGroupCount = groupNum - numGroupOpt;
            int numDrillDownGroups = groups.length - groupNum + numGroupOpt;
            for( int i = 0; i < groups.length; i++ ) {
                groups[i].resetReferences();
            }
            Group[] newArray = new Group[numDrillDownGroups];
            int index = 0;
            newArray[index++] = groups[0];
            if( hasPageHeaderFooter() ) {
                newArray[index++] = groups[1];
            }
            for( int i = groupNum; i < groups.length; i++ ) {
                newArray[index++] = groups[i];
            }
            setGroups( newArray );
            for( int i = 0; i < newArray.length; i++ ) {
                newArray[i].setReferences();
            }
            return;
        }
        throw new IllegalArgumentException( "Drilldown parameter 'group' is out of range: " + groupNum );
    }

    /**
     * Checks if a field is used by a group after the given group.
     *
     * @param groupNumber Number of the group to test
     * @return true if no other field in report is using this group
     */
    public boolean hasNoFieldsAfterGroup( int groupNumber ) {
        boolean noFields = true;
        for( int i = groupNumber + 1; getGroups() != null && i < getGroups().length; i++ ) {
            if( getGroups()[i].getField() != null ) {
                noFields = false;
            }
        }
        if( noFields && localVariables.length != 0 ) {
            noFields = false;
        }
        return noFields;
    }

    /**
     * @return true if all rows are rendered
     */
    public boolean isAfterLast() {
        return afterLast;
    }

    /**
     * The bundle will be created for each instance of AbstractReportEngine if it is needed
     * 
     * @return Bundle with Chart resources
     */
    ResourceBundle getChartBundle() {
        if( bundle == null || locale != bundleLocale ) {
            try {
                bundle = ResourceBundle.getBundle( "com.inet.report.chart.LanguageResources", locale );
                bundleLocale = locale;
            } catch( MissingResourceException mre ) {
                throw new MissingResourceException( "Chart localization resources is missing.", mre.getClassName(), null );
            }
        }
        return bundle;
    }

    /**
     * Returns the values for formula fields with cached values.
     * @param field the Field
     * @param alttext the field passed to the evaluation
     * @return the value
     * @throws ReportException if a problem occurs
     */
    Object evaluateFieldValue( FormulaField field, Field alttext ) throws ReportException {
        int cacheMode = field.getEvaluationTime( true );
        if( cacheMode == 0 && field.getCachedValue() != field ) {
            return field.getCachedValue();
        }
        if( cacheMode == 1 && field.getCachedValues() != null ) {
            Object[] values = field.getCachedValues();
            int row = getDataEngine().getRowPosition() - 1;
            if( row >= 0 && row < values.length ) {
                return values[row];
            }
            return null;
        }
        return field.evaluate( alttext, null );
    }

    /**
     * @return String like 'Page x of y'
     */
    public String getPageOfText() {
        if( !isTotalPagesKnown() ) {
            throw new PageReferenceException( this );
        }
        NumberFormat numberFormat = NumberFormat.getNumberInstance( locale );
        FormatFactory.setZeroDigit( numberFormat, locale, getNumeralLanguage() );
        return Msg.getMsg( locale, "PageOf", numberFormat.format( pageNumber - pageNumberBase ), numberFormat.format( getTotalPageCount() ) );
    }

    /**
     * @param key a name of a Field with Prefix
     * @return the type of the Field, regards only the Prefix
     */
    public static int getFieldTypeForPrefix( String key ) {
        if( key != null && key.length() != 0 ) {
            switch( key.charAt( 0 ) ) {
                case '#':
                    return 11;
                case '%':
                    return 17;
                case '?':
                    return 16;
                case '@':
                    return 13;
                default: // database field or without a prefix
                    return 14;
            }
        }
        return -1;
    }

    /**
     * @param exc this boolean says, that an error is thrown if the field is not found
     * @param key the name of a Field with Prefix
     * @return the Field
     * @throws ReportException if a problem occurs
     */
    public Field findField( boolean exc, String key ) throws ReportException {
        if( key != null && key.length() != 0 ) {
            int type = getFieldTypeForPrefix( key );
            String name = type == 14 ? key : key.substring( 1 );
            Field field = findFieldByType( false, type, name );
            if( field == null && exc ) {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.FieldNotFound, name, Field.getTypeName( type ) );
            }
            return field;
        }
        return null;
    }

    /**
     * @param exc throw an exception if the field is not found
     * @param type the field type
     * @param name the name of the field
     * @return the Field of the type and name
     * @throws ReportException if field is not found and exc is true
     */
    Field findFieldByType( boolean exc, int type, String name ) throws ReportException {
        if( name != null && name.length() != 0 ) {
            Field[] fields = null;
            switch( type ) {
                case 11:
                    if( name.startsWith( "#" ) ) {
                        name = name.substring( 1 );
                    }
                    fields = summaryFields;
                    break;
                case 13:
                    if( name.startsWith( "@" ) ) {
                        name = name.substring( 1 );
                    }
                    fields = formulaFields;
                    break;
                case 14: {
                    DatabaseField dbfield = getDatabaseFields().findField( name );
                    if( dbfield != null && dbfield.aliasIndex != 0 ) {
                        return getDatabaseFields().getField( dbfield.aliasIndex - 1 );
                    }
                    return dbfield;
                }
                case 16:
                    if( name.startsWith( "?" ) ) {
                        name = name.substring( 1 );
                    }
                    fields = getPrompts();
                    break;
                case 17:
                    if( name.startsWith( "%" ) ) {
                        name = name.substring( 1 );
                    }
                    fields = sqlExpressionFields;
                    break;
                default:
                    break;
            }
            if( fields != null ) {
                for( int i = 0; i < fields.length; i++ ) {
                    Field field = fields[i];
                    if( name.equalsIgnoreCase( field.name ) ) {
                        return field;
                    }
                }
                if( exc ) {
                    Object[] params = { name, Field.getTypeName( type ) };
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.FieldNotFound, params );
                }
            }
            return null;
        }
        return null;
    }

    /** find index of the requested {@link Field} in its list
     * @param exc throw an exception if the field is not found
     * @param field the field
     * @return the index number of the field
     * @throws ReportException if field is not found and exc is true
     */
    int indexOfField( boolean exc, Field field ) throws ReportException {
        if( field == null ) {
            throw new NullPointerException();
        }
        if( field == getSelectionFormula() ) {
            return -1;
        }
        if( field == getGroupSelectionFormula() ) {
            return -2;
        }
        Field[] fields = null;
        switch( field.type ) {
            case 11:
                fields = summaryFields;
                break;
            case 12:
                fields = specialFields;
                break;
            case 13:
                fields = formulaFields;
                break;
            case 14:
                return getDatabaseFields().indexOf( (DatabaseField)field );
            case 15:
                fields = localVariables;
                break;
            case 16:
                fields = getPrompts();
                break;
            case 17:
                fields = sqlExpressionFields;
                break;
            default:
                break;
        }
        if( fields != null ) {
            for( int i = 0; i < fields.length; i++ ) {
                if( field == fields[i] ) {
                    return i;
                }
            }
        }
        if( exc ) {
            Object[] params = { field.name, Field.getTypeName( field.type ) };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.FieldNotFound, params );
        }
        return -1;
    }

    /**
     * Searches a summary field.
     * @param exc throw an exception if a field is not found
     * @param operation the summary operation
     * @param fieldName the name of the summarized field
     * @param secondFieldName the name of the second field
     * @param groupName the name of the group field
     * @param sectionWillBePrinted the group option
     * @param index the summary index
     * @return the SummaryField or null
     * @throws ReportException if a problem occurs
     */
    public Field findSummaryField( boolean exc, int operation, String fieldName, String secondFieldName,
                String groupName, int sectionWillBePrinted, int index ) throws ReportException {
        int type = getFieldTypeForPrefix( fieldName );
        if( type != 14 ) {
            fieldName = fieldName.substring( 1 );
        }
        Field keyField = findFieldByType( exc, type, fieldName );
        if( type == 16 && keyField != null && !((PromptField)keyField).multipleValues ) {
            // is prompt, but is not a multi-value prompt => return only the field
            return findFieldByType( exc, type, fieldName );
        }
        int type2 = 0;
        if( secondFieldName != null ) {
            type2 = getFieldTypeForPrefix( secondFieldName );
            if( type2 != 14 ) {
                secondFieldName = secondFieldName.substring( 1 );
            }
            Field keyField2 = findFieldByType( exc, type2, secondFieldName );
            if( type2 == 16 && keyField2 != null && !((PromptField)keyField2).multipleValues ) {
                return findFieldByType( exc, type2, secondFieldName );
            }
        }
        int groupType = 0;
        if( groupName != null ) {
            groupType = getFieldTypeForPrefix( groupName );
            if( groupType != 14 ) {
                groupName = groupName.substring( 1 );
            }
        }
        for( int j = 0; summaryFields != null && j < summaryFields.length; j++ ) {
            SummaryField current = summaryFields[j];
            if( operation == current.summaryOperation && current.getSummaryNth() == index ) {
                Field field1 = current.getField();
                Field field2 = current.getField2nd();
                if( field1 != null && fieldName.equalsIgnoreCase( field1.name ) && field1.type == type
                    && (field2 == null || secondFieldName == null || secondFieldName.equalsIgnoreCase( field2.name ) && field2.type == type2) ) {
                    Group group = current.getGroup();
                    if( group == null ) {
                        if( groupName == null ) {
                            return current;
                        }
                    } else {
                        Field groupField = group.getField();
                        if( groupName == null && groupField == null ) {
                            return current;
                        }
                        if( groupName != null && groupField != null && group.getSectionWillBePrinted() == sectionWillBePrinted
                            && groupName.equalsIgnoreCase( groupField.name ) && groupField.type == groupType ) {
                            return current;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Main Entry-Point.
     * @throws ReportException on Error
     */
    public final void startEngine() throws ReportException {
        try {
            BaseUtils.info( "engineThreadPool.start(this)" );
            submit( this );
        } catch( Throwable e ) {
            Engine engine = getEngine();
            DocumentOutput o = engine.documentOutput;
            if( o != null ) {
                o.stop( StringFunctions.getUserFriendlyErrorMessage( e ) );
            }
            engine.documentOutput = null;
            setFinished( true );
            engine.releaseResources();
            synchronized( engine ) {
                engine.notify();
            }
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Starts all group tree nodes up to the given node.
     * 
     * @param lastTreeNumber start all tree nodes until lastTreeNumber
     */
    final void ensureGroupTreeUpTo( int lastTreeNumber ) {
        for( int i = groupTree.getNodeCount(); i <= lastTreeNumber; i++ ) {
            groupTree.startNode( i, pageNumber, currentY + getReportProperties().getMarginTop(), bodyBottom + getReportProperties().getMarginTop() );
            onAreaStart( groupTree.getNode( i ) );
        }
    }

    /**
     * This callback is called after a node in the group tree was started.
     * 
     * @param node the started node of the group tree
     */
    protected void onAreaStart( GroupTreeNode node ) {
    }

    /**
     * This callback is called after a node from the group tree is finished
     */
    protected void onGroupTreeNode() {
    }

    /**
     * Do all data fetching that is required to prepare the report.
     * Fetched data remains in the dataEngine.
     * 
     * @throws ReportException on reportexception
     */
    private void fetchData() throws ReportException {
        if( isOnDemand() ) {
            BaseUtils.info( "Fetch data for ondemand report " + getSummaryInfo().getReportTitle() );
        } else {
            BaseUtils.info( "Fetch data for mainreport " + getEngine().getReportFile() );
        }
        DataEngine dataEngine = getDataEngine();
        try {
            dataEngine.prepareFetch();
            dataEngine.setFetchFinished( false );
            DatabaseTables dbt = getDatabaseTables();
            Datasource dataSource = dbt.getDatasource( 0 );
            if( ((Integer)compatibilityLevel.get()).intValue() >= 9 ) {
                dataEngine.prepareSorting();
                dataEngine.prepareGrouping();
            }
            if( dataEngine.getSourceRows() != null && dataEngine.getPromptFields() != null ) {
                // use the data and promptfield lists
                dataSource.setDatabase( new Database() );
                dataEngine.setSecondPass( false );
                dataEngine.applyRecordSelection();
                if( dataEngine.needsSecondPass() ) {
                    dataEngine.setSecondPass( true );
                    dataEngine.applyRecordSelection();
                }
                dataEngine.applyGroupSelection( getGroupSelectionFormula() );
                dataEngine.finishFetch();
                if( CoreData.isEnabled() ) {
                    DatabaseCore.prepareCoreData( this );
                }
            } else if( hasUsedFields() && dataSource.getDataSourceConfigurationName() != null
                       && dataSource.getDataSourceConfigurationName().length() != 0 && dbt.getTableCount() != 0 ) {
                // fetch the data according to the datasource name.
                dataSource.getConnection();
                dbt.prepareTable( 0 );
                dataEngine.fetch( dbt, dataSource );
                dataEngine.setSecondPass( false );
                dataEngine.applyRecordSelection();
                if( dataEngine.needsSecondPass() ) {
                    dataEngine.setSecondPass( true );
                    dataEngine.applyRecordSelection();
                }
                dataEngine.applyGroupSelection( getGroupSelectionFormula() );
                dataEngine.finishFetch();
                dataSource.getDataFactory();
            } else {
                BaseUtils.info( "No datasource name or no database request required" );
                dataEngine.setIgnoreFiltering( true );
                EmptyRowSource list = new EmptyRowSource();
                dataEngine.setSourceRows( list );
                dataEngine.setRowSource( list );
                dataSource.setDatabase( new Database() );
                if( hasUsedFields() ) {
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.stopRendering_noDataSet );
                }
                dataEngine.setSecondPass( true );
            }

            if( subreportEngines != null ) {
                for( int i = 0; i < subreportEngines.size(); i++ ) {
                    AbstractReportEngine subreport = subreportEngines.get( i );
                    BaseUtils.info( "Fetch data for subreport" + subreport.reportIndex + " " + subreport.getSummaryInfo().getReportTitle() );
                    DataEngine subEng = subreport.getDataEngine();
                    subreport.setMethodProvider( getMethodProvider() );
                    // inherit the infos
                    subreport.getSummaryInfo().setLastSaved( getSummaryInfo().getLastSaved() );
                    DatabaseTables dbts = subreport.getDatabaseTables();
                    Datasource dataSource1 = dbts.getDatasource( 0 );
                    if( subEng.getSourceRows() != null && subEng.getPromptFields() != null ) {
                        // use the data and promptfield lists
                        subreport.skipDataFetch = true;
                        dataSource1.setDatabase( new Database() );
                    } else if( dbts.getDatasourceCount() != 0 && dataSource1.getDataSourceConfigurationName().length() != 0 ) {
                        try {
                            dbts.fetchSubreportData();
                        } catch( ReportException rex ) {
                            subreport.subreportError = rex;
                        }
                    } else {
                        BaseUtils.info( "No datasource name for sub-report." );
                        subreport.skipDataFetch = true;
                        EmptyRowSource list = new EmptyRowSource();
                        subEng.setSourceRows( list );
                        subEng.setRowSource( list );
                        dataSource1.setDatabase( new Database() );
                    }
                }
            }

            if( !(dataEngine.getRowSource() instanceof MemoryRowSource) ) {
                // the data has been retrieved, so we close the resultset.
                Database.close( dbt );
            }
        } catch( FetchCancelledException e ) {
            BaseUtils.error( "Data fetching procedure was broken because the engine was stopped." );
            return;
        } catch( OutOfMemoryError e ) {
            throw ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError( "prepareAndFetchData():" + reportIndex, e );
        } finally {
            dataEngine.setFetchFinished( true );
        }
    }

    /**
     * Main Entry. It's started in an extra Thread.
     */
    @Override
    public synchronized void run() {
        Engine engine = getEngine();
        try {
            if( isRootEngine() && BaseUtils.isWarning() ) {
                long start = renderQueue.getQueueStartTime();
                long diff = (System.nanoTime() - start) / 1000000L;
                if( start != 0L && diff > 5000L ) {
                    BaseUtils.warning( "Report has been in queue for " + diff / 1000L + " seconds. Currently "
                                       + ThreadPool.DEFAULT.getMainQueueSize() + " reports are in the queue." );
                }
            }
            int max = (Integer)stopAfterPage.get();
            if( max < 0 ) {
                max = 0;
            }
            // maxPages -1 means unlimited and ignores the configured stop page; 0 takes the
            // configured limit; a positive value is capped by the configured limit unless that
            // limit is 0. Example: maxPages 50 with stopAfterPage 20 stops after page 20.
            switch( maxPages ) {
                case -1:
                    break;
                case 0:
                    engine.stopAfterPage( max );
                    break;
                default:
                    if( max != 0 ) {
                        engine.stopAfterPage( Math.min( maxPages, max ) );
                    }
                    break;
            }

            // Must run before anything can call addPageData, which appends to pageHeights for
            // subreports.
            pageHeights = new IntList(); // important: must be first

            if( engine.documentOutput != null ) {
                output = engine.documentOutput;
                if( output instanceof CachedOutput ) {
                    cacheKey = ((CachedOutput)output).getKey();
                }
            } else {
                engine.documentOutput = output = new MemoryDocumentOutput();
            }

            // The root engine wraps the output so every added page wakes threads waiting on the
            // engine monitor; subreports skip this and only clear their output, because the parent
            // drives them page by page.
            if( isRootEngine() ) {
                output = new DocumentOutputDelegate( output ) {
                    @Override
                    public void addPage( byte[] page ) throws IllegalStateException {
                        synchronized( AbstractReportEngine.this.getEngine() ) {
                            super.addPage( page );
                            AbstractReportEngine.this.getEngine().notify();
                        }
                    }
                };
                applyTranslations();
                onDataReady();
                initSections();
                engine.renderedPageCount = 0;
                fetchData();
            } else {
                engine.renderError = null;
                output.clear();
            }

            // The group tree position starts after the report header node when one exists.
            groupTreePosition = dataEngine.hasReportHeaderNode() ? 1 : 0;
            pendingGroupTreeNode = -1;
            pageNumber = 0;
            dataEngine.setGroupCounter( 1 );
            stopRequested = false;
            multiColumn = getReportProperties().columnWidth > 0 && getReportProperties().multipleColumns;
            dataEngine.setRowPosition( 0 );
            // The row source is advanced once before rendering so the first row is current; the
            // main loop's do/while then relies on next() for every later row.
            dataEngine.getRowSource().next();

            prepareRendering();
            computeColumnLayout();

            // init optimizer
            groupTransactions = new PageTransaction[getGroups().length];
            // Only levels from rootLevel upward get transactions; the lower slots stay null, and
            // findNextBreakGroup starts at 1 or 2 so it never reads them.
            for( int i = rootLevel; i < groupTransactions.length; i++ ) {
                groupTransactions[i] = createPageTransaction();
                groupTransactions[i].level = i;
                groupTransactions[i].treePosition = groupTreePosition;
            }
            restartLevel = rootLevel;
            emptyTransaction = createPageTransaction();

            // Areas are found by scanning indexes until areaCount non-null areas have been
            // suppressed, so gaps in the index range are skipped.
            if( getReportProperties().isSuppressIfNoRows() && dataEngine.getRowCount() == 0 ) {
                // the report must be suppressed, because no rows fetched
                int areaCount = engine.getAreaCount();
                int idx = 0;
                while( areaCount > 0 ) {
                    Area area = engine.getArea( idx );
                    if( area != null ) {
                        area.setSuppress( true );
                        areaCount--;
                    }
                    idx++;
                }
            }

            BaseUtils.debugMemory( "beforeRendering" );
            renderPage();
            runMainLoop();
            BaseUtils.debugMemory( "afterRendering" );

            dataEngine.getRowSource().releaseData();

            renderArea( reportFooterBand );

            // Pending page header and repeated group headers must still be written before the
            // final page is closed, otherwise a short last page would lack them.
            if( lineFlushPending ) {
                flushPendingArea();
            }
            if( !pageFinished ) {
                // A trailing page that holds nothing (still at the body top and in the first
                // column) is dropped by decrementing the page number, and all group tree nodes are
                // re-ended on the previous page; page 1 is always kept even when empty.
                if( pageNumber != 1 && currentY <= bodyTop && currentX <= 0 ) {
                    // the last page is empty
                    pageNumber--;
                    for( int i = 0; i < groupTree.getLength(); i++ ) {
                        groupTree.getNode( i ).setEndPage( pageNumber );
                    }
                } else {
                    needsEmptyArea = false;
                    finishColumnOrPage( false, false, false, false );
                }
            }
            runTriggerFormula();
        } catch( PageLimitException limitErr ) { // we have reach the maximum number of pages.
            if( dataEngine.getRowSource() != null ) {
                dataEngine.getRowSource().close();
            }
            output.setPageLimitExceeded();
        } catch( Throwable thr ) {
            // Only the first error is kept; a failure while recording it is swallowed so the
            // finally block still releases waiting threads.
            try {
                if( engine.renderError == null ) {
                    engine.renderError = thr;
                }
                BaseUtils.printStackTrace( thr );
                engine.setErrorMsg( StringFunctions.getUserFriendlyErrorMessage( thr ) );
            } catch( Throwable thr2 ) {
                // ignore
            }
        } finally {
            setFinished( true );
            if( isRootEngine() ) {
                engine.renderedPageCount = pageNumber;
                Accumulator.incPageCount( pageNumber );
                if( subreportEngines != null ) {
                    for( int i = 0; i < subreportEngines.size(); i++ ) {
                        AbstractReportEngine sub = subreportEngines.get( i );
                        if( !sub.isFinished() && sub.output != null ) {
                            sub.stopRendering();
                        }
                    }
                }
                // With an error the output gets the serialized exception and subreports are not
                // closed; without one, closeSubreports runs and its failure becomes the render
                // error.
                if( engine.renderError != null ) {
                    // on exception, write output and stop
                    ReportException reportException = ReportExceptionFactory.createReportExceptionWithCause( engine.renderError );
                    output.setErrorData( IOFunctions.serialize( reportException ) );
                } else {
                    try {
                        closeSubreports();
                    } catch( Exception e ) {
                        BaseUtils.printStackTrace( e );
                        if( engine.renderError == null ) {
                            engine.renderError = e;
                        }
                    }
                    BaseUtils.info( "engine isFinish" );
                    storeErrorData( true );
                }
                // Threads waiting for pages are woken on pageLock and on the engine itself, and
                // resources are released under the engine lock.
                synchronized( engine.pageLock ) {
                    engine.pageLock.notify();
                }
                renderQueue.setFinished( true );
                synchronized( engine ) {
                    engine.releaseResources();
                    engine.notifyAll();
                }
            } else { // its a subreport
                // A finished subreport bumps the parent's sectionCount and notifies the parent
                // waiting in renderSubreport.
                renderQueue.setFinished( false );
                synchronized( this ) {
                    ((AbstractReportEngine)getParent2()).sectionCount++;
                    notify();
                }
            }
        }
    }

    /** Run the trigger formula
     */
    private void runTriggerFormula() {
        if( trigger != null ) {
            FormulaField formula = trigger.getFormula();
            Object result;
            if( formula != null ) {
                try {
                    result = formula.evaluate( (Field)null, (Object)null );
                } catch( ReportException e ) {
                    result = null;
                    BaseUtils.error( e );
                }
            } else {
                result = null;
            }
            trigger.fire( result );
        }
    }

    /**
     * @param trigger to be set
     */
    void setTrigger( Trigger trigger ) {
        this.trigger = trigger;
    }

    /**
     * Store the error information in the driver.
     *
     * @param lastData true if this is the end of the rendering
     */
    protected void storeErrorData( boolean lastData ) {
        if( output == null ) {
            return;
        }
        Engine engine = getEngine();
        synchronized( engine ) {
            if( engine.renderError != null ) {
                ReportException reportException = ReportExceptionFactory.createReportExceptionWithCause( engine.renderError );
                output.setErrorData( IOFunctions.serialize( reportException ) );
            } else if( lastData && output.getGroupTree() == null ) {
                byte[] bs = EMPTY_BYTES;
                output.setGroupTree( bs );
            }
        }
    }

    /**
     * Printing all rows.
     *
     * @throws ReportException if there are printing or data problems
     * @throws Exception if other problems occurs
     */
    private void runMainLoop() throws ReportException, Exception {
        try {
            // Initialize the group tree
            if( hasGroupTree() && !getEngine().isDrillDownEngine() ) {
                groupTree.startNode( 0, pageNumber, currentY, bodyBottom + getReportProperties().getMarginTop() );
            }
            for( int i = 0; i < getGroupCount(); i++ ) {
                if( getGroup( i ).getHierarchicalGrouping() ) {
                    hierarchicalGrouping = true;
                    break;
                }
            }

            // for hierarchical groups calculate the indents of the inner groups
            if( hierarchicalGrouping ) {
                int count = getGroupCount();
                Group[] gs = new Group[count];
                for( int i = 0; i < count; i++ ) {
                    gs[i] = getGroup( i );
                }
                // Indents are accumulated per row from outer to inner groups; an inner group with
                // no own indents gets an array once an outer indent is non-zero. Example: outer
                // 200, inner 100 gives inner indent 300.
                for( int f = 0; f < dataEngine.getRowCount(); f++ ) {
                    int add = 0;
                    for( int i = 0; i < count; i++ ) {
                        Group g = gs[i];
                        if( g.hierarchyIndents != null ) {
                            add += g.hierarchyIndents[f];
                            g.hierarchyIndents[f] = add;
                        } else if( add > 0 ) {
                            g.hierarchyIndents = new int[dataEngine.getRowCount()];
                            g.hierarchyIndents[f] = add;
                        }
                    }
                }
            }

            int rowCount = dataEngine.getRowCount();
            dataEngine.setGroupCounter( 0 );
            do {
                // The group level array is indexed by zero-based row, while the row position is
                // one-based, hence the -1; rows beyond the level array count as level 1 (outermost
                // group starts).
                int dataRowPos = dataEngine.getRowPosition();
                // find the level of the group that starts with this row
                int level = dataRowPos - 1 < dataEngine.getRowSource().getGroupLevelCount()
                                ? (int)dataEngine.getRowSource().getGroupLevel( dataEngine.getRowPosition() - 1 ) : 1;
                boolean done = false;
                while( !done ) {
                    try {
                        if( level > 0 ) {
                            dataEngine.setGroupCounter( dataEngine.getGroupCounter() + 1 );
                            // Level is relative to rootLevel: level 1 starts at rootLevel, so all
                            // groups from that depth inward print their headers.
                            renderGroupHeaders( rootLevel + level - 1 );
                        }
                        renderDetail();
                        // The level of the next row decides how many footers close here: next row
                        // level n closes every group from rootLevel + n - 1 inward.
                        byte next = dataEngine.getRowPosition() < dataEngine.getRowSource().getGroupLevelCount()
                                        ? dataEngine.getRowSource().getGroupLevel( dataEngine.getRowPosition() ) : (byte)1;
                        if( next > 0 ) {
                            renderGroupFooters( rootLevel + next - 1 );
                        }
                        done = true;
                    } catch( RenderRestartException retryException ) {
                        // restart at the level of the restored group
                        level = restartLevel - rootLevel + 1;
                    }
                    // Progress is row / (rowCount + 1) so it stays below 1 until rendering is
                    // done.
                    renderQueue.setProgress( RenderPhase.RENDERING, (float)dataRowPos / (rowCount + 1) );
                }
            } while( dataEngine.getRowSource().next() );

            afterLast = true;

            if( hasGroupTree() && !getEngine().isDrillDownEngine() ) {
                groupTree.endNode( 0, pageNumber, getReportProperties().getPaperHeight() );
                return;
            }
            // If no group tree node was ever used, node 0 is started and ended at zero so the tree
            // is never empty.
            if( groupTree.getLength() == 1 && groupTree.isUnused( 0 ) ) {
                groupTree.startNode( 0, 0, 0, 0 );
                groupTree.endNode( 0, 0, 0 );
            }
        } catch( OutOfMemoryError e ) {
            throw ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError( "mainLoop:" + reportIndex, e );
        }
    }

    /**
     * Find out the number of rows before the current row.
     *
     * @param level level
     * @return number of rows before the current row, up to the group with the passed in level.
     */
    private final int countRowsBefore( int level ) {
        int cnt = 0;
        level++;
        // Without group levels every row counts as one row before the current one.
        if( dataEngine.getRowSource().getGroupLevelCount() == 0 ) {
            return 1;
        }
        // Counts rows backwards until a row that starts a group at this level or an outer one;
        // level is incremented first because stored levels are one-based.
        for( int rowPos = dataEngine.getRowPosition() - 1; rowPos >= 0; rowPos-- ) {
            byte y = dataEngine.getRowSource().getGroupLevel( rowPos );
            if( y != 0 && y <= level ) {
                break;
            }
            cnt++;
        }
        return cnt;
    }

    /**
     * @param grp the group
     * @param level the level of the group
     * @return true if we need a group break
     */
    private final boolean isGroupBreak( Group grp, int level ) {
        // keepTogetherRows 0 means no restriction, a negative value always forces the break, a
        // positive value breaks only while fewer rows than that are printed in the group.
        int rowcount = grp.keepTogetherRows;
        if( rowcount == 0 ) {
            return false;
        }
        if( rowcount < 0 ) {
            return true;
        }
        return rowcount > countRowsBefore( level - rootLevel );
    }

    /**
     * Rendering GroupHeaders.
     *
     * @param level the first render level
     * @throws ReportException on renderprocess failure
     * @throws RenderRestartException on unexpected break
     */
    private void renderGroupHeaders( int level ) throws ReportException, RenderRestartException {
        int stop = getGroups().length - 1;
        for( int i = level; i < stop; i++ ) {
            GroupRenderer group = groupAreas[i];
            Group grp = group.getGroup();
            currentGroup = grp;
            if( grp.getField() != null && grp.headerArea != null ) {
                // make copy for optimizer
                PageTransaction trans = groupTransactions[i];
                saveTransaction( trans );
                trans.headerPrinted = false;
                // The next inner group renderer is reset so it starts fresh for each new outer
                // group.
                groupAreas[i + 1].reset();
                renderArea( group.getHeader() );
                trans.headerPrinted = true;
                if( hasGroupTree() ) {
                    groupTreePosition++;
                }
            }
            // restartLevel tracks the innermost level already started; a restored transaction
            // overrides it.
            restartLevel = i + 1;
        }
    }

    /**
     * Repeats the group headers on a new page.
     *
     * @param from first level
     * @param to level after the last
     * @param skip don't render anything
     * @throws ReportException on rendering errors
     */
    protected void repeatGroupHeaders( int from, int to, boolean skip ) throws ReportException {
        if( skip ) {
            return;
        }
        // In a group footer the header of the group being closed is not repeated.
        if( skipLastGroupHeader ) {
            to--;
        }
        inGroupPass = true;
        for( int i = from; i < to; i++ ) {
            GroupRenderer group = groupAreas[i];
            Group grp = group.getGroup();
            if( grp.repeatHeader && grp.getField() != null && grp.headerArea != null ) {
                int y = currentY;
                try {
                    renderBand( group.getHeader(), bodyBottom - currentY );
                } catch( RenderRestartException e ) {
                    throw ReportExceptionFactory.createReportExceptionWithCause( e );
                }
                // Repeated headers push the body top down so later page-break checks treat them as
                // part of the page top.
                bodyTop += currentY - y;
            }
        }
        inGroupPass = false;
    }

    /**
     * Rendering GroupFooters.
     *
     * @param end Render down to this level
     * @throws ReportException if rendering exception
     * @throws RenderRestartException for unexpected page break on a group break
     */
    private void renderGroupFooters( int end ) throws ReportException, RenderRestartException {
        int i = getGroups().length - 1;
        // Footers are printed from the innermost group outward down to but excluding end; the last
        // group slot (detail) is never a footer.
        while( i-- > end ) {
            GroupRenderer group = groupAreas[i];
            Group grp = group.getGroup();
            currentGroup = grp;
            if( grp.getField() != null && grp.footerArea != null ) {
                // A footer on a new page repeats its own group header only if
                // headerRepeatedInFooter is set.
                if( grp.repeatHeader && !grp.headerRepeatedInFooter ) {
                    skipLastGroupHeader = true;
                }
                renderArea( group.getFooter() );
                skipLastGroupHeader = false;
                if( hasGroupTree() ) {
                    int posno = groupTransactions[i].treePosition;
                    // Tree nodes lost by a truncate during restore are only reported in debug;
                    // ending them would index past the tree.
                    if( posno < groupTree.getLength() ) {
                        ensureGroupTreeUpTo( posno );
                        groupTree.endNode( posno, pageNumber, currentY + getReportProperties().getMarginTop() );
                        onGroupTreeNode();
                        pendingGroupTreeNode = -1;
                    } else if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "Group tree node lost. pos=" + posno + " len=" + groupTree.getLength() );
                    }
                }
                sectionCount++;
                // Only groups with keep-together rows hold an active transaction; clearing it
                // stops findNextBreakGroup from restarting a closed group.
                if( grp.keepTogetherRows != 0 ) {
                    clearTransactionFlag( groupTransactions[i] );
                }
            }
            restartLevel = i;
        }
    }

    /**
     * Renders the detail area of the current row.
     *
     * @throws Exception if printing problem
     */
    private void renderDetail() throws Exception {
        renderArea( detailBand );
        sectionCount++;
    }

    /**
     * This method will be called once. It prepares the section tree.
     *
     * @throws ReportException on errors
     */
    private void initSections() throws ReportException {
        initPageListeners();
        groupAreas = new GroupRenderer[getGroups().length];
        for( int i = 0; i < groupAreas.length; i++ ) {
            Group group = getGroups()[i];
            if( group != null ) {
                if( hasDataFields() ) {
                    registerGroupSections( group );
                }
                GroupRenderer area = groupAreas[i] = new GroupRenderer( group );
                switch( group.getAreaType() ) {
                    // Area type 24 is page header/footer, 27 report header/footer, 33 detail;
                    // other groups are ordinary groups.
                    case 24:
                        pageHeaderBand = area.getHeader();
                        pageFooterBand = area.getFooter();
                        break;
                    case 27:
                        reportHeaderBand = area.getHeader();
                        reportFooterBand = area.getFooter();
                        break;
                    case 33:
                        detailBand = area.getHeader();
                        break;
                    default:
                        break;
                }
            }
        }

        // allSections is built in fixed order: page header/footer, report header/footer, group
        // headers, group footers, then detail; flushSectionElements walks this order.
        ArrayList list = new ArrayList<>();
        if( pageHeaderBand != null ) {
            pageHeaderBand.collectSections( list );
            pageFooterBand.collectSections( list );
        }
        reportHeaderBand.collectSections( list );
        reportFooterBand.collectSections( list );
        int level = hasPageHeaderFooter() ? 2 : 1;
        for( int i = level; i < groupAreas.length - 1; i++ ) {
            groupAreas[i].getHeader().collectSections( list );
        }
        for( int i = level; i < groupAreas.length - 1; i++ ) {
            groupAreas[i].getFooter().collectSections( list );
        }
        detailBand.collectSections( list );

        allSections = (SectionRenderer[])list.toArray( new SectionRenderer[list.size()] );
        underlayPositions = new UnderlayPositions( groupAreas );
        renderListeners = new RenderListeners();

        compatibilityLevel8 = ((Integer)compatibilityLevel.get()).intValue() >= 8;
        ArrayList sections = getSectionList();
        int sectionCount = sections.size();
        for( int i = 0; i < sectionCount; i++ ) {
            Section section = (Section)sections.get( i );
            List elements = section.getElementList();
            int len = elements.size();
            for( int e = 0; e < len; e++ ) {
                Element element = (Element)elements.get( e );
                switch( element.type ) {
                    case 35: { // text
                        Text text = (Text)element;
                        // A text element always gets at least one paragraph with one empty part so
                        // later code can index paragraph 0.
                        if( text.paragraphs.length == 0 ) {
                            text.addParagraph().addTextPart( "" );
                        }
                        text.normalize( isRootEngine() );
                        break;
                    }
                    case 37:
                    case 38: { // line and box
                        AbstractLineElement ale = (AbstractLineElement)element;
                        // A line or box without an end section ends in its own section.
                        if( ale.getEndSection() == null ) {
                            ale.setEndSection( section );
                        }
                        break;
                    }
                    case 49: { // crosstab
                        CrossTab ct = (CrossTab)element;
                        // Crosstab description elements are made relative to the crosstab origin;
                        // this runs only once, so calling initSections twice would shift them
                        // again.
                        Element[] ctel = ct.getDescriptionSection().getElements();
                        // rewrite all description elements to the crosstab coordinates
                        for( int ii = 0; ii < ctel.length; ii++ ) {
                            ctel[ii].x -= ct.x;
                            ctel[ii].y -= ct.y;
                            if( ctel[ii] instanceof AbstractLineElement ) {
                                AbstractLineElement ale = (AbstractLineElement)ctel[ii];
                                ale.setX2( ale.getX2() - ct.x );
                                ale.setY2( ale.getY2() - ct.y );
                            }
                        }
                        ct.getCellSection().setEnabled( false );
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        sectionTransaction = new PageTransaction();
        sectionLines = new SectionLineTracker();
        // On-demand paging knows the total pages from the start, so page-of text needs no deferred
        // reference.
        totalPagesKnown = isOnDemandPaging();
        totalPageCount = 1;

        // Subreports are initialised here as well because they do not run applyTranslations or
        // initSections in their own run().
        if( subreportEngines != null ) {
            for( int i = 0; i < subreportEngines.size(); i++ ) {
                AbstractReportEngine subReport = subreportEngines.get( i );
                subReport.onDataReady();
                subReport.initSections();
            }
        }
    }

    /**
     * Registers the header and footer sections of the group to the listeners.
     * @param group the group
     */
    private void registerGroupSections( Group group ) {
        registerAreaSections( group.getHeader() );
        if( group.getFooter() != null ) {
            registerAreaSections( group.getFooter() );
        }
    }

    /**
     * Registers all sections of the area to the listeners.
     *
     * @param area the area
     */
    private void registerAreaSections( Area area ) {
        for( int i = 0; i < area.getSectionCount(); i++ ) {
            Section section = area.getSection( i );
            for( SectionListener listener : listeners ) {
                listener.registerSection( section );
            }
        }
    }

    private void initPageListeners() {
        listeners = new ArrayList<>();
        if( hasDataFields() ) {
            listeners.add( new DataFieldCollector( this, getFields() ) );
        }
    }

    /**
     * @return true if data fields needs to be handled.
     */
    protected abstract boolean hasDataFields();

    /**
     * This will be called before the data is fetched.
     * 
     * @throws ReportException on errors
     */
    protected void onDataReady() throws ReportException {
    }

    /**
     * This will be called before the rendering starts.
     * @throws ReportException if we have an error to prepare the printing
     */
    protected abstract void prepareRendering() throws ReportException;

    /**
     * Finishes the output of the driver.
     *
     * @throws ReportException on errors
     */
    protected abstract void finishEngine() throws ReportException;

    /**
     * Translate the report strings to the user language.
     * 
     * @throws ReportException on errors
     */
    private void applyTranslations() throws ReportException {
        Translations translation = getTranslations();
        ResourceBundle rBundle = ReportServerSetup.getTranslationBundle( this );
        if( rBundle == null ) {
            return;
        }
        boolean useParagraphTags = translation == null ? false : translation.isUseParagraph();
        new Translator( getEngine() ).translate( rBundle, useParagraphTags );
        applyRtlLayout( rBundle );
    }

    /**
     * Mirrors all alignments and horizontal coordinates if the report language is right to left.
     * @param rtlBundle the resources
     * @throws ReportException on errors
     */
    private final void applyRtlLayout( ResourceBundle rtlBundle ) throws ReportException {
        // Mirroring happens only when the translation bundle's locale is right to left; margins
        // are swapped at the end.
        rightToLeft = ComponentOrientation.getOrientation( rtlBundle.getLocale() ) == ComponentOrientation.RIGHT_TO_LEFT;
        if( !rightToLeft ) {
            return;
        }
        ReportProperties props = getReportProperties();
        ArrayList sects = getSectionList();
        int ssize = sects.size();
        for( int i = 0; i < ssize; i++ ) {
            Section s = (Section)sects.get( i );
            int sectWidth;
            // Elements in multi-column regions mirror within the column width, others within the
            // printable page width.
            if( isMultiColumnRegion( (Area)s.getParent() ) ) {
                sectWidth = columnWidth;
            } else {
                sectWidth = props.getPaperWidth() - props.getMarginLeft() - props.getMarginRight();
            }
            List elements = s.getElementList();
            int len = elements.size();
            for( int e = 0; e < len; e++ ) {
                Element element = (Element)elements.get( e );
                switch( element.type ) {
                    case 37:
                    case 38: {
                        AbstractLineElement line = (AbstractLineElement)element;
                        // For lines and boxes both ends are mirrored and swapped so x stays left
                        // of x2. Example: width 1000, x 100, x2 300 gives x 700, x2 900.
                        int x2 = line.getX2();
                        line.setX2( sectWidth - line.x );
                        line.x = sectWidth - x2;
                        break;
                    }
                    default:
                        element.x = sectWidth - element.x - element.getWidth();
                        break;
                }
                switch( element.type ) {
                    case 35: {
                        Text text = (Text)element;
                        for( int p = 0; p < text.getParagraphCount(); p++ ) {
                            Paragraph paragraph = text.getParagraph( p );
                            paragraph.setHorAlign( mapAlignment( paragraph.getHorAlign(), 11 ) );
                        }
                        break;
                    }
                    case 36: {
                        FieldElement field = (FieldElement)element;
                        field.setHorAlign( mapAlignment( field.getHorAlign(), field.getField().getValueType() ) );
                        break;
                    }
                    case 39: {
                        Subreport sub = (Subreport)element;
                        // A subreport is mirrored within its own element width with zero side
                        // margins.
                        AbstractReportEngine engine = sub.getEngine().reportEngine;
                        engine.getReportProperties().setPaperWidth( sub.getWidth() );
                        engine.getReportProperties().setMarginLeft( 0 );
                        engine.getReportProperties().setMarginRight( 0 );
                        engine.applyRtlLayout( rtlBundle );
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        int tmp = props.getMarginLeft();
        props.setMarginLeft( props.getMarginRight() );
        props.setMarginRight( tmp );
    }

    /**
     * Map the left/right values to the RTL values.
     * 
     * @param align the alignment
     * @param valueType the value type
     * @return the mirrored alignment
     */
    private int mapAlignment( int align, int valueType ) {
        // Only text (value type 11) alignments are mirrored: 0 and 1 become 3, 3 becomes 1; other
        // types keep their alignment.
        if( valueType == 11 ) {
            switch( align ) {
                case 0:
                case 1:
                    return 3;
                case 3:
                    return 1;
                default:
                    break;
            }
        }
        return align;
    }
    
    /**
     * @return true if the report is right to left
     */
    protected boolean isRightToLeft() {
        return rightToLeft;
    }
    
    /**
     * @param ar the region
     * @return true if the region should be printed
     */
    boolean isPrintable( Region ar ) {
        if( getEngine().isDrillDownEngine() ) {
            return !ar.isSuppressedInDrillDown( this );
        }
        return !ar.isSuppressed( this );
    }

    /**
     * Close the subreports and the driver if the rendering is finished.
     *
     * @throws ReportException on errors
     */
    final void closeSubreports() throws ReportException {
        try {
            // Only the main report or subreports that actually rendered are finished; the finally
            // block clears data and closes the database in every case.
            if( reportIndex == 0 || hasOutput() ) {
                if( subreportEngines != null ) {
                    for( int i = 0; i < subreportEngines.size(); i++ ) {
                        subreportEngines.get( i ).closeSubreports();
                    }
                }
                finishEngine();
                try {
                    if( dataEngine.getRowSource() != null ) {
                        Engine engine = getEngine();
                        int rowCount = dataEngine.getRowSource().getRowCount();
                        // totalRowCount -1 means unset, so the first report assigns and later ones
                        // add.
                        if( engine.totalRowCount == -1 ) {
                            engine.totalRowCount = rowCount;
                        } else {
                            engine.totalRowCount += rowCount;
                        }
                    }
                } catch( NullPointerException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        } finally {
            subreportEngines = null;
            // Set everything to null to improve GC
            dataEngine.setRowSource( (RowSource)null );
            dataEngine.setSourceRows( (RowSource)null );
            dataEngine.setPromptFields( null );
            // close the Database including all ResultSets, Statements and Connection
            Database.close( getDatabaseTables() );
        }
    }

    private final boolean hasPositiveValue( FormulaField formula ) {
        try {
            return formula != null && formula.getEvaluationTime( true ) > 0;
        } catch( ReportException e ) {
            return false;
        }
    }

    /**
     * Calculates the current page footer height and the bottom of the body.
     */
    private final void computeFooterHeight() {
        // A footer whose visibility depends on page-level formulas makes the body bottom variable,
        // so renderArea recomputes it as the page fills.
        pageFooterHeight = 0;
        footerHeightVariable = false;
        if( pageFooterBand != null ) {
            Area area = pageFooterBand.getArea();
            area.evaluateFormulas();
            if( hasPositiveValue( area.suppressFormula ) ) {
                footerHeightVariable = true;
            }
            if( isPrintable( (Region)area ) ) {
                int underlayHeight = 0;
                for( int i = 0; i < pageFooterBand.getSectionCount(); i++ ) {
                    SectionRenderer sec = pageFooterBand.getSectionRenderer( i );
                    Section section = sec.getSection();
                    if( hasPositiveValue( section.suppressFormula ) || hasPositiveValue( section.getUnderlayFollowFormula() ) ) {
                        footerHeightVariable = true;
                    }
                    if( isPrintable( section ) ) {
                        // Underlay sections do not add to the height; they only require the footer
                        // to be at least their bottom edge.
                        if( sec.isUnderlay() ) {
                            underlayHeight = Math.max( underlayHeight, pageFooterHeight + section.getHeight() );
                        } else {
                            pageFooterHeight += section.getHeight();
                        }
                    }
                }
                pageFooterHeight = Math.max( pageFooterHeight, underlayHeight );
            }
        }
        int paperHeight;
        // On-demand paging of the main report has no page bottom, so the body height is
        // Integer.MAX_VALUE.
        if( isOnDemandPaging() && isRootEngine() ) {
            paperHeight = Integer.MAX_VALUE;
        } else {
            ReportProperties properties = getReportProperties();
            paperHeight = properties.getPaperHeight() - properties.getMarginTop() - properties.getMarginBottom();
        }
        bodyBottom = paperHeight - pageFooterHeight;
    }

    /**
     * Calculates the column dependent values.
     */
    private final void computeColumnLayout() {
        availableWidth = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft()
                         - getReportProperties().getMarginRight();
        columnWidth = getReportProperties().columnWidth;
        columnStep = columnWidth + getReportProperties().columnGap;
        // Without a column width the step is the full width, which allows at most one column.
        if( columnStep <= 0 ) {
            columnStep = availableWidth; // max one column
        }
    }

    /**
     * Writes the page to the driver.
     * @param hasMorePages true if more pages follow
     * @throws ReportException on errors
     */
    protected abstract void writePage( boolean hasMorePages ) throws ReportException;

    /**
     * Finish a page, renders the page footer and the watermark, updates the pageCount.
     *
     * @param hasMorePages true if more pages follow
     * @param continueRendering start the next page
     * @throws ReportException on exception
     * @throws RenderRestartException if a group must be restarted
     */
    private final void finishPage( boolean hasMorePages, boolean continueRendering ) throws ReportException, RenderRestartException {
        // Finishing the same page twice is an error because pageFinished is only reset by
        // startNewPage.
        if( pageFinished ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.PageAlreadyFinished );
        }
        if( isRootEngine() ) {
            EngineStatus status = getEngine().getStatus();
            int errorCount = status.getErrorCount();
            // The error limit is checked once per page; with tolerated errors maxErrors is
            // Integer.MAX_VALUE and this never fires.
            if( errorCount > maxErrors ) {
                EngineError lastError = status.getError( errorCount - 1 );
                ReportException re = ReportExceptionFactory.createReportException( ReportErrorCode.MaxError, maxErrors, lastError.getMessage() );
                re.initCause( lastError.getCause() );
                throw re;
            }
        }
        // The break search runs before the footer because it may restore a group transaction; the
        // exception is thrown only after the page is written and the next one started.
        RenderRestartException breakException = null;
        if( checkBreaks ) {
            breakException = findNextBreakGroup();
        }
        renderListeners.fireEvent( 2 );
        // The footer is rendered with the row of the last finished section so its fields show that
        // row, and the row is restored afterwards.
        int rowPos = dataEngine.getRowPosition();
        dataEngine.setRowPosition( lastSectionRow );
        if( !(pageFooterBand != null && isMultiColumnRegion( pageFooterBand.getArea() )) ) {
            startSubsection();
        }
        // A subreport page ends at the current position, not the paper bottom.
        if( !isRootEngine() ) {
            bodyBottom = currentY;
        }
        flushSectionElements( false, false );
        if( pageFooterBand != null ) {
            underlayPositions.reset();
            computeFooterHeight();
            // If page header and footer leave no body height, rendering cannot proceed.
            if( bodyTop >= bodyBottom ) {
                Object[] params = new Object[0];
                throw ReportExceptionFactory.createReportException( ReportErrorCode.PageHF_toLarge, params );
            }
            if( !isOnDemandPaging() ) {
                currentY = bodyBottom;
            }
            renderBand( pageFooterBand, pageFooterHeight );
        } else {
            applyMinY( reportHeaderBand );
        }
        if( LicenseKeyInfo.getCurrent().getWaterMark() != null && isRootEngine() ) {
            writeWatermark( pageStream );
        }
        writePage( hasMorePages );
        dataEngine.setRowPosition( rowPos );
        if( !hasMorePages ) {
            setFinished( true );
        }
        // A subreport thread hands its page to the parent and blocks until the parent asks for the
        // next page or stops it.
        if( !isRootEngine() && hasMorePages ) {
            synchronized( this ) {
                ((AbstractReportEngine)getParent2()).sectionCount++;
                notify();
                try {
                    wait();
                } catch( InterruptedException e ) {
                    // ignore
                }
            }
        }
        getEngine().renderedPageCount = pageNumber;
        pageFinished = true;
        if( continueRendering ) {
            renderPage();
        }
        if( breakException != null ) {
            throw breakException;
        }
    }

    /**
     * Finish the current column or page.
     *
     * @param isColumn true if the area uses columns
     * @param keepColumn true if the column must not be finished if it has not moved
     * @throws ReportException on renderprocess failure
     * @throws RenderRestartException if a group must be restarted
     */
    private final void finishColumn( boolean isColumn, boolean keepColumn ) throws ReportException, RenderRestartException {
        finishColumnOrPage( true, true, isColumn, keepColumn );
    }

    /**
     * Finish the current column or page.
     *
     * @param hasMorePages true if more pages follow
     * @param continueRendering start the next page
     * @param isColumn true if the area uses columns
     * @param keepColumn true if the column must not be finished if it has not moved
     * @throws ReportException on renderprocess failure
     * @throws RenderRestartException if a group must be restarted
     */
    private final void finishColumnOrPage( boolean hasMorePages, boolean continueRendering, boolean isColumn, boolean keepColumn )
                                                   throws ReportException, RenderRestartException {
        // A column ends only in multi-column regions, and with keepColumn only if the column has
        // moved and filling is down-first.
        if( isColumn && (!keepColumn || !getReportProperties().fillAcrossFirst) && (!keepColumn || columnStartY != currentY) ) {
            columnOffset += columnStep;
            // When the next column would not fit, across-first filling starts a new column row and
            // writes the page only if that row overflows; down-first filling always ends the page.
            if( currentX + columnStep + columnWidth > availableWidth ) {
                if( getReportProperties().fillAcrossFirst ) {
                    columnMaxY = Math.max( columnMaxY, currentY );
                    currentY = columnStartY = columnMaxY;
                    columnOffset = 0;
                    // write the page if the column row does not fit
                    boolean writePage = currentY > bodyBottom;
                    flushSectionElements( true, writePage );
                    if( hierarchicalGrouping ) {
                        updateGroupX();
                    } else {
                        currentX = 0;
                    }
                    if( writePage ) {
                        finishPage( hasMorePages, continueRendering );
                    }
                } else {
                    flushSectionElements( true, true );
                    finishPage( hasMorePages, continueRendering );
                }
                return;
            }
            // finish column
            flushSectionElements( true, false );
            currentX += columnStep;
            columnMaxY = Math.max( columnMaxY, currentY );
            currentY = columnStartY;
            return;
        }
        if( lineFlushPending ) {
            flushPendingArea();
        }
        if( !isColumn ) {
            flushSectionElements( true, true );
        }
        columnMaxY = Math.max( columnMaxY, currentY );
        finishPage( hasMorePages, continueRendering );
        if( hierarchicalGrouping ) {
            updateGroupX();
        }
    }

    /**
     * This notifies a column change.
     *
     * @param columnStep the horizontal step between columns
     * @param columnWidth the column width
     * @param availableWidth the available width
     */
    protected void onColumnChanged( int columnStep, int columnWidth, int availableWidth ) {
    }

    /**
     * A column row is finished.
     */
    protected void onColumnBreak() {
    }

    /**
     * @return a restart exception if we found a group break, else null
     * @throws ReportException on Error
     */
    private RenderRestartException findNextBreakGroup() throws ReportException {
        for( int i = hasPageHeaderFooter() ? 2 : 1; i < getGroups().length - 1; i++ ) {
            Group group = getGroups()[i];
            PageTransaction transaction = groupTransactions[i];
            if( transaction.active && group.getField() != null && group.headerArea != null ) {
                boolean toUp = isGroupBreak( group, i );
                // A keep-together group breaks only if it started on this page below the page top
                // and either sections followed it or its header alone was printed.
                if( toUp && transaction.sectionCount > 0 && !transaction.atPageTop && transaction.page == pageNumber ) {
                    return breakAtGroup( i );
                }
                if( toUp && transaction.headerPrinted && !transaction.atPageTop && sectionCount == 0 && transaction.page == pageNumber ) {
                    return breakAtGroup( i );
                }
            }
        }
        // An area needing an empty space restarts at level 0, which renderArea retries on the next
        // page.
        if( needsEmptyArea ) {
            needsEmptyArea = false;
            restoreTransaction( emptyTransaction );
            return new RenderRestartException( 0 );
        }
        return null;
    }
    
    /**
     * Render the lines of the sections at the end of a column or page.
     * 
     * @param isColEnd is this at column end
     * @param pageEnd true if the page ends
     * @throws ReportException on errors
     */
    private void flushSectionElements( boolean isColEnd, boolean pageEnd ) throws ReportException {
        // At a column end lines restart at the column top; at a page end the start is -1 so the
        // next page sets it.
        int y2 = isColEnd && !pageEnd ? columnStartY : -1;
        for( SectionRenderer renderer : allSections ) {
            Section sec = renderer.getSection();
            if( sec.type != 26 && isColEnd == isMultiColumnRegion( sec ) ) {
                Iterator it = sectionLines.getLines( sec );
                while( it.hasNext() ) {
                    LineRange ruler = (LineRange)it.next();
                    AbstractLineElement line = ruler.getLine();
                    // A line that extends to the section bottom and has no start yet only records
                    // the new start.
                    if( line.isExtendToBottomOfSectionWhenPrinting() && ruler.getStartY() < 0 ) {
                        ruler.setStartY( y2 );
                        continue;
                    }
                    if( ruler.hasEndY() ) {
                        // An end above the start means the line continues beyond this page; it is
                        // drawn to the body bottom unless the section still has open lines.
                        if( ruler.getEndY() < ruler.getStartY() ) {
                            if( renderer.hasOpenLines() ) {
                                continue;
                            }
                            ruler.setEndY( bodyBottom );
                        }
                        drawLineRange( ruler, line.x, ruler.getStartY(), line.getX2(), ruler.getEndY(), line );
                    } else {
                        drawLineRange( ruler, line.x, ruler.getStartY(), line.getX2(), bodyBottom, line );
                    }
                    // Lines of a section type 25 are drawn once and dropped.
                    if( line.parentSection.type == 25 ) {
                        it.remove();
                        continue;
                    }
                    // At compatibility level 8 lines from section type 28 restart at the page top
                    // on the next page.
                    if( compatibilityLevel8 && y2 == -1 && line.parentSection.type == 28 ) {
                        ruler.setStartY( 0 );
                    } else {
                        ruler.setStartY( y2 );
                    }
                    ruler.setEndY( -1 );
                }
            }
        }
    }

    /**
     * Restore the group transaction and deactivate all lower transactions.
     * 
     * @param level the group level
     * @return the exception to restart the rendering
     * @throws ReportException in restore problems
     */
    private RenderRestartException breakAtGroup( int level ) throws ReportException {
        RenderRestartException breakIt = new RenderRestartException( level );
        restoreTransaction( groupTransactions[level] );
        // All inner transactions are deactivated so they cannot trigger another break in this
        // page; -100 marks their tree position invalid.
        for( int i = level; i < getGroups().length - 1; i++ ) {
            if( groupTransactions[i].active ) {
                groupTransactions[i].active = false;
                groupTransactions[i].treePosition = -100;
            }
        }
        skipLastGroupHeader = false;
        return breakIt;
    }

    /**
     * Called on the start of a page.
     *
     * @throws ReportException on errors
     */
    protected void onPageStart() throws ReportException {
    }

    /**
     * Starts a new page.
     * 
     * @throws ReportException on errors
     * @throws PageLimitException if the page limit is reached
     * @throws RenderRestartException if a group must be restarted
     */
    private final void startNewPage() throws ReportException, PageLimitException, RenderRestartException {
        underlayPositions.reset();
        pageStream.reset();
        sectionBreakPending = false;
        pageFinished = false;
        elementStream.reset();
        currentY = 0;
        currentX = 0;
        columnOffset = 0;
        columnStartY = -1;
        columnMaxY = -1;
        if( isRootEngine() ) {
            // Check if this is the page limit
            if( maxPages != 0 && pageNumber >= maxPages ) {
                pageNumber++;
                onPageStart();
                renderBand( createPageLimitArea(), bodyBottom + pageFooterHeight );
                finishPage( false, false );
                throw new PageLimitException( ReportErrorCode.CancledByUser, Integer.valueOf( pageNumber ) );
            }
        } else if( stopRequested ) {
            throw new PageLimitException( "", 0 );
        }
        // The page number reset is applied before incrementing, so the next page becomes page 1 of
        // the new numbering.
        if( newPageRequested ) {
            updatePageNumber( pageNumber );
        }
        GroupRenderer[] areas = groupAreas;
        for( GroupRenderer area : areas ) {
            area.reset();
        }
        pageNumber++;
        computeFooterHeight();
        onPageStart();
        if( LicenseKeyInfo.getCurrent().getWaterMark() != null && isRootEngine() ) {
            writeWatermarkStart( pageStream );
        }
    }

    /** Resets the page numbering and updates the pending page references.
     * @param pagenumber the current page number
     */
    private void updatePageNumber( int pagenumber ) {
        if( getPageReferences() != null ) {
            int inc = pagenumber - pageNumberBase;
            for( int i = 0; i < getPageReferences().size(); i++ ) {
                PageReferenceException reference = (PageReferenceException)getPageReferences().get( i );
                // Unresolved page references on earlier pages keep the old offset; later ones are
                // moved to the new numbering.
                if( reference.pageOffset == -1 ) {
                    if( reference.getPage() <= pagenumber ) {
                        reference.pageOffset = inc;
                    } else {
                        reference.adjustPage( pagenumber );
                    }
                }
            }
        }
        pageNumberBase = pagenumber;
        newPageRequested = false;
    }

    /**
     * Renders the report header.
     *
     * @throws ReportException On Error
     * @throws RenderRestartException on unexpected page break
     */
    private final void renderReportHeader() throws ReportException, RenderRestartException {
        int currentPos = bodyBottom;
        AreaRenderer pageFooter = pageFooterBand; // save them
        // The report header may be printed without a page footer, giving its height to the body;
        // the footer is restored in finally.
        if( getReportProperties().noPageFooterWithReportHeader ) {
            pageFooterBand = null;
            bodyBottom += pageFooterHeight;
        }
        AreaRenderer pageHeader = pageHeaderBand;
        // The page header is hidden while the report header renders so it is printed after it by
        // flushPendingArea.
        pageHeaderBand = null;
        renderArea( reportHeaderBand );
        pageHeaderBand = pageHeader;
        try {
            if( sectionBreakPending && !isOnDemandPaging() && currentY > bodyTop && !pageFinished ) {
                finishColumn( false, false );
                return;
            }
            if( currentY > currentPos && !pageFinished && pageHeader != null ) {
                finishColumn( false, false );
            }
        } finally {
            pageFooterBand = pageFooter;
            computeFooterHeight();
        }
        // After the report header the page header is still pending and gets printed before the
        // next visible area.
        lineFlushPending = true;
    }

    /**
     * Flushes the pending area if the area needs it, else the area is added to the pending sections.
     *
     * @param area the area
     * @param force check the sections for a flush
     * @throws ReportException on errors
     * @throws RenderRestartException if a group must be restarted
     */
    private void checkPendingArea( AreaRenderer area, boolean force ) throws ReportException, RenderRestartException {
        if( !lineFlushPending ) {
            return;
        }
        // The pending header is flushed only before an area that prints something or forces a page
        // break; otherwise the area waits with the header.
        if( force || sectionBreakPending ) {
            for( int ss = 0; ss < area.getSectionCount(); ss++ ) {
                SectionRenderer sts = area.getSectionRenderer( ss );
                if( isPrintable( sts.getSection() ) || sts.isNewPageBefore() || sts.isNewPageAfter() ) {
                    flushPendingArea();
                    return;
                }
            }
        }
        addPendingArea( area );
    }

    /**
     * Adds all sections of the area to the pending sections.
     *
     * @param area the area
     */
    private void addPendingArea( AreaRenderer area ) {
        if( pendingSections == null ) {
            pendingSections = new ArrayList<>();
        }
        for( int ss = 0; ss < area.getSectionCount(); ss++ ) {
            SectionRenderer sts = area.getSectionRenderer( ss );
            pendingSections.add( sts );
        }
    }
    
    /** Prints the page header, the repeated group headers and the pending sections.
     *
     * @throws ReportException on errors
     * @throws RenderRestartException if a group must be restarted
     */
    private final void flushPendingArea() throws ReportException, RenderRestartException {
        int tmp = currentY;
        // The restart flag is captured before clearing because repeatGroupHeaders skips all
        // headers when the flush was pending from the report header.
        boolean restartIfPendingArea = lineFlushPending;
        lineFlushPending = false;
        if( pageHeaderBand != null ) {
            renderBand( pageHeaderBand, bodyBottom - currentY );
        }
        // bodyTop is set after the page header and again after repeated headers so both count as
        // page top.
        bodyTop = currentY - tmp;
        sectionCount = 0;
        repeatGroupHeaders( rootLevel, restartLevel, restartIfPendingArea );
        ArrayList sections = getSectionList();
        for( int i = 0; i < sections.size(); i++ ) {
            Section sec = (Section)sections.get( i );
            Iterator it = sectionLines.getLines( sec );
            while( it.hasNext() ) {
                LineRange ruler = (LineRange)it.next();
                // Lines still waiting for a start begin below the page header.
                if( ruler.getStartY() < 0 ) {
                    ruler.setStartY( currentY );
                }
            }
        }
        setPageNumber( formulaFields, 0 );
        bodyTop = currentY - tmp;
        if( pendingSections != null ) {
            for( int i = 0; i < pendingSections.size(); i++ ) {
                SectionRenderer section = pendingSections.get( i );
                Section sec = section.getSection();
                sec.y = currentY;
                if( sec.type != 26 ) {
                    drawSectionLines( section, 0, false );
                    sectionLines.commit( section );
                }
                // set the start of the lines of this section at least to currentY
                Iterator it = sectionLines.getAllLines();
                while( it.hasNext() ) {
                    LineRange ruler = (LineRange)it.next();
                    if( ruler.getLine().getParent() == sec && ruler.getStartY() < currentY ) {
                        ruler.setStartY( currentY );
                    }
                }
            }
            pendingSections.clear();
        }
        lineFlushPending = false;
        renderListeners.fireEvent( 1 );
    }
    
    /** Starts a new page and renders the report header or the pending areas.
     * @throws RenderRestartException if a group must be restarted
     * @throws ReportException on errors
     */
    private final void renderPage() throws ReportException, RenderRestartException {
        startNewPage();
        // Page 1 prints the report header; later pages print the page header and repeated group
        // headers.
        if( pageNumber == 1 ) {
            renderReportHeader();
            return;
        }
        flushPendingArea();
    }

    /**
     * @return the output object to access the pages from the output driver
     */
    public DocumentOutput getOutput() {
        return output;
    }

    /**
     * @return a key to access the cached pages, maybe null
     */
    public ReportCacheKey getCacheKey() {
        return cacheKey;
    }

    /**
     * Writes the page to the output.
     * 
     * @param stream the page data
     * @param height the height of the page
     * @throws ReportException if not success
     */
    protected void addPage( MemoryStream stream, int height ) throws ReportException {
        addPageData( stream.toByteArray(), height );
    }

    /**
     * Writes the page to the output.
     * @param page the page as byte array
     * @param height the height of the page
     * @throws ReportException if not success
     */
    protected void addPageData( byte[] page, int height ) throws ReportException {
        if( !isRootEngine() ) {
            // Only subreports record page heights; the parent reads them to size the subreport
            // element.
            pageHeights.addElement( height );
        }
        output.addPage( page );
    }

    /**
     * Reads a page from the output
     *
     * @param pageNo the requested page no
     * @return a ByteArray with the pagedata
     */
    protected byte[] getPageBytes( int pageNo ) {
        return output.getPageData( pageNo );
    }

    /**
     * Replaces the data of a page.
     *
     * @param pageNo the page no  
     * @param data the page data
     */
    protected void setPageBytes( int pageNo, byte[] data ) {
        output.setPageData( data, pageNo );
    }

    /**
     * Replaces the data of a page.
     *
     * @param pageNo the page no
     * @param out the page data
     */
    protected void setPageStream( int pageNo, MemoryStream out ) {
        setPageBytes( pageNo, out.toByteArray() );
    }

    /**
     * @return the next page number
     */
    protected int getNextPageNumber() {
        return output.getPageCount() + 1;
    }

    /**
     * Restores the state from before the section if requested.
     * 
     * @param operationArea the section
     * @param restore true if the state must be restored
     * @throws ReportException on errors
     */
    private void restoreSection( SectionRenderer operationArea, boolean restore ) throws ReportException {
        GroupTreeNode newGroup = null;
        if( restore ) {
            operationArea.getSection().resetRendering( this, operationArea );
            newPageRequested = savedNewPageRequested;
            ArrayList references = getPageReferences();
            // Page references raised inside the dropped section are removed back to the mark set
            // when it started.
            if( references != null && pageReferenceMark != -1 ) {
                references.subList( pageReferenceMark, references.size() ).clear();
            }
            getFormulaContext().restoreState( sectionTransaction.formulaState );
            sectionLines.restore( sectionTransaction );
            setPageNumber( formulaFields, 0 );
            // remove the group tree nodes that were added in this section
            if( groupTree.getNodeCount() > groupTreeMark ) {
                groupTree.truncate( groupTreeMark );
                newGroup = groupTree.getNode( groupTreeMark );
                pendingGroupTreeNode = groupTreeMark;
            }
        }
        onSectionRestore( operationArea, restore, newGroup );
    }

    /**
     * Called after a section was restored.
     *
     * @param operArea the section
     * @param needRestore true if the state was restored
     * @param newGroupNode the group tree node that must be started again, or null
     * @throws ReportException if not success
     */
    protected void onSectionRestore( SectionRenderer operArea, boolean needRestore, GroupTreeNode newGroupNode ) throws ReportException {
    }

    /**
     * Print one band with a fixed available height.
     *
     * @param band the band
     * @param height the available height
     * @throws ReportException on errors
     * @throws RenderRestartException for an unexpected page break
     */
    private final void renderBand( AreaRenderer band, int height ) throws ReportException, RenderRestartException {
        Area area = band.getArea();
        setPageNumber( formulaFields, 0 );
        area.evaluateFormulas();
        if( hierarchicalGrouping ) {
            int type = area.getType();
            // Area types 5, 6 and 2 are indented by the hierarchy; others start at x 0.
            if( type != 5 && type != 6 && type != 2 ) {
                currentX = 0;
            } else {
                updateGroupX();
            }
        }
        if( isPrintable( (Region)area ) ) {
            applyMinY( band );
            boolean isContinueOnColumn = isMultiColumnRegion( area );
            int y2 = height;
            boolean isStartedMultipleColumns = false;
            boolean skip = false;
            if( !isContinueOnColumn ) {
                skip = startSubsection();
            } else {
                isStartedMultipleColumns = hasColumnSpacing();
                if( isStartedMultipleColumns ) {
                    y2 = currentY + getReportProperties().columnHeight;
                }
            }
            int y = currentY;
            int startPage = pageNumber;
            needsEmptyArea = false;
            // A single-section area passes its print-at-bottom flag to that section.
            if( area.sections.length == 1 ) {
                area.sections[0].setAtBottomOfPage( band.isPrintAtBottomOfPage() );
            }
            for( int ii = 0; ii < band.getSectionCount(); ii++ ) {
                SectionRenderer section = band.getSectionRenderer( ii );
                Section currentSectionPart = section.getSection();
                currentSectionPart.x = currentX;
                currentSectionPart.y = currentY;
                if( isPrintable( currentSectionPart ) ) {
                    int available;
                    switch( currentSectionPart.type ) {
                        case 25:
                            if( section.isUnderlay() ) {
                                // An underlay section in type 25 may also use the page footer
                                // height.
                                available = pageFooterHeight + height + y - currentY;
                                break;
                            }
                            // fall through
                        default:
                            available = height + y - currentY;
                            break;
                        case 26:
                            // Type 26 sections always get exactly their own height.
                            available = currentSectionPart.getHeight();
                            break;
                    }
                    int areaHeight = renderSection( section, available, 0, isContinueOnColumn, isStartedMultipleColumns );
                    currentY += areaHeight;
                    onSectionFinished( currentSectionPart );
                } else {
                    skipSection( section );
                }
                sectionLines.commit( section );
            }
            // If nothing was printed, the saved column state is restored so the band does not
            // break the columns.
            if( currentY == y && pageNumber == startPage ) {
                if( skip ) {
                    restoreSubsection();
                }
            } else {
                if( isStartedMultipleColumns ) {
                    currentY = y2;
                }
                if( isContinueOnColumn ) {
                    currentY += getReportProperties().rowGap;
                    if( getReportProperties().fillAcrossFirst ) {
                        finishColumn( isContinueOnColumn, false );
                    }
                }
            }
        } else {
            skipArea( band, true );
        }
        if( band.isResetPageNumberAfter() ) {
            newPageRequested = true;
        }
    }

    /**
     * @param element the element
     * @return true if the element can be printed 
     */
    boolean isElementPrintable( AbstractValueElement element ) {
        return RenderUtils.isPrintable( element );
    }

    /**
     * @return true if the pages have no fixed height
     */
    protected boolean isOnDemandPaging() {
        return false;
    }

    /**
     * Finishes a section. A section that is printed at the bottom of the page is moved to the bottom.
     * 
     * @param operationArea the section
     * @param areaHeight the height of the section
     * @param offset the already printed height of the section
     * @param isColumn true if the area uses columns
     * @param fixedColumnHeight true if the columns have a fixed height
     * @throws ReportException if print-problem
     */
    private final void finishSection( SectionRenderer operationArea, int areaHeight, int offset, boolean isColumn, boolean fixedColumnHeight )
                                                               throws ReportException {
        Section section = operationArea.getSection();
        // A print-at-bottom section is rendered once to learn its height, then rolled back and
        // rendered again at bodyBottom minus that height; the extra 1 keeps the rerender from
        // failing the fit test.
        if( operationArea.isPrintAtBottomOfPage() && !isOnDemandPaging() && areaHeight > 0 && offset == 0 ) {
            restoreSection( operationArea, true );
            currentY = bodyBottom - areaHeight; // move the section to the bottom
            section.y = currentY;
            section.x = currentX;
            currentY += renderSection( operationArea, areaHeight + 1, 0, isColumn, fixedColumnHeight );
            onSectionFinished( section );
        } else {
            onSectionFinished( section );
        }
    }

    /**
     * @return the index of the current column
     */
    final int getColumnIndex() {
        // Example: column offset 6000 with step 3000 is column 2.
        return columnOffset / columnStep;
    }

    /**
     * @param region the region to check
     * @return true if the region is printed in multiple columns
     */
    final boolean isMultiColumnRegion( Region region ) {
        if( !multiColumn ) {
            return false;
        }
        if( region.type == 34 ) {
            return true;
        }
        return getReportProperties().groupsInColumns && (region.type == 31 || region.type == 32);
    }

    /**
     * Saves the previous column state and leaves the columns.
     * 
     * @return true if a column state was saved
     */
    private final boolean startSubsection() {
        // columnStartY -1 means no column row is open, so nothing is saved.
        if( columnStartY != -1 ) {
            savedColumnOffset = columnOffset;
            savedColumnStartY = columnStartY;
            savedColumnMaxY = columnMaxY;
            savedY = currentY;
            savedX = currentX;
            columnOffset = 0;
            if( hierarchicalGrouping ) {
                updateGroupX();
            } else {
                currentX = 0;
            }
            // The rowGap added after the last column row is removed before leaving the columns.
            if( columnMaxY > 0 ) {
                currentY = columnMaxY - getReportProperties().rowGap;
            } else if( currentY != columnStartY ) {
                currentY -= getReportProperties().rowGap;
            }
            columnStartY = -1;
            columnMaxY = -1;
            onColumnBreak();
            return true;
        }
        return false;
    }

    /**
     * restore the previous column state
     */
    private final void restoreSubsection() {
        if( savedColumnOffset >= 0 ) {
            columnOffset = savedColumnOffset;
            columnStartY = savedColumnStartY;
            columnMaxY = savedColumnMaxY;
            currentY = savedY;
            currentX = savedX;
            onColumnChanged( columnStep, columnWidth, availableWidth );
        }
    }

    /**
     * @return true if the columns have a fixed height
     */
    private final boolean hasColumnSpacing() {
        return multiColumn && getReportProperties().columnHeight > 0;
    }

    /**
     * @return true if a page break is possible at the current position
     */
    private final boolean needsPageBreak() {
        if( isRootEngine() ) {
            return currentY > bodyTop;
        }
        // A subreport may break pages only where the parent could, never inside fixed-height
        // parent columns, and inside a section of type 4 only once it has moved below its top.
        return (currentY > bodyTop || parentEngine.needsPageBreak()) && !parentEngine.hasColumnSpacing()
               && (currentY > bodyTop || ((Section)subreport.getParent()).getType() != 4);
    }

    /**
     * Move the x position to the indent of the hierarchical group.
     */
    private void updateGroupX() {
        if( currentGroup != null && hierarchicalGrouping && currentGroup.hierarchyIndents != null ) {
            // Indents are indexed by the one-based row position minus 1.
            currentX = currentGroup.hierarchyIndents[getDataEngine().getRowPosition() - 1] + columnOffset;
        } else {
            currentX = columnOffset;
        }
    }

    /**
     * Print an area with page breaks.
     *
     * @param area the area to print
     * @throws ReportException on Problems
     * @throws RenderRestartException if a group must be restarted
     */
    private final void renderArea( AreaRenderer area ) throws ReportException, RenderRestartException {
        Area ar = area.getArea();
        setPageNumber( formulaFields, 0 );
        ar.evaluateFormulas();
        boolean printable = isPrintable( (Region)ar );
        // A new-page-before only applies when something is already on the page, and never to type
        // 25.
        if( area.isNewPageBefore() && currentY > bodyTop && ar.type != 25 ) {
            sectionBreakPending = true;
        }
        checkPendingArea( area, printable );
        if( hierarchicalGrouping ) {
            int type = ar.getType();
            if( type == 5 || type == 6 || type == 2 ) {
                updateGroupX();
            }
        }
        if( ar.type == 31 && hasGroupTree() ) {
            pendingGroupTreeNode = groupTreePosition;
        }
        if( printable ) {
            applyMinY( area );
            boolean col = isMultiColumnRegion( ar );
            int y2 = bodyBottom;
            boolean isStartedMultipleColumns = false;
            boolean skip = false;
            if( !col ) {
                skip = startSubsection();
            } else {
                isStartedMultipleColumns = hasColumnSpacing();
                if( isStartedMultipleColumns ) {
                    y2 = currentY + getReportProperties().columnHeight;
                    // A fixed-height column that no longer fits moves to the next column or page
                    // before the area starts.
                    if( y2 > bodyBottom && currentY > bodyTop ) {
                        if( columnStartY == -1 ) {
                            columnStartY = currentY;
                        }
                        if( pageFinished ) {
                            renderPage();
                        } else {
                            finishColumn( col, true );
                        }
                        y2 = currentY + getReportProperties().columnHeight;
                    }
                }
            }
            area.markStart( currentY, pageNumber );
            // A keep-together area below the page top saves state so findNextBreakGroup can
            // restart it on a fresh page.
            boolean keepTogether = needsEmptyArea = currentY > bodyTop && ar.isKeepTogether( this );
            // Print-at-bottom only needs an empty-area retry with more than one section; on-demand
            // paging has no bottom.
            boolean emptyAreaRequired = area.isPrintAtBottomOfPage() && area.getSectionCount() > 1 && !isOnDemandPaging();
            if( needsEmptyArea || emptyAreaRequired ) {
                saveTransaction( emptyTransaction );
            }
            RenderListener listener = null;
            if( emptyAreaRequired ) {
                listener = new RenderListener() {
                    @Override
                    public void onEvent( int type ) {
                        switch( type ) {
                            // When the pending header is flushed on a new page the area restarts
                            // from there; once it moves on the listener is removed.
                            case 1:
                                AbstractReportEngine.this.saveTransaction( AbstractReportEngine.this.emptyTransaction );
                                area.markStart( AbstractReportEngine.this.currentY, AbstractReportEngine.this.pageNumber );
                                AbstractReportEngine.this.renderListeners.remove( this );
                                break;
                            case 2:
                                if( !area.isAtStart( AbstractReportEngine.this.currentY, AbstractReportEngine.this.pageNumber ) ) {
                                    AbstractReportEngine.this.renderListeners.remove( this );
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
                renderListeners.add( listener );
            }
            while( true ) {
                try {
                    int sectionCount = area.getSectionCount();
                    for( int ss = 0; ss < sectionCount; ss++ ) {
                        SectionRenderer section = area.getSectionRenderer( ss );
                        Section currentSection = section.getSection();
                        // Sections of type 25, the first section of type 28, and sections at the
                        // page top or after a finished page never start a new page.
                        if( (section.isNewPageBefore() || sectionBreakPending) && currentSection.type != 25
                            && (currentSection.type != 28 || ss != 0) && currentY > bodyTop && !pageFinished ) {
                            if( isOnDemandPaging() ) {
                                applyMinY( area );
                            } else {
                                finishColumnOrPage( true, false, false, false );
                            }
                        }
                        sectionBreakPending = false;
                        if( isPrintable( currentSection ) ) {
                            if( pageFinished ) {
                                renderPage();
                                if( !isStartedMultipleColumns ) {
                                    y2 = bodyBottom;
                                }
                            }
                            int savedWidth = 0;
                            if( hierarchicalGrouping ) {
                                // add temporary the group indent and reset after rendering
                                if( isRootEngine() ) {
                                    savedWidth = currentSection.width;
                                    currentSection.width -= currentX;
                                } else {
                                    savedWidth = subreportWidth;
                                    subreportWidth -= currentX;
                                }
                            }
                            int currentSectionPos = 0;
                            do {
                                int areaHeight = 0;
                                currentSection.x = currentX;
                                currentSection.y = currentY;
                                if( currentY <= y2 ) {
                                    areaHeight = renderSection( section, y2 - currentY, currentSectionPos, col, isStartedMultipleColumns );
                                    // When the footer height depends on formulas, the bottom is
                                    // recomputed after each section that fits.
                                    if( footerHeightVariable && !isStartedMultipleColumns && currentY + section.getRenderedHeight() <= y2 ) {
                                        // recompute page bottom
                                        computeFooterHeight();
                                        y2 = bodyBottom;
                                    }
                                    if( isStartedMultipleColumns ) {
                                        if( section.isContinued() ) {
                                            currentSection.resetRendering( this, section );
                                        }
                                        // In fixed-height columns a section is cut to the column
                                        // height instead of overflowing.
                                        if( areaHeight > y2 - currentY ) {
                                            section.setRenderedHeight( areaHeight = y2 - currentY );
                                        }
                                    }
                                }
                                // A keep-together section that would split on its first part is
                                // treated as not fitting.
                                boolean overflow = section.isContinued() && currentSectionPos == 0 && currentSection.isKeepTogether( this );
                                if( currentY + section.getRenderedHeight() <= y2 && !overflow ) {
                                    currentY += areaHeight;
                                    if( section.isContinued() ) {
                                        onSectionFinished( currentSection );
                                        Iterator it = sectionLines.getLines( currentSection );
                                        while( it.hasNext() ) {
                                            AbstractLineElement l = ((LineRange)it.next()).getLine();
                                            // Continued section lines that already ended on this
                                            // page are not carried to the next.
                                            if( areaHeight > l.getY2() && !l.isExtendToBottomOfSectionWhenPrinting() ) {
                                                it.remove();
                                            }
                                        }
                                        finishColumn( col, true );
                                        if( !isStartedMultipleColumns ) {
                                            y2 = bodyBottom;
                                        }
                                    } else {
                                        finishSection( section, areaHeight, currentSectionPos, col, isStartedMultipleColumns );
                                    }
                                } else if( needsPageBreak() ) {
                                    // The section does not fit, we need a page break and redo the section
                                    if( col && columnStartY == -1 ) {
                                        columnStartY = currentY;
                                    }
                                    restoreSection( section, true );
                                    finishColumn( col, true );
                                    if( !isStartedMultipleColumns ) {
                                        y2 = bodyBottom;
                                    }
                                    currentSection.evaluateFormulas();
                                    // After the page break the section's formulas may now suppress
                                    // it, so it is skipped.
                                    if( !isPrintable( currentSection ) ) {
                                        continue;
                                    }
                                    currentSection.y = currentY;
                                    currentSection.x = currentX;
                                    int toAdd;
                                    currentY += toAdd = renderSection( section, y2 - currentY, currentSectionPos, col, isStartedMultipleColumns );
                                    if( currentY <= y2 && !section.isContinued() ) {
                                        finishSection( section, toAdd, currentSectionPos, col, isStartedMultipleColumns );
                                    } else {
                                        onSectionFinished( currentSection );
                                        finishColumn( col, true );
                                        if( !isStartedMultipleColumns ) {
                                            y2 = bodyBottom;
                                        }
                                    }
                                } else {
                                    currentY += areaHeight;
                                    onSectionFinished( currentSection );
                                    finishColumn( col, true );
                                    if( !isStartedMultipleColumns ) {
                                        y2 = bodyBottom;
                                    }
                                }
                                sectionLines.commit( section );
                                currentSectionPos += section.getRenderedHeight();
                            } while( section.isContinued() );
                            if( section.isNewPageAfter() && (currentSection.type != 29 || ss != sectionCount - 1) && currentSection.type != 26 ) {
                                sectionBreakPending = true;
                            }
                            section.setLastRow( dataEngine.getRowSource().isLast() || dataEngine.getRowCount() == 0 );
                            if( hierarchicalGrouping ) {
                                if( isRootEngine() ) {
                                    currentSection.width = savedWidth;
                                } else {
                                    subreportWidth = savedWidth;
                                }
                            }
                        } else {
                            // this Section is not printable, therefore we need to touch the section only
                            skipSection( section );
                        }
                    }
                    // Only print-at-bottom areas that stayed on their start page loop again, moved
                    // down so they end at the bottom.
                    if( !emptyAreaRequired || currentY == area.getStartY() || pageNumber != area.getStartPage() ) {
                        break;
                    }
                    // the area was started on this page, so print it at the bottom again
                    applyMinY( area );
                    int newY = y2 - (currentY - area.getStartY());
                    // If the area is already at or below the bottom position, it stays where it
                    // is.
                    if( newY <= area.getStartY() ) {
                        break;
                    }
                    restoreTransaction( emptyTransaction );
                    currentY = newY;
                    bodyTop = newY;
                    sectionBreakPending = false;
                } catch( RenderRestartException restartException ) {
                    // Only a level 0 restart of a keep-together area is retried here; group
                    // restarts go up to the main loop.
                    if( restartException.level == 0 && keepTogether ) {
                        if( pageFinished ) {
                            renderPage();
                        }
                        if( ar.getType() == 5 && hasGroupTree() ) {
                            ensureGroupTreeUpTo( groupTreePosition );
                        }
                        continue;
                    }
                    throw restartException;
                } finally {
                    // The listener is removed on every exit, and remove tolerates null.
                    renderListeners.remove( listener );
                }
            }
            if( col ) {
                applyMinY( area );
            }
            if( !area.isAtStart( currentY, pageNumber ) ) {
                if( isStartedMultipleColumns ) {
                    currentY = y2;
                }
                if( col ) {
                    currentY += getReportProperties().rowGap;
                    if( getReportProperties().fillAcrossFirst ) {
                        finishColumn( col, false );
                    }
                }
            } else if( skip ) {
                restoreSubsection();
            }
        } else {
            // must be done. so we touch all sections.
            skipArea( area, false );
        }
        if( area.isNewPageAfter() && ar.type != 29 && ar.type != 26 ) {
            sectionBreakPending = true;
        }
        if( area.isResetPageNumberAfter() ) {
            newPageRequested = true;
        }
    }

    /**
     * Moves the current y position to the bottom of the underlays of the area.
     *
     * @param area the area
     */
    private void applyMinY( AreaRenderer area ) {
        Point point = underlayPositions.getMinPosition( area );
        // Only moves down, and only when the area starts left of or at the underlay.
        if( point != null && currentY < point.y && currentX <= point.x ) {
            currentY = point.y;
        }
    }

    /**
     * Called before the elements of a section are rendered.
     * @param section the section
     * @param length the available height
     * @throws AccessDeniedException on missing permissions
     * @throws ReportException on errors
     */
    protected void onSectionStart( SectionRenderer section, int length ) throws AccessDeniedException, ReportException {
        // Saved so restoreSection can undo a reset page number requested inside the section.
        savedNewPageRequested = newPageRequested;
    }

    /**
     * Writes the section to the driver.
     * @param section the section
     * @param width the width of the section
     * @param height the height of the section
     * @throws ReportException on errors
     */
    protected abstract void writeSection( SectionRenderer section, int width, int height ) throws ReportException;

    /**
     * Called after a section was rendered.
     * @param section the section
     * @param height the height of the section
     */
    protected abstract void onSectionEnd( SectionRenderer section, int height );

    /**
     * Renders a section.
     * 
     * @param section the section
     * @param length the available height
     * @param offset the already printed height of the section
     * @param isColumn true if the area uses columns
     * @param fixedColumnHeight true if the columns have a fixed height
     * @return the height to move the current position
     * @throws ReportException on errors
     */
    private final int renderSection( SectionRenderer section, int length, int offset, boolean isColumn, boolean fixedColumnHeight )
                                                               throws ReportException {
        groupTreeMark = groupTree.getNodeCount();
        Section currentSection = section.getSection();
        if( offset == 0 ) {
            for( SectionListener listener : listeners ) {
                listener.beforeSection( currentSection );
            }
        }
        if( isColumn ) {
            currentSection.width = columnWidth;
            if( columnStartY == -1 ) {
                columnStartY = currentY;
                onColumnChanged( columnStep, columnWidth, availableWidth );
            }
        } else {
            currentSection.width = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft()
                                   - getReportProperties().getMarginRight() - currentSection.x;
        }
        boolean deferred = section.isDeferred();
        int maxH = renderSectionElements( section, length, offset, isColumn, fixedColumnHeight );
        section.setRenderedHeight( maxH );
        // Underlay sections take no vertical space when they fit; they only record their bottom,
        // and a non-zero one forbids restoring the saved column state.
        if( section.isUnderlay() ) {
            if( length < maxH ) {
                return maxH;
            }
            underlayPositions.addPosition( currentX, currentY + maxH, section );
            if( maxH > 0 ) {
                savedColumnOffset = -1;
            }
            return 0;
        }
        // Deferred sections report zero height; their content is printed later.
        if( deferred ) {
            section.setRenderedHeight( 0 );
        }
        return maxH;
    }

    /**
     * Renders the elements of a section.
     *
     * @param section the section
     * @param length the available height
     * @param skip the already printed height of the section
     * @param isColumn true if the area uses columns
     * @param fixedColumnHeight true if the columns have a fixed height
     * @return the height of the section
     * @throws ReportException on errors
     */
    private final int renderSectionElements( SectionRenderer section, int length, int skip, boolean isColumn, boolean fixedColumnHeight )
                                                               throws ReportException {
        Section currentSection = section.getSection();
        if( currentSection.getHeight() == 0 && section.getElementCount() == 0 ) {
            drawSectionLines( section, 0, false );
            if( section.isResetPageNumberAfter() ) {
                newPageRequested = true;
            }
            return 0;
        }
        // save optimize data
        getFormulaContext().saveState( sectionTransaction.formulaState );
        sectionLines.save( sectionTransaction );
        if( getPageReferences() != null ) {
            pageReferenceMark = getPageReferences().size();
        }
        int hmax = 0;
        int y2 = 0;
        int ay = 0;
        boolean isCanceled = false;
        boolean overlayContinued = section.isContinued();
        section.setContinued( false );
        currentSectionRenderer = section;
        this.currentSection = currentSection;
        boolean suppressBlank = skip == 0 && section.isSuppressBlank();
        boolean isBlank = suppressBlank;
        if( !suppressBlank ) {
            hmax = Math.max( 0, currentSection.getHeight() - skip );
            // A section taller than the space is rolled back and returned with its full height so
            // the caller breaks the page, except in fixed-height columns where it is clipped.
            if( hmax > length ) {
                if( needsPageBreak() && !fixedColumnHeight ) {
                    onSectionStart( section, length );
                    restoreSection( section, true );
                    return hmax;
                }
                hmax = length;
            }
        }
        if( pendingGroupTreeNode >= 0 && currentSection.type != 25 && currentSection.type != 26 ) {
            ensureGroupTreeUpTo( pendingGroupTreeNode );
        }
        onSectionStart( section, length );
        if( skip == 0 ) {
            printedRowCount = 0;
        }
        boolean crossTabContinued = false;
        for( int l = 0; l < section.getElementCount(); l++ ) {
            ElementRenderer renderer = section.getElementRenderer( l );
            Element element = renderer.getElement();
            int cy = element.y;
            if( element instanceof AbstractLineElement ) {
                y2 = ((AbstractLineElement)element).getY2();
            }
            boolean isCrossTab = element.type == 49;
            // On a continued section only elements below the printed height, or themselves
            // continued, are processed.
            if( !overlayContinued || element.continued || element.y >= skip ) {
                if( !isCrossTab ) {
                    if( section.isDeferred() ) {
                        section.setContinued( true );
                        continue;
                    }
                    if( skip > 0 ) {
                        // move the element up by the already printed height
                        int borderPos = BorderUtils.getTopBorderHeight( (BorderProperties)element );
                        // Elements are moved up by the printed height but never above their top
                        // border.
                        element.y = Math.max( borderPos, element.y - skip );
                        if( element instanceof AbstractLineElement ) {
                            ((AbstractLineElement)element).setY2( Math.max( borderPos, y2 - skip ) );
                        }
                    }
                }
                if( !ElementUtils.isSuppressed( element ) && element.x < currentSection.width && (!suppressBlank || section.isPrintAllElements()) ) {
                    if( element.y >= length ) {
                        // the element starts on the next page
                        hmax = Math.max( hmax, length );
                        section.setContinued( true );
                        if( isBlank ) {
                            isBlank = isElementEmpty( element );
                        }
                    } else if( element.type == 42 && bodyBottom > element.getHeight() && element.y + element.getHeight() > length
                               && element.y > 0 ) {
                        // the chart does not fit, move it to the next page
                        element.continued = true;
                        section.setContinued( true );
                    } else {
                        switch( element.getType() ) {
                            case 35: { // text
                                int on = BorderUtils.getBorderHeight( (BorderProperties)element );
                                try {
                                    ay = renderText( (TextRenderer)renderer, length - element.y - on );
                                } catch( PageReferenceException e ) {
                                    ay = element.y + element.getHeight() + on;
                                }
                                if( isBlank && ay > 0 ) {
                                    isBlank = isTextEmpty( (Text)element );
                                }
                                break;
                            }
                            case 36: { // field
                                int on = BorderUtils.getBorderHeight( (BorderProperties)element );
                                try {
                                    ay = renderField( (FieldRenderer)renderer, length - element.y - on );
                                } catch( PageReferenceException e ) {
                                    ay = element.y + element.getHeight() + on;
                                }
                                if( ay > 0 ) {
                                    isBlank = false;
                                }
                                break;
                            }
                            case 37:
                            case 38: { // line and box
                                AbstractLineElement line = (AbstractLineElement)element;
                                line.continued = false;
                                if( currentSection != line.getEndSection() && line.getEndSection() != null
                                    || line.isExtendToBottomOfSectionWhenPrinting() ) {
                                    LineRange ruler = sectionLines.getRange( line );
                                    if( ruler.getStartY() < 0 ) {
                                        ruler.setStartY( currentSection.y + element.y );
                                    }
                                    break;
                                }
                                if( line.type == 37 ) {
                                    drawLine( currentSection.y, (Line)element );
                                    break;
                                }
                                drawLineElement( currentSection.y, line );
                                if( isCompatibilityLevel10() ) {
                                    // At compatibility level 10 a box contributes its height, plus
                                    // 75 for a drop shadow.
                                    ay = line.getY2() + (BorderUtils.hasDropShadow( line ) ? 75 : 0);
                                }
                                break;
                            }
                            case 39: // subreport
                                ay = renderSubreport( (Subreport)element,
                                                      length - element.y - BorderUtils.getBorderHeight( (BorderProperties)element ) );
                                if( ay > 0 ) {
                                    isBlank = false;
                                }
                                break;
                            case 42: // chart
                                element.continued = false;
                                ay = writeChart( (Chart2)element );
                                isBlank = false;
                                break;
                            case 46:
                                element.continued = false;
                                ay = writeImage( (ImageRenderer)renderer,
                                                 length - element.y - BorderUtils.getBorderHeight( (BorderProperties)element ) );
                                if( ay > 0 ) {
                                    isBlank = false;
                                }
                                break;
                            case 48:
                                ay = writePicture( (ImageRenderer)renderer,
                                                   length - element.y - BorderUtils.getBorderHeight( (BorderProperties)element ) );
                                if( ay > 0 ) {
                                    isBlank = false;
                                }
                                break;
                            case 49: { // crosstab
                                CrossTabRenderer ctl = (CrossTabRenderer)renderer;
                                ay = writeCrossTab( ctl, length - element.y );
                                CrossTabLayout crossTab = ctl.getLayout();
                                if( crossTab != null ) {
                                    crossTabContinued = !crossTab.isComplete();
                                }
                                isBlank = false;
                                break;
                            }
                            case 68: { // java bean
                                int top = element.y + BorderUtils.getBorderHeight( (BorderProperties)element );
                                writeJavaBean( (JavaBean)element, length - top );
                                ay = top + element.getHeight();
                                isBlank = false;
                                break;
                            }
                            case 70:
                                ay = writeCustomElement( renderer );
                                break;
                            case 71:
                                ay = writeExtendedElement( renderer );
                                break;
                            case 72:
                                ay = writeDocumentElement( (EmbeddedDocumentRenderer)renderer );
                                break;
                            default:
                                throw new IllegalStateException( "Unknown elment type: " + element.getType() );
                        }
                        if( ay > hmax ) {
                            hmax = ay;
                        }
                        if( element.continued ) {
                            section.setContinued( true );
                            isBlank = false;
                        }
                    }
                } else if( element.type == 36 && element.getField().type == 13 ) {
                    // evaluate formulas of not printed fields
                    try {
                        getDataEngine().getFieldValue( false, element.getField() );
                    } catch( PageReferenceException e ) {
                        getPageReferences().remove( e );
                    }
                }
            }
            // restore the original position
            element.y = cy;
            if( element instanceof AbstractLineElement ) {
                ((AbstractLineElement)element).setY2( y2 );
            }
        }
        section.setCrossTabContinued( crossTabContinued );
        // Sections of type 25 and 26 never continue on a next page.
        if( section.isContinued() && (currentSection.type == 25 || currentSection.type == 26) ) {
            section.setContinued( false );
            for( int l = 0; l < section.getElementCount(); l++ ) {
                section.getElementRenderer( l ).getElement().continued = false;
            }
        }
        if( isBlank ) {
            section.setContinued( false );
            hmax = 0;
        }
        // the section can not be shorter than its height
        if( hmax > 0 && hmax < currentSection.getHeight() - skip && !overlayContinued && !section.isContinued() ) {
            hmax = currentSection.getHeight() - skip;
        }
        if( hmax > length && !needsPageBreak() ) {
            hmax = length;
        }
        // A section with no height in a non-zero space, or one left blank, is cancelled and its
        // lines discarded.
        if( length != 0 && hmax <= 0 || isBlank ) {
            // section is canceled
            sectionLines.discard( section );
            restoreSection( section, false );
            isCanceled = true;
        } else {
            int width;
            if( isRootEngine() ) {
                width = currentSection.width;
            } else if( isColumn ) {
                width = columnWidth;
            } else {
                width = subreportWidth;
            }
            writeSection( section, width, hmax );
            if( pendingGroupTreeNode >= 0 && currentSection.type != 25 && currentSection.type != 26 ) {
                pendingGroupTreeNode = -1;
            }
        }
        drawSectionLines( section, hmax, isCanceled );
        if( hmax == 0 ) {
            // if the section has no height, then the lines of it start at its position
            Iterator it = sectionLines.getAllLines();
            while( it.hasNext() ) {
                LineRange ruler = (LineRange)it.next();
                if( ruler.getLine().parentSection == currentSection && ruler.getStartY() > currentSection.y ) {
                    ruler.setStartY( currentSection.y );
                }
            }
        }
        if( !isCanceled ) {
            onSectionEnd( section, hmax );
        }
        // A reset of the page number after an empty last part applies to the previous page.
        if( section.isLastPart() && section.isResetPageNumberAfter() ) {
            if( hmax == 0 && skip > 0 ) {
                updatePageNumber( pageNumber - 1 );
            } else {
                newPageRequested = true;
            }
        }
        return hmax;
    }

    /**
     * Checks if all field parts of the text are empty.
     * @param text the text
     * @return true if the text has no value
     */
    private boolean isTextEmpty( Text text ) {
        for( int p = 0; p < text.getParagraphCount(); p++ ) {
            Paragraph par = text.getParagraph( p );
            for( int i = 0; i < par.getPartCount(); i++ ) {
                // Part type 60 is a field part; text counts as empty only if each paragraph's
                // first field is null.
                if( par.getPart( i ).getType() == 60 ) {
                    Field field = ((FieldPart)par.getPart( i )).getField();
                    try {
                        if( dataEngine.getFieldValue( false, field ) == null ) {
                            break; // next paragraph
                        }
                        return false;
                    } catch( Exception e ) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks if the element has no value.
     * 
     * @param element the element
     * @return true if the element is empty
     * @throws ReportException on error
     */
    private boolean isElementEmpty( Element element ) throws ReportException {
        switch( element.getType() ) {
            case 35:
                return isTextEmpty( (Text)element );
            case 36:
                try {
                    Object value = dataEngine.getFieldValue( false, element.getField() );
                    return value == null || "".equals( value );
                } catch( PageReferenceException e ) {
                    return false;
                }
            case 39:
            case 42:
            case 49:
            case 68:
                return false;
            default:
                return true;
        }
    }

    /**
     * Touches a section that is not printed.
     *
     * @param operArea the section
     * @throws ReportException if there is an error in a printing components
     */
    protected void skipSection( SectionRenderer operArea ) throws ReportException {
        // Skipped sections still set the tree mark, formula values and line starts so totals and
        // multi-section lines stay right.
        groupTreeMark = groupTree.getNodeCount();
        Section section = operArea.getSection();
        section.x = currentX;
        section.y = currentY;
        Element[] sectionsElements = section.getElements();
        for( int l = 0; l < sectionsElements.length; l++ ) {
            Element element = sectionsElements[l];
            switch( element.type ) {
                case 36:
                    if( element.getField().type == 13 ) {
                        try {
                            dataEngine.getFieldValue( false, element.getField() );
                        } catch( PageReferenceException e ) {
                            getPageReferences().remove( e );
                        }
                    }
                    break;
                case 37:
                case 38:
                    if( !ElementUtils.isSuppressed( element ) && element.x < currentX + section.width ) {
                        AbstractLineElement line = (AbstractLineElement)element;
                        if( section != line.getEndSection() && line.getEndSection() != null ) {
                            LineRange ruler = sectionLines.getRange( line );
                            if( ruler.getStartY() < 0 ) {
                                ruler.setStartY( section.y );
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        operArea.setLastRow( dataEngine.getRowSource().isLast() || dataEngine.getRowCount() == 0 );
        if( !lineFlushPending ) {
            drawSectionLines( operArea, 0, false );
            sectionLines.commit( operArea );
        }
        if( operArea.isNewPageAfter() ) {
            int rowIdx = section.indexOf();
            int len = ((Area)section.getParent()).getSectionCount();
            // New-page-after is ignored on the last section of type 29 and on type 26.
            if( (section.type != 29 || rowIdx != len - 1) && section.type != 26 ) {
                sectionBreakPending = true;
            }
        }
        if( operArea.isResetPageNumberAfter() ) {
            newPageRequested = true;
        }
    }

    /**
     * Touches all sections of an area that is not printed.
     *
     * @param area the area
     * @param ignoreNewPageBefore true if a new page before the sections is ignored
     * @throws ReportException on exception
     */
    private void skipArea( AreaRenderer area, boolean ignoreNewPageBefore ) throws ReportException {
        for( int i = 0; i < area.getSectionCount(); i++ ) {
            SectionRenderer section = area.getSectionRenderer( i );
            if( !ignoreNewPageBefore && section.isNewPageBefore() ) {
                sectionBreakPending = true;
            }
            skipSection( section );
        }
    }

    /** Draws the lines which end in the section.
     * @param section the section
     * @param hasLength the height of the section
     * @param isCanceled true if the section is canceled
     * @throws ReportException on errors
     */
    protected void drawSectionLines( SectionRenderer section, int hasLength, boolean isCanceled ) throws ReportException {
        Section si = section.getSection();
        Iterator l = sectionLines.getLines( si );
        while( l.hasNext() ) {
            LineRange allPos = (LineRange)l.next();
            AbstractLineElement element = allPos.getLine();
            boolean multiSection = element.isMultiSectionElement();
            if( allPos.hasEndY() && multiSection ) {
                allPos.setEndY( element.isExtendToBottomOfSectionWhenPrinting() ? currentY + hasLength
                                : si.y + Math.min( element.getY2(), hasLength ) );
            } else {
                int y = allPos.getStartY();
                int y2;
                if( element.isExtendToBottomOfSectionWhenPrinting() ) {
                    if( element.type == 37 ) {
                        // A horizontal extending line that is not multi-section is drawn at the
                        // section bottom, inset by its line width.
                        boolean cancelLine = element.y == element.getY2() && !multiSection;
                        if( cancelLine && section.isContinued() ) {
                            allPos.setStartY( -1 );
                            continue;
                        }
                        y = cancelLine ? currentY + hasLength - element.lineWidth : allPos.getStartY();
                        y2 = cancelLine ? y : currentY + hasLength;
                    } else {
                        y2 = currentY + hasLength;
                        if( isCompatibilityLevel10() && BorderUtils.hasDropShadow( element ) ) {
                            y2 -= 75;
                        }
                    }
                    allPos.setStartY( -1 );
                } else if( element.getY2() > hasLength ) {
                    y2 = si.y + hasLength;
                } else {
                    y2 = si.y + element.getY2();
                }
                if( y2 > y || !multiSection ) {
                    drawLineRange( allPos, element.x, y, element.getX2(), y2, element );
                    // Lines of type 25 sections are drawn once; in type 29 they are also
                    // suppressed for later pages.
                    if( element.parentSection.type == 25 ) {
                        if( si.type == 29 ) {
                            element.suppressFixed = true;
                            element.suppressFormula = null;
                        }
                        l.remove();
                        continue;
                    }
                }
            }
            if( !multiSection && !section.isContinued() ) {
                l.remove();
            }
        }
    }

    /**
     * Called after a section was finished.
     *
     * @param section the section
     */
    protected void onSectionFinished( Section section ) {
        lastSectionRow = dataEngine.getRowPosition();
    }

    /**
     * Writes the Text element.
     *
     * @param operText the text element renderer
     * @param length the remaining height on this page
     * @return calculated height of the text
     * @throws ReportException if problems occur while text writing
     */
    protected int renderText( TextRenderer operText, int length ) throws ReportException {
        return writeLabel( operText.getElement(), length );
    }

    /**
     * Writes a text element.
     *
     * @param text to write
     * @param length the remaining height on this page
     * @return calculated height of the element
     * @throws ReportException if not success
     */
    @Deprecated
    protected int writeLabel( Text text, int length ) throws ReportException {
        throw new ReportException( "writeLabel not implemented", 0 );
    }

    /**
     * Writes a field element.
     *
     * @param operField the field element renderer
     * @param length the remaining height on this page
     * @return calculated height of the field
     * @throws ReportException if problems occur while writing
     */
    protected int renderField( FieldRenderer operField, int length ) throws ReportException {
        return writeField( operField.getElement(), length );
    }

    /**
     * Write the field element.
     *
     * @param f the field element
     * @param length the remaining height on this page
     * @return calculated height of the field
     * @throws ReportException if problems occur while field writing
     */
    @Deprecated
    protected int writeField( FieldElement f, int length ) throws ReportException {
        throw new ReportException( "writeField not implemented", 0 );
    }

    /**
     * Draws a line with a vertical offset.
     *
     * @param y the vertical offset
     * @param line line element
     */
    final void drawLine( int y, Line line ) {
        drawLine( line.getX(), line.getY() + y, line.getX2(), line.getY2() + y, line, false );
    }

    /**
     * Draws a line.
     * 
     * @param x1 Left top x
     * @param y1 Left top y
     * @param x2 Right bottom x
     * @param y2 Right bottom y
     * @param line the line element
     * @param range true if the coordinates are a line range
     */
    protected abstract void drawLine( int x1, int y1, int x2, int y2, Line line, boolean range );

    /**
     * Draws a line or box with a vertical offset.
     *
     * @param y the vertical offset
     * @param element line element
     * @throws ReportException on errors
     */
    final void drawLineElement( int y, AbstractLineElement element ) throws ReportException {
        drawLineElement( element.getX(), element.getY() + y, element.getX2(), element.getY2() + y, element, false );
    }

    /**
     * Draws a line or box.
     * @param x x
     * @param y y
     * @param x2 x2
     * @param y2 y2
     * @param el the element
     * @param range true if the coordinates are a line range
     * @throws ReportException on errors
     */
    protected abstract void drawLineElement( int x, int y, int x2, int y2, AbstractLineElement el, boolean range ) throws ReportException;

    /**
     * Draws a line range.
     * @param range the line range
     * @param x1 x1
     * @param y1 y1
     * @param x2 x2
     * @param y2 y2
     * @param element the element
     * @throws ReportException on errors
     */
    protected void drawLineRange( @Nonnull LineRange range, int x1, int y1, int x2, int y2,
                                  @Nonnull AbstractLineElement element ) throws ReportException {
        if( element.type == 37 ) {
            drawLine( x1, y1, x2, y2, (Line)element, false );
        } else {
            drawLineElement( x1, y1, x2, y2, element, true );
        }
    }

    /**
     * Write an image element.
     *
     * @param picture the image renderer
     * @param length the remaining height on this page
     * @return the used height
     * @throws ReportException if not success
     */
    protected abstract int writeImage( ImageRenderer picture, int length ) throws ReportException;

    /**
     * @param chart the chart
     * @return the used height
     */
    protected abstract int writeChart( Chart2 chart );

    /**
     * @param picture the image renderer
     * @param length the remaining height on this page
     * @return the used height
     * @throws ReportException if problem occurs
     */
    protected abstract int writePicture( ImageRenderer picture, int length ) throws ReportException;

    /**
     * @param page the given page number
     * @return the data of the page
     * @throws ReportException if problem occurs
     */
    final byte[] getPageData( int page ) throws ReportException {
        if( getEngine().renderError != null ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( getEngine().renderError );
        }
        int realPageNum = page;
        // The page number is clamped to 1..pageCount and corrections are logged.
        if( page > output.getPageCount() ) {
            page = output.getPageCount();
        }
        if( page < 1 ) {
            page = 1;
        }
        if( realPageNum != page ) {
            BaseUtils.info( "Warning: corrected page# " + realPageNum + " to page# " + page );
        }
        return output.getPageData( page );
    }

    /**
     * Sets the position of the subreport in the main report.
     *
     * @param subEngine the subreport engine
     * @param element the subreport element
     */
    protected void linkSubreport( T subEngine, Subreport element ) {
        ((AbstractReportEngine)subEngine).subreportX = element.x + currentX + getReportProperties().getMarginLeft();
        ((AbstractReportEngine)subEngine).subreportY = element.y + currentY + getReportProperties().getMarginTop();
        subEngine.subreportWidth = element.getWidth();
        // In multi-column mode the parent's own subreport offset is added to nest the position.
        if( multiColumn ) {
            ((AbstractReportEngine)subEngine).subreportY += subreportY;
        }
    }

    /**
     * Writes a page of a subreport.
     * @param subEngine the subreport engine
     * @param subreport the subreport element
     * @param height the height
     * @param continued true if the subreport is continued
     * @param pageData the page data
     * @throws ReportException on errors
     */
    protected abstract void writeSubreport( AbstractReportEngine subEngine, Subreport subreport, int height, boolean continued,
                                            byte[] pageData ) throws ReportException;
    
    /**
     * Sets the page number of all fields.
     *
     * @param fv the fields
     * @param pn the page number
     */
    void setPageNumber( FormulaField[] fv, int pn ) {
        if( fv == null ) {
            return;
        }
        for( int f = 0; f < fv.length; f++ ) {
            fv[f].setPageNumber( pn );
        }
    }

    /**
     * Removes the rendering state of a section
     * @param section the section
     */
    private void resetSection( SectionRenderer section ) {
        section.getSection().resetRendering( this, section );
    }

    /**
     * Removes the rendering state of the continued sections of an area
     * @param area the area
     */
    private void resetArea( AreaRenderer area ) {
        for( int i = 0; i < area.getSectionCount(); i++ ) {
            SectionRenderer section = area.getSectionRenderer( i );
            if( section.isContinued() ) {
                resetSection( section );
            }
        }
    }

    private void resetSectionRendering() {
        AreaRenderer[] areas = { pageHeaderBand, pageFooterBand, reportHeaderBand, reportFooterBand, detailBand };
        for( int i = 0; i < areas.length; i++ ) {
            AreaRenderer area = areas[i];
            if( area != null ) {
                resetArea( area );
            }
        }
        if( groupAreas == null ) {
            return;
        }
        for( int i = 0; i < groupAreas.length; i++ ) {
            GroupRenderer group = groupAreas[i];
            if( group != null ) {
                resetArea( group.getHeader() );
                if( group.getFooter() != null ) {
                    resetArea( group.getFooter() );
                }
            }
        }
    }
    
    /**
     * Checks if the prompt values have changed since the last call.
     * @return true if data must be refetched.
     */
    private final boolean shouldRefetchPrompts() {
        if( getPrompts() == null ) {
            // Without prompts data is fetched only the first time.
            if( promptValues == null ) {
                promptValues = new Object[0];
                return true;
            }
            BaseUtils.info( "do not re-execute (no prompts and second call)" );
            return false;
        }
        if( promptValues == null ) {
            promptValues = new Object[getPrompts().length];
            for( int i = 0; i < getPrompts().length; i++ ) {
                promptValues[i] = getPrompts()[i].getValue();
            }
            return true;
        }
        boolean hasChanged = false;
        for( int i = 0; i < getPrompts().length; i++ ) {
            // Only a changed prompt value causes a refetch; comparison uses the formula
            // comparator.
            if( getFormulaContext().getComparator().compare( getPrompts()[i].getValue(), promptValues[i], true ) != 0 ) {
                promptValues[i] = getPrompts()[i].getValue();
                hasChanged = true;
            }
        }
        if( hasChanged ) {
            return true;
        }
        BaseUtils.info( "do not re-execute (all prompts have the same value)" );
        return false;
    }

    /**
     * Renders a subreport.
     *
     * @param subreport the subreport element
     * @param length the remaining height on this page
     * @return the used height
     * @throws ReportException if subreport rendering error
     */
    final int renderSubreport( Subreport subreport, int length ) throws ReportException {
        setCurrentElement( subreport );
        int index = 0;
        boolean cancel = subreport.continued;
        AbstractReportEngine currentSubreportEngine = null;
        int i = 0;
        while( i < subreportEngines.size() ) {
            AbstractReportEngine engine = subreportEngines.get( i );
            if( engine.reportIndex != subreport.reportIndex ) {
                i++;
                continue;
            }
            currentSubreportEngine = engine;
            currentSubreportEngine.subreport = subreport;
            currentSubreportEngine.listIndex = i;
            index = i;
            break;
        }
        if( currentSubreportEngine == null ) {
            return 0;
        }
        if( subreport.links != null ) {
            // On-demand subreports only write a link with their prompt values and are not rendered
            // now.
            if( subreport.onDemand ) {
                if( subreport.titleFormula != null ) {
                    try {
                        subreport.title = (String)subreport.titleFormula.evaluate( (Field)null, (Object)null );
                    } catch( Exception e ) {
                        BaseUtils.printStackTrace( e );
                    }
                }
                if( subreport.title == null ) {
                    subreport.title = currentSubreportEngine.getSummaryInfo().getReportTitle();
                    if( subreport.title == null ) { // then use file name
                        subreport.title = currentSubreportEngine.reportLocation.getFile();
                    }
                }
                StringBuilder parameter = new StringBuilder();
                parameter.append( "type=0&subreport=" );
                parameter.append( index );
                for( int j = 0; j < subreport.links.length; j++ ) {
                    SubreportLink link = subreport.links[j];
                    try {
                        link.getPromptField().value = dataEngine.getFieldValue( false, link.mainField );
                    } catch( Exception e ) {
                        BaseUtils.printStackTrace( e );
                    }
                }
                if( currentSubreportEngine.getPrompts() != null ) {
                    for( int j = 0; j < currentSubreportEngine.getPrompts().length; j++ ) {
                        PromptField prompt = currentSubreportEngine.getPrompts()[j];
                        String value = EncodingFunctions.encodeUrlParameter( PromptUtils.defaultPrompt( prompt.getValue(), prompt.valueType ) );
                        parameter.append( "&prompt" ).append( j ).append( '=' ).append( value );
                    }
                }
                subreport.hyperlinkUrl = EncodingFunctions.encodeUrlParameter( parameter.toString() );
                writeSubreport( currentSubreportEngine, subreport, subreport.getHeight(), false, null );
                return subreport.y + subreport.getHeight() + BorderUtils.getBorderHeight( subreport );
            }
            currentSubreportEngine.getReportProperties().setMarginTop( 0 );
            currentSubreportEngine.getReportProperties().setMarginRight( 0 );
            currentSubreportEngine.getReportProperties().setMarginLeft( 0 );
            currentSubreportEngine.getReportProperties().setMarginBottom( 0 );
            Engine.applySubreportPaper( subreport );
            if( currentSubreportEngine.getPrompts() != null ) {
                // fill list of all prompts
                ArrayList<PromptField> list = new ArrayList<>( currentSubreportEngine.getPrompts().length );
                for( int j = 0; j < currentSubreportEngine.getPrompts().length; j++ ) {
                    list.add( currentSubreportEngine.getPrompts()[j] );
                }
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "pass " + subreport.links.length + " prompts to " + currentSubreportEngine.getSummaryInfo().getReportTitle() );
                }
                for( int j = 0; j < subreport.links.length; j++ ) {
                    SubreportLink link = subreport.links[j];
                    try {
                        PromptField linkedField = link.getPromptField();
                        linkedField.value = dataEngine.getFieldValue( false, link.mainField );
                        linkedField.valueSet = true;
                        list.remove( linkedField ); // no autolinkage needed for this prompt
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "pass prompt: " + linkedField.getName() + "=" + link.mainField.getName() );
                        }
                    } catch( Exception e ) {
                        BaseUtils.printStackTrace( e );
                    }
                }
                // autolink other values from the main report
                linkPrompts( currentSubreportEngine, subreport, list );
            }
        }
        // No space left: the subreport waits for the next page with pageIndex -1.
        if( length <= 0 ) {
            subreport.continued = true;
            subreport.pageIndex = -1;
            return 0;
        }
        boolean maxHeightRendering = ElementUtils.canGrow( subreport );
        if( maxHeightRendering ) {
            currentSubreportEngine.getReportProperties().setPaperHeight( length );
        } else {
            currentSubreportEngine.getReportProperties().setPaperHeight( subreport.getHeight() );
        }
        currentSubreportEngine.computeColumnLayout();
        linkSubreport( (T)currentSubreportEngine, subreport );
        synchronized( currentSubreportEngine ) {
            // A new subreport instance restarts its engine and fetch; a continued one only asks
            // the running thread for the next page.
            if( !cancel || subreport.pageIndex <= 0 ) {
                if( !currentSubreportEngine.isFinished() && currentSubreportEngine.output != null ) {
                    currentSubreportEngine.stopRendering();
                }
                currentSubreportEngine.output = null;
                currentSubreportEngine.setFinished( false );
                DataEngine subEngine = currentSubreportEngine.getDataEngine();
                try {
                    DatabaseTables dbts = currentSubreportEngine.getDatabaseTables();
                    Datasource dts = dbts.getDatasource( 0 );
                    boolean rowsetDetected = false;
                    subEngine.setFetchFinished( false );
                    subEngine.resetForSubreport();
                    // A fetch error of the parent or of this subreport is reported instead of
                    // rendering.
                    if( subreportError != null ) {
                        throw subreportError;
                    }
                    if( currentSubreportEngine.subreportError != null ) {
                        throw currentSubreportEngine.subreportError;
                    }
                    DataFactory dataFactory = dts.getDataFactory();
                    boolean fetched = false;
                    if( !DatabaseUtils.useJdbcDriver( dataFactory ) && dataFactory.getReportDataPerInstance() ) {
                        DatabaseUtils.getReportData( dataFactory, currentSubreportEngine.getEngine(), dts.getDataSourceConfigurationName() );
                    } else if( dataFactory.getReportDataPerInstance() && !currentSubreportEngine.skipDataFetch
                               && currentSubreportEngine.shouldRefetchPrompts() ) {
                        subEngine.fetch( dbts, dts );
                        fetched = true;
                    } else {
                        if( subEngine.getPromptFields() == null ) {
                            subEngine.setPromptFields( new ArrayList<>() );
                        }
                        subEngine.setRowSource( RowSourceFactory.create( subEngine.getSourceRows(), subEngine ) );
                        rowsetDetected = true;
                    }
                    currentSubreportEngine.resetSectionRendering();
                    setPageNumber( currentSubreportEngine.formulaFields, 1 );
                    currentSubreportEngine.getFormulaContext().resetState();
                    subEngine.prepareFetch();
                    subEngine.resetRowState();
                    try {
                        subEngine.setSecondPass( rowsetDetected );
                        if( !fetched && CoreData.isEnabled() ) {
                            RowSource sourceRows = subEngine.getSourceRows();
                            subEngine.setSourceRows( subEngine.getRowSource() );
                            DatabaseCore.prepareCoreData( currentSubreportEngine );
                            subEngine.setSourceRows( sourceRows );
                        }
                        subEngine.applyRecordSelection();
                        if( subEngine.needsSecondPass() ) {
                            subEngine.setSecondPass( true );
                            subEngine.applyRecordSelection();
                        }
                        subEngine.applyGroupSelection( currentSubreportEngine.getGroupSelectionFormula() );
                    } catch( FetchCancelledException e ) {
                        BaseUtils.error( "Data fetching procedure was broken because the engine was stopped." );
                        currentSubreportEngine.stopRequested = true;
                        cancelSubreport( currentSubreportEngine, subreport );
                        subreport.continued = false;
                        return 0;
                    }
                    subEngine.setFetchFinished( true );
                    if( currentSubreportEngine.getReportProperties().isSuppressIfNoRows() && subEngine.getRowCount() == 0 ) {
                        BaseUtils.info( "SKIP SUBREPORT: " + currentSubreportEngine.getSummaryInfo().getReportTitle() );
                        cancelSubreport( currentSubreportEngine, subreport );
                        subreport.continued = false;
                        return 0;
                    }
                    currentSubreportEngine.getReportProperties().setPaperWidth( subreport.getWidth() );
                    subreport.pageIndex = 0;
                    // The subreport renders on its own thread; this one waits until the first page
                    // is ready.
                    ThreadPool.DEFAULT.startSubThread( currentSubreportEngine, new RenderSession( currentSubreportEngine ) );
                    try {
                        currentSubreportEngine.wait();
                    } catch( InterruptedException e1 ) {
                        // ignore
                    }
                } catch( Exception e ) {
                    if( currentSubreportEngine.getSummaryInfo().getReportTitle() != null
                        && currentSubreportEngine.getSummaryInfo().getReportTitle().length() > 0 ) {
                        BaseUtils.info( "Unable to execute sub-report: '" + currentSubreportEngine.getSummaryInfo().getReportTitle() + "'" );
                    } else {
                        BaseUtils.info( "Unable to execute sub-report" );
                    }
                    BaseUtils.printStackTrace( e );
                    writeSubreport( currentSubreportEngine, subreport, subreport.getHeight(), false, null );
                    subreport.continued = false;
                    return 0;
                } finally {
                    // release all locks
                    subEngine.setFetchFinished( true );
                }
            } else {
                if( currentSubreportEngine.output == null ) {
                    throw new RuntimeException( "Internal error, pages is null for " + currentSubreportEngine );
                }
                if( !currentSubreportEngine.isFinished() ) {
                    // render the next page of the subreport
                    currentSubreportEngine.notify();
                    try {
                        currentSubreportEngine.wait();
                    } catch( InterruptedException e ) {
                        // ignore
                    }
                }
            }
        }
        if( currentSubreportEngine.stopRequested ) {
            cancelSubreport( currentSubreportEngine, subreport );
            subreport.continued = false;
            return 0;
        }
        // Grows across pages while the subreport has unfinished or unread pages.
        boolean moveToNextPage = maxHeightRendering
                                 && (!currentSubreportEngine.isFinished() || currentSubreportEngine.output.getPageCount() - 1 > subreport.pageIndex);
        int height;
        byte[] pageData;
        try {
            // An index past the recorded heights ends the subreport, like a missing page.
            int pageHeight = currentSubreportEngine.pageHeights.elementAt( subreport.pageIndex++ );
            if( pageHeight == 0 && !moveToNextPage && subreport.isSuppressIfBlank() ) {
                cancelSubreport( currentSubreportEngine, subreport );
                subreport.continued = false;
                return 0;
            }
            height = Math.max( pageHeight, subreport.getHeight() );
            pageData = currentSubreportEngine.getPageData( subreport.pageIndex );
        } catch( Throwable err ) {
            if( BaseUtils.isDebug() && !(err instanceof ArrayIndexOutOfBoundsException) ) {
                BaseUtils.debug( err );
            }
            // no more pages
            cancelSubreport( currentSubreportEngine, subreport );
            subreport.continued = false;
            return 0;
        }
        // A keep-together subreport that needs more pages and is below the page top starts on the
        // next page.
        if( moveToNextPage && !cancel && currentY > bodyTop && subreport.isKeepTogether( this ) ) {
            // the subreport starts on the next page
            subreport.continued = true;
            subreport.pageIndex = -1;
            cancelSubreport( currentSubreportEngine, subreport );
            return 0;
        }
        writeSubreport( currentSubreportEngine, subreport, height, cancel, pageData );
        if( !subreport.continued && height > 0 ) {
            height += subreport.y;
        }
        subreport.continued = moveToNextPage;
        return height + BorderUtils.getBorderHeight( subreport );
    }

    /**
     * Cancels the subreport.
     *
     * @param engine the subreport engine
     * @param subreport the subreport element
     * @throws ReportException on error
     */
    protected void cancelSubreport( AbstractReportEngine engine, Subreport subreport ) throws ReportException {
    }

    /**
     * Links values from the main report prompt fields to subreport prompt fields
     *
     * @param subEngine the subreport engine
     * @param subreport the subreport element
     * @param list the prompt fields of the subreport without a link
     */
    private void linkPrompts( AbstractReportEngine subEngine, Subreport subreport, ArrayList<PromptField> list ) {
        for( int i = 0; i < list.size(); i++ ) {
            PromptField field = list.get( i );
            if( field.linkTarget != null ) {
                boolean linked = false;
                for( int f = 0; getPrompts() != null && f < getPrompts().length; f++ ) {
                    // Unlinked subreport prompts take the value of a main report prompt with the
                    // same name, else the link with the same index.
                    if( getPrompts()[f].name.equalsIgnoreCase( field.name ) ) {
                        linked = true;
                        field.value = getPrompts()[f].value;
                        BaseUtils.info( "linking prompt value " + getPrompts()[f].value + " from main report prompt field >"
                                        + getPrompts()[f].name + "< to subreport prompt field >" + getPrompts()[f].name + "<" );
                        break;
                    }
                }
                if( !linked && subreport.links != null && i < subreport.links.length ) {
                    field.value = subreport.links[i].getPromptField().value;
                    BaseUtils.info( "linking link value " + field.value + " from subreport link nr " + i
                                    + " to subreport prompt field >" + field.name + "<" );
                }
            }
        }
    }

    /**
     * Stops the rendering of this engine and waits until it is finished.
     */
    synchronized void stopRendering() {
        // Loops because the subreport may wake before finishing; each pass repeats the stop
        // request.
        while( !isFinished() ) {
            stopRequested = true;
            notify();
            try {
                wait();
            } catch( InterruptedException e ) {
                // ignore
            }
        }
    }

    /**
     * @param element the element
     * @return the FontMetrics of the element
     */
    public FontMetrics getFontMetrics( AbstractFontElement element ) {
        return element.getFontMetrics( this );
    }

    /**
     * Returns a layout used for measuring width/height of text.
     *
     * @param family the font family
     * @param style the font style
     * @param sizeInTwips the font size
     * @param textContent the text
     * @return the font layout
     * @throws ReportException on errors
     */
    @Override
    public AbstractFontLayout createFontLayout( String family, int style, int sizeInTwips, String textContent ) throws ReportException {
        if( !ReportServerSetup.isNativeFontsEnabled() ) {
            family = FontUtils.normalizeFamilyClass( family );
        }
        return FontCache.getInstance().getLayoutFactory().createLayout( family, style, sizeInTwips, false );
    }

    /**
     * @param element the current element
     */
    protected final void setCurrentElement( Element element ) {
        currentElement = element;
    }

    protected Element getCurrentElement() {
        return currentElement;
    }

    /**
     * Draws a layout chunk.
     *
     * @param chunk the chunk
     * @param x x
     * @param y y
     * @param width width
     */
    protected abstract void drawLayoutChunk( LayoutChunk chunk, int x, int y, int width );

    /**
     * Writes a box.
     * @param x x
     * @param y y
     * @param width width
     * @param height height
     * @param bp the border properties
     * @throws ReportException if an error occurs in printing
     */
    void writeBox( int x, int y, int width, int height, BorderProperties bp ) throws ReportException {
    }

    /**
     * Writes the frame of an element.
     */
    protected void writeElementFrame( int x, int y, int width, int height, Element el, MemoryStream stream ) {
    }

    /**
     * Adds a link.
     */
    @Override
    public void addLink( int x, int y, int width, int height, String url, String toolTipText ) {
    }

    /**
     * Called before a java bean is painted.
     */
    void onJavaBeanStart() {
    }

    /**
     * Writes the border of an element.
     * @return the bottom of the element including the border
     * @throws ReportException on errors
     */
    protected int writeBorder( int x, int y, int width, int height, BorderProperties bor, MemoryStream stream ) throws ReportException {
        int bottom = y + height;
        if( BorderUtils.hasBorder( bor ) ) {
            if( BorderUtils.getLeftLineStyle( bor ) != 0 ) {
                // Borders add 35 per side with a line; a drop shadow without a line adds 15 to
                // right or bottom.
                x -= 35;
                width += 35;
            }
            if( BorderUtils.getTopLineStyle( bor ) != 0 ) {
                y -= 35;
                height += 35;
            }
            int rightStyle = BorderUtils.getRightLineStyle( bor );
            int bottomStyle = BorderUtils.getBottomLineStyle( bor );
            boolean dropShadow = BorderUtils.hasDropShadow( bor );
            if( rightStyle != 0 ) {
                width += 35;
            }
            if( rightStyle == 0 && dropShadow ) {
                width += 15;
            }
            if( bottomStyle != 0 ) {
                height += 35;
            }
            if( bottomStyle == 0 && dropShadow ) {
                height += 15;
            }
            writeBox( x, y, width, height, bor );
            if( isCompatibilityLevel10() ) {
                bottom += BorderExtension.getBottomExtension( bottomStyle, dropShadow );
            }
        }
        return bottom;
    }

    /**
     * Writes a crosstab.
     * @param crossTab the crosstab renderer
     * @param length the remaining height
     * @return the used height
     * @throws ReportException on errors
     */
    protected abstract int writeCrossTab( CrossTabRenderer crossTab, int length ) throws ReportException;

    /**
     * @return the graphics context
     */
    protected Graphics2D getGraphics() {
        return null;
    }

    /**
     * @return true if specific graphics2D calls are supported
     */
    protected boolean supportsGraphics() {
        return true;
    }

    /**
     * @param element the element to paint
     * @param height the height
     * @return the graphics context translated to the element
     */
    @Override
    public Graphics2D createGraphics( Element element, int height ) {
        int width = element.getWidth();
        Graphics2D graphics = getGraphics();
        if( graphics == null ) {
            return null;
        }
        if( !(graphics instanceof Graphics2D) ) {
            return null;
        }
        Graphics2D g2;
        if( graphics instanceof GraphicsBase ) {
            // Element coordinates are twips; dividing by 15 gives pixels at 96 dpi.
            AffineTransform transform = AffineTransform.getTranslateInstance( (element.x + currentX + subreportX) / 15.0,
                                                                              (element.y + currentY + subreportY) / 15.0 );
            GraphicsBase g2b = (GraphicsBase)graphics;
            Shape shape = transform.createTransformedShape( new Rectangle( 0, 0, width / 15, height / 15 ) );
            g2b.transform( transform );
            g2b.setDeviceClip( shape );
            g2 = g2b;
        } else {
            g2 = graphics;
        }
        if( element instanceof TextProperties ) {
            int rotation = ((TextProperties)element).getTextRotation();
            if( rotation != 0 ) {
                // For 90 and 270 degrees width and height swap, and rotation is about a corner so
                // the text stays inside the element.
                if( rotation == 90 || rotation == 270 ) {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }
                int wh = width / 15 / 2;
                int hh = height / 15 / 2;
                switch( rotation ) {
                    case 90:
                        hh = wh;
                        break;
                    case 270:
                        wh = hh;
                        break;
                    default:
                        BaseUtils.warning( "Illegal rotation value in Element " + element );
                        break;
                }
                g2.rotate( -Math.toRadians( rotation ), wh, hh );
            }
        }
        return g2;
    }

    /**
     * Paints the java bean.
     * @param bean the java bean
     */
    protected void paintJavaBean( JavaBean bean ) {
        Graphics2D g2 = getGraphics();
        if( g2 == null ) {
            return;
        }
        try {
            bean.paint( g2 );
        } finally {
            g2.dispose();
        }
    }

    /**
     * Restores the state and paints the java bean to an image.
     * @param bean the java bean
     * @param transaction the transaction saved before the painting
     */
    private void paintJavaBeanToImage( JavaBean bean, PageTransaction transaction ) {
        try {
            restoreTransaction( transaction );
        } catch( ReportException e ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( e );
            }
        }
        bean.setPaintToImage( true );
        paintJavaBean( bean );
    }

    /**
     * Writes a java bean.
     * @param bean the java bean
     * @param length the remaining height
     * @throws ReportException on errors
     */
    final void writeJavaBean( JavaBean bean, int length ) throws ReportException {
        writeBorder( bean.getX(), bean.getY(), bean.getWidth(), bean.getHeight(), (BorderProperties)bean, elementStream );
        writeElementFrame( bean.x, bean.y, bean.getWidth(), bean.getHeight(), (Element)bean, elementStream );
        onJavaBeanStart();
        boolean paintToImage = bean.isPaintToImage();
        PageTransaction transaction = null;
        if( !paintToImage ) {
            transaction = createPageTransaction();
            // The state is saved so a bean that cannot paint directly can be rolled back and
            // painted to an image instead.
            saveTransaction( transaction );
        }
        try {
            paintJavaBean( bean );
        } catch( ClassCastException cce ) {
            // A bean already painting to an image has no fallback, so its error is rethrown.
            if( paintToImage ) {
                throw cce;
            }
            paintJavaBeanToImage( bean, transaction );
        } catch( UnsupportedOperationException uoe ) {
            if( paintToImage ) {
                throw uoe;
            }
            paintJavaBeanToImage( bean, transaction );
        }
    }
    
    /**
     * @param renderer the element renderer
     * @return the used height
     * @throws ReportException if error occurs
     */
    protected int writeCustomElement( ElementRenderer renderer ) throws IllegalStateException, ReportException {
        return 0; // avoid exception for not implemented drivers
    }

    /**
     * @param renderer the element renderer
     * @return the used height
     * @throws ReportException if error occurs
     */
    protected int writeExtendedElement( ElementRenderer renderer ) throws ReportException {
        return 0; // avoid exception for not implemented drivers
    }

    /**
     * @param renderer the element renderer
     * @return the used height
     * @throws ReportException if error occurs
     */
    protected int writeDocumentElement( EmbeddedDocumentRenderer renderer ) throws ReportException {
        return 0; // avoid exception for not implemented drivers
    }

    /**
     * @return true if the report use a paper different from letter portrait
     */
    public boolean hasCustomPaper() {
        return getReportProperties().getPaperFormat() != 8 || getReportProperties().getPaperOrientation() != 0;
    }

    /**
     * Called at the start of a page if a watermark is used.
     * @param page the page stream
     * @throws ReportException on errors
     */
    protected void writeWatermarkStart( MemoryStream page ) throws ReportException {
    }

    /**
     * Renders the watermark.
     * @param outPage the page stream
     * @throws ReportException on errors
     */
    protected void writeWatermark( MemoryStream outPage ) throws ReportException {
        int lastCurrentY = currentY;
        try {
            currentY = 0;
            renderBand( getWatermarkArea(), bodyBottom + pageFooterHeight );
        } catch( RenderRestartException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        } finally {
            currentY = lastCurrentY;
        }
    }
    
    /**
     * @return a background area which displays the watermark
     */
    public AreaRenderer getWatermarkArea() {
        if( watermarkBand == null ) {
            Area area = new Area( 26, this );
            Section sec = area.addSection();
            // Watermark texts are placed every 2100 twips across the page while 250 twips still
            // fit.
            for( int x = 1050; x + 250 < getReportProperties().getPaperWidth(); x += 2100 ) {
                Text text = sec.addText( x, 0, 250, 2100 );
                text.setTextRotation( 90 );
                Paragraph para = text.addParagraph();
                TextPart tp = para.addTextPart( LicenseKeyInfo.getCurrent().getWaterMark() );
                para.setHorAlign( 2 );
                // The random colour gets a fixed alpha of 0x7f, making it half transparent.
                tp.setFontColor( random.nextInt( 16777216 ) | 0x7f000000 );
                tp.setFontName( "sansserif" );
            }
            watermarkBand = new AreaRenderer( reportHeaderBand.getGroupRenderer(), area );
        }
        return watermarkBand;
    }
    
    /**
     * @return an area for the reached page limit
     */
    private AreaRenderer createPageLimitArea() {
        Area area = new Area( 25, this );
        Section sec = area.addSection();
        Paragraph para = sec.addText( 0, 0, sec.getWidth(), 2000 ).addParagraph();
        para.setHorAlign( 2 );
        TextPart tp = para.addTextPart( "Page limit exceeded." );
        tp.setFontColor( 11316479 );
        tp.setFontSize( 30 );
        tp.setFontStyle( 1 );
        return new AreaRenderer( reportHeaderBand.getGroupRenderer(), area );
    }

    /**
     * @return true if a database field or a SQL expression is used
     */
    boolean hasUsedFields() {
        boolean isUsed = false;
        if( getDatabaseFields() != null ) {
            for( int i = 0; i < getDatabaseFields().size(); i++ ) {
                if( getDatabaseFields().getField( i ).isUsed() ) {
                    isUsed = true;
                    break;
                }
            }
        }
        if( !isUsed && sqlExpressionFields != null ) {
            for( int i = 0; i < sqlExpressionFields.length; i++ ) {
                if( sqlExpressionFields[i].isUsed() ) {
                    return true;
                }
            }
            return isUsed;
        }
        return isUsed;
    }

    /**
     * @return true if only one single source exists
     */
    public boolean isSingleSource() {
        return getDatabaseTables().getSourceCount() == 1;
    }
    
    /**
     * @return the parameter needed for a drill down call of this instance
     */
    public final String getDrillInitParam() {
        return getEngine().drillInitParam;
    }

    /**
     * Creates a text element with a link to an on demand subreport.
     * @param n the subreport element
     * @return the text element
     * @throws ReportException on errors
     */
    protected Text createSubreportLink( Subreport n ) throws ReportException {
        String title = n.title;
        if( title == null ) {
            title = "";
        }
        Text ret = new Text( this, null );
        ret.addParagraph();
        Paragraph par = ret.paragraphs[0];
        par.addTextPart( title );
        par.alignment = ElementUtils.getAlignment( n );
        TextPart tp = (TextPart)par.parts[0];
        ret.x = n.x;
        ret.y = n.y;
        ret.width = n.getWidth();
        ret.height = n.getHeight();
        // apply borders
        ret.bottomLineStyle = BorderUtils.getBottomLineStyle( n );
        ret.topLineStyle = BorderUtils.getTopLineStyle( n );
        ret.leftLineStyle = BorderUtils.getLeftLineStyle( n );
        ret.rightLineStyle = BorderUtils.getRightLineStyle( n );
        ret.borderColor = BorderUtils.getBorderColor( n );
        ret.setBackColor( BorderUtils.getBackColor( n ) );
        ret.canGrow = n.isCanGrow();
        ret.canGrowCount = n.getCanGrowCount();
        ret.dropShadow = BorderUtils.hasDropShadow( n );
        ret.setTextRotation( n.getTextRotation() );
        ret.setGlyphOrientation( n.getGlyphOrientation() );
        tp.fontName = n.getFontName( this );
        tp.fontColor = FontHelper.getFontColor( n );
        tp.bold = n.isBold();
        tp.italic = n.isItalic();
        tp.underline = n.isUnderline( this );
        tp.strikeout = n.isStrikeout( this );
        tp.fontSize = FontHelper.getFontSize( n ) * 20;

        Properties userProperties = getEngine().getUserProperties();
        if( userProperties != null ) {
            String httpServerPort = userProperties.getProperty( "http_server_port" );
            // Links to on-demand subreports need a server port and are not built for exports.
            if( httpServerPort != null && !"export".equals( userProperties.get( "cmd" ) ) ) {
                Properties properties = (Properties)userProperties.clone();
                properties.remove( "export_fmt" );
                ret.hyperlinkUrl = httpServerPort + properties.getProperty( "application_context", "" )
                                   + properties.getProperty( "context", "/" ) + "?"
                                   + ReportKeyFactory.getRelevantParamsNoSort( properties ) + "&subreport_ondemand=" + n.hyperlinkUrl
                                   + "&init=" + getDrillInitParam();
            } else {
                ret.hyperlinkUrl = null;
            }
        } else {
            ret.hyperlinkUrl = null;
        }
        if( ret.hyperlinkUrl == null ) {
            ret.setToolTipsText( Msg.getMsg( "NoSubReportLink" ) );
        } else {
            ret.setToolTipsText( ElementUtils.getToolTip( n ) );
        }
        return ret;
    }

    /**
     * Clips an image to the paper size.
     * @param image the image
     * @param clip the clip rectangle
     * @param imagedimension the image bounds
     * @return the clipped image or null if nothing is visible
     */
    protected Image clipImage( Image image, Rectangle clip, Rectangle imagedimension ) {
        if( image == null ) {
            return null;
        }
        if( !(image instanceof BufferedImage) ) {
            ImageLoader.loadImage( image );
        }
        int width = image.getWidth( ImageLoader.OBSERVER );
        int height = image.getHeight( ImageLoader.OBSERVER );
        int x = width;
        int y = height;
        ReportProperties properties = getReportProperties();
        int paperWidth = properties.getPaperWidth();
        int paperHeight = properties.getPaperHeight();
        if( isRootEngine() ) {
            paperWidth -= properties.getMarginLeft() + properties.getMarginRight();
            paperHeight -= properties.getMarginTop() + properties.getMarginBottom();
        }
        // Images are cut at the paper edge and scaled by the visible fraction. Example: 400 px
        // over 2000 twips with 1500 visible gives 300 px.
        if( imagedimension.x + imagedimension.width > paperWidth ) {
            int curCut = paperWidth - clip.x - currentX;
            x = x * curCut / imagedimension.width;
            imagedimension.width = curCut;
            clip.width = curCut;
        }
        if( !isOnDemandPaging() && imagedimension.y + imagedimension.height + currentY > paperHeight ) {
            int curCut = paperHeight - clip.y - currentY;
            y = y * curCut / imagedimension.height;
            imagedimension.height = curCut;
            clip.height = curCut;
        }
        // Nothing visible returns null; an image not cut at all is returned unchanged.
        if( y > 0 && x > 0 ) {
            if( x >= width && y >= height ) {
                return image;
            }
            return ImageScaler.scale( image, x, y, 1, 1 );
        }
        return null;
    }

    protected SectionLineTracker getSectionsRef() {
        return sectionLines;
    }

    private void setFinished( boolean pfin ) {
        finished = pfin;
    }

    boolean isFinished() {
        return finished;
    }

    boolean hasOutput() {
        return output != null;
    }

    public T getParent2() {
        return (T)parentEngine;
    }
    
    protected void setTotalPagesKnown( boolean known ) {
        totalPagesKnown = known;
    }

    boolean isTotalPagesKnown() {
        return totalPagesKnown;
    }

    void setTotalPageCount( int count ) {
        totalPageCount = count;
    }

    int getTotalPageCount() {
        return totalPageCount;
    }

    public void setUsingTotalPage( boolean using ) {
        usingTotalPage = using;
        output.setUsingTotalPage();
    }

    public boolean isUsingTotalPage() {
        return usingTotalPage;
    }

    void setNormalMode( boolean normal ) {
        normalMode = normal;
    }

    void setPageReferences( ArrayList<PageReferenceException> references ) {
        pageReferences = references;
    }

    protected ArrayList<PageReferenceException> getPageReferences() {
        return pageReferences;
    }

    protected boolean isFontAvailable( String displayName, TextStyle style ) {
        return true;
    }

    void addChart( ChartPlaceholder chart ) {
        charts.add( chart );
    }

    void replaceCharts() {
        for( int i = 0; i < charts.size(); i++ ) {
            ChartConverter.replaceChart( (ChartPlaceholder)charts.get( i ) );
        }
        if( subreportEngines != null ) {
            for( int i = 0; i < subreportEngines.size(); i++ ) {
                subreportEngines.get( i ).replaceCharts();
            }
        }
    }

    public boolean isUnlimitedPages() {
        return maxPages == -1;
    }

    /**
     * @return the time zone of the client if configured, else null
     */
    public TimeZone getTimeZone() {
        // The client time zone is read once and only when the configuration allows it.
        if( !timeZoneRead ) {
            timeZoneRead = true;
            if( (Boolean)useClientTimezone.get() ) {
                Properties userProp = getEngine().getUserProperties();
                if( userProp != null ) {
                    String tz = userProp.getProperty( "timezone" );
                    if( tz != null && tz.length() > 0 ) {
                        timeZone = TimeZone.getTimeZone( tz );
                    }
                }
            }
        }
        return timeZone;
    }
    
    /**
     * @return the engine handling all data related tasks for the report
     */
    public DataEngine getDataEngine() {
        return dataEngine;
    }

    protected GroupTree getGroupTreeRef() {
        return groupTree;
    }

    public void setGroupTree( GroupTree gt ) {
        groupTree = gt;
    }

    public int getRootLevel() {
        return rootLevel;
    }

    public List<Field> getPromptFields() {
        return getDataEngine().getPromptFields();
    }

    public boolean supportsFeature() {
        return false;
    }

    /**
     * @return the current y position relative to the page bottom
     */
    public double getPageFillRatio() {
        // Ratio of used to available body height; above 1 means overflow.
        return (double)currentY / bodyBottom;
    }

    void setCurrentX( int x ) {
        currentX = x;
    }

    protected int getCurrentX() {
        return currentX;
    }

    protected void setCurrentY( int y ) {
        currentY = y;
    }

    protected int getCurrentY() {
        return currentY;
    }

    protected void setSubreportX( int x ) {
        subreportX = x;
    }

    protected int getSubreportX() {
        return subreportX;
    }

    protected void setSubreportY( int y ) {
        subreportY = y;
    }

    protected int getSubreportY() {
        return subreportY;
    }

    @Override
    public void setMethodProvider( MethodProvider provider ) {
        super.setMethodProvider( provider );
        if( isRootEngine() && subreportEngines != null && subreportEngines.size() > 0 ) {
            for( AbstractReportEngine engine : subreportEngines ) {
                engine.getFormulaContext().setMethodProvider( provider );
            }
        }
    }
    
    public boolean isRenderQueueEnabled() {
        return true;
    }
    
    @Nonnull
    public RenderQueue getRenderQueue() {
        return renderQueue;
    }
    
    /**
     * Get the fetchHelper for this report
     * @return the fetchHelper for this report
     */
    public FetchHelper getFetchHelper() {
        if( fetchHelper == null ) {
            fetchHelper = new FetchHelper( this );
        }
        return fetchHelper;
    }
    
    /**
     * Query if compatibility level is 10 or higher.
     * @return true if compatibility level is equal to 10 or higher.
     */
    public static boolean isCompatibilityLevel10() {
        return ((Integer)compatibilityLevel.get()).intValue() >= 10;
    }

    @Override
    public GroupContainer getParentEngine() {
        return getParent2();
    }

    @Override
    public DataProvider getDataEngineBase() {
        return getDataEngine();
    }
}
