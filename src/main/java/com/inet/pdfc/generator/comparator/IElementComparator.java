package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.model.DrawableElement;

import java.io.Serializable;

/**
 * Interface for different strategies to compare {@link DrawableElement}s with
 * each other.
 */
@InternalApi
public interface IElementComparator extends Serializable {

	/**
	 * Compares two elements and returns whether they are equal.
	 * @param o1 element from first pdf file to compare
	 * @param o2 element from second pdf file to compare
	 * @return true if similar, false otherwise
	 */
	public boolean isEqual( DrawableElement o1, DrawableElement o2 );
	
	/**
	 * Initializes the comparator with the given config.
	 * @param config the config to use
	 */
	default void init( IProfile config ) {
	}
}
