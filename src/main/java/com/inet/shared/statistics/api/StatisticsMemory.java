package com.inet.shared.statistics.api;

import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

/**
 * Collected statistics data that is kept over restarts of the server. The value is saved in the persistence under
 * the key of the memory and read back with {@link #fromJson(String)} and {@link #loadFromBackup(Object)}.
 *
 * @param <T> the type of the value
 */
public abstract class StatisticsMemory<T> {

    private transient T       value;

    private transient boolean loaded;

    /**
     * Returns the unique key of this memory.
     *
     * @return the key
     */
    public abstract String getKey();

    /**
     * Merges the new data into the value.
     *
     * @param value the value so far, null if there is none
     * @param reset true, if the collected data should be dropped
     * @param withNewData true, if the data collected since the last update is taken over
     * @return the new value
     */
    public abstract T update( T value, boolean reset, boolean withNewData );

    /**
     * Called with a value that was read from the persistence, before it is used.
     *
     * @param value the read value
     */
    public abstract void loadFromBackup( T value );

    /**
     * Reads a value as saved in the persistence.
     *
     * @param json the JSON text
     * @return the value
     */
    public abstract T fromJson( String json );

    /**
     * Returns the value with the data collected so far and saves it in the persistence.
     *
     * @return the value
     */
    public synchronized T getUpdatedValue() {
        PersistenceEntry entry = null;
        try {
            entry = Persistence.getInstance().resolve( "statistics/" + getKey() );
            if( !loaded ) {
                String json = entry.getString();
                if( json != null ) {
                    T saved = fromJson( json );
                    if( saved != null ) {
                        loadFromBackup( saved );
                        value = saved;
                    }
                }
                loaded = true;
            }
        } catch( RuntimeException ex ) {
            LogManager.getLogger( "Statistics" ).error( ex );
        }
        value = update( value, false, true );
        if( entry != null && value != null && loaded ) {
            try {
                entry.setString( new Json().toJson( value ) );
            } catch( RuntimeException ex ) {
                LogManager.getLogger( "Statistics" ).error( ex );
            }
        }
        return value;
    }
}
