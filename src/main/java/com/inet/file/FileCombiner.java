package com.inet.file;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Class to simplify use the Servlet CombinedFileServlet on an client. The Servlet can deliver then a
 * file that represents a collection of other files like css for a page, loaded by a simple one URL.
 */
@InternalApi
public class FileCombiner
{

    private HashMap<String, CombinedFile> combinedFiles = new HashMap<String, CombinedFile>();

    /**
     * Create a new instance that gives access to all combined files define by the {@link ServerPluginManager}
     * for one application.
     * @param appkey the application key for the appkey that uses the FileCombiner.
     */
    public FileCombiner( String appkey )
    {
        this( appkey, ServerPluginManager.getInstance().get( CombinedFileDescription.class ) );
    }

    /**
     * Create a new instance that gives access to the given combined files for one application.
     * @param appkey the application key for the appkey that uses the FileCombiner.
     * @param descriptions list of all combined files to user for this FileCombiner
     */
    public FileCombiner( String appkey, List<? extends CombinedFileDescription> descriptions )
    {
        // Sorts the caller's list in place; the list must be modifiable. The first description per
        // resource name becomes the base file, and later ones are appended in priority order.
        Collections.sort( descriptions, new Comparator<CombinedFileDescription>()
        {

            @Override
            public int compare( CombinedFileDescription o1, CombinedFileDescription o2 )
            {
                // A subtraction compare can overflow for priorities far apart, such as
                // Integer.MIN_VALUE and a positive value.
                return o1.getPrio() - o2.getPrio();
            }
        } );

        for( CombinedFileDescription desc : descriptions )
        {
            // Descriptions for other applications are ignored, so each application gets its own
            // merged set.
            if( !appkey.equals( desc.getAppKey() ) )
            {
                continue;
            }
            if( combinedFiles.containsKey( desc.getResourceName() ) )
            {
                // The first registered CombinedFile object is changed in place, so later
                // descriptions add to that shared instance.
                CombinedFile file = combinedFiles.get( desc.getResourceName() );
                file.addAll( desc.getCombinedFile() );

                ArrayList<I18nMessages> messages = desc.getCombinedFile().getMessages();
                if( messages != null )
                {
                    for( I18nMessages msg : messages )
                    {
                        file.addMessages( msg );
                    }
                }

                ArrayList<RuntimeData> datas = desc.getCombinedFile().getRuntimeDatas();
                if( datas != null )
                {
                    for( RuntimeData runtimeData : datas )
                    {
                        file.addRuntimeData( runtimeData );
                    }
                }

            }
            else
            {
                // The first file is stored by reference, not copied.
                combinedFiles.put( desc.getResourceName(), desc.getCombinedFile() );
            }
        }
    }

    /**
     * Get the combined file for a resource name.
     * @param resourceName the resource name
     * @return the combined file or null if not existing.
     */
    public CombinedFile getCombinedFile( String resourceName )
    {
        return combinedFiles.get( resourceName );
    }

    /**
     * Access to an resource or Data as runtime
     * @see CombinedFile#addRuntimeData(RuntimeData)
     */
    @InternalApi
    public static interface RuntimeData
    {
        /**
         * Get the stream with the data.
         * @return the stream
         */
        InputStream getDataStream();
    }

    /**
     * Logical combination of {@link URL}'s and {@link I18nMessages} as one file
     */
    @InternalApi
    public static class CombinedFile extends ArrayList<URL>
    {
        private String mimeType;

        private ArrayList<I18nMessages> messages;

        private ArrayList<RuntimeData> runtimeDatas;

        /**
         * A value of -1 marks the date as not yet computed.
         */
        private long lastModified = -1;

        /**
         * Create a {@link CombinedFile}.
         * @param mimeType the mime type for the resulting stream of the CombinedFile
         * @param urls the list of the {@link URL}'s
         */
        public CombinedFile( String mimeType, URL... urls )
        {
            this.mimeType = mimeType;
            for( URL url : urls )
            {
                // Goes through the overriding add, so a null URL fails with a
                // NullPointerException.
                add( url );
            }
        }

        /**
         * Add an {@link URL}.
         * @param url the URL to add, must not be null
         * @return true, as specified by {@link java.util.Collection#add(Object)}
         * @throws NullPointerException if the URL is null
         */
        @Override
        @Deprecated
        public boolean add( URL url )
        {
            if( url == null )
            {
                throw new NullPointerException( "URL is NULL" );
            }
            // Rejecting null here keeps every entry openable in getLastModified and getData.
            return super.add( url );
        }

        /**
         * Create  URL from class.getResource and add them
         * @param clazz the class to lookup the class loader
         * @param name  the name of the resource to lookup
         * @throws NullPointerException if no result
         */
        public void add( @Nonnull Class<?> clazz, @Nonnull String name )
        {
            URL url = clazz.getResource( name );
            if( url == null )
            {
                throw new NullPointerException( "URL is NULL for resource: "+name+" on class loader: "+clazz.getClassLoader() );
            }
            super.add( url );
        }

        /**
         * Get the last modified date of all combined files. If one file is modified then the combined file is modified to.
         * @return the last modified date in ms from 1970 or System.currentTimeMillis, never below 0
         */
        @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Caller must check that add only save URLs" )
        public long getLastModified()
        {
            // In debug mode the date is computed again on every call, so changed resources are
            // picked up without restarting.
            if( DebugUtils.DEBUG || lastModified < 0 )
            {
                // Starting at 1 keeps the result above 0 even when no URL reports a date; unknown
                // dates report 0 and leave it unchanged.
                long date = 1;
                for( URL url : this )
                {
                    try
                    {
                        URLConnection connection = url.openConnection();
                        date = Math.max( date, connection.getLastModified() );
                        // The stream is opened and closed only to release the connection's
                        // resources.
                        connection.getInputStream().close();
                    }
                    catch( IOException ex )
                    {
                        // An unreadable URL is logged and skipped, so it does not block the date
                        // of the others.
                        LogManager.getConfigLogger().error( ex );
                    }
                }
                // Because date starts at 1 and only grows through max, this fallback to the
                // current time is not reached by the loop.
                this.lastModified = date < 0 ? System.currentTimeMillis() : date;
            }
            return lastModified;
        }

        /**
         * Get the data with the resources with {@link ClientLocale#getThreadLocale()}
         * @return the Data
         * @throws IOException error
         */
        public byte[] getData() throws IOException
        {
            return getData( ClientLocale.getThreadLocale() );
        }

        /**
         * Get the data with the resources with a locale.
         * @param locale the locale or null for the default bundle
         * @return the Data
         * @throws IOException error
         */
        @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Caller must check that add only save URLs" )
        public byte[] getData( Locale locale ) throws IOException
        {
            FastByteArrayOutputStream all = new FastByteArrayOutputStream();
            if( runtimeDatas != null )
            {
                for( RuntimeData runtimeData : runtimeDatas )
                {
                    // Runtime data is written before the URLs; a null stream is skipped.
                    try( InputStream in = runtimeData.getDataStream() )
                    {
                        if( in != null )
                        {
                            IOFunctions.copyData( in, all );
                            // A newline after each part stops the last line of one file from
                            // joining the first line of the next.
                            all.write( "\n".getBytes( StandardCharsets.UTF_8 ) );
                        }
                    }
                }
            }
            for( URL url : this )
            {
                // Unlike getLastModified, any failure to read a URL ends the whole call with an
                // IOException.
                try( InputStream in = url.openStream() )
                {
                    IOFunctions.copyData( in, all );
                    all.write( "\n".getBytes( StandardCharsets.UTF_8 ) );
                }
            }
            if( messages != null )
            {
                // When bundles share a key, the later registered bundle wins.
                Map<String, String> translationMap = new HashMap<>();
                for( I18nMessages msg : messages )
                {
                    // A null locale falls back to the default bundle.
                    ResourceBundle rb;
                    try
                    {
                        rb = locale != null ? msg.getBundle( locale ) : msg.getBundle();
                    }
                    catch( MissingResourceException e )
                    {
                        // a bundle that is not there adds no messages; the client shows its keys
                        continue;
                    }
                    Enumeration<String> e = rb.getKeys();
                    while( e.hasMoreElements() )
                    {
                        String key = e.nextElement();
                        translationMap.put( key, rb.getString( key ) );
                    }
                }
                UTF8StreamWriter utf8Stream = new UTF8StreamWriter( all );
                // The translations are written as a call to a client-side addI18n function, so
                // this output only works as script content.
                utf8Stream.append( "addI18n(" );
                new Json().toJson( translationMap, utf8Stream );
                utf8Stream.append( ");\n" );
            }
            return all.toByteArray();
        }

        /**
         * Create the data as stream with the resources with {@link ClientLocale#getThreadLocale()}
         * @return the Stream
         * @throws IOException error
         */
        public InputStream getStream() throws IOException
        {
            return new FastByteArrayInputStream( getData() );
        }

        /**
         * Create the data as stream with the resources with a locale.
         * @param locale the locale
         * @return the stream
         * @throws IOException error
         */
        public InputStream getStream( Locale locale ) throws IOException
        {
            return new FastByteArrayInputStream( getData( locale ) );
        }

        /**
         * Is returning the content to client side caching allowed.
         * @return true
         */
        public boolean isCachingAllowed()
        {
            // Always true here; subclasses may override it.
            return true;
        }

        /**
         * The returned mime type of the content on the server application
         * @return the mimeType
         */
        public String getMimeType()
        {
            return mimeType;
        }

        /**
         * Register a resource to the {@link CombinedFile}
         * @param msg the resource to add
         */
        public void addMessages( I18nMessages msg )
        {
            // The list is created lazily, so getMessages returns null until the first message is
            // added.
            if( messages == null )
            {
                messages = new ArrayList<>();
            }
            messages.add( msg );
        }

        /**
         * Get a list for the stored resources
         * @return list or null
         */
        public ArrayList<I18nMessages> getMessages()
        {
            return messages;
        }

        /**
         * Add a data object that represent content as runtime. Its content is written before the
         * content of the URLs.
         * @param runtimeData the data
         */
        public void addRuntimeData( RuntimeData runtimeData )
        {
            if( runtimeDatas == null )
            {
                runtimeDatas = new ArrayList<>();
            }
            runtimeDatas.add( runtimeData );
        }

        /**
         * Get a list for the stored runtime data.
         * @return list or null
         */
        public ArrayList<RuntimeData> getRuntimeDatas()
        {
            return runtimeDatas;
        }
    }

}
