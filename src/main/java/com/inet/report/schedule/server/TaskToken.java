package com.inet.report.schedule.server;

import java.util.Random;

/**
 * Token identifying a task. It consists of a random base id and a counter that is increased on every access.
 */
class TaskToken
{
    private long lastAccess;
    private String baseId;
    private int count;


    private TaskToken( String baseId )
    {
        this.baseId = baseId;
    }


    public static TaskToken create()
    {
        String id = Long.toHexString( System.currentTimeMillis() ) + Integer.toHexString( new Random().nextInt() );
        return new TaskToken( id );
    }


    /**
     * @return the base part and the counter, separated by '-'
     */
    String getId()
    {
        return baseId + '-' + count;
    }


    /**
     * @return the base part
     */
    @Override
    public String toString()
    {
        return baseId;
    }


    /**
     * increase counter and set last access to current time
     */
    void touch()
    {
        count++;
        lastAccess = System.currentTimeMillis();
    }


    /**
     *  matches all token strings with same base id
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof String ) )
        {
            return false;
        }
        String requestedToken = (String)obj;
        return requestedToken.startsWith( baseId );
    }


    /**
     * @return time the token has been accessed last
     */
    long getLastAccess()
    {
        return lastAccess;
    }


    /**
     * @return current counter value
     */
    int getCount()
    {
        return count;
    }


    /**
     * Parses the task id and gives the sub count (will return 0 if the id has no valid count)
     *
     * @param taskId task id
     * @return sub count
     */
    static int parseCount( String taskId )
    {
        int pos = taskId.indexOf( '-' );
        if( pos > 0 )
        {
            String count = taskId.substring( pos + 1 );
            try
            {
                return Integer.parseInt( count );
            }
            catch( Exception e )
            {
                return 0;
            }
        }
        return 0;
    }
}
