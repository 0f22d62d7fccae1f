/*
 * Records one Entry per rendered report. engineStarted appends an entry keyed by the engine's
 * identity hash code, and engineFinish finds that entry and fills in its page count and render
 * time. update merges these live entries into the stored list. The list is shared by the engine
 * callbacks and update, so every access to it locks on the list itself. When update runs with new
 * data, finished entries leave the live list with their id zeroed. Entries older than 100 days are
 * pruned and the merged list is capped at 20000. fromJson and loadFromBackup restore and normalize
 * stored lists.
 */
package com.inet.report.statistics.reports;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.report.Engine;
import com.inet.report.EngineStatistics;
import com.inet.report.Fields;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.event.EngineStartedListener;
import com.inet.report.statistics.CRStatisticsPlugin;
import com.inet.shared.statistics.api.StatisticsMemory;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Observes reports and stores relevant information in the memory.
 * 
 *
 */
@JsonData
public class RenderedReportsMemory extends StatisticsMemory<ArrayList<Entry>> implements EngineFinishListener, EngineStartedListener, Serializable
{

    /**
     * 24*60*60*1000 = 86,400,000 still fits in an int; the trailing 100L makes the final product
     * 8,640,000,000 a long, which would overflow int arithmetic.
     */
    private final static long MEMORIZED_MAX_INTERVAL = 24 * 60 * 60 * 1000 * 100L; // 100 days

    /**
     * Holds entries of the current run that are not yet dropped after a merge; it also serves as
     * the lock for all of them.
     */
    private ArrayList<Entry>  data                   = new ArrayList<Entry>();

    private static final int  MAX_TOTAL              = 20000;

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadFromBackup( ArrayList<Entry> value )
    {
        for( Entry entry : value )
        {
            // A stored entry with zero pages gets the same fallback engineFinish uses on a
            // ReportException: pages -1, and render time measured as now minus render start.
            if( entry.getPages() == 0 )
            {
                entry.setPages( -1 );
                entry.setRenderTime( System.currentTimeMillis() - entry.getRenderDate() );
            }
            // Later code calls methods on the format (equalsIgnoreCase in ReportsChart, the
            // case-insensitive TreeSet in ReportTimeRanges), so a null would break them.
            if( entry.getExportFormat() == null )
                entry.setExportFormat( "<unknown>" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<Entry> update( ArrayList<Entry> value, boolean reset, boolean withNewData )
    {
        // A copy is used, so the caller's list is never modified and a null input starts from
        // empty.
        value = value == null ? new ArrayList<Entry>() : new ArrayList<Entry>( value );
        synchronized( data )
        {
            // Stored entries whose id matches a live one are dropped before the live entries are
            // appended, so a report present in both appears once, in its newest state.
            value.removeIf( e -> data.stream().anyMatch( data -> data.getId() == e.getId() ) );
            value.addAll( data );
            if( withNewData )
            {
                // Entries with nonzero pages were finished by engineFinish and are now in value.
                // Zeroing the id, on the same object value holds, keeps a later engine with an
                // equal identity hash code from removing them at the matching step above.
                data.removeIf( e -> {
                    boolean toRemove = e.getPages() != 0;
                    if( toRemove )
                    {
                        // finished entries no longer carry the engine id
                        e.setId( 0 );
                    }
                    return toRemove;
                } );
                // Example: with now = 10,000,000,000 ms the limit is 1,360,000,000, and anything
                // rendered earlier is pruned from both lists.
                long limit = System.currentTimeMillis() - MEMORIZED_MAX_INTERVAL;
                value.removeIf( e -> e.getRenderDate() < limit );
                data.removeIf( e -> e.getRenderDate() < limit );
                // Trims from the front, where the previously stored entries sit before the
                // appended live ones; with 20003 items, three are removed.
                while( value.size() > MAX_TOTAL )
                {
                    value.remove( 0 );
                }
                CRStatisticsPlugin.LOGGER.debug( String.format( "RenderedReports: %d items", value.size() ) );
            }
        }

        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<Entry> fromJson( String json )
    {
        try
        {
            // The stored form is first read as a plain list of Entry; if that fails it is read as
            // a whole RenderedReportsMemory object and its data list is used.
            return new Json().fromJson( json, ArrayList.class, new Type[]
            { Entry.class } );
        }
        catch( JsonException e )
        {
            return new Json().fromJson( json, RenderedReportsMemory.class ).data;
        }
    }

    @Override
    public void engineStarted( Engine engine, URL url )
    {
        EngineStatistics statistics = engine.getStatistics();
        Properties userProperties = engine.getUserProperties();
        // Without user properties no entry is created, so engineFinish later finds no match for
        // this engine.
        if( userProperties == null )
        {
            return;
        }
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        String user = currentUser != null ? currentUser.getDisplayName() : "Anonymous";
        String format = userProperties.getProperty( "export_fmt" );

        // The export format is required; engines without export_fmt are logged and not tracked.
        if( format == null )
        {
            CRStatisticsPlugin.LOGGER.info( "Skipping engine without report-format: " + url );
            return;
        }

        String adhocName = null;
        String reportUrl = url.toString();
        Object adhocNameObj = engine.getMetaProperties().get( "adhocReportName" );
        Object adhocUrlObj = engine.getMetaProperties().get( "adhocReportURL" );
        // Both adhoc meta properties must be present; then the adhoc URL replaces the engine URL
        // and the name is recorded.
        if( adhocNameObj != null && adhocUrlObj != null )
        {
            adhocName = String.valueOf( adhocNameObj );
            reportUrl = String.valueOf( adhocUrlObj );
        }

        // The id is the identity hash code, the same value engineFinish computes to find this
        // entry again.
        Entry entry = new Entry( adhocName, reportUrl, System.identityHashCode( engine ), statistics.getRenderStartDate(), user, format );

        // The entry is published before its prompts are filled; prompts are added outside the
        // lock.
        synchronized( data )
        {
            data.add( entry );
        }

        try
        {
            Fields fields = engine.getFields();
            for( int i = 0; i < fields.getPromptFieldsCount(); i++ )
            {
                PromptField promptField = fields.getPromptField( i );
                String formula = promptField.getPromptValueAsFormula();
                // A prompt without a value is stored as "<null>", so every prompt field still
                // appears in the map.
                if( formula == null )
                {
                    formula = "<null>";
                }
                entry.getPrompts().put( promptField.getName(), formula );
            }
        }
        catch( ReportException e )
        {
            // On failure the prompts may be only partly filled, but the entry stays in the list.
            CRStatisticsPlugin.LOGGER.error( e );
        }

    }

    @Override
    public void engineFinish( EngineFinishEvent event )
    {
        Engine engine = event.getEngine();

        // we use the reference hash code for identification
        int hashCode = System.identityHashCode( engine );

        synchronized( data )
        {
            // search from the newest entry backwards
            for( int i = data.size() - 1; i >= 0; i-- )
            {
                Entry entry = data.get( i );
                if( entry.getId() == hashCode )
                {
                    try
                    {
                        entry.setPages( engine.getDocumentPageCount() );
                        // The total system time divided by 1,000,000 is stored as render time; for
                        // example, 2,500,000,000 becomes 2500.
                        entry.setRenderTime( engine.getStatistics().getTotalSystemTime() / 1000000 );
                    }
                    catch( ReportException e )
                    {
                        entry.setPages( -1 );
                        entry.setRenderTime( System.currentTimeMillis() - entry.getRenderDate() );
                        CRStatisticsPlugin.LOGGER.error( e );

                    }
                    // Only the first matching entry is updated.
                    return;
                }
            }
        }
    }

    @Override
    public String getKey()
    {
        return "RenderedReports";
    }

}
