package com.inet.logging;

import javax.annotation.Nonnull;

/**
 * The collector and balancer for LogMessages.
 */
class LogBuffer {

    /** Ring Buffer size. */
    private static final int SIZE = 500;

    /** Ring Buffer */
    private static final LoggingEvent[] events = new LoggingEvent[SIZE];

    /** Index for put events in next free slot. */
    private static int putIndex;

    /** Index for take events from next slot. */
    private static int takeIndex;

    /**
     * Inserts a log event at the end of the buffer. Waits while the buffer is full and returns without inserting if
     * interrupted while waiting.
     *
     * @param event the log event to insert
     */
    static void put(LoggingEvent event) {
        // A null slot means free; a full ring blocks the producer until take frees the slot at
        // putIndex.
        synchronized (events) {
            while (events[putIndex] != null) {
                try {
                    events.wait();
                } catch (InterruptedException e) {
                    System.out.println(e);
                    // If interrupted, the event is dropped instead of blocking the logging caller.
                    return;
                }
            }
            events[putIndex] = event;
            putIndex++;
            if (putIndex >= SIZE) {
                putIndex = 0;
            }
            // A single wait set is shared by both sides; with one consumer thread, notify wakes
            // whichever side is waiting.
            events.notify();
        }
    }

    /**
     * Return the next log event from the buffer. Waits for a log message to become available if the buffer runs empty.
     *
     * @return the first log event in the buffer
     * @throws InterruptedException if the Thread was interrupted while waiting for new log Messages
     */
    @Nonnull
    static LoggingEvent take() throws InterruptedException {
        synchronized (events) {
            LoggingEvent result;
            while ((result = events[takeIndex]) == null) {
                events.wait();
            }
            // The slot is cleared before the index moves on, so put can reuse it.
            events[takeIndex] = null;
            takeIndex++;
            if (takeIndex >= SIZE) {
                takeIndex = 0;
            }
            events.notify();
            return result;
        }
    }

    /**
     * @return <code>true</code> if and only if there are no log events in the buffer.
     */
    static boolean isEmpty() {
        synchronized (events) {
            return events[takeIndex] == null;
        }
    }

}
