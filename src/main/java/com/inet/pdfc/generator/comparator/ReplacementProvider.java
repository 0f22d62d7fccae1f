package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.util.Pair;

import java.util.List;

/**
 * Interface to implement for providing replacements for PDFC White list.
 */
@InternalApi
public interface ReplacementProvider {

	/**
	 * Returns a list of replacements. A replacement is a pair of String which
	 * are interpreted as equals. A simple example of a replacement is "a" -&gt;
	 * "ä", so the strings "Möbel" and "Mobel" will be interpreted as equals.
	 * @param config config to use
	 * @return a list of replacements, not null.
	 */
	public List<Pair<String>> getReplacements( IProfile config );

	/**
	 * Returns the maximum number of replacements which shall be used to
	 * calculate the replacement matches.
	 * @param config config to use
	 * @return the max number of replacements.
	 */
	public int getMaximumReplacementsPerMatch( IProfile config );

}
