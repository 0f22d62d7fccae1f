/*
 * Serves prompt dialogs for a report: it returns pages of a prompt's default values, validates
 * submitted prompt values and builds serializable prompt descriptions. Each call turns the report
 * properties into engine Properties and derives a cache key from them together with the engine
 * factory and the current request. That key finds a ReportGenerator in a timed in-memory map, or a
 * new generator is created and stored. Because a cached generator is shared between requests, the
 * code that sets prompt values runs inside synchronized(generator), and getDefaultValues and
 * validate reset those values afterwards.
 */
package com.inet.report.prompt;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.report.BaseUtils;
import com.inet.report.DefaultValue;
import com.inet.report.DynamicValueProvider;
import com.inet.report.Engine;
import com.inet.report.EngineBundle;
import com.inet.report.PromptField;
import com.inet.report.PropertiesApplier;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportGenerator;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactory;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.util.EngineUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * Class that handles prompts. The class can give default values or valid values of a prompt and will check the given set of actual prompt values of a report.
 */
@InternalApi
public class PromptManager
{

    /**
     * Shared instance created on the first getInstance call.
     */
    private static PromptManager instance;

    /**
     * Generators keyed by ReportCacheKey; entries fall under the timeout of 60 set in the
     * constructor.
     */
    private MemoryStoreMap<ReportCacheKey, ReportGenerator> reportCache;

    /**
     * Creates an new instance.
     */
    public PromptManager()
    {
        reportCache = new MemoryStoreMap<ReportCacheKey, ReportGenerator>();
        reportCache.setTimeout( 60, true );
    }

    /**
     * gets the PromptManager instance
     *
     * @return the instance
     */
    public static PromptManager getInstance()
    {
        // The unlocked test avoids locking once the instance exists; the test repeated under the
        // class lock keeps two first callers from each creating one.
        if( instance == null )
        {
            synchronized( PromptManager.class )
            {
                if( instance == null )
                {
                    instance = new PromptManager();
                }
            }
        }
        return instance;
    }

    /**
     * Resets the engine for a specified report
     *
     * @param reportProps report properties for which to reset the engine
     * @throws ReportException on engine creation failure
     */
    public void reset( @Nonnull Map<String, String> reportProps ) throws ReportException
    {
        // Builds the key exactly as getOrCreateGenerator does, so the entry removed is the one a
        // later call would have reused, and the next request creates a new generator.
        Properties props = buildProperties( reportProps );
        PropertiesChecker propsChecker = Cache.getPropertiesChecker();
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        Cache cache = Cache.getCache();
        EngineFactory engineFactory = resolveEngineFactory( props );
        ReportCacheKey cacheKey = cache.createKey( props, propsChecker, engineFactory, request );
        reportCache.remove( cacheKey );
    }

    @Nonnull
    private EngineFactory resolveEngineFactory( Properties props )
    {
        // When ajaxpeer starts with "adhoc", an EngineFactory stored in the HTTP session under its
        // simple class name is used; otherwise, or when none is stored, the global factory from
        // Cache is used.
        String ajaxpeer = props.getProperty( "ajaxpeer" );
        if( ajaxpeer != null && ajaxpeer.startsWith( "adhoc" ) )
        {
            javax.servlet.http.HttpSession session = SessionStore.getHttpSession();
            EngineFactory engineFactory = (EngineFactory)session.getAttribute( EngineFactory.class.getSimpleName() );
            if( engineFactory != null )
            {
                return engineFactory;
            }
        }
        return Cache.getEngineFactory();
    }

    /**
     * @param reportProps the properties of the report
     * @return the cached or newly created report generator
     * @throws ReportException on engine creation failure
     */
    @Nonnull
    private ReportGenerator getOrCreateGenerator( @Nonnull Map<String, String> reportProps ) throws ReportException
    {
        Properties props = buildProperties( reportProps );
        Cache cache = Cache.getCache();
        PropertiesChecker propsChecker = Cache.getPropertiesChecker();
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        EngineFactory engineFactory = resolveEngineFactory( props );
        // determine the ReportGenerator
        ReportCacheKey cacheKey = cache.createKey( props, propsChecker, engineFactory, request );
        // On a miss, EngineUtils creates the generator and it is stored, so later calls with the
        // same key share it.
        ReportGenerator report0 = reportCache.get( cacheKey );
        if( report0 == null )
        {
            // create new report
            report0 = EngineUtils.createReportGenerator( props, propsChecker, engineFactory, request );
            reportCache.put( cacheKey, report0 );
        }
        return report0;
    }

    /**
     * Determine the possible default values to be displayed for prompt filtering options.
     *
     * @param query the query
     * @return the default values
     * @throws ReportException on engine creation failure
     */
    @Nonnull
    public List<LocalizedKey> getDefaultValues( final DefaultValuesQuery query ) throws ReportException
    {
        // Returns the page from fromIndex to toIndex (exclusive) of the default values that pass
        // the query filter, plus the boolean extras added below.
        ReportGenerator generator = getOrCreateGenerator( query.reportProps );
        final Engine engine;
        // The filter needs an Engine; for an EngineBundle it receives the engine returned by
        // getEngine0.
        if( generator instanceof EngineBundle )
        {
            engine = ( (EngineBundle)generator ).getEngine0();
        }
        else
        {
            engine = (Engine)generator;
        }

        PromptField pf = generator.getPromptField( query.promptName );
        List<LocalizedKey> values = new ArrayList<LocalizedKey>();
        PromptDefaultValueFilter filter;
        synchronized( generator )
        {
            filter = new PromptDefaultValueFilter( pf, query.filter, engine );

            // A value that cannot be set is skipped and only logged in debug mode, so it never
            // fails the request.
            if( query.promptValues != null )
            {
                // prompt handling for dependent controls
                for( Map.Entry<String, String> promptEntry : query.promptValues.entrySet() )
                {
                    try
                    {
                        generator.setPrompt( promptEntry.getKey(), promptEntry.getValue() );
                    }
                    catch( ReportException e )
                    {
                        // if validation failed, just ignore it
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( e );
                        }
                    }
                }
            }

            DynamicValueProvider dvp = pf.getDefaultValueProvider();
            if( dvp != null )
            {
                // The provider pushes values one at a time and stops when the callback returns
                // false; fromIndex is a one-element array because a lambda cannot change a local.
                // Example: with fromIndex 10 and toIndex 20, the first 10 matches are skipped, the
                // next 10 are collected, and the tenth makes the callback return false.
                final int[] fromIndex = new int[]{ query.fromIndex };
                final int max = query.toIndex - query.fromIndex;
                final List<LocalizedKey> finalValues = values;
                dvp.getDefaultValues( rv -> {
                    LocalizedKey dv = filter.matchDefaultValue( rv );
                    if( dv != null )
                    {
                        // this must be done here because the provider could generate items that does not match the filter
                        if( fromIndex[0]-- <= 0 )
                        {
                            finalValues.add( dv );
                            if( finalValues.size() < max )
                            {
                                return true;
                            }
                            return false;
                        }
                    }
                    return true;
                } );
            }
            else
            {
                DefaultValue[] dvs = pf.getDefaultValues();
                if( dvs != null )
                {
                    for( DefaultValue dv : dvs )
                    {
                        LocalizedKey rv = filter.matchDefaultValue( dv );
                        if( rv != null )
                        {
                            values.add( rv );
                        }
                    }
                    // Static defaults are all filtered first and then cut to the page, with both
                    // bounds clamped; fromIndex 5 and toIndex 20 on 8 matches gives elements 5 to
                    // 7.
                    values = values.subList( Math.min( query.fromIndex, values.size() ), Math.min( query.toIndex, values.size() ) );
                }
            }

            // Prompt values set above are reset, so the shared generator does not keep them for
            // the next request.
            if( query.promptValues != null )
            {
                for( Map.Entry<String, String> promptEntry : query.promptValues.entrySet() )
                {
                    PromptField promptField = generator.getPromptField( promptEntry.getKey() );
                    if( promptField != null )
                    {
                        try
                        {
                            PropertiesApplier.resetPromptValue( promptField );
                        }
                        catch( ReportException e )
                        {
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( e );
                            }
                        }
                    }
                }
            }
        }

        // 8 is the boolean prompt type
        if( pf.getPromptType() == 8 && pf.isEditable() )
        {
            // Only the first page gets "false" and "true" appended when they are missing, whatever
            // the filter; this can make that page longer than toIndex minus fromIndex.
            if( query.fromIndex == 0 )
            {
                for( String s : new String[]{ "false", "true" } )
                {
                    boolean contains = false;
                    for( LocalizedKey vm : values )
                    {
                        if( Objects.equals( vm.getKey(), s ) )
                        {
                            contains = true;
                            break;
                        }
                    }
                    if( !contains )
                    {
                        values.add( new LocalizedKey( s, filter.formatValue( Boolean.valueOf( s ) ) ) );
                    }
                }
            }
        }
        return values;
    }

    /**
     * Validate a data set of prompt values.
     *
     * @param query the query
     * @return a map with the prompt name in key and eventually the exception message of the prompt field in the value.
     * @throws ReportException on engine creation failure
     */
    @Nonnull
    public Map<String, String> validate( DefaultValuesQuery query ) throws ReportException
    {
        // Only prompts that fail get an entry, holding the error message; valid prompts and names
        // that are not prompts of the report are left out, so an empty map means everything
        // passed.
        Map<String, String> result = new HashMap<String, String>();

        ReportGenerator generator = getOrCreateGenerator( query.reportProps );

        synchronized( generator )
        {
            // Unlike in getDefaultValues, promptValues must not be null here.
            for( Map.Entry<String, String> entry : query.promptValues.entrySet() )
            {
                String key = entry.getKey();
                PromptField promptField = generator.getPromptField( key );
                if( promptField != null )
                {
                    String promptRawValue = entry.getValue();
                    try
                    {
                        // An exception here is recorded for this key and validation goes on.
                        generator.setPrompt( key, promptRawValue );
                        Object value = promptField.getValue();
                        promptField.setPromptValue( value );
                        // validate the value
                        int dvc = promptField.getDefaultValueCount();
                        // This check runs only for a non-editable prompt with a null value and at
                        // least one default; it passes when some default's value is also null.
                        if( !promptField.isEditable() && ( value == null ) && dvc > 0 )
                        {
                            int i = 0;
                            for( ; i < dvc; i++ )
                            {
                                if( Objects.equals( value, promptField.getDefaultValue( i ).getValue() ) )
                                {
                                    // the prompt value is part of the default value
                                    break;
                                }
                            }
                            // i reaches dvc only when the loop found no matching default.
                            if( i == dvc )
                            {
                                // prompt value does not match a default value
                                result.put( key, ReportErrorCode.NeedPrompts.getMsg( new Object[]{ key } ) );
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        result.put( key, e.getMessage() );
                    }
                    // Runs whether or not validation failed, so each checked prompt is reset on
                    // the shared generator.
                    try
                    {
                        // reset the engine (if possible)
                        PropertiesApplier.resetPromptValue( promptField );
                    }
                    catch( ReportException e )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( e );
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies every report property except keys starting with "prompt", so prompt values stay out
     * of the engine properties and the key built from them. The client locale is put first, so a
     * "locale" entry in reportProps replaces it, while export_fmt is forced to htm after the copy
     * and overrides any given value.
     */
    private Properties buildProperties( @Nonnull Map<String, String> reportProps )
    {
        Properties props = new Properties();
        props.put( "locale", ClientLocale.getThreadLocale().toString() );
        for( Map.Entry<String, String> e : reportProps.entrySet() )
        {
            if( !e.getKey().startsWith( "prompt" ) )
            {
                props.setProperty( e.getKey(), e.getValue() );
            }
        }
        props.put( "export_fmt", "htm" );
        return props;
    }

    /**
     * @return the Prompts to serialize.
     * @param reportProps the properties of the report
     * @throws ReportException on engine creation failure
     */
    @Nonnull
    public Prompt[] createSerializablePrompts( Map<String, String> reportProps ) throws ReportException
    {
        // Unlike buildProperties, this applies all report properties, prompt keys included, to the
        // shared generator, and nothing here resets them afterwards.
        ReportGenerator generator = getOrCreateGenerator( reportProps );
        Properties props = new Properties();
        props.putAll( reportProps );
        synchronized( generator )
        {
            PropertiesApplier.applyProperties( generator, props );
            return EngineUtils.createSerializablePrompts( generator );
        }
    }

}
