/*
 * Lays out the shared object hint table. The constructor lists as groups the length of page 1's
 * page object, of each private and shared object of page 1, and of every object in sharedObjects,
 * recording each object's group index. write emits a header, then each length minus the smallest
 * in lengthBits bits, then one false flag per group. PDFHintTables asks indexOfSharedGroup for
 * these indices to fill each page's shared list.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.lib.list.IntList;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.writers.BitWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Annex F.4.2
 * 
 */
public class SharedObjectHintTable implements HintTable
{
    private int lengthMin;

    private int lengthBits;

    /**
     * Object number of the first element sharedObjects yields; 0 when it is empty.
     */
    private int firstSharedObjectId;

    /**
     * Byte offset of that object; left at 0 when sharedObjects is empty.
     */
    private int firstSharedObjectLocation;

    /**
     * Number of groups that belong to page 1: its page object plus its private and shared objects.
     */
    private int firstPageEntryCount;

    private IntList entries = new IntList();

    /**
     * Group index per object; put replaces on duplicates, so an object added again later keeps its
     * last index.
     */
    private Map<PDFObject, Integer> objectToGroupMap = new HashMap<PDFObject, Integer>();

    /**
     * Create a new instance.
     * 
     * @param offsetMap the offsets and lengths of the objects
     * @param page1 the first page
     * @param sharedObjects the shared objects
     */
    public SharedObjectHintTable( ObjectOffsetMap offsetMap, LinearPage page1, Collection<PDFObject> sharedObjects )
    {
        int min = Integer.MAX_VALUE;
        int max = 0;

        // page object
        entries.addElement( offsetMap.getLength( page1.getPdfPage() ) );

        // page 1 private objects
        for( PDFObject object: page1.getPrivateObjects() )
        {
            // The index is read before addElement, so it equals the position of the length added
            // next; the page object at index 0 gets no map entry.
            objectToGroupMap.put( object, entries.size() );
            entries.addElement( offsetMap.getLength( object ) );
        }

        // page 1 shared objects
        for( PDFObject object: page1.getSharedObjects() )
        {
            objectToGroupMap.put( object, entries.size() );
            entries.addElement( offsetMap.getLength( object ) );
        }
        firstPageEntryCount = entries.size();

        // all shared objects
        if( sharedObjects.isEmpty() )
        {
            firstSharedObjectId = 0;
        }
        else
        {
            // Only the first element is read, so the iteration order of sharedObjects decides
            // which object leads the table.
            firstSharedObjectId = sharedObjects.iterator().next().getObjectIDInt();
            firstSharedObjectLocation = offsetMap.getOffset( firstSharedObjectId );
        }
        for( PDFObject o: sharedObjects )
        {
            // A shared object already seen among page 1's objects is remapped here to its index in
            // this later run.
            objectToGroupMap.put( o, entries.size() );
            entries.addElement( offsetMap.getLength( o ) );
        }

        for( int i = 0; i < entries.size(); ++i )
        {
            int val = entries.elementAt( i );
            if( val < min )
                min = val;
            if( val > max )
                max = val;
        }
        lengthMin = min;
        // Same width rule as the page table: lengths 40, 120 and 300 give min 40 and range 260,
        // log2 8.02 + 1 = 9.02, rounded to 9 bits, enough for 260.
        lengthBits = (int)Math.round( Math.log( max - min ) / Math.log( 2 ) + 1 );
    }

    /**
     * @param obj 
     * @return index
     */
    public int indexOfSharedGroup( PDFObject obj )
    {
        // Only objects registered in the constructor have a mapping; for any other, get yields
        // null and intValue throws NullPointerException.
        return objectToGroupMap.get( obj ).intValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( BitWriter os ) throws IOException
    {
        writeHeader( os );

        int nbItems = entries.size();

        for( int item = 0; item < nbItems; item++ )
        {
            int entry = entries.elementAt( item );
            // Each length is stored as its difference from lengthMin.
            os.write( lengthBits, entry - lengthMin );
        }
        os.flush();

        // I.4.2, 5, (optional) Shared object flags
        // assumptions: Group is not first page and there are none

        for( int i = 0; i < nbItems; i++ )
        {
            // One unset bit per group, then a flush closes the table.
            os.write( false );
        }
        os.flush();
    }

    private void writeHeader( BitWriter os ) throws IOException
    {
        // I.4.2, 5, table header
        os.write32( firstSharedObjectId );
        os.write32( firstSharedObjectLocation );
        os.write32( firstPageEntryCount );
        // Total group count, following page 1's count.
        os.write32( entries.size() );
        os.write16( 0 ); // skipped
        os.write32( lengthMin );
        os.write16( lengthBits );
    }
}
