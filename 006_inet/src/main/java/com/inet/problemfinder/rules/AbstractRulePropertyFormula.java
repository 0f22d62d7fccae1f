package com.inet.problemfinder.rules;

import com.inet.annotations.PublicApi;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.FormulaField;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Check some FormulaFields in Report and its elements
 */
@PublicApi
public abstract class AbstractRulePropertyFormula implements ProblemFinderRule
{

	/**
	 * Formulas already checked in the current run; cleared at the start of each findErrors call,
	 * so one instance must not run two checks at once.
	 */
	private Set<FormulaField> visitedFormulas = new HashSet<FormulaField>();

	@Override
	public List<ProblemFinderWarning> findErrors(Engine engine)
	{
		visitedFormulas.clear();
		List<ProblemFinderWarning> problems = new LinkedList<ProblemFinderWarning>();
		if(engine == null)
		{
			return problems;
		}

		try
		{
			// Walks areas, then sort fields, then groups; a ReportException at any point stops the
			// walk and returns the warnings gathered so far.
			for (int i = 0; i < engine.getAreaCount(); i++)
			{
				checkComponent(engine, problems, engine.getArea(i));
			}
			for(int i = 0 ; i < engine.getFields().getSortFieldsCount(); i++)
			{
				List<ProblemFinderWarning> probs = checkObjectFormulas(engine, engine.getFields().getSortField(i));
				if(probs == null){
					// Null means the thread was interrupted, and it is passed up so the caller can
					// stop.
					return null;
				}
				problems.addAll(probs);
			}
			// Group indexes here run from 1 to getGroupCount(), not from 0.
			for(int i = 1; i <= engine.getGroupCount();i++){
				List<ProblemFinderWarning> probs = checkObjectFormulas(engine, engine.getGroup(i));
				if(probs == null){
					return null;
				}
				problems.addAll(probs);
			}
		}
		catch(ReportException e)
		{
			if(BaseUtils.isDebug())
			{
				BaseUtils.debug(e);
			}
		}
		return problems;
	}

	/**
	 * @param engine engine
	 * @param problemFinderWarnings problemFinderWarnings
	 * @param component component
	 */
	private void checkComponent(Engine engine, List<ProblemFinderWarning> problemFinderWarnings, ReportComponent component)
	{
		if(component == null)
		{
			return;
		}
		List<? extends ReportComponent> subComponents = component.getSubComponents();
		if (subComponents != null)
		{
			// Sub-components are checked before the component's own property formulas, depth
			// first.
			for(ReportComponent c : subComponents){
				checkComponent(engine, problemFinderWarnings, c);
			}
		}

		for(FormulaField ff : component.getPropertyFormulas())
		{
			try{
				ProblemFinderWarning warning = checkFormula(engine, ff, component);
				visitedFormulas.add(ff);
				if(warning != null)
				{
					problemFinderWarnings.add(warning);
				}
			}catch(Exception e){
				if(BaseUtils.isDebug())
				{
					BaseUtils.debug(e);
				}
			}
		}
	}

	/**
	 * check all formular field in the object. The formula method must not have parameters, must return a FormulaField
	 * object, and must not be decorated with @Deprecated
	 * @param engine engine
	 * @param object group or sort field
	 * @return	returns a List of warnings,
	 * 			empty list if nothing were found
	 * 			null if the Thread was interrupted and should finish itself
	 */
	private List<ProblemFinderWarning> checkObjectFormulas(Engine engine, Object object){
		List<ProblemFinderWarning> warnings = new LinkedList<ProblemFinderWarning>();
		if(object == null){
			return warnings;
		}
		Method [] methods = object.getClass().getMethods();
		for(Method m: methods){
			// Only public no-argument getters returning FormulaField that are not @Deprecated are
			// invoked, found by reflection.
			if(m.getReturnType() == FormulaField.class
					&& m.getParameterTypes().length == 0
					&& m.getAnnotation(Deprecated.class) == null){
				try{
					FormulaField ff = (FormulaField) m.invoke(object, (Object[]) null);
					if(ff != null){
						visitedFormulas.add(ff);
						ProblemFinderWarning warning = checkFormula(engine, ff, object);
						if(warning != null)
						{
							warnings.add(warning);
						}
					}
				}catch(Exception e){
					if(BaseUtils.isDebug())
					{
						BaseUtils.debug(e);
					}
				}
			}
			// Interruption is checked after each method, so an interrupted thread stops part way
			// through one object.
			if(Thread.currentThread().isInterrupted())return null;
		}
		return warnings;
	}

	/**
	 * Entry point for the rule
	 * @param engine engine
	 * @param formulaField the field to be checked
	 * @param component the report component that holds the field
	 * @return a ProblemFinderWarning or null
	 */
	protected abstract ProblemFinderWarning checkFormula(Engine engine, FormulaField formulaField, Object component);


}
