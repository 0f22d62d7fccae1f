/*
 * Hands out NodeLoader threads for one tree, grouped by a key, with every null key sharing one
 * default group. acquireLoader returns the loader with the fewest pending entries, starting a new
 * one when the key has none, or when even the least busy one has work queued and fewer than three
 * exist. removeLoader drops a loader from its list, and stop interrupts every registered loader.
 * All three methods synchronize on the registry, which also guards the plain lists stored in the
 * map.
 */
package com.inet.report.filechooser.directorytree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTree;

public class LoaderRegistry
{

    /**
     * Key used when acquireLoader gets null; loaders under it get an empty name suffix instead of
     * " - " plus the key.
     */
    private Object defaultKey = new Object();

    private Map<Object, List<NodeLoader>> loadersByKey;

    private final JTree tree;

    /**
     * @param tree the tree the loaders work for
     */
    public LoaderRegistry( JTree tree )
    {
        this.loadersByKey = new ConcurrentHashMap<Object, List<NodeLoader>>();
        this.tree = tree;
    }

    public synchronized void stop()
    {
        for( List<NodeLoader> iter : loadersByKey.values() )
        {
            for( NodeLoader nl : iter )
            {
                nl.interrupt();
            }
        }
    }

    public synchronized void removeLoader( NodeLoader nl )
    {
        Collection<List<NodeLoader>> values = loadersByKey.values();
        if( values != null )
        {
            for( List<NodeLoader> list : values )
            {
                for( int i = 0; i < list.size(); i++ )
                {
                    NodeLoader loader = list.get( i );
                    if( loader.equals( nl ) )
                    {
                        // Returning right after the removal means only the first match across all
                        // keys is dropped, and the loop never walks the shifted list.
                        list.remove( loader );
                        return;
                    }
                }
            }
        }
    }

    public synchronized NodeLoader acquireLoader( Object key )
    {
        if( key == null )
        {
            key = defaultKey;
        }
        List<NodeLoader> nodeLoaderList = loadersByKey.get( key );
        if( nodeLoaderList == null )
        {
            nodeLoaderList = new ArrayList<NodeLoader>(); // access is guarded by the synchronized methods
            loadersByKey.put( key, nodeLoaderList );
        }

        // pick the loader with the shortest queue
        NodeLoader nodeLoader = null;
        for( NodeLoader loader : nodeLoaderList )
        {
            // Strict less-than keeps the earliest loader on ties.
            if( nodeLoader == null || loader.getPendingCount() < nodeLoader.getPendingCount() )
            {
                nodeLoader = loader;
            }
        }
        // no loader for this key yet
        if( nodeLoader == null )
        {
            nodeLoader = new NodeLoader( this, tree, key.equals( defaultKey ) ? "" : " - " + key.toString() );
            nodeLoader.start();
            nodeLoaderList.add( nodeLoader );
        } // or the shortest queue is not empty and we allow max 3 nodeLoader by key
        else if( nodeLoader.getPendingCount() > 0 && nodeLoaderList.size() < 3 )
        {
            // Example: two loaders with 1 and 2 pending; the first is picked, but since 1 > 0 and
            // 2 < 3 a third loader is started and returned instead.
            nodeLoader = new NodeLoader( this, tree, key.equals( defaultKey ) ? "" : " - " + key.toString() );
            nodeLoader.start();
            nodeLoaderList.add( nodeLoader );
        }
        return nodeLoader;
    }
}
