/*
 * Makes a Preferences node safe to share across threads by passing every call to a wrapped node
 * while holding one static lock, MONITOR. Because MONITOR is static, every wrapper instance takes
 * the same lock, so access to any wrapped node waits for access to any other wrapped node. Child
 * nodes obtained through node() are wrapped again, so code that walks down the tree keeps the
 * locking. Other classes can synchronize on the public MONITOR to group several calls into one
 * step that no wrapped access can interleave.
 */
package com.inet.persistence.spi;

import com.inet.lib.util.DebugUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

/**
 * <p>Preferences wrapper that synchronizes every access to the wrapped node on a global monitor.</p>
 *
 */
public class WrappedPeferences extends Preferences {

    /**
     * Global lock that is held for every access to the wrapped preferences.
     */
    public static final Object MONITOR = new Object();

    /**
     * The wrapped node that receives every call; it is set once and never replaced, so each
     * wrapper stays bound to one node.
     */
    private final Preferences delegate;

    /**
     * <p>Constructor for WrappedPeferences.</p>
     *
     * @param origNode a {@link java.util.prefs.Preferences} object.
     */
    public WrappedPeferences( Preferences origNode) {
        // The node is stored as given without a null check; a null node makes each later call fail
        // with a NullPointerException inside the lock.
        delegate = origNode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String absolutePath() {
        // Even read-only calls such as this one take the shared lock, so a slow call on any
        // wrapped node delays this one.
        synchronized (MONITOR) {
            return delegate.absolutePath();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNodeChangeListener( NodeChangeListener ncl) {
        synchronized (MONITOR) {
            delegate.addNodeChangeListener(ncl);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPreferenceChangeListener( PreferenceChangeListener pcl) {
        synchronized (MONITOR) {
            delegate.addPreferenceChangeListener(pcl);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] childrenNames() throws BackingStoreException {
        synchronized (MONITOR) {
            return delegate.childrenNames();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() throws BackingStoreException {
        synchronized (MONITOR) {
            delegate.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exportNode( OutputStream os) throws IOException, BackingStoreException {
        // The whole export, including every write to the caller's stream, runs while MONITOR is
        // held, so a slow or blocking stream stalls preference access in every other thread.
        synchronized (MONITOR) {
            delegate.exportNode(os);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exportSubtree( OutputStream os) throws IOException, BackingStoreException {
        synchronized (MONITOR) {
            delegate.exportSubtree(os);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws BackingStoreException {
        synchronized (MONITOR) {
            delegate.flush();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get( String key,  String def) {
        synchronized (MONITOR) {
            // The delegate returns def when the key has no value, so this wrapper adds nothing
            // beyond holding the lock.
            return delegate.get(key, def);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBoolean( String key, boolean def) {
        synchronized (MONITOR) {
            return delegate.getBoolean(key, def);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getByteArray( String key,  byte[] def) {
        synchronized (MONITOR) {
            return delegate.getByteArray(key, def);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDouble( String key, double def) {
        synchronized (MONITOR) {
            return delegate.getDouble(key, def);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getFloat( String key, float def) {
        synchronized (MONITOR) {
            return delegate.getFloat(key, def);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInt( String key, int def) {
        synchronized (MONITOR) {
            return delegate.getInt(key, def);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLong( String key, long def) {
        synchronized (MONITOR) {
            return delegate.getLong(key, def);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserNode() {
        synchronized (MONITOR) {
            return delegate.isUserNode();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] keys() throws BackingStoreException {
        synchronized (MONITOR) {
            return delegate.keys();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String name() {
        synchronized (MONITOR) {
            return delegate.name();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Preferences node( String pathName) {
        // PersistenceHelper.checkName runs only when DebugUtils.DEBUG is set, and it runs before
        // the lock is taken.
        if (DebugUtils.DEBUG) {
            PersistenceHelper.checkName(pathName);
        }
        synchronized (MONITOR) {
            // Each call builds a new wrapper, so two calls with the same path return distinct
            // objects; this class does not override equals, so those wrappers compare unequal even
            // though they wrap what delegate.node returns.
            return new WrappedPeferences(delegate.node(pathName));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean nodeExists( String pathName) throws BackingStoreException {
        synchronized (MONITOR) {
            return delegate.nodeExists(pathName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Preferences parent() {
        synchronized (MONITOR) {
            // The parent comes back exactly as the delegate returns it, not wrapped in this class,
            // so calls made on it do not take MONITOR.
            return delegate.parent();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put( String key,  String value) {
        synchronized (MONITOR) {
            delegate.put(key, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putBoolean( String key, boolean value) {
        synchronized (MONITOR) {
            delegate.putBoolean(key, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putByteArray( String key,  byte[] value) {
        synchronized (MONITOR) {
            delegate.putByteArray(key, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putDouble( String key, double value) {
        synchronized (MONITOR) {
            delegate.putDouble(key, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putFloat( String key, float value) {
        synchronized (MONITOR) {
            delegate.putFloat(key, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putInt( String key, int value) {
        synchronized (MONITOR) {
            delegate.putInt(key, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putLong( String key, long value) {
        synchronized (MONITOR) {
            delegate.putLong(key, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove( String key) {
        synchronized (MONITOR) {
            delegate.remove(key);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeNode() throws BackingStoreException {
        synchronized (MONITOR) {
            // Other wrappers built earlier for the same node keep their reference to the delegate
            // after it is removed.
            delegate.removeNode();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeNodeChangeListener( NodeChangeListener ncl) {
        synchronized (MONITOR) {
            delegate.removeNodeChangeListener(ncl);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removePreferenceChangeListener( PreferenceChangeListener pcl) {
        synchronized (MONITOR) {
            delegate.removePreferenceChangeListener(pcl);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sync() throws BackingStoreException {
        // The BackingStoreException from the delegate is caught and dropped inside the lock, so a
        // failed sync returns normally and the caller gets no sign of the failure.
        synchronized (MONITOR) {
            try {
                delegate.sync();
            } catch (BackingStoreException ignored) {
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The delegate's text is returned unchanged, so a wrapper prints the same as the node it
        // wraps.
        synchronized (MONITOR) {
            return delegate.toString();
        }
    }

}
