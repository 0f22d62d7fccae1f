package com.inet.pdfc.generator.comparator;

import com.inet.pdfc.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A utility to match two strings, which may not be equal directly but related
 * through pattern replacements.
 *
 */
public class ReplacementMatcher {

	private static class Chunk2 {

		private int length;
		private char[] chars;
		private boolean exact;

		public Chunk2( int length, char[] chars )
		{
			this.length = length;
			this.chars = chars;
		}

		public Chunk2( char c )
		{
			this.length = 1;
			this.chars = new char[]{ c };
			this.exact = true;
		}

		@Override
		public String toString()
		{
			return length + Arrays.toString( chars ) + " " + exact;
		}
	}

	private static class TrieNode {

		private List<char[]> endings = new ArrayList<>( 1 );

		private Map<Character, TrieNode> children;

		public TrieNode( char[] ending )
		{
			if( ending != null )
			{
				endings.add( ending );
			}
		}

		public void addEnding( char[] ending )
		{
			endings.add( ending );
		}

		public TrieNode child( char c )
		{
			return children != null ? children.get( Character.valueOf( c ) ) : null;
		}

		public TrieNode addChild( char c, TrieNode node )
		{
			if( children == null )
			{
				children = new HashMap<>();
			}
			return children.put( Character.valueOf( c ), node );
		}

	}

	/**
	 * Iterator over one string; it also holds the cost so far to share the
	 * context while searching.
	 */
	private static class SearchState {

		private String text;
		private char[] pendingChars;
		private int baseOffset = 0;
		private int index = 0;
		private int pendingPos = 0;
		private int cost = 0;

		public SearchState( String text )
		{
			this.text = text;
		}

		public SearchState applyChunk( Chunk2 chunk )
		{
			SearchState next = new SearchState( text );
			next.baseOffset = this.baseOffset + chunk.length;
			// The new index points past the consumed source characters; when the chunk came from
			// pending chars its length is 0, so position stays put.
			next.index = next.baseOffset; // note, chunk contains the current char in some cases
			if( chunk.chars.length > 1 )
			{
				next.pendingChars = chunk.chars;
				// The first replacement character was already matched against the other side, so
				// reading resumes at the second.
				next.pendingPos = 1; // skip current char
			}
			// Exact single characters are free; every replacement costs one.
			next.cost = cost + (chunk.exact ? 0 : 1);
			return next;
		}

		public char nextChar()
		{
			if( pendingChars != null )
			{
				if( pendingPos < pendingChars.length )
				{
					return pendingChars[pendingPos++];
				}
				pendingChars = null;
			}
			return text.charAt( index++ );
		}

		public boolean hasMore()
		{
			if( pendingChars != null && pendingPos < pendingChars.length )
			{
				return true;
			}
			return index < text.length();
		}

		@Override
		public String toString()
		{
			return (pendingChars != null ? new String( pendingChars, pendingPos, pendingChars.length - pendingPos ) : "")
					+ text.substring( baseOffset );
		}
	}

	/**
	 * Orders the pairs with the lowest cost first, then those at later
	 * positions first.
	 */
	private static class PairComparator implements Comparator<Pair<SearchState>> {
		/**
		 * Sorts by combined cost of both sides, then by total progress, descending.
		 */
		public int compareStates( Pair<SearchState> o1, Pair<SearchState> o2 )
		{
			int n1 = o1.get( true ).cost + o1.get( false ).cost;
			int n2 = o2.get( true ).cost + o2.get( false ).cost;
			if( n1 != n2 )
			{
				// Costs stay at most maxCost plus one step, so the subtraction cannot overflow.
				return n1 - n2;
			}
			// give later positions a higher priority
			int offs1 = o1.get( true ).index + o1.get( true ).pendingPos + o1.get( false ).index + o1.get( false ).pendingPos;
			int offs2 = o2.get( true ).index + o2.get( true ).pendingPos + o2.get( false ).index + o2.get( false ).pendingPos;
			if( offs1 != offs2 )
			{
				return offs2 - offs1;
			}
			// Identity hash keeps distinct pairs of equal cost and position from being treated as
			// duplicates by the TreeSet; two distinct pairs can still collide and be dropped.
			return System.identityHashCode( o1 ) - System.identityHashCode( o2 );
		}

		@Override
		public int compare( Pair<SearchState> o1, Pair<SearchState> o2 )
		{
			return compareStates( o1, o2 );
		}
	}

	private int maxCost;
	private TrieNode root;

	/**
	 * Stays at least 1; addReplacementChars raises it to the largest length ratio of any
	 * replacement.
	 */
	private double maxRatio = 1;

	public ReplacementMatcher( int maxCost )
	{
		this.root = new TrieNode( new char[]{ /* root entry */} );
		this.maxCost = maxCost;
	}

	public boolean matches( String leftString, String rightString )
	{
		// quick test: is it locally equal? perfectly valid case
		if( leftString.length() == rightString.length() && leftString.hashCode() == rightString.hashCode() && leftString.equals(rightString) )
			return true;

		// only apply search if the two strings are somehow in a similar size
		double ratio = leftString.length() > rightString.length() ? (double)leftString.length() / rightString.length() : (double)rightString.length() / leftString.length();
		if( ratio > maxRatio )
			return false;

		// begin search and see if we find a path which might be good enough:
		return searchMatch( new SearchState( leftString ), new SearchState( rightString ) );
	}

	/**
	 * Best-first search over both strings for a path of exact characters and
	 * replacements which makes them equal within the cost limit.
	 *
	 * @param leftState the left search state
	 * @param rightState the right search state
	 * @return true if such a path was found
	 */
	private boolean searchMatch( SearchState leftState, SearchState rightState )
	{
		SortedSet<Pair<SearchState>> queue = new TreeSet<>(new PairComparator());
		queue.add( new Pair<SearchState>(leftState, rightState) );
		while( !queue.isEmpty() )
		{
			// pop the cheapest pair of states
			Pair<SearchState> pair = queue.first();
			queue.remove( pair );

			// work on both states of the pair:
			leftState = pair.get( true );
			rightState = pair.get( false );

			List<Chunk2> leftChunks = chunksOf( leftState );
			List<Chunk2> rightChunks = chunksOf( rightState );

			// One side exhausted: success only when both are, since remaining characters cannot be
			// matched.
			if( leftChunks == null || rightChunks == null )
			{
				// match as soon the end is reached and we have not violated the cost limit:
				return leftChunks == null && rightChunks == null;
			}

			// now create all possible paths and store into the queue. Additional, enforce a cutoff
			// when the path exceeds the allowed number of replacements.
			for( Chunk2 leftChunk : leftChunks )
			{
				if( leftChunk.chars.length == 0 )
				{
					continue;
				}
				char leftChar = leftChunk.chars[0];
				for( Chunk2 rightChunk : rightChunks )
				{
					// Chunks pair up only when their first characters agree, exact or replaced.
					if( rightChunk.chars.length == 0 || rightChunk.chars[0] != leftChar )
					{
						continue;
					}

					SearchState left = leftState.applyChunk( leftChunk );
					SearchState right = rightState.applyChunk( rightChunk );
					// Paths over the limit are pruned here, so the queue only holds affordable
					// states.
					if( left.cost + right.cost <= maxCost )
					{
						if( left.hasMore() && right.hasMore() )
						{
							queue.add( new Pair<SearchState>( left, right ) );
						}
						else if( !left.hasMore() && !right.hasMore() )
						{
							// both finished and still in the limit ?
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	private List<Chunk2> chunksOf( SearchState s )
	{
		if( !s.hasMore() )
		{
			return null;
		}

		List<Chunk2> result = new ArrayList<>();
		if( s.pendingChars != null && s.pendingPos < s.pendingChars.length )
		{
			// only report back the remaining parts of the chunk
			char[] c = new char[s.pendingChars.length - s.pendingPos];
			System.arraycopy( s.pendingChars, s.pendingPos, c, 0, c.length );
			// Pending replacement characters consume no source characters, hence length 0.
			result.add( new Chunk2( 0, c ) );
			return result;
		}

		// first, find the child
		char c = s.nextChar();
		TrieNode child = root.child( c );
		int len = 1;
		// The exact single character is always offered as an option, besides any replacement found
		// in the trie.
		result.add( new Chunk2( c ) );

		// follow all nodes until there is no child:
		while( child != null && s.hasMore() )
		{
			// Each trie node with endings marks a replacement whose source spans the characters
			// read so far.
			if( child.endings.size() > 0 )
			{
				for( char[] endings : child.endings )
				{
					result.add( new Chunk2( len, endings ) );
				}
			}
			child = child.child( s.nextChar() );
			len++;
		}
		// Covers the node reached on the last character, which the loop exits before checking.
		if( child != null && child.endings.size() > 0 )
		{
			for( char[] endings : child.endings )
			{
				result.add( new Chunk2( len, endings ) );
			}
		}

		return result;
	}

	/**
	 * Adds a replacement pair from <code>leftString</code> to <code>rightString</code>
	 * as a path in the trie.
	 *
	 *
	 * @param leftString
	 * @param rightString
	 */
	public void addReplacement( String leftString, String rightString )
	{
		addReplacementChars( leftString.toCharArray(), rightString.toCharArray() );
	}

	public void addReplacementChars( char[] leftString, char[] rightString )
	{
		// A zero-length side gives an infinite ratio, which then disables the size check in
		// matches.
		maxRatio = Math.max( maxRatio, (double)leftString.length / rightString.length );
		maxRatio = Math.max( maxRatio, (double)rightString.length / leftString.length );

		// create nodes from this point on:
		TrieNode node = root;
		for( int i = 0; i < leftString.length; i++)
		{
			char c = leftString[i];
			TrieNode child = node.child( c );
			if( child == null )
			{
				// Only the node for the last source character gets the replacement as an ending;
				// intermediate nodes stay without endings.
				child = new TrieNode( i == leftString.length - 1 ? rightString : null );
				node.addChild( c, child );
			}
			else if( i == leftString.length - 1 ) // already exists? add right as ending
			{
				child.addEnding( rightString );
			}
			node = child;
		}
	}
}
