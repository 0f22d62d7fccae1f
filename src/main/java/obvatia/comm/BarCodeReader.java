/*
 * Reads messages from a serial barcode device and passes each one to registered DeviceListener
 * objects. openPortBarCode maps the configured parity to a number, chooses STX/ETX framing when
 * the brand type is "scemtec", and opens the port with the saved settings. On each DATA_AVAILABLE
 * event, serialEvent appends the newly read bytes to readBuffer, finds one terminated message, and
 * wraps it in a DeviceEvent. It then resets its buffers, so any leftover bytes are dropped. The
 * listener list is copy-on-write: add and remove replace the Vector instead of changing it, so a
 * dispatch loop keeps a stable snapshot.
 */
package obvatia.comm;

import obvatia.util.DlgError;

import java.io.IOException;
import java.util.Vector;

import javax.comm.SerialPortEvent;

public class BarCodeReader extends ABSDeviceInterface
{
    private transient Vector allListeners; 
    private boolean isTypeSTXETX = false;

    /**
     * Accepts every message; no content check is made for this device.
     */
    protected  boolean verifyBuffer( String message )
    {
        return true;    
    }
    
    public synchronized void openPortBarCode() throws  ComPortCannotInputException, ComPortInUseException, ComPortNotFoundException
    {
        int parity = 0;
        char dbParity = getSerialDevice().getParity().toUpperCase().charAt( 0 ) ;

        // Only the first upper-cased letter of the parity is used, so "even" gives 'E' and then 2.
        switch( dbParity)
        {
            case 'N' : parity = 0;
                    break;
            case 'O':  parity = 1;
                     break;
            case 'E':  parity = 2;
                     break;
            // For an unknown parity, an error dialog is shown and the method returns without
            // opening the port.
            default:   new DlgError( null, "Unknown parity "+ dbParity +" found"  , "" );
                return;
        }
        
    String  initString = null; 
    
    // Reset before the check so that reopening with a different brand type does not keep the old
    // framing.
    isTypeSTXETX = false;
    if( portSettings.getBrandtype() != null && portSettings.getBrandtype().equalsIgnoreCase( "scemtec" ) ) isTypeSTXETX = true;  
    
    // The end characters are passed as chars; a zero endChar2 leaves the reader in
    // single-character terminator mode.
    super.open(port.getComport(), portSettings.getBaudrate(), portSettings.getDatabits(), parity, portSettings.getStopbits(), 2000,    initString,  
                        portSettings.getVerifystring(),  portSettings.getVerifyposition(), portSettings.getWeightposition(), portSettings.getWeightstringsize(), portSettings.getWeightdecimals(),  (char)portSettings.getEndchar1(), (char)portSettings.getEndchar2()  
                      );
    }
   
    
    public  synchronized void serialEvent( SerialPortEvent event ) 
    {
        // The diagnostic printing below only runs when this local flag is set to true here.
        boolean test = false;
        if( test )
        {
            System.out.println( "begin.serialEvent("+event.toString()+") "+ event.getEventType() );
        }
        
    switch( event.getEventType()  )
    {
    case SerialPortEvent.DATA_AVAILABLE:
        try
            {
            InputBuffer tempBuffer=new InputBuffer( 1024 );
            byte [] newBytes;
            int numBytes, bytesAvailable;
            int posTerminator; 
            if( test ) System.out.println("10");
            bytesAvailable = -1;
            
            // Reads each chunk the stream reports as available until it reports none.
            while( ( bytesAvailable =  inputStream.available() ) > 0  )
            {
                if( test ) System.out.println("11");
                newBytes = new byte [ bytesAvailable ];
                numBytes = inputStream.read( newBytes );

            byte [] tempBufferBytes = tempBuffer.getBuffer();
            for( int i = 0; i < numBytes; i ++ )
            {                    
                tempBufferBytes[ i ] = newBytes[ i ];
            } 
            
            if( test ) System.out.println("12");
            tempBuffer.setSize( numBytes );
            
            if( test )
            {
                System.out.println( "serialEvent( SerialPortEvent.DATA_AVAILABLE ) numBytes="+numBytes );
                tempBuffer.printBuffer( "temp" );
            }

            // A prior message that emptied readBuffer set the filled flag, so the next chunk
            // starts in a fresh buffer.
            if( readBuffer.isBufferFilled() )  {  readBuffer.reset();   }
            readBuffer.add( tempBuffer );
            
            InputBuffer newBuffer;
            posTerminator = 0;
            if( isTypeSTXETX )
            {
                // The loop needs the ETX at an index above 0, so a frame must have at least one
                // byte, its STX, before the ETX.
                while((   posTerminator = getTerminatorPosETX() ) > 0    )
                {
                    // The length of 2 covers the ETX and the byte after it that
                    // getTerminatorPosETX requires.
                    newBuffer = readBuffer.remove( posTerminator, 2 );                                              
                    // Starts the message after its first byte, leaving out the STX.
                    newBuffer = newBuffer.subbuffer( 1 );
        
                    DeviceEvent ev = new DeviceEvent( this );
                    ev.setString( newBuffer.getString()  );
                    ev.setFormattedString( newBuffer.formatBuffer() );
                    
                    if( readBuffer.getSize() == 0 ) readBuffer.setBufferFilled( true );
    
                    fireReceiveMessage( ev );
                    // Resetting readBuffer after each message discards any bytes after it, so the
                    // loop finds no further ETX and exits.
                    readBuffer.reset( );   
                    newBuffer.reset();   
                    tempBuffer.reset();

                    // bytes still pending are read and discarded
                    if( ( bytesAvailable = inputStream.available() ) > 0 )
                    {
                        newBytes = new byte [ bytesAvailable ];
                        numBytes = inputStream.read( newBytes );
                        tempBufferBytes = tempBuffer.getBuffer();
                        for( int i = 0; i < numBytes; i ++ )
                        {                    
                            tempBufferBytes[ i ] = newBytes[ i ];
                        } 
                        tempBuffer.setSize( numBytes );
                        tempBuffer.reset();
                    }
                }
            }
            else
            {
            // Plain mode takes at most one message for each chunk read; any rest is thrown away
            // below.
            // Empty lines at the start are dropped so the search can reach the next terminator.
            while( getTerminatorPos() == 0 ) readBuffer.remove( 0, terminatorLength() );
            // Example with CR LF: "\r\n123\r\n" first loses its leading empty line, then the
            // search returns 3 and "123" is removed.
            if((   posTerminator = getTerminatorPos() ) > 0    )
            {
                if( test ) readBuffer.printBuffer( "before.readBuffer" );
                newBuffer = readBuffer.remove( posTerminator, terminatorLength() );                                                                                
                
                if( test ) readBuffer.printBuffer( "after.readBuffer" );
    
                DeviceEvent ev = new DeviceEvent( this );
                ev.setString( newBuffer.getString()  );
                ev.setFormattedString( newBuffer.formatBuffer() );
                
                if( readBuffer.getSize() == 0 ) readBuffer.setBufferFilled( true );
    
                fireReceiveMessage( ev );
                readBuffer.reset( );    
                newBuffer.reset();  
                tempBuffer.reset();

                // bytes still pending are read and discarded
                if( ( bytesAvailable = inputStream.available() ) > 0 )
                {
                    newBytes = new byte [ bytesAvailable ];
                    numBytes = inputStream.read( newBytes );
                    tempBufferBytes = tempBuffer.getBuffer();
                    for( int i = 0; i < numBytes; i ++ )
                    {                    
                        tempBufferBytes[ i ] = newBytes[ i ];
                    } 
                    tempBuffer.setSize( numBytes );
                    tempBuffer.reset();
                }
            }
            }
        } 
        
        tempBuffer=null;    
     
    } 
    catch( IOException ioe )  {  ioe.printStackTrace(); }
    catch( Exception ex )  { ex.printStackTrace(); }
        break;
    // Carrier-detect and break events are ignored.
    case SerialPortEvent.CD:
        break;
    case SerialPortEvent.BI:
        break;
    default:;
    }
        if( test ) System.out.println("end.serialEvent()");
  }

     
    public synchronized void removeBarCodeReaderListener( DeviceListener l ) 
    {
        // An unknown or null-list listener is ignored.
        if( allListeners == null ||  ! allListeners.contains(l) ) 
        return;
        
        Vector v = (Vector)allListeners.clone();
        v.removeElement(l);
        allListeners = v;
    }

    public synchronized void addBarCodeReaderListener( DeviceListener l) 
    {
        
        // The new listener is added to a copy, and duplicates are skipped.
        Vector v = allListeners == null ? new Vector(2) : (Vector)allListeners.clone();
        
        if( !v.contains(l) )
        {
                v.addElement(l);
                allListeners = v;
        }
    } 
   

    /**
     * Listeners run on the caller's thread; from serialEvent that is under this object's lock, and
     * their exceptions reach serialEvent's catch blocks.
     */
    protected void  fireReceiveMessage( DeviceEvent e )
    {
        if( allListeners != null )
        { 
            Vector listeners = allListeners;
            int    count     = listeners.size();
            for (int i = 0; i < count; i++)
            {
                ( (DeviceListener)listeners.elementAt( i ) ).receiveMessage( e );
            }
        }
    }


    /**
     * Delivers a copy of an event to the listener snapshot taken when run starts, for use as a
     * Runnable.
     */
    class FireThread implements Runnable 
    {
        DeviceEvent  event;
        public FireThread( DeviceEvent e )
        {
            // Copies the fields so that later changes to the original event do not reach the
            // listeners.
            event = new DeviceEvent( e.getSource() ); 
            event.setString( e.getString() );
            event.setFormattedString( e.getFormattedString() );
        }
        
        public void run()
        {
            Vector listeners = allListeners;
            int    count     = listeners.size();
            for (int i = 0; i < count; i++)
            {
                ( (DeviceListener)listeners.elementAt( i ) ).receiveMessage( event );
            }
        }
    }
}
