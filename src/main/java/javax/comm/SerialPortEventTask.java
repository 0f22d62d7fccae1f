/*
 * Polls a SerialPortLocal on its own thread and turns line changes into SerialPortEvents for a
 * single registered listener. The inner EventWatch holds per-event state, and run checks each
 * enabled event every period milliseconds until abort sets abortTask. Pausing is a handshake:
 * begPause or waitPause sets pauseTask, the loop parks in doPause between passes, isPaused reports
 * it, and endPause wakes it. waitDone lets other threads block until the loop has ended.
 */
package javax.comm;

import Serialio.SerialPortLocal;

import java.io.IOException;
import java.util.TooManyListenersException;

public class SerialPortEventTask extends Thread implements SerialPortEventListener
{
	protected SerialPortEventListener	speListener;
	protected SerialPortLocal			jsp;
	protected SerialPort				spx;

	/**
	 * Index i means the same event in type, evNames, isSupported, notify and valPrev, so the type
	 * and evNames tables must keep the same length and order.
	 */
	class EventWatch
	{
		/**
		 * Field initializers have run before this body, so length and the arrays are ready; every
		 * event starts disabled and is marked unsupported only when jsp rejects its name.
		 */
		protected EventWatch() {

			for(int i = 0; i < length; i++) {
				notify[i] = false;
				isSupported[i] = true;
			}

			for(int i = 0; i < evNames.length; i++) {
				if(!jsp.isSupported(evNames[i]))
					isSupported[i] = false;
			}
		}

		protected int[] type = {
			SerialPortEvent.CD,			// sigCD
			SerialPortEvent.CTS,		// sigCTS
			SerialPortEvent.DSR,		// sigDSR
			SerialPortEvent.RI,			// sigRing
			SerialPortEvent.BI,			// sigBreak
			SerialPortEvent.FE,			// sigFrameErr
			SerialPortEvent.OE,			// sigOverrun
			SerialPortEvent.PE,			// sigParityErr
			SerialPortEvent.DATA_AVAILABLE,	// rxReadyCount
			SerialPortEvent.OUTPUT_BUFFER_EMPTY,	// txBufCount
		};

		protected	boolean[]	isSupported	= new boolean[type.length];
		protected	String[]	evNames		= { "sigCD",
													"sigCTS",
													"sigDSR",
													"sigRing",
													"sigBreak",
													"sigFrameErr",
													"sigOverrun",
													"sigParityErr",
													"rxReadyCount",
													"txBufCount",
												};
		protected int			length		= evNames.length;
		protected boolean[]		notify		= new boolean[length];

		protected boolean[]		valPrev		= new boolean[length];
		boolean					eVal;				// Current value for event

		boolean					sendSinceTxBufEmpty;
		boolean					readSinceRxBufCheck;

		int						cnt;
		int						prevTxQue;
		int						prevRxQue;


		/**
		 * Leaves the current value in eVal for run to report. Indices 0 to 3 fire on any change
		 * from valPrev, 4 to 7 whenever the driver reports the condition. Index 8 fires when the
		 * receive count changed or a read happened and bytes remain: a count going from 0 to 5
		 * gives true, a later 5 with no read gives false.
		 */
		protected boolean isEvent(int ev) throws IOException
		{
			switch(ev)
			{
				case 0: // sigCD
					eVal = jsp.sigCD();
					if(eVal != valPrev[ev]) return(true);
					break;
				case 1:	// sigCTS
					eVal = jsp.sigCTS();
					if(eVal != valPrev[ev]) return(true);
					break;
				case 2:	// sigDSR
					eVal = jsp.sigDSR();
					if(eVal != valPrev[ev]) return(true);
					break;
				case 3:	// sigRing
					eVal = jsp.sigRing();
					if(eVal != valPrev[ev]) return(true);
					break;
				case 4: // sigBreak
					return(jsp.sigBreak());
				case 5: // sigFrameErr
					return(jsp.sigFrameErr());
				case 6: // sigOverrun
					return(jsp.sigOverrun());
				case 7: // sigParityErr
					return(jsp.sigParityErr());
				case 8: // rxReadyCount
					readSinceRxBufCheck = jsp.readSinceRxBufCheck();

					cnt = jsp.rxReadyCount();
					if(cnt != prevRxQue || readSinceRxBufCheck) {
						prevRxQue = cnt;
						eVal = false;
						jsp.clearReadSinceRxBufCheck();
						readSinceRxBufCheck = false;
						if(cnt > 0) return(true);
					}
					break;
				case 9: // txBufCount
					// The or-assignment keeps a send seen while the buffer still held data, so the
					// event fires once when the count later reaches 0.
					sendSinceTxBufEmpty |= jsp.sendSinceTxBufEmpty();

					cnt = jsp.txBufCount();
					if(cnt == 0 && sendSinceTxBufEmpty) {
						eVal = false;
						jsp.clearSendSinceTxBufEmpty();
						sendSinceTxBufEmpty = false;
						return(true);
					}
					break;

				default:
					throw new IOException("Invalid event");
			}
			return(false);
		}
	}


	private EventWatch			evWatch;
	private boolean				abortTask;
	private boolean				abortTaskDone;
	private boolean				done;
	private boolean				paused;
	private boolean				pauseTask;
	

	public SerialPortEventTask(SerialPort pi, SerialPortLocal jpi)
	{
		// jsp must be set before EventWatch is built, because its constructor calls
		// jsp.isSupported.
		jsp = jpi;
		spx = pi;
		evWatch = new EventWatch();
		abortTaskDone = false;
		abortTask = false;
		done = false;
		pauseTask = false;
		paused = false;
	}

	/**
	 * Matches by SerialPortEvent type, not by index; an unsupported event stays disabled and is
	 * only reported on the console.
	 */
	public void setWatchEvent(int type, boolean state)
	{

		for(int i = 0; i < evWatch.length; i++) {
			if(evWatch.type[i] == type) {
				if(evWatch.isSupported[i]) {
					evWatch.notify[i] = state;
				}
				else {
					String me = "Unsupported event type: " + evWatch.evNames[i] +
						": Some notifyOnXXX methods SHOULD " +
						"be defined to throw UnsupportedCommOperationException " +
						"(this is a javax.comm design flaw)";
					System.out.println(me);
				}
			}
		}
	}


	public void addEventListener(SerialPortEventListener lsn)
		throws TooManyListenersException
	{
		// Only one listener is held; a second add fails until removeEventListener clears it.
		if(speListener != null)
			throw new TooManyListenersException("Sun limits listeners to one");

		speListener = lsn;
	}

	public void removeEventListener() { speListener = null; }

	public void serialEvent(SerialPortEvent spe) {
		System.out.println("SerialPortEventTask: no registered listeners");
	}


	int period = 10;
	SerialPortEvent se;

	public void run()
	{
		// Wait until the port is open
		while(!jsp.isOpen()) {
			try { Thread.sleep(100); }
			catch(InterruptedException e) { break; }
		}


		// abortTask is the only exit; afterwards abortTaskDone and waitDone(true) release threads
		// blocked in waitDone(false).
		while(!abortTask)
		{
			try {
				if(speListener != null) {
					try{
						for(int i = 0, l = evWatch.length; i < l; i++) {
							// notify is tested first, so disabled events never poll the driver.
							// valPrev is updated only after the listener returns, so the event
							// carries old and new values, and a listener that throws gets the same
							// level change again next pass.
							if(evWatch.notify[i] && evWatch.isEvent(i)) {
								se = new SerialPortEvent(spx, evWatch.type[i],
										evWatch.valPrev[i], evWatch.eVal);
								speListener.serialEvent(se);
								evWatch.valPrev[i] = evWatch.eVal;
							}
						}
					}
					catch(IOException e) {
						// Failures while aborting, pausing or after the port has closed are
						// expected and not printed.
						if(!abortTask && !pauseTask && jsp.isOpen()) {
							e.printStackTrace();
						}
					}
					// Report any other failure raised while dispatching
					catch(Exception e){
						e.printStackTrace();
					}


				}
				// A pause takes effect only between polling passes, never in the middle of one.
				if(pauseTask) {
					doPause();
				}
				Thread.sleep(period);
			}
			catch(InterruptedException e)
			{
			}
		}
		abortTaskDone = true;
		waitDone(true);
	}

	/** Blocks the task until endPause() notifies it.
	 **/
	private void doPause()
	{
		synchronized(this)
		{
			try {
				paused = true;
				// pauseTask is checked again under the lock, so an endPause that ran just before
				// the lock was taken skips the wait.
				if(pauseTask)
					this.wait();
			} catch(InterruptedException ie) {
				ie.printStackTrace();
			}
			paused = false;
		}
	}

	public void setCheckPeriod(int ms) {
		period = ms;
	}

	/** Requests a pause and waits until the task is paused or the timeout
	  * expires.
	 **/
	public void waitPause(int timeout) throws IOException {
		// Returns as soon as paused is seen; with a timeout of 500 this allows about ten 50 ms
		// checks, and an abort ends the wait early with the exception.
		long now = System.currentTimeMillis();
		long endtime = now + timeout;

		begPause();
		for(; now < endtime && !abortTask; now = System.currentTimeMillis()) {
			if(paused)
				return;
			try { Thread.sleep(50); }
			catch(InterruptedException e) { }
		}
		throw new IOException(getClass().getName() + ": Task not paused before timeout");
	}

	public void begPause() {
		pauseTask = true;
	}

	public boolean isPaused() {
		return(paused);
	}

	/** Stops the task loop. */
	public void abort()
	{
		abortTask = true;
		waitDone(true);
	}

	public void endPause() {
		pauseTask = false;
		synchronized(this) { this.notify(); }
	}


	/** Wakes all waiting threads if start is true, otherwise waits until
	  * notified.
     **/
	public synchronized void waitDone(boolean start) {
		// true is the notifying side, used at loop exit and by abort; false blocks the caller
		// until then, or returns at once if the loop has already finished.
		if(start) {
			notifyAll();
			return;
		}

		try {
			if(abortTaskDone)
				return;

			wait();
		} catch(InterruptedException e) {
		}
	}
} // SerialPortEventTask
