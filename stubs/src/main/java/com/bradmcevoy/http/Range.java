// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * A byte range of a GET, from the Range header.
 */
public class Range {

    private final long start;

    private final long finish;

    /**
     * @param start the first byte
     * @param finish the last byte, inclusive
     */
    public Range( long start, long finish ) {
        this.start = start;
        this.finish = finish;
    }

    /**
     * @return the first byte
     */
    public long getStart() {
        return start;
    }

    /**
     * @return the last byte, inclusive
     */
    public long getFinish() {
        return finish;
    }

    @Override
    public String toString() {
        return "bytes " + start + "-" + finish;
    }
}
