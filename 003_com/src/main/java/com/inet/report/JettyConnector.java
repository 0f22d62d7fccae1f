package com.inet.report;

import java.io.IOException;
import java.net.Socket;

import org.mortbay.io.bio.SocketEndPoint;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.thread.QueuedThreadPool;
import org.mortbay.thread.ThreadPool;

/**
 * Connector that creates and dispatches connections for sockets accepted elsewhere.
 */
public class JettyConnector extends SocketConnector  
{
	/**
	 * Creates a connection for the given socket.
	 *
	 * @param socket the client socket
	 * @return the connection, or null if it could not be created
	 */
    public SocketEndPoint createConnection(Socket socket)  {
	SocketEndPoint connection = null;
	try {
	    setMaxIdleTime(30000);
	    configure(socket);
	    connection = new Connection(socket);
		int max = Integer.parseInt(EngineUtils.configuration.get("MaxHttpRequests", "250"));
		ThreadPool pool = getThreadPool();
		if (pool instanceof QueuedThreadPool) {
			((QueuedThreadPool) pool).setMaxThreads(max);
		}
	    
	} catch (IOException e) {
	    BaseUtils.printStackTrace(e);
	}
	return connection;
    }
    
    /**
     * Dispatches the given connection.
     *
     * @param endPoint the connection created by {@link #createConnection(Socket)}
     */
    public void dispatchConnection(SocketEndPoint endPoint) {
	Connection connection = (Connection)endPoint;
	try {
	    connection.dispatch();
	} catch (IOException e) {
	    BaseUtils.printStackTrace(e);
	} catch (InterruptedException e) {
	    BaseUtils.printStackTrace(e);
	}
    }
}
