/*
 * Keeps, for the current session, a map from comparison id to a ComparisonDataProvider, which
 * supplies a title, a difference count and a ResultModel for one comparison. The map is held in a
 * SessionLocal. Callers either replace the whole map or add one entry at a time, and
 * hasResultProvider reports whether a map has been set. One provider wraps a ResultModel already
 * in memory. The other looks up a stored comparison by GUID through the plugin-registered
 * PersistenceFactory on every call, and falls back to null, zero or an empty ResultModel when the
 * lookup fails.
 */
package com.inet.pdfc.presenter.impl.datasource;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.util.FileNameUtil;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.SessionLocal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Intermediate object storage for session scoped result models.
 */
@InternalApi
public class ReportDataProvider
{
    /** The results of comparisons referenced by results queries, keyed by comparison id. */
    private static final SessionLocal<Map<String, ComparisonDataProvider>> sessionResultProviders = new SessionLocal<>();

    /**
     * Package-private accessor that returns the stored map itself, or null if no map has been set
     * for the session.
     */
    static Map<String, ComparisonDataProvider> getSessionResultProviders()
    {
        return sessionResultProviders.get();
    }

    /**
     * Package-private twin of setResultProviderForSession; both store the given map as it is and
     * replace any earlier one.
     */
    static void setSessionResultProviders( Map<String, ComparisonDataProvider> sessionResultProviders )
    {
        ReportDataProvider.sessionResultProviders.set( sessionResultProviders );
    }

    /**
     * Set the provider for the current session.
     * 
     * @param resultProvider the provider
     */
    public static void setResultProviderForSession( Map<String, ComparisonDataProvider> resultProvider )
    {
        sessionResultProviders.set( resultProvider );
    }

    /**
     * Append the provider for the current session.
     * 
     * @param id the id
     * @param resultProvider the provider
     */
    public static void addResultProviderForSession( String id, ComparisonDataProvider resultProvider )
    {
        // The stored map is copied rather than changed in place, so a map handed to
        // setResultProviderForSession is never mutated. When no map exists yet, a new empty one is
        // used; adding an id that is already present replaces its earlier provider.
        Map<String, ComparisonDataProvider> map = sessionResultProviders.get();
        map = map != null ? new HashMap<>( map ) : new HashMap<>();
        map.put( id, resultProvider );
        sessionResultProviders.set( map );
    }

    /**
     * Check if a result provider for the session is set.
     * 
     * @return true if a result provider is set for the current session
     */
    public static boolean hasResultProvider()
    {
        // True once any map has been stored, even an empty one.
        return sessionResultProviders.get() != null;
    }

    /**
     * Gives a report what it needs about one comparison: the title may be null, but the result may
     * not.
     */
    @InternalApi
    public interface ComparisonDataProvider
    {
        @Nullable
        String getTitle();

        int getDifferencesCount();

        @Nonnull
        ResultModel getResult();
    }

    @InternalApi
    public static class ResultModelDataProvider implements ComparisonDataProvider
    {
        @Nullable
        private String title;

        @Nonnull
        private ResultModel result;

        public ResultModelDataProvider( @Nullable String title, @Nonnull ResultModel result )
        {
            this.title = title;
            this.result = result;
        }

        @Override
        public String getTitle()
        {
            return title;
        }

        @Override
        public int getDifferencesCount()
        {
            // The count comes straight from the in-memory model; the false argument is passed
            // through unchanged.
            return result.getDifferencesCount( false );
        }

        @Override
        public @Nonnull ResultModel getResult()
        {
            return result;
        }
    }

    /**
     * Holds only the comparison GUID, and each method resolves the persistence again, so nothing
     * is cached between calls.
     */
    @InternalApi
    public static class ComparePersistenceDataProvider implements ComparisonDataProvider
    {
        private GUID comparisonID;

        public ComparePersistenceDataProvider( GUID comparisonID )
        {
            this.comparisonID = comparisonID;
        }

        @Override
        public @Nullable String getTitle()
        {
            try
            {
                PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
                ComparePersistence persistence = factory.getPersistence( comparisonID );

                if( persistence == null )
                {
                    return null;
                }
                // An explicit "title" property wins. When it is blank, first.name is used only if
                // it equals second.name; otherwise an export file name is built from "report" and
                // both names. For example, "a.pdf" and "a.pdf" give "a.pdf", while "a.pdf" and
                // "b.pdf" give the FileNameUtil result.
                String title = persistence.getMetaProperty( "title" );

                if( title == null || title.isBlank() )
                {
                    title = persistence.getMetaProperty( "first.name" );
                    // A null first.name also falls through to the generated file name.
                    if( title == null || !title.equals( persistence.getMetaProperty( "second.name" ) ) )
                    {
                        title = FileNameUtil.createExportFilename( "report", persistence.getMetaProperty( "first.name" ), persistence.getMetaProperty( "second.name" ) );
                    }
                }

                return title;
            }
            catch( AccessDeniedException | IllegalStateException | IOException ex )
            {
                // Access, state and I/O errors are logged and yield null, just like a missing
                // comparison; other runtime exceptions are not caught here.
                PDFCCore.LOGGER_PRESENTER.error( ex );
            }
            return null;
        }

        @Override
        public int getDifferencesCount()
        {

            try
            {
                PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
                ComparePersistence persistence = factory.getPersistence( comparisonID );
                if( persistence == null )
                {
                    return 0;
                }
                String count = persistence.getMetaProperty( "differences.count" );
                // A missing or non-numeric property makes parseInt throw NumberFormatException,
                // which is caught below, so "12" gives 12 while null gives 0.
                return Integer.parseInt( count );
            }
            catch( Exception ex )
            {
                PDFCCore.LOGGER_PRESENTER.error( ex );
            }
            return 0;
        }

        @Override
        public @Nonnull ResultModel getResult()
        {
            try
            {
                PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
                ComparePersistence persistence = factory.getPersistence( comparisonID );
                if( persistence != null )
                {
                    ResultModel result = persistence.getResult();
                    if( result != null )
                    {
                        return result;
                    }
                }
            }
            catch( Exception ex )
            {
                PDFCCore.LOGGER_PRESENTER.error( ex );
            }
            // A missing persistence, a missing stored result or any exception all produce a fresh
            // empty ResultModel, which keeps the @Nonnull contract.
            return new ResultModel();
        }
    }

}
