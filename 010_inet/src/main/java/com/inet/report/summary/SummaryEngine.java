/*
 * Computes summary field values as rows arrive: addSummary builds one state per used summary
 * field, pairing ChangeEvaluators, a SummaryFunction that accumulates values and a SummaryStore
 * keyed by group index. Callers run init, then processRow for each row and endGroup for each
 * flush; only running states see rows, while endGroup finishes all of them. getSummaryValue yields
 * a store only once its state is finished, and reset returns every state to uninitialized with an
 * empty store.
 */
package com.inet.report.summary;

import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.config.ConfigKey;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.rowsource.RowComparer;
import com.inet.report.rowsource.StopException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Calculates the values of the summary fields of a report.
 */
public class SummaryEngine implements SummaryListener{

	/**
	 * At level 8 or below a new store defaults to the function's empty result; above it the
	 * default is null.
	 */
	private static final ConfigValue<Integer> compatibilityLevel = new ConfigValue<Integer>(ConfigKey.COMPATIBILITY_LEVEL);
	final private SummaryContext context;
	/**
	 * One state per summary field; adding the same field again replaces the earlier state.
	 */
	private Map<SummaryField,SummaryState> states = new HashMap<SummaryField,SummaryState>();
	private static Comparator<Object> comparator = new RowComparer();
	private final int groupCount;

	public SummaryEngine(SummaryContext context,FormulaCalendarUtil calendar,boolean usePreview,int groups) {
		this.context = context;
		this.groupCount = groups;
	}

	public void init() {
		for (SummaryState state : states.values()) {
			state.init();
		}
	}

	public void reset(){
		for (SummaryState state : states.values()) {
			state.reset();
		}
	}

	/**
	 * add a new summary to be aggregated
	 * @param sumField
	 * @param level
	 * @param nth
	 * @throws ReportException
	 */
	public void addSummary(SummaryField sumField, int level, int nth) throws ReportException{
		// Fields without a source field or not in use get no state, so getSummaryValue returns
		// null for them.
		if (sumField != null && sumField.getField() != null && sumField.isUsed()) {
			SummaryState state = SummaryState.create(sumField, this, level, nth, this.groupCount );
			states.put(sumField, state);
		}
	}

	Object getFieldValue( Field field ) throws ReportException{
		if ( field instanceof PromptField ) {
			PromptField promptField = (PromptField) field;
			if ( promptField.getAllowMultipleValues() ) {
				// A multi-value prompt gives one element per group: current group 3 reads index 2.
				return ((Object[])promptField.getValue())[context.getCurrentGroup() - 1];
			}
			return promptField.getValue();
		}
		return context.getFieldValue( false, field );
	}


	@Override
	public void processRow( int rowNumber ) throws ReportException, StopException{
		// Checked before any state sees the row, so on a stop no state processes it.
		if (this.context.shouldStop() ) {// stop processing if the context requests it
			throw new StopException();
		}

		for (SummaryState state : states.values()) {
			if(state.isRunning()){
				state.processRow(rowNumber);
			}
		}
	}

	@Override
	public void endGroup(int groupRow) {
		// Unlike processRow this reaches every state, running or not, and marks each one finished.
		for ( SummaryState state : states.values()) {
			state.endGroup(groupRow);
		}
	}

	/**
	 * @return a map of all (summary field -> store) pairs
	 */
	public Map<SummaryField,SummaryStore> getValues(){
		Map<SummaryField,SummaryStore> result = new HashMap<SummaryField,SummaryStore>(states.size());
		for (SummaryState state : states.values()) {
			result.put(state.summaryField, state.store);
		}
		return result;
	}

	/**
	 * Zero-based store key from the current group number, e.g. group 1 gives key 0.
	 */
	private int getGroupIndex(){
		int result=context.getCurrentGroup();
		result--;
		return result;
	}

	/**
	 * A finished state's store is returned at once; an uninitialized state is first registered as
	 * a context listener and then asked again, and a running state makes getResult throw.
	 */
	public SummaryStore getSummaryValue(SummaryField field)throws ReportException{
		SummaryState state = states.get(field);
		if(state !=null){
			SummaryStore store = state.getResult();
			if(store!=null){
				return store;
			}
			context.addListener(state);
			return state.getResult();
		}
		return null;
	}

	private static abstract class SummaryState implements SummaryListener{


		/**
		 * Running totals get a change evaluator from the change field and a reset evaluator from
		 * the reset field; fields with neither change field nor group get SimpleState; the rest
		 * get GroupState, whose reset evaluator watches the change field. A non-negative level or
		 * topn makes ChangeEvaluator.create return an NthChangeEvaluator unless the field is a
		 * non-empty formula of value type 8.
		 */
		public static SummaryState create(SummaryField field,SummaryEngine owner,int level,int topn, int groupCount)throws ReportException{
			SummaryState state;
			if(field.getRunningTotal()){
				state = new RunningTotalState();
				state.changeEvaluator = ChangeEvaluator.create(owner, field.getChangeField(), level);
				state.resetEvaluator = ChangeEvaluator.create(owner, field.getResetField(), topn);
			}else if(field.getChangeField()==null && field.getGroup()==null){
				state = new SimpleState();
			}else{
				state = new GroupState();
				state.resetEvaluator = ChangeEvaluator.create(owner, field.getChangeField(), level);
			}
			state.owner = owner;
			state.summaryField = field;
			state.primaryField = field.getField();
			state.secondaryField = field.getField2nd();
			state.function = SummaryFunction.create(field.getSummaryOperation(), field.getSummaryNth(), groupCount, !field.getRunningTotal(), false, SummaryEngine.comparator );

			state.store = SummaryStore.create(field, groupCount, (compatibilityLevel.get() <= 8) ? state.function.getEmptyResult() : null );
			if(BaseUtils.isParanoid()){
				BaseUtils.paranoid("### Created Summary State Machine for field '"+field.getName()+"' ###");
				BaseUtils.paranoid("State type is   : "+state.getClass().getSimpleName());
				BaseUtils.paranoid("ResetEvaluator  : "+state.resetEvaluator);
				BaseUtils.paranoid("ChangeEvaluator : "+state.changeEvaluator);
				BaseUtils.paranoid("Using Store type: "+ (state.store!=null?state.store.getClass().getSimpleName():null));
				BaseUtils.paranoid("Function type is: "+(state.function!=null?state.function.getClass().getSimpleName():null));
			}
			// Key 0 starts with the empty function's result, e.g. 0 for a count and null for an
			// average.
			state.store.setValue(state.function.computeResult(), 0);
			return state;
		}

		public void reset(){
			runState = RunState.uninitialized;
			store.reset();
		}

		private SummaryField summaryField;
		SummaryStore store;
		SummaryFunction function;
		private ChangeEvaluator changeEvaluator;
		private ChangeEvaluator resetEvaluator;
		Field primaryField;
		Field secondaryField ;
		SummaryEngine owner;

		/**
		 * uninitialized until init, running while rows arrive, finished after endGroup; only reset
		 * returns a state to uninitialized.
		 */
		enum RunState{
			uninitialized,running,finished
		}
		private RunState runState = RunState.uninitialized;

		@Override
		public abstract void processRow(int row)throws ReportException ;

		@Override
		public void endGroup(int groupRow) {
			runState = RunState.finished;
		}

		public void init() {
			if(runState==RunState.uninitialized){
				runState=RunState.running;
			}
		}

		public boolean isRunning(){
			return runState == RunState.running;
		}

		/**
		 * Null while uninitialized and an exception while running, so a half-computed summary is
		 * never read.
		 */
		public SummaryStore getResult() throws ReportException{
			if(runState==RunState.uninitialized){
				return null;
			}
			if(runState==RunState.running){
				throw ReportExceptionFactory.createReportException(ErrorCode.ReadOnSummaryInCaluclation);
			}
			return store;
		}

		public boolean shouldReset(int row)throws ReportException {
			return resetEvaluator != null && resetEvaluator.hasChanged(row);
		}

		/**
		 * True when the change evaluator reports no change, which RunningTotalState treats as a
		 * row to skip; with no evaluator nothing is skipped.
		 */
		public boolean shouldChange(int row) throws ReportException {
			return changeEvaluator != null && !changeEvaluator.hasChanged(row);
		}

	}

	private static class RunningTotalState extends SummaryState{

		@Override
		public void processRow(int row) throws ReportException {
			boolean needsUpdate=false;
			if(shouldReset(row)){
				function.reset();
				needsUpdate=true;
			}

			if(shouldChange(row)){
				// A skipped row right after a reset still writes the cleared result, so the group
				// does not keep the old total.
				if(needsUpdate){
					store.setValue(function.computeResult(), owner.getGroupIndex());
				}
				return;
			}

			Object primary = owner.getFieldValue(primaryField);
			Object secondary= (secondaryField==null) ? null : owner.getFieldValue(secondaryField);
			function.accumulate(primary, secondary);
			store.setValue(function.computeResult(), owner.getGroupIndex());
		}

		@Override
		public void endGroup(int groupRow) {
			super.endGroup(groupRow);
			// The final running value goes under the flushed group row before the function is
			// cleared for the next group.
			store.setValue(function.computeResult(), groupRow);
			function.reset();
		}
	}


	private static class GroupState extends SummaryState{
		private GroupState() {
			super();
		}

		/**
		 * Group index whose rows the function currently holds; results are written under this key.
		 */
		private int lastGroup=0;

		@Override
		public void processRow(int row) throws ReportException {
			if(shouldReset(row)){
				// A reset row first stores the previous group's result: for rows in groups 0, 0, 1
				// the third row writes the aggregate of the first two under key 0, then starts
				// fresh with itself.
				store.setValue(function.computeResult(), lastGroup);
				function.reset();
				lastGroup = owner.getGroupIndex();
			}
			Object primary = owner.getFieldValue(primaryField);
			Object secondary= (secondaryField==null) ? null : owner.getFieldValue(secondaryField);
			function.accumulate(primary, secondary);
		}

		@Override
		public void endGroup(int groupRow) {
			super.endGroup(groupRow);
			// Skips the write when the flushed group row equals lastGroup; the function is cleared
			// either way.
			if(groupRow != lastGroup){
				store.setValue(function.computeResult(), lastGroup);
			}
			function.reset();
		}

		@Override
		public void reset() {
			super.reset();
			lastGroup =0;
		}
	}


	private static class SimpleState extends SummaryState{

		@Override
		public void processRow(int row) throws ReportException {
			// Without evaluators every row a running state receives is accumulated, giving one
			// result per flushed group row.
			Object primary = owner.getFieldValue(primaryField);
			Object secondary= (secondaryField==null) ? null : owner.getFieldValue(secondaryField);
			function.accumulate(primary, secondary);
		}

		@Override
		public void endGroup(int groupRow) {
			super.endGroup(groupRow);
			store.setValue(function.computeResult(), groupRow);
			function.reset();
		}

	}
}
