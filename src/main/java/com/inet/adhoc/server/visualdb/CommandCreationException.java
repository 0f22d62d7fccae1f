package com.inet.adhoc.server.visualdb;

/**
 * error during creating a command
 *
 */
public class CommandCreationException extends Exception
{
    
}
