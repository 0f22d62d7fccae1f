package com.inet.pdfc.server.persistence;

import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.EventType;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserObserver;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.search.command.SearchCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * The comparisons and the contingents of the users, read from the comparisons that the {@link FileComparePersistenceFactory}
 * stores. The observers of a user hear of changes to the user's comparisons and contingent and of changed profiles.
 */
public class FileUserPersistenceManager implements UserPersistenceManager
{
    private final FileComparePersistenceFactory factory;

    private final Map<GUID, List<UserObserver>> observers = new ConcurrentHashMap<>();

    /**
     * Create the manager over the stored comparisons.
     *
     * @param factory the store of the comparisons
     */
    public FileUserPersistenceManager( @Nonnull FileComparePersistenceFactory factory )
    {
        this.factory = factory;
        factory.addGlobalObserver( this::comparisonChanged );
    }

    /**
     * Passes the changes of the profiles to the observers, whose users may see the profiles.
     *
     * @param profiles the profiles
     */
    public void observeProfiles( @Nonnull ProfilePersistenceManager profiles )
    {
        profiles.addChangeListener( ( profile, type, passive ) -> {
            GUID id = profile.getGUID();
            boolean published = type == ProfilePersistenceManager.ChangeType.PUBLISHED;
            notifyAll( null, observer -> {
                if( published )
                {
                    observer.configurationPublished( id );
                }
                else
                {
                    observer.configurationChanged( id );
                }
            } );
        } );
    }

    /**
     * Passes the change of a comparison to the observers of its owner; a removed comparison changes the contingent of
     * its owner, who is not known anymore, so all observed users hear of their contingent.
     */
    private <T> void comparisonChanged( @Nonnull GUID comparisonID, @Nonnull EventType<T> type, T value, boolean passive )
    {
        if( type == EventType.REMOVED )
        {
            for( GUID userID : observers.keySet() )
            {
                UserContingent contingent = getUserContingent( userID );
                notifyAll( userID, observer -> observer.contingentChanged( contingent ) );
            }
            return;
        }
        ComparePersistence persistence;
        try
        {
            persistence = factory.getPersistenceSystemAccess( comparisonID );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
            return;
        }
        GUID owner = persistence == null ? null : persistence.getOwnerID();
        if( owner == null || !observers.containsKey( owner ) )
        {
            return;
        }
        notifyAll( owner, observer -> observer.comparisonModified( persistence ) );
        if( type == EventType.CREATED || type == EventType.TOTAL_SIZE_CHANGED )
        {
            UserContingent contingent = getUserContingent( owner );
            notifyAll( owner, observer -> observer.contingentChanged( contingent ) );
        }
    }

    /**
     * Calls the observers of a user or of all users.
     *
     * @param userID the user, null for all
     * @param action the call
     */
    private void notifyAll( GUID userID, @Nonnull Consumer<UserObserver> action )
    {
        for( Map.Entry<GUID, List<UserObserver>> entry : observers.entrySet() )
        {
            if( userID != null && !userID.equals( entry.getKey() ) )
            {
                continue;
            }
            for( UserObserver observer : entry.getValue() )
            {
                try
                {
                    action.accept( observer );
                }
                catch( Throwable th )
                {
                    PDFCCore.LOGGER_CORE.error( th );
                }
            }
        }
    }

    /**
     * Returns the comparisons a user owns.
     *
     * @param userID the user, null if nobody is logged in
     * @return the comparisons, empty for null
     */
    @Nonnull
    private List<FileComparePersistence> owned( GUID userID )
    {
        return userID == null ? new ArrayList<>() : factory.getComparisonsOfOwner( userID );
    }

    @Override
    public UserContingent getUserContingent( GUID userID )
    {
        List<FileComparePersistence> owned = owned( userID );
        long size = 0;
        for( FileComparePersistence persistence : owned )
        {
            size += persistence.getTotalSize();
        }
        int count = owned.size();
        long usedSize = size;
        return new UserContingent()
        {
            @Override
            public GUID getUserID()
            {
                return userID;
            }

            @Override
            public int getUsedComparison()
            {
                return count;
            }

            @Override
            public long getUsedHardDiskSpace()
            {
                return usedSize;
            }
        };
    }

    @Override
    public void addObserver( GUID userID, UserObserver observer )
    {
        observers.computeIfAbsent( userID, key -> new CopyOnWriteArrayList<>() ).add( observer );
    }

    @Override
    public void removeObserver( GUID userID, UserObserver observer )
    {
        observers.computeIfPresent( userID, ( key, list ) -> {
            list.remove( observer );
            return list.isEmpty() ? null : list;
        } );
    }

    @Override
    public Map<GUID, ComparePersistence.ComparePersistenceMetaData> getComparisonsForUser( GUID userID )
    {
        Map<GUID, ComparePersistence.ComparePersistenceMetaData> result = new LinkedHashMap<>();
        for( FileComparePersistence persistence : owned( userID ) )
        {
            result.put( persistence.getGUID(), new ComparePersistence.ComparePersistenceMetaData( persistence ) );
        }
        return result;
    }

    /**
     * {@inheritDoc} Without a search command these are the comparisons the user owns; a search command names itself
     * which comparisons it finds, for example also those published for the user.
     */
    @Override
    public List<GUID> getComparisonIDsForUser( GUID userID, SearchCommand searchCommand )
    {
        if( searchCommand != null )
        {
            return new ArrayList<>( factory.getSearchIndex().simpleSearch( searchCommand ) );
        }
        List<GUID> ids = new ArrayList<>();
        for( FileComparePersistence persistence : owned( userID ) )
        {
            ids.add( persistence.getGUID() );
        }
        return ids;
    }

    /**
     * {@inheritDoc} The comparisons are written to the persistence when they change, so nothing is left to write.
     */
    @Override
    public CompletableFuture<Void> synchronizeToPersistence()
    {
        return CompletableFuture.completedFuture( null );
    }

    @Override
    public List<GUID> getManagedUserIDs()
    {
        Set<GUID> owners = new LinkedHashSet<>();
        for( FileComparePersistence persistence : factory.getComparisonsOfOwner( null ) )
        {
            if( persistence.getOwnerID() != null )
            {
                owners.add( persistence.getOwnerID() );
            }
        }
        return new ArrayList<>( owners );
    }
}
