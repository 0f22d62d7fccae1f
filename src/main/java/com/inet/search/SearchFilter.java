package com.inet.search;

/**
 * Score an element of the search results.
 * 
 * @param <E> Type of the search results
 */
public interface SearchFilter<E>
{

    /**
     * @param element the element to be scored
     * @return integer value as score
     */
    public int score( E element );

}
