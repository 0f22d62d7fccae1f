/*
 * Runs a server-side search and streams the results into a SearchView. run fetches the result
 * stream from the report data into the inherited data field and then reads its tokens. load
 * receives each token type, turning type 50 into one result with its matches and type 51 into the
 * end of the search. cancel sets a flag that load checks before each token.
 */
package com.inet.viewer;

/**
 * The task for searching and reading all search results from the server.
 */
class SearchLoader extends Loader
{
    private SearchView searchView;
    String text;
    int mode, flags;
    private boolean canceled;

    public SearchLoader(SearchView searchView, String text, int mode, int flags )
    {
        this.searchView = searchView;
        this.text = text;
        this.mode = mode;
        this.flags = flags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        data = searchView.getReportData().search(text, mode, flags);
        readTokens();
    }

    @Override
    protected boolean load( int type )
    {
        // The flag is checked once per token, so a token already being read is finished before
        // stopping.
        if( canceled )
        {
            // stop reading
            return false;
        }
        switch( type )
        {
            case 50:
                int pageIndex = readInt();
                String prefix = readString();
                String match = readString();
                String suffix = readString();
                int matchCount = readInt();
                SearchMatch[] matches = new SearchMatch[matchCount];
                // The loop also stops at the end of the current token, so if the token holds fewer
                // entries than matchCount the remaining array slots stay null.
                for( int i = 0; offset < oldOffset + tokenSize && i < matchCount; i++ ) 
                {
                    int pageFrom =  readInt();
                    int pageTo = readInt();
                    int fromOffsets = readInt();
                    int toOffsets = readInt();
                    matches[i] = new SearchMatch( pageFrom, pageTo, fromOffsets, toOffsets, pageIndex );
                }
                searchView.addSearchResult( prefix, match, suffix, matches );
                break;
            case 51:
                int resultCount = readInt();
                long searchTime = read8ByteLong();
                searchView.endSearch( resultCount, searchTime );
                break;
        }
        // Every type, handled here or not, is also passed on to the base loader.
        return super.load( type );
    }

    /**
     * should be called from calling {@link SearchProgress} on cancel
     */
    void cancel()
    {
        canceled = true;
    }

    /**
     * @return <code>true</code> if the search process was canceled
     */
    boolean isCanceled()
    {
        return canceled;
    }
}
