/*
 * Stands in a formula tree for a variable by name and scope. On every call it looks up the real
 * variable in the runner's collection for that scope and forwards reads, writes, init and
 * dimension calls to it. When no variable of that name exists, the forwarding setters do nothing
 * and the getters return null. The value type is cached in this object once a lookup succeeds.
 */
package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.ast.EvaluableInternal;
import com.inet.report.formula.ast.IVariable;

import java.io.Serializable;

public class VariableReference implements IVariable, Serializable {

	/**
	 * A value of 0 or below means the type is not yet known; getValueType replaces it with the
	 * resolved variable's type.
	 */
	private int type = -1;
	private String name;
	private int scope;
	private Position position;
	
	public VariableReference(int type, String name, int scope) {
		this.type = type;
		this.name = name;
		this.scope = scope;
	}

	public Object eval(IFormulaRunner runner) throws ReportException {
		IVariable var = getVariable(runner);
		return var != null ? var.getValue(runner) : null;
	}
	
	/**
	 * The lookup runs again on each call instead of keeping the Variable, so a variable put into
	 * the collection later, or replaced there, is seen by the next call.
	 */
	private IVariable getVariable(IFormulaRunner runner) {
		Variables v = null;
		// 0 = local, 2 = shared, 3 = store, everything else = global
		switch (scope) {
		case 0:
			v = runner.getLocalVariables();
			break;
		case 2:
			v = runner.getVariableReferences().getShared();
			break;
		case 3:
			v = runner.getVariableReferences().getStore();
			break;
		default:
			v = runner.getVariableReferences().getGlobal();
			break;
		}
		return v.get(name);
	}

	public int getValueType(IFormulaRunner runner) {
		// For example, a reference built with type -1 asks the variable once and keeps its type.
		// If the variable is not found, the field stays -1 and the lookup is tried again on the
		// next call.
		if (type <= 0) {
			IVariable v = getVariable(runner);
			if (v != null) {
				type = v.getValueType(runner);
			}
		}
		return type;
	}
	
	public void checkContext(IFormulaRunner runner, int context) throws ReportException {
	}
	
	public int getEvaluateTime(IFormulaRunner runner) throws ReportException {
		return 0;
	}

	public Evaluable optimize(IFormulaRunner runner) throws ReportException {
		return this;
	}
	
	/**
	 * Variables exist only while the report is being evaluated, so a formula using one can never
	 * be turned into SQL; the error code is passed unchanged to ReportException.
	 */
	public String toSql(IFormulaRunner runner, SqlSyntax sqlSyntax, boolean allowGroup, boolean needGroup) throws ReportException {
		throw new ReportException("Use of variables is not executable on the database.", -150);
	}
	
	public void setReferencing(IFormulaRunner runner) throws ReportException {
	}

	public Position getPosition() {
		return position;
	}

	public void setPosition(Position pos) {
		position = pos;
	}

	public void init(IFormulaRunner runner) throws ReportException {
		IVariable var = getVariable(runner);
		if(var != null){
			var.init(runner);
		}
	}

	public void setValue(Object value, IFormulaRunner runner) {
		IVariable var = getVariable(runner);
		if(var != null){
			var.setValue(value, runner);
		}
	}

	public Object getValue(IFormulaRunner runner) {
		IVariable var = getVariable(runner);
		return var != null ? var.getValue(runner) : null;
	}

	public void setDim(Evaluable size, IFormulaRunner runner) {
		IVariable var = getVariable(runner);
		if(var != null){
			var.setDim(size, runner);
		}
	}

	public Evaluable getDim(IFormulaRunner runner) {
		IVariable var = getVariable(runner);
		return var != null ? var.getDim(runner) : null;
	}

	public void setValueType(int valueType, IFormulaRunner runner) {
		IVariable var = getVariable(runner);
		if(var != null){
			// The cached type changes only when the variable was found, so the cache and the
			// variable's own type stay the same.
			this.type = valueType;
			var.setValueType(valueType, runner);
		}
	}

	public void setWasSet(IFormulaRunner runner) {
		IVariable var = getVariable(runner);
		if(var != null){
			var.setWasSet(runner);
		}
	}

	public String getName() {
		return name;
	}
	
	public EvaluableInternal[] getParameters() {
		return null;
	}
	
	public boolean equals(Object obj) {
		if(obj instanceof VariableReference){
			VariableReference other = (VariableReference) obj;
			// Type takes part in equality and can change through getValueType or setValueType, so
			// two references may compare differently before and after a lookup.
			return type == other.type && scope == other.scope && name.equals(other.name);
		}
		return false;
	}
}
