package com.inet.viewer.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.print.PrinterJob;

import javax.print.attribute.HashPrintRequestAttributeSet;

import org.junit.jupiter.api.Test;

import com.inet.viewer.ViewerException;

/**
 * The viewer's print dialog: without any print service it opens no dialog but refuses with its "no printer" message.
 */
public class PrintDialogTest
{
    @Test
    public void noPrintServiceRefuses()
    {
        assumeTrue( PrinterJob.lookupPrintServices().length == 0, "this machine has a print service" );
        ViewerException e = assertThrows( ViewerException.class, () -> PrintDialog.showPrintDialog( null, PrinterJob.getPrinterJob(), new HashPrintRequestAttributeSet(), 0 ) );
        assertEquals( "No print service found.", e.getMessage() );
    }
}
