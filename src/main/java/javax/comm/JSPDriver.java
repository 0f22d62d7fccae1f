/*
 * Supplies serial ports to the CommPortIdentifier registry: initialize asks SerialPortLocal for
 * the host's port names and registers each one as a serial port, and getCommPort later opens a
 * named port as a SerialPortImpl, keeping any failure text for getLastErrMsg.
 */
package javax.comm;

import Serialio.SerialPortLocal;

import java.io.IOException;
import java.util.Vector;

public class JSPDriver implements CommDriver
{

	private Vector portList;	// A storage area for the port identifiers garnered.
	String errMsg;

	JSPDriver(Vector pl) {
		portList = pl;
	}

	public String getLastErrMsg() { return(errMsg); }

	public void initialize()
	{
		System.out.println("javax.comm.SerialPort implementation: version 2.9\r\n" +
			"Copyright (c) 1998-2003 Serialio.com, All Rights Reserved.");

		String[] portList;		
		try {
			portList = SerialPortLocal.getPortList();
		}
		catch (IOException e) {
			portList = new String[1];
			portList[0] = "No List";
			e.printStackTrace();
		}
		
		// Passing null makes addPortName bind the name to CommPortIdentifier's static default
		// driver, and a name already listed (ignoring case) is replaced.
		for(int i = 0; i < portList.length; i++) {
			// Only used for SerialPortImpl (not parallel) so this type
			// would ALWAYS be CommPortIdentifier.PORT_SERIAL
			CommPortIdentifier.addPortName(portList[i], CommPortIdentifier.PORT_SERIAL, null);
		}
	}


	public CommPort getCommPort(String portName, int portType) {
		CommPort ret = null;

		if(portType != CommPortIdentifier.PORT_SERIAL) {
			System.out.println(this.getClass().getName() + " only supports serial ports");
			return(ret);
		}

		SerialPortImpl cpi = null;
		try {
			cpi = new SerialPortImpl(portName);
		} catch(IOException e) { 
			// The null return makes CommPortIdentifier.open throw PortInUseException with this
			// message appended.
			errMsg = e.getMessage();
			cpi = null;
		}

		ret = cpi;


		return(ret);

	}

}  // JSPDriver
