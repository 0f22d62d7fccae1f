/*
 * Keeps a pool of NodeLoaderThread workers for each key of a JTree, with at most three per key,
 * and hands out the least busy one. A null key maps to a private root key. Every method is
 * synchronized on the manager. stop interrupts each worker but leaves it in the map, while
 * removeLoader drops a single worker.
 */
package com.inet.report.filechooser.directorytree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTree;

public class LoaderManager {
    /**
     * The root key stands in for null keys, and loaders created for it get an empty name suffix
     * instead of " - " plus the key.
     */
    private Object rootKey = new Object();
    private Map<Object, List<NodeLoaderThread>> loaders = new ConcurrentHashMap<>();
    private final JTree tree;

    public LoaderManager(final JTree tree) {
        this.tree = tree;
    }

    public synchronized void stop() {
        for (List<NodeLoaderThread> loaderList : loaders.values()) {
            for (NodeLoaderThread loader : loaderList) {
                loader.interrupt();
            }
        }
    }

    /**
     * Only the first entry equal to the loader is removed. A list left empty stays in the map
     * under its key.
     */
    public synchronized void removeLoader(NodeLoaderThread loader) {
        Collection<List<NodeLoaderThread>> loaderValues = loaders.values();
        if (loaderValues != null) {
            for (List<NodeLoaderThread> loaderList : loaderValues) {
                for (int i = 0; i < loaderList.size(); i++) {
                    NodeLoaderThread next = loaderList.get(i);
                    if (next.equals(loader)) {
                        loaderList.remove(next);
                        return;
                    }
                }
            }
        }
    }

    public synchronized NodeLoaderThread getLoader(Object key) {
        if (key == null) {
            key = rootKey;
        }

        List<NodeLoaderThread> loaderList = loaders.get(key);
        if (loaderList == null) {
            loaderList = new ArrayList<>();
            loaders.put(key, loaderList);
        }

        // pick the loader with the fewest pending entries
        NodeLoaderThread loader = null;
        for (NodeLoaderThread next : loaderList) {
            if (loader == null || next.pendingCount() < loader.pendingCount()) {
                loader = next;
            }
        }

        // If two loaders have 2 and 5 pending entries, the one with 2 is chosen. Because it is
        // still busy and the pool holds only two, a third loader is started and returned. Once
        // three exist, the least busy one is returned even if it is busy.
        if (loader == null) {
            loader = new NodeLoaderThread(this, tree, key.equals(rootKey) ? "" : " - " + key.toString());
            loader.start();
            loaderList.add(loader);
        } else if (loader.pendingCount() > 0 && loaderList.size() < 3) {
            loader = new NodeLoaderThread(this, tree, key.equals(rootKey) ? "" : " - " + key.toString());
            loader.start();
            loaderList.add(loader);
        }
        return loader;
    }
}
