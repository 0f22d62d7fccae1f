package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import javax.annotation.Nonnull;

/**
 * Matches a token with a provided search value
 */
public class ListenerTokenMatcher
{

  private final Object token;

  private final SearchCondition.SearchTermOperator operator;

  /**
   * @param token the term which should be matched
   * @param operator the operator which describe how the value should be matched
   */
  public ListenerTokenMatcher( @Nonnull Object token, @Nonnull SearchCondition.SearchTermOperator operator )
  {
    // Equals and IN are rejected here, so a matcher never holds either operator; any other
    // operator not handled in match() simply never matches.
    switch( operator )
    {
      case Equals:
      case IN:
        throw new IllegalArgumentException();
      case StartsWith:
      case Contains:
        // The token is stored as text so match() can cast it to String; the missing break falls
        // through to the empty default on purpose.
        token = token.toString();
      default:
    }
    this.token = token;
    this.operator = operator;
  }

  /**
   * Match provided value with precomputed value
   * 
   * @param field the field to check
   * @return true if the provided value match with the computed value
   */
  @SuppressWarnings("unchecked")
  public boolean match( @Nonnull Comparable field )
  {
    switch( operator )
    {
      case StartsWith:
        // Only an exact String field is tested; any other type, even one whose text would match,
        // falls out of the switch and returns false.
        if( field.getClass() == String.class )
          return ((String)field).startsWith( (String)token );
        break;
      case Contains:
        if( field.getClass() == String.class )
          return ((String)field).contains( (String)token );
        break;
      case GE:
        // The field's compareTo gets the stored token as is, so the token must be of a type the
        // field can compare with, or a ClassCastException follows.
        return field.compareTo( token ) >= 0;
      case GT:
        return field.compareTo( token ) > 0;
      case LT:
        return field.compareTo( token ) < 0;
      case LE:
        return field.compareTo( token ) <= 0;
      case BETWEEN:
        // BETWEEN expects the token to be an array of at least two bounds, both inclusive: with
        // bounds 5 and 10, both 5 and 10 match.
        Object[] bounds = (Object[])token;
        return field.compareTo( bounds[0] ) >= 0 && field.compareTo( bounds[1] ) <= 0;
      case NOT_BETWEEN:
        // NOT_BETWEEN is the exact complement of BETWEEN: with bounds 5 and 10, only values below
        // 5 or above 10 match.
        bounds = (Object[])token;
        return field.compareTo( bounds[0] ) < 0 || field.compareTo( bounds[1] ) > 0;
      default:
        break;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 0;
    // Both hashCode and equals use the token, so for array tokens two matchers are equal only when
    // they share the same array instance.
    result = prime * result + token.hashCode();
    result = prime * result + operator.hashCode();
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    ListenerTokenMatcher other = (ListenerTokenMatcher)obj;
    if( operator != other.operator )
      return false;
    return token.equals( other.token );
  }

  /**
   * @return the token
   */
  @Nonnull
  public Object getToken()
  {
    return token;
  }

  /**
   * @return the operator
   */
  @Nonnull
  public SearchCondition.SearchTermOperator getOperator()
  {
    return operator;
  }
}
