/*
 * Decodes the document information token of a loaded report into a PrintJobInfo and hands it to
 * the report. readInfo starts the inherited readTokens, which passes token types to load. Only
 * type 5 is decoded, and its fields must be read in wire order: a flag word, a count-prefixed list
 * of format strings, the title, then the name.
 */
package com.inet.viewer;

import java.util.ArrayList;

/**
 * The task thats reads the informations from a loaded report document
 */
public class DocumentInfoLoader extends Loader
{
    ReportDocument report;

    /**
     * Construct a document information loader
     * 
     * @param report the report document
     */
    public DocumentInfoLoader(ReportDocument report)
    {
        this.report = report;
    }

    /**
     * Read the document infos
     */
    public void readInfo()
    {
        readTokens();  
    }

    @Override
    protected boolean load( int type )
    {
        if( type == 5 ) 
        {
            PrintJobInfo ri = new PrintJobInfo();
            int flags = readInt();
            // Each permission is one bit of the flag word; for example flags 0x5 sets formPrint
            // and clipboardAllowed and leaves every other flag false.
            ri.formPrint = (flags & 0x1) > 0; 
            ri.printingAllowed = (flags & 0x2) > 0;
            ri.clipboardAllowed = (flags & 0x4) > 0;
            ri.exportAllowed = (flags & 0x8) > 0;
            ri.groupTree = (flags & 0x10) > 0;
            ri.fontScaling = (flags & 0x20) > 0;
            ri.userPaper = (flags & 0x40) > 0;
            ri.strongEncryption = (flags & 0x80) > 0;
            ri.noRows = (flags & 0x100) > 0;
            int keywordsCount = readInt();
            ri.formats = new ArrayList<String>( keywordsCount );
            for (int i = 0; i < keywordsCount; i++) 
            {
                ri.formats.add(readString() );
            }
            ri.reportTitle = readString();
            ri.reportName = readString();
            report.setReportInfo(ri);
            return false;
        }
        return true;
    }
}
