package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;

/**
 * One element-granular run of the diff between two lists of drawable elements.
 */
@InternalApi
public class ElementDiffRun {

	@InternalApi
	public enum ElementDiffOperation {
		/**
		 * The indicated number of elements in the left list was deleted
		 * (after applying the earlier diffs).
		 */
		DELETE,
		/**
		 * The indicated number of elements from the right list was inserted.
		 */
		INSERT,
		/**
		 * The indicated number of elements match between left and right list.
		 */
		EQUAL
	}

	/**
	 * Read directly by ElementDiffSegment in the same package, so the field and its meaning are
	 * shared with that class.
	 */
	ElementDiffOperation operation;
	/**
	 * Number of elements the run covers: DELETE counts left elements, INSERT right ones, EQUAL
	 * both sides at once.
	 */
	int diffLength;

	/**
	 * Creates a new run object with the given type and length.
	 *
	 * @param operation The type of diff
	 * @param diffLength The length of input tokens affected by the run
	 */
	public ElementDiffRun( ElementDiffOperation operation, int diffLength )
	{
		this.operation = operation;
		this.diffLength = diffLength;
	}

	/**
	 * @return The type of this run
	 */
	public ElementDiffOperation getOperation()
	{
		return operation;
	}

	/**
	 * @return The length of input tokens affected by the run
	 */
	public int getDiffLength()
	{
		return diffLength;
	}

	@Override
	public String toString()
	{
		return "ElementDiffRun(" + operation + ",\"" + diffLength + "\")";
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = diffLength;
		// Operation and length are the only fields equals compares, so the hash is built from
		// exactly these two.
		return (prime * result) + (operation == null ? 0 : operation.hashCode());
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( (obj == null) || (getClass() != obj.getClass()) )
		{
			return false;
		}
		ElementDiffRun other = (ElementDiffRun)obj;
		if( operation != other.operation )
		{
			return false;
		}
		if( diffLength != other.diffLength )
		{
			return false;
		}
		return true;
	}

}
