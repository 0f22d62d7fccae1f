package com.inet.thread;

import com.inet.annotations.InternalApi;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.logging.LogManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * An event dispatcher that runs the events one after the other in a {@link ForkJoinPool}. If configured, the listeners are executed
 * in a privileged user account scope.
 *
 * @param <LISTENER> the type of the listeners
 */
@InternalApi
public class EventDispatcher<LISTENER>
{
    private final ListenerList<LISTENER> dispatcher;

    /**
     * Create a new Event dispatcher instance that forward all events to the listeners.
     * Event dispatches should also be spooled in {@link com.inet.cache.shutdown.ShutdownManager}.
     * The events will be run by the {@link ForkJoinPool#commonPool()}.
     */
    public EventDispatcher()
    {
        this(true, true);
    }

    /**
     * Create a new Event dispatcher instance that forward all events to the listeners.
     * Event dispatches should also be spooled in {@link com.inet.cache.shutdown.ShutdownManager}.
     * The events will be run by the {@link ForkJoinPool#commonPool()}.
     * 
     * @param runPrivileged if true that run all events with the system rights to access all applications in relation to shared libraries
     */
    public EventDispatcher(boolean runPrivileged)
    {
        this(runPrivileged, true);
    }

    /**
     * Create a new Event dispatcher instance that forward all events to the listeners.
     * The events will be run by the {@link ForkJoinPool#commonPool()}.
     * 
     * @param runPrivileged if true that run all events with the system rights to access all applications in relation to shared libraries
     * @param spoolOnShutdown if true the dispatch will be spooled on a shutdown event until no further events exist (or a timeout is reached)
     */
    public EventDispatcher(boolean runPrivileged, boolean spoolOnShutdown)
    {
        this(runPrivileged, spoolOnShutdown, ForkJoinPool.commonPool());
    }

    /**
     * Create a new Event dispatcher instance that forward all events to the listeners.
     * 
     * @param runPrivileged if true that run all events with the system rights to access all applications in relation to shared libraries
     * @param spoolOnShutdown if true the dispatch will be spooled on a shutdown event until no further events exist (or a timeout is reached)
     * @param pool the ForkJoinPool to be used for executing events
     */
    public EventDispatcher(boolean runPrivileged, boolean spoolOnShutdown, ForkJoinPool pool)
    {
        dispatcher = new ListenerList<>(runPrivileged, pool);
        if (spoolOnShutdown)
        {
            ShutdownManager.add(dispatcher);
        }
    }

    /**
     * Register the listener.
     *
     * @param listener the new listener
     */
    public void registerListener(LISTENER listener)
    {
        dispatcher.addListener(listener);
    }

    /**
     * Unregister the listener.
     *
     * @param listener the listener to remove
     */
    public void unregisterListener(LISTENER listener)
    {
        dispatcher.removeListener(listener);
    }

    /**
     * Get all registered listener.
     * 
     * @return a new modifiable list with the listeners at call time. No listener is removed by any call.
     */
    public List<LISTENER> getListeners()
    {
        return new ArrayList<>(Arrays.asList(dispatcher.listeners));
    }

    /**
     * Dispatch the event to all listers.
     *
     * @param event the event to dispatch
     */
    public void dispatchEvent(Consumer<LISTENER> event)
    {
        dispatcher.dispatch(event);
    }

    /**
     * Run the event handler in all listeners in the current thread and wait until the event was handled by all listener.
     * 
     * @param event the event to dispatch
     */
    public void dispatchEventAndWait(Consumer<LISTENER> event)
    {
        dispatcher.dispatchSync(event);
    }

    /**
     * Execute some code in the event thread.
     *
     * @param event the code to execute in the event thread
     */
    public void dispatchEvent(Runnable event)
    {
        dispatcher.post(event);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable
    {
        ShutdownManager.remove(dispatcher);
    }

    /**
     * Internal class to manage the listener and the queue to avoid recursive calls.
     */
    private static class ListenerList<LISTENER> implements ShutdownFinalizer
    {
        private final AtomicBoolean running = new AtomicBoolean(false);

        private final Queue<Runnable> queue = new ArrayDeque<>();

        private LISTENER[] listeners = (LISTENER[])new Object[0];

        private final boolean runPrivileged;

        private final ForkJoinPool pool;

        /**
         * Create a ListenerList.
         * 
         * @param runPrivileged if true that run all events with the system rights to access all applications in relation to shared libraries
         * @param pool the ForkJoinPool to be used for executing events
         */
        ListenerList(boolean runPrivileged, ForkJoinPool pool)
        {
            this.runPrivileged = runPrivileged;
            this.pool = pool;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onShutdown()
        {
            startDispatch();
            int timeout = 0;
            while (running.get() && timeout < 1000)
            { // the dispatch will process the complete queue
                try
                {
                    Thread.sleep(1);
                    timeout++;
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }

        void addListener(LISTENER listener)
        {
            Objects.requireNonNull(listener, "listener must not be null");
            synchronized (queue)
            {
                int length = listeners.length;
                LISTENER[] newlisteners = Arrays.copyOf(listeners, length + 1);
                newlisteners[length] = listener;
                listeners = newlisteners;
            }
        }

        void removeListener(LISTENER listener)
        {
            synchronized (queue)
            {
                LISTENER[] listenerList = listeners;
                for (int i = 0; i < listenerList.length; i++)
                {
                    if (listenerList[i] == listener)
                    {
                        LISTENER[] newlisteners = (LISTENER[])new Object[listenerList.length - 1];
                        System.arraycopy(listenerList, 0, newlisteners, 0, i);
                        System.arraycopy(listenerList, i + 1, newlisteners, i, newlisteners.length - i);
                        listeners = newlisteners;
                        return;
                    }
                }
            }
        }

        void dispatch(Consumer<LISTENER> event)
        {
            post(() -> dispatchSync(event));
        }

        void dispatchSync(Consumer<LISTENER> event)
        {
            LISTENER[] listenerList = listeners; // the array is replaced on changes, never modified
            for (LISTENER listener : listenerList)
            {
                event.accept(listener);
            }
        }

        void post(Runnable event)
        {
            synchronized (queue)
            {
                queue.add(event);
                startDispatch();
            }
        }

        private void startDispatch()
        {
            if (running.compareAndSet(false, true))
            {
                runNext();
            }
        }

        /**
         * Run the next event.
         */
        private void runNext()
        {
            Runnable next;
            synchronized (queue)
            {
                next = queue.poll();
                if (next == null)
                {
                    // queue is empty -> dispatch is leave
                    running.set(false);
                    return;
                }
            }
            pool.execute(() -> { 
                AccessController.doPrivileged((PrivilegedAction<Object>)() ->
                {
                    try
                    {
                        if (runPrivileged)
                        {
                            try (UserAccountScope uas = UserAccountScope.createPrivileged())
                            {
                                next.run();
                            }
                        }
                        else
                        {
                            next.run();
                        }
                    }
                    catch (Throwable ex)
                    {
                        LogManager.getApplicationLogger().error("Exception in Event: " + ex.getMessage());
                        LogManager.getApplicationLogger().error(ex);
                    }
                    return null;
                });
                runNext();
            });
        }
    }
}
