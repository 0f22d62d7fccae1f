package com.inet.viewer.archive;

import com.inet.viewer.TokenData;
import com.inet.viewer.ViewerException;

/**
 * Reads tokens from a page of data.
 */
class PageTokenReader extends TokenData
{

    /**
     * Contains the version number of the report engine.
     */
    private String ccVersion;

    /**
     * Set when a page-generation error has been detected.
     */
    private ViewerException error;

    /**
     * Set when prompts are required.
     */
    private boolean promptsRequired;

    /**
     * The max record id of the items that use a font.
     */
    private int maxRecordId = -1;

    /**
     * Set when the tokens on this page have already been read.
     */
    private boolean tokensRead;


    /**
     * Creates a new instance of PageTokenReader with the specified data.
     * 
     * @param data data
     */
    PageTokenReader( byte[] data )
    {
        // data is the inherited buffer that the TokenData parsing reads from.
        this.data = data;
    }


    /**
     * Loads all tokens on this page.
     */
    @Override
    protected void readTokens()
    {
        // The flag is set before parsing, so the getters accept the page even if parsing stops
        // early.
        tokensRead = true;
        super.readTokens();
    }


    /**
     * Loads the specified tokens into this object.
     * 
     * @param tokenID token to load
     * @return true to continue reading; false to instruct that all tokens on this page have been
     *         read
     */
    @Override
    protected boolean load( int tokenID )
    {
        switch( tokenID )
        {
            case 0: // report engine version
                ccVersion = readString();
                break;

            case 1: // error
                error = readError();
                // Returning false stops reading at the error token, so later tokens on this page
                // are not loaded.
                return false;

            case 10: // list of items
                int itemCount = 0;
                // This condition uses the inherited oldOffset and tokenSize of the current token.
                // The local oldOffset declared inside the loop shadows them only within the body.
                while( offset < oldOffset + tokenSize )
                {
                    readInt();

                    // item data length
                    int itemDataLen = readInt();
                    // This marks the item start after its length field. For example, start 100 and
                    // length 40 put the next item at 140, however many fields were read.
                    int oldOffset = offset;

                    // skip the values not needed here
                    readString();
                    readInt();
                    readInt();
                    // record id
                    int recordID = readInt();
                    // font id
                    int fontID = readInt();

                    // we are only looking at record ids for fonts
                    if( recordID > 0 && fontID > 0 )
                    {
                        // Only items with both ids positive count, so maxRecordId stays -1 when no
                        // item on the page uses a font.
                        this.maxRecordId = Math.max( this.maxRecordId, recordID );
                    }

                    //set offset to next item
                    offset = oldOffset + itemDataLen;
                    itemCount++;
                }
                break;

            case 80: // prompts
                // Any non-null prompt data marks the page as needing prompts.
                promptsRequired = readPrompts() != null;
                break;

            default:
        }
        return true;
    }


    /**
     * Gets the report engine version number.
     * 
     * @return version
     */
    String getCCVersion()
    {
        if( !tokensRead )
        {
            // The values exist only after parsing, so all getters require readTokens first.
            throw new IllegalStateException( "must first call readTokens()" );
        }
        return ccVersion;
    }


    /**
     * Gets the exception that was encounted, if any.
     *
     * @return exception; null if no exception was encountered
     */
    ViewerException getError()
    {
        if( !tokensRead )
        {
            throw new IllegalStateException( "must first call readTokens()" );
        }
        return error;
    }


    /**
     * Returns true if prompts are required; false otherwise.
     * 
     * @return true if prompts are required; false otherwise
     */
    boolean needsPrompts()
    {
        if( !tokensRead )
        {
            throw new IllegalStateException( "must first call readTokens()" );
        }
        return promptsRequired;
    }


    /**
     * Gets the maximum record id of the items with a font on this page.
     *
     * @return record id; -1 if there is none
     */
    int getMaxRecordId()
    {
        if( !tokensRead )
        {
            throw new IllegalStateException( "must first call readTokens()" );
        }
        return maxRecordId;
    }
}
