package com.inet.search.index;

import com.inet.annotations.JsonData;

/**
 * A container for all status information of an indexer.
 *
 */
@JsonData
public class IndexerStatus
{

    private boolean running;

    private long indexed;

    private long toBeIndexed;

    private long runningStartTime;

    private String indexerName;

    /**
     * Constructor of IndexerStatus with indexerName - for reporting.
     * 
     * @param indexerName the name of the indexer
     * @param running indicator if the indexer is running.
     * @param indexed number of indexed entries.
     * @param toBeIndexed number of entries to index.
     * @param runningStartTime the start time of the running process.
     */
    public IndexerStatus( String indexerName, boolean running, long indexed, long toBeIndexed,
                          long runningStartTime )
    {
        this.indexerName = indexerName;
        this.running = running;
        this.indexed = indexed;
        this.toBeIndexed = toBeIndexed;
        this.runningStartTime = runningStartTime;
    }

    /**
     * Constructor of IndexerStatus with an empty indexer name.
     * 
     * @param running indicator if the indexer is running.
     * @param indexed number of indexed entries.
     * @param toBeIndexed number of entries to index.
     * @param runningStartTime the start time of the running process.
     */
    public IndexerStatus( boolean running, long indexed, long toBeIndexed, long runningStartTime )
    {
        this( "", running, indexed, toBeIndexed, runningStartTime );
    }

    /**
     * Return a flag if the indexer is running.
     * 
     * @return true if the indexer is running, else false not running.
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * Get the number of entries which were indexed.
     * 
     * @return a long which represents the number of indexed entries
     */
    public long getIndexed()
    {
        return indexed;
    }

    /**
     * Get the number of entries which should be indexed.
     * 
     * @return a long which represents the number of entries to index
     */
    public long getToBeIndexed()
    {
        return toBeIndexed;
    }

    /**
     * Get the start of the running indexer process in milliseconds.
     * 
     * @return long with milliseconds from epoch
     */
    public long getRunningStartTime()
    {
        return runningStartTime;
    }

    /**
     * Get the number of indexed entries per minute since start of the indexer rounded
     * to a double value with 2 places.
     * 
     * @return the rate per minute, or -1 if the start time is not set
     */
    public double getIndexingPerMinute()
    {
        long indexCurrent = getIndexed();
        long startTime = getRunningStartTime();
        // A start time of 0 means unknown, and -1 signals this to callers.
        if( startTime == 0 )
        {
            // no start time, return an invalid value to show unknown
            return -1;
        }
        long milliSecondsSinceStart = System.currentTimeMillis() - startTime;
        double secondsSinceStart = milliSecondsSinceStart / 1000.0;
        if( secondsSinceStart == 0 )
        {
            return 0;
        }
        double result = (indexCurrent / secondsSinceStart) * 60;
        // Rounded to two places; for example 1500 entries in 120 s gives 750.0 per minute.
        return (double)Math.round( result * 100 ) / 100;
    }

    /**
     * Get the estimated number of minutes the indexer think he needs to index
     * all entries at a current rate.
     * 
     * @return long with minutes to index the remaining entries
     */
    public long estimateRemainingIndexTimeInMinutes()
    {
        long end = getToBeIndexed();
        long indexed = getIndexed();
        double indexingPerMinute = getIndexingPerMinute();

        // Clamped at zero so a count above the total gives no negative estimate.
        long toBeIndexed = Math.max( 0, end - indexed );

        if( toBeIndexed == 0 || indexingPerMinute <= 0 )
        {
            // nothing to index or the rate is not known
            return 0;
        }

        double rest = toBeIndexed / indexingPerMinute;
        // Rounded up; for example 100 left at 30 per minute gives 4 minutes.
        return (long)Math.ceil( rest );
    }

    /**
     * Get the estimated remaining index time as a String.
     * 
     * @return the remaining index time in minutes as String
     */
    public String getEstimatedRemainingIndexTimeAsString()
    {
        long estimatedMinutes = estimateRemainingIndexTimeInMinutes();
        if( estimatedMinutes == 0 )
        {
            return "";
        }
        // Up to 90 minutes is shown as minutes alone; for example 135 minutes is shown as 2 hours
        // and 15 minutes.
        if( estimatedMinutes <= 90 )
        {
            return IndexSearchEngine.MSG.getMsg( "indexerStatus.estimatedRemainingTime.lessThanAnHour", estimatedMinutes );
        }
        else
        {
            long hours = estimatedMinutes / 60;
            int minutes = Math.floorMod( estimatedMinutes, 60 );
            return IndexSearchEngine.MSG.getMsg( "indexerStatus.estimatedRemainingTime.moreThanAnHour", hours, minutes,
                               (estimatedMinutes % 60) );
        }
    }

    /**
     * Get the indexer running time as a String.
     * 
     * @return the current indexer running time as String
     */
    public String getRunningTimeAsString()
    {
        long runningTimeInSeconds = (System.currentTimeMillis() - getRunningStartTime()) / 1000;
        // A start time in the future gives an empty string.
        if( runningTimeInSeconds < 0 )
        {
            return "";
        }

        long hours = runningTimeInSeconds / 3600;
        long minutes = Math.floorMod( runningTimeInSeconds / 60, 60 );
        // The remainder after whole hours and minutes; for example 3725 s gives 1 h, 2 min, 5 s.
        long seconds = runningTimeInSeconds - (hours * 60 * 60) - (minutes * 60);

        return IndexSearchEngine.MSG.getMsg( "indexerStatus.runningTime.moreThanAMinute", hours, minutes, seconds );
    }

    /**
     * Get all statistics from the indexer construct a message with all information and a default unit.
     * 
     * @return A long message with all data & a default specific unit
     */
    public String getStatistics()
    {
        String unit = IndexSearchEngine.MSG.getMsg( "indexerStatus.defaultUnit" );
        return getStatistics( unit );
    }

    /**
     * Get all statistics from the indexer construct a message with all information to a specific unit.
     * 
     * @param unit a specific unit.
     * @return A long message with all data & a specific unit
     */
    public String getStatistics( String unit )
    {

        long current = getIndexed();
        long total = getToBeIndexed();
        if( isRunning() && current >= 0 )
        {
            // A total below the current count is replaced by -1 before formatting.
            if( current > total && total > -1 )
            {
                // avoid current > total.
                total = -1;
            }
            String estimatedRemainingIndexTimeAsString = getEstimatedRemainingIndexTimeAsString();
            String runningTimeAsString = getRunningTimeAsString();

            if( IndexSearchEngine.LOGGER.isDebug() )
            {
                StringBuilder sb = new StringBuilder();
                sb.append( indexerName );
                sb.append( '|' );
                sb.append( current );
                sb.append( '|' );
                sb.append( total );
                sb.append( '|' );
                sb.append( (System.currentTimeMillis() - getRunningStartTime()) / 1000 );
                sb.append( '|' );
                sb.append( getIndexingPerMinute() );
                sb.append( '|' );
                sb.append( estimateRemainingIndexTimeInMinutes() * 60 );
                IndexSearchEngine.LOGGER.debug( sb.toString() );
            }
            // The lengths of the two time strings are passed alongside them, so the message can
            // tell whether each one is empty.
            return IndexSearchEngine.MSG.getMsg( "indexerStatus.detailsmessage.running", current, total,
                               (long)getIndexingPerMinute(), estimatedRemainingIndexTimeAsString.length(),
                               estimatedRemainingIndexTimeAsString, runningTimeAsString.length(),
                               runningTimeAsString, unit );
        }
        else
        {
            return IndexSearchEngine.MSG.getMsg( "indexerStatus.detailsmessage", total );
        }
    }

}
