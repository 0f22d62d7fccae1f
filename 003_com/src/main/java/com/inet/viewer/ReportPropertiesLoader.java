/*
 * Reads report property data through the Loader token stream and passes it to the ReportScrollPane
 * given at construction. Only token 5 is handled: it fills a new ReportProperties2 and passes it
 * to applyRenderState, and load then returns false. Any other token returns true.
 */
package com.inet.viewer;

import java.util.ArrayList;

public class ReportPropertiesLoader extends Loader
{
    ReportScrollPane callback;

    public ReportPropertiesLoader( ReportScrollPane callback )
    {
        this.callback = callback;
    }

    public void loadOptions()
    {
        readTokens();
    }

    protected boolean load( int token )
    {
        switch( token )
        {
            case 5:
                ReportProperties2 rs = new ReportProperties2();
                int flags = readInt();
                // Each bit of the flags int maps to one field; for example, flags 5 (bits 1 and 4)
                // sets flag1 and flag3.
                rs.flag1 = (flags & 1) > 0;
                rs.flag2 = (flags & 2) > 0;
                rs.flag3 = (flags & 4) > 0;
                rs.flag4 = (flags & 8) > 0;
                rs.flag5 = (flags & 16) > 0;
                rs.flag6 = (flags & 32) > 0;
                rs.flag7 = (flags & 64) > 0;
                int size = readInt();
                int tokenEnd = oldOffset + tokenSize;
                // The item count is clamped to the space left in the token, so a count of 1000
                // with 40 left reserves only 40.
                rs.items = new ArrayList( Math.max( 0, Math.min( size, tokenEnd - offset ) ) );
                for( int i = 0; offset < tokenEnd && i < size; i++ )
                {
                    rs.items.add( readString() );
                }
                rs.title = readString();
                rs.description = readString();
                callback.applyRenderState( rs );
                return false;
        }
        return true;
    }
}
