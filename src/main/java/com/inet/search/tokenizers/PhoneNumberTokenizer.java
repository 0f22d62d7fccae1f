/*
 * Turns a phone-number value into search tokens. The value's string form is split on semicolons
 * and commas, and each entry is tokenized on its own. The `type` bit mask picks the output: SEARCH
 * adds the digits-only form, and BOOSTING adds international and national prefix variants, the raw
 * entry and its digit groups. Every token goes into one shared set, which `collectNewDigitGroups`
 * reads to skip groups that some earlier token already starts with.
 */
package com.inet.search.tokenizers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Tokenizer for phone numbers
 */
public class PhoneNumberTokenizer implements SearchTokenizer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> tokens( @Nullable Object value, int type )
    {
        // A null value yields an empty set rather than a set holding a token for "null".
        if( value == null )
        {
            return Collections.emptySet();
        }

        HashSet<String> result = new HashSet<>();

        // The split pattern is a regex alternation, so empty pieces such as the one between ";;"
        // are dropped and produce no tokens.
        for( String phone : splitAndDropEmpty( value.toString(), ";|," ) )
        {
            String phoneWithoutSpecialCharacters = digitsOnly( phone );

            // Both bits may be set at once, and then both branches add to the same set.
            if( ( type & SearchTokenizer.SEARCH ) > 0 )
            {
                result.add( phoneWithoutSpecialCharacters );
            }
            if( ( type & SearchTokenizer.BOOSTING ) > 0 )
            {
                // `without` keeps a "+" only when it comes before every digit, so "(+1) 2" becomes
                // "+12".
                String without = normalizePhoneNumber( phone );
                int length = phoneWithoutSpecialCharacters.length();
                // International numbers get the "+" and "00" forms. A "+49" number also gets the
                // national form with a leading zero: "+49 89 1" gives "0891".
                if( without.startsWith( "+" ) )
                {
                    result.add( "+" + phoneWithoutSpecialCharacters );
                    result.add( "00" + phoneWithoutSpecialCharacters );
                    // This checks the trimmed raw text, so "+ 49 89" does not get the national
                    // form even though its digits start with 49.
                    if( phone.trim().startsWith( "+49" ) )
                    {
                        result.add( "0" + phoneWithoutSpecialCharacters.substring( 2, length ) );
                    }
                }
                else
                {
                    // Without a plus, a leading "00" gets the "+" form and the bare form. A "0049"
                    // number also gets the leading-zero national form.
                    if( phoneWithoutSpecialCharacters.startsWith( "00" ) )
                    {
                        // For example, "0049 89 1" has digits "0049891", which gives "+49891",
                        // "49891" and "0891".
                        result.add( "+" + phoneWithoutSpecialCharacters.substring( 2, length ) );
                        result.add( phoneWithoutSpecialCharacters.substring( 2, length ) );
                        if( phoneWithoutSpecialCharacters.startsWith( "0049" ) )
                        {
                            result.add( "0" + phoneWithoutSpecialCharacters.substring( 4, length ) );
                        }
                    }
                }

                // The raw entry is kept untrimmed, so a space after a comma stays in the token.
                result.add( phone );

                // Digit groups are added only when no token already starts with them, which avoids
                // tokens that are just prefixes of numbers already present.
                result.addAll( collectNewDigitGroups( result, phone ) );
            }

        }
        return result;
    }

    private List<String> collectNewDigitGroups( Set<String> result, String phone )
    {
        List<String> list = new ArrayList<>();
        // Groups come from the raw entry, so "+49 (89) 1" gives "49", "89" and "1".
        for( String part : splitDigitGroups( phone ) )
        {
            if( !result.contains( part ) && !list.contains( part ) )
            {
                boolean newPart = true;
                // This scans every token so far, including tokens from earlier entries. In the
                // "+49 89 1" case, "49" is dropped because "49891" starts with it.
                for( String number : result )
                {
                    if( number.startsWith( part ) )
                    {
                        newPart = false;
                    }
                }

                if( newPart )
                {
                    list.add( part );
                }
            }
        }
        return list;
    }

    private List<String> splitDigitGroups( String source )
    {
        // Each run of non-digits becomes one space, which makes a leading separator give an empty
        // first piece that is then removed.
        return splitAndDropEmpty( source.replaceAll( "[^0-9]+", " " ), " " );
    }

    private List<String> splitAndDropEmpty( String source, String by )
    {
        // The list is copied because Arrays.asList is fixed-size, and removing from the end keeps
        // the remaining indexes valid.
        ArrayList<String> arrayList = new ArrayList<>( Arrays.asList( source.split( by ) ) );
        for( int i = arrayList.size() - 1; i >= 0; i-- )
        {
            if( arrayList.get( i ).isEmpty() )
            {
                arrayList.remove( i );
            }
        }
        return arrayList;
    }

    private String digitsOnly( String value )
    {
        return value.replaceAll( "[^0-9]+", "" );
    }

    private String normalizePhoneNumber( final String phone )
    {
        String result = digitsOnly( phone );
        String withPlus = digitsAndPlus( phone );
        if( withPlus.startsWith( "+" ) )
        {
            result = "+" + result;
        }
        return result;
    }

    private String digitsAndPlus( String value )
    {
        return value.replaceAll( "[^0-9+]", "" );
    }
}
