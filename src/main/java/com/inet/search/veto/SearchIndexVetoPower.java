package com.inet.search.veto;

import com.inet.annotations.InternalApi;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Veto power to veto while the index is generated.
 */
@InternalApi
public class SearchIndexVetoPower implements VetoPower {

    /**
     * The search index type
     */
    public static final VetoType TYPE = new VetoType( "searchindex", 400 );

    private final SearchIndexVeto veto;

    /**
     * Ensures indexing is started once, even if several threads check the veto at the same moment.
     */
    private final AtomicBoolean started = new AtomicBoolean( false );

    private Runnable indexingStarter;

    /**
     * Creates a new veto power linked to a index veto and a runnable that starts the indexing.
     *
     * @param veto The {@link SearchIndexVeto}.
     * @param indexingStarter the {@link Runnable} to run if the veto checks for the first time the indexing state.
     */
    public SearchIndexVetoPower( SearchIndexVeto veto, Runnable indexingStarter ) {
        if( veto == null ) {
            throw new IllegalArgumentException( "veto must not be null" );
        }
        if( indexingStarter == null ) {
            throw new IllegalArgumentException( "indexingStarter must not be null" );
        }
        this.veto = veto;
        this.indexingStarter = indexingStarter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VetoType getType() {
        return TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VetoSemaphore checkForVeto() {
        if( !started.getAndSet( true ) ) {
            // Indexing runs on its own thread so the veto check returns at once.
            new Thread( indexingStarter ).start();
        }
        // Returns null after the veto finished or failed.
        return veto.getVetoSemaphore();
    }

}
