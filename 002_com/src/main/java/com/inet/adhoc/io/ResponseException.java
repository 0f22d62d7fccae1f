package com.inet.adhoc.io;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.error.HasErrorCode;
import com.inet.viewer.ViewerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception thrown by response with additional informations from stack trace found in {@link #getStackTraceString()}
 */
public class ResponseException extends Exception
{
    /**
     * Response is only MSG, no exception has to be thrown. {@link #getType()}
     */
    public static final int TYPE_MESSAGE = 0;

    /**
     * A real error occurred.
     */
    public static final int TYPE_ERROR = 1;

    /**
     * The classes that the serialized ViewerException of a response may contain.
     */
    private static final String VIEWER_EXCEPTION_CLASSES = "com.inet.viewer.*;java.lang.*;java.util.*;java.math.*;java.sql.*;sun.util.calendar.ZoneInfo;!*";

    private final IResponse response;

    private int type = -1;
    
	/**
	 * Create a new instance of ResponseExeption.
	 * 
	 * @param response a valid response
	 */
	private ResponseException(IResponse response){
		this.response = response;
	}

    /**
     * Create a new instance of a ResponseException from Response.
     * 
     * @param response The Response.
     * @return a response exception.
     */
    public static ResponseException create( IResponse response )
    {
        if( response.getProperties().get( "ERR_CODE" ) instanceof XMLSerializableInteger )
        {
            return new ResponseExceptionWithCode( response );
        }
        return new ResponseException( response );
    }

    /**
     * Get the response this exception was created from.
     * 
     * @return {@link IResponse}
     */
    public IResponse getResponse()
    {
        return response;
    }

    /**
     * 
     * @return one of this listed constants {@link #TYPE_MESSAGE} or {@link #TYPE_ERROR}
     */
    public int getType()
    {
        if( type == -1 )
        {
            // only TYPE_ERROR and TYPE_MESSAGE supported
        	XMLSerializableString xmlSerializableTyp = (XMLSerializableString)response.getProperties() //
        	    .get( "KEY_RESPONSE" );
            if( xmlSerializableTyp != null
                && !"VALUE_RESPONSE_MESSAGE".equals( xmlSerializableTyp.getValue() ) )
            {
                type = TYPE_ERROR;
            }
            else
            {
                type = TYPE_MESSAGE;
            }
        }
        return type;
    }
    
	/**
	 * @return a message text that explains the exception
	 */
	@Override
	public String getMessage() {
		XMLSerializableString xmlSerializableMessage = (XMLSerializableString)response.getProperties()
		    .get( "KEY_ERROR_MESSAGE" );
		
		if(xmlSerializableMessage==null) return null;
		else return xmlSerializableMessage.getValue();
	}

	/**
	 * @return an error code
	 */
	public int getErrorCode()
    {
        XMLSerializableInteger xmlSerializableCode = (XMLSerializableInteger)response.getProperties()
                .get( "ERR_CODE" );

        if( xmlSerializableCode == null )
        {
            return -1;
        }
        int errorCode = xmlSerializableCode.getValue();
        if( errorCode >= 1000000 )
        {
            return errorCode - 1000000 + 7200;
        }
        return errorCode;
    }

    /**
     * Get the viewer exception if viewer triggered the exception.
     * 
	 * @return The viewer exception or null if this exception was not triggered by viewer.
	 */
	public ViewerException getViewerException() {
        XMLSerializableString xmlSerializableTrace = (XMLSerializableString)response.getProperties()
                .get( "KEY_VIEWER_EXCEPTION" );
        if( xmlSerializableTrace != null )
        {
            String stackTraceString = xmlSerializableTrace.getValue();
            Object stackTrace;
            try
            {
                byte[] stackTraceStringBytes = AHBaseUtils.decodeStringToArray( stackTraceString );
                ObjectInputStream objectInputStream = new ObjectInputStream( new ByteArrayInputStream(
                                                                                                      stackTraceStringBytes ) );
                // only the classes of a ViewerException with its prompts and their values
                objectInputStream.setObjectInputFilter( ObjectInputFilter.Config.createFilter( VIEWER_EXCEPTION_CLASSES ) );
                stackTrace = objectInputStream.readObject();
                if( !( stackTrace instanceof ViewerException ) )
                {
                    return null;
                }
                return (ViewerException)stackTrace;
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
            catch( ClassNotFoundException e )
            {
                e.printStackTrace();
            }
        }
		return null;
	}

	/**
	 * @return the server stack trace
	 */
	public String getStackTraceString() {
        XMLSerializableString xmlSerializableTrace = (XMLSerializableString)response.getProperties()
                .get( "KEY_ERROR_TRACE" );
        if( xmlSerializableTrace != null )
        {
            return xmlSerializableTrace.toString();
        }
        if( getErrorCode() >= 0 )
		{
			return "please click on 'more info'";
		}
		return "(no Trace)";
	}

	@Override
	public void printStackTrace() {
		System.err.println(getStackTraceString());
	}

	/**
	 * Writes the trace to the given stream
	 * @param s the stream
	 */
	@Override
	public void printStackTrace(PrintStream s) {
		s.print(getStackTraceString());
	}

	/**
	 * Writes the trace to the given writer
	 * @param w the writer
	 */
	@Override
	public void printStackTrace(PrintWriter w) {
		w.print(getStackTraceString());
	}
	
	/**
	 * Gets a specific property from the response of this exception. If there is no such property or the response is
	 * null, return null
	 * 
	 * @param propertyKey The key of the property
	 * @return The property or null.
	 */
	public XMLSerializable getProperty( String propertyKey )
    {
        if( response != null && response.getProperties() != null )
        {
            return (XMLSerializable)response.getProperties().get( propertyKey );
        }
        return null;
    }
	
	private static final class ResponseExceptionWithCode extends ResponseException implements HasErrorCode{

		public ResponseExceptionWithCode( IResponse response )
		{
			super( response );
		}
		
	}
}
