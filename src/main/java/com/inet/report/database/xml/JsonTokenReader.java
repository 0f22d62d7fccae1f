/*
 * Converts Json text, read character by character, into the token protocol of TokenSource. Object
 * keys become element starts, scalar values become a data token followed by an element end, and
 * array items repeat the name of the key that holds the array. depth tracks open elements and
 * containerDepth tracks open objects, while containerStack records for each open container whether
 * it is an object or which name its items take. A one-character pushback lets the reader peek, and
 * nextState queues a token for the next call.
 */
package com.inet.report.database.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Json reader.
 */
public class JsonTokenReader implements TokenSource
{
  private final Reader reader;

  private int nextState = -1;

  private String name;

  private String text;

  private boolean quoted;

  private boolean pushedBack;

  private int pushedToken;

  /**
   * Creates a new instance for the specified reader. The reader should support buffering. When the reader does
   * not buffer and a lot of data is read, the reading performance will be very low.
   * 
   * @param reader the reader
   * @throws IOException if the data is not valid Json
   */
  public JsonTokenReader( Reader reader ) throws IOException
  {
    this.reader = reader;
    nextState = 1; // element start
    int token = readNonWhitespace();
    // The peeked character stays available, so the scan below and later nextToken calls read it
    // again.
    pushBack( token );
    switch( token )
    {
      case '[':
      case '{':
        name = "json";
        break;
      default:
        StringBuilder nameBuilder = buffer;
        while( true )
        {
          token = readChar();
          switch( token )
          {
            case -1:
              throw new IOException( "Invalid Json data" );
            // Text before '(' becomes the root name, for example cb for input cb([...]); the '('
            // itself is consumed.
            case '(':
              name = nameBuilder.toString().trim();
              return; // data is wrapped in a function call, the function name is the root name
            default:
              nameBuilder.append( (char)token );
              continue;
          }
        }
    }
  }

  @Override
  public void close() throws IOException
  {
    reader.close();
  }

  /**
   * Entries are "{" for an open object or, for an open array, the element name that each of its
   * items repeats.
   */
  private final ArrayList<String> containerStack = new ArrayList<>();

  /**
   * {@inheritDoc}
   */
  @Override
  public String getText()
  {
    return text;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isQuoted()
  {
    return quoted;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    return name;
  }

  /**
   * Always returns null because Json does not support attributes.
   * 
   * @param name the attribute name
   * @return null
   */
  @Override
  public String getAttribute( String name )
  {
    return null;
  }

  /**
   * {@inheritDoc} Returns always null
   */
  @Override
  public String getNamespace()
  {
    return null;
  }

  /**
   * While depth is below containerDepth, the reader is inside an object waiting for a key, so
   * strings read there are names rather than values.
   */
  private int depth, containerDepth;

  @Override
  public int nextToken() throws IOException
  {
    try
    {
      if( nextState >= 0 )
      {
        int token = nextState;
        nextState = -1;
        return token;
      }
      String lastName = null;
      int token;
      while( true )
      {
        token = readNonWhitespace();
        switch( token )
        {
          case -1:
            nextState = 8; // document ended
            return 2; // element end
          case ':':
            name = lastName;
            depth++;
            return 1; // element start
          case '{':
            containerStack.add( "{" );
            containerDepth++;
            continue;
          case '}':
            containerStack.remove( containerStack.size() - 1 );
            containerDepth--;
            // The key element holding a nested object ends here only when depth still exceeds the
            // open objects. In {"p":{"x":1},"q":2} the inner brace leaves depth 1 equal to
            // containerDepth 1, so p stays open and the next comma ends it.
            if( depth > containerDepth )
            {
              depth--;
              return 2;
            }
            continue;
          case '[':
            // A top-level array opens a synthetic element named array whose items repeat that
            // name; a nested array only records the current key name for its items.
            if( depth == 0 )
            {
              name = "array";
              containerStack.add( name );
              return 1;
            }
            containerStack.add( name );
            continue;
          case ']':
            containerStack.remove( containerStack.size() - 1 );
            // After object items the last item is still open and is ended here; after scalar items
            // depth is already lower and nothing is emitted.
            if( depth >= containerDepth )
            {
              depth--;
              return 2;
            }
            continue;
          case ',':
            // only accept ',' when it is called after the element
            lastName = containerStack.get( containerStack.size() - 1 );
            // Inside an array: end the current item if a value has not already ended it, and
            // start the next one under the array's name.
            if( lastName != "{" )
            {
              // For "a":[1,2] the scalar 1 has already ended its element, so only a new a start is
              // returned. For "a":[{..},{..}] the first item is still open, so an end is returned
              // and a start is queued.
              name = lastName;
              if( depth < containerDepth )
              {
                depth++;
                return 1;
              }
              nextState = 1;
              return 2;
            }
            else if( depth >= containerDepth )
            {
              // Inside an object, a comma after a nested object or array ends the still-open key
              // element; after a scalar value that element has already ended.
              depth--;
              return 2;
            }
            continue;
          case '\'':
          case '"':
            lastName = readQuoted( (char)token );
            if( depth < containerDepth )
            {
              continue;
            }
            text = lastName;
            quoted = true;
            break;
          default:
            pushBack( token );
            lastName = readUnquoted();
            if( depth < containerDepth )
            {
              continue;
            }
            text = lastName;
            text = text.trim();
            // Only the unquoted literal null becomes a null text; a quoted "null" stays a string.
            if( text.equals( "null" ) )
            {
              text = null;
            }
            quoted = false;
            break;
        }

        nextState = 2;
        depth--;
        return 4; // data
      }
    }
    catch( RuntimeException ex )
    {
      // Runtime errors, such as a closing bracket with no open container, are reported as
      // malformed Json.
      throw new IOException( "Invalid Json data", ex );
    }
  }

  private int readNonWhitespace() throws IOException
  {
    int token;
    do
    {
      token = readChar();
    }
    while( token <= ' ' && token >= 0 );
    return token;
  }

  private int readChar() throws IOException
  {
    if( pushedBack )
    {
      pushedBack = false;
      return pushedToken;
    }
    return reader.read();
  }

  private void pushBack( int token )
  {
    pushedToken = token;
    pushedBack = true;
  }

  private final StringBuilder buffer = new StringBuilder();

  private String readQuoted( char quoteChar ) throws IOException
  {
    StringBuilder stringBuilder = buffer;
    stringBuilder.setLength( 0 );
    while( true )
    {
      int token = readChar();
      if( token == quoteChar )
      {
        return stringBuilder.toString();
      }
      switch( token )
      {
        case -1:
        case '\r':
        case '\n':
          throw new IOException( "Quotation mark not cloesd." );
        case '\\':
          token = readChar();
          switch( token )
          {
            case 't':
              stringBuilder.append( '\t' );
              break;
            case 'b':
              stringBuilder.append( '\b' );
              break;
            case 'n':
              stringBuilder.append( '\n' );
              break;
            case 'r':
              stringBuilder.append( '\r' );
              break;
            case 'f':
              stringBuilder.append( '\f' );
              break;
            case 'u':
              StringBuilder hexString = new StringBuilder();
              for( int i = 0; i < 4; i++ )
              {
                hexString.append( (char)readChar() );
              }
              stringBuilder.append( (char)Integer.parseInt( hexString.toString(), 16 ) );
              break;
            case '"':
            case '\'':
            case '/':
            case '\\':
              stringBuilder.append( (char)token );
              break;
            default:
              throw new IOException( "Illegal escape character:" + (char)token );
          }
          break;
        default:
          stringBuilder.append( (char)token );
      }
    }
  }

  private String readUnquoted() throws IOException
  {
    StringBuilder stringBuilder = buffer;
    stringBuilder.setLength( 0 );
    int token;
    while( true )
    {
      token = readChar();
      switch( token )
      {
        case -1:
          return stringBuilder.toString();
        case ',':
        case '}':
        case ']':
        case ':':
          // The delimiter is pushed back so nextToken handles it; surrounding whitespace stays in
          // the text and is trimmed by the caller.
          pushBack( token );
          return stringBuilder.toString();
        default:
          stringBuilder.append( (char)token );
      }
    }
  }
}
