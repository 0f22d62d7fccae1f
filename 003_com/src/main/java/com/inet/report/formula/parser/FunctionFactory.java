package com.inet.report.formula.parser;

import com.inet.report.BaseUtils;
import com.inet.report.EngineUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.EvaluationTimeFormula;
import com.inet.report.formula.FieldRef;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FormulaReference;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.TextFunctions;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.report.formula.UserFunctionCall;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.i18n.ErrorCode;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Factory for functions and related names in formulas.
 */
public class FunctionFactory {
	/** The index of the first function from this factory. */
	private static final int INDEXOFFSET = 0x9C4;
	/** Constructs an array. */
	private static final int INDEX_MAKEARRAY = INDEXOFFSET;
	/** Alias of MAKEARRAY. */
	private static final int INDEX_ARRAY = INDEXOFFSET + 1;
	/** Represents the state before reading records. */
	private static final int INDEX_BEFOREREADINGRECORDS = INDEXOFFSET + 2;
	/** Represents the state while reading records. */
	private static final int INDEX_WHILEREADINGRECORDS = INDEXOFFSET + 3;
	/** Represents the state while printing records. */
	private static final int INDEX_WHILEPRINTINGRECORDS = INDEXOFFSET + 4;
	/** Represents the function evaluateAfter. */
	private static final int INDEX_EVALUATEAFTER = INDEXOFFSET + 5;
	/** Represents the function currentFieldValue. */
	private static final int INDEX_CURRENTFIELDVALUE = INDEXOFFSET + 6;
	/** Represents the function defaultAttribute. */
	private static final int INDEX_DEFAULTATTRIBUTE = INDEXOFFSET + 7;

	static {
		SignaturesAndMapping.addEntry("makearray", INDEX_MAKEARRAY);
		SignaturesAndMapping.addEntry("array", INDEX_ARRAY);
		SignaturesAndMapping.addEntry("beforereadingrecords", INDEX_BEFOREREADINGRECORDS);
		SignaturesAndMapping.addEntry("whilereadingrecords", INDEX_WHILEREADINGRECORDS);
		SignaturesAndMapping.addEntry("whileprintingrecords", INDEX_WHILEPRINTINGRECORDS);
		SignaturesAndMapping.addEntry("evaluateafter", INDEX_EVALUATEAFTER);
		SignaturesAndMapping.addEntry("currentfieldvalue", INDEX_CURRENTFIELDVALUE);
		SignaturesAndMapping.addEntry("defaultattribute", INDEX_DEFAULTATTRIBUTE);
	}

	/**
	 * The kind of a function: built-in, user function or user Java function.
	 */
	public enum FunctionKind {
		buildIn, userFunction, userJavaFunction;
	}

	/**
	 * A function reference. It encapsulates a built-in function, a user function or a list of user Java methods.
	 */
	public static class FunctionReference {
		/** The function kind. */
		private final FunctionKind kind;
		/** The index if the function is a built-in function. */
		private int index;
		/** The user function if the kind is userFunction. */
		private UserFunction userFunction;
		/** The list of Java methods if the kind is userJavaFunction. */
		private List<Method> userJavaMethods;

		/**
		 * New.
		 *
		 * @param index {@link #index}
		 */
		public FunctionReference(int index) {
			this.kind = FunctionKind.buildIn;
			this.index = index;
		}

		/**
		 * New.
		 *
		 * @param userFunction {@link #userFunction}
		 */
		public FunctionReference(UserFunction userFunction) {
			this.kind = FunctionKind.userFunction;
			this.userFunction = userFunction;
		}

		/**
		 * New.
		 *
		 * @param userJavaMethods {@link #userJavaMethods}
		 */
		public FunctionReference(List<Method> userJavaMethods) {
			this.kind = FunctionKind.userJavaFunction;
			this.userJavaMethods = userJavaMethods;
		}

		/**
		 * @return {@link #kind}
		 */
		public FunctionKind getKind() {
			return kind;
		}

		/**
		 * @return {@link #index}
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * @return {@link #userFunction}
		 */
		public UserFunction getUserFunction() {
			return userFunction;
		}

		/**
		 * @return {@link #userJavaMethods}
		 */
		public List<Method> getUserJavaMethods() {
			return userJavaMethods;
		}
	}

	/**
	 * The context of formula parsing.
	 */
	private final FormulaContext context;
	/** All user java functions indexed by function name. */
	private transient HashMap<String, ArrayList<Method>> functionsByName;

	/**
	 * Create a new instance of this factory.
	 *
	 * @param context The context of formula parsing, can be <code>null</code>.
	 */
	public FunctionFactory(FormulaContext context) {
		super();
		this.context = context;
	}

	/**
	 * Looks up a function by its name.
	 *
	 * @param name Function name
	 * @return A function reference suitable to create a function node or <code>null</code> if no function with the
	 *         given name exist.
	 */
	public FunctionReference lookupFunction(String name) {
		// Built-in names are matched case-insensitively because the name is lowercased here. User
		// functions and user Java methods further down are looked up with the name exactly as
		// given. Built-ins therefore always win over a user function or Java method of the same
		// name.
		int index = SignaturesAndMapping.getSymbolForIdentifier(name.toLowerCase(Locale.ROOT));
		if (index >= 0) {
			// matches builtin function
			return new FunctionReference(index);
		}

		// The user Java methods are scanned once per factory instance, on the first lookup that is
		// not a built-in. Later calls reuse the map, so classes added to the configuration
		// afterwards are not seen by this instance.
		if (functionsByName == null) {
			loadUserJavaFunctions();
		}

		// A user function from the context takes precedence over a user Java method with the same
		// name. Without a context only Java methods can match.
		UserFunction userFunction = context != null ? context.getUserFunction(name) : null;
		if (userFunction != null) {
			return new FunctionReference(userFunction);
		}

		// If the name is neither a built-in, a context user function nor a Java method, the method
		// returns null and the caller decides how to report it.
		List<Method> javaMethods = functionsByName.get(name);
		if (javaMethods != null) {
			return new FunctionReference(javaMethods);
		}
		return null;
	}

	/**
	 * Creates a function from the factory. This not always a function token. In some cases the values determines require
	 * a different token type.
	 *
	 * @param ref The function reference.
	 * @param params The function parameter.
	 * @param token The function token.
	 * @return The new function.
	 * @throws ReportException Create the function failed with an exception.
	 */
	public Formula createFunction(FunctionReference ref, Formula[] params, ParserToken token) throws ReportException {
		Formula formula;
		switch (ref.getKind()) {
		case buildIn:
			int index = ref.getIndex();
			// Index 1333 registers its first argument with the context before the function is
			// built. The registration stays in place even if building the function later throws.
			if (context != null && index == 1333 && params != null && params.length > 0 && params[0] != null) {
				context.registerParameter(params[0]);
			}
			// INDEXOFFSET is 0x9C4, which is 2500. Indices below it come from the general
			// signature table, and the indices 2500 to 2507 belong to this factory and are handled
			// by the switch below.
			if (index < INDEXOFFSET) {
				// A null params array is treated as a use without an argument list. An empty array
				// still goes through the argument path and its parameter count is checked.
				if (params != null) {
					// Only indices up to 2000 accept arguments. Indices 2001 to 2499 are
					// constants, so giving them arguments is a parse error.
					if (index <= 2000) {
						// The special builders get the first chance. If they return null, for
						// example because no overload matches the argument count, the generic
						// TextFunctions node is created after the count check.
						formula = createBuiltInByIndex(index, params, token.getSourceSpan());
						if (formula != null) {
							return formula;
						}
						SignaturesAndMapping.checkParameterCount(index, params.length, token);
						return new TextFunctions(index, params, token.getSourceSpan());
					}
					throw FormulaParserException.create(ErrorCode.ConstantWithParams, false, token,
							new Object[] { token.getContent() });
				}
				// Without arguments, an index up to 2000 still becomes a function call with an
				// empty argument array. Its parameter count is checked against zero, so functions
				// that require arguments fail here.
				if (index <= 2000) {
					SignaturesAndMapping.checkParameterCount(index, 0, token);
					return new TextFunctions(index, new Formula[0], token.getSourceSpan());
				}
				return new ConstantFormula(index, token.getSourceSpan());
			}
			switch (index) {
			case INDEX_MAKEARRAY:
			case INDEX_ARRAY:
				// MAKEARRAY and ARRAY produce the same array constant from the parameters. params
				// may be null here.
				return new ConstantFormula(params, token.getSourceSpan());
			case INDEX_BEFOREREADINGRECORDS:
				return new EvaluationTimeFormula(0);
			case INDEX_WHILEREADINGRECORDS:
				return new EvaluationTimeFormula(1);
			case INDEX_WHILEPRINTINGRECORDS:
				return new EvaluationTimeFormula(2);
			// The result is the referenced field itself, not a new function node. The call only
			// marks the field so it is evaluated after the referenced formula, which is why the
			// argument must be a single FieldRef whose name is a String starting with "@".
			case INDEX_EVALUATEAFTER:
				// the only parameter must be a reference to a formula field
				if (params == null || params.length != 1 || !(params[0] instanceof FieldRef)
						|| !(((FieldRef) params[0]).getFieldName() instanceof String)
						|| !((String) ((FieldRef) params[0]).getFieldName()).startsWith("@")) {
					throw FormulaParserException.create(ErrorCode.FormulaReferenceRequired, false, token,
							new Object[] {});
				}
				((FieldRef) params[0]).markEvaluateAfter();
				return params[0];
			case INDEX_CURRENTFIELDVALUE:
				// CURRENTFIELDVALUE and DEFAULTATTRIBUTE are mapped to the lower indices 1507 and
				// 1508 with a null argument array.
				return new TextFunctions(1507, null, token.getSourceSpan());
			case INDEX_DEFAULTATTRIBUTE:
				return new TextFunctions(1508, null, token.getSourceSpan());
			}
			// A built-in index of 2500 or more that is not listed in the switch falls through to
			// return null.
			break;
		case userFunction:
			return new UserFunctionCall(ref.getUserFunction(), params,
					token.getSourceSpan());
		case userJavaFunction:
			List<Method> methods = ref.getUserJavaMethods();
			// When the method list is null, the call produces no node and the method returns null.
			if (methods != null) {
				return new UserDefinedFunction(methods, params, token.getSourceSpan());
			}
		}
		return null;
	}

	/**
	 * Try to create a build-in function with an lower function index.
	 *
	 * @param index the lower function index.
	 * @param params Array of formulas that are parameter of this function.
	 * @param span Source span to create an error message in case of an error.
	 * @return The created function or <code>null</code> if no special function for the given index and parameter count
	 *         exists.
	 * @throws ReportException If the parameter does not match the function the function creation fails with an
	 *             exception.
	 */
	private static Formula createBuiltInByIndex(int index, Formula[] params, SourceSpan span) throws ReportException {
		// Every case switches on the argument count. A count without a matching overload breaks
		// out and returns null, and the caller then checks the count against the signature table
		// and may throw there.
		switch (index) {
		case 1020:
			switch (params.length) {
			case 1:
				return buildOperator0(params[0], span);
			case 2:
				return buildOperator0(params[0], params[1], span);
			case 3:
				return buildOperator0Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1021:
			switch (params.length) {
			case 1:
				return buildGroupFunction(1, params[0], null, null, new ConstantFormula(Integer.valueOf(0), 6, span),
						null, span);
			case 2:
				return buildGroupFunction(1, params[0], null, params[1],
						new ConstantFormula(Integer.valueOf(0), 6, span), null, span);
			case 3:
				return buildGroupFunction(1, params[0], null, params[1],
						new ConstantFormula(Integer.valueOf(0), 6, span), params[2], span);
			}
			break;
		case 1022:
			switch (params.length) {
			case 1:
				return buildOperator3(params[0], span);
			case 2:
				return buildOperator3(params[0], params[1], span);
			case 3:
				return buildOperator3Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1023:
			switch (params.length) {
			case 1:
				return buildOperator8(params[0], span);
			case 2:
				return buildOperator8(params[0], params[1], span);
			case 3:
				return buildOperator8Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1024:
			switch (params.length) {
			case 1:
				return buildOperator2(params[0], span);
			case 2:
				return buildOperator2(params[0], params[1], span);
			case 3:
				return buildOperator2Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1025:
			switch (params.length) {
			case 1:
				return buildOperator7(params[0], span);
			case 2:
				return buildOperator7(params[0], params[1], span);
			case 3:
				return buildOperator7Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1026:
			switch (params.length) {
			case 1:
				return buildOperator4(params[0], span);
			case 2:
				return buildOperator4(params[0], params[1], span);
			case 3:
				return buildOperator4Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1027:
			switch (params.length) {
			case 1:
				return buildOperator5(params[0], span);
			case 2:
				return buildOperator5(params[0], params[1], span);
			case 3:
				return buildOperator5Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1028:
			switch (params.length) {
			case 1:
				return buildOperator6(params[0], span);
			case 2:
				return buildOperator6(params[0], params[1], span);
			case 3:
				return buildOperator6Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1029:
			switch (params.length) {
			case 1:
				return buildOperator9(params[0], span);
			case 2:
				return buildOperator9(params[0], params[1], span);
			case 3:
				return buildOperator9Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1030:
			switch (params.length) {
			case 2:
				return buildOperator10(params[0], params[1], span);
			case 3:
				return buildOperator10Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1031:
			switch (params.length) {
			case 2:
				return buildOperator11(params[0], params[1], span);
			case 3:
				return buildOperator11Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1032:
			switch (params.length) {
			case 2:
				return buildOperator12(params[0], params[1], null, span);
			case 3:
				return buildOperator12(params[0], params[1], params[2], span);
			case 4:
				return buildOperator12Ternary(params[0], params[1], params[2], params[3], span);
			}
			break;
		case 1033:
			switch (params.length) {
			case 1:
				return buildOperator13Unary(params[0], span);
			case 2:
				return buildOperator13(params[0], params[1], span);
			case 3:
				// Unlike the other index cases, 1033 and 1037 name their single-argument builder
				// "Unary". Apart from the name they behave the same: a missing second argument
				// becomes null.
				return buildOperator13Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1034:
			switch (params.length) {
			case 2:
				return buildOperator14(params[0], params[1], span);
			case 3:
				return buildOperator14Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1035:
			switch (params.length) {
			case 2:
				return buildOperator15(params[0], params[1], span);
			case 3:
				return buildOperator15Ternary(params[0], params[1], params[2], span);
			case 4:
				return buildOperator15Quaternary(params[0], params[1], params[2], params[3], span);
			}
			break;
		case 1036:
			switch (params.length) {
			case 2:
				return buildOperator16(params[0], params[1], span);
			case 3:
				return buildOperator16Ternary(params[0], params[1], params[2], span);
			case 4:
				return buildOperator16Quaternary(params[0], params[1], params[2], params[3], span);
			}
			break;
		case 1037:
			switch (params.length) {
			case 1:
				return buildOperator17Unary(params[0], span);
			case 2:
				return buildOperator17(params[0], params[1], span);
			case 3:
				return buildOperator17Ternary(params[0], params[1], params[2], span);
			}
			break;
		case 1038:
			switch (params.length) {
			case 2:
				return buildOperator18(params[0], params[1], span);
			case 3:
				return buildOperator18Ternary(params[0], params[1], params[2], span);
			case 4:
				return buildOperator18Quaternary(params[0], params[1], params[2], params[3], span);
			}
			break;
		// Indices 1039 to 1044 accept exactly two arguments. They are turned into a pair of group
		// functions that share one condition, and the condition is derived from the index.
		case 1039:
		case 1040:
		case 1041:
		case 1042:
		case 1043:
		case 1044:
			switch (params.length) {
			case 2:
				return buildGroupPairFunction(index, params[0], params[1], span);
			}
			break;
		case 1092:
			switch (params.length) {
			case 2:
				return buildOperator20(params[0], params[1], span);
			case 3:
				return buildOperator20Ternary(params[0], params[1], params[2], span);
			case 4:
				return buildOperator20Quaternary(params[0], params[1], params[2], params[3], span);
			}
			break;
		case 1171:
			switch (params.length) {
			case 1:
				return buildOperator19(params[0], span);
			}
			break;
		}
		return null;
	}

	private static Formula buildOperator0(Formula param0, SourceSpan span) throws ReportException {
		return buildOperator0(param0, null, span);
	}

	private static Formula buildOperator0(Formula param0, Formula param1, SourceSpan span) throws ReportException {
		return buildGroupFunction(0, param0, null, param1, new ConstantFormula(Integer.valueOf(0), 6, span), null,
				span);
	}

	/**
	 * In the Ternary variants the parameter names do not follow the argument positions. The second
	 * argument is passed in the param2 slot and ends up as the group name or nth value, and the
	 * third ends up as the group condition. For example, f(field, "grp", "any") with index 1020
	 * builds group function 0 on field with group name "grp" and condition "any".
	 */
	private static Formula buildOperator0Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(0, param0, null, param2, new ConstantFormula(Integer.valueOf(0), 6, span), param1,
				span);
	}

	private static Formula buildOperator2(Formula param0, SourceSpan span) throws ReportException {
		return buildOperator2(param0, null, span);
	}

	private static Formula buildOperator2(Formula param0, Formula param1, SourceSpan span) throws ReportException {
		return buildGroupFunction(2, param0, null, param1, new ConstantFormula(Integer.valueOf(0), 6, span), null,
				span);
	}

	private static Formula buildOperator2Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(2, param0, null, param2, new ConstantFormula(Integer.valueOf(0), 6, span), param1,
				span);
	}

	private static Formula buildOperator3(Formula param0, SourceSpan span) throws ReportException {
		return buildOperator3(param0, null, span);
	}

	private static Formula buildOperator3(Formula param0, Formula param1, SourceSpan span) throws ReportException {
		return buildGroupFunction(3, param0, null, param1, new ConstantFormula(Integer.valueOf(0), 6, span), null,
				span);
	}

	private static Formula buildOperator3Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(3, param0, null, param2, new ConstantFormula(Integer.valueOf(0), 6, span), param1,
				span);
	}

	private static Formula buildOperator4(Formula param0, SourceSpan span) throws ReportException {
		return buildOperator4(param0, null, span);
	}

	private static Formula buildOperator4(Formula param0, Formula param1, SourceSpan span) throws ReportException {
		return buildGroupFunction(4, param0, null, param1, new ConstantFormula(Integer.valueOf(0), 6, span), null,
				span);
	}

	private static Formula buildOperator4Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(4, param0, null, param2, new ConstantFormula(Integer.valueOf(0), 6, span), param1,
				span);
	}

	private static Formula buildOperator5(Formula param0, SourceSpan span) throws ReportException {
		return buildOperator5(param0, null, span);
	}

	private static Formula buildOperator5(Formula param0, Formula param1, SourceSpan span) throws ReportException {
		return buildGroupFunction(5, param0, null, param1, new ConstantFormula(Integer.valueOf(0), 6, span), null,
				span);
	}

	private static Formula buildOperator5Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(5, param0, null, param2, new ConstantFormula(Integer.valueOf(0), 6, span), param1,
				span);
	}

	private static Formula buildOperator6(Formula param0, SourceSpan span) throws ReportException {
		return buildOperator6(param0, null, span);
	}

	private static Formula buildOperator6(Formula param0, Formula param1, SourceSpan span) throws ReportException {
		return buildGroupFunction(6, param0, null, param1, new ConstantFormula(Integer.valueOf(0), 6, span), null,
				span);
	}

	private static Formula buildOperator6Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(6, param0, null, param2, new ConstantFormula(Integer.valueOf(0), 6, span), param1,
				span);
	}

	private static Formula buildOperator7(Formula param0, SourceSpan span) throws ReportException {
		return buildOperator7(param0, null, span);
	}

	private static Formula buildOperator7(Formula param0, Formula param1, SourceSpan span) throws ReportException {
		return buildGroupFunction(7, param0, null, param1, new ConstantFormula(Integer.valueOf(0), 6, span), null,
				span);
	}

	private static Formula buildOperator7Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(7, param0, null, param2, new ConstantFormula(Integer.valueOf(0), 6, span), param1,
				span);
	}

	private static Formula buildOperator8(Formula param0, SourceSpan span) throws ReportException {
		return buildOperator8(param0, null, span);
	}

	private static Formula buildOperator8(Formula param0, Formula param1, SourceSpan span) throws ReportException {
		return buildGroupFunction(8, param0, null, param1, new ConstantFormula(Integer.valueOf(0), 6, span), null,
				span);
	}

	private static Formula buildOperator8Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(8, param0, null, param2, new ConstantFormula(Integer.valueOf(0), 6, span), param1,
				span);
	}

	private static Formula buildOperator9(Formula param0, SourceSpan span) throws ReportException {
		return buildOperator9(param0, null, span);
	}

	private static Formula buildOperator9(Formula param0, Formula param1, SourceSpan span) throws ReportException {
		return buildGroupFunction(9, param0, null, param1, new ConstantFormula(Integer.valueOf(0), 6, span), null,
				span);
	}

	private static Formula buildOperator9Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(9, param0, null, param2, new ConstantFormula(Integer.valueOf(0), 6, span), param1,
				span);
	}

	/**
	 * For types 10, 11 and 12 the second argument is a second field rather than a group name. The
	 * optional third argument is the group name or nth value.
	 */
	private static Formula buildOperator10(Formula param0, Formula param2, SourceSpan span) throws ReportException {
		return buildGroupFunction(10, param0, param2, null, null, null, span);
	}

	private static Formula buildOperator10Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(10, param0, param2, param1, null, null, span);
	}

	private static Formula buildOperator19(Formula param0, SourceSpan span) throws ReportException {
		return buildGroupFunction(19, param0, null, null, new ConstantFormula(Integer.valueOf(0), 6, span), null, span);
	}

	private static Formula buildOperator13Unary(Formula param0, SourceSpan span) throws ReportException {
		return buildOperator13(param0, null, span);
	}

	private static Formula buildOperator13(Formula param0, Formula param1, SourceSpan span) throws ReportException {
		return buildGroupFunction(13, param0, null, param1, new ConstantFormula(Integer.valueOf(0), 6, span), null,
				span);
	}

	private static Formula buildOperator13Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(13, param0, null, param2, new ConstantFormula(Integer.valueOf(0), 6, span), param1,
				span);
	}

	/**
	 * Types 14, 15, 16 and 18 swap the first two arguments. The second argument is the field, and
	 * the first becomes the additional value that the other types fill with the constant 0.
	 */
	private static Formula buildOperator14(Formula param0, Formula param2, SourceSpan span) throws ReportException {
		return buildGroupFunction(14, param2, null, null, param0, null, span);
	}

	private static Formula buildOperator14Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(14, param2, null, param1, param0, null, span);
	}

	private static Formula buildOperator15(Formula param0, Formula param2, SourceSpan span) throws ReportException {
		return buildOperator15Ternary(param0, param2, null, span);
	}

	private static Formula buildOperator15Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(15, param2, null, param1, param0, null, span);
	}

	/**
	 * The fourth argument is the group condition, which has to be a constant that
	 * groupConditionIndex can resolve.
	 */
	private static Formula buildOperator15Quaternary(Formula param0, Formula param2, Formula param1, Formula param3,
			SourceSpan span) throws ReportException {
		return buildGroupFunction(15, param2, null, param1, param0, param3, span);
	}

	private static Formula buildOperator16(Formula param0, Formula param2, SourceSpan span) throws ReportException {
		return buildOperator16Ternary(param0, param2, null, span);
	}

	private static Formula buildOperator16Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(16, param2, null, param1, param0, null, span);
	}

	private static Formula buildOperator16Quaternary(Formula param0, Formula param2, Formula param1, Formula param3,
			SourceSpan span) throws ReportException {
		return buildGroupFunction(16, param2, null, param1, param0, param3, span);
	}

	private static Formula buildOperator17Unary(Formula param0, SourceSpan span) throws ReportException {
		return buildOperator17(param0, null, span);
	}

	private static Formula buildOperator17(Formula param0, Formula param1, SourceSpan span) throws ReportException {
		return buildGroupFunction(17, param0, null, param1, new ConstantFormula(Integer.valueOf(0), 6, span), null,
				span);
	}

	private static Formula buildOperator17Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(17, param0, null, param2, new ConstantFormula(Integer.valueOf(0), 6, span), param1,
				span);
	}

	/**
	 * The two-argument form delegates to the Ternary variant with a null third argument, so the
	 * group name stays unset.
	 */
	private static Formula buildOperator18(Formula param0, Formula param1, SourceSpan span) throws ReportException {
		return buildOperator18Ternary(param0, param1, null, span);
	}

	private static Formula buildOperator18Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(18, param2, null, param1, param0, null, span);
	}

	private static Formula buildOperator18Quaternary(Formula param0, Formula param2, Formula param1, Formula param3,
			SourceSpan span) throws ReportException {
		return buildGroupFunction(18, param2, null, param1, param0, param3, span);
	}

	private static Formula buildOperator11(Formula param0, Formula param1, SourceSpan span) throws ReportException {
		return buildGroupFunction(11, param0, param1, null, null, null, span);
	}

	private static Formula buildOperator11Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(11, param0, param2, param1, null, null, span);
	}

	private static Formula buildOperator12(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildGroupFunction(12, param0, param2, param1, null, null, span);
	}

	private static Formula buildOperator12Ternary(Formula param0, Formula param2, Formula param1, Formula param3,
			SourceSpan span) throws ReportException {
		// Only the four-argument form of type 12 gets the constant 0 as the additional value,
		// along with the fourth argument as its group condition.
		return buildGroupFunction(12, param0, param2, param1, new ConstantFormula(Integer.valueOf(0), 6, span), param3,
				span);
	}

	/**
	 * Builds function node 1092 with a default third and fourth parameter.
	 *
	 * @param param0 first parameter
	 * @param param2 second parameter
	 * @param span source span
	 * @return the function node
	 * @throws ReportException if creation fails
	 */
	private static Formula buildOperator20(Formula param0, Formula param2, SourceSpan span) throws ReportException {
		// The default third argument is Boolean.TRUE and the default fourth argument is the
		// integer 0, both created with type -1 rather than 6.
		return buildFunctionNode1092(param0, param2, new ConstantFormula(Boolean.TRUE, -1, span),
				new ConstantFormula(Integer.valueOf(0), -1, span), span);
	}

	/**
	 * Builds function node 1092 with a default fourth parameter.
	 *
	 * @param param0 first parameter
	 * @param param2 second parameter
	 * @param param1 third parameter
	 * @param span source span
	 * @return the function node
	 * @throws ReportException if creation fails
	 */
	private static Formula buildOperator20Ternary(Formula param0, Formula param2, Formula param1, SourceSpan span)
			throws ReportException {
		return buildFunctionNode1092(param0, param2, param1, new ConstantFormula(Integer.valueOf(0), -1, span), span);
	}

	private static Formula buildOperator20Quaternary(Formula param0, Formula param2, Formula param1, Formula param3,
			SourceSpan span) throws ReportException {
		return buildFunctionNode1092(param0, param2, param1, param3, span);
	}

	/**
	 * Builds function node 1092 with four parameters.
	 *
	 * @param param0 first parameter
	 * @param param2 second parameter
	 * @param param1 third parameter
	 * @param param3 fourth parameter
	 * @param span source span
	 * @return the function node
	 * @throws ReportException if creation fails
	 */
	private static Formula buildFunctionNode1092(Formula param0, Formula param2, Formula param1, Formula param3,
			SourceSpan span) throws ReportException {
		// The order of the array follows the argument order of the call, even though the parameter
		// names are numbered 0, 2, 1, 3.
		return new TextFunctions(1092, new Formula[] { param0, param2, param1, param3 }, span);
	}

	/**
	 * build one of 2 types of formulas:
	 * <ul>
	 * <li>a FieldRef node nested by a function node 1020 - if param0 is a field and param2 is either null or a
	 * field</li>
	 * <li>a function node of the given type - otherwise</li>
	 * </ul>
	 *
	 * @param type the field condition type
	 * @param param0 the first field
	 * @param param2 the optional second field
	 * @param param1 the optional group name or nth value
	 * @param param3 the additional value
	 * @param param4 the optional group condition
	 * @param span source span for errors
	 * @return the formula represents the field group function, or <code>null</code> if param0 is <code>null</code>
	 * @throws ReportException if the group condition is unknown or a group name is not allowed
	 */
	private static Formula buildGroupFunction(int type, Formula param0, Formula param2, Formula param1, Formula param3,
			Formula param4, SourceSpan span) throws ReportException {
		// A null first argument yields null instead of throwing, and the callers pass that null
		// on.
		if (param0 == null) {
			return null;
		}

		int condition = 0;
		// The group condition must be a constant. Any other formula is rejected here, before the
		// field checks run, even if other arguments are also invalid.
		if (param4 != null) {
			if (param4 instanceof ConstantFormula) {
				condition = groupConditionIndex((ConstantFormula) param4);
			} else {
				throw ReportExceptionFactory.createReportException(ErrorCode.UnknownGroupCondition, param4.toString());
			}
		}

		if (param2 == null) {
			if (param0 instanceof FieldRef) {
				String fieldRef0 = ((FieldRef) param0).getFieldName().toString();
				// Field names starting with "?" are not turned into a FieldRef. They become a
				// plain function node of the given type with the additional value as second
				// argument, and any group name in param1 is dropped.
				if (fieldRef0.startsWith("?")) {
					return new TextFunctions(new Formula[] { param0, param3 }, span, type);
				}
				String fieldCondition = null;
				// A group name given as a field reference is used by its field name, and any other
				// formula is used by its toString text.
				if (param1 != null) {
					if (param1 instanceof FieldRef) {
						fieldCondition = ((FieldRef) param1).getFieldName().toString();
					} else {
						fieldCondition = param1.toString();
					}
				}
				// The FieldRef keeps the source span of the first argument when it has one, so
				// errors point at the field instead of the whole call.
				Formula ref = new FieldRef(fieldRef0, null, fieldCondition, type,
						(param0 instanceof FormulaReference) ? ((FormulaReference) param0).getSourceSpan() : span,
						param3, condition);
				return new TextFunctions(1020, new Formula[] { ref }, span);
			} else if (param1 != null) {
				SourceSpan nthSpan = (param1 instanceof FormulaReference) ? ((FormulaReference) param1).getSourceSpan()
						: span;
				throw FormulaException.create(ErrorCode.GroupNameOrNthNotAllowedHere, nthSpan);
			} else {
				return new TextFunctions(new Formula[] { param0, param3 }, span, type);
			}
		}

		// With a second field present, both arguments must be fields to form a FieldRef. Otherwise
		// the result is a plain function node, and a group name is not allowed.
		if (!(param0 instanceof FieldRef) || !(param2 instanceof FieldRef)) {
			if (param1 != null) {
				SourceSpan nthSpan = (param1 instanceof FormulaReference) ? ((FormulaReference) param1).getSourceSpan()
						: span;
				throw FormulaException.create(ErrorCode.GroupNameOrNthNotAllowedHere, nthSpan);
			}

			return new TextFunctions(new Formula[] { param0, param2, new ConstantFormula(Integer.valueOf(0), 6, span) },
					span, type);
		}

		String fieldRef0 = ((FieldRef) param0).getFieldName().toString();
		String fieldRef1 = ((FieldRef) param2).getFieldName().toString();
		String fieldCondition = null;
		if (param1 != null) {
			if (param1 instanceof FieldRef) {
				fieldCondition = ((FieldRef) param1).getFieldName().toString();
			} else {
				fieldCondition = param1.toString();
			}
		}
		// This two-field FieldRef always uses the call span and has no additional value. The
		// param3 given by the caller is ignored on this path.
		Formula ref = new FieldRef(fieldRef0, fieldRef1, fieldCondition, type, span, null, condition);
		return new TextFunctions(1020, new Formula[] { ref }, span);
	}

	/**
	 * Build the formula node for the functions 1039 to 1044 from two group functions on the same field, one with and
	 * one without the second parameter.
	 *
	 * @param type The function index.
	 * @param param0 The field.
	 * @param param1 The group name or nth value.
	 * @param span The source span for formula errors.
	 * @return The formula node or <code>null</code> if one of the group functions could not be built.
	 * @throws ReportException If the parameter for the function are not valid.
	 */
	private static Formula buildGroupPairFunction(int type, Formula param0, Formula param1, SourceSpan span)
			throws ReportException {
		// Each index maps to a fixed group function type: 1039 to 0, 1040 to 1, 1041 to 4, 1042 to
		// 5, 1043 to 6, and 1044 to 9.
		int condition = 0;
		switch (type) {
		case 1039:
			condition = 0;
			break;
		case 1040:
			condition = 1;
			break;
		case 1041:
			condition = 4;
			break;
		case 1042:
			condition = 5;
			break;
		case 1043:
			condition = 6;
			break;
		case 1044:
			condition = 9;
			break;
		}

		// A group name produced by function 1331 is rejected for these functions. The cast to
		// FormulaReference assumes that TextFunctions carries a source span.
		if (param1 instanceof TextFunctions && ((TextFunctions) param1).getFunctionIndex() == 1331) {
			throw FormulaException.create(ErrorCode.AbuseOfGroupName, ((FormulaReference) param1).getSourceSpan());
		}

		// The same field is built twice, once with the group name or nth value and once without
		// it. The node receives both versions in that order.
		Formula mainField = buildGroupFunction(condition, param0, null, param1,
				new ConstantFormula(Integer.valueOf(0), 6, span), null, span);
		Formula adjacent = buildGroupFunction(condition, param0, null, null,
				new ConstantFormula(Integer.valueOf(0), 6, span), null, span);
		if (mainField == null || adjacent == null) {
			return null;
		}
		return new TextFunctions(type, new Formula[] { mainField, adjacent }, span);
	}

	/** Returns the index of the group condition given by the constant, 0 if there is none. */
	private static int groupConditionIndex(ConstantFormula param) throws ReportException {
		int condition = 0;
		// The constant's text is trimmed and lowercased before lookup, so " Any " and "any"
		// resolve to the same condition. A constant whose toString is null means no condition,
		// which is 0.
		if (param != null && param.toString() != null) {
			String stringCondition = param.toString().toLowerCase().trim();
			// The GROUP_CONDITION values are expected to be Integer objects, and the cast fails
			// for any other type.
			Object c = SignaturesAndMapping.GROUP_CONDITION.get(stringCondition);
			if (c == null) { // an undefined CONDITION
				throw FormulaException.create(ErrorCode.UnknownGroupCondition, param.getSourceSpan(), param);
			}
			condition = ((Integer) c).intValue();
		}
		return condition;
	}

	/**
	 * Load user java functions. Iterate through all configured user function classes and register all public methods
	 * by name. In debug mode the result is printed out.
	 */
	private void loadUserJavaFunctions() {
		Class<?> cl;
		int i = 0;
		int j;
		ArrayList<String> at = new ArrayList<String>();

		ArrayList<Method> v_Met = null;
		Method met = null;
		Method[] arr;
		String className, methodName;

		// The map is created before any class is loaded. This way a configuration with no classes,
		// or only missing ones, still counts as loaded and is not scanned again.
		functionsByName = new HashMap<String, ArrayList<Method>>();

		if ((EngineUtils.getUserFunctionClasses() != null) && (EngineUtils.getUserFunctionClasses().length() > 0)) {
			// Class names are separated by ";" and surrounding whitespace is removed. Listing a
			// class twice registers its methods twice.
			StringTokenizer token = new StringTokenizer(EngineUtils.getUserFunctionClasses(), ";");
			while (token.hasMoreElements()) {
				at.add(token.nextToken().trim());
			}
			for (i = 0; i < at.size(); i++) {
				className = (String) at.get(i);
				try {
					// A missing class, or one whose methods reference a missing class, is reported as a
					// warning while the other classes are still loaded. Any other exception from loading
					// a class propagates out of lookupFunction.
					cl = BaseUtils.classForName(className);
					if (BaseUtils.isDebug()) {
						BaseUtils.debug("Formula expander class: " + className);
					}
					// getMethods returns only public methods, including inherited ones such as
					// those from Object. Those inherited methods are registered by name as well.
					arr = cl.getMethods();
					for (j = 0; j < arr.length; j++) {
						met = arr[j];
						if ((met.getModifiers() & Modifier.PUBLIC) != 0) {
							methodName = met.getName();
							// Overloads, and methods with the same name in different classes, are
							// collected in one list in class order. The choice among them is left
							// to UserDefinedFunction.
							v_Met = (ArrayList<Method>) functionsByName.get(methodName);
							if (v_Met == null) {
								v_Met = new ArrayList<Method>();
								functionsByName.put(methodName, v_Met);
							}
							v_Met.add(met);
							if (BaseUtils.isDebug()) {
								BaseUtils.debug("\t" + methodName);
							}
						}
					}
				} catch (ClassNotFoundException e) {
					if (BaseUtils.isWarning()) {
						BaseUtils.warning("The UserDefinedFormula class \"" + className
								+ "\" could not be found please add the class to the classpath of Example Reporting.");
					}
				} catch (NoClassDefFoundError e) {
					if (BaseUtils.isWarning()) {
						BaseUtils.warning("The UserDefinedFormula class \"" + className
								+ "\" references a class that could not be found: " + e.getMessage());
					}
				}
			}
		}
	}
}
