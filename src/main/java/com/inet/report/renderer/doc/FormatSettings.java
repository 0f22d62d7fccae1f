package com.inet.report.renderer.doc;

/**
 * Interface to format settings. The implementing classes describe settings for formatting a value to a string.
 * 
 * @see ValueFormat
 * @see DateValueFormat
 * @see DateTimeValueFormat
 * @see NumberValueFormat
 */
public interface FormatSettings
{
    // marker interface
}
