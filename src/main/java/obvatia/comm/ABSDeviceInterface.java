/*
 * Adds message-terminator detection and device configuration to an abstract serial port base. The
 * search methods read the inherited readBuffer and the inherited end characters endChar1 and
 * endChar2, where a zero value means that end character is not used. Subclasses call
 * getTerminatorPos for end-of-line messages or getTerminatorPosETX for STX/ETX framing, then cut
 * the message out of readBuffer. The workstation, port and serial device settings are held here
 * for subclasses to read when they open the port.
 */
package obvatia.comm;

import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.SerialDevice;
import obvatia.bl.applicationaccess.Workstation;

public
abstract class ABSDeviceInterface extends obvatia.comm.HardwarePort
{
    protected abstract boolean verifyBuffer( String string  )  ; 
    
    
    /**
     * Counts the end characters in use: CR plus LF gives 2, and endChar1 alone gives 1.
     */
    public  int    terminatorLength()
    {
            return ( (  ( endChar2 ==0 )? 0: 1 ) +( ( endChar1 == 0)? 0: 1) );
    }
    
    
    protected   boolean isTerminatorReceived()
    {
        boolean terminatorFound = false;

        int sizeBuffer = readBuffer.getSize();
        
        // A buffer needs at least two bytes here, so a one-byte buffer never counts as terminated,
        // even with a single end character.
        if( endChar2 != 0  && sizeBuffer > 1 )
        {
            terminatorFound = readBuffer.getBuffer()[ sizeBuffer-1 ]  ==  endChar2  ; 
            terminatorFound = terminatorFound && ( readBuffer.getBuffer()[ sizeBuffer-2 ]    ==  endChar1 ); 
        }
        else
        {
            if( sizeBuffer > 1  ) terminatorFound = ( readBuffer.getBuffer()[ sizeBuffer-1 ]  ==  endChar1 );  
        }
        return terminatorFound;
    }

    protected   int  getTerminatorPos()
    {
        int sizeBuffer = readBuffer.getSize();
        
        byte [] buffer = readBuffer.getBuffer();

        // Here i is a prefix length, so the first match is the shortest prefix ending in the
        // terminator; for "AB\r\n" with CR LF, i=4 matches and 4-2=2 is returned, the message
        // length before the terminator.
        for(int i=2; i<= sizeBuffer; i++)
        {
             if( isTerminator(  buffer, i ) == true )
             {
                 return ( i - terminatorLength() ); 
             }
        }
        return -1; 
    }

    /**
     * The pos argument is a count of bytes, so the bytes checked are the one or two just before
     * index pos.
     */
    private   boolean isTerminator( byte [] buffer, int pos )
    {
        boolean terminatorFound = false;
        if( endChar2 != 0  && pos > 1 )
        {
            terminatorFound = buffer[ pos-1 ]  ==  endChar2  ; 
            terminatorFound = terminatorFound && ( buffer[ pos-2 ]    ==  endChar1 ); 
        }
        else
        {
            if( pos > 1  ) terminatorFound = ( buffer[ pos  -1 ]  ==  endChar1 );  
        }
        return terminatorFound;
    }

    //************************* ETX
    protected   int  getTerminatorPosETX()
    {
        int posTerminator = -1;

        int sizeBuffer = readBuffer.getSize();
        
        byte [] buffer = readBuffer.getBuffer();
        
        // The returned i-2 is the index of endChar1, and i stays at most the buffer size, so the
        // ETX must be followed by at least one more byte: STX 'A' 'B' ETX X matches at i=5 and
        // returns 3.
        for(int i=2; i<= sizeBuffer; i++)
        {
             if( isTerminatorETX(  buffer, i ) == true )
             { 
                 return ( i - 2 ); 
             }
        }

        return  posTerminator;  
    }

    protected   boolean isTerminatorETX( byte [] buffer, int pos )
    {
        boolean terminatorFound = false;

        if( pos > 1  ) terminatorFound = ( buffer[ pos -2 ]  ==  endChar1 );  

        return terminatorFound;
    }
//************************* ETX

    public synchronized  void close(  )
    {
        super.close();
    }
    public  void run()
    {
        super.run();
    }


    public Workstation getWorkstationSettings() {
        return workstationSettings;
    }
    
    public void setWorkstationSettings(Workstation ws) {
        this.workstationSettings = ws;
    }
    
    public ComportConfiguration getComportConfiguration() {
        return this.port;
    }
    
    public void setComportConfiguration(ComportConfiguration portConfig) {
        this.port = portConfig;
    }
    
    public SerialDevice getSerialDevice() {
        return this.portSettings;
    }
    
    public void setSerialDevice(SerialDevice sd) {
        this.portSettings = sd;
    }


    /**
     * Read by subclasses when they open the port, for example the comport name and the line
     * settings.
     */
    protected  Workstation   workstationSettings = null;
    protected  ComportConfiguration  port  = null; 
    protected SerialDevice  portSettings = null; 
    
}
