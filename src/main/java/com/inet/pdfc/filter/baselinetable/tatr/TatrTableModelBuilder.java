package com.inet.pdfc.filter.baselinetable.tatr;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;
import com.inet.pdfc.filter.baselinetable.model.scan.ScanTable;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModelBuilder;
import com.inet.pdfc.filter.baselinetable.model.scan.score.LineElementScorer;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Table model builder that uses the table transformer process to detect tables.
 */
public class TatrTableModelBuilder implements TableModelBuilder {

    /**
     * Tracks what checkAndGetStatus is doing right now; while it is not none, repeated status
     * calls return a progress message instead of starting another check.
     */
    public enum CheckState {
        none,
        checking,
        installing
    }


    @Nonnull
    public static final ConfigKey CONFIG_KEY = new ConfigKey("builder.table.tatr", "false", Boolean.class);

    @Nonnull
    private TableTransformerProcess tableTransformer;

    /**
     * Starts true so the first isActive call may try to start a process; set false by a failed
     * check or a failed process start.
     */
    private boolean available = true;

    /**
     * Starts at -1 so the first status call always runs a check; afterwards checks are throttled
     * to one per 10 seconds.
     */
    private long lastCheckTime = -1;

    @Nonnull
    private TatrTableModelBuilder.CheckState checkState = CheckState.none;

    /**
     * The message describing the try to detect if the library tatr is installed. If the library is installed this
     * message is null
     */
    private String statusMessage = null;

    private boolean installRequired;


    /**
     * Creates a new instance.
     *
     * @param tableTransformer
     *            table transformer process
     */
    public TatrTableModelBuilder( @Nonnull TableTransformerProcess tableTransformer ) {
        this.tableTransformer = tableTransformer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName() {
        return "tatr";
    }

    @Override
    @Nullable
    public String getStatus() {
        return checkAndGetStatus( true );
    }

    @Nonnull
    public CheckState getCheckState() {
        return checkState;
    }

    /**
     *
     * @param onlyCheck
     *            if true only the state is checked
     * @return if installation is necessary this method return the null or the required installation steps.
     */
    @Nullable
    public String checkAndGetStatus( boolean onlyCheck ) {
        // A running transformer process proves the libraries work, so no status message is needed.
        if( tableTransformer.isRunning() ) {
            return null;
        }

        if( checkState != CheckState.none ) {
            return BaselineTablePlugin.MSG.getMsg( "tatr.check." + checkState );
        }

        // An install request (onlyCheck false) always runs; a plain check runs only if the last
        // one is more than 10000 ms old, e.g. last check at t=5000 allows the next after t=15000.
        if( !onlyCheck || lastCheckTime + 10000 < System.currentTimeMillis() ) {
            checkState = onlyCheck ? CheckState.checking : CheckState.installing;
            PythonLibraryChecker check = new PythonLibraryChecker();
            // The listener may be called from the process exit thread as well as from runCheck, so
            // these fields can change after this method returns.
            check.setListener( ( c ) -> {
                // run in a another and working thread
                available = c.getChecksPassed() == Boolean.TRUE;
                statusMessage = c.getMessage();
                installRequired = c.getInstallRequired() == Boolean.TRUE;
            } );
            try {
                lastCheckTime = System.currentTimeMillis();
                check.runCheck( onlyCheck );
            } catch( Exception e ) {
                // The time is set again here so a failing check is also throttled and not retried
                // on every status call.
                lastCheckTime = System.currentTimeMillis();
                available = false;
                statusMessage = StringFunctions.getUserFriendlyErrorMessage( e );
            } finally {
                // Always reset, even on failure, otherwise every later call would only return the
                // progress message.
                checkState = CheckState.none;
            }
        }
        return statusMessage;
    }

    public boolean isInstallRequired() {
        return installRequired;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigKey getConfigKey() {
        return CONFIG_KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isActive( @Nonnull IProfile profile ) {
        if( !isActiveInConfig() ) {
            return false;
        }

        // A profile enabling tatr is ignored once the libraries were found missing or the process
        // failed to start.
        boolean result = profile.getBool( BaselineTablePlugin.TABLE_USE_TATR ) && available;

        // Start a new table transformer process if none is running
        if( result && !tableTransformer.isRunning() && available ) {
            // A fresh process replaces the stopped one; the old instance is not reused after it
            // ended.
            tableTransformer = new TableTransformerProcess();
            try {
                tableTransformer.startProcess();
            } catch( Exception e ) {
                PDFCCore.LOGGER_CORE.error( e );
                available = false;
                result = false;
                statusMessage = StringFunctions.getUserFriendlyErrorMessage( e );
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isActiveInConfig() {
        return Boolean.parseBoolean( ConfigurationManager.getInstance().getCurrent().get( getConfigKey() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setActiveInConfig( boolean active ) {
        ConfigurationManager.getInstance().getCurrent().put( CONFIG_KEY, Boolean.toString( active ) );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public List<@Nonnull ScanTable> buildTableModels( int pageIndex, boolean cached, @Nonnull List<@Nonnull DrawableElement> elements, @Nonnull Dimension pageSize ) {
        // Null means no table model from this builder, both for no elements and for no
        // transformer.
        if( tableTransformer == null || elements.isEmpty() ) {
            return null;
        }
        try {
            // The callback may run on another thread, so the result is handed over through an
            // atomic reference and a lock.
            AtomicReference<List<TableTransformerProcess.TableData>> result = new AtomicReference<>();
            Object lock = new Object();

            // Get calculate the area in the PDF page containing all elements
            Rectangle bounds = LocationUtils.getJoinedBounds( elements ).getBounds();
            // After the join the page clip below keeps the rectangle inside the page; an element
            // set lying fully outside gives an empty rectangle.
            if( bounds == null ) {
                return null;
            }

            // Cut everything that is outside of the PDF page
            Rectangle.intersect( bounds, new Rectangle( pageSize ), bounds );

            TableDetectionCallback callback = new TableDetectionCallback() {

                @Override
                public void onDetectionFinished( int pageindex, boolean cached, List<TableTransformerProcess.TableData> tableData ) {
                    result.set( tableData );
                    synchronized( lock ) {
                        lock.notifyAll();
                    }
                }

            };
            // Call the program
            tableTransformer.requestDetection( pageIndex, cached, bounds, callback );
            // Wait for the result. This happen in other threads
            if( result.get() == null ) {
                synchronized( lock ) {
                    if( result.get() == null ) {
                        // Waits at most ten minutes, 10 * 60 * 1000 = 600000 ms; on timeout the
                        // result is still null and null is returned.
                        lock.wait( 10 * 60 * 1000 );
                        // If result is unavailable we will set it null here and return no result
                    }
                }
            }
            List<TableTransformerProcess.TableData> tatrResult = result.get();
            // Null here means timeout or a detection without data; both give no tables.
            if( tatrResult == null ) {
                return null;
            }
            // keeps the callback referenced until the result was received
            callback.hashCode();

            // prepare data to detect for rows and columns
            @Nonnull
            ElementSearch searchTree = new ElementSearch( bounds );
            searchTree.addAll( elements );

            // iterate over tables and finds
            List<ScanTable> tables = new ArrayList<>();
            for( TableTransformerProcess.TableData table : tatrResult ) {
                // Create search range area
                Rectangle2D.Double tableBounds = new Rectangle2D.Double( table.getX() + bounds.getX(), table.getY() + bounds.getY(), table.getWidth(),
                        table.getHeight() );
                // Research columns and row bounds
                TablePropertiesDetector detector = new TablePropertiesDetector();
                TablePropertiesDetector.TableLayout layout = detector.detectRowsAndColumns( tableBounds, searchTree );

                // The row count and the detector score together form the score of the scanned
                // table.
                LineElementScorer score = new LineElementScorer( layout.getRowCount(), table.getScore() );
                ScanTable scanTable = new ScanTable( layout.getColumnBounds(), layout.getRowBounds(), searchTree, score );
                tables.add( scanTable );
            }

            return tables;
        } catch( IOException e ) {
            PDFCCore.LOGGER_CORE.error( e );
        } catch( InterruptedException e ) {
            // ignore
        }
        return null;
    }

}
