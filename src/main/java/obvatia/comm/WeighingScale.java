/*
 * Reads a weighing scale on a serial port. openPortWeighing builds the init string and line
 * settings from portSettings and opens the port through the parent class. serialEvent gathers
 * incoming bytes in readBuffer until a terminator arrives, then turns the frame into a
 * WeighingScaleEvent. Listeners get receiveMessage with the raw frame and receiveWeight only if
 * verifyBuffer accepts it. getWeight and getSequenceNumber cut fixed 1-based fields from the
 * frame. The listener Vector is replaced on each change, so firing walks a snapshot.
 */
package obvatia.comm;

import obvatia.util.DlgError;

import java.io.IOException;
import java.util.Vector;

import javax.comm.SerialPortEvent;

public class WeighingScale extends ABSDeviceInterface {
	private transient Vector WeightListeners;
	
	public WeighingScale(){
		startSendingEvents();
	}
		
	public synchronized void openPortWeighing()
	throws
		ComPortCannotInputException,
		ComPortInUseException,
		ComPortNotFoundException
	{
		int parity = 0;
		// Only the first letter counts, so "even" gives 'E' and parity 2; any other letter shows
		// an error dialog and opens nothing.
		char dbParity = getSerialDevice().getParity().toUpperCase().charAt(0);
		switch (dbParity) {
			case 'N' :
				parity = 0; break;
			case 'O' :
				parity = 1; break;
			case 'E' :
				parity = 2; break;
			default :
				new DlgError(null, "Unknown parity "+dbParity+" found", "");
				return;
		}
		
		String initString = portSettings.getInitstring();
		
		// initSize berechnen (gibt die Größe des initBytes-Arrays an)
		int initBytesSize = 3;
		// The three extra slots hold the init characters; a zero character is skipped. With init
		// string "W", initchar1 and initchar2 set and initchar3 zero, the order is initchar1, W,
		// initchar2 and bytesFilled is 3.
		int bytesFilled = 0;
		byte[] initBytes = null;
		byte[] initBytesDB = null;
		if (null != initString)
		{
			initBytesDB = initString.getBytes();
			initBytesSize += initBytesDB.length;
		}
			
		// initBytes ist der String, wie er an das Device gesendet wird
		if (initBytesSize > 0)
		{
			initBytes = new byte[initBytesSize];
		}
		if (0 != portSettings.getInitchar1())
		{
			initBytes[bytesFilled++] = (byte) portSettings.getInitchar1();
		}
		if (initString != null)
		{
			for (int i=0; i < initBytesDB.length; i++)
			{
				initBytes[bytesFilled++] = initBytesDB[i];
			}
		}
		if (0 != portSettings.getInitchar2())
		{
			initBytes[bytesFilled++] = (byte) portSettings.getInitchar2(); 
		}
		if (0 != portSettings.getInitchar3())
		{
			initBytes[bytesFilled++] = (byte) portSettings.getInitchar3();
		}
		// When nothing was filled, initString is passed on as read, which may be null.
		if (bytesFilled > 0)
		{
			initString = new String(initBytes, 0, bytesFilled);
		}
		super.open(
			port.getComport(),
			portSettings.getBaudrate(),
			portSettings.getDatabits(),
			parity, // constant in SerialPort
			portSettings.getStopbits(),
			2000,
			initString,
			portSettings.getVerifystring(),
			portSettings.getVerifyposition(),
			portSettings.getWeightposition(),
			portSettings.getWeightstringsize(),
			portSettings.getWeightdecimals(),
			(char) portSettings.getEndchar1(),
			(char) portSettings.getEndchar2());
			
	}
	
	public synchronized void serialEvent(SerialPortEvent event)
	{
		switch (event.getEventType())
		{
			case SerialPortEvent.BI:
			case SerialPortEvent.CD:
			case SerialPortEvent.PE:
			case SerialPortEvent.RI:
			case SerialPortEvent.OE:
				break;
			case SerialPortEvent.FE:
				break;
			case SerialPortEvent.DATA_AVAILABLE:
				try {
					InputBuffer tempBuffer = new InputBuffer(1024);
				
					int bytesAvailable = -1;
					// Reads until available() reports 0, copying each chunk into tempBuffer and
					// setting its size to the bytes actually read.
					while ((bytesAvailable = inputStream.available()) > 0) {
						byte[] newBytes = new byte[bytesAvailable];
						int numBytes = inputStream.read(newBytes);
						byte[] tempBufferBytes = tempBuffer.getBuffer();
						for (int i = 0; i < numBytes; i++){
							tempBufferBytes[i] = newBytes[i];
						}
						tempBuffer.setSize(numBytes);
						// A buffer marked filled by the previous complete frame is cleared here,
						// so the next data starts a new frame.
						if (readBuffer.isBufferFilled()) readBuffer.reset();
						readBuffer.add(tempBuffer);
					}

					if (isTerminatorReceived()) {
												
						// First fire a receiveMessage event
						String received = readBuffer.getStringForWeigh();

						// The same event object goes first to receiveMessage with weight 0, then,
						// once filled in, to receiveWeight.
						WeighingScaleEvent ev = new WeighingScaleEvent(this);
						ev.setString(received);
						ev.setFormattedString(readBuffer.formatBuffer());
						ev.setWeight(0);
						if (sendEventsAllowed) fireReceiveMessage(ev);
						readBuffer.setBufferFilled(true);
						
						// Now test if the message is valid
						if (verifyBuffer(received)) {
							
							// The message is valid
							double weight = 0;
							// A malformed weight does not stop delivery: the exception is attached
							// to the event and the weight stays 0.
							try {
								weight = getWeight(received);
							} catch (WeightFormatException wfe) {
								ev.setWeightFormatException(wfe);
							}
							ev.setWeight(weight);
							// Next get the sequence number
							ev.setSequenceNumber(getSequenceNumber(received));
							if (sendEventsAllowed) fireReceiveWeight(ev);
						} else {
							// The new data received is invalid
							readBuffer.reset();
							tempBuffer = null;
							return;
						}
					}
					tempBuffer = null;
				} catch (IOException e) {
						e.printStackTrace();
				}
				break;
		}
	}
	

	/**
	 * Example: weightPosition 3, weightStringSize 8, weightDecimals 2 on "W:0012,345 kg" takes
	 * "0012,345", cuts it after two decimals to "0012,34", turns it into "0012.34" and returns
	 * 12.34. Any failure, including a frame that is too short, becomes WeightFormatException.
	 */
	public double getWeight(String stringReceived) throws WeightFormatException{
		double weightValue = 0;
		
		try {
			String valueGros = stringReceived.substring(weightPosition-1, weightPosition-1+weightStringSize);
			int delimiterStarts = valueGros.indexOf('.');
			if (delimiterStarts == -1) delimiterStarts = valueGros.indexOf(',');
			String value = valueGros;
			if (delimiterStarts!=-1) {
				value = valueGros.substring(0, delimiterStarts+1+weightDecimals);
				value = value.replace(',','.');
			}
			weightValue = new Double(value).doubleValue();

			return weightValue;
		} catch (Exception e) {
			throw new WeightFormatException(e.getMessage());
		}
	}
	
	/**
	 * Returns null unless position and length are positive and the field lies inside the frame;
	 * position 2 and length 3 on "A123B" give "123".
	 */
	public String getSequenceNumber(String stringReceived){
		if ((portSettings.getWeightSequencePosition()>0)&&
				(portSettings.getWeightSequenceLength()>0)) {
			if (((portSettings.getWeightSequencePosition()-1)<stringReceived.length())
					&&((portSettings.getWeightSequencePosition()-1+portSettings.getWeightSequenceLength())<=stringReceived.length())) {
				return stringReceived.substring(
						portSettings.getWeightSequencePosition()-1,
						portSettings.getWeightSequencePosition()-1+portSettings.getWeightSequenceLength());
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	

	public synchronized void removeWeighingScaleListener(WeighingScaleListener listener) {
		if (WeightListeners == null) {
		    return;
		}
		if (WeightListeners.contains(listener)) {
		    // Copy on write: the fire methods read the field without locking, so the Vector is
		    // replaced, never changed in place.
		    Vector v = (Vector) WeightListeners.clone();
		    v.removeElement(listener);
		    WeightListeners = v;
		}
	}

	public synchronized void addWeighingScaleListener(WeighingScaleListener listener) {
		Vector v = WeightListeners == null ? new Vector(2) : (Vector) WeightListeners.clone();
		if (!v.contains(listener)) {
		    v.addElement(listener);
		    WeightListeners = v;
		}
	}


	protected void fireReceiveWeight(WeighingScaleEvent event){
		if (WeightListeners != null) {
		    Vector listeners = WeightListeners;
		    int count = listeners.size();
		    for (int i = 0; i < count; i++) {
				((WeighingScaleListener) listeners.elementAt(i)).receiveWeight(event);
		    }
		}
	}
	
	protected void fireReceiveMessage(WeighingScaleEvent event){
		if (WeightListeners != null) {
		    Vector listeners = WeightListeners;
		    int count = listeners.size();
		    for (int i = 0; i < count; i++) {
				((WeighingScaleListener) listeners.elementAt(i)).receiveMessage(event);
		    }
		}
	}
	

	
	/**
	 * Needs at least verifyPos+1 bytes before the terminator, then compares verify with the text
	 * starting at 1-based verifyPos; verifyPos 1 with verify "ST" accepts "ST,...".
	 */
	protected boolean verifyBuffer(String stringReceived) {
		if (readBuffer.getSize()-terminatorLength() < verifyPos + 1)
			return false;
		String control = "";
		// verifyPos == 1 means the first character
		int beginIndex = verifyPos-1;
		int endIndex = verifyPos-1+verify.length();
		if (
				((stringReceived.length()-1) < beginIndex) || 
				((stringReceived.length()) < endIndex)
		) 
			return false;
		control = stringReceived.substring(beginIndex, endIndex);
		if (!verify.equals(control)) return false;
		return true;
	}
	
	public void startSendingEvents() {
		sendEventsAllowed = true;
		System.out.println("startSendingEvents");
	}
	
	public void stopSendingEvents() {
		sendEventsAllowed = false;
		System.out.println("stopSendingEvents");
	}
	
	public boolean hasEventsAllowed() {
		return sendEventsAllowed;
	}
	
	/**
	 * Gates only the two fire calls in serialEvent; reading and parsing still run when it is
	 * false.
	 */
	private boolean sendEventsAllowed = true;

	
}
