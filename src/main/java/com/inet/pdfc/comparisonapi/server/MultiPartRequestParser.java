package com.inet.pdfc.comparisonapi.server;

import com.inet.id.GUID;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.ComparisonInputFile;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * parse a {@link HttpServletRequest} and if available the {@link jakarta.servlet.http.Part} in it
 */
public class MultiPartRequestParser
{
  /**
   * contains all parts with in the request
   */
  private ArrayList<ComparisonInputFile> parts = new ArrayList<>();

  private HashMap<String, String> parameters = new HashMap<>();

  private HttpServletRequest request;

  /**
   * Create a new {@link MultiPartRequestParser} and parses the request parameters
   *
   * @param request the request to parse
   * @throws IllegalArgumentException iff a parameter is given by query parameter as well as inside the post. In this case the request
   *           is forbidden
   */
  @SuppressFBWarnings(value = "SERVLET_CONTENT_TYPE", justification = "If a user maliciously modifies the Content-Type, the request will fail due to missing information.")
  public MultiPartRequestParser( HttpServletRequest request ) throws IllegalArgumentException
  {
    this.request = request;

    String contentType = request.getContentType();
    String method = request.getMethod();

    // Body parts are only read for POST with a multipart or form-urlencoded content type; the
    // method check is case-insensitive.
    if( contentType != null && ( contentType.contains( "multipart" ) || contentType.equalsIgnoreCase( "application/x-www-form-urlencoded" ) )
        && method != null && "post".equals( method.toLowerCase() ) )
    {
      // Multipart is parsed before the parameter map so that a query parameter that repeats a body
      // value with a different value is detected as a duplicate.
      parseMultiPart();
    }
    parseParameterMap();
  }

  /**
   * @return all parsed {@link ComparisonInputFile}s paths on the server
   */
  public List<ComparisonInputFile> getParts()
  {
    return parts;
  }

  /**
   * Get the parameter lower case. All Values are decoded.
   *
   * @param name the lower case name of the parameter
   * @return the value as string or null if it is not available
   */
  @Nullable
  public String getParameter( String name )
  {
    // Keys are stored lower case, so lookup is case-insensitive for the caller.
    String value = parameters.get( name.toLowerCase() );
    if( value != null && !value.isEmpty() )
    {
      try
      {
        // A value that cannot be decoded, for example one with a lone '%', is returned as given
        // instead of failing.
        return URLDecoder.decode( value, "UTF-8" );
      }
      catch( Exception e )
      {
        return value;
      }
    }
    return value;
  }

  /**
   * load the parameters from the request/post.
   *
   * @throws IllegalArgumentException iff a parameter is given by query parameter as well as inside the post. In this case the request
   *           is forbidden
   */
  private void parseParameterMap() throws IllegalArgumentException
  {
    for( Map.Entry<String, String[]> entry : request.getParameterMap().entrySet() )
    {
      String key = entry.getKey();
      // Multiple values are joined as ";a;b" and the leading ';' is removed below, so "a" and "b"
      // become "a;b".
      String values = "";
      if( entry.getValue() != null )
      {
        for( String v : entry.getValue() )
        {
          values += ";" + v;
        }
      }
      else
      {
        values += request.getParameter( key );
      }
      //The lowercase key because the keys should not be seen case sensitive
      String loverKey = key.toLowerCase();
      //Single values are given with a prefix which must be removed now
      String loverValue = values.isEmpty() ? values : values.substring( 1 );
      //The current value which is posibly set
      String currentValue = parameters.get( loverKey );
      //There should not be doublett entries. So the request should be forbidden
      if( parameters.containsKey( loverKey ) && !Objects.equals( currentValue, loverValue ) )
      {
        // A key may repeat only with an equal value; a differing value rejects the whole request.
        ComparisonAPIPlugin.LOGGER.warn( ComparisonAPIPlugin.MSG.getMsg( "error.doubleParameter", key ) + ": " + currentValue + " vs. "
            + loverValue );
        throw new IllegalArgumentException( ComparisonAPIPlugin.MSG.getMsg( "error.doubleParameter", key ) );
      }
      parameters.put( loverKey, loverValue );
    }
  }

  /**
   * The parts which are given by multipart as part which are simple parameter are given the content of the first line.
   *
   * @param inputStream the input stream to read
   * @return the first line of the given input stream
   */
  private String readFirstLine( InputStream inputStream )
  {
    String value = "";
    // Closing the scanner also closes the given stream.
    try( Scanner scanner = new Scanner( inputStream, StandardCharsets.UTF_8.name() ) )
    {
      if( scanner.hasNextLine() )
      {
        value += scanner.nextLine();
      }
    }
    return value;
  }

  /**
   * Parse the multipart request and saves the binaries into {@link ComparisonInputFile}s and sets the parameters with its names.
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "There is no path traversal, the code uses a temp file with auto-generated name.")
  private void parseMultiPart()
  {
    try
    {
      Collection<Part> parts = request.getParts();
      if( parts == null )
      {
        return;
      }

      Function<String, String> toEmptyIfNull = ( v ) -> v == null ? "" : v;
      for( Part httpPart : parts )
      {
        try
        {
          try( InputStream in = new FastBufferedInputStream( httpPart.getInputStream() ) )
          {
            String key = toEmptyIfNull.apply( httpPart.getName() );
            final String name = toEmptyIfNull.apply( httpPart.getSubmittedFileName() );
            //filter out the request parameters
            if( name.length() > 0 || httpPart.getContentType() != null || httpPart.getSize() > 1024 )
            {
              //file
              final ComparisonInputFile file;
              // Parts of up to 1,000,000 bytes with a known size are held in memory; larger parts,
              // or a negative size, go to a temp file.
              if( httpPart.getSize() <= 1000000 && httpPart.getSize() >= 0 )
              {
                byte[] data = new byte[(int)httpPart.getSize()];
                try( InputStream part = httpPart.getInputStream() )
                {
                  // The buffered stream opened above is read, not the second stream opened here.
                  IOFunctions.readCompletely( in, data );
                }
                file = new ComparisonInputFile( key, name, data, System.currentTimeMillis(), httpPart.getHeader( "Content-Type" ) );
              }
              else
              {
                //big files are written into a temp file
                final @Nonnull File targetFile = File.createTempFile( "filecheck" + GUID.generateNew(), "tmp" );
                // The temp file belongs to the ComparisonInputFile from here on; this parser does
                // not delete it.
                httpPart.write( targetFile.toString() );
                file = new ComparisonInputFile( key, name, targetFile, System.currentTimeMillis(), httpPart.getHeader( "Content-Type" ) );
              }
              ComparisonAPIPlugin.LOGGER.debug( "Receive POST '" + name + "' for '" + key + "' with content-type = "
                  + httpPart.getHeader( "Content-Type" ) + " data-lenght = " + file.getSize() );
              this.parts.add( file );
            }
            else
            {
              //request parameter with the key name
              parameters.put( key.toLowerCase(), readFirstLine( in ) );
            }
          }
        }
        catch( NoSuchFileException ignore )
        {
          //no file available
        }
      }
    }
    catch( IOException | ServletException e )
    {
      // Read errors are only logged; the parser then holds whatever was parsed before the failure.
      ComparisonAPIPlugin.LOGGER.error( e );
    }
  }

  public HashMap<String, String> getParameters()
  {
    return parameters;
  }

  @Override
  public String toString()
  {
    StringBuilder list = new StringBuilder( "Parameters: " );
    for( String key : parameters.keySet() )
    {
      list.append( key ).append( ":" ).append( parameters.get( key ) ).append( "," );
    }
    return "ParseRequestMultiPart{" + list + "}";

  }
}
