package com.inet.report.pool;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.FontTypeDetector;
import com.inet.report.ReportConfig;
import com.inet.report.layout.AwtFontMetrics;
import com.inet.report.layout.CharWidthFont;
import com.inet.report.layout.DynamicFont;
import com.inet.report.layout.EmbeddedFont;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.layout.InjectedFontBold;
import com.inet.report.layout.InjectedFontBoldItalic;
import com.inet.report.layout.InjectedFontItalic;
import com.inet.report.layout.InjectedFontPlain;
import com.inet.report.layout.PoolFont;
import com.inet.report.layout.SoftInternTable;
import com.inet.report.layout.StandardFontBold;
import com.inet.report.layout.StandardFontBoldItalic;
import com.inet.report.layout.StandardFontItalic;
import com.inet.report.layout.StandardFontPlain;
import com.inet.report.util.FontFactory;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A pool of daemon worker threads that take Runnables from a FIFO queue. Every shared counter and
 * list is guarded by this pool's monitor.
 */
public class ThreadPool2 {

    public int threadCount; // Threads in pool
    private int maxActive; // Max active worker threads, 0 for no limit
    private int waitingCount = 0; // Waiting threads
    private String name;
    public ObjectList tasks = new ObjectList();

    public ThreadPool2(String name) {
        try {
            // An unparsable or missing setting falls back to 5 workers.
            maxActive = Integer.parseInt(ReportConfig.settings.get("MaxActiveRequests", "5"));
        } catch (Throwable t) {
            maxActive = 5;
        }
        this.name = name;
    }

    /**
     * A maxActive of 0 means no limit on worker threads.
     */
    public ThreadPool2(String name, int maxActive) {
        this.maxActive = maxActive;
        this.name = name;
    }

    /***************************************************************************
     * Queue a request for execution by a worker thread. A new worker thread is
     * started if more tasks are queued than threads are waiting and the
     * maximum number of threads is not reached.
     *
     * @param request Command to execute
     **************************************************************************/

    public synchronized void execute(Runnable request) {
        // Add the new request to the queue, then notify, all inside a
        // synchronization block so that one of the worker threads waiting
        // in takeTask() returns and processes this new request
        tasks.addElement(request);

        // Launch a new worker thread if there are not enough waiting threads
        // and the limit allows it
        if ((waitingCount < tasks.size()) && ((threadCount < maxActive) || (maxActive == 0))) {
            // threadCount is incremented under the pool lock, and run() decrements it under that
            // lock.
            WorkerThread workerThread = new WorkerThread(name, threadCount++);
            workerThread.start();
            addThread(workerThread);
        }
        // Only one waiter is woken per queued task.
        notify();
    }


    public int getQueueSize() {
        return tasks.size();
    }

    /***************************************************************************
     * Take out next task for worker thread
     *
     * @return Next task in queue, or null if the thread was interrupted
     **************************************************************************/

    synchronized Runnable takeTask() {
        // waitingCount covers the whole wait, so execute() can tell whether an idle worker will
        // pick up a new task.
        waitingCount++;
        // Wait for work in a loop since wait() may return without a state change
        while (tasks.size() == 0) {
            WorkerThread currThread = (WorkerThread) Thread.currentThread();
            try {
                // A stop request is checked before each wait, so a stopped worker leaves without
                // blocking again.
                if (currThread.isStopRequested()) {

                    throw new InterruptedException();
                }
                wait();
            } catch (InterruptedException ie) {
                // Interrupted to be closed
                currThread.requestStop(); // Inform run() method to stop
                // On interrupt the loop ends, and the method returns a queued task if one arrived,
                // otherwise null.
                break;
            } catch (Exception e) {
                // Just continue
            }
        }
        // Take out next command
        Runnable task = null;
        if (tasks.size() > 0) {
            task = (Runnable) tasks.firstElement();
            tasks.removeElementAt(0);
        }
        waitingCount--;
        return task;
    }

    ArrayList<WorkerThread> threads = new ArrayList<>();

    /***************************************************************************
     * Shutdown all threads in pool
     **************************************************************************/
    public synchronized void shutdown() {
        // shutdown only interrupts the workers. Tasks still queued are left in place, and the
        // thread list is not cleared here.
        for (WorkerThread workerThread : threads) {
            if (workerThread != null) {
                workerThread.interrupt();
            }
        }
    }

    /***************************************************************************
     * Remove a worker thread from the thread list
     **************************************************************************/

    synchronized void removeThread(WorkerThread workerThread) {
        threads.remove(workerThread);
    }

    /***************************************************************************
     * Add a worker thread to the thread list
     **************************************************************************/

    private synchronized void addThread(WorkerThread workerThread) {
        threads.add(workerThread);
    }

    public class WorkerThread extends Thread {

        public WorkerThread(String name, int count) {
            super(name + "-" + count);
            try {
                this.setDaemon(true);
                this.setPriority(Thread.NORM_PRIORITY);
            } catch (Exception exception) {
                // Ignore possible security exceptions
            }
        }

        /***************************************************************************
         * Pool worker thread logic
         **************************************************************************/

        public Runnable task;

        // Requests this thread to stop before interrupting it
        @Override
        public void interrupt() {
            // The flag is set before interrupting, so a worker that is not inside wait() still
            // exits after its current task.
            requestStop();
            super.interrupt();
        }


        private boolean stopRequested = false;

        public void requestStop() {
            stopRequested = true;
        }

        public boolean isStopRequested() {
            return stopRequested;
        }

        @Override
        public void run() {
            try {
                // At least one takeTask call always happens, even when a stop was requested before
                // run started.
                do {
                    task = takeTask();
                    if (task != null) {
                        task.run();
                        task = null;
                    }
                    // If task is null there was an interrupt
                    // Loop for next task or stop if requested
                } while (!stopRequested);
            } catch (Error ex) {
                BaseUtils.printStackTrace(ex);
                // Errors are logged and then rethrown, so the thread dies. Other exceptions end
                // the loop quietly.
                throw ex;
            } catch (Exception ex) {
                BaseUtils.printStackTrace(ex);
            } finally {
                // Thread exit, remove it from the thread list
                synchronized (ThreadPool2.this) {
                    threadCount--;
                }
                task = null;
                removeThread(this);
            }
        }

        private final SoftInternTable plainCache = new SoftInternTable();
        private final SoftInternTable fallbackCache = new SoftInternTable();

        private SoftInternTable fontCache = new SoftInternTable();

        /**
         * @param face font name
         * @param style font style
         * @param size font size
         * @param useFallback true to always use a layout based on the java font
         * @return plain, initialized FontLayout
         */
        public final FontMetricsBase getLayout(String face, int style, int size, boolean useFallback) {
            // In this branch the AWT metrics are cached in plainCache, apart from the pool-based
            // entries.
            if (useFallback || !ReportConfig.isFontPoolEnabled()) {
                FontMetricsBase fontLayout = this.plainCache.find(face, style, size);
                if (fontLayout == null) {
                    final Font f = getFont(face, style, size);
                    fontLayout = new AwtFontMetrics(f, face, size);
                    this.plainCache.intern(fontLayout);
                }
                return fontLayout;
            }
            FontMetricsBase fontLayout = this.fallbackCache.find(face, style, size);
            if (fontLayout != null) {
                return fontLayout;
            }

            // The style is reduced to the bold and italic bits, so other style bits do not prevent
            // a pool match.
            PageLayout2 TOP = FontPool.getCachedInstance(face, style & (Font.BOLD | Font.ITALIC), null);
            if (TOP != null) {
                PoolFont pLayout = new PoolFont(TOP, face, size);
                this.fallbackCache.intern(pLayout);
                return pLayout;
            }


            // When the pool has no such font, the AWT metrics are cached in fallbackCache, so
            // later lookups skip the pool.
            fontLayout = new AwtFontMetrics(getFont(face, style, size), face, size);
            this.fallbackCache.intern(fontLayout);
            return fontLayout;
        }

        /**
         * @param face font name
         * @param style font style
         * @param size font size
         * @param useFallback passed on when the font table is created
         * @param staticTable cache of created font entries
         * @param dynamicTable cache of font tables by resolved font name
         * @return the font entry or null if no font table is available
         */
        public final PoolFont getEntry(String face, int style, int size, boolean useFallback, SoftInternTable staticTable, Hashtable dynamicTable) {
            // The style is masked before both the cache lookup and the name resolution, so the two
            // use the same key.
            style &= (Font.BOLD | Font.ITALIC);
            PoolFont fontEntry = (PoolFont) staticTable.find(face, style, size);
            if (fontEntry != null) {
                return fontEntry;
            }
            String key = FontPool.resolveFontName(face, style);
            LayoutFont fontTable = (LayoutFont) dynamicTable.get(key);
            if (fontTable == null) {
                fontTable = FontPool.createLayoutFontWithContext(face, style, useFallback);
                if (fontTable != null) {
                    // A null table is not stored, so a failed lookup is retried on the next call.
                    dynamicTable.put(key, fontTable);
                }
            }
            fontEntry = null;
            if (fontTable != null) {
                if (fontTable.isDynamic()) {
                    fontEntry = new DynamicFont((DynamicLayoutFont) fontTable, face, size);
                } else {
                    fontEntry = new PoolFont(fontTable, face, size);
                }
                staticTable.intern(fontEntry);
            }
            return fontEntry;
        }

        /**
         * @param face font name
         * @param style font style
         * @param size font size
         * @return the java Font object
         */
        public final Font getFont(String face, int style, int size) {
            return FontFactory.getFont(face, style, size);
        }


        public final FontMetricsBase createLayout(int fontType, String face, int style, int size, long options) {
            FontMetricsBase baseElement = this.fontCache.findWithValue(face, style, size, options);
            if (baseElement == null) {

                // A fontType of -1 asks for detection from the face name and options.
                if (fontType == -1) {
                    fontType = FontTypeDetector.getFontType(face, options);
                }

                switch (fontType) {
                    case 1:
                        switch (style) {
                            case Font.PLAIN:
                                baseElement = new InjectedFontPlain(face, style, size);
                                break;
                            case Font.BOLD:
                                baseElement = new InjectedFontBold(face, style, size);
                                break;
                            case Font.ITALIC:
                                baseElement = new InjectedFontItalic(face, style, size);
                                break;
                            case Font.BOLD + Font.ITALIC:
                                baseElement = new InjectedFontBoldItalic(face, style, size);
                                break;
                            // A style outside the four combinations leaves baseElement null, and
                            // null is returned.
                            default:
                        }
                        break;
                    case 2:
                        baseElement = new CharWidthFont(face, style, size);
                        break;
                    case 3:
                        baseElement = new EmbeddedFont(face, style, size, options);
                        break;
                    // Any type other than 1, 2 or 3, including an undetected one, uses the
                    // standard fonts.
                    default:
                        switch (style) {
                            case Font.PLAIN:
                                baseElement = new StandardFontPlain(face, style, size);
                                break;
                            case Font.BOLD:
                                baseElement = new StandardFontBold(face, style, size);
                                break;
                            case Font.ITALIC:
                                baseElement = new StandardFontItalic(face, style, size);
                                break;
                            case Font.BOLD + Font.ITALIC:
                                baseElement = new StandardFontBoldItalic(face, style, size);
                                break;
                            default:
                        }
                        break;
                }
            }
            // The new element is not interned into fontCache, so each call with these arguments
            // builds a new one.
            return baseElement;
        }
    }
}
