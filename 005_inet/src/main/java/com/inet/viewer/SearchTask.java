/*
 * Runs one search request against the report data of a SearchTarget and reads the reply stream.
 * Message 50 becomes an array of SearchMatch rectangles passed to target.showResults, and message
 * 51 becomes a target.updateProgress call. cancel only sets a flag; handleMessage checks it before
 * each message and, once it is set, returns false without reading anything.
 */
package com.inet.viewer;

class SearchTask extends MessageReader {

    private SearchTarget target;
    String searchText;
    int startPosition;
    int searchOptions;
    private boolean canceled;

    public SearchTask( SearchTarget target, String text, int startPage, int searchOptions ) {
        this.target = target;
        this.searchText = text;
        this.startPosition = startPage;
        this.searchOptions = searchOptions;
    }

    @Override
    public void run() {
        // The search result is stored in the inherited data field, which readMessages then parses
        // message by message.
        data = target.getReportData().search( searchText, startPosition, searchOptions );
        readMessages();
    }

    @Override
    protected boolean handleMessage( int msgCode ) {
        if( canceled ) {
            return false;
        }
        switch( msgCode ) {
            case 50: {
                int page = (int)readInt();
                String prefix = readString();
                String text = readString();
                String suffix = readString();
                int count = (int)readInt();
                SearchMatch[] matches = new SearchMatch[count];
                // The loop also stops once the inherited position reaches offset + length; in that
                // case the remaining slots of matches stay null.
                for( int i = 0; position < offset + length && i < count; i++ ) {
                    int left = (int)readInt();
                    int top = (int)readInt();
                    int right = (int)readInt();
                    int bottom = (int)readInt();
                    matches[i] = new SearchMatch( left, top, right, bottom, page );
                }
                target.showResults( prefix, text, suffix, matches );
                break;
            }
            case 51: {
                int count = (int)readInt();
                long pos = readLong();
                target.updateProgress( count, pos );
                break;
            }
        }
        // Every code, handled here or not, is also passed to the base class's handleMessage, whose
        // result is returned.
        return super.handleMessage( msgCode );
    }

    void cancel() {
        canceled = true;
    }

    boolean isCanceled() {
        return canceled;
    }
}
