package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.i18n.Msg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class calculate and prepare the result model to print into a given format. The PrintPainter is used to do the actual print.
 * 
 */
@InternalApi
public abstract class PrintToX
{
    /**
     * The painter holds the result model. getResultDocumentName and the subclasses reach it
     * through getPainter.
     */
    private PrintPainter painter;

    /**
     * Listeners are kept in the order they were added. A listener added twice is notified twice,
     * and each remove drops only one entry.
     */
    private List<ProgressListener> progressListeners = new ArrayList<>();

    /**
     * @param painter the painter that renders the result on {@link #export()}
     */
    public PrintToX( PrintPainter painter )
    {
        this.painter = painter;
    }

    /**
     * @return the PrintPainter used to render the result to the different formats
     */
    public PrintPainter getPainter()
    {
        return painter;
    }

    /**
     * Produce the document from the current PrintPainter.
     * 
     * @throws IOException If the file can not be produced.
     */
    public abstract void export() throws IOException;

    /**
     * @return the title of the document that contains the result of the comparison
     */
    public String getResultDocumentName()
    {
        // The model must carry comparison parameters with both files set, because the title is
        // built from the names of the two files.
        InfoData infoData = painter.getModel().getComparisonParameters();
        return Msg.getMsg( "Export.file.title", infoData.getFirstFile().getName(), infoData.getSecondFile().getName() );
    }

    /**
     * Cancel the export.
     * 
     * @return true if cancel is possible
     */
    public abstract boolean cancel();

    /**
     * add a {@link ProgressListener}.
     * 
     * @param pl the ProgressListener to add
     */
    public void addProgressListener( ProgressListener pl )
    {
        progressListeners.add( pl );
    }

    /**
     * remove a {@link ProgressListener}.
     * 
     * @param pl the ProgressListener to remove
     */
    public void removeProgressListener( ProgressListener pl )
    {
        progressListeners.remove( pl );
    }

    /**
     * notify all listeners about the next page.
     * 
     * @param pageIndex the index of the page within the printed range
     * @param pageCount the count of pages in the printed range
     * @param docPageIndex the index of the page in the document
     * @param docPageCount the total page count of the document
     */
    public void fireNextPage( int pageIndex, int pageCount, int docPageIndex, int docPageCount )
    {
        // Listeners are called in the order they were added, on the thread that fires the event.
        for( ProgressListener pl : progressListeners )
        {
            pl.onNextPage( pageIndex, pageCount, docPageIndex, docPageCount );
        }
    }

    /**
     * notify all listeners that the export is finished.
     */
    public void fireFinish()
    {
        // The loop runs over a copy, so a listener may remove itself in onFinish without
        // disturbing the iteration.
        for( ProgressListener pl : new ArrayList<>( progressListeners ) )
        {
            pl.onFinish();
        }
    }
}
