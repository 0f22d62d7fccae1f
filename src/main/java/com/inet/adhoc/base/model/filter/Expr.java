package com.inet.adhoc.base.model.filter;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.ModelFactory;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An expression is a piece of the complete filter expression.
 */
public class Expr extends VO implements Evaluable {

    private FieldVO field;

    private Op op;

    private ExprValue value;

    /**
     * Create empty expression, e.g. for reading it with {@link #readXMLElement(Element)}.
     */
    public Expr() {
        //for initialization from XML
    }

    /**
     * Create an expression for a filter.
     *
     * @param field The field, which has to meet the requirements defined by the
     *            <code>op</code> with a value defined by <code>value</code>.
     * @param op The operator used in the expression.
     * @param value The value(s).
     */
    public Expr( FieldVO field, Op op, ExprValue value ) {
        if( field == null ) {
            throw new IllegalArgumentException( "field is null" );
        }
        if( op == null ) {
            throw new IllegalArgumentException( "op is null" );
        }
        if( value == null ) {
            throw new IllegalArgumentException( "exprValue is null" );
        }
        this.field = field;
        this.op = op;
        this.value = value;
    }

    /**
     * @return The constraint field.
     */
    public FieldVO getField() {
        return field;
    }

    /**
     * @return The operator used in the expression.
     */
    public Op getOp() {
        return op;
    }

    /**
     * @return The values for the subject field. The type and number of values
     *         corresponds to the {@link Op#getRequiredValueCount()} value.
     */
    public ExprValue getValue() {
        return value;
    }

    /**
     * @return true, if the expression has enough values for the operation.
     */
    public boolean isValid() {
        return value.getValueCount() >= op.getRequiredValueCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String eval() {
        // A filter text built from too few values would be malformed, so this fails rather than
        // produce it.
        if( !isValid() ) {
            throw new IllegalStateException( "This is not a valid Expression!" );
        }

        StringBuilder expression = new StringBuilder( );

        String fieldStr = new StringBuilder( "{" ).append( field.getCCName( ) ).append( "}" ).toString( );

        Object value1 = value.getValue1( );
        Object value2 = value.getValue2( );

        int valueCount = op.getRequiredValueCount( );

        // string fields: an empty string is treated like null
        if( field.getValueType( ) == 1 ) {
            // Equal to "" is rewritten as the same null-or-empty test as OP_NULL. The empty
            // string literal is used for both, whatever value1 holds.
            if( ( op == Op.OP_NULL ) || ( op == Op.OP_EQUAL && "".equals( value1 ) ) ) {
                expression.append( "(" );
                expression.append( Op.OP_NULL.eval( ) + " (" + fieldStr + ")" );
                expression.append( " " + Op.OP_OR.eval( ) + " " );
                expression.append( fieldStr + " " + Op.OP_EQUAL.eval( ) + " " + formatLiteral( "" ) );
                expression.append( ")" );
                return expression.toString( );
            }

            if( op == Op.OP_NOT_NULL ) {
                // Not-null on a string needs a non-empty length, which matches the null-or-empty
                // rule above.
                expression.append( "length (" ).append( fieldStr ).append( ") > 0 " );
                return expression.toString( );
            }
        }

        // The branch follows the operator's required count, not how many values are stored;
        // isValid has already ensured there are enough.
        if( valueCount == 0 ) {
            // boolean field
            if( field.getValueType( ) == 6 && ( op == Op.OP_TRUE || op == Op.OP_FALSE ) ) {
                expression.append( fieldStr + " = " + op.eval( ) );
            } else {
                expression.append( op.eval( ) + " (" + fieldStr + ")" );
            }
        } else if( valueCount == 1 ) {
            // boolean field
            if( field.getValueType( ) == 6 ) {
                // Normalises case so text such as "TRUE" or "True" becomes a Boolean before
                // formatting. value1 must not be null, or toString throws.
                value1 = Boolean.valueOf( value1.toString( ).toLowerCase( ) );
            }

            // These operators emit INSTR or INSTRREV, and the match is then tested on the returned
            // position.
            if( op == Op.OP_CONTAINS || op == Op.OP_STARTS_WITH || op == Op.OP_ENDS_WITH ) {
                expression.append( op.eval( ) + "(" + fieldStr + ", " + formatLiteral( value1 ) + ") " );
                if( op == Op.OP_CONTAINS ) {
                    expression.append( "> 0" );
                } else if( op == Op.OP_STARTS_WITH ) {
                    expression.append( "= 1" );
                } else if( op == Op.OP_ENDS_WITH ) {
                    // Ends-with checks that the position equals 1 + |len(field) - len(literal)|.
                    // Example: field "report" (6) and literal "ort" (3) give an expected position
                    // of 4.
                    expression.append( "= 1 + " );
                    expression.append( "abs( length( " + fieldStr + " ) - length( " + formatLiteral( value1 ) + ") )" );
                }
            } else if( op == Op.OP_CONTAINS_NOT || op == Op.OP_STARTS_WITH_NOT || op == Op.OP_ENDS_WITH_NOT ) {
                expression.append( op.eval( ) + "(" + fieldStr + ", " + formatLiteral( value1 ) + ") " );
                if( op == Op.OP_CONTAINS_NOT ) {
                    expression.append( "<= 0" );
                } else if( op == Op.OP_STARTS_WITH_NOT ) {
                    expression.append( "<> 1" );
                } else if( op == Op.OP_ENDS_WITH_NOT ) {
                    // Negated ends-with tests a position below the expected one, the opposite of
                    // the check above.
                    expression.append( "< 1 + " );
                    expression.append( "abs( length( " + fieldStr + " ) - length( " + formatLiteral( value1 ) + ") )" );
                }
            } else {
                expression.append( fieldStr + " " + op.eval( ) + " " + formatLiteral( value1 ) );
            }
        } else if( valueCount == 2 ) {
            // BETWEEN is written as two inclusive bounds (>= and <=) joined with AND, not as the
            // IN text that Op.eval returns.
            expression.append( "(" );
            expression.append( fieldStr + " " + Op.OP_GREATER_THAN.eval( ) + " " + formatLiteral( value1 ) );
            expression.append( " " + Op.OP_AND.eval( ) + " " );
            expression.append( fieldStr + " " + Op.OP_LESS_THAN.eval( ) + " " + formatLiteral( value2 ) );
            expression.append( ")" );
        }

        return expression.toString( );
    }

    /**
     * Formats the value for the expression.
     *
     * @param literal The literal to format.
     * @return A String representation of literal for later use in an expression.
     */
    private String formatLiteral( Object literal ) {
        // Value types 2 to 4 need a Date literal, or the cast throws ClassCastException. The
        // calendar uses the default time zone and locale.
        int fieldType = field.getValueType( );

        // date, time or datetime
        if( fieldType == 2 || fieldType == 3 || fieldType == 4 ) {
            StringBuilder sb = new StringBuilder( );

            Calendar c = new GregorianCalendar( );
            c.setTime( (Date)literal );

            switch( fieldType ) {
                case 2:
                    sb.append( "Date" );
                    sb.append( "(" );
                    sb.append( c.get( Calendar.YEAR ) ).append( ',' );
                    //Calendar starts with 0 (Jan) to 11 (Dec)
                    sb.append( ( c.get( Calendar.MONTH ) + 1 ) ).append( ',' );
                    sb.append( c.get( Calendar.DAY_OF_MONTH ) );
                    sb.append( ")" );
                    break;
                case 4:
                    sb.append( "Datetime" );
                    sb.append( "(" );
                    sb.append( c.get( Calendar.YEAR ) ).append( ',' );
                    // +1 because of Calendar starts with 0 (Jan) to 11 (Dec)
                    sb.append( ( c.get( Calendar.MONTH ) + 1 ) ).append( ',' );
                    sb.append( c.get( Calendar.DAY_OF_MONTH ) ).append( ',' );
                    sb.append( c.get( Calendar.HOUR_OF_DAY ) ).append( ',' );
                    sb.append( c.get( Calendar.MINUTE ) ).append( ',' );
                    sb.append( c.get( Calendar.SECOND ) );
                    sb.append( ")" );
                    break;
                case 3:
                    sb.append( "Time" );
                    sb.append( "(" );
                    sb.append( c.get( Calendar.HOUR_OF_DAY ) ).append( ',' );
                    sb.append( c.get( Calendar.MINUTE ) ).append( ',' );
                    sb.append( c.get( Calendar.SECOND ) );
                    sb.append( ")" );
                    break;
            }

            return sb.toString( );
        }

        // numeric and boolean values are not quoted
        if( fieldType == 0 || fieldType == 5 || fieldType == 6 ) {
            return literal.toString( );
        }

        // a double quote inside a string literal is written as two double quotes
        String text = String.valueOf( literal ).replace( "\"", "\"\"" );
        return new StringBuilder( "\"" ).append( text ).append( "\"" ).toString( );
    }

    /**
     * If the param is a Date, we transform it to a Long, so we are allowed to save it in XML.
     *
     * @param value A value to transform to a String
     * @return Its String representation
     */
    private static String valueToString( Object value ) {
        // Dates are stored as epoch milliseconds so that parseValue can rebuild them for date and
        // time fields. A null value becomes the empty string.
        if( value instanceof Date ) {
            Date d = (Date)value;
            return Long.toString( d.getTime( ) );
        } else if( value != null ) {
            return value.toString( );
        }
        return "";
    }

    /**
     * Transforms the given String back to an object. For date and time types the value is parsed as a Long and
     * converted to a Date-Object. The field type must be available internally.
     *
     * @param value The value as String.
     * @return The parsed Value. Whether a Date or String or Double or Boolean, chosen by the type of the {@link FieldVO}
     */
    private Object parseValue( String value ) {
        // Text that fails to parse yields null and does not throw. An unknown value type also
        // yields null.
        try {
            switch( field.getValueType( ) ) {
                case 6:
                    return Boolean.valueOf( value );
                case 2:
                case 3:
                case 4:
                    // The text must be epoch milliseconds, matching what valueToString writes.
                    long l = Long.parseLong( value );
                    return new Date( l );
                case 0:
                case 5:
                    return Double.valueOf( value );
                case 1:
                    return value;
            }
        } catch( NumberFormatException e ) {
            // ignore
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o instanceof Expr ) {
            // Equality compares the generated filter text; an invalid expression equals only
            // itself. hashCode follows the same rule.
            Expr other = (Expr)o;
            return isValid( ) && other.isValid( ) && eval( ).equals( other.eval( ) );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return isValid( ) ? eval( ).hashCode( ) : System.identityHashCode( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Expr copy() {
        // The field and the value are deep-copied, but op is shared because Op instances are fixed
        // constants.
        return new Expr( getField( ).copy( ), op, value.copy( ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document doc, Locale locale ) {
        Element result = doc.createElement( AdHocXmlTag.Expression.name( ) );
        result.appendChild( field.getXMLElement( doc, locale ) );
        Element opElement = doc.createElement( AdHocXmlTag.Operation.name( ) );
        // The operator is stored by numeric id, so these ids must stay stable for saved XML to
        // read back.
        opElement.setAttribute( AdHocXmlAttribute.value.name( ), Integer.toString( op.getId( ) ) );
        result.appendChild( opElement );
        Element valElement = doc.createElement( AdHocXmlTag.ExpressionValue.name( ) );
        // Each non-null value becomes its own CDATA child; readXMLElement takes the first and last
        // child as value1 and value2.
        if( null != value.getValue1( ) ) {
            valElement.appendChild( doc.createCDATASection( valueToString( value.getValue1( ) ) ) );
        }
        if( null != value.getValue2( ) ) {
            valElement.appendChild( doc.createCDATASection( valueToString( value.getValue2( ) ) ) );
        }

        result.appendChild( valElement );

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element definition ) {
        NodeList children = definition.getChildNodes( );
        for( int i = 0; i < children.getLength( ); i++ ) {
            Node child = children.item( i );
            if( child instanceof Element ) {
                String name = child.getNodeName( );
                // valueOf throws IllegalArgumentException for any unknown child element name.
                AdHocXmlTag tag = AdHocXmlTag.valueOf( name );
                switch( tag ) {
                    case Field:
                        field = (FieldVO)ModelFactory.readVO( (Element)child );
                        break;
                    case Operation:
                        int opId = 0;
                        try {
                            String id = ( (Element)child ).getAttribute( AdHocXmlAttribute.value.name( ) );
                            opId = Integer.parseInt( id );
                        } catch( NumberFormatException e ) {
                            // ignore - use 0, should never happen.
                        }
                        // An unparsable id falls back to 0, which is OP_OR.
                        op = Op.getInstance( opId );
                        break;
                    case ExpressionValue:
                        Node value1 = ( (Element)child ).getFirstChild( );
                        // With only one child, first and last are the same node, so value2 is left
                        // unset.
                        Node value2 = ( (Element)child ).getLastChild( );

                        value = new ExprValue( );
                        if( null != value1 ) {
                            // parseValue depends on field, so the Field element has to come before
                            // ExpressionValue in the XML. Otherwise field is null and this throws.
                            value.setValue1( parseValue( value1.getTextContent( ) ) );
                        } else {
                            // a missing value of a string field is the empty string
                            if( field != null && field.getValueType( ) == 1 ) {
                                value.setValue1( "" );
                            }
                        }
                        if( null != value1 && value1 != value2 ) {
                            value.setValue2( parseValue( value2.getTextContent( ) ) );
                        }
                        break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        // Only field and op are checked; a missing value does not make the expression empty.
        return field == null || op == null;
    }

}
