package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.GroupField;
import com.inet.report.ReportException;
import com.inet.report.formula.FormulaCalendarUtil;

import java.util.Comparator;

/**
 * This class is used by summary fields to evaluate the change and reset state.
 * 
 * 
 */
public abstract class ChangeEvaluator {
	private static final ValueComparator defaultComparator = new ValueComparator();
	private SummaryEngine owner;
	private Field field;

	/**
	 * @param owner
	 *            the owner that will be used to fetch the data
	 * @param field
	 *            the field that is the primary source of information.
	 * @param nth
	 *            if >=0 then the first n elements of each group are flagged as changed/resetted. The row after the n
	 *            element is used as a non reset/change element.
	 * @return the {@link ChangeEvaluator} for the given {@code owner} and {@code field}
	 */
	static ChangeEvaluator create( SummaryEngine owner, Field field, int nth ) {
		ChangeEvaluator result = null;
		// Precedence: a formula of value type 8, then nth >= 0, then a group field, then any other
		// field. A formula of another type falls through to the later choices.
		if ( field instanceof FormulaField && !((FormulaField) field).isEmpty() ) {
			if ( field.getValueType() == 8 ) {
				result = new FormulaChangeEvaluator();
			} else {
				if ( BaseUtils.isWarning() ) {
					BaseUtils.warning(
							"Failed to create the correct ChangeEvaluator for the field " + field.getName() + ", will use default." );
				}
			}
		}

		if ( result == null && nth >= 0 ) {
			result = new NthChangeEvaluator( nth );
		}

		if ( result == null && field instanceof GroupField ) {
			result = new GroupChangeEvaluator( defaultComparator );
		}

		if ( result == null && field != null ) {
			result = new ValueChangeEvaluator( defaultComparator );
		}

		if ( result != null ) {
			result.owner = owner;
			result.field = field;
			return result;
		}
		// A null field with negative nth gives no evaluator. SummaryState then treats every row as
		// neither reset nor skipped.
		return null;
	}



	/**
	 * Get current row and return the new Change/Reset state
	 *
	 *
	 * @param row
	 *            the row to evaluate
	 * @return true if row is flagged as "Change/Reset", false if row is flagged as "No Change/No Reset"
	 * @throws ReportException
	 */
	public abstract boolean hasChanged( int row ) throws ReportException;

	/**
	 * @return the owner
	 */
	public SummaryEngine getOwner() {
		return this.owner;
	}

	/**
	 * @return the field
	 */
	public Field getField() {
		return this.field;
	}

	/**
	 * Instances of this class report a change whenever the formula returns TRUE.
	 * 
	 *
	 */
	public static class FormulaChangeEvaluator extends ChangeEvaluator {

		/**
		 * @throws ReportException
		 * @inheritDoc
		 */
		@Override
		public boolean hasChanged( int row ) throws ReportException {
			Object value = getOwner().getFieldValue( getField() );
			// Only Boolean.TRUE counts as a change; null or non-Boolean results do not.
			return Boolean.TRUE.equals( value );
		}

	}

	public static class ValueChangeEvaluator extends ChangeEvaluator {
		private Object lastValue;
		private boolean first = true;
		private final Comparator<Object> comparator;

		public ValueChangeEvaluator( Comparator<Object> comparator ) {
			if ( comparator == null ) {
				comparator = defaultComparator;
			}
			this.comparator = comparator;
		}

		/**
		 * @throws ReportException
		 * @inheritDoc
		 */
		@Override
		public boolean hasChanged( int row ) throws ReportException {
			Object value = getOwner().getFieldValue( getField() );
			// The first row always reports a change, whatever its value.
			if ( first || comparator.compare( lastValue, value ) != 0 ) {
				first = false;
				lastValue = value;
				return true;
			}
			return false;
		}

	}

	/**
	 * Evaluates changes of the value of a group field.
	 */
	public static class GroupChangeEvaluator extends ChangeEvaluator {
		private Object lastValue;
		private final Comparator<Object> comparator;

		public GroupChangeEvaluator( Comparator<Object> comparator ) {
			if ( comparator == null ) {
				comparator = defaultComparator;
			}
			this.comparator = comparator;
		}

		/**
		 * @inheritDoc
		 */
		@Override
		public boolean hasChanged( int row ) throws ReportException {
			Object value = getOwner().getFieldValue( getField() );
			// lastValue starts as null, so the first row reports a change only if the comparator
			// sees its value as different from null.
			if ( comparator.compare( lastValue, value ) != 0 ) {
				lastValue = value;
				return true;
			}
			return false;
		}
	}

	/**
	 * Specialized {@link ChangeEvaluator} for the nth evaluation scheme. Here {@link #hasChanged(int)} will return true
	 * if the given row is not 0 and at most n.
	 */
	public static class NthChangeEvaluator extends ChangeEvaluator {
		private final int threshold;

		/**
		 * @param n
		 *            the first n values of each group are flagged as changed
		 */
		public NthChangeEvaluator( int n ) {
			threshold = n;
		}

		/**
		 * @throws ReportException
		 * @inheritDoc
		 */
		@Override
		public boolean hasChanged( int row ) throws ReportException {
			// With n = 3, rows 1, 2 and 3 report true, while row 0 and rows above 3 report false.
			// With n = 0 no row reports true.
			return row != 0 && row <= threshold;
		}
	}

	private static class ValueComparator implements Comparator<Object> {

		/**
		 * @inheritDoc
		 */
		@Override
		public int compare( Object o1, Object o2 ) {
			return FormulaCalendarUtil.compareValues( o1, o2 );
		}

	}

}
