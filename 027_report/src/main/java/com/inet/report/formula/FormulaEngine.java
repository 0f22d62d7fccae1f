/*
 * Parses and evaluates report formulas in either of two syntaxes, and checks their result type and
 * when they may be evaluated. A caller first picks a formula with parseText (ad-hoc text on the
 * report's temporary formula) or buildTree (a named FormulaField whose tree is cached in its
 * fmTree). Both record that formula in currentFormula, its text and name in errors, and the syntax
 * in crystalSyntax, then run one of two parsers created on first use. evaluate and evaluateNode
 * run a tree against a FormulaVariables set. checkNodeReturnType and checkNodeContext read
 * currentFormula and crystalSyntax, so they must follow a parse of the same formula. A static
 * block fills two shared tables: lowercase names of functions, operators and constants to numeric
 * ids, and ids back to names with optional argument and return types.
 */
package com.inet.report.formula;

import com.inet.report.CancelException;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportViewerSupport;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Serializable, but currentFormula, the parsers and the user-function data are transient and come
 * back null after deserialization. The parsers are rebuilt on the next parse because every parse
 * path checks them for null; userDefinedClasses and userDefinedCache are set only by
 * loadUserFunctions, and crystalSyntax is not transient, so it survives.
 */
public final  class FormulaEngine implements Serializable {
	/**
	 * Holds the global, shared and report variable sets; read by clearFieldReferences,
	 * addReferences, removeReferences, evaluateScopes and getFormulaFieldsByName, either passed in
	 * by the caller or a new FormulaScopes from the one-argument constructor.
	 */
	private final FormulaScopes   scopes;

	/**
	 * Supplies the temporary formula used by parseText and the error code passed to every
	 * ReportException this class creates itself.
	 */
	public final ReportContext    context;

	/**
	 * Built with a reference back to this engine; its formulaText and formulaName fields are
	 * overwritten by each parse and each evaluation, so a later error message names whichever
	 * formula was handled last.
	 */
	public final FormulaErrors    errors;

	/**
	 * Set by parseText and buildTree, read by evaluate, evaluateNode and checkNodeReturnType, so
	 * the result of those calls depends on which formula was parsed last; after deserialization it
	 * is null until the next parse.
	 */
	public transient FormulaField currentFormula;

	/**
	 * Classes loaded from the configured expander list, in list order, leaving out names that
	 * could not be found; remains null when no list is configured.
	 */
	transient Class[]             userDefinedClasses = null;

	/**
	 * Replaced with a new empty map each time loadUserFunctions finds a configured expander list.
	 */
	transient HashMap             userDefinedCache;

	//Basic or Crystal
	boolean                       crystalSyntax;

	/**
	 * Gives this engine a FormulaScopes of its own, so its variables are not shared with another
	 * engine built this way.
	 */
	public FormulaEngine(ReportContext reportContext) {
		this(reportContext, new FormulaScopes());
	}
	/**
	 * errors is created before loadUserFunctions runs. Because every construction calls
	 * loadUserFunctions, each new engine reloads the expander classes and adds their methods again
	 * to the static userFunctions map when a list is configured.
	 */
	public FormulaEngine(ReportContext reportContext, FormulaScopes scopes) {
		this.context = reportContext;
		this.scopes = scopes;
		errors = new FormulaErrors(this);
		loadUserFunctions();
	}
	ExpressionOptions location = new ExpressionOptions(0, 0);
	LoopNode          lastValue;
	Expression      formulaTree;
	//Parsers
	transient CrystalFormulaParser crystalParser;
	/**
	 * Both parsers are created on first use by parseText or buildTree, receive this engine, and
	 * are then reused for every later formula of the same syntax.
	 */
	transient ControlFlowParser    basicParser;
	//User-defined functions
	static transient HashMap    userFunctions      = null;
	/**
	 * Reads the semicolon-separated class list from ReportViewerSupport.getFormulaExpanderClass()
	 * and puts every public method of each class, inherited ones such as toString included, into
	 * the static userFunctions map keyed by method name alone. Because only the name is the key,
	 * overloads and same-named methods of later classes replace earlier entries, so one Method per
	 * name remains. Example: "a.Funcs;b.More" with b.More absent registers the methods of a.Funcs,
	 * logs b.More, and leaves userDefinedClasses holding one class.
	 */
	final void loadUserFunctions() {
		// The map is created only when null; later calls add to the existing map and nothing in
		// this method clears it, so names from earlier loads stay registered.
		if (userFunctions == null) {
			userFunctions = new HashMap();
		}
		// A null or empty list leaves userDefinedClasses and userDefinedCache exactly as they
		// were, so they stay null on an engine that never saw a list.
		if ((ReportViewerSupport.getFormulaExpanderClass() != null) && (ReportViewerSupport.getFormulaExpanderClass().length() > 0)) {
			// StringTokenizer skips empty tokens, so ";;a.B;" yields only a.B; tokens are not
			// trimmed, so spaces around a name stay part of the class name passed to the loader.
			StringTokenizer tokenizer = new StringTokenizer(ReportViewerSupport.getFormulaExpanderClass(), ";");
			ArrayList l = new ArrayList();
			while (tokenizer.hasMoreElements()) {
				l.add(tokenizer.nextElement());
			}
			// Collects only the classes that loaded, which is why userDefinedClasses can be
			// shorter than the name list.
			ArrayList arrayList = new ArrayList();
			for (int i = 0; i < l.size(); i++) {
				try {
					// Only ClassNotFoundException is caught here; any other exception thrown while
					// loading or reading methods leaves the loop and the method, and
					// userDefinedClasses keeps its previous value.
					Class cls = ReportViewerSupport.loadClassByName(((String) l.get(i)));
					Method[] methods = cls.getMethods();
					for (int j = 0; j < methods.length; j++) {
						userFunctions.put(methods[j].getName(), methods[j]);
					}
					arrayList.add(cls);
				}
				catch (ClassNotFoundException e) {
					// A missing class is logged only when warnings are enabled; otherwise it is
					// dropped without notice and the loop carries on with the next name.
					if (ReportViewerSupport.isWarningEnabled())
						ReportViewerSupport.logError("The UserDefinedFormula class \"" + ((String) l.get(i)) + "\" could not be found please add the class to the classpath of i-net Crystal-Clear.");
				}
			}
			// toArray with a presized array returns that same array, filled in list order.
			userDefinedClasses = (Class[]) arrayList.toArray(new Class[arrayList.size()]);
			userDefinedCache = new HashMap();
		}
	}
	//curEvaluateTime
	public static int getConstantType(Expression expr) {
		if (expr == null)
			return -1;
		if (expr instanceof EvaluateTimeMarker) {
			return ((EvaluateTimeMarker) expr).evaluateTime;
		}
		else if (expr instanceof AssignmentExpression) {
			AssignmentExpression assignment = (AssignmentExpression) expr;
			// Counts up to size() but indexes getExpressions(), so that array must hold at least
			// size() entries.
			for (int i = 0; i < assignment.size(); i++) {
				if (assignment.getExpressions()[i] instanceof EvaluateTimeMarker) {
					return ((EvaluateTimeMarker) assignment.getExpressions()[i]).evaluateTime;
				}
			}
		}
		return -1;
	}
	//Only parses the text without evaluating it
	public final Expression parseText(String text, boolean basic, Field field, Object defaultAttr) throws ReportException {
		// Works on the report's temporary formula rather than a named one: it sets the field and
		// default attribute on it, stores the text with setFormula and returns the parsed tree.
		// The basic argument is copied straight into crystalSyntax, so true selects syntax code
		// 1002 and the CrystalFormulaParser, false selects 1001 and the ControlFlowParser. Unlike
		// buildTree, the new tree is returned without being stored in fmTree; fmTree is returned
		// only when setFormula left one there.
		try {
			// currentFormula is replaced before the null-text check, so even a null text makes the
			// temporary formula the one later calls to evaluate and checkNodeReturnType work on.
			currentFormula = context.getTemporaryFormula();
			currentFormula.currentField = field;
			currentFormula.defaultAttribut = defaultAttr;
			errors.formulaText = text;
			// The temporary formula has no name, so errors raised while parsing it carry an empty
			// name.
			errors.formulaName = "";
			crystalSyntax = basic;
			if (text == null)
				return null;
			//load userdefinedfunctions only the first time
			if (userFunctions == null) {
				loadUserFunctions();
			}
			if (crystalSyntax)
				currentFormula.setSyntax(1002);
			else
				currentFormula.setSyntax(1001);
			currentFormula.setFormula(text);
			// A tree already present after setFormula is returned as is; no parser runs and
			// localvar is not replaced.
			if (currentFormula.fmTree != null) {
				return currentFormula.fmTree;
			}
			// Each real parse gets a fresh local variable set, which evaluate later hands to
			// evaluateNode.
			currentFormula.localvar = new FormulaVariables();
			if (crystalSyntax) {
				if (crystalParser == null) {
					crystalParser = new CrystalFormulaParser(this);
				}
				return crystalParser.parse(text);
			}
			else {
				if (basicParser == null) {
					basicParser = new ControlFlowParser(this);
				}
				return basicParser.parse(text);
			}
		}
		finally {
			// Runs however the method ends, including the null-text return, the cached-tree return
			// and parser exceptions, so resetReferences is called on the temporary formula after
			// every call.
			currentFormula.resetReferences();
		}
	}
	/**
	 * first parse, then build tree
	 */
	public final Expression buildTree(FormulaField formula) throws ReportException {
		// Parses a named formula and caches the tree in formula.fmTree; while that tree is set,
		// later calls return it at once after refreshing errors, crystalSyntax and currentFormula.
		// The syntax comes from the formula itself: code 1002 sets crystalSyntax and uses the
		// CrystalFormulaParser, any other code uses the ControlFlowParser. If the parser throws,
		// fmTree stays null and the next call parses again from the start.
		errors.formulaText = formula.getFormula();
		errors.formulaName = formula.getName();
		crystalSyntax = formula.getSyntax() == 1002;
		// Set before the cache check, so checkNodeReturnType and evaluateNode refer to this
		// formula even when the cached tree is returned.
		currentFormula = formula;
		if (formula.fmTree != null) {
			return formula.fmTree;
		}
		if (userFunctions == null) {
			loadUserFunctions();
		}
		formula.localvar = new FormulaVariables();
		// Runs before parsing, so no global, shared or report variable still lists this formula
		// from an earlier parse when the new parse starts.
		clearFieldReferences(formula);
		if (crystalSyntax) {
			if (crystalParser == null) {
				crystalParser = new CrystalFormulaParser(this);
			}
			formula.fmTree = crystalParser.parse(formula.getFormula());
		}
		else {
			if (basicParser == null) {
				basicParser = new ControlFlowParser(this);
			}
			formula.fmTree = basicParser.parse(formula.getFormula());
		}
		return formula.fmTree;
	}
	/**
	 * Removes the formula from the item list of every variable in the global, shared and report
	 * scopes; a null scope is skipped, and a variable whose list does not hold the formula is left
	 * unchanged. getVariables() is cast to Collection, so each scope must return one.
	 */
	public final void clearFieldReferences(FormulaField formula) {
		final FormulaVariables lv1 = scopes.getGlobalVariables();
		final FormulaVariables lv2 = scopes.getSharedVariables();
		final FormulaVariables lv3 = scopes.getReportVariables();
		if (lv1 != null) {
			for (Iterator i = ((Collection) lv1.getVariables()).iterator(); i.hasNext();) {
				Variable va;
				(va =(Variable) i.next()).getItems().remove(formula);
			}
		}
		if (lv2 != null) {
			for (Iterator i = ((Collection) lv2.getVariables()).iterator(); i.hasNext();) {
				Variable va;
				(va =(Variable) i.next()).getItems().remove(formula);
			}
		}
		if (lv3 != null) {
			for (Iterator i = ((Collection) lv3.getVariables()).iterator(); i.hasNext();) {
				Variable va;
				(va =(Variable) i.next()).getItems().remove(formula);
			}
		}
	}
	/**
	 * Runs a parsed tree against the given local variables and returns its value, or null for a
	 * null tree. localvar.prepare(this, 0) runs first, even when the node is null, so localvar
	 * must not be null. CancelException is rethrown unchanged so a cancel is not reported as a
	 * formula error; every other exception, a ReportException from the tree included, is logged at
	 * trace level and rethrown as the exception built by errors.createException.
	 */
	public final Object evaluateNode(Expression node, FormulaVariables localvar) throws ReportException {
		// Points errors at the current formula so a failure names it; with no current formula the
		// placeholder text "''" and name "Unknown" are used instead.
		if (currentFormula != null){
			errors.formulaText = currentFormula.getFormula();
			errors.formulaName = currentFormula.getName();
		}else{
			errors.formulaText = "''";
			errors.formulaName = "Unknown";
		}
		//load userdefinedfunctions only the first time
		if (userFunctions == null) {
			loadUserFunctions();
		}
		localvar.prepare(this, 0);
		try {
			Object ret = null;
			if (node != null) {
				ret = node.eval(this);
			}
			return ret;
		}catch(CancelException ex){
			throw ex;
		}
		catch (Exception e) {
			ReportViewerSupport.logTrace(e);
			// The empty-string prefix turns a null exception message into the text "null" instead
			// of passing null on.
			throw errors.createException(""+e.getMessage(),e);
		}
	}
	/**
	 * Parses the text on the temporary formula, then evaluates it with that formula's localvar.
	 * parseText replaces localvar only when it actually runs a parser, so for a null text or a
	 * tree already cached by setFormula the localvar left from earlier use is passed on.
	 */
	public final Object evaluate(String text, boolean basic, Field field, Object defaultAttr) throws ReportException {
		Expression result = parseText(text, basic, field, defaultAttr);
		return evaluateNode(result, currentFormula.localvar);
	}
	/**
	 * Returns the value type of a parsed formula after checkReturnType rejects unknown, range and
	 * array types. A null node counts as type 11, which describeValueType names "String". With
	 * crystalSyntax set, the type is taken from the local variable named formula instead of from
	 * the node, and that variable must exist or an exception is thrown; the node's own type is
	 * still computed first. Example: a node of type 0x106 (6 with the array bit) fails with the
	 * array message.
	 */
	public final int checkNodeReturnType(Expression node) throws ReportException {
		if (node == null) {
			return 11;
		}
		int returnType = node.getValueType(this);
		if (crystalSyntax) {
			Variable var;
			if ((var = currentFormula.localvar.getVariable("formula")) == null) {
				throw ReportExceptionFactory.createReportException(context.getErrorCode(), "Variable formula needs assignment.");
			}
			checkReturnType(var.getType());
			return var.getType();
		}
		else {
			checkReturnType(returnType);
			return returnType;
		}
	}
	/**
	 * Checks that a formula may run at the time it will be evaluated, then lets the node check its
	 * own context; a null node passes without any check.
	 */
	public final void checkNodeContext(Expression node, int possibleLocation_a) throws ReportException {
		if (node == null) {
			return;
		}
		//check node
		int cet = getConstantType(node);
		int et = node.getEvaluateTime(this);
		// For possibleLocation_a 3 the required time is raised to at least 2, so a tree needing 0
		// or 1 is treated as needing 2 there; other locations keep the tree's own value.
		if ((possibleLocation_a == 3 &&
				2 > et)) {
			et = 2;
		}
		// Fails only when the text declares a time earlier than required; a later declared time
		// passes, and -1 means nothing was declared. Example: declared 1, tree needs 0, location 3
		// gives et 2 and the message "This formula must be evaluated while printing records, but
		// specified was while reading records".
		if ((cet != -1) && (cet < et)) {
			throw ReportExceptionFactory.createReportException(context.getErrorCode(), new StringBuffer("This formula must ").append("be evaluated ").append(describeEvaluateTime(et)).append(", but specified was ").append(describeEvaluateTime(cet)).toString()); //$NON-NLS-1$
		}
		// Reached only after the evaluate-time test passes, so a node's own context errors are
		// reported after time errors.
		node.checkContext(this, possibleLocation_a);
	}
	/**
	 * Names the three evaluate-time codes 0 to 2 for the message above; any other code gives a
	 * generic text with the number appended.
	 */
	private final static String describeEvaluateTime(int time) {
		switch (time) {
		case 0:
			return "before reading records";
		case 1:
			return "while reading records";
		case 2:
			return "while printing records";
		}
		return "unknown evaluate time " + time;
	}
	/**
	 * The order of the tests matters only for the message: -1 is rejected first, and a type
	 * carrying both the range and the array bit (0x180) is caught by the range test and reported
	 * as a range.
	 */
	private void checkReturnType(int rt) throws ReportException {
		if (rt == -1) {
			throw ReportExceptionFactory.createReportException(context.getErrorCode(), "Cannot derive return value type from the formula context.");
		} //Range not allowed at all
		if (isRangeType(rt)) {
			throw ReportExceptionFactory.createReportException(context.getErrorCode(), "Return value of the formula cannot be a range.");
		} //Array not allowed at all
		if (isArrayType(rt)) {
			throw ReportExceptionFactory.createReportException(context.getErrorCode(), "Return value of a formula cannot be an array.");
		}
	}
	//Bits 0xc7f hold the value type, 0x80 marks a range and 0x100 an array
	public static String describeValueType(int returnType) {
		if (returnType == -1)
			return "UNKNOWN TYPE";
		String info = "";
		// Bits 0x80 and 0x100 are masked off to pick the case, so they do not change the base name.
		switch (returnType & 0x0c7f) {
		case 1024:
			info += "Object";
			break;
		case 1044:
			return "Object Field";
		case 9:
			info += "Date";
			break;
		case 15:
			info += "Datetime";
			break;
		case 10:
			info += "Time";
			break;
		case 8:
			info += "Boolean";
			break;
		case 6:
			info += "Number";
			break;
		case 7:
			info += "Currency";
			break;
		case 11:
			info += "String";
			break;
		// A type of 0 with flag bits stands for a bare range or array with no element type. Without
		// flag bits it means no value.
		case 0:
			// RangeArray is tested before Array and Range because a value with both bits set also
			// passes each of those tests; 0x180 therefore gives "RangeArray", not "Array".
			if(isRangeArrayType(returnType)) return "RangeArray";
			if(isArrayType(returnType))		 return "Array";
			if(isRangeType(returnType))		 return "Range";
			return "No return value";
		case 20:
			return "Field";
		case 27:
			return "Currency Field";
		case 26:
			return "Number Field";
		case 31:
			return "String Field";
		case 28:
			return "Boolean Field";
		case 29:
			return "Date Field";
		case 30:
			return "Time Field";
		case 35:
			return "Datetime Field";
		}
		// Same order as in case 0, so a value carrying both flags is named with "RangeArray" and
		// not with "Array".
		if(isRangeArrayType(returnType)) info +=  "RangeArray";
		else if(isArrayType(returnType)) info +=  "Array";
		else if(isRangeType(returnType)) info +=  "Range";
		return info;
	}
	/**
	 * -1 is the unknown type and is excluded by name: in two's complement every bit of -1 is set,
	 * so the mask test alone would report it as an array.
	 */
	final static boolean isArrayType(final int type) {
		if (type == -1)
			return false;
		if ((type & 0x100) > 0)
			return true;
		else
			return false;
	}
	/**
	 * Same -1 exclusion as isArrayType, here applied to the range bit 0x80.
	 */
	final static boolean isRangeType(final int type) {
		if (type == -1)
			return false;
		if ((type & 0x80) > 0)
			return true;
		else
			return false;
	}
	/**
	 * Needs both flag bits: type & 0x180 must equal 384, so 0x100 alone or 0x80 alone gives false;
	 * -1 is excluded because all its bits are set.
	 */
	final static boolean isRangeArrayType(final int type) {
		if (type == -1)
			return false;
		if ((type & 0x180) == 384)
			return true;
		else
			return false;
	}
	/**
	 * Adds a ReferenceSet's global and shared references to the matching scopes; report variables
	 * are not touched, and removeReferences takes away the same two groups in the same way.
	 */
	public final void addReferences(ReferenceSet rs) throws ReportException {
		scopes.getGlobalVariables().addAll(rs.globalReferences);
		scopes.getSharedVariables().addAll(rs.sharedReferences);
	}
	public final void removeReferences(ReferenceSet rs) throws ReportException {
		scopes.getGlobalVariables().removeAll(rs.globalReferences);
		scopes.getSharedVariables().removeAll(rs.sharedReferences);
	}
	/**
	 * Prepares only the global variables, with argument 1, while evaluateNode prepares local
	 * variables with 0; shared and report variables are not prepared here.
	 */
	public final void evaluateScopes() throws ReportException {
		scopes.getGlobalVariables().prepare(this, 1);
	}
	/**
	 * Collects each formula that a variable of the given name lists, looking in the global, shared
	 * and report scopes in that order. A formula listed in more than one scope appears once per
	 * scope, since the list allows duplicates. Entries then stay only if the report has a formula
	 * field of that name or the formula belongs to a property formula.
	 */
	public final FormulaField[] getFormulaFieldsByName(String name) {
		ArrayList ret = new ArrayList();
		Variable var = scopes.getGlobalVariables().getVariable(name);
		if (var != null) {
			ret.addAll(var.getItems());
		}
		var = scopes.getSharedVariables().getVariable(name);
		if (var != null) {
			ret.addAll(var.getItems());
		}
		var = scopes.getReportVariables().getVariable(name);
		if (var != null) {
			ret.addAll(var.getItems());
		}
		//Remove fields that are neither formula fields of the report nor property formulas
		for (int i = ret.size()-1;i>=0;i--) {
			final FormulaField f = ((FormulaField) ret.get(i));
			try {
				if(errors.getEngine().getFields().getFormulaField(f.getName())!= null) {
					continue;
				}
				if(f.getElementOfPropertyFormula()!= null) {
					continue;
				}
				ret.remove(i);
			}catch(ReportException e) {
				if(ReportViewerSupport.isDetailEnabled()) ReportViewerSupport.logDebug((Object) e.toString());
			}
		}
		// Copied by hand into a typed array; an empty list gives an empty array, never null.
		FormulaField[] rett = new FormulaField[ret.size()];
		for(int i=0;i<rett.length;i++) rett[i] = (FormulaField) ret.get(i);
		return rett;
	}
	boolean evaluated = false;
	final FormulaScopes getScopes() {
		return scopes;
	}
	/**
	 * Maps lowercase names of functions, operators and constants to ids; aliases share one id, for
	 * example currentdate and today both map to 1100. Static and filled once when the class loads,
	 * so every engine reads the same table.
	 */
	final static SymbolIndex    functionNameMap    = new SymbolIndex();
	/**
	 * Maps ids back to names and, for some entries, to a FunctionDefinition of argument and return
	 * types or to a single ValueType; one id may be added under several names, and one name
	 * several times with different definitions.
	 */
	final static FunctionIdMap functionIdMap      = new FunctionIdMap();
	static {
		//System functions
		functionNameMap.assignIndex("abs", 1000);
		// Entries are grouped by topic rather than sorted by id, so one id can appear far apart,
		// as 1077 does for isnumeric and numerictext.
		functionNameMap.assignIndex("aged0to30days", 1151);
		functionNameMap.assignIndex("aged31to60days", 1152);
		functionNameMap.assignIndex("aged61to90days", 1153);
		functionNameMap.assignIndex("alldatesfromtoday", 1149);
		functionNameMap.assignIndex("alldatesfromtomorrow", 1150);
		functionNameMap.assignIndex("alldatestotoday", 1147);
		functionNameMap.assignIndex("alldatestoyesterday", 1148);
		functionNameMap.assignIndex("asc", 1091);
		functionNameMap.assignIndex("ascw", 1097);
		functionNameMap.assignIndex("atn", 1009);
		functionNameMap.assignIndex("bytetotext", 1275);
		functionNameMap.assignIndex("bytesfromfile", 1332);
		functionNameMap.assignIndex("cbool", 1190);
		functionNameMap.assignIndex("ccur", 1192);
		// cdate, date, dateserial and datevalue all map to 1103, and cdatetime, datetime and
		// datetimevalue to 1105, so the alias a formula uses does not change the id.
		functionNameMap.assignIndex("cdate", 1103);
		functionNameMap.assignIndex("cdbl", 1078);
		functionNameMap.assignIndex("cdatetime", 1105);
		// cstr and totext share 1079, and cdbl and tonumber share 1078.
		functionNameMap.assignIndex("cstr", 1079);
		functionNameMap.assignIndex("ctime", 1104);
		functionNameMap.assignIndex("calendar1stqtr", 1159);
		functionNameMap.assignIndex("calendar2ndqtr", 1160);
		functionNameMap.assignIndex("calendar3rdqtr", 1161);
		functionNameMap.assignIndex("calendar4thqtr", 1162);
		functionNameMap.assignIndex("calendar1sthalf", 1163);
		functionNameMap.assignIndex("calendar2ndhalf", 1164);
		functionNameMap.assignIndex("chr", 1090);
		functionNameMap.assignIndex("chrw", 1096);
		functionNameMap.assignIndex("cos", 1007);
		functionNameMap.assignIndex("currentdate", 1100);
		functionNameMap.assignIndex("today", 1100);
		functionNameMap.assignIndex("currenttime", 1101);
		functionNameMap.assignIndex("currentdatetime", 1102);
		functionNameMap.assignIndex("datatime", 1245);
		functionNameMap.assignIndex("datadate", 1244);
		functionNameMap.assignIndex("date", 1103);
		functionNameMap.assignIndex("dateadd", 1124);
		functionNameMap.assignIndex("datediff", 1125);
		functionNameMap.assignIndex("datepart", 1126);
		functionNameMap.assignIndex("dateserial", 1103);
		functionNameMap.assignIndex("datetime", 1105);
		functionNameMap.assignIndex("datevalue", 1103);
		functionNameMap.assignIndex("datetimevalue", 1105);
		functionNameMap.assignIndex("datetimewithtimezoneoffset", 1344);
		functionNameMap.assignIndex("timewithtimezoneoffset", 1345);
		functionNameMap.assignIndex("day", 1116);
		functionNameMap.assignIndex("dayofweek", 1117);
		functionNameMap.assignIndex("dateto2000", 1260);
		functionNameMap.assignIndex("debug", 1334);
		functionNameMap.assignIndex("datetimetoseconds", 1304);
		functionNameMap.assignIndex("dtstodate", 1266);
		functionNameMap.assignIndex("dtstodatetime", 1300);
		functionNameMap.assignIndex("dtstoseconds", 1268);
		functionNameMap.assignIndex("dtstotimefield", 1301);
		functionNameMap.assignIndex("dtstotimestring", 1267);
		functionNameMap.assignIndex("dtsto2000", 1261);
		functionNameMap.assignIndex("datetimeto2000", 1299);
		functionNameMap.assignIndex("datetimetodate", 1302);
		functionNameMap.assignIndex("datetimetotime", 1303);
		functionNameMap.assignIndex("escape", 1338);
		functionNameMap.assignIndex("yearmonthday", 2210);
		functionNameMap.assignIndex("daymonthyear", 2211);
		functionNameMap.assignIndex("monthdayyear", 2212);
		functionNameMap.assignIndex("exp", 1012);
		functionNameMap.assignIndex("extractstring", 1272);
		functionNameMap.assignIndex("fileauthor", 1249);
		functionNameMap.assignIndex("filecreationdate", 1250);
		functionNameMap.assignIndex("fileformat", 1251);
		functionNameMap.assignIndex("fix", 1004);
		functionNameMap.assignIndex("filename", 1248);
		functionNameMap.assignIndex("groupnumber", 1229);
		functionNameMap.assignIndex("fraccrecturnover", 1291);
		functionNameMap.assignIndex("frcashflowvstotaldebt", 1284);
		functionNameMap.assignIndex("frcurrentratio", 1276);
		functionNameMap.assignIndex("frdebtequityratio", 1278);
		functionNameMap.assignIndex("frdividendyield", 1294);
		functionNameMap.assignIndex("frearningspercommonshare", 1290);
		functionNameMap.assignIndex("frequityvstotalassets", 1279);
		functionNameMap.assignIndex("frgrossprofitmargin", 1281);
		functionNameMap.assignIndex("frinterestcoverage", 1283);
		functionNameMap.assignIndex("frinventoryturnover", 1292);
		functionNameMap.assignIndex("frnetprofitmargin", 1280);
		functionNameMap.assignIndex("froperatingprofitmargin", 1282);
		functionNameMap.assignIndex("frpriceearningsratio", 1293);
		functionNameMap.assignIndex("frquickratio", 1277);
		functionNameMap.assignIndex("frreturnoncommonequity", 1289);
		functionNameMap.assignIndex("frreturnonequity", 1285);
		functionNameMap.assignIndex("frreturnoninvestedcapital", 1288);
		functionNameMap.assignIndex("frreturnonnetfixedassets", 1286);
		functionNameMap.assignIndex("frreturnontotalassets", 1287);
		functionNameMap.assignIndex("groupselection", 1231);
		functionNameMap.assignIndex("hour", 1118);
		functionNameMap.assignIndex("indexof", 1335);
		functionNameMap.assignIndex("inrepeatedgroupheader", 1232);
		functionNameMap.assignIndex("instr", 1083);
		functionNameMap.assignIndex("instrrev", 1084);
		functionNameMap.assignIndex("int", 1002);
		functionNameMap.assignIndex("isarray", 1340);
		functionNameMap.assignIndex("isdate", 1111);
		functionNameMap.assignIndex("isdatetime", 1113);
		functionNameMap.assignIndex("isnull", 1222);
		functionNameMap.assignIndex("isnumeric", 1077);
		functionNameMap.assignIndex("istime", 1112);
		functionNameMap.assignIndex("last7days", 1143);
		functionNameMap.assignIndex("lastfullweek", 1145);
		functionNameMap.assignIndex("last4weekstosun", 1144);
		functionNameMap.assignIndex("lastfullmonth", 1146);
		functionNameMap.assignIndex("lastyearmtd", 1165);
		functionNameMap.assignIndex("lastyearytd", 1166);
		functionNameMap.assignIndex("lbound", 1339);
		functionNameMap.assignIndex("left", 1087);
		// length and len share 1070; only the functionIdMap entry for length carries a definition,
		// a String argument with a Number result.
		functionNameMap.assignIndex("length", 1070);
		functionNameMap.assignIndex("len", 1070);
		functionNameMap.assignIndex("log", 1013);
		functionNameMap.assignIndex("lookslike", 1297);
		functionNameMap.assignIndex("lowercase", 1075);
		functionNameMap.assignIndex("lcase", 1075);
		functionNameMap.assignIndex("ltrim", 1072);
		functionNameMap.assignIndex("mid", 1086);
		functionNameMap.assignIndex("minute", 1119);
		functionNameMap.assignIndex("modificationdate", 1242);
		functionNameMap.assignIndex("modificationtime", 1243);
		functionNameMap.assignIndex("month", 1115);
		functionNameMap.assignIndex("monthname", 1121);
		functionNameMap.assignIndex("monthtodate", 1141);
		// next and nextvalue share 1221, and previous and previousvalue share 1220.
		functionNameMap.assignIndex("next", 1221);
		functionNameMap.assignIndex("nextvalue", 1221);
		functionNameMap.assignIndex("nextisnull", 1224);
		functionNameMap.assignIndex("next30days", 1155);
		functionNameMap.assignIndex("next31to60days", 1156);
		functionNameMap.assignIndex("next61to90days", 1157);
		functionNameMap.assignIndex("next91to365days", 1158);
		functionNameMap.assignIndex("now", 1295);
		functionNameMap.assignIndex("numerictext", 1077);
		functionNameMap.assignIndex("onfirstrecord", 1233);
		functionNameMap.assignIndex("onlastrecord", 1234);
		functionNameMap.assignIndex("over90days", 1154);
		functionNameMap.assignIndex("pagenumber", 1225);
		functionNameMap.assignIndex("pagenofm", 1227);
		functionNameMap.assignIndex("picture", 1296);
		functionNameMap.assignIndex("previous", 1220);
		functionNameMap.assignIndex("previousvalue", 1220);
		functionNameMap.assignIndex("previousisnull", 1223);
		functionNameMap.assignIndex("printdate", 1240);
		functionNameMap.assignIndex("printtime", 1241);
		functionNameMap.assignIndex("propercase", 1098);
		functionNameMap.assignIndex("recordnumber", 1228);
		functionNameMap.assignIndex("recordcount", 1235);
		functionNameMap.assignIndex("recordselection", 1230);
		functionNameMap.assignIndex("remainder", 1005);
		functionNameMap.assignIndex("replace", 1093);
		functionNameMap.assignIndex("replicatestring", 1081);
		functionNameMap.assignIndex("reportcomments", 1247);
		functionNameMap.assignIndex("reporttitle", 1246);
		functionNameMap.assignIndex("right", 1088);
		functionNameMap.assignIndex("rnd", 1014);
		functionNameMap.assignIndex("round", 1003);
		functionNameMap.assignIndex("rtrim", 1073);
		functionNameMap.assignIndex("second", 1120);
		functionNameMap.assignIndex("sgn", 1001);
		functionNameMap.assignIndex("sin", 1006);
		functionNameMap.assignIndex("soundex", 1298);
		functionNameMap.assignIndex("space", 1082);
		functionNameMap.assignIndex("split", 1095);
		functionNameMap.assignIndex("sqr", 1011);
		functionNameMap.assignIndex("servername", 1336);
		functionNameMap.assignIndex("strcmp", 1085);
		functionNameMap.assignIndex("strreverse", 1076);
		functionNameMap.assignIndex("tan", 1008);
		functionNameMap.assignIndex("textfromfile", 1252);
		functionNameMap.assignIndex("time", 1104);
		functionNameMap.assignIndex("timevalue", 1104);
		functionNameMap.assignIndex("timer", 1123);
		functionNameMap.assignIndex("timeserial", 1110);
		functionNameMap.assignIndex("todate", 1346);
		functionNameMap.assignIndex("todatetime", 1348);
		functionNameMap.assignIndex("tonumber", 1078);
		functionNameMap.assignIndex("totalpagecount", 1226);
		functionNameMap.assignIndex("totext", 1079);
		functionNameMap.assignIndex("totime", 1347);
		functionNameMap.assignIndex("towords", 1080);
		functionNameMap.assignIndex("translate", 1333);
		functionNameMap.assignIndex("trim", 1071);
		functionNameMap.assignIndex("trimleft", 1072);
		functionNameMap.assignIndex("trimright", 1073);
		functionNameMap.assignIndex("truncate", 1004);
		functionNameMap.assignIndex("unescape", 1337);
		functionNameMap.assignIndex("uppercase", 1074);
		functionNameMap.assignIndex("ucase", 1074);
		functionNameMap.assignIndex("username", 1253);
		functionNameMap.assignIndex("val", 1089);
		// weekday reuses 1117, the id of dayofweek.
		functionNameMap.assignIndex("weekday", 1117);
		functionNameMap.assignIndex("weekdayname", 1122);
		functionNameMap.assignIndex("weektodatefromsun", 1140);
		functionNameMap.assignIndex("year", 1114);
		functionNameMap.assignIndex("yeartodate", 1142);
		functionNameMap.assignIndex("defaultcurrencysymbol", 1509);
		//Array/Vector dependent Functions.
		functionNameMap.assignIndex("sum", 1020);
		// The aggregate names in this group fill ids 1020 to 1044; sum is the only one of them
		// whose functionIdMap entries carry argument types.
		functionNameMap.assignIndex("average", 1021);
		functionNameMap.assignIndex("variance", 1024);
		functionNameMap.assignIndex("stddev", 1022);
		functionNameMap.assignIndex("maximum", 1026);
		functionNameMap.assignIndex("minimum", 1027);
		functionNameMap.assignIndex("count", 1028);
		functionNameMap.assignIndex("populationvariance", 1025);
		functionNameMap.assignIndex("populationstddev", 1023);
		functionNameMap.assignIndex("distinctcount", 1029);
		functionNameMap.assignIndex("median", 1033);
		functionNameMap.assignIndex("nthlargest", 1035);
		functionNameMap.assignIndex("nthsmallest", 1036);
		functionNameMap.assignIndex("mode", 1037);
		functionNameMap.assignIndex("nthmostfrequent", 1038);
		functionNameMap.assignIndex("percentofsum", 1039);
		functionNameMap.assignIndex("percentofaverage", 1040);
		functionNameMap.assignIndex("percentofcount", 1043);
		functionNameMap.assignIndex("percentofdistinctcount", 1044);
		functionNameMap.assignIndex("percentofmaximum", 1041);
		functionNameMap.assignIndex("percentofminimum", 1042);
		functionNameMap.assignIndex("weightedaverage", 1032);
		functionNameMap.assignIndex("covariance", 1031);
		functionNameMap.assignIndex("correlation", 1030);
		functionNameMap.assignIndex("pthpercentile", 1034);
		functionNameMap.assignIndex("ubound", 1171);
		functionNameMap.assignIndex("join", 1094);
		functionNameMap.assignIndex("filter", 1092);
		functionNameMap.assignIndex("iif", 1201);
		functionNameMap.assignIndex("choose", 1200);
		functionNameMap.assignIndex("switch", 1202);
		functionNameMap.assignIndex("ddb", 1050);
		functionNameMap.assignIndex("fv", 1051);
		functionNameMap.assignIndex("pmt", 1057);
		functionNameMap.assignIndex("ppmt", 1058);
		functionNameMap.assignIndex("ipmt", 1052);
		functionNameMap.assignIndex("pv", 1059);
		functionNameMap.assignIndex("npv", 1056);
		functionNameMap.assignIndex("nper", 1055);
		functionNameMap.assignIndex("mirr", 1054);
		functionNameMap.assignIndex("irr", 1053);
		functionNameMap.assignIndex("rate", 1060);
		functionNameMap.assignIndex("sln", 1061);
		functionNameMap.assignIndex("syd", 1062);
		// Operator words and symbols live in the same table as functions; their ids all lie below
		// 1000, such as 109 for or and 182 for +.
		functionNameMap.assignIndex("or", 109);
		functionNameMap.assignIndex("and", 112);
		functionNameMap.assignIndex("xor", 114);
		functionNameMap.assignIndex("eqv", 115);
		functionNameMap.assignIndex("imp", 116);
		functionNameMap.assignIndex("not", 124);
		// to, to_, _to, _to_, upfrom, upfrom_, upto and upto_ are separate names with ids 170 to
		// 177, so each spelling keeps its own id.
		functionNameMap.assignIndex("to", 170);
		functionNameMap.assignIndex("in", 135);
		functionNameMap.assignIndex("like", 132);
		functionNameMap.assignIndex("startswith", 133);
		functionNameMap.assignIndex("=", 141);
		functionNameMap.assignIndex("<>", 142);
		functionNameMap.assignIndex(">", 143);
		functionNameMap.assignIndex(">=", 144);
		functionNameMap.assignIndex("<", 145);
		functionNameMap.assignIndex("<=", 146);
		functionNameMap.assignIndex("&", 150);
		functionNameMap.assignIndex("+", 182);
		functionNameMap.assignIndex("-", 181);
		functionNameMap.assignIndex("/", 210);
		// The Java literal "\\" is a single backslash character, registered as an operator under
		// 200.
		functionNameMap.assignIndex("\\", 200);
		functionNameMap.assignIndex("mod", 190);
		functionNameMap.assignIndex("^", 240);
		functionNameMap.assignIndex("*", 211);
		functionNameMap.assignIndex("%", 212);
		functionNameMap.assignIndex("#", 162);
		functionNameMap.assignIndex("upfrom", 174);
		functionNameMap.assignIndex("upfrom_", 175);
		functionNameMap.assignIndex("upto", 176);
		functionNameMap.assignIndex("upto_", 177);
		functionNameMap.assignIndex("to_", 171);
		functionNameMap.assignIndex("_to", 172);
		functionNameMap.assignIndex("_to_", 173);
		functionNameMap.assignIndex("$", 230);
		functionNameMap.assignIndex("storenumbervar", 1305);
		functionNameMap.assignIndex("storecurrencyvar", 1308);
		functionNameMap.assignIndex("storebooleanvar", 1309);
		functionNameMap.assignIndex("storedatevar", 1307);
		functionNameMap.assignIndex("storestringvar", 1306);
		functionNameMap.assignIndex("fetchnumbervar", 1310);
		functionNameMap.assignIndex("fetchcurrencyvar", 1313);
		functionNameMap.assignIndex("fetchbooleanvar", 1314);
		functionNameMap.assignIndex("fetchdatevar", 1312);
		functionNameMap.assignIndex("fetchstringvar", 1311);
		functionNameMap.assignIndex("groupname", 1331);
		// false and no share 2000, true and yes share 2001, so both spellings give the same id.
		functionNameMap.assignIndex("false", 2000);
		functionNameMap.assignIndex("true", 2001);
		functionNameMap.assignIndex("no", 2000);
		functionNameMap.assignIndex("yes", 2001);
		functionNameMap.assignIndex("crpi", 2010);
		functionNameMap.assignIndex("crusesystem", 2011);
		// crsunday to crsaturday take 2020 to 2026; crfirstjan1, crfirstfourdays and
		// crfirstfullweek below reuse 2020 to 2022, so by id alone they match crsunday, crmonday
		// and crtuesday.
		functionNameMap.assignIndex("crsunday", 2020);
		functionNameMap.assignIndex("crmonday", 2021);
		functionNameMap.assignIndex("crtuesday", 2022);
		functionNameMap.assignIndex("crwednesday", 2023);
		functionNameMap.assignIndex("crthursday", 2024);
		functionNameMap.assignIndex("crfriday", 2025);
		functionNameMap.assignIndex("crsaturday", 2026);
		functionNameMap.assignIndex("crfirstjan1", 2020);
		functionNameMap.assignIndex("crfirstfourdays", 2021);
		functionNameMap.assignIndex("crfirstfullweek", 2022);
		// Many cr-prefixed constants from here on appear again without the prefix further down
		// under the same id, for example crwindowslong and windowslong both under 2040.
		functionNameMap.assignIndex("crwindowslong", 2040);
		functionNameMap.assignIndex("crwindowsshort", 2041);
		functionNameMap.assignIndex("crcustom", 2042);
		functionNameMap.assignIndex("crgregoriancalendar", 2043);
		functionNameMap.assignIndex("crgregorianenglishcalendar", 2044);
		functionNameMap.assignIndex("crjapanesecalendar", 2045);
		functionNameMap.assignIndex("cryearmonthday", 2046);
		functionNameMap.assignIndex("crdaymonthyear", 2047);
		functionNameMap.assignIndex("crmonthdayyear", 2048);
		functionNameMap.assignIndex("crnumericmonth", 2049);
		functionNameMap.assignIndex("crleadingzeromonth", 2050);
		functionNameMap.assignIndex("crshortmonth", 2051);
		functionNameMap.assignIndex("crlongmonth", 2052);
		functionNameMap.assignIndex("crnomonth", 2053);
		functionNameMap.assignIndex("crnumericday", 2054);
		functionNameMap.assignIndex("crleadingzeroday", 2055);
		functionNameMap.assignIndex("crnoday", 2056);
		functionNameMap.assignIndex("crshortyear", 2057);
		functionNameMap.assignIndex("crlongyear", 2058);
		functionNameMap.assignIndex("crnoyear", 2059);
		functionNameMap.assignIndex("crshortera", 2060);
		functionNameMap.assignIndex("crlongera", 2061);
		functionNameMap.assignIndex("crnoera", 2062);
		functionNameMap.assignIndex("crshortdayofweek", 2063);
		functionNameMap.assignIndex("crlongdayofweek", 2064);
		functionNameMap.assignIndex("crnodayofweek", 2065);
		functionNameMap.assignIndex("crdayofweeknotenclosed", 2066);
		functionNameMap.assignIndex("crdayofweekinparentheses", 2067);
		functionNameMap.assignIndex("crdayofweekinfwparentheses", 2068);
		functionNameMap.assignIndex("crdayofweekinsquarebrackets", 2069);
		functionNameMap.assignIndex("crdayofweekinfwsquarebrackets", 2070);
		functionNameMap.assignIndex("crleadingdayofweek", 2071);
		functionNameMap.assignIndex("crtrailingdayofweek", 2072);
		functionNameMap.assignIndex("crtwelvehour", 2073);
		functionNameMap.assignIndex("crtwentyfourhour", 2074);
		functionNameMap.assignIndex("crampmbefore", 2075);
		functionNameMap.assignIndex("crampmafter", 2076);
		functionNameMap.assignIndex("crnohour", 2077);
		functionNameMap.assignIndex("crnumerichour", 2078);
		functionNameMap.assignIndex("crleadingzerohour", 2079);
		functionNameMap.assignIndex("crnominute", 2080);
		functionNameMap.assignIndex("crnumericminute", 2081);
		functionNameMap.assignIndex("crleadingzerominute", 2082);
		functionNameMap.assignIndex("crnosecond", 2083);
		functionNameMap.assignIndex("crnumericsecond", 2084);
		functionNameMap.assignIndex("crleadingzerosecond", 2085);
		functionNameMap.assignIndex("crdatethentime", 2086);
		functionNameMap.assignIndex("crtimethendate", 2087);
		functionNameMap.assignIndex("crdateonly", 2088);
		functionNameMap.assignIndex("crtimeonly", 2089);
		// datethentime to timeonly reuse 2086 to 2089 from their cr-prefixed forms above.
		functionNameMap.assignIndex("datethentime", 2086);
		functionNameMap.assignIndex("timethendate", 2087);
		functionNameMap.assignIndex("dateonly", 2088);
		functionNameMap.assignIndex("timeonly", 2089);
		functionNameMap.assignIndex("trueorfalse", 2092);
		functionNameMap.assignIndex("torf", 2093);
		functionNameMap.assignIndex("yesorno", 2094);
		functionNameMap.assignIndex("yorn", 2095);
		functionNameMap.assignIndex("oneorzero", 2096);
		functionNameMap.assignIndex("crtrueorfalse", 2092);
		functionNameMap.assignIndex("crtorf", 2093);
		functionNameMap.assignIndex("cryesorno", 2094);
		functionNameMap.assignIndex("cryorn", 2095);
		functionNameMap.assignIndex("croneorzero", 2096);
		functionNameMap.assignIndex("windowslong", 2040);
		functionNameMap.assignIndex("windowsshort", 2041);
		functionNameMap.assignIndex("custom", 2042);
		functionNameMap.assignIndex("gregoriancalendar", 2043);
		functionNameMap.assignIndex("gregorianenglishcalendar", 2044);
		functionNameMap.assignIndex("japanesecalendar", 2045);
		// yearmonthday, daymonthyear and monthdayyear were assigned 2210 to 2212 earlier in this
		// block and get 2046 to 2048 here, so the id each keeps depends on how assignIndex treats
		// a name given twice.
		functionNameMap.assignIndex("yearmonthday", 2046);
		functionNameMap.assignIndex("daymonthyear", 2047);
		functionNameMap.assignIndex("monthdayyear", 2048);
		functionNameMap.assignIndex("numericmonth", 2049);
		functionNameMap.assignIndex("leadingzeromonth", 2050);
		functionNameMap.assignIndex("shortmonth", 2051);
		functionNameMap.assignIndex("longmonth", 2052);
		functionNameMap.assignIndex("nomonth", 2053);
		functionNameMap.assignIndex("numericday", 2054);
		functionNameMap.assignIndex("leadingzeroday", 2055);
		functionNameMap.assignIndex("noday", 2056);
		functionNameMap.assignIndex("shortyear", 2057);
		functionNameMap.assignIndex("longyear", 2058);
		functionNameMap.assignIndex("noyear", 2059);
		functionNameMap.assignIndex("shortera", 2060);
		functionNameMap.assignIndex("longera", 2061);
		functionNameMap.assignIndex("noera", 2062);
		functionNameMap.assignIndex("shortdayofweek", 2063);
		functionNameMap.assignIndex("longdayofweek", 2064);
		functionNameMap.assignIndex("nodayofweek", 2065);
		functionNameMap.assignIndex("dayofweeknotenclosed", 2066);
		functionNameMap.assignIndex("dayofweekinparentheses", 2067);
		functionNameMap.assignIndex("dayofweekinfwparentheses", 2068);
		functionNameMap.assignIndex("dayofweekinsquarebrackets", 2069);
		functionNameMap.assignIndex("dayofweekinfwsquarebrackets", 2070);
		functionNameMap.assignIndex("leadingdayofweek", 2071);
		functionNameMap.assignIndex("trailingdayofweek", 2072);
		functionNameMap.assignIndex("twelvehour", 2073);
		functionNameMap.assignIndex("twentyfourhour", 2074);
		functionNameMap.assignIndex("ampmbefore", 2075);
		functionNameMap.assignIndex("ampmafter", 2076);
		functionNameMap.assignIndex("nohour", 2077);
		functionNameMap.assignIndex("numerichour", 2078);
		functionNameMap.assignIndex("leadingzerohour", 2079);
		functionNameMap.assignIndex("nominute", 2080);
		functionNameMap.assignIndex("numericminute", 2081);
		functionNameMap.assignIndex("leadingzerominute", 2082);
		functionNameMap.assignIndex("nosecond", 2083);
		functionNameMap.assignIndex("numericsecond", 2084);
		functionNameMap.assignIndex("leadingzerosecond", 2085);
		// color and rgb share 1330.
		functionNameMap.assignIndex("color", 1330);
		functionNameMap.assignIndex("rgb", 1330);
		// Color names take 2117 to 2133, with cr-prefixed aliases below under the same ids;
		// functionIdMap types the plain names as Number.
		functionNameMap.assignIndex("black", 2117);
		functionNameMap.assignIndex("maroon", 2118);
		functionNameMap.assignIndex("green", 2119);
		functionNameMap.assignIndex("olive", 2120);
		functionNameMap.assignIndex("navy", 2121);
		functionNameMap.assignIndex("purple", 2122);
		functionNameMap.assignIndex("teal", 2123);
		functionNameMap.assignIndex("gray", 2124);
		functionNameMap.assignIndex("silver", 2125);
		functionNameMap.assignIndex("red", 2126);
		functionNameMap.assignIndex("lime", 2127);
		functionNameMap.assignIndex("yellow", 2128);
		functionNameMap.assignIndex("blue", 2129);
		functionNameMap.assignIndex("fuchsia", 2130);
		functionNameMap.assignIndex("aqua", 2131);
		functionNameMap.assignIndex("white", 2132);
		functionNameMap.assignIndex("nocolor", 2133);
		// ascending, descending and original take 2201 to 2203, next to the 2200 of
		// bracketednegatives but distinct from it.
		functionNameMap.assignIndex("ascending", 2201);
		functionNameMap.assignIndex("descending", 2202);
		functionNameMap.assignIndex("original", 2203);
		functionNameMap.assignIndex("crblack", 2117);
		functionNameMap.assignIndex("crmaroon", 2118);
		functionNameMap.assignIndex("crgreen", 2119);
		functionNameMap.assignIndex("crolive", 2120);
		functionNameMap.assignIndex("crnavy", 2121);
		functionNameMap.assignIndex("crpurple", 2122);
		functionNameMap.assignIndex("crteal", 2123);
		functionNameMap.assignIndex("crgray", 2124);
		functionNameMap.assignIndex("crsilver", 2125);
		functionNameMap.assignIndex("crred", 2126);
		functionNameMap.assignIndex("crlime", 2127);
		functionNameMap.assignIndex("cryellow", 2128);
		functionNameMap.assignIndex("crblue", 2129);
		functionNameMap.assignIndex("crfuchsia", 2130);
		functionNameMap.assignIndex("craqua", 2131);
		functionNameMap.assignIndex("crwhite", 2132);
		functionNameMap.assignIndex("crnocolor", 2133);
		// Font style constants are registered only with the cr prefix, 2160 to 2163.
		functionNameMap.assignIndex("crregular", 2160);
		functionNameMap.assignIndex("crbold", 2161);
		functionNameMap.assignIndex("critalic", 2162);
		functionNameMap.assignIndex("crbolditalic", 2163);
		// Line types appear with and without the cr prefix, each pair sharing one id from 2150 to
		// 2154.
		functionNameMap.assignIndex("crnoline", 2150);
		functionNameMap.assignIndex("noline", 2150);
		functionNameMap.assignIndex("crsingleline", 2151);
		functionNameMap.assignIndex("singleline", 2151);
		functionNameMap.assignIndex("crdoubleline", 2152);
		functionNameMap.assignIndex("doubleline", 2152);
		functionNameMap.assignIndex("crdashedline", 2153);
		functionNameMap.assignIndex("dashedline", 2153);
		functionNameMap.assignIndex("crdottedline", 2154);
		functionNameMap.assignIndex("dottedline", 2154);
		// Alignment constants 2170 to 2174 appear in both plain and cr-prefixed form.
		functionNameMap.assignIndex("defaulthoraligned", 2170);
		functionNameMap.assignIndex("leftaligned", 2171);
		functionNameMap.assignIndex("centeredhorizontally", 2172);
		functionNameMap.assignIndex("rightaligned", 2173);
		functionNameMap.assignIndex("justified", 2174);
		functionNameMap.assignIndex("crdefaulthoraligned", 2170);
		functionNameMap.assignIndex("crleftaligned", 2171);
		functionNameMap.assignIndex("crcenteredhorizontally", 2172);
		functionNameMap.assignIndex("crrightaligned", 2173);
		functionNameMap.assignIndex("crjustified", 2174);
		// Text interpretation constants 2180 to 2183 are registered only with the cr prefix.
		functionNameMap.assignIndex("cruninterpretedtext", 2180);
		functionNameMap.assignIndex("crrtftext", 2181);
		functionNameMap.assignIndex("crhtmltext", 2182);
		functionNameMap.assignIndex("cradvancedhtmltext", 2183);
		// Currency symbol and negative-sign constants take 2190 to 2200, each with a plain and a
		// cr-prefixed name.
		functionNameMap.assignIndex("crnocurrencysymbol", 2190);
		functionNameMap.assignIndex("crfixedcurrencysymbol", 2191);
		functionNameMap.assignIndex("crfloatingcurrencysymbol", 2192);
		functionNameMap.assignIndex("crleadingcurrencyinsidenegative", 2193);
		functionNameMap.assignIndex("crleadingcurrencyoutsidenegative", 2194);
		functionNameMap.assignIndex("crtrailingcurrencyinsidenegative", 2195);
		functionNameMap.assignIndex("crtrailingcurrencyoutsidenegative", 2196);
		functionNameMap.assignIndex("crnonegativesign", 2197);
		functionNameMap.assignIndex("crleadingminus", 2198);
		functionNameMap.assignIndex("crtrailingminus", 2199);
		functionNameMap.assignIndex("crbracketednegatives", 2200);
		functionNameMap.assignIndex("nocurrencysymbol", 2190);
		functionNameMap.assignIndex("fixedcurrencysymbol", 2191);
		functionNameMap.assignIndex("floatingcurrencysymbol", 2192);
		functionNameMap.assignIndex("leadingcurrencyinsidenegative", 2193);
		functionNameMap.assignIndex("leadingcurrencyoutsidenegative", 2194);
		functionNameMap.assignIndex("trailingcurrencyinsidenegative", 2195);
		functionNameMap.assignIndex("trailingcurrencyoutsidenegative", 2196);
		functionNameMap.assignIndex("nonegativesign", 2197);
		functionNameMap.assignIndex("leadingminus", 2198);
		functionNameMap.assignIndex("trailingminus", 2199);
		functionNameMap.assignIndex("bracketednegatives", 2200);
		// null maps to 2400, an id apart from every other constant group.
		functionNameMap.assignIndex("null", 2400);
		// inetlog to inetpagecount take 1500 to 1504; currentfieldvalue, gridrowcolumnvalue and
		// defaultcurrencysymbol use 1507, 1506 and 1509 in the same range.
		functionNameMap.assignIndex("inetlog", 1500);
		functionNameMap.assignIndex("inetgetproperty", 1501);
		functionNameMap.assignIndex("inetsetproperty", 1502);
		functionNameMap.assignIndex("inetstop", 1503);
		functionNameMap.assignIndex("inetpagecount", 1504);
		functionNameMap.assignIndex("currentfieldvalue", 1507);
		functionNameMap.assignIndex("gridrowcolumnvalue", 1506);
		// contentlocale, printtimezone and datatimezone take 1343, 1341 and 1342.
		functionNameMap.assignIndex("contentlocale", 1343);
		functionNameMap.assignIndex("printtimezone", 1341);
		functionNameMap.assignIndex("datatimezone", 1342);

		// abs is added twice under 1000, once with a Number and once with a Currency definition,
		// each returning the same type it takes.
		functionIdMap.addFunction(1000, "abs", new FunctionDefinition(new ExpressionArray(ValueType.NUMBER), ValueType.NUMBER));
		functionIdMap.addFunction(1000, "abs", new FunctionDefinition(new ExpressionArray(ValueType.CURRENCY), ValueType.CURRENCY));
		// Entries added with only an id and a name carry no definition and no value type here.
		functionIdMap.addFunction(1151, "aged0to30days");
		functionIdMap.addFunction(1152, "aged31to60days");
		functionIdMap.addFunction(1153, "aged61to90days");
		functionIdMap.addFunction(1149, "alldatesfromtoday");
		functionIdMap.addFunction(1150, "alldatesfromtomorrow");
		functionIdMap.addFunction(1147, "alldatestotoday");
		functionIdMap.addFunction(1148, "alldatestoyesterday");
		functionIdMap.addFunction(1091, "asc");
		functionIdMap.addFunction(1097, "ascw");
		functionIdMap.addFunction(1009, "atn");
		functionIdMap.addFunction(1275, "bytetotext");
		functionIdMap.addFunction(1332, "bytesfromfile");
		functionIdMap.addFunction(1190, "cbool");
		functionIdMap.addFunction(1192, "ccur");
		functionIdMap.addFunction(1103, "cdate");
		functionIdMap.addFunction(1078, "cdbl");
		functionIdMap.addFunction(1105, "cdatetime");
		functionIdMap.addFunction(1079, "cstr");
		functionIdMap.addFunction(1104, "ctime");
		functionIdMap.addFunction(1159, "calendar1stqtr");
		functionIdMap.addFunction(1160, "calendar2ndqtr");
		functionIdMap.addFunction(1161, "calendar3rdqtr");
		functionIdMap.addFunction(1162, "calendar4thqtr");
		functionIdMap.addFunction(1163, "calendar1sthalf");
		functionIdMap.addFunction(1164, "calendar2ndhalf");
		functionIdMap.addFunction(1090, "chr");
		functionIdMap.addFunction(1096, "chrw");
		functionIdMap.addFunction(1007, "cos");
		functionIdMap.addFunction(1100, "currentdate");
		functionIdMap.addFunction(1100, "today");
		functionIdMap.addFunction(1101, "currenttime");
		functionIdMap.addFunction(1102, "currentdatetime");
		functionIdMap.addFunction(1245, "datatime");
		functionIdMap.addFunction(1244, "datadate");
		functionIdMap.addFunction(1103, "date");
		functionIdMap.addFunction(1124, "dateadd");
		functionIdMap.addFunction(1125, "datediff");
		functionIdMap.addFunction(1126, "datepart");
		functionIdMap.addFunction(1103, "dateserial");
		functionIdMap.addFunction(1105, "datetime");
		functionIdMap.addFunction(1103, "datevalue");
		functionIdMap.addFunction(1105, "datetimevalue");
		functionIdMap.addFunction(1116, "day");
		functionIdMap.addFunction(1117, "dayofweek");
		functionIdMap.addFunction(1260, "dateto2000");
		functionIdMap.addFunction(1304, "datetimetoseconds");
		functionIdMap.addFunction(1334, "debug");
		functionIdMap.addFunction(1266, "dtstodate");
		functionIdMap.addFunction(1300, "dtstodatetime");
		functionIdMap.addFunction(1268, "dtstoseconds");
		functionIdMap.addFunction(1301, "dtstotimefield");
		functionIdMap.addFunction(1267, "dtstotimestring");
		functionIdMap.addFunction(1261, "dtsto2000");
		functionIdMap.addFunction(1299, "datetimeto2000");
		functionIdMap.addFunction(1302, "datetimetodate");
		functionIdMap.addFunction(1303, "datetimetotime");
		functionIdMap.addFunction(1344, "datetimewithtimezoneoffset");
		functionIdMap.addFunction(1345, "timewithtimezoneoffset");
		functionIdMap.addFunction(1338, "escape");
		functionIdMap.addFunction(2210, "yearmonthday");
		functionIdMap.addFunction(2211, "daymonthyear");
		functionIdMap.addFunction(2212, "monthdayyear");
		functionIdMap.addFunction(1012, "exp");
		functionIdMap.addFunction(1272, "extractstring");
		functionIdMap.addFunction(1249, "fileauthor");
		functionIdMap.addFunction(1250, "filecreationdate");
		functionIdMap.addFunction(1251, "fileformat");
		functionIdMap.addFunction(1004, "fix");
		functionIdMap.addFunction(1252, "textfromfile");
		functionIdMap.addFunction(1253, "username");
		functionIdMap.addFunction(1248, "filename");
		functionIdMap.addFunction(1229, "groupnumber");
		functionIdMap.addFunction(1291, "fraccrecturnover");
		functionIdMap.addFunction(1284, "frcashflowvstotaldebt");
		functionIdMap.addFunction(1276, "frcurrentratio");
		functionIdMap.addFunction(1278, "frdebtequityratio");
		functionIdMap.addFunction(1294, "frdividendyield");
		functionIdMap.addFunction(1290, "frearningspercommonshare ");
		functionIdMap.addFunction(1279, "frequityvstotalassets");
		functionIdMap.addFunction(1281, "frgrossprofitmargin");
		functionIdMap.addFunction(1283, "frinterestcoverage");
		functionIdMap.addFunction(1292, "frinventoryturnover");
		functionIdMap.addFunction(1280, "frnetprofitmargin");
		functionIdMap.addFunction(1282, "froperatingprofitmargin");
		functionIdMap.addFunction(1293, "frpriceearningsratio");
		functionIdMap.addFunction(1277, "frquickratio");
		functionIdMap.addFunction(1289, "frreturnoncommonequity");
		functionIdMap.addFunction(1285, "frreturnonequity");
		functionIdMap.addFunction(1288, "frreturnoninvestedcapital");
		functionIdMap.addFunction(1286, "frreturnonnetfixedassets ");
		functionIdMap.addFunction(1287, "frreturnontotalassets");
		functionIdMap.addFunction(1231, "groupselection");
		functionIdMap.addFunction(1118, "hour");
		functionIdMap.addFunction(1335, "indexof");
		functionIdMap.addFunction(1232, "inrepeatedgroupheader");
		functionIdMap.addFunction(1083, "instr");
		functionIdMap.addFunction(1084, "instrrev");
		functionIdMap.addFunction(1002, "int");
		functionIdMap.addFunction(1340, "isarray");
		functionIdMap.addFunction(1111, "isdate");
		functionIdMap.addFunction(1113, "isdatetime");
		// isnull is defined with an ArrayArgument of Object as its parameter and a Boolean result.
		functionIdMap.addFunction(1222, "isnull", new FunctionDefinition(new ExpressionArray(new ArrayArgument(ValueType.OBJECT)), ValueType.BOOLEAN));
		functionIdMap.addFunction(1077, "isnumeric");
		functionIdMap.addFunction(1112, "istime");
		functionIdMap.addFunction(1143, "last7days");
		functionIdMap.addFunction(1145, "lastfullweek");
		functionIdMap.addFunction(1144, "last4weekstosun");
		functionIdMap.addFunction(1146, "lastfullmonth");
		functionIdMap.addFunction(1165, "lastyearmtd");
		functionIdMap.addFunction(1166, "lastyearytd");
		functionIdMap.addFunction(1339, "lbound");
		functionIdMap.addFunction(1087, "left");
		functionIdMap.addFunction(1070, "length", new FunctionDefinition(new ExpressionArray(ValueType.STRING), ValueType.NUMBER));
		functionIdMap.addFunction(1013, "log");
		functionIdMap.addFunction(1297, "lookslike");
		functionIdMap.addFunction(1075, "lowercase");
		functionIdMap.addFunction(1075, "lcase");
		functionIdMap.addFunction(1072, "ltrim");
		functionIdMap.addFunction(1086, "mid");
		functionIdMap.addFunction(1119, "minute");
		functionIdMap.addFunction(1242, "modificationdate");
		functionIdMap.addFunction(1243, "modificationtime");
		functionIdMap.addFunction(1115, "month");
		functionIdMap.addFunction(1121, "monthname");
		functionIdMap.addFunction(1141, "monthtodate");
		functionIdMap.addFunction(1221, "next");
		functionIdMap.addFunction(1221, "nextvalue");
		functionIdMap.addFunction(1224, "nextisnull");
		functionIdMap.addFunction(1155, "next30days");
		functionIdMap.addFunction(1156, "next31to60days");
		functionIdMap.addFunction(1157, "next61to90days");
		functionIdMap.addFunction(1158, "next91to365days");
		functionIdMap.addFunction(1295, "now");
		functionIdMap.addFunction(1077, "numerictext");
		functionIdMap.addFunction(1233, "onfirstrecord");
		functionIdMap.addFunction(1234, "onlastrecord");
		functionIdMap.addFunction(1154, "over90days");
		functionIdMap.addFunction(1225, "pagenumber");
		functionIdMap.addFunction(1227, "pagenofm");
		functionIdMap.addFunction(1296, "picture");
		functionIdMap.addFunction(1220, "previous");
		functionIdMap.addFunction(1220, "previousvalue");
		functionIdMap.addFunction(1223, "previousisnull");
		functionIdMap.addFunction(1240, "printdate");
		functionIdMap.addFunction(1241, "printtime");
		functionIdMap.addFunction(1098, "propercase");
		functionIdMap.addFunction(1228, "recordnumber");
		functionIdMap.addFunction(1235, "recordcount");
		functionIdMap.addFunction(1230, "recordselection");
		functionIdMap.addFunction(1005, "remainder");
		functionIdMap.addFunction(1093, "replace");
		functionIdMap.addFunction(1081, "replicatestring");
		functionIdMap.addFunction(1247, "reportcomments");
		functionIdMap.addFunction(1246, "reporttitle");
		functionIdMap.addFunction(1088, "right");
		functionIdMap.addFunction(1014, "rnd");
		functionIdMap.addFunction(1003, "round");
		functionIdMap.addFunction(1073, "rtrim");
		functionIdMap.addFunction(1120, "second");
		functionIdMap.addFunction(1336, "servername");
		functionIdMap.addFunction(1001, "sgn");
		functionIdMap.addFunction(1006, "sin");
		functionIdMap.addFunction(1298, "soundex");
		functionIdMap.addFunction(1082, "space");
		functionIdMap.addFunction(1095, "split");
		functionIdMap.addFunction(1011, "sqr");
		functionIdMap.addFunction(1085, "strcmp");
		functionIdMap.addFunction(1076, "strreverse");
		functionIdMap.addFunction(1008, "tan");
		functionIdMap.addFunction(1104, "time");
		functionIdMap.addFunction(1104, "timevalue");
		functionIdMap.addFunction(1123, "timer");
		functionIdMap.addFunction(1110, "timeserial");
		functionIdMap.addFunction(1346, "todate");
		functionIdMap.addFunction(1348, "todatetime");
		functionIdMap.addFunction(1078, "tonumber");
		functionIdMap.addFunction(1226, "totalpagecount");
		functionIdMap.addFunction(1079, "totext");
		functionIdMap.addFunction(1347, "totime");
		functionIdMap.addFunction(1080, "towords");
		functionIdMap.addFunction(1071, "trim");
		functionIdMap.addFunction(1072, "trimleft");
		functionIdMap.addFunction(1073, "trimright");
		functionIdMap.addFunction(1333, "translate");
		functionIdMap.addFunction(1004, "truncate");
		functionIdMap.addFunction(1337, "unescape");
		functionIdMap.addFunction(1074, "uppercase");
		functionIdMap.addFunction(1074, "ucase");
		functionIdMap.addFunction(1089, "val");
		functionIdMap.addFunction(1117, "weekday");
		functionIdMap.addFunction(1122, "weekdayname");
		functionIdMap.addFunction(1140, "weektodatefromsun");
		functionIdMap.addFunction(1114, "year");
		functionIdMap.addFunction(1142, "yeartodate");
		functionIdMap.addFunction(1509, "defaultcurrencysymbol");
		// sum has four definitions under 1020: ArrayArgument and AddressNode parameters, each for
		// Number and for Currency, and each returns the element type it takes.
		functionIdMap.addFunction(1020, "sum", new FunctionDefinition(new ExpressionArray(new ArrayArgument(ValueType.NUMBER)), ValueType.NUMBER));
		functionIdMap.addFunction(1020, "sum", new FunctionDefinition(new ExpressionArray(new ArrayArgument(ValueType.CURRENCY)), ValueType.CURRENCY));
		functionIdMap.addFunction(1020, "sum", new FunctionDefinition(new ExpressionArray(new AddressNode(ValueType.NUMBER)), ValueType.NUMBER));
		functionIdMap.addFunction(1020, "sum", new FunctionDefinition(new ExpressionArray(new AddressNode(ValueType.CURRENCY)), ValueType.CURRENCY));
		functionIdMap.addFunction(1021, "average");
		functionIdMap.addFunction(1024, "variance");
		functionIdMap.addFunction(1022, "stddev");
		functionIdMap.addFunction(1026, "maximum");
		functionIdMap.addFunction(1027, "minimum");
		functionIdMap.addFunction(1028, "count");
		functionIdMap.addFunction(1025, "populationvariance");
		functionIdMap.addFunction(1023, "populationstddev");
		functionIdMap.addFunction(1029, "distinctcount");
		functionIdMap.addFunction(1033, "median");
		functionIdMap.addFunction(1035, "nthlargest");
		functionIdMap.addFunction(1036, "nthsmallest");
		functionIdMap.addFunction(1037, "mode");
		functionIdMap.addFunction(1038, "nthmostfrequent");
		functionIdMap.addFunction(1039, "percentofsum");
		functionIdMap.addFunction(1040, "percentofaverage");
		functionIdMap.addFunction(1043, "percentofcount");
		functionIdMap.addFunction(1044, "percentofdistinctcount");
		functionIdMap.addFunction(1041, "percentofmaximum");
		functionIdMap.addFunction(1042, "percentofminimum");
		functionIdMap.addFunction(1032, "weightedaverage");
		functionIdMap.addFunction(1031, "covariance");
		functionIdMap.addFunction(1030, "correlation");
		functionIdMap.addFunction(1034, "pthpercentile");
		functionIdMap.addFunction(1171, "ubound");
		functionIdMap.addFunction(1201, "iif");
		functionIdMap.addFunction(1200, "choose");
		functionIdMap.addFunction(1202, "switch");
		functionIdMap.addFunction(1050, "ddb");
		functionIdMap.addFunction(1051, "fv");
		functionIdMap.addFunction(1057, "pmt");
		functionIdMap.addFunction(1058, "ppmt");
		functionIdMap.addFunction(1052, "ipmt");
		functionIdMap.addFunction(1059, "pv");
		functionIdMap.addFunction(1056, "npv");
		functionIdMap.addFunction(1055, "nper");
		functionIdMap.addFunction(1054, "mirr");
		functionIdMap.addFunction(1053, "irr");
		functionIdMap.addFunction(1060, "rate");
		functionIdMap.addFunction(1061, "sln");
		functionIdMap.addFunction(1062, "syd");
		//Operators
		functionIdMap.addFunction(109, "or", new FunctionDefinition(new ExpressionArray(ValueType.BOOLEAN, ValueType.BOOLEAN), ValueType.BOOLEAN));
		// Among the operators only or (two Boolean arguments) and not (one) carry definitions;
		// and, xor, eqv, imp and the rest are added by name only.
		functionIdMap.addFunction(112, "and");
		functionIdMap.addFunction(114, "xor");
		functionIdMap.addFunction(115, "eqv");
		functionIdMap.addFunction(116, "imp");
		functionIdMap.addFunction(124, "not", new FunctionDefinition(new ExpressionArray(ValueType.BOOLEAN), ValueType.BOOLEAN));
		functionIdMap.addFunction(170, "to");
		functionIdMap.addFunction(135, "in");
		functionIdMap.addFunction(132, "like");
		functionIdMap.addFunction(133, "startswith");
		functionIdMap.addFunction(141, "=");
		functionIdMap.addFunction(142, "<>");
		functionIdMap.addFunction(143, ">");
		functionIdMap.addFunction(144, ">=");
		functionIdMap.addFunction(145, "<");
		functionIdMap.addFunction(146, "<=");
		functionIdMap.addFunction(150, "&");
		functionIdMap.addFunction(182, "+");
		functionIdMap.addFunction(181, "-");
		functionIdMap.addFunction(210, "/");
		functionIdMap.addFunction(200, "\\");
		functionIdMap.addFunction(190, "mod");
		functionIdMap.addFunction(240, "^");
		functionIdMap.addFunction(211, "*");
		functionIdMap.addFunction(212, "%");
		functionIdMap.addFunction(162, "#");
		functionIdMap.addFunction(174, "upfrom");
		functionIdMap.addFunction(175, "upfrom_");
		functionIdMap.addFunction(176, "upto");
		functionIdMap.addFunction(177, "upto_");
		functionIdMap.addFunction(171, "to_");
		functionIdMap.addFunction(172, "_to");
		functionIdMap.addFunction(173, "_to_");
		functionIdMap.addFunction(230, "$");
		//All Crystal-Variable-Functions
		functionIdMap.addFunction(1305, "storenumbervar");
		// Store and fetch ids pair by type: store 1305 to 1309 and fetch 1310 to 1314, both in the
		// order number, string, date, currency, boolean.
		functionIdMap.addFunction(1308, "storecurrencyvar");
		functionIdMap.addFunction(1309, "storebooleanvar");
		functionIdMap.addFunction(1307, "storedatevar");
		functionIdMap.addFunction(1306, "storestringvar");
		functionIdMap.addFunction(1310, "fetchnumbervar");
		functionIdMap.addFunction(1313, "fetchcurrencyvar");
		functionIdMap.addFunction(1314, "fetchbooleanvar");
		functionIdMap.addFunction(1312, "fetchdatevar");
		functionIdMap.addFunction(1311, "fetchstringvar");
		functionIdMap.addFunction(1331, "groupname");
		//Boolean values
		functionIdMap.addFunction(2000, "false");
		functionIdMap.addFunction(2001, "true");
		functionIdMap.addFunction(2000, "no");
		functionIdMap.addFunction(2001, "yes");
		//Crystal Constants
		functionIdMap.addFunction(2010, "crpi");
		// crpi and crusesystem are added with no value type.
		functionIdMap.addFunction(2011, "crusesystem");
		functionIdMap.addFunction(2020, "crsunday");
		functionIdMap.addFunction(2021, "crmonday");
		functionIdMap.addFunction(2022, "crtuesday");
		functionIdMap.addFunction(2023, "crwednesday");
		functionIdMap.addFunction(2024, "crthursday");
		functionIdMap.addFunction(2025, "crfriday");
		functionIdMap.addFunction(2026, "crsaturday");
		// Only the cr-prefixed forms of the date and time format constants are added here, so this
		// map holds crwindowslong under 2040 although the name map also gives windowslong that id.
		functionIdMap.addFunction(2040, "crwindowslong");
		functionIdMap.addFunction(2041, "crwindowsshort");
		functionIdMap.addFunction(2042, "crcustom");
		functionIdMap.addFunction(2043, "crgregoriancalendar");
		functionIdMap.addFunction(2044, "crgregorianenglishcalendar");
		functionIdMap.addFunction(2045, "crjapanesecalendar");
		functionIdMap.addFunction(2046, "cryearmonthday");
		functionIdMap.addFunction(2047, "crdaymonthyear");
		functionIdMap.addFunction(2048, "crmonthdayyear");
		functionIdMap.addFunction(2049, "crnumericmonth");
		functionIdMap.addFunction(2050, "crleadingzeromonth");
		functionIdMap.addFunction(2051, "crshortmonth");
		functionIdMap.addFunction(2052, "crlongmonth");
		functionIdMap.addFunction(2053, "crnomonth");
		functionIdMap.addFunction(2054, "crnumericday");
		functionIdMap.addFunction(2055, "crleadingzeroday");
		functionIdMap.addFunction(2056, "crnoday");
		functionIdMap.addFunction(2057, "crshortyear");
		functionIdMap.addFunction(2058, "crlongyear");
		functionIdMap.addFunction(2059, "crnoyear");
		functionIdMap.addFunction(2060, "crshortera");
		functionIdMap.addFunction(2061, "crlongera");
		functionIdMap.addFunction(2062, "crnoera");
		functionIdMap.addFunction(2063, "crshortdayofweek");
		functionIdMap.addFunction(2064, "crlongdayofweek");
		functionIdMap.addFunction(2065, "crnodayofweek");
		functionIdMap.addFunction(2066, "crdayofweeknotenclosed");
		functionIdMap.addFunction(2067, "crdayofweekinparentheses");
		functionIdMap.addFunction(2068, "crdayofweekinfwparentheses");
		functionIdMap.addFunction(2069, "crdayofweekinsquarebrackets");
		functionIdMap.addFunction(2070, "crdayofweekinfwsquarebrackets");
		functionIdMap.addFunction(2071, "crleadingdayofweek");
		functionIdMap.addFunction(2072, "crtrailingdayofweek");
		functionIdMap.addFunction(2073, "crtwelvehour");
		functionIdMap.addFunction(2074, "crtwentyfourhour");
		functionIdMap.addFunction(2075, "crampmbefore");
		functionIdMap.addFunction(2076, "crampmafter");
		functionIdMap.addFunction(2077, "crnohour");
		functionIdMap.addFunction(2078, "crnumerichour");
		functionIdMap.addFunction(2079, "crleadingzerohour");
		functionIdMap.addFunction(2080, "crnominute");
		functionIdMap.addFunction(2081, "crnumericminute");
		functionIdMap.addFunction(2082, "crleadingzerominute");
		functionIdMap.addFunction(2083, "crnosecond");
		functionIdMap.addFunction(2084, "crnumericsecond");
		functionIdMap.addFunction(2085, "crleadingzerosecond");
		functionIdMap.addFunction(1330, "color");
		functionIdMap.addFunction(1330, "rgb");
		// Colors, sort orders, font styles and line types are the only constants in this block
		// given a value type, each ValueType.NUMBER.
		functionIdMap.addFunction(2117, "black", ValueType.NUMBER);
		functionIdMap.addFunction(2118, "maroon", ValueType.NUMBER);
		functionIdMap.addFunction(2119, "green", ValueType.NUMBER);
		functionIdMap.addFunction(2120, "olive", ValueType.NUMBER);
		functionIdMap.addFunction(2121, "navy", ValueType.NUMBER);
		functionIdMap.addFunction(2122, "purple", ValueType.NUMBER);
		functionIdMap.addFunction(2123, "teal", ValueType.NUMBER);
		functionIdMap.addFunction(2124, "gray", ValueType.NUMBER);
		functionIdMap.addFunction(2125, "silver", ValueType.NUMBER);
		functionIdMap.addFunction(2126, "red", ValueType.NUMBER);
		functionIdMap.addFunction(2127, "lime", ValueType.NUMBER);
		functionIdMap.addFunction(2128, "yellow", ValueType.NUMBER);
		functionIdMap.addFunction(2129, "blue", ValueType.NUMBER);
		functionIdMap.addFunction(2130, "fuchsia", ValueType.NUMBER);
		functionIdMap.addFunction(2131, "aqua", ValueType.NUMBER);
		functionIdMap.addFunction(2132, "white", ValueType.NUMBER);
		functionIdMap.addFunction(2133, "nocolor", ValueType.NUMBER);

		functionIdMap.addFunction(2201, "ascending", ValueType.NUMBER);
		functionIdMap.addFunction(2202, "descending", ValueType.NUMBER);
		functionIdMap.addFunction(2203, "original", ValueType.NUMBER);

		functionIdMap.addFunction(2160, "crregular", ValueType.NUMBER);
		functionIdMap.addFunction(2161, "crbold", ValueType.NUMBER);
		functionIdMap.addFunction(2162, "critalic", ValueType.NUMBER);
		functionIdMap.addFunction(2163, "crbolditalic", ValueType.NUMBER);

		// Line types are added here only in their plain form, the reverse of the date and time
		// formats above.
		functionIdMap.addFunction(2150, "noline", ValueType.NUMBER);
		functionIdMap.addFunction(2151, "singleline", ValueType.NUMBER);
		functionIdMap.addFunction(2152, "doubleline", ValueType.NUMBER);
		functionIdMap.addFunction(2153, "dashedline", ValueType.NUMBER);
		functionIdMap.addFunction(2154, "dottedline", ValueType.NUMBER);

		// Alignment constants are added in plain form only, text interpretation constants in cr
		// form only.
		functionIdMap.addFunction(2170, "defaulthoraligned");
		functionIdMap.addFunction(2171, "leftaligned");
		functionIdMap.addFunction(2172, "centeredhorizontally");
		functionIdMap.addFunction(2173, "rightaligned");
		functionIdMap.addFunction(2174, "justified");
		functionIdMap.addFunction(2180, "cruninterpretedtext");
		functionIdMap.addFunction(2181, "crrtftext");
		functionIdMap.addFunction(2182, "crhtmltext");
		functionIdMap.addFunction(2183, "cradvancedhtmltext");

		functionIdMap.addFunction(2190, "nocurrencysymbol");
		functionIdMap.addFunction(2191, "fixedcurrencysymbol");
		functionIdMap.addFunction(2192, "floatingcurrencysymbol");
		functionIdMap.addFunction(2193, "leadingcurrencyinsidenegative");
		functionIdMap.addFunction(2194, "leadingcurrencyoutsidenegative");
		functionIdMap.addFunction(2195, "trailingcurrencyinsidenegative");
		functionIdMap.addFunction(2196, "trailingcurrencyoutsidenegative");
		functionIdMap.addFunction(2197, "nonegativesign");
		functionIdMap.addFunction(2198, "leadingminus");
		functionIdMap.addFunction(2199, "trailingminus");
		functionIdMap.addFunction(2200, "bracketednegatives");
		// null under 2400 is added with no value type.
		functionIdMap.addFunction(2400, "null");
		functionIdMap.addFunction(1500, "inetlog");
		functionIdMap.addFunction(1501, "inetgetproperty");
		functionIdMap.addFunction(1502, "inetsetproperty");
		functionIdMap.addFunction(1503, "inetstop");
		functionIdMap.addFunction(1504, "inetpagecount");
		// ArrayFu under 1183 has no entry in functionNameMap above, so a name lookup cannot reach
		// it; it is known here by id only.
		functionIdMap.addFunction(1183, "ArrayFu");
		functionIdMap.addFunction(1507, "currentfieldvalue");
		functionIdMap.addFunction(1506, "gridrowcolumnvalue");
		functionIdMap.addFunction(1343, "contentlocale");
		functionIdMap.addFunction(1341, "printtimezone");
		functionIdMap.addFunction(1342, "datatimezone");
	}
}
