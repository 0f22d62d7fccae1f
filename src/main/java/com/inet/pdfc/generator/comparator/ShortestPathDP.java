package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of a shortest path DP algorithm as used for the Levenshtein
 * distance of text.
 *
 * @param <T>
 *            The element type
 */
@InternalApi
public class ShortestPathDP<T> {

	/**
	 * Gives the weights of each element.
	 */
	public static interface WeightFunction<T> {

		/**
		 * Gives the cost to substitute the element <code>left</code> into
		 * <code>right</code>.
		 *
		 * @param left
		 * @param right
		 * @return the cost
		 */
		public double substitutionCost( T left, T right );

		/**
		 * Gives the cost to delete the given <code>element</code>.
		 *
		 * @param element
		 * @return the cost
		 */
		public double deletionCost( T element );

		/**
		 * Gives the cost to insert the given <code>element</code>.
		 *
		 * @param element
		 * @return the cost
		 */
		public double insertionCost( T element );
	}

	/**
	 * One step of the found path.
	 */
	@InternalApi
	public class Change {

		@Nullable
		private T from, to;
		private int index1, index2;

		private Change( @Nullable T from, @Nullable T to, int index1, int index2 )
		{
			this.from = from;
			this.to = to;
			this.index1 = index1;
			this.index2 = index2;
		}

		/**
		 * @return the left entry that gets deleted or null
		 */
		@Nullable
		public T getFrom()
		{
			return from;
		}

		/**
		 * @return the right entry that gets insert or null
		 */
		@Nullable
		public T getTo()
		{
			return to;
		}

		/**
		 * @return the index of the first list
		 */
		public int getIndex1()
		{
			return index1;
		}

		/**
		 * @return the index of the second list
		 */
		public int getIndex2()
		{
			return index2;
		}

	}

	private final WeightFunction<T> weights;

	/**
	 *
	 * @param weights
	 */
	public ShortestPathDP( WeightFunction<T> weights )
	{
		this.weights = weights;
	}

	/**
	 * Returns the optimal list of element changes to convert <code>l1</code>
	 * into <code>l2</code>.
	 *
	 * @param l1
	 * @param l2
	 * @return The list of differences
	 */
	@Nonnull
	public List<Change> findPath( List<@Nonnull T> l1, List<@Nonnull T> l2 )
	{
		int n = l1.size();
		int m = l2.size();

		// look up tables
		double[][] d = new double[n + 1][m + 1];
		// Backtrack codes per cell: 0 delete, 1 insert, 2 substitute.
		byte[][] b = new byte[n + 1][m + 1];

		{
			// initialize border values
			// prefetch insertion costs for the second segment
			double[] ins = new double[m];
			for( int j = 0; j < m; j++ )
			{
				ins[j] = weights.insertionCost( l2.get( j ) );
			}

			for( int i = 1; i <= n; i++ )
			{
				d[i][0] = d[i - 1][0] + weights.deletionCost( l1.get( i - 1 ) );
				// Along the first column only deletions are possible.
				b[i][0] = 0; // delete
			}
			for( int j = 1; j <= m; j++ )
			{
				d[0][j] = d[0][j - 1] + ins[j - 1];
				// Along the first row only insertions are possible.
				b[0][j] = 1; // insert
			}

			// main loop
			for( int i = 1; i <= n; i++ )
			{
				T l = l1.get( i - 1 );
				double delCost = weights.deletionCost( l );
				for( int j = 1; j <= m; j++ )
				{
					T c = l2.get( j - 1 );

					// choose the cheapest of delete, insert and substitute
					// (diagonal), preferring substitute on ties
					double d1 = d[i - 1][j] + delCost;
					double d2 = d[i][j - 1] + ins[j - 1];
					double d3 = d[i - 1][j - 1] + weights.substitutionCost( l, c );

					// A substitution is chosen even for two differing elements whenever it is not
					// more expensive, so the weight function decides through its costs.
					if( d3 <= d1 && d3 <= d2 )
					{
						d[i][j] = d3;
						b[i][j] = 2; // replace
					}
					else if( d1 <= d2 )
					{
						d[i][j] = d1;
						b[i][j] = 0; // delete
					}
					else
					{
						d[i][j] = d2;
						b[i][j] = 1; // insert
					}
				}
			}
		}

		// back-tracking
		List<Change> result = new ArrayList<>();
		int i = n, j = m;
		// Walking back from cell (n, m) to (0, 0) yields the changes in reverse, hence the final
		// reverse.
		while( i > 0 || j > 0 )
		{
			switch( b[i][j] )
			{
				case 0 : //delete from left
					i--;
					// Indices recorded are the positions after the step back, so a deletion
					// carries the current right index and a null target.
					result.add( new Change( l1.get( i ), null, i, j ) );
					break;
				case 1 : //insert from right
					j--;
					result.add( new Change( null, l2.get( j ), i, j ) );
					break;
				case 2 : //replace
					i--;
					j--;
					result.add( new Change( l1.get( i ), l2.get( j ), i, j ) );
					break;
			}
		}
		Collections.reverse( result );
		return result;
	}
}
