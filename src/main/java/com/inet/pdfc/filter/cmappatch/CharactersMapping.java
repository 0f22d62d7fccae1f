package com.inet.pdfc.filter.cmappatch;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * A characters mapping for a font used in multiple documents
 */
@JsonData
public class CharactersMapping
{
    /**
     * The map representing the mapping of each character of the font<br>
     * key=the characterCodePoint<br>
     * value=the mapped character
     */
    private HashMap<Integer, MappedCharacter> characterMapping;

    /**
     * Create the characters mapping for the font
     */
    public CharactersMapping()
    {
        characterMapping = new HashMap<>();
    }

    /**
     * @return The map representing the mapping of each character of the font<br>
     * key=the characterCodePoint<br>
     * value=the mapped character
     */
    public HashMap<Integer, MappedCharacter> getCharacterMapping()
    {
        return characterMapping;
    }

    /**
     * Add a character to the characterMapping if this character wasn't already mapped.
     *
     * @param characterCodePoint The codePoint of the unmapped character to add to this mapping.
     * @return true if the character was already contained in this mapping, false if it was added
     */
    public boolean addUnmappedCharacter( int characterCodePoint )
    {
        // The return value is inverted from the usual map convention: true means nothing was
        // added.
        if( !characterMapping.containsKey( characterCodePoint ) )
        {
            characterMapping.put( characterCodePoint, new MappedCharacter() );
            return false;
        }
        return true;
    }

    /**
     * Return whether the characters mapping is considered finished, that is it is not empty and every mapped
     * character has a confidence of at least 0.5.
     *
     * @return true if the mapping contains characters and all of them have a confidence of at least 0.5, false
     * otherwise
     */
    public boolean isFinished()
    {
        // An empty mapping is never finished, so a newly registered font keeps being analysed.
        if( characterMapping.isEmpty() )
        {
            return false;
        }
        for( MappedCharacter mappedCharacter : characterMapping.values() )
        {
            // A single character below 0.5 keeps the whole font unfinished.
            if( mappedCharacter.getConfidence() < 0.5 )
            {
                return false;
            }
        }
        return true;
    }
}
