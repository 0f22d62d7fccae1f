/*
 * Runs a search against the report data of a SearchView and parses the returned token stream. Each
 * snippet and the final summary go back to that view. cancel only sets a flag that makes load
 * ignore every later token.
 */
package com.inet.viewer;

class SearchLoader extends Loader
{

    private SearchView searchView;

    String query;

    int startPage;

    int flags;

    private boolean canceled;

    /**
     * @param view
     * @param query
     * @param startPage
     * @param flags
     */
    public SearchLoader( SearchView view, String query, int startPage, int flags )
    {
        this.searchView = view;
        this.query = query;
        this.startPage = startPage;
        this.flags = flags;
    }

    @Override
    public void run()
    {
        // The search result becomes the data that readTokens then walks, calling load for each
        // token.
        data = searchView.getReportData().search( query, startPage, flags );
        readTokens();
    }

    @Override
    protected boolean load( int token )
    {
        // Once canceled, each later token returns false at once, without reading it or notifying
        // the view.
        if( canceled )
        {
            return false;
        }
        switch( token )
        {
            case 50:
                int hits = readInt();
                String prefix = readString();
                String result = readString();
                String suffix = readString();
                int cmLength = readInt();
                // The hit count is clamped to the space left in the token. The loop also stops at
                // the token end, so any unread entries of cms stay null.
                cmLength = Math.max( 0, Math.min( cmLength, oldOffset + tokenSize - offset ) );
                SearchHit[] cms = new SearchHit[cmLength];
                for( int i = 0; offset < oldOffset + tokenSize && i < cmLength; i++ )
                {
                    int pos = readInt();
                    int pageNum = readInt();
                    int x = readInt();
                    int y = readInt();
                    cms[i] = new SearchHit( pos, pageNum, x, y, hits );
                }
                searchView.addSearchResult( prefix, result, suffix, cms );
                break;
            case 51:
                // Token 51 carries the final hit count and a long value, which end the search in
                // the view.
                int hits2 = readInt();
                long digits = read8ByteLong();
                searchView.endSearch( hits2, digits );
                break;
        }

        // After a token is handled, the return value comes from the superclass load.
        return super.load( token );
    }

    /**
     * causes the Loader to ignore incoming data
     */
    void cancel()
    {
        canceled = true;
    }

    /**
     * @return true if the result of this loader should be omitted
     */
    boolean isCanceled()
    {
        return canceled;
    }
}
