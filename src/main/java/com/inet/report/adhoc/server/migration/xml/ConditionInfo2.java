/*
 * Reads one selection condition: an operator attribute, then Field, Operation and ExpressionValue
 * child elements that give the field, the SQL operator and one or two comparison values. The
 * field's value type decides how the value texts are converted, so the Field element has to come
 * before ExpressionValue for the conversion to see it.
 */
package com.inet.report.adhoc.server.migration.xml;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A single selection condition.
 */
public class ConditionInfo2 extends XmlElementReader
{
    private FieldInfo field;

    private SqlOperator operation;

    private ValuePair expressionValue;

    /**
     * Stays 0 unless the operator attribute parses as an integer.
     */
    private int operator = 0;

    /**
     * @return Returns the fieldVO.
     */
    public FieldInfo getField()
    {
        return field;
    }

    /**
     * @return Returns the operation.
     */
    public SqlOperator getOperation()
    {
        return operation;
    }

    /**
     * @return Returns the expressionValue.
     */
    public ValuePair getExpressionValue()
    {
        return expressionValue;
    }

    /**
     * Converts the text to a value matching the value type of the field.
     *
     * @param value
     * @return the converted value or <code>null</code>
     */
    private Object parseValue( String value )
    {
        try
        {
            // Maps the field's value type to a Java type: 6 and 7 give a Double, 8 a Boolean, 9,
            // 10 and 15 a Date built from the text as epoch milliseconds, 11 the text itself, and
            // anything else null. For example, "42" with type 6 gives 42.0, while "abc" with type
            // 9 fails to parse and returns null.
            switch( field.getValueType() )
            {
                case 6:
                case 7:
                {
                    return Double.valueOf( value );
                }
                case 8:
                {
                    return Boolean.valueOf( value );
                }
                case 9:
                case 10:
                case 15:
                {
                    long l = Long.parseLong( value );
                    return new Date( l );
                }
                case 11:
                {
                    return value;
                }
                default:
                {
                    return null;
                }
            }
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void parse( Element importNode )
    {
        NodeList nodes = importNode.getChildNodes();

        String attValue = importNode.getAttribute( AttributeName.operator.name() );
        if( attValue != null )
        {
            try
            {
                // A missing attribute reads as empty text, which fails to parse, so 0 remains.
                operator = Integer.parseInt( attValue );
            }
            catch( NumberFormatException e )
            {
                // keep the default operator
            }
        }

        for( int i = 0; i < nodes.getLength(); i++ )
        {
            Node n = nodes.item( i );
            if( n instanceof Element )
            {
                String name = n.getNodeName();
                // valueOf throws IllegalArgumentException for a child element whose name is not an
                // ElementName constant.
                switch( ElementName.valueOf( name ) )
                {
                    case Field:
                        field = (FieldInfo)ElementFactory.create( (Element)n );
                        break;
                    case Operation:
                        int id = 0;
                        String stringValue = ((Element)n).getAttribute( AttributeName.value.name() );
                        try
                        {
                            id = Integer.parseInt( stringValue );
                        }
                        catch( NumberFormatException e )
                        {
                            // A non-numeric Operation value falls back to id 0 before the lookup.
                            id = 0;
                        }
                        operation = SqlOperator.fromId( id );
                        break;
                    case ExpressionValue:
                        // One child supplies only the left value. Two or more give the left value
                        // from the first child and the right from the last, and middle children
                        // are ignored.
                        Node first = ((Element)n).getFirstChild();
                        Node last = ((Element)n).getLastChild();
                        expressionValue = new ValuePair();
                        if( first != null )
                        {
                            expressionValue.setLeftValue( parseValue( first.getTextContent() ) );
                        }
                        else if( field != null && field.getValueType() == 11 )
                        {
                            expressionValue.setLeftValue( "" );
                        }
                        if( first != null && first != last )
                        {
                            expressionValue.setRightValue( parseValue( last.getTextContent() ) );
                        }
                        break;
                    default:
                        // nothing
                }
            }
        }
    }
}
