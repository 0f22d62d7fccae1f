/*
 * Thread whose run stops the given reader process when one was supplied; the owner is only stored.
 */
package com.inet.report;

class ReaderStopThread extends Thread {
    final com.inet.report.reader.ReaderProcess reader;
    final ReaderStopOwner owner;

    ReaderStopThread(ReaderStopOwner readerStopOwner, com.inet.report.reader.ReaderProcess readerProcess) {
        super();
        this.owner = readerStopOwner;
        this.reader = readerProcess;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        if (this.reader != null) {
            this.reader.stop();
        }
    }
}
