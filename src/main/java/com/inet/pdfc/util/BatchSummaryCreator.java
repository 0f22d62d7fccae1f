package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.logging.Logger;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.presenter.BasePresenter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** 
 * Organize and print a summary for a compare service run
 *
 */
@InternalApi
public class BatchSummaryCreator
{

    private Map<Pair<String>, Integer> results = new LinkedHashMap<>();

    private Logger logger = BasePresenter.LOGGER;

    private int width;

    /**
     * @param maximumNameColumnWidth the maximum number of chars in the first
     *            column of the output.
     */
    public BatchSummaryCreator( int maximumNameColumnWidth )
    {
        this.width = maximumNameColumnWidth;
    }

    /**
     * Store a name plus the result of the compare of this document with an other. The first column in the output
     * will show <code>name1 - name2</code>, if there are line breaks for size restrictions there is no order so both
     * names are interchangeable in this case.
     * 
     * @param name1 name of the first document
     * @param name2 name of the second document
     * @param result result of the compare
     */
    public synchronized void storeResultForSummary( String name1, String name2, int result )
    {
        // The pair is the key, so storing the same pair again replaces the earlier result while
        // keeping its original position in the output.
        results.put( new Pair<>( name1, name2 ), result );
    }

    /**
     * Store a message that the document is removed
     * 
     * @param name1 name of the missing document
     */
    public synchronized void storeRemoved( @Nonnull String name1 )
    {
        // A null second name marks a removed document, a null first name an added one; the stored
        // 0 is replaced by a text when printed.
        results.put( new Pair<>( name1, null ), 0 );
    }

    /**
     * Store a message that the document is added
     * 
     * @param name2 name of the added document
     */
    public synchronized void storeAdded( @Nonnull String name2 )
    {
        results.put( new Pair<>( null, name2 ), 0 );
    }

    /**
     * @param logger set the logger for output 
     */
    public void setLogger( @Nonnull Logger logger )
    {
        this.logger = logger;
    }

    /**
     * @param maximumNameColumnWidth the maximum number of chars in the first
     *            column of the output.
     */
    public void setMaximumNameColumnWidth( int maximumNameColumnWidth )
    {
        this.width = maximumNameColumnWidth;
    }

    /**
     * Print the summary on the logger and clear the storage.
     */
    public synchronized void printResultAndClear()
    {
        String s1 = Msg.getMsg( "Status.ResultSummaryH1" );
        String s2 = Msg.getMsg( "Status.ResultSummaryH2" );
        int maximumNameColumnWidth = s1.length() + 1;
        for( Pair<String> pair : results.keySet() ) {
            String name1 = pair.get( true );
            String name2 = pair.get( false );
            if( name1 == null ) {
                maximumNameColumnWidth = Math.max( maximumNameColumnWidth, name2.length() );
            } else if( name2 == null ) {
                maximumNameColumnWidth = Math.max( maximumNameColumnWidth, name1.length() );
            } else if( name1.equals( name2 ) ) {
                maximumNameColumnWidth = Math.max( maximumNameColumnWidth, name1.length() );
            } else {
                maximumNameColumnWidth = Math.max( maximumNameColumnWidth, name1.length() + name2.length() + 3 );
            }
        }
        // The column width is the longest name, but at least the header length plus 1, capped at
        // width, plus 1 for padding. Example: header 8, names "a" and "bc" give max(9, 1+2+3=6)=9;
        // with width 40 the result is 10.
        maximumNameColumnWidth = Math.min( width, maximumNameColumnWidth ) + 1;
        // 2 accounts for the "| " separator between the columns.
        int len = maximumNameColumnWidth + 2 + s2.length();
        logger.info( repeatChar( '-', len ) );
        logger.info( Msg.getMsg( "Status.ResultSummary" ) );
        logger.info( repeatChar( '-', len ) );
        logger.info( s1 + repeatChar( ' ', (maximumNameColumnWidth - s1.length()) ) + "| " + s2 );
        logger.info( repeatChar( '-', len ) );
        for( Map.Entry<Pair<String>, Integer> entry : results.entrySet() ) {
            Pair<String> pair = entry.getKey();
            String resultText = entry.getValue().toString();
            String name;
            if( pair.get( true ) == null ) {
                name = truncateName( pair.get( false ), width );
                resultText = Msg.getMsg( "Status.ResultSummaryAdded" );
            } else if( pair.get( false ) == null ) {
                name = truncateName( pair.get( true ), width );
                resultText = Msg.getMsg( "Status.ResultSummaryRemoved" );
            } else {
                if( pair.get( true ).equals( pair.get( false ) ) ) {
                    name = truncateName( pair.get( true ), width );
                } else {
                    // Two names share the width, with 4 characters left for the " - " joiner.
                    // Example: width 40 gives 18 per name.
                    int w = (width - 4) / 2;
                    name = truncateName( pair.get( true ), w ) + " - " + truncateName( pair.get( false ), w );
                }
            }
            // Can become negative when a truncated name is longer than the computed column (for
            // example with small widths); new char[] would then throw.
            int fillNameBeforePipe = maximumNameColumnWidth - name.length();
            char[] filler = new char[fillNameBeforePipe];
            Arrays.fill( filler, ' ' );
            logger.info( name + repeatChar( ' ', fillNameBeforePipe ) + "| " + resultText );
        }
        results.clear();
    }

    private String truncateName( @Nullable String name, int width )
    {
        if( name != null && name.length() > width ) {
            /*
             * shorten the name in the middle, preferably cutting at blanks
             */
            int index1 = (0 + (width - 4) / 2);
            // The cut is moved back to the last blank before the midpoint when there is one.
            // Example: width 24 keeps about 10 characters at each end around " ... ".
            int start = Math.max( name.lastIndexOf( " ", index1 ), index1 );
            int index2 = (name.length() - (width - 4) / 2);
            // The tail starts just after the first blank at or beyond index2, and never before
            // start, so the two parts cannot overlap.
            int end = Math.max( name.indexOf( " ", Math.max( index2, start ) ) + 1, index2 );
            name = name.substring( 0, start ) + " ... " + name.substring( end );
        }
        return name;
    }

    private @Nonnull String repeatChar( char toRepeat, int size )
    {
        char[] out = new char[size];
        Arrays.fill( out, toRepeat );
        return new String( out );
    }

}
