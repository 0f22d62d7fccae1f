package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportViewerSupport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This class represents a clustered cache service. This means multiple servers
 * shares the same cache. If one cache object has stored a report all other
 * cache objects can access it.<br>
 * To store the report it still uses an other Cache object.
 */
public final class ClusterCache extends Cache implements Runnable {

	/** timeout for remote request in milliseconds */
	private static long waitTimeout = 300000L; //5 min in ms
	
	/** Byte array for the connect message.*/
	static byte[] connectMessage = new byte[] {97, 4, 0, 0,0,0,0,0,0};
	/** Byte array for the reset message. It clears all caches an reconnects if needed*/
	final static byte[] resetMessage = new byte[]{120, 4, 0, 0,0,0,0,0,0};
	final static byte[] reportCountMessage = new byte[]{122, 4, 0, 0,0,0,0,0,0};
	
	private static byte[] buffer = new byte[8192];
	private static int[] bufferState = new int[2];

	/**
	 * The {@link ServerSocket} how is connected with an unknown client. After a
	 * connection is established, the socket is really added to the connections
	 * array.
	 */
	private static ServerSocket serverSocket;
		
	private byte[] readMessage = new byte[]{114, 4, 0, 0,0,0,0,0,0};

	/**
	 * This container hold the keys for all objects these should be in cache
	 * after the replication interval and contains the connection object to the
	 * server where the report can be found.
	 */
	private static Hashtable currentEntries = new Hashtable();

	/**
	 * This container hold the keys of the previous replication interval and
	 * contains the connection object to the server where the report can be found.
	 */
	private static Hashtable previousEntries = new Hashtable();

	/**
	 * The service to detect new servers who belongs to the cluster.
	 */
	private static ClusterUdpService heartbeat = null;
	/**
	 * This array should hold all connections who should be forwarded by the
	 * ClusterCahce class.
	 */
	private static Vector connections = new Vector();
	private Thread thread;
	
	private static long startTime;
	
	private int getKeyCalls = 0;
	private int createdKeys = 0;
	private int pageRequests = 0;
	/**
	 * Counter of pending waits, reported in the statistics.
	 */
	protected int pendingCount = 0;   
	
	volatile boolean running = true;
	
	
	/**
	 * Creates an instances of ClusterCache
	 * 
	 * @throws IOException
	 *             if an error during creating the Cache occurs
	 */
	public ClusterCache() throws IOException {
		buffer[0]=(byte)'k';
		buffer[1]=5;
		buffer[2] = 0;
		buffer[3] = 0;
		buffer[4] = 0;
		
		findFreePort();
		thread = new Thread( this, "ClusterCache" );
		// low priority
		thread.setPriority( Thread.MIN_PRIORITY );
		thread.start();
		reinitialize();
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * This method reset the heart beat and tells the server, that they should
	 * forget all data for the current session if avaiable.
	 * 
	 * @throws IOException
	 *             if an error during creating the heart beat occurs
	 */
	private void reinitialize() throws IOException {
		if( heartbeat != null){
			try {
				heartbeat.shutdown();
			}catch( Throwable t ) {}
		}
		currentEntries.clear();
		previousEntries.clear();
		expireWaits( System.currentTimeMillis()+ waitTimeout + 1000 );
		// clean all vm resources of all connections
		ClusterConnection connection;
		int last = connections.size()-1;
		for( int i=last; i > -1; i-- ) {
			try {
				connection = (ClusterConnection)connections.elementAt( i );
				connection.request( resetMessage, 11, 9, -1, -1 );
			} catch(Throwable t ) {}
		}

		if(last > -1) {
			try {
				Thread.sleep( 500 );
			} catch( Throwable e1 ) {// ignore
			}
		}
		heartbeat = new ClusterUdpService( this );
	}

	/**
	 * Handles an multicast message.
	 * 
	 * @param packet
	 *            of content
	 */
	protected final synchronized void handlePacket( DatagramPacket packet ) {
		String adress = packet.getAddress().getHostAddress();
		ClusterConnection connection = findConnection( adress );
		if(connection == null) {
			try {
				connection = new ClusterConnection( packet, this );
				addConnection( connection );
			}catch( Throwable t ) {
				ReportViewerSupport.logError( t );
			}
		} else {
			connection.refresh();
		}
	}

	/**
	 * Add a {@link ClusterConnection} to the container.
	 * 
	 * @param connection to add
	 * @throws Exception
	 */
	private static void addConnection( ClusterConnection connection ) throws Exception {
		connections.addElement( connection );
		if( ReportViewerSupport.isDetailEnabled() )
			ReportViewerSupport.logDebug( "[ClusterCache]addConnectionPair IP adress:" + connection.address );

		connection.request( connectMessage, 4, 9,-1,-1);
	}

	/**
	 * Stops the threads from an ClusterCache
	 */
	protected static void stopThreads() {
		for( int i = 0; i < connections.size(); i++ ) {
			((ClusterConnection)connections.elementAt( i )).close();
		}
	}

	/**
	 * Answer an ClusterConnection with the searched adress.
	 * 
	 * @param s
	 *            the address where the connection are running with.
	 * @return the ClusterConnection os null if no ClusterConnection for the
	 *         address was found.
	 */
	private static ClusterConnection findConnection( String s ) {
		for( int i = 0; i < connections.size(); i++ ) {
			ClusterConnection cc = ((ClusterConnection)connections.elementAt( i ));
			if( s.equals( cc.address ) ) {
				return cc;
			}
		}
		return null;
	}

	/**
	 * This method make the previous container empty and swap with the other
	 * container.
	 */
	protected static void swapCaches() {
		previousEntries.clear();
		Hashtable temp = currentEntries;
		currentEntries = previousEntries;
		previousEntries = temp;
	}

	/**
	 * Deletes a key from the runtime objects.
	 * 
	 * @param key
	 *            of the data which would be deleted from cache
	 */
	private static void removeKey( ReportCacheKey key ) {
		currentEntries.remove( key );
		previousEntries.remove( key );
	}
	
	/**
	 * Deletes all ReprotCacheEntries for the given report from the runtime objects.
	 * 
	 * @param report the report for which all the data which would be deleted from cache
	 */
	private static void removeEntriesForReport( String report ) {
		Object key;
		for (Enumeration e = currentEntries.keys() ; e.hasMoreElements() ;) {
			key = e.nextElement();
			if (((ReportCacheKey) key).report.equals(report)) {
				currentEntries.remove(key);
			}
		}
		for (Enumeration f = previousEntries.keys() ; f.hasMoreElements() ;) {
			key = f.nextElement();
			if (((ReportCacheKey) key).report.equals(report)) {
				previousEntries.remove(key);
			}
		}
		
	}

	/**
	 * Finds the connection to the server that owns the report.
	 * 
	 * @return A connection how has the report localised or null if the local
	 *         store object are the owner.
	 * @throws ReportException
	 */
	private ClusterConnection findLocalOwner( ReportCacheKey key ) throws ReportException {
		Object o = currentEntries.get( key );
		if( o == null ){
			o = previousEntries.get( key );
			if(o != null){
				currentEntries.put( key, o );
				previousEntries.remove( key );
			}
		}
		if( o != null) {
			ClusterConnection conn = (ClusterConnection)o;
			if( !conn.disconnected ) {
				return conn;
			}
			currentEntries.remove( key );
			return null;
		}
		return findConnectionFor( key ); //finding a new server
	}

	/**
	 * Creates the key and looks for the server that owns the report. If no
	 * server owns it, the report may be registered on a less loaded server,
	 * otherwise a key is created on the local store.
	 * 
	 * @see com.inet.report.cache.Cache#getKey(java.util.Properties,
	 *      com.inet.report.PropertiesChecker)
	 */
	public final ReportCacheKey getKey( Properties pf, PropertiesChecker pp, Object sharedKeyData ) throws ReportException {
		if( ReportViewerSupport.isDetailEnabled() )
			ReportViewerSupport.logDebug( "[ClusterCacheCache] enter getKey" );
		createdKeys ++;
		ClusterConnection conn = null;
		if(primaryCache == null) {
			throw new ReportException( "Cache not available", 666 );
		}
		ReportCacheKey key = primaryCache.createKey(pf,pp,sharedKeyData);

		if( !primaryCache.exists( key ) ) {
			if( ReportViewerSupport.isDetailEnabled() ) {
				ReportViewerSupport.logDebug( "[ClusterCacheCache] getKey !exists" );
			}
			conn = findLocalOwner(key);
			if( conn == null ) {
			
				synchronized( this ) {
					//double check to prevent an report on two servers
					conn = findConnectionFor( key );
					if( ReportViewerSupport.isDetailEnabled() )
						ReportViewerSupport.logDebug( "[ClusterCacheCache] owner:" + conn );
					if( conn == null ) {
						int bestLoad = -1;
						if( ReportViewerSupport.isTrialMode() ) {
							bestLoad = primaryCache.countUnfinished( true );
							if( ReportViewerSupport.isDetailEnabled() )
								ReportViewerSupport.logDebug( "[ClusterCacheCache] load:" + bestLoad );
							synchronized( connections ) {
								for( int i = 0; i < connections.size(); i++ ) {
									ClusterConnection next = (ClusterConnection)connections.elementAt( i );
									int nextLoad = next.getLoad();
									if( bestLoad > nextLoad ) {
										conn = next;
										bestLoad = next.getLoad();
									}
								}
							}
						}
						if( conn != null ) {
							//Try to add the key on the remote server.
							conn.request( pf, 2, -1, -1, -1 );
						}
					}
				}
				if( conn == null ) {
					//No remote instance found, createing an local one.
					key = createLocalKey( pf );
				}
			}
			if( conn != null) {//just created or an owner
				currentEntries.put( key, conn );
			}
		}
		return key;
	}

	/**
	 * Add the report key to the local instance of the report store wrapper.
	 * 
	 * @param pf the properties of the current element
	 * @return the key registered on the local store
	 * @throws ReportException if an unexspected error occur
	 */
	protected final ReportCacheKey createLocalKey( Properties pf ) throws ReportException {
		getKeyCalls++;
		return primaryCache.getKey( pf, null, null );
	}

	/**
	 * Add the engine to the local instance of the report store wrapper.
	 * 
	 * @param engine the engine to save
	 * @param key the key to save the engine
	 * @throws ReportException if an unexspected error occur
	 */
	public final void addEngine( Engine engine, ReportCacheKey key ) throws ReportException {
		primaryCache.addEngine( engine, key );
	}
	
	/**
	 * Reads a page from the local store.
	 * 
	 * @param key the key for wich the data must be restored
	 * @param page the page to restore
	 * @throws ReportException if an unexspected error occur
	 */
	final byte[] fetchPage( ReportCacheKey key, int page) throws ReportException {
		return primaryCache.fetchPage( key, page );
	}
	
	public final boolean exists( ReportCacheKey key ) {
		if( !primaryCache.exists( key ) ) {
			try {
				ClusterConnection conn = findLocalOwner( key );
				if( conn != null ) {
					return true;
				}
			} catch( ReportException ignore ) {
				return false;
			}

			try {
				ClusterConnection conn = findConnectionFor( key );
				if( conn != null )
					currentEntries.put( key, conn );
				else
					return false;
			} catch( ReportException e ) {
				ReportViewerSupport.logError( e );
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the report is found in the local store.
	 * 
	 * @param key the key for wich the data must be restored
	 * @return true if found in the local store.
	 */
	protected static boolean existsInStore( ReportCacheKey key ) {
		return primaryCache.exists( key );
	}

	private static synchronized ClusterConnection findConnectionFor( ReportCacheKey key ) throws ReportException {
		ClusterConnection ret = null;
		Object o;
		int size = key.getReport().length() + key.getParameter().length() + key.getFormat().length();
		size *= 2; //two bytes per char
		size += 18+8; //header and length fields
		if(size < buffer.length){
			bufferState[0] = -1;
			writeKeyToBuffer( key, buffer, bufferState );
			o = buffer;
		}else{
			o = key;
		}

		for( int i = 0; i < connections.size(); i++ ) {
			ClusterConnection conn = (ClusterConnection)connections.elementAt( i );
			try {
				//asking all servers till one found it.
				Boolean ok = (Boolean)conn.request( o, 1, bufferState[1], -1, -1 );
				if( ok.booleanValue() ) {
					return conn; // found one
				}
			} catch( Throwable e ) {
				// server has error :(
			}
		}
		return ret;
	}

	public final byte[] getPageAndWait( ReportCacheKey key, int pageNumber ) throws ReportException {
		ClusterConnection conn = findLocalOwner( key );
		if( conn == null ) {
			pageRequests ++;

			return primaryCache.getPageAndWait(key, pageNumber);
		}
		WaitObject wo = findWaitObject( -1 );
		//If the report is on an other sever, tries to load a pager from this server.
		byte[] ret = (byte[])conn.request(key, 3,pageNumber, -1, wo.waitId );
		if( ret != null ){
			wo.pending = false;
			return ret;
		} else {
			wo.owner = conn;
			return (byte[])wo.waitForBytes();
		}
	}

	protected final byte[] requestPage( ReportCacheKey key,int pageNumber, ClusterConnection conn,int waitId ) throws ReportException {
		pageRequests ++;

		byte[] ret = primaryCache.fetchPage(key, pageNumber);
		if( ret == null ) {
			Cache.isPageAvailable(new CacheRequest( key, pageNumber, conn, 1,waitId, -1,-1 ) );
		}
		return ret;
	}

	public final byte[] getGroupTreeAndWait(ReportCacheKey key, int groupLevel, int waitId) throws ReportException {
		ClusterConnection conn = findLocalOwner( key );
		if( conn == null ) {
			return primaryCache.getGroupTreeAndWait( key, groupLevel, waitId );
		}
		WaitObject wo = findWaitObject( -1 );
		//If the report is on an other sever, tries to load the group tree.
		byte[] ret = (byte[])conn.request(key, 6, groupLevel, waitId, wo.waitId);		
		if( ret != null ) {
			wo.pending = false;
			return ret;
		} else {
			wo.owner = conn;
			return (byte[])wo.waitForBytes();
		}	
	}

	protected static byte[] requestGroupTree( ReportCacheKey key,int groupLevel,int requestId, ClusterConnection conn,int wid ) throws ReportException {
		
		byte[] ret = null;
		if( primaryCache.isFinished(key) ) {
			ret = primaryCache.getGroupTreeAndWait( key, groupLevel, requestId );
		} else {
			Cache.isPageAvailable(new CacheRequest( key, 0, conn, 2,wid,groupLevel,requestId ) );
		}
		return ret;
	}

	public final int getPageCountAndWait( ReportCacheKey key ) throws ReportException {
		ClusterConnection conn = findLocalOwner( key );
		if( conn == null ) {
			return primaryCache.getPageCountAndWait( key );
		}

		WaitObject wo = findWaitObject( -1 );
		//If the report is on an other sever, tries to load the page count.
		Integer ret = (Integer)conn.request( key, 7, 1, -1, wo.waitId );
		if( ret != null ){
			wo.pending = false;
			return ret.intValue();
		}else{
			wo.owner = conn;
			return wo.waitForInt();
		}
	}

	protected static int requestPageCount( ReportCacheKey key, ClusterConnection conn,int wid ) throws ReportException {
		int ret = -666;
		if( primaryCache.isFinished(key) ) {
			ret = primaryCache.getPageCountAndWait( key );
		} else {
			Cache.isPageAvailable(new CacheRequest( key, 0, conn, 4,wid, -1,-1 ) );
		}
		return ret;
	}

	public final int getTotalPageSizeAndWait( ReportCacheKey key ) throws ReportException {
		ClusterConnection conn = findLocalOwner( key );
		if( conn == null ) {
			return primaryCache.getTotalPageSizeAndWait( key );
		}

		WaitObject wo  = findWaitObject( -1 );
		//If the report is on an other sever, tries to load the total page size.
		Integer ret = (Integer)conn.request( key, 7, 2, -1, wo.waitId );
		if( ret != null ){
			wo.pending = false;
			return ret.intValue();
		}else{
			wo.owner = conn;
			return wo.waitForInt();
		}
	}

	protected static int requestTotalPageSize( ReportCacheKey key, ClusterConnection conn,int wid ) throws ReportException {
		int ret = -666;
		if( primaryCache.isFinished(key) ) {
			ret = primaryCache.getTotalPageSizeAndWait( key );
		} else {
			Cache.isPageAvailable(new CacheRequest( key, 0, conn, 3,wid, -1,-1 ) );
		}
		return ret;
	}

	public final void lock( ReportCacheKey key ) throws ReportException {
		ClusterConnection conn = findLocalOwner( key );
		if( conn == null ) {
			primaryCache.lock(key);
			return;
		}

		conn.request( key, 7, 3, -1, -666 );
	}

	protected static void lockRemote( ReportCacheKey key ) throws ReportException {
		primaryCache.lock( key );
	}

	public final void unlock( ReportCacheKey key ) throws ReportException {
		ClusterConnection conn = findLocalOwner( key );
		if( conn == null ) {
			primaryCache.unlock(key);
			return;
		}
		
		conn.request( key, 7, 4, -1, -666 );
	}

	protected static void unlockRemote( ReportCacheKey key ) throws ReportException {
		primaryCache.unlock( key );
	}

	/**
	 * Writes the key into the message buffer. The state array holds the
	 * current write step and the current position in the buffer.
	 */
	protected static void writeKeyToBuffer( ReportCacheKey key, byte[] buffer,int[] bufferState){
		bufferState[1]=0;
		if(key.isRequestScheduleInProcessReport()) {
			buffer[5]=116;
		} else {
			buffer[5]=102;
		}
		if( bufferState[0] == -1) {
			bufferState[1] = writeString( buffer, key.getReport(), 6);
			bufferState[0] = 0; 
		}
		if(bufferState[0] > -1) {
			String s = key.getParameter();
			int curPos=bufferState[0];
			if( curPos == 0) {
				writeInt(s.length(), buffer, bufferState[1]);
				bufferState[1]+=4;
			}
			int max=0;
			for(int i=curPos;i<s.length();i++) {
				if(8192 - bufferState[1] <= (max=2+0)) {
					bufferState[0] = i;
					return;
				}
				buffer[bufferState[1]++]=(byte)s.charAt(i);
				buffer[bufferState[1]++]=(byte)(s.charAt(i)>>8);
			}
			bufferState[0] = -2;
		}
		String s = key.getFormat();
		int max = 0;
		max+=s.length()*2+4;
		if(bufferState[0] == -2 && 8192 - (bufferState[1]+max) > 0) {
			bufferState[1] = writeString( buffer, s, bufferState[1]);
			bufferState[0] = -3;
		}
		if(bufferState[0] == -3 && 8192 - (bufferState[1]) > (max = 8 )) {
			writeLong( key.getVGen(), buffer, bufferState[1]);
			bufferState[1]+=max;
			bufferState[0] = -6;
		}
	}
	
	/**
	 * Removes the connection, its cache entries and wakes up all waits for it.
	 * 
	 * @param cc the connection to remove
	 */
	protected final void removeConnection( ClusterConnection cc ) {
		try {
			if( !connections.remove( cc ) ) {
				if( ReportViewerSupport.isDetailEnabled() )
					ReportViewerSupport.logDebug( "[ClusterCache]could not remove Cluster Connection IP adress:" + cc.address );
			}

			if( ReportViewerSupport.isDetailEnabled() )
				ReportViewerSupport.logDebug( "[ClusterCache]remove Cluster Connection IP adress:" + cc.address );

			removeFromCaches(cc);
			notifyWaiters(cc);
		} catch( Throwable e) {
			ReportViewerSupport.logError( e );
		}
	}

	private static void removeFromCaches( ClusterConnection oldConnection ) {
		removeEntriesOf(currentEntries, oldConnection);
		removeEntriesOf(previousEntries, oldConnection);
	}

	private static void removeEntriesOf( Hashtable cont, ClusterConnection oldConnection ) {
		Enumeration keys = cont.keys();
		while(keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object conn = cont.get( key );
			if(oldConnection == conn ) {
				cont.remove( key );
			}
		}
	}

	public final void run() {
		try {
			while(running) {
				Socket s = serverSocket.accept();
				try {
					String adress = s.getInetAddress().getHostAddress();
					ClusterConnection connection = findConnection( adress );
					if(connection == null) {
						connection = new ClusterConnection( s, this );
						addConnection( connection );
					} else{
						connection.setSocket( s );
					}
				}catch(Throwable t) {
					ReportViewerSupport.logError( t );
				}
			}
		} catch( Exception e ) {
			//The exception is ignored due to the serverSocket.close();
			//If he is not closed by the method it is a real Exception, so we log it.
			if(running)
				ReportViewerSupport.logError( e );
		}
	}
	
	
	private static void findFreePort(){
		int port = ReportViewerSupport.getMaxSessions()+1;
		while( port <65000 ) {
			try {
				serverSocket = new ServerSocket( port );
				break;
			} catch( IOException e ) {
				port++;
			}
		}
		writeInt(port, connectMessage, 5);
	}

	protected final byte[] getStatistics(){
		byte[] ret = new byte[8+8*4];
		writeLong(startTime, ret, 0);
		writeInt(connections.size(), ret, 8);
		writeInt(ClusterConnection.totalConnections-connections.size(), ret, 12);
		int unfinished = primaryCache.countUnfinished(false);
		writeInt(unfinished, ret, 16);
		writeInt(peakUnfinishedCount, ret, 20);
		writeInt(createdKeys, ret, 24);
		writeInt(getKeyCalls, ret, 28);
		writeInt(pageRequests, ret, 32);
		writeInt(pendingCount, ret, 36);
		return ret;
	}
	
	// helper to read of message

	protected synchronized static int readLength(byte[] message) {
		return readInt(message, 5);
	}
	// helper to read of message

	protected static int readInt(byte[] message, int pos) {
		return (0xFF & message[pos++]) + ((0xFF & message[pos++]) << 8) + ((0xFF & message[pos++]) << 16)
				+ (message[pos] << 24);
	}

	protected static void writeInt(int i, byte[] message, int pos) {
		message[pos++] = (byte)i;
		message[pos++] = (byte)(i >> 8);
		message[pos++] = (byte)(i >> 16);
		message[pos] = (byte)(i >> 24);
	}

	protected static long readLong(byte[] message, int pos) {
		return (0xFFL & message[pos++]) + ((0xFFL & message[pos++]) << 8) + ((0xFFL & message[pos++]) << 16) + ((0xFFL & message[pos++]) << 24) + ((0xFFL & message[pos++]) << 32) + ((0xFFL & message[pos++]) << 40) + ((0xFFL & message[pos++]) << 48) + ((long)message[pos] << 56);
	}
	private static void writeLong(long l, byte[] message, int pos) {
		message[pos++] = (byte)l;
		message[pos++] = (byte)(l >> 8);
		message[pos++] = (byte)(l >> 16);
		message[pos++] = (byte)(l >> 24);
		message[pos++] = (byte)(l >> 32);
		message[pos++] = (byte)(l >> 40);
		message[pos++] = (byte)(l >> 48);
		message[pos] = (byte)(l >> 56);
	}
	
	private static int writeString(byte[] message, String s, int pos) {
		if(s == null) {
			writeInt(0,message,pos);
			pos += 4;
			return pos;
		}

		writeInt(s.length(), message, pos);
		pos += 4;
		for(int i = 0; i < s.length(); i++) {
			message[pos++] = (byte)s.charAt(i);
			message[pos++] = (byte)(s.charAt(i) >> 8);
		}
	
		return pos;
	}

	private static void notifyWaiters( ClusterConnection conn ){
		WaitObject wait = waitList;
		while(wait != null) {
			if(wait.owner == conn) {
				wait.timeout();
			}
			wait = wait.next;
		}
	}
	/**
	 * Wake up the waiting processes and "time out" them. 
	 * @param time
	 */
	protected static void expireWaits( long time ) {
		WaitObject wait = waitList;
		while(wait != null) {
			if(wait.pending && wait.timestamp + waitTimeout < time) {
				wait.timeout();
			}
			wait = wait.next;
		}
	}
	
	protected final void onResponse( int answerWId, int requestType, byte[] message, int result ) {
		WaitObject wait = findWaitObject( answerWId );
		if( wait == null ) {
			if( ReportViewerSupport.isDetailEnabled() )
				ReportViewerSupport.logDebug( "[ClusterCache]Prozess not found. wait ID" + answerWId );
			return;
		}
		if( requestType == 1 ) {
			wait.setResult( result );
		} else if( requestType == 2 ) {
			wait.setBytes( message );
		} else {
			wait.setError( message );
		}
	}
	/**
	 * This class help the {@link ClusterCache} to connedet the rsequesits and answers.
	 */
	final class WaitObject{
		ClusterConnection owner;
		WaitObject next = null;
		long timestamp;
		int waitId;
		int intResult;
		byte[] bytesResult;

		/** This attribute is a flag! If <code>true</code> then a message is
		 send and the response ist not received yet. 
		 If <code>false</code> then this {@link WaitObject} is ready to reuse.*/
		boolean pending = true;
		boolean done = false;
		ReportException error = null;

		/**Creates an instanz of this WaitObject and set the timeout to the current time.*/
		WaitObject(){
			this.timestamp = System.currentTimeMillis();
			this.waitId = ++waitIdCounter;
		}
		
		final boolean tryClaim(){
			if(!pending){
				//as pending is still false there is only one thread how can get access.
				pending = true;
				done = false;
				timestamp = System.currentTimeMillis();
				return true;
			}
			return false;
		}

		/**
		 * Waits for an result.
		 * @return the result is it is an int
		 * @throws ReportException if there was an error or an timeout occured.
		 */
		final int waitForInt() throws ReportException{
			try{
				synchronized( this ) {
					while( !done ) {
						wait();
					}
					done = false;
				}
			}catch(Exception ex){
				ReportViewerSupport.logError( ex );
			}
			pending = false;
			if(error != null){
				ReportException e = error;
				error = null;
				throw e;
			}
			return intResult;
		}
		
		final byte[] waitForBytes() throws ReportException{
			try{
				synchronized(this){
					while( !done ) {
						this.wait();
					}
					done = false;
				}
			}catch(Exception ex){
				ReportViewerSupport.logError( ex );
			}

			pending = false;
			if(error != null){
				ReportException e = error;
				error = null;
				throw e;
			}
			return bytesResult;
		}
		
		final void setResult(int result){
			this.intResult = result;
			try{
				synchronized( this ) {
					done = true;
					notify();
				}
			}catch(Throwable t){
				ReportViewerSupport.logError( t );				
			}
		}
	
		final void setBytes(byte[] bytes){
			this.bytesResult = bytes;
			try{
				synchronized( this ) {
					done = true;
					notify();
				}
			}catch(Throwable t){
				ReportViewerSupport.logError( t );				
			}
		}
		
		final void timeout(){
			error = new TimeoutException();
			pending = false;
			try {
				synchronized( this ) {
					done = true;
					notify();
				}
			}catch( Throwable t ) {
				ReportViewerSupport.logError( t);
			}
		}

		final void setError( byte[] error ) {
			try {
				this.error = (ReportException)createErrorStream( error ).readObject();
			}catch( Throwable t ) {
				ReportViewerSupport.logError( t);
				String mes = t.getMessage();
				if(mes == null) {
					mes = t.toString();
				}
				this.error = new ReportException(mes, 0);
			}
			try {
				synchronized( this ) {
					done = true;
					notify();
				}
			}catch( Throwable t ) {
				ReportViewerSupport.logError( t);
			}
			return;
		}
	}
	static int waitIdCounter = 0;

	/**
	 * Creates a stream for an error message that resolves only exception, core and own classes.
	 */
	static ObjectInputStream createErrorStream( byte[] bytes ) throws IOException {
		return new ObjectInputStream( new ByteArrayInputStream( bytes ) ) {
			@Override
			protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
				Class<?> c = super.resolveClass( desc );
				Class<?> t = c;
				while( t.isArray() ) {
					t = t.getComponentType();
				}
				String name = t.getName();
				if( t.isPrimitive() || Throwable.class.isAssignableFrom( t ) || name.startsWith( "java.lang." ) || name.startsWith( "java.util." ) || name.startsWith( "com.inet." ) ) {
					return c;
				}
				throw new InvalidClassException( name, "class not allowed" );
			}
		};
	}
	private static WaitObject waitList = null;
	
	private synchronized WaitObject findWaitObject(int id){
		WaitObject wait = waitList;
		if(id == -1){
			if(wait == null){
				wait = new WaitObject();
				waitList = wait;
			}else{
				while(wait != null){
					if(wait.next == null){
						if(wait.tryClaim()){
							return wait;
						}
						WaitObject newWO = new WaitObject();
						wait.next = newWO;
						return newWO;
					}
					if(wait.tryClaim()){
						return wait;
					}
					wait = wait.next;
				}
			}
			return wait;
		}
		while(wait != null){
			if(wait.waitId == id){
				return wait;
			}
			wait = wait.next;
		}
		return wait;
	}

	/**
	 * Passes the entry to the local store.
	 * 
	 * @param entry
	 *            the entry for the local store
	 */
	final void writeEntry(CacheEntry entry) {
		primaryCache.writeEntry(entry);
	}

	public final void delete( String report ) throws ReportException {
		removeReport(report);
		byte[] array = new byte[9+report.length()*2];
		array[0] = 115;
		writeInt(0, array, 1); 
		writeString(array,report,5);
		for( int i = 0; i < connections.size(); i++ ) {
			ClusterConnection conn = (ClusterConnection)connections.elementAt( i );
			conn.request(array, 12, array.length, -666, -666 );
		}		
	}
	
	/**
	 * Deletes all report data from the local store.
	 * 
	 * @param report
	 *            the identifier to delet the report
	 * @throws ReportException
	 *             if the report is not exists or an other error occured
	 */
	protected final void removeReport( String report )	throws ReportException {
		removeEntriesForReport(report);
		primaryCache.delete(report);
	}
	
	/**
	 * Deletes the report data from the local store and from all connected servers.
	 * 
	 * @param key
	 *            the identifier to delet the report
	 * @throws ReportException
	 *             if the report is not exists or an other error occured
	 */
	public final void delete( ReportCacheKey key ) throws ReportException {
		deleteLocal( key );
		for( int i = 0; i < connections.size(); i++ ) {
			ClusterConnection conn = (ClusterConnection)connections.elementAt( i );
			conn.request( key, 7, 6, -1, -666 );
		}
	}

	/**
	 * Deletes the report data from the local store.
	 * 
	 * @param key
	 *            the key for wich the data must be restored
	 * @throws ReportException
	 *             if an unexspected error occur
	 */
	protected final void deleteLocal( ReportCacheKey key ) throws ReportException {
		removeKey( key );
		primaryCache.delete( key );
	}
	
	public final void setSchedule( ReportCacheKey key, boolean isScheduled ) throws ReportException {
		ClusterConnection conn = findLocalOwner( key );
		if( conn == null ) {
			primaryCache.setSchedule( key, isScheduled );
			return;
		}

		conn.request( key, 7, 7, -1, isScheduled ? 1 : 0 );
	}

	/**
	 * Sets the status for a schedule report.
	 * 
	 * @param key
	 *            the cache key for the report
	 * @param isScheduled
	 *            the status for the report
	 * @throws ReportException
	 *             if the report is not exists or an other error occured
	 */
	protected static void setScheduleLocal( ReportCacheKey key, boolean isScheduled ) throws ReportException {
		primaryCache.setSchedule( key, isScheduled );
	}

	public final boolean isFinished( ReportCacheKey key ) throws ReportException {
		ClusterConnection conn = findLocalOwner( key );
		if( conn != null ) {
			return ((Boolean)conn.request( key, 7, 5, -1, -666 )).booleanValue();
		}
		return primaryCache.isFinished(key);
	}

	/**Checks whether the report is finished in the local cache.
	 * @param key The report for which the status should checked
	 * @return true if the report is finished
	 * @throws ReportException if an unexspected error occur
	 */
	protected static boolean isFinishedInStore( ReportCacheKey key )
			throws ReportException {
		return primaryCache.isFinished( key );
	}

	public final boolean isFinishWrittenToStore( ReportCacheKey key ) throws ReportException {
		ClusterConnection conn = findLocalOwner( key );
		if( conn != null ) {
			return ((Boolean)conn.request( key, 7, 8, -1, -666 )).booleanValue();
		}
		return primaryCache.isFinishWrittenToStore( key );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.inet.report.cache.Cache#isFinishWrittenToStore(com.inet.report.cache.ReportCacheKey)
	 */
	protected static boolean isFinishWrittenInStore( ReportCacheKey key ) throws ReportException {
		return primaryCache.isFinishWrittenToStore( key );
	}

	public final boolean isScheduleReport( ReportCacheKey key ) throws ReportException {
		ClusterConnection conn = findLocalOwner( key );
		if( conn != null ) {
			return ((Boolean)conn.request( key, 7, 9, -1, -666 )).booleanValue();
		}
		return primaryCache.isScheduleReport( key );
	}

	/**
	 * Checks the schedule flag for the report in the local store.
	 * 
	 * @param key
	 *            the cache key for the report
	 * @return true if the report is a schedule report and false, if the report
	 *         run in interactive mode
	 * @throws ReportException
	 *             if the report is not found or an other error occured
	 */
	protected static boolean isScheduleInStore( ReportCacheKey key ) throws ReportException {
		return primaryCache.isScheduleReport( key );
	}

	public final boolean isFailedReport( ReportCacheKey key ) throws ReportException {
		ClusterConnection conn = findLocalOwner( key );
		if( conn != null ) {
			return ((Boolean)conn.request( key, 7, 10, -1, -666 )).booleanValue();
		}
		return primaryCache.isFailedReport( key );
	}
	
	/**
	 * Checks the failed flag for the report in the local store.
	 * 
	 * @param key
	 *            the cache key for the report
	 * @return true if the report has failed
	 * @throws ReportException
	 *             if the report is not found or an other error occured
	 */
	protected static boolean isFailedInStore( ReportCacheKey key ) throws ReportException {
		return primaryCache.isFailedReport( key );
	}

	/**
	 * Stopping the cluster. This means this method send an reset message to all
	 * connections and after a short time, all connections should be gone.
	 */
	final void stopCluster(){
		if( heartbeat != null) {
			try {
				heartbeat.shutdown();
			}catch( Throwable t ) {}
		}
		if( serverSocket != null ) {
			running = false;
			try { 
				serverSocket.close();	
			}catch( Throwable e ) {}
		}
		ClusterConnection connection;
		for( int i=connections.size(); i > -1; i-- ) {
			try {
				connection = (ClusterConnection)connections.elementAt( i );
				connection.request( resetMessage, 11, 9, 0, -1 );
			} catch( Throwable e1 ) {}
		}
	}

	ReportCacheKey[] reportKeys;

	protected final int loadReports() throws ReportException {
		reportKeys = primaryCache.getReports();
		return reportKeys.length;
	}

	protected final ReportCacheKey takeReport(int pos) {
		ReportCacheKey rck = reportKeys[pos];
		if (pos == reportKeys.length-1) {
			reportKeys = null;
		}
		return rck;
	}

	public final ReportCacheKey[] getReports() throws ReportException {
		Vector store = new Vector();
		ReportCacheKey[] foundedKeys = primaryCache.getReports();
		for( int i = 0; i < foundedKeys.length; i++ ) {
			store.add( foundedKeys[i] );
		}
		// find all reports who are running on other servers; 
		for( int i = 0; i < connections.size(); i++ ) {
			ClusterConnection conn = (ClusterConnection)connections.elementAt( i );

			try {
				int serverKeyCount = ((Integer)conn.request( reportCountMessage, 13, 9, -1, -1 )).intValue();
				// now iterating over the cache
				for( int j = 0; j < serverKeyCount; j++ ) {
					writeInt( j, readMessage, 5 );
					Object base = conn.request( readMessage, 14, 9, j, -1 );
					if( !store.contains( base ) ) {
						store.addElement( base );
					}
				}
			} catch( Throwable t ) {
				ReportViewerSupport.logError( t );
			}
		}

		ReportCacheKey[] keys = new ReportCacheKey[store.size()];
		for( int i = 0; i < keys.length; i++ ) {
			keys[i] = (ReportCacheKey)store.elementAt( i );
		}
		return keys;
	}

	/* (non-Javadoc)
	 * @see com.inet.report.cache.Cache#isAvailable()
	 */
	final boolean isAvailable() {
		return true;
	}
}
