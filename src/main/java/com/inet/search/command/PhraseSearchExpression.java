package com.inet.search.command;

import com.inet.annotations.InternalApi;

import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Search for a phrase of several words in the given order, for example a quoted text in the search field. The engine
 * first searches the single tokens of the phrase and then checks that the whole phrase is contained in the value.
 */
@InternalApi
public class PhraseSearchExpression implements SearchExpression
{

    private final String leftOperand;

    private final String phrase;

    private final Collection<String> tokens;

    private final SearchCondition.SearchTermOperator operator;

    /**
     * Create a phrase expression.
     *
     * @param leftOperand the tag to search in, or null to search in all suggested tags
     * @param phrase the phrase as entered
     * @param tokens the tokens of the phrase which are searched in the index
     */
    public PhraseSearchExpression( @Nullable String leftOperand, @Nonnull String phrase,
                                   @Nonnull Collection<String> tokens )
    {
        this( leftOperand, SearchCondition.SearchTermOperator.Equals, phrase, tokens );
    }

    /**
     * Create a phrase expression that finds the entries which contain the phrase (operator Equals) or the entries with
     * a value in the tag which do not contain it (operator Unequals).
     *
     * @param leftOperand the tag to search in, or null to search in all suggested tags
     * @param operator Equals or Unequals
     * @param phrase the phrase as entered
     * @param tokens the tokens of the phrase which are searched in the index
     * @throws IllegalArgumentException for another operator
     */
    public PhraseSearchExpression( @Nullable String leftOperand, @Nonnull SearchCondition.SearchTermOperator operator,
                                   @Nonnull String phrase, @Nonnull Collection<String> tokens )
    {
        if( operator != SearchCondition.SearchTermOperator.Equals && operator != SearchCondition.SearchTermOperator.Unequals )
        {
            throw new IllegalArgumentException( "Phrases are searched with Equals or Unequals only: " + operator );
        }
        this.leftOperand = leftOperand;
        this.operator = operator;
        this.phrase = Objects.requireNonNull( phrase );
        this.tokens = Objects.requireNonNull( tokens );
    }

    /**
     * Normalize a text for comparing phrases: lower case, every run of characters which are neither letters nor digits
     * becomes one space, and there are no leading or trailing spaces. For example "Foo, - Bar!" becomes "foo bar".
     *
     * @param text the text
     * @return the normalized text
     */
    @Nonnull
    public static String normalize( @Nonnull String text )
    {
        StringBuilder builder = new StringBuilder( text.length() );
        boolean separator = false;
        for( int i = 0; i < text.length(); i++ )
        {
            char chr = text.charAt( i );
            if( Character.isLetterOrDigit( chr ) )
            {
                if( separator && builder.length() > 0 )
                {
                    builder.append( ' ' );
                }
                separator = false;
                builder.append( Character.toLowerCase( chr ) );
            }
            else
            {
                separator = true;
            }
        }
        return builder.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType()
    {
        return Type.Phrase;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
    {
        return tokens.isEmpty() && normalize( phrase ).isEmpty();
    }

    /**
     * Get the tag to search in.
     *
     * @return the tag or null for all suggested tags
     */
    @Nullable
    public String getLeftOperand()
    {
        return leftOperand;
    }

    /**
     * Get the phrase as entered.
     *
     * @return the phrase
     */
    @Nonnull
    public String getPhrase()
    {
        return phrase;
    }

    /**
     * Get the operator: Equals finds the entries which contain the phrase, Unequals the entries with a value in the tag
     * which do not contain it.
     *
     * @return the operator
     */
    @Nonnull
    public SearchCondition.SearchTermOperator getOperator()
    {
        return operator;
    }

    /**
     * Get the tokens of the phrase.
     *
     * @return the tokens
     */
    @Nonnull
    public Collection<String> getTokens()
    {
        return tokens;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return Objects.hash( leftOperand, operator, phrase );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj == null || obj.getClass() != getClass() )
        {
            return false;
        }
        PhraseSearchExpression other = (PhraseSearchExpression)obj;
        return Objects.equals( leftOperand, other.leftOperand ) && operator == other.operator && phrase.equals( other.phrase )
               && tokens.equals( other.tokens );
    }
}
