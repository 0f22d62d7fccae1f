package javax.comm;

import java.io.FileDescriptor;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Registry of known ports and their ownership. The port list is static and shared by all
 * identifiers.
 */
public
class CommPortIdentifier
{
	/** Port is a serial type defined by CommPortIdentifier  */
	public static final int PORT_SERIAL=1;
	/** Port is a parallel type defined by CommPortIdentifier  */
	public static final int PORT_PARALLEL=2;

	private String		cpoAppName;
	private CommPort	cp;
	private boolean		isOpen;
	private Vector		cpoListenerList;
	private boolean		inCallback = false;

	protected String	cpName;
	protected int		cpType;
	protected CommDriver	cpDriver;
	protected static Vector portList = new Vector();
	/**
	 * Declaration order matters: portList must exist before the driver gets it, because the static
	 * block below registers ports through addPortName during class loading.
	 */
	protected static CommDriver jspDriver = new JSPDriver(portList);

	static {
		jspDriver.initialize();
	}

	private CommPortIdentifier(String name, int ptype, CommDriver pd)
	{
		this.cpName = name;
		this.cpType = ptype;
		this.cpDriver = pd;
		cpoListenerList = new Vector();
	}




	/**
	 * Adds a port to the port list, replacing any port with the same name
	 * (ignoring case).
	 * @param name The name of the device to be added
	 * @param pt One of PORT_SERIAL or PORT_PARALLEL as defined in
	 * CommPortIdentifier
	 * @param pd The driver of the port; the default driver is used if null
	**/
	public static void addPortName(String name, int pt, CommDriver pd) {
		// Matching names are compared ignoring case here, but getPortIdentifier compares
		// case-sensitively.
		if(pd == null) {
			pd = jspDriver;
		}

		for(Enumeration e = portList.elements(); e.hasMoreElements(); ) {
			CommPortIdentifier tmpCpi = (CommPortIdentifier)e.nextElement();

			if (tmpCpi.getName().equalsIgnoreCase(name))
				portList.removeElement(tmpCpi);
		}

		CommPortIdentifier cpi = new CommPortIdentifier(name, pt, pd);
		portList.addElement(cpi);
	}

	/**
	 * Returns the first entry in list order that matches.
	 */
	public static CommPortIdentifier getPortIdentifier(String portName)
		throws NoSuchPortException {
		for (int i = 0; i < portList.size(); i++) {
			CommPortIdentifier cpi =
				(CommPortIdentifier) portList.elementAt(i);
			String ma = cpi.getName();
			if (ma.equals(portName)) {
				return cpi;
			}
			// also accept a name twice as long that starts with the requested name
			if (ma.length() == (portName.length() * 2)) {
				char mac[] = portName.toCharArray();
				char mar[] = ma.toCharArray();
				int j = 0;
				while ((j < portName.length()) && (mac[j] == mar[j])) {
					j++;
				}
				if (j == portName.length()) {
					return cpi;
				}
			}
		}
		  throw new NoSuchPortException(portName + ": not found in port list.");
  }


	/**
	  * Opens the port for the given application. If the port is already
	  * owned, the ownership listeners are asked to release it and the call
	  * waits up to the given timeout.
      * @param appname The name of the callers application.
      * @param timeout The time to wait for the port in milliseconds.
      * @exception PortInUseException Thrown if the port is still owned or
      * could not be opened.
     **/
	public synchronized CommPort open(String appname, int timeout)
		throws PortInUseException {
		long monitortime;

		// An owned port with no ownership listeners fails at once. Otherwise each listener is
		// asked to release the port, and the port is polled every 100 ms until cp.name is null and
		// closeNotifcation has cleared isOpen, or the timeout ends.
		if(isOpen) {
			monitortime = System.currentTimeMillis() + timeout;

			if(cpoListenerList.size() == 0)
				throw new PortInUseException(cpName + " is owned by " + cpoAppName,
												cpoAppName);

			for(int i = 0; i < cpoListenerList.size(); i++) {
				CommPortOwnershipListener cpol = (CommPortOwnershipListener)
											cpoListenerList.elementAt(i);
				// While this is set, a close from inside the callback only clears isOpen, without
				// sending PORT_UNOWNED.
				inCallback = true;  // So we can ignore close()
				cpol.ownershipChange(CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED);
				inCallback = false;
			}

			do {
				try {
					wait(100);
				} catch(InterruptedException e) { }
			} while((cp.name != null || isOpen) && System.currentTimeMillis() < monitortime);

			if(isOpen)
				throw new PortInUseException(cpName + " is owned by " + cpoAppName,
												cpoAppName);
		}

		// The owner is recorded as "appname:threadName".
		cpoAppName = appname + ":" + Thread.currentThread().getName();
		cp = cpDriver.getCommPort(cpName, cpType);

		if(cp == null)
			throw new PortInUseException("Could not open " + cpName + " " +
											cpDriver.getLastErrMsg());

		cp.id = this;
		// cp.name is the field the release wait loop above polls.
		cp.name = cpName;
		isOpen = true;

		// Every listener, including the new owner's own, is told PORT_OWNED.
		for(int i = 0; i < cpoListenerList.size(); i++) {
			CommPortOwnershipListener cpol = (CommPortOwnershipListener)
											cpoListenerList.elementAt(i);
			cpol.ownershipChange(CommPortOwnershipListener.PORT_OWNED);
		}


		return cp;
	}

	/**
	 * Outside a callback, closing clears ownership and sends PORT_UNOWNED to every listener.
	 */
	protected synchronized void closeNotifcation() {
		if(inCallback) {
			isOpen = false;
			return;
		}

		Thread th = Thread.currentThread();
		isOpen = false;

		for(int i = 0; i < cpoListenerList.size(); i++) {
			CommPortOwnershipListener cpol = (CommPortOwnershipListener)
											cpoListenerList.elementAt(i);
			cpol.ownershipChange(CommPortOwnershipListener.PORT_UNOWNED);
		}
	}

	/** Returns the device name, for example COM1.
	  * @return The name of the port returned as a string.
	  * @see java.lang.String
	  **/
	public String getName() { return(cpName); }

	/** Returns the type of port, PORT_SERIAL or PORT_PARALLEL.
	  * @return The integer (as defined above) of the type of port.
	  **/
	public int getPortType() { return(cpType); }

	/** Returns the known port identifiers as an enumeration.
	 **/
	public static Enumeration getPortIdentifiers() {
		return(portList.elements());
	}

	/** Returns the name of the current owner of this port.
      * @return The string representing the current owner of the port, or
      * null if the port is not open
      */
	public String getCurrentOwner() {
		if(isOpen) return(cpoAppName);
		return(null);
	}

	/** Tells whether the port is currently open.
      * @return Boolean true or false indicating that the port is owned.
      **/

	public boolean isCurrentlyOwned() {
		return(isOpen);
	}




	/** Adds an ownership listener to this port unless it is already
	  * registered.
     **/
	public void addPortOwnershipListener(CommPortOwnershipListener lsnr)
	{
	    // Duplicate listeners are rejected with a console message.
	    if(cpoListenerList.contains(lsnr)) {
		System.out.println("addPortOwnershipListener: lsnr already in list");
		return;
	    }
		cpoListenerList.addElement(lsnr);
	}

	public void removePortOwnershipListener(CommPortOwnershipListener lsnr) {
		if(!cpoListenerList.removeElement(lsnr))
			System.out.println("removePortOwnershipListener: lsnr not found");
	}

	/** Not implemented; always throws.
	  * @param port the port to return the identifier for.
	  * @exception NoSuchPortException Always thrown
	 **/
	public static CommPortIdentifier getPortIdentifier(CommPort port) throws NoSuchPortException {
		System.out.println("CommPortIdentifier.getPortIdentifier(CommPort port)");
		System.out.println("Not currently implemented");
		throw new NoSuchPortException("Not currently implemented");
	}

	/** Not implemented; always throws.
      * @exception UnsupportedCommOperationException Always thrown
      * @see java.io.FileDescriptor
      * @see UnsupportedCommOperationException
     **/
	public CommPort open(FileDescriptor fd) throws UnsupportedCommOperationException {
		System.out.println("CommPortIdentifier.open(FileDescriptor fd)");
		System.out.println("Not currently implemented");
		throw new UnsupportedCommOperationException("Not currently implemented");
	}

} // CommPortIdentifier
