package com.inet.report.renderer.base;

/**
 * Exception to notify that at the savepoint operation happens. It indicates in wich area it happens
 */
public class RestoreSavePointException extends Exception
{

    /** area number that called the restore **/
    public int areaNumber;

    public RestoreSavePointException( int aareaNumber )
    {
        // The area number tells the catcher which area asked for the restore.
        areaNumber = aareaNumber;
    }
}
