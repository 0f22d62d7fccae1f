/*
 * Checks how Expr.eval turns a condition on one field into formula text: string comparisons, a
 * null test without a value, a comparison missing its value, and fields that differ only by alias.
 */
package com.inet.adhoc.base.model.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.adhoc.base.model.FieldVO;

import org.junit.jupiter.api.Test;

/**
 * Filter expressions of the old ad hoc model are written as record selection formulas.
 */
public class ExprFormulaTest {

    /**
     * Field CITY of table ORDERS, which the formulas below write as {ORDERS.CITY}.
     */
    private static final FieldVO CITY = new FieldVO( "CITY", "ORDERS", 1 );

    @Test
    public void stringConditionsBecomeFormulas() {
        // equal to an empty string also matches null values
        assertEquals( "(ISNULL ({ORDERS.CITY}) OR {ORDERS.CITY} = \"\")", new Expr( CITY, Op.OP_EQUAL, new ExprValue( "", null ) ).eval() );
        // Contains becomes an INSTR test for a position above 0; trim makes the check ignore
        // spaces around the formula.
        assertEquals( "INSTR({ORDERS.CITY}, \"Ber\") > 0", new Expr( CITY, Op.OP_CONTAINS, new ExprValue( "Ber", null ) ).eval().trim() );
    }

    @Test
    public void isNullOnStringWithoutValueTestsEmptyString() {
        assertEquals( "(ISNULL ({ORDERS.CITY}) OR {ORDERS.CITY} = \"\")", new Expr( CITY, Op.OP_NULL, new ExprValue() ).eval() );
    }

    @Test
    public void conditionWithoutValueIsNotWritten() {
        assertThrows( IllegalStateException.class, () -> new Expr( CITY, Op.OP_GREATER, new ExprValue() ).eval() );
    }

    @Test
    public void equalFieldsWithDifferentAliasHaveSameHashCode() {
        FieldVO aliased = new FieldVO( "CITY", "ORDERS", 1 );
        aliased.setAlias( "Town" );
        // The alias does not take part in equals or hashCode, so the aliased field still matches
        // CITY.
        assertEquals( CITY, aliased );
        assertEquals( CITY.hashCode(), aliased.hashCode() );
    }
}
