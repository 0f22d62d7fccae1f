package com.inet.report;

import com.inet.report.reader.ReportReader;

/**
 * Thread that stops a report reader.
 */
class ReaderThread extends Thread {
    /**
     * Reader to stop
     */
    final ReportReader reader;

    /**
     * Owner of this thread
     */
    final ReaderCallback owner;

    /**
     * Create a new Stop thread
     * @param owner   owner of this thread
     * @param reader  reader to stop, may be null
     */
    ReaderThread(ReaderCallback owner, ReportReader reader) {
        this.owner = owner;
        this.reader = reader;
    }

    @Override
    public void run() {
        // A null reader makes this thread do nothing.
        if (reader != null) {
            reader.stop();
        }
    }
}
