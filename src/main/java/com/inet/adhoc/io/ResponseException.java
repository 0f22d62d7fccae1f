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
 * Exception to use with Response objects
 */
public class ResponseException extends Exception
{
  /**
   * the type if a ResponseException is just an Message Response
   */
  public static final int TYPE_MESSAGE = 0;

  /**
   * the type if a ResponseException is an Error Response
   */
  public static final int TYPE_ERROR = 1;

  /**
   * Implementation of an {@link ResponseException} with {@link HasErrorCode}
   * interface, used for responses which carry an error code
   */
  final static class ErrorCodeException extends ResponseException implements HasErrorCode
  {
    public ErrorCodeException( IResponse response )
    {
      super( response );
    }
  }

  /**
   * Create a ResponseException from an IResponse
   *
   * @param response the response to investigate
   * @return the created ResponseException
   */
  public static ResponseException create( IResponse response )
  {
    if( response.getProperties().get( "ERR_CODE" ) instanceof XMLSerializableInteger )
    {
      return new ErrorCodeException( response );
    }
    else
    {
      return new ResponseException( response );
    }
  }

  /**
   * The classes that the serialized ViewerException of a response may contain.
   */
  private static final String VIEWER_EXCEPTION_CLASSES = "com.inet.viewer.*;java.lang.*;java.util.*;java.math.*;java.sql.*;sun.util.calendar.ZoneInfo;!*";

  private int type;

  private final IResponse response;

  private ResponseException( IResponse response )
  {
    type = -1;
    this.response = response;
  }

  /**
   * Returns the IResponse which is created this Exception.
   *
   * @return the IResponse from the server.
   */
  public IResponse getResponse()
  {
    return response;
  }

  /**
   * Returns the Type of the ResponseException. It is one of TYPE_MESSAGE or
   * TYPE_ERROR
   *
   * @return the type of the response exception
   */
  public int getType()
  {
    if( type == -1 )
    {
      XMLSerializableString ret = (XMLSerializableString)response.getProperties().get( "KEY_RESPONSE" );
      if( ret == null || "VALUE_RESPONSE_MESSAGE".equals( ret.getValue() ) )
      {
        type = TYPE_MESSAGE;
      }
      else
      {
        type = TYPE_ERROR;
      }
    }
    return type;
  }

  /**
   * The Message or the error text sent from server.
   *
   * @return {@inheritDoc}
   */
  @Override
  public String getMessage()
  {
    XMLSerializableString ret = (XMLSerializableString)response.getProperties().get( "KEY_ERROR_MESSAGE" );
    if( ret == null )
    {
      return null;
    }
    return ret.getValue();
  }

  /**
   * On errors, this returns the error code sent by the server.<br/>
   * Error codes of 1000000 and above are mapped to 7200 and above.
   *
   * @return the error code or -1 if no ERROR_CODE was send.
   */
  public int getErrorCode()
  {
    XMLSerializableInteger cx = (XMLSerializableInteger)response.getProperties().get( "ERR_CODE" );
    if( cx == null )
    {
      return -1;
    }
    int ret = cx.getValue();
    if( ret >= 1000000 )
    {
      ret = ret - 1000000 + 7200;
    }
    return ret;
  }

  /**
   * the ViewerException Object from ErrorCode or null, if no ViewerException
   * exist
   *
   * @return the ViewerException from server or null.
   */
  public ViewerException getViewerException()
  {
    XMLSerializableString ret = (XMLSerializableString)response.getProperties().get( "KEY_VIEWER_EXCEPTION" );
    if( ret != null )
    {

      byte[] bytes = AHBaseUtils.decodeStringToArray( ret.getValue() );
      try
      {
        ByteArrayInputStream bis = new ByteArrayInputStream( bytes );
        ObjectInputStream in = new ObjectInputStream( bis );
        // only the classes of a ViewerException with its prompts and their values
        in.setObjectInputFilter( ObjectInputFilter.Config.createFilter( VIEWER_EXCEPTION_CLASSES ) );
        Object obj = in.readObject();
        if( obj instanceof ViewerException )
        {
          return (ViewerException)obj;
        }
      }
      catch( IOException ex )
      {
        ex.printStackTrace();
      }
      catch( ClassNotFoundException ex )
      {
        ex.printStackTrace();
      }
    }
    return null;
  }

  /**
   * The StackTrace sent from server. For Errors without Server Stack Trace,
   * this method returns a String "please click on 'more info'".
   *
   * @return the stack trace text
   */
  public String getStackTraceString()
  {
    XMLSerializableString ret = (XMLSerializableString)response.getProperties().get( "KEY_ERROR_TRACE" );
    if( ret != null )
    {
      return ret.toString();
    }
    if( getErrorCode() >= 0 )
    {
      return "please click on 'more info'";
    }
    return "(no Trace)";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void printStackTrace()
  {
    System.err.println( getStackTraceString() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void printStackTrace( PrintStream os )
  {
    os.print( getStackTraceString() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void printStackTrace( PrintWriter pw )
  {
    pw.print( getStackTraceString() );
  }

  /**
   * Returns a Java Property from the property map sent by a reponse.
   *
   * @param key the string key to identifiy the property in the response
   * @return the value for the key
   */
  public XMLSerializable getProperty( String key )
  {
    if( response != null && response.getProperties() != null )
    {
      return response.getProperties().get( key );
    }
    else
    {
      return null;
    }
  }

}
