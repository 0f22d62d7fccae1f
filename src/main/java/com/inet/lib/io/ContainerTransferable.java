package com.inet.lib.io;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/**
 * Container for multiple {@link Transferable} objects. This container can be used if a drop or cut/copy/paste operation
 * exposes different data types to the destination.
 */
public class ContainerTransferable
    implements Transferable
{

  /**
   * Parallel lists: the flavor at index i is served by the transferable at index i.
   */
  private Vector flavors = new Vector();

  private Vector sources = new Vector();

  /**
   * Add a {@link Transferable} to the container.
   * @param transferable the transferable
   */
  public void addTransferable( Transferable transferable )
  {
    DataFlavor[] tFlavors = transferable.getTransferDataFlavors();
    // One source entry is added per flavor, so a source appears once for each flavor it offers.
    for( int i = 0; i < tFlavors.length; i++ ) {
      flavors.add( tFlavors[i] );
      sources.add( transferable );
    }
  }

  @Override
  public Object getTransferData( DataFlavor flavor )
      throws UnsupportedFlavorException, IOException
  {
    for( int i = 0; i < flavors.size(); i++ ) {
      // The first source added wins when several offer the same flavor.
      if( flavor.equals( flavors.get( i ) ) ) {
        return ((Transferable)sources.get( i )).getTransferData( flavor );
      }
    }
    throw new UnsupportedFlavorException( flavor );
  }

  @Override
  public DataFlavor[] getTransferDataFlavors()
  {
    DataFlavor[] flavorsArray = new DataFlavor[flavors.size()];
    flavors.toArray( flavorsArray );
    return flavorsArray;
  }

  @Override
  public boolean isDataFlavorSupported( DataFlavor flavor )
  {
    for( int i = 0; i < flavors.size(); i++ ) {
      if( flavor.equals( flavors.get( i ) ) ) {
        return true;
      }
    }
    return false;
  }

}
