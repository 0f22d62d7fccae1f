package com.inet.search.command;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A SearchExpression implementation with one condition like searching for
 * <code>Some_Column_Name</code> that <code>Equals</code> the value 12345
 */
@InternalApi
public class SearchCondition implements SearchExpression
{

  /**
   * Values which can used for search conditions
   */
  public enum SearchTermOperator
  {
      /** the value for this tag must be equal the search term */
      Equals,
      /** the value for this tag must start with the search term */
      StartsWith,
      /** the value for this tag can contain the search term */
      Contains,
      /** the value for this tag must be greater then the search term */
      GT,
      /** the value for this tag must be greater or equal the search term */
      GE,
      /** the value for this tag must be less then the search term */
      LT,
      /** the value for this tag must be less or equal the search term */
      LE,
      /** the value for this tag must be not equals the search term */
      Unequals,
      /** the value for this tag must be between two values */
      BETWEEN,
      /** the value for this tag must not be between two values */
      NOT_BETWEEN,
      /** the value for this tag must be one of the values in a list or set */
      IN
  };

  private final String leftOperand;

  private final SearchTermOperator operator;

  private final Object rightOperand;

  private final boolean fromTextParser;

  /**
   * Create a {@link SearchExpression} with one condition like for searching for
   * <code>Some_Column_Name</code> that <code>Equals</code> the value <code>12345</code>
   *
   * @param leftOperand normally a search text, for example a column name
   * @param searchTermOperator condition operator
   * @param rightOperand the value or list of values this term should match
   */
  public SearchCondition( @Nullable String leftOperand,
                          @Nonnull SearchTermOperator searchTermOperator,
                          @Nullable Object rightOperand )
  {
    this( leftOperand, searchTermOperator, rightOperand, false );
  }

  /**
   * Create a {@link SearchExpression} with one condition like for searching for
   * <code>Some_Column_Name</code> that <code>Equals</code> the value <code>12345</code>
   *
   * @param leftOperand normally a search text, for example a column name
   * @param searchTermOperator condition operator
   * @param rightOperand the value or list of values this term should match
   * @param fromTextParser true if this condition is created from parsed search phrase from the text search
   */
  public SearchCondition( @Nullable String leftOperand,
                          @Nonnull SearchTermOperator searchTermOperator,
                          @Nullable Object rightOperand,
                          boolean fromTextParser )
  {
    // Operator is always required; right operand is required only when there is no left operand,
    // so a condition never has both missing.
    this.operator = Objects.requireNonNull( searchTermOperator );
    if( leftOperand == null )
    {
      Objects.requireNonNull( rightOperand );
    }
    this.leftOperand = leftOperand;
    this.rightOperand = rightOperand;
    this.fromTextParser = fromTextParser;
  }

  /**
   * Create a {@link SearchExpression} with one condition like for searching for
   * <code>Some_Column_Name</code> that <code>Equals</code> the value <code>12345</code>
   *
   * @param cond search condition which value should reused and a new operator
   * @param searchTermOperator condition operator
   */
  public SearchCondition( SearchCondition cond,
                          @Nonnull SearchTermOperator searchTermOperator )
  {
    // Copies operands and the text parser flag and changes only the operator.
    this( cond.leftOperand, searchTermOperator, cond.rightOperand, cond.fromTextParser );
  }

  /**
   * Get the term to search on
   *
   * @return the term to search on
   */
  @Nullable
  public String getLeftOperand()
  {
    return leftOperand;
  }

  /**
   * Get the {@link SearchTermOperator}
   *
   * @return the {@link SearchTermOperator}
   */
  @Nonnull
  public SearchTermOperator getOperator()
  {
    return operator;
  }

  /**
   * get term value that should be the matching term in the search phrase
   *
   * @return get term value that should be the matching term in the search phrase
   */
  @Nonnull
  public Object getRightOperand()
  {
    // Can be null despite the annotation when a left operand was given.
    return rightOperand;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Type getType()
  {
    return Type.Condition;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEmpty()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    // fromTextParser is left out of hashCode and equals, so parsed and built conditions with the
    // same operands are equal.
    return Objects.hash( leftOperand, operator, rightOperand );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj == null )
    {
      return false;
    }
    if( obj.getClass() != getClass() )
    {
      return false;
    }
    SearchCondition other = (SearchCondition)obj;
    return Objects.equals( leftOperand, other.leftOperand ) && Objects.equals( operator, other.operator )
           && Objects.deepEquals( rightOperand, other.rightOperand );
  }

  /**
   * Indicates whether this expression was created from a text search or is it directly in the expression.
   *
   * @return {@code true} if this condition was part of the phrase searched for by the text of a search bar
   */
  public boolean isFromTextExpression()
  {
    return fromTextParser;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void toPhrase( @Nonnull StringBuilder phraseBuilder, @Nonnull IndexSearchEngine<?> searchEngine,
                        boolean toGenericLocale )
  {
    if( leftOperand != null )
    {
      SearchTag displayTag = toGenericLocale ? null : searchEngine.getTag( leftOperand );
      phraseBuilder
          .append( TextSearchCommandBuilder
              .normalizedTagDisplayName( displayTag == null ? leftOperand
                                                            : displayTag.getDisplayName() ) )
          .append( ':' );
    }
    switch( operator )
    {
      case Contains:
        // Falls through to StartsWith so Contains writes a leading asterisk followed by the value.
        phraseBuilder.append( '*' );
      case StartsWith:
        if( rightOperand != null )
        {
          phraseBuilder.append( rightOperand );
        }
        break;
      case Equals:
      case GT:
      case GE:
      case LT:
      case LE:
      case Unequals:
        if( rightOperand != null )
        {
          String valueString = rightOperand.toString();
          // Values with a space are quoted so they parse back as one term.
          boolean needQuote = valueString.indexOf( ' ' ) >= 0;
          if( leftOperand != null )
          {
            SearchTag tag = searchEngine.getTag( leftOperand );
            if( tag != null )
            {
              switch( tag.getDataType() )
              {
                case IntegerMap:
                case StringMap:
                  // Map values are always quoted since display values may hold spaces or symbols.
                  needQuote = true;
                  Map<Comparable<?>, String> mapData = (Map<Comparable<?>, String>)tag.getMapData();
                  // For the generic form the localized display value is swapped for its map key,
                  // matched after normalizing both sides.
                  if( toGenericLocale )
                  {
                    // replace the display value with the key of the map
                    String normalized = PhraseSearchExpression.normalize( valueString );
                    boolean found = false;
                    for( Map.Entry<Comparable<?>, String> e : mapData.entrySet() )
                    {
                      String v = PhraseSearchExpression.normalize( e.getValue() );
                      if( normalized.equals( v ) )
                      {
                        valueString = e.getKey().toString();
                        found = true;
                        break;
                      }
                    }
                    if( !found )
                    {
                      // A display value with no map entry cannot be written in generic form, so
                      // the whole phrase fails.
                      throw new UnsupportedOperationException( "Value: " + normalized );
                    }
                  }
                  break;
                default:
                  break;
              }
            }
          }
          switch( operator )
          {
            case Equals:
              // Equals is always quoted, which marks an exact match when the phrase is parsed
              // back.
              needQuote = true;
              break;
            case GT:
              phraseBuilder.append( '>' );
              break;
            case GE:
              phraseBuilder.append( ">=" );
              break;
            case LT:
              phraseBuilder.append( '<' );
              break;
            case LE:
              phraseBuilder.append( "<=" );
              break;
            case Unequals:
              phraseBuilder.append( "<>" );
              break;
            default:
              break;
          }
          String quote = "";
          if( needQuote )
          {
            // Double quotes unless the value already holds one; a value with both kinds of quote
            // is not escaped.
            if( valueString.indexOf( '"' ) < 0 )
            {
              quote = "\"";
            }
            else
            {
              quote = "'";
            }
          }
          phraseBuilder.append( quote ).append( valueString ).append( quote );
        }
        break;
      default:
        // BETWEEN, NOT_BETWEEN and IN have no phrase form and always throw here.
        throw new UnsupportedOperationException( "Operation: " + operator );
    }
  }

}
