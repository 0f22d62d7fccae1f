package com.inet.search.index;

import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchExpression;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Brings the children of an {@link AndSearchExpression} into the form in which the engine applies them one after the
 * other as narrowing steps.
 */
class ExpressionNormalizer
{

    private ExpressionNormalizer()
    {
        // static only
    }

    /**
     * Normalize an And expression. The given expression is not changed.
     * <li>nested And expressions are flattened into the parent, so an empty And expression, which restricts nothing,
     * disappears
     * <li>an Or expression with one child is replaced by the child
     * <li>subtract expressions are moved to the end, because they can only remove entries that were found before
     *
     * @param expression the expression
     * @return a new normalized expression
     */
    @Nonnull
    static AndSearchExpression normalize( @Nonnull AndSearchExpression expression )
    {
        List<SearchExpression> positive = new ArrayList<>();
        List<SearchExpression> subtract = new ArrayList<>();
        collect( expression, positive, subtract );
        AndSearchExpression result = new AndSearchExpression();
        result.addAll( positive );
        result.addAll( subtract );
        return result;
    }

    /**
     * Add the children of an And expression to the lists.
     *
     * @param expression the And expression
     * @param positive the children that find entries
     * @param subtract the children that remove entries
     */
    private static void collect( List<SearchExpression> expression, List<SearchExpression> positive,
                                 List<SearchExpression> subtract )
    {
        for( SearchExpression child : expression )
        {
            while( child.getType() == SearchExpression.Type.Or && ((OrSearchExpression)child).size() == 1 )
            {
                child = ((OrSearchExpression)child).get( 0 );
            }
            switch( child.getType() )
            {
                case And:
                    collect( (AndSearchExpression)child, positive, subtract );
                    break;
                case Subtract:
                    subtract.add( child );
                    break;
                default:
                    positive.add( child );
                    break;
            }
        }
    }
}
