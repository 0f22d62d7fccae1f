package com.inet.search.index;

/**
 * A group of IDs that a {@link TagIndex} hands to {@link SearchResultHolder#addEntries} in one call, for example all
 * IDs of one token. The holder adds every ID of it.
 *
 * @param <ID> the id type
 */
interface IdIterable<ID> extends Iterable<ID>
{
}
