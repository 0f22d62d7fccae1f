// Stand-in for redstone XML-RPC's XmlRpcServer (redstone.xmlrpc, com.googlecode.redstone-xmlrpc 1.1.1), which no
// registry reached here serves under any coordinates. Only what the callers use: handlers are plain objects whose
// public methods are called by reflection.
package redstone.xmlrpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an XML-RPC methodCall, calls the method of the handler registered under the prefix of the method name
 * ("handler.method") and writes the methodResponse, or a fault if the call fails.
 */
public class XmlRpcServer {

    private static final String ISO8601 = "yyyyMMdd'T'HH:mm:ss";

    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    /**
     * Registers a handler; its public methods are called as "name.method".
     * @param name the prefix of the method names
     * @param handler the object whose methods are called
     */
    public void addInvocationHandler( String name, Object handler ) {
        handlers.put( name, handler );
    }

    /**
     * Executes the methodCall read from the stream and writes the methodResponse.
     * @param in the methodCall
     * @param out receives the methodResponse
     * @throws IOException if writing fails
     */
    public void execute( InputStream in, Writer out ) throws IOException {
        StringBuilder xml = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse>" );
        try {
            Object result = call( in );
            xml.append( "<params><param>" );
            writeValue( xml, result );
            xml.append( "</param></params>" );
        } catch( Throwable e ) {
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            XmlRpcStruct fault = new XmlRpcStruct();
            fault.put( "faultCode", Integer.valueOf( e instanceof InvocationTargetException ? -1 : -2 ) );
            fault.put( "faultString", String.valueOf( cause.getMessage() != null ? cause.getMessage() : cause ) );
            xml.append( "<fault>" );
            writeValue( xml, fault );
            xml.append( "</fault>" );
        }
        out.write( xml.append( "</methodResponse>" ).toString() );
    }

    private Object call( InputStream in ) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
        factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_DTD, "" );
        factory.setExpandEntityReferences( false );
        Element call = factory.newDocumentBuilder().parse( in ).getDocumentElement();
        String methodName = text( child( call, "methodName" ) ).trim();
        List<Object> args = new ArrayList<>();
        Element params = child( call, "params" );
        if( params != null ) {
            for( Element param : children( params, "param" ) ) {
                args.add( readValue( child( param, "value" ) ) );
            }
        }
        int dot = methodName.lastIndexOf( '.' );
        Object handler = dot > 0 ? handlers.get( methodName.substring( 0, dot ) ) : null;
        if( handler == null ) {
            throw new IllegalArgumentException( "No handler for method " + methodName );
        }
        String name = methodName.substring( dot + 1 );
        for( Method method : handler.getClass().getMethods() ) {
            if( method.getName().equals( name ) && method.getDeclaringClass() != Object.class ) {
                Object[] converted = convert( method.getParameterTypes(), args );
                if( converted != null ) {
                    return method.invoke( handler, converted );
                }
            }
        }
        throw new IllegalArgumentException( "No method " + methodName + " for the given parameters" );
    }

    /** Fits the arguments to the parameter types, null if they don't fit. */
    private static Object[] convert( Class<?>[] types, List<Object> args ) {
        if( types.length != args.size() ) {
            return null;
        }
        Object[] result = new Object[types.length];
        for( int i = 0; i < types.length; i++ ) {
            Class<?> type = types[i].isPrimitive() ? Array.get( Array.newInstance( types[i], 1 ), 0 ).getClass() : types[i];
            Object arg = args.get( i );
            if( arg instanceof Integer && ( type == Long.class || type == Double.class ) ) {
                arg = type == Long.class ? (Object)Long.valueOf( (Integer)arg ) : (Object)Double.valueOf( (Integer)arg );
            }
            if( arg == null ? types[i].isPrimitive() : !type.isInstance( arg ) ) {
                return null;
            }
            result[i] = arg;
        }
        return result;
    }

    private static Object readValue( Element value ) throws Exception {
        Element typed = null;
        for( Node n = value.getFirstChild(); n != null; n = n.getNextSibling() ) {
            if( n instanceof Element ) {
                typed = (Element)n;
                break;
            }
        }
        if( typed == null ) {
            return text( value );
        }
        String text = text( typed ).trim();
        switch( typed.getTagName() ) {
            case "int":
            case "i4":
                return Integer.valueOf( text );
            case "i8":
                return Long.valueOf( text );
            case "string":
                return text( typed );
            case "boolean":
                return Boolean.valueOf( "1".equals( text ) || "true".equalsIgnoreCase( text ) );
            case "double":
                return Double.valueOf( text );
            case "dateTime.iso8601":
                return new SimpleDateFormat( ISO8601 ).parse( text.replace( "-", "" ) );
            case "base64":
                return Base64.getMimeDecoder().decode( text );
            case "nil":
                return null;
            case "struct":
                XmlRpcStruct struct = new XmlRpcStruct();
                for( Element member : children( typed, "member" ) ) {
                    struct.put( text( child( member, "name" ) ).trim(), readValue( child( member, "value" ) ) );
                }
                return struct;
            case "array":
                XmlRpcArray array = new XmlRpcArray();
                Element data = child( typed, "data" );
                if( data != null ) {
                    for( Element item : children( data, "value" ) ) {
                        array.add( readValue( item ) );
                    }
                }
                return array;
            default:
                throw new IllegalArgumentException( "Unknown value type " + typed.getTagName() );
        }
    }

    private static void writeValue( StringBuilder xml, Object value ) {
        xml.append( "<value>" );
        if( value == null ) {
            xml.append( "<nil/>" );
        } else if( value instanceof Integer || value instanceof Short || value instanceof Byte ) {
            xml.append( "<i4>" ).append( value ).append( "</i4>" );
        } else if( value instanceof Long ) {
            xml.append( "<i8>" ).append( value ).append( "</i8>" );
        } else if( value instanceof Boolean ) {
            xml.append( "<boolean>" ).append( (Boolean)value ? 1 : 0 ).append( "</boolean>" );
        } else if( value instanceof Number ) {
            xml.append( "<double>" ).append( ( (Number)value ).doubleValue() ).append( "</double>" );
        } else if( value instanceof Date ) {
            xml.append( "<dateTime.iso8601>" ).append( new SimpleDateFormat( ISO8601 ).format( (Date)value ) ).append( "</dateTime.iso8601>" );
        } else if( value instanceof byte[] ) {
            xml.append( "<base64>" ).append( Base64.getEncoder().encodeToString( (byte[])value ) ).append( "</base64>" );
        } else if( value instanceof Map ) {
            xml.append( "<struct>" );
            for( Map.Entry<?, ?> entry : ( (Map<?, ?>)value ).entrySet() ) {
                xml.append( "<member><name>" ).append( escape( String.valueOf( entry.getKey() ) ) ).append( "</name>" );
                writeValue( xml, entry.getValue() );
                xml.append( "</member>" );
            }
            xml.append( "</struct>" );
        } else if( value instanceof Collection || value.getClass().isArray() ) {
            xml.append( "<array><data>" );
            if( value instanceof Collection ) {
                for( Object item : (Collection<?>)value ) {
                    writeValue( xml, item );
                }
            } else {
                for( int i = 0; i < Array.getLength( value ); i++ ) {
                    writeValue( xml, Array.get( value, i ) );
                }
            }
            xml.append( "</data></array>" );
        } else {
            xml.append( "<string>" ).append( escape( value.toString() ) ).append( "</string>" );
        }
        xml.append( "</value>" );
    }

    private static String escape( String text ) {
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    private static String text( Element element ) {
        return element == null ? "" : element.getTextContent();
    }

    private static Element child( Element parent, String name ) {
        List<Element> list = children( parent, name );
        return list.isEmpty() ? null : list.get( 0 );
    }

    private static List<Element> children( Element parent, String name ) {
        List<Element> list = new ArrayList<>();
        for( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() ) {
            if( n instanceof Element && ( (Element)n ).getTagName().equals( name ) ) {
                list.add( (Element)n );
            }
        }
        return list;
    }
}
