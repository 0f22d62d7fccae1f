package com.inet.report.pool;

import com.inet.report.FontClassifier;
import com.inet.report.ReportViewerSupport;
import com.inet.report.layout.AltBoldItalicLayout;
import com.inet.report.layout.AltBoldLayout;
import com.inet.report.layout.AltItalicLayout;
import com.inet.report.layout.AltPlainLayout;
import com.inet.report.layout.BoldLayout;
import com.inet.report.layout.FontAdapter;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.ItalicLayout;
import com.inet.report.layout.MetricsFontLayout;
import com.inet.report.layout.ObjectCache;
import com.inet.report.layout.SansSerifFont;
import com.inet.report.list.ObjectList;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public final class ThreadPool {

    /**
     * pool with multiple functions.<br>
     * <ul>
     * <li>Threads are added dynamically. Maximum number is <b>maxRequests</b>.</li>
     * <li>Threads takes the next <code>Runnable</code> to start from the <code>taskQueue</code>.
     * The <code>Runnable</code> given by the <code>execute</code> method is pushed to the queue</li>
     * </ul>
     *
     */
    public final class WorkerThread extends Thread {

        public Runnable curTask;

        private boolean stopped = false;

        /**
         * holds the cached AWT fonts to reduce access time to font metrics. Threads work isolated and may use the same
         * font they use to draw within a different task. This cache stores thread based fonts which can be reused.
         */
        private final ObjectCache fonts = new ObjectCache();

        /**
         * Cache used for layouts if native fonts are enabled.
         */
        private final ObjectCache fontsNative = new ObjectCache();

        /**
         * Cache for the layouts created by createLayout.
         */
        private ObjectCache typedFontsCache = new ObjectCache();

        /**
         * Construct a daemon worker thread
         * @param poolName	Pool identification
         * @param id		Thread id
         */

        public WorkerThread(String poolName, int id) {
            // For example, pool name "Report" and id 2 give the thread name "Report-2".
            super(poolName + "-" + id);
            try {
                // A daemon worker does not keep the JVM alive after the other threads end.
                setDaemon(true);
                setPriority(Thread.NORM_PRIORITY);
            } catch (Exception e) {
                // ignore may not be allowed
            }
        }

        /**
         * mark the thread as stopped and interrupt it
         */
        public void interrupt() {
            // The stop flag is set before interrupting, so take() still ends the thread if the
            // interrupt lands while no wait() is in progress.
            markStopped();
            super.interrupt();
        }

        /**
         * mark the thread as stopped
         */
        public void markStopped() {
            stopped = true;
        }

        /**
         * returns whether the thread is marked as stopped
         */
        public boolean isStopped() {
            return stopped;
        }

        /**
         * loop continuously, taking a task
         * <code>Runnable</code> and running it
         */
        public void run() {
            try {
                startTasks();
            } catch (Error er) {
                ReportViewerSupport.printStackTrace(er);
                // Errors are logged and rethrown; other exceptions are logged and end the thread
                // quietly.
                throw er;
            } catch (Exception ex) {
                ReportViewerSupport.printStackTrace(ex);
            } finally {
                // The count is lowered outside the pool lock, so execute() may read a stale value.
                // Lowering it lets execute() start a new worker for this one.
                threadCount--;
                curTask = null;
                removeWorker(this);
            }
        }

        /**
         * Takes and runs tasks until the thread is marked as stopped
         * @throws Exception the exception
         */
        private void startTasks() throws Exception {
            do {
                // take() returns null when the thread was stopped while the queue was empty, which
                // ends the loop.
                curTask = take();
                if (curTask != null) {
                    curTask.run();
                    curTask = null; // reset current task because it has terminated.
                }
            } while (!stopped);
        }

        /**
         * gets the appropriate layout of a font which fits best to the given arguments.
         *
         * @param fontName the name of the font
         * @param style the style of the font, e.g. Font.PLAIN
         * @param fontSize the size of the font
         * @param forceJava define if the jave version should always be used
         *
         * @return a font layout that fits to the arguments
         */
        public FontDescriptor getLayout(String fontName, int style, int fontSize, boolean forceJava) {
            // Native fonts use a separate cache from plain Java fonts, so one name, style and size
            // can map to a metrics layout in one cache and an AWT layout in the other without
            // either replacing the other.
            if (!forceJava && ReportViewerSupport.isUseNativeFonts()) {

                // return cached layout if available
                FontDescriptor layout = fontsNative.find(fontName, style, fontSize);
                if (layout != null) {
                    return layout;
                }

                // check if we can create the font from database
                FontMetricsData fontData = FontMetricsPool.getFontMetrics(fontName, style & 0x3);
                if (fontData != null) {
                    layout = new MetricsFontLayout(fontData, fontName, fontSize);
                    fontsNative.intern(layout);
                    return layout;
                }

                // otherwise create it on the fly
                layout = new com.inet.report.layout.AwtFontLayout(loadFont(fontName, style, fontSize), fontName, fontSize);
                fontsNative.intern(layout);
                return layout;
            } else {
                FontDescriptor layout = fonts.find(fontName, style, fontSize);
                if (layout != null) {
                    return layout;
                }
                layout = new com.inet.report.layout.AwtFontLayout(loadFont(fontName, style, fontSize), fontName, fontSize);
                fonts.intern(layout);
                return layout;
            }
        }

        /**
         * get an AWT fontadapter based on the given arguments.<br>
         * The resulting adapter will be cached.<br>
         *
         * @param fontName the name of the font
         * @param fontStyle the style of the font
         * @param fontSize the size of the font
         * @param flag flag passed on when loading the font data
         * @param fontAdapterCache the cache for the created adapters
         * @param systemFontsMap the map of loaded font data
         *
         * @return an awt fontadapter based on the given arguments or null
         */
        public static FontAdapter getOrCreateEntry(String fontName, int fontStyle, int fontSize,
                boolean flag, ObjectCache fontAdapterCache, Hashtable systemFontsMap) {
            // A style such as 0x7 becomes 0x3 here, so the cache lookup and the key for the font
            // data map only ever see bold and italic.
            fontStyle = fontStyle & 0x3; // keep only the plain, bold and italic bits
            FontAdapter result = (FontAdapter)fontAdapterCache.find(fontName, fontStyle, fontSize);
            if (result != null) {
                return result;
            }
            String key = FontMetricsPool.getKey(fontName, fontStyle);
            SystemFontData fontData = (SystemFontData)systemFontsMap.get(key);
            // Font data is stored in the shared map only when it loaded, so a font that fails to
            // load is looked up again on the next call.
            if (fontData == null) {
                fontData = FontMetricsPool.getSystemFont(fontName, fontStyle, flag);
                if (fontData != null) {
                    systemFontsMap.put(key, fontData);
                }
            }
            if (fontData != null) {
                result = new FontAdapter(fontData, fontName, fontSize);
                fontAdapterCache.intern(result);
            }
            // Returns null when no font data could be found; nothing is cached in that case.
            return result;
        }

        /**
         * Loads the requested font
         *
         * @param fontName The font name
         * @param fontStyle The font style
         * @param fontSize The font size
         * @return The requested font
         */
        private static Font loadFont(String fontName, int fontStyle, int fontSize) {
            return ReportViewerSupport.createFont(fontName, fontStyle, fontSize);
        }


        /**
         * determines the concrete layout type based on the given cguess and attributes
         * @param cguess the expected layout type (1, 2 or 3), or -1 to determine it from the font name and charset
         * @param fontName font name, used if cguess is -1 as indecator for automatic selection
         * @param fontStyle style of the font
         * @param fontSize size of the font
         * @param charset charset to cover
         */
        public com.inet.report.layout.FontDescriptor createLayout(
                int cguess, String fontName, int fontStyle, int fontSize, long charset) {
            // The lookup includes the charset, so the same font with a different charset gets a
            // separate entry. New layouts are never interned into this cache here, so each miss
            // builds a fresh layout.
            com.inet.report.layout.FontDescriptor layout = typedFontsCache.findWithId(fontName, fontStyle,
                    fontSize, charset);
            if (layout == null) {
                // check if we have to determine the the right class or if the expected class are given...
                if (cguess == -1) {
                    // With -1 the type comes from the font name and charset; any value other than
                    // 1, 2 or 3 falls to the default branch.
                    cguess = FontClassifier.getLayoutType(fontName, charset);
                }
                switch (cguess) {
                    case 1: {
                        // Only styles 0 to 3 match a case; any other style leaves the layout null
                        // and null is returned.
                        switch (fontStyle) {
                            case Font.PLAIN: {
                                layout = new AltPlainLayout(fontName, fontStyle, fontSize);
                                break;
                            }
                            case Font.BOLD: {
                                layout = new AltBoldLayout(fontName, fontStyle, fontSize);
                                break;
                            }
                            case Font.ITALIC: {
                                layout = new AltItalicLayout(fontName, fontStyle, fontSize);
                                break;
                            }
                            case Font.BOLD + Font.ITALIC: {
                                layout = new AltBoldItalicLayout(fontName, fontStyle, fontSize);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        layout = new SansSerifFont(fontName, fontStyle, fontSize);
                        break;
                    }
                    case 3: {
                        layout = new com.inet.report.layout.CharsetFontLayout(fontName, fontStyle, fontSize, charset);
                        break;
                    }
                    default: {
                        switch (fontStyle) {
                            case Font.PLAIN: {
                                layout = new com.inet.report.layout.PlainLayout(fontName, fontStyle,
                                        fontSize);
                                break;
                            }
                            case Font.BOLD: {
                                layout = new BoldLayout(fontName, fontStyle, fontSize);
                                break;
                            }
                            case Font.ITALIC: {
                                layout = new ItalicLayout(fontName, fontStyle, fontSize);
                                break;
                            }
                            case Font.BOLD + Font.ITALIC: {
                                layout = new com.inet.report.layout.BoldItalicLayout(fontName, fontStyle, fontSize);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            return layout;
        }
    }

    private String poolName;

    int threadCount; // number of worker hThreads in the pool

    public ObjectList taskQueue = new ObjectList();

    ArrayList workers = new ArrayList();

    private int maxRequests; // maximum number of hThreads allowed in pool

    private int waitingWorkers = 0; // number of available worker hThreads


    /**
     * Construct a new thread pool with <b>maxRequests</b> hThreads in it
     *
     * @param name pool name
     */
    public ThreadPool(String name) {
        try {
            // A missing or invalid MaxActiveRequests setting falls back to 5 threads.
            maxRequests = Integer.parseInt(ReportViewerSupport.configProperties.getProperty("MaxActiveRequests", "5"));
        } catch (Throwable t) {
            maxRequests = 5;
        }
        poolName = name;
    }

    /**
     * Construct a new thread pool with <b>maxRequests</b> hThreads in it
     *
     * @param name pool name
     * @param maxRequests Amount of threads
     */
    public ThreadPool(String name, int maxRequests) {
        this.maxRequests = maxRequests;
        poolName = name;
    }

    /**
     * Execute a task. Unless a hThreads is currently available now,
     * execute the task later in some hThreads.
     *
     * @param task task for executing
     */
    public synchronized void execute(Runnable task) {
        taskQueue.add(task);
        // A new worker starts only when queued tasks outnumber idle workers and the limit allows
        // it. A maxRequests of 0 means no limit.
        if ((waitingWorkers < taskQueue.size())
                && ((threadCount < maxRequests) || (maxRequests == 0))) {
            WorkerThread w = new WorkerThread(poolName, threadCount++);
            w.start();
            addWorker(w);
        }
        // Wakes one idle worker waiting in take(). This runs even when a new thread was started.
        notify();
    }

    /**
     * clears the Runnable to be executed by a thread in the future.
     * Note: does not clear the currently working Runnables.
     */
    public void clear() {
        // Not synchronized; workers remove tasks under the pool lock, so a concurrent take() can
        // race with this.
        taskQueue.clear();
    }

    /**
     * the count of pending tasks.
     */
    public int getTaskCount() {
        return taskQueue.size();
    }

    /**
     * Take next <code>Runnable</code> from the
     * <code>taskQueue</code> or kill thread if needed
     *
     * @return the taken or <code>null</code> if no <code>Runnable</code>
     */
    synchronized Runnable take() {
        Runnable returnIt = null;
        // Counted as idle for the whole wait, so execute() does not start more threads than the
        // queued tasks need.
        waitingWorkers++;
        while (taskQueue.size() == 0) { // while no tasks in my queue
            WorkerThread test = (WorkerThread) Thread.currentThread();
            try {
                // A worker already marked stopped leaves at once instead of waiting.
                if (test.isStopped()) {
                    throw new InterruptedException();
                }
                wait();
            } catch (InterruptedException ex) {
                test.markStopped();
                // Leaves the loop with the queue empty, so null is returned and startTasks()
                // stops.
                break;
            } catch (Exception ex) {
                // catch any others as well - who knows
            }
        }
        // The loop also ends through the break when the queue is empty, so this check is needed to
        // return null rather than read an empty queue.
        if (taskQueue.size() > 0) {
            // the queue must be FIFO!!
            returnIt = (Runnable) taskQueue.first();
            taskQueue.removeAt(0);
        }
        waitingWorkers--;
        return returnIt;
    }

    /**
     * kill all current hThreads
     */
    public synchronized void interruptWorkers() {
        Iterator workersIterator = workers.iterator();
        while (workersIterator.hasNext()) {
            Thread work = (Thread) workersIterator.next();
            if (work != null) {
                work.interrupt();
            }
        }
    }

    /**
     * remove worker from the list
     *
     * @param worker
     */
    synchronized void removeWorker(WorkerThread worker) {
        workers.remove(worker);
    }

    /**
     * add a new worker
     *
     * @param worker
     */
    private synchronized void addWorker(WorkerThread worker) {
        workers.add(worker);
    }
}
