/*
 * Declares two renderer calls: fetch used characters as objects, set tables by name.
 */
package com.inet.report.config.font;

public interface IRendererPostscript
{

    public Object[] getUsedChars();

    public void setTTTables( String tableName );

}
