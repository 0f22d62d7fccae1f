/*
 * Turns identifiers and argument lists of the formula language into formula nodes for the parser.
 * getSymbol maps a name to an integer code, and createFunction picks a node for that code: a
 * generic FunctionCall, a ConstantNode, or a special node for the codes 2500 to 2507 registered in
 * the static block. Group-operation codes go through createFunctionByCode to small helpers that
 * reorder or pad the arguments, and all of them end in buildGroupConditionNode. That method packs
 * plain fields into a FieldReference wrapped in a code 1020 call. createUserFunction fills a
 * per-instance cache of public methods from the configured classes on first use and resolves names
 * against it.
 */
package com.inet.report.formula.parser;

import com.inet.report.BaseUtils;
import com.inet.report.ReportConfig;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportMessageBundle;
import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FieldReference;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FunctionCall;
import com.inet.report.formula.LocatedFormula;
import com.inet.report.formula.ReadingRecordsFormula;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.UserDefinedFormula;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Responsible to build a function for the parser.
 */
public class FunctionBuilder {

    static {
        // Registers the lowercase names of the special codes 2500 to 2507, so getSymbol can
        // resolve them and the switch at the end of createFunction can build their nodes; the
        // names must stay lowercase because getSymbol lowercases before lookup.
        SignaturesAndMapping.addEntry("makearray", 2500);
        SignaturesAndMapping.addEntry("array", 2501);
        SignaturesAndMapping.addEntry("beforereadingrecords", 2502);
        SignaturesAndMapping.addEntry("whilereadingrecords", 2503);
        SignaturesAndMapping.addEntry("whileprintingrecords", 2504);
        SignaturesAndMapping.addEntry("evaluateafter", 2505);
        SignaturesAndMapping.addEntry("currentfieldvalue", 2506);
        SignaturesAndMapping.addEntry("defaultattribute", 2507);
    }

    // user defined function methods by name, loaded on first use
    private transient HashMap functionCache;

    /**
     * Optional context that is told about the first argument of function code 1333 while nodes are
     * being built; when it is null that registration is skipped and nothing else changes.
     */
    private final EvalContext evaluator;

    /**
     * Creates a new instance without an evaluator.
     */
    public FunctionBuilder() {
        this(null);
    }

    /**
     * Creates a new instance.
     * @param evaluator the evaluator, may be null
     */
    public FunctionBuilder(EvalContext evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * Gets the symbol code for the given identifier
     * @param identifier A textual identifier
     * @return code identifier code of the formula language
     */
    public int getSymbol(String identifier) {
        // Lowercasing with Locale.ROOT makes the lookup case-insensitive and independent of the
        // default locale, so "MakeArray" and "MAKEARRAY" both resolve to 2500 even under locales
        // with special casing rules.
        return SignaturesAndMapping.getSymbolForIdentifier(identifier.toLowerCase(Locale.ROOT));
    }

    /**
     * Creates a node with the given identifier and arguments.
     * @param code The identifier code of the formula language
     * @param args An array of arguments or null
     * @param nameLoc the location of the name in the source code
     * @return A fully initialized formula node or null
     * @throws ReportException If there is an resolver error this can be thrown
     */
    public FormulaNode createFunction(int code, FormulaNode[] args, Token nameLoc) throws ReportException {

        // The registration runs before any node is built, so it still happens when building the
        // node later throws.
        if (evaluator != null) {
            // the evaluator gets the first argument of function 1333
            if (code == 1333 && args != null && args.length > 0 && args[0] != null) {
                // Only a non-null first argument is registered; calls with code 1333 and no
                // arguments pass through without registration.
                evaluator.registerNode(args[0]);
            }
        }

        // Codes below 2500 are general functions and constants; codes from 2500 on are the special
        // identifiers handled by the switch below. Example: code 1500 with arguments takes the
        // function path, code 2200 without arguments becomes a constant, and code 2503 reaches the
        // switch.
        if (code < 2500) {
            if (args != null) {
                // Within the range below 2500, codes up to 2000 are functions and codes 2001 to
                // 2499 are constants, so the same boundary decides both branches of the outer if.
                if (code <= 2000) {
                    // Group-style codes are tried first; a null result means the code and argument
                    // count are not handled there, and the generic call below is built instead.
                    FormulaNode node = FunctionBuilder.createFunctionByCode(code, args, nameLoc.toRange());
                    if (node != null) {
                        return node;
                    }
                    // The argument count is checked against the signature table only on the
                    // generic path, because the special builders have already accepted their own
                    // counts.
                    SignaturesAndMapping.checkParameterCount(code, args.length, nameLoc);
                    return new FunctionCall(code, args, nameLoc.toRange());
                }
                // Consts have no params
                throw FormulaParserException.create("ConstantWithParams", false, nameLoc, new Object[] { nameLoc.getText() });
            } else if (code <= 2000) {
                // Function without params
                SignaturesAndMapping.checkParameterCount(code, 0, nameLoc);
                // A null args array means the name was used without an argument list; for a
                // function this still counts as zero arguments and gets an empty array rather than
                // null.
                return new FunctionCall(code, new FormulaNode[0], nameLoc.toRange());
            } else {
                // Const without params
                return new ConstantNode(code, nameLoc.toRange());
            }
        }

        // Codes of 2500 and above that are not listed here fall through to return null.
        switch (code) {
            // FormulaNodes that works like constants
            case 2500:
            case 2501:
                // Both array identifiers build a constant from the argument nodes; args may be
                // null here when no argument list was given.
                return new ConstantNode(args, nameLoc.toRange());

            case 2502:
                // The three reading-records names map to modes 0, 1 and 2 in the order they are
                // registered in the static block, and any arguments are not used.
                return new ReadingRecordsFormula(0);
            case 2503:
                return new ReadingRecordsFormula(1);
            case 2504:
                return new ReadingRecordsFormula(2);
            // Accepts exactly one argument that is a FieldReference whose second field part is a
            // String starting with "@"; anything else, including no arguments, ends in the
            // exception below.
            case 2505:
                // this uses a special marked fieldreference as parameter witch represents a formula
                if (args != null && args.length == 1 && args[0] instanceof FieldReference
                        && ((FieldReference)args[0]).getField2() instanceof String
                        && ((String)((FieldReference)args[0]).getField2()).startsWith("@")) {
                    ((FieldReference)args[0]).markNullable();
                    // The reference itself is returned instead of a call node, after it has been
                    // marked nullable.
                    return args[0];
                }
                throw FormulaParserException.create("FormulaReferenceRequired", false, nameLoc, new Object[0]);
            // These two identifiers become calls with the function codes 1507 and 1508 and a null
            // argument array, ignoring any arguments given.
            case 2506:
                return new FunctionCall(1507, null, nameLoc.toRange());
            case 2507:
                return new FunctionCall(1508, null, nameLoc.toRange());
        }

        // Reached only for codes from 2500 on that the switch does not handle.
        return null;
    }

    /**
     * Creates the node for functions that are built from a group operation.
     * @param code the function code
     * @param args the arguments, the argument array is never null
     * @param nameLoc the location of the name in the source code
     * @return A fully initialized formula node or null if the code and argument count are not handled here
     * @throws ReportException If there is an resolver error this can be thrown
     */
    private static FormulaNode createFunctionByCode(int code, FormulaNode[] args, TextRange nameLoc) throws ReportException {

        // Dispatches on code and argument count; a count that has no case breaks out to the final
        // null, so createFunction falls back to a counted FunctionCall for that call.
        switch (code) {
            case 1020:
                switch (args.length) {
                    case 1:
                        return buildOp0Unary(args[0], nameLoc);
                    case 2:
                        return buildOp0Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp0Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1021:
                switch (args.length) {
                    case 1:
                        // Code 1021 calls buildGroupConditionNode with operation 1 directly, with
                        // the same argument layout as the other one-to-three argument helpers:
                        // value, optional condition, optional group condition.
                        return buildGroupConditionNode(1, args[0], null, null,
                            new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
                    case 2:
                        return buildGroupConditionNode(1, args[0], null, args[1],
                            new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
                    case 3:
                        return buildGroupConditionNode(1, args[0], null, args[1],
                            new ConstantNode(Integer.valueOf(0), 6, nameLoc), args[2], nameLoc);
                }
                break;
            case 1022:
                switch (args.length) {
                    case 1:
                        return buildOp3Unary(args[0], nameLoc);
                    case 2:
                        return buildOp3Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp3Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1023:
                switch (args.length) {
                    case 1:
                        return buildOp8Unary(args[0], nameLoc);
                    case 2:
                        return buildOp8Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp8Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1024:
                switch (args.length) {
                    case 1:
                        return buildOp2Unary(args[0], nameLoc);
                    case 2:
                        return buildOp2Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp2Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1025:
                switch (args.length) {
                    case 1:
                        return buildOp7Unary(args[0], nameLoc);
                    case 2:
                        return buildOp7Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp7Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1026:
                switch (args.length) {
                    case 1:
                        return buildOp4Unary(args[0], nameLoc);
                    case 2:
                        return buildOp4Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp4Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1027:
                switch (args.length) {
                    case 1:
                        return buildOp5Unary(args[0], nameLoc);
                    case 2:
                        return buildOp5Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp5Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1028:
                switch (args.length) {
                    case 1:
                        return buildOp6Unary(args[0], nameLoc);
                    case 2:
                        return buildOp6Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp6Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1029:
                switch (args.length) {
                    case 1:
                        return buildOp9Unary(args[0], nameLoc);
                    case 2:
                        return buildOp9Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp9Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1030:
                switch (args.length) {
                    case 2:
                        return buildOp10Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp10Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1031:
                switch (args.length) {
                    case 2:
                        return buildOp11Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp11Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1032:
                switch (args.length) {
                    case 2:
                        // With two arguments, code 1032 reuses the ternary helper with a null
                        // third argument, so no condition is set.
                        return buildOp12Ternary(args[0], args[1], null, nameLoc);
                    case 3:
                        return buildOp12Ternary(args[0], args[1], args[2], nameLoc);
                    case 4:
                        return buildOp12Quaternary(args[0], args[1], args[2], args[3], nameLoc);
                }
                break;
            case 1033:
                switch (args.length) {
                    case 1:
                        return buildOp13Unary(args[0], nameLoc);
                    case 2:
                        return buildOp13Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp13Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1034:
                switch (args.length) {
                    case 2:
                        return buildOp14Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp14Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1035:
                switch (args.length) {
                    case 2:
                        return buildOp15Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp15Ternary(args[0], args[1], args[2], nameLoc);
                    case 4:
                        return buildOp15Quaternary(args[0], args[1], args[2], args[3], nameLoc);
                }
                break;
            case 1036:
                switch (args.length) {
                    case 2:
                        return buildOp16Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp16Ternary(args[0], args[1], args[2], nameLoc);
                    case 4:
                        return buildOp16Quaternary(args[0], args[1], args[2], args[3], nameLoc);
                }
                break;
            case 1037:
                switch (args.length) {
                    case 1:
                        return buildOp17Unary(args[0], nameLoc);
                    case 2:
                        return buildOp17Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp17Ternary(args[0], args[1], args[2], nameLoc);
                }
                break;
            case 1038:
                switch (args.length) {
                    case 2:
                        return buildOp18Binary(args[0], args[1], nameLoc);
                    case 3:
                        return buildOp18Ternary(args[0], args[1], args[2], nameLoc);
                    case 4:
                        return buildOp18Quaternary(args[0], args[1], args[2], args[3], nameLoc);
                }
                break;
            case 1039:
            case 1040:
            case 1041:
            case 1042:
            case 1043:
            case 1044:
                // The six coded operations accept only exactly two arguments, the value and the
                // condition; any other count returns null.
                if (args.length == 2) {
                    return buildCodedOperation(code, args[0], args[1], nameLoc);
                }
                break;
            case 1092:
                switch (args.length) {
                    case 2:
                        // Code 1092 accepts two, three or four arguments; the shorter forms are
                        // padded with default constants so every result is a four-argument call.
                        return buildBooleanDefaultOperation(args[0], args[1], nameLoc);
                    case 3:
                        return buildDefaultedOperation(args[0], args[1], args[2], nameLoc);
                    case 4:
                        return buildFunctionNode(args[0], args[1], args[2], args[3], nameLoc);
                }
                break;
            case 1171:
                switch (args.length) {
                    case 1:
                        // Code 1171 handles only the one-argument form.
                        return buildOp19Unary(args[0], nameLoc);
                }
                break;
        }

        return null;
    }

    // The following helpers map a function call with a given argument count onto a group operation code.

    private static FormulaNode buildOp4Unary(FormulaNode first, TextRange nameLoc) throws ReportException {
        // Each unary helper passes a null second argument to its binary form, so the group node is
        // built with no condition.
        return buildOp4Binary(first, null, nameLoc);
    }

    private static FormulaNode buildOp4Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        // Layout shared by the operations 0 to 9 and 13 and 17: the first argument is the value,
        // the second the condition, the extra argument is a constant 0 with type 6, and there is
        // no group condition.
        return buildGroupConditionNode(4, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
    }

    private static FormulaNode buildOp4Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        // In the ternary form the third argument becomes the group condition, which
        // buildGroupConditionNode requires to be a ConstantNode.
        return buildGroupConditionNode(4, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), third, nameLoc);
    }

    private static FormulaNode buildOp5Unary(FormulaNode first, TextRange nameLoc) throws ReportException {
        return buildOp5Binary(first, null, nameLoc);
    }

    private static FormulaNode buildOp5Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(5, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
    }

    private static FormulaNode buildOp5Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(5, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), third, nameLoc);
    }

    private static FormulaNode buildOp13Unary(FormulaNode first, TextRange nameLoc) throws ReportException {
        return buildOp13Binary(first, null, nameLoc);
    }

    private static FormulaNode buildOp13Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(13, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
    }

    private static FormulaNode buildOp13Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(13, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), third, nameLoc);
    }

    private static FormulaNode buildOp17Unary(FormulaNode first, TextRange nameLoc) throws ReportException {
        return buildOp17Binary(first, null, nameLoc);
    }

    private static FormulaNode buildOp17Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(17, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
    }

    private static FormulaNode buildOp17Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(17, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), third, nameLoc);
    }

    private static FormulaNode buildOp18Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildOp18Ternary(first, second, null, nameLoc);
    }

    private static FormulaNode buildOp18Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        // Operation 18 puts the first argument last: a call with (a, b, c) builds the node with
        // value b, condition c and extra argument a. The binary form passes a null condition.
        return buildGroupConditionNode(18, second, null, third, first, null, nameLoc);
    }

    private static FormulaNode buildOp18Quaternary(FormulaNode first, FormulaNode second, FormulaNode third,
                    FormulaNode fourth, TextRange nameLoc) throws ReportException {
        // The quaternary form adds the fourth argument as the group condition, keeping the same
        // reordering as the ternary form.
        return buildGroupConditionNode(18, second, null, third, first, fourth, nameLoc);
    }

    private static FormulaNode buildOp15Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildOp15Ternary(first, second, null, nameLoc);
    }

    private static FormulaNode buildOp15Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        // Operation 15 uses the same reordering as operation 18: the second argument is the value,
        // the third the condition, the first the extra argument.
        return buildGroupConditionNode(15, second, null, third, first, null, nameLoc);
    }

    private static FormulaNode buildOp15Quaternary(FormulaNode first, FormulaNode second, FormulaNode third,
                    FormulaNode fourth, TextRange nameLoc) throws ReportException {
        return buildGroupConditionNode(15, second, null, third, first, fourth, nameLoc);
    }

    private static FormulaNode buildOp16Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildOp16Ternary(first, second, null, nameLoc);
    }

    private static FormulaNode buildOp16Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        // Operation 16 follows the same reordering as operations 15 and 18.
        return buildGroupConditionNode(16, second, null, third, first, null, nameLoc);
    }

    private static FormulaNode buildOp16Quaternary(FormulaNode first, FormulaNode second, FormulaNode third,
                    FormulaNode fourth, TextRange nameLoc) throws ReportException {
        return buildGroupConditionNode(16, second, null, third, first, fourth, nameLoc);
    }

    private static FormulaNode buildOp8Unary(FormulaNode first, TextRange nameLoc) throws ReportException {
        return buildOp8Binary(first, null, nameLoc);
    }

    private static FormulaNode buildOp8Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(8, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
    }

    private static FormulaNode buildOp8Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(8, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), third, nameLoc);
    }

    private static FormulaNode buildOp7Unary(FormulaNode first, TextRange nameLoc) throws ReportException {
        return buildOp7Binary(first, null, nameLoc);
    }

    private static FormulaNode buildOp7Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(7, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
    }

    private static FormulaNode buildOp7Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(7, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), third, nameLoc);
    }

    private static FormulaNode buildOp3Unary(FormulaNode first, TextRange nameLoc) throws ReportException {
        return buildOp3Binary(first, null, nameLoc);
    }

    private static FormulaNode buildOp3Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(3, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
    }

    private static FormulaNode buildOp3Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(3, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), third, nameLoc);
    }

    private static FormulaNode buildOp0Unary(FormulaNode first, TextRange nameLoc) throws ReportException {
        return buildOp0Binary(first, null, nameLoc);
    }

    private static FormulaNode buildOp0Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(0, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
    }

    private static FormulaNode buildOp0Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(0, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), third, nameLoc);
    }

    private static FormulaNode buildOp19Unary(FormulaNode first, TextRange nameLoc) throws ReportException {
        // Operation 19 takes only a value; the condition and group condition are null and the
        // extra argument is the constant 0 with type 6.
        return buildGroupConditionNode(19, first, null, null, new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
    }

    private static FormulaNode buildOp14Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        // Operation 14 takes the first argument as the extra argument and the second as the value;
        // only the ternary form below adds a condition.
        return buildGroupConditionNode(14, second, null, null, first, null, nameLoc);
    }

    private static FormulaNode buildOp14Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(14, second, null, third, first, null, nameLoc);
    }

    private static FormulaNode buildOp2Unary(FormulaNode first, TextRange nameLoc) throws ReportException {
        return buildOp2Binary(first, null, nameLoc);
    }

    private static FormulaNode buildOp2Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(2, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
    }

    private static FormulaNode buildOp2Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(2, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), third, nameLoc);
    }

    private static FormulaNode buildOp12Quaternary(FormulaNode first, FormulaNode second, FormulaNode third,
                    FormulaNode fourth, TextRange nameLoc) throws ReportException {
        // Operation 12 is the one that fills secondField: first and second are the two fields and
        // third is the condition. Only the four-argument form sets the extra constant and a group
        // condition.
        return buildGroupConditionNode(12, first, second, third, new ConstantNode(Integer.valueOf(0), 6, nameLoc), fourth, nameLoc);
    }

    private static FormulaNode buildOp12Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        // Here the extra argument is null. If both fields are FieldReferences the reference gets a
        // null extra argument; otherwise buildGroupConditionNode adds its own constant.
        return buildGroupConditionNode(12, first, second, third, null, null, nameLoc);
    }

    private static FormulaNode buildOp11Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        // Operations 10 and 11 take two fields and an optional condition, with no extra argument
        // and no group condition.
        return buildGroupConditionNode(11, first, second, null, null, null, nameLoc);
    }

    private static FormulaNode buildOp11Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(11, first, second, third, null, null, nameLoc);
    }

    private static FormulaNode buildOp10Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(10, first, second, null, null, null, nameLoc);
    }

    private static FormulaNode buildOp10Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(10, first, second, third, null, null, nameLoc);
    }

    private static FormulaNode buildOp6Unary(FormulaNode first, TextRange nameLoc) throws ReportException {
        return buildOp6Binary(first, null, nameLoc);
    }

    private static FormulaNode buildOp6Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(6, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
    }

    private static FormulaNode buildOp6Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(6, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), third, nameLoc);
    }

    private static FormulaNode buildOp9Unary(FormulaNode first, TextRange nameLoc) throws ReportException {
        return buildOp9Binary(first, null, nameLoc);
    }

    private static FormulaNode buildOp9Binary(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(9, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
    }

    private static FormulaNode buildOp9Ternary(FormulaNode first, FormulaNode second, FormulaNode third, TextRange nameLoc)
                    throws ReportException {
        return buildGroupConditionNode(9, first, null, second, new ConstantNode(Integer.valueOf(0), 6, nameLoc), third, nameLoc);
    }

    private static FormulaNode buildBooleanDefaultOperation(FormulaNode first, FormulaNode second, TextRange nameLoc)
                    throws ReportException {
        // The two-argument form of code 1092 fills the third slot with the constant true and the
        // fourth with the integer 0, both created with type -1.
        return buildFunctionNode(first, second, new ConstantNode(Boolean.valueOf(true), -1, nameLoc),
            new ConstantNode(Integer.valueOf(0), -1, nameLoc), nameLoc);
    }

    private static FormulaNode buildDefaultedOperation(FormulaNode first, FormulaNode second, FormulaNode third,
                    TextRange nameLoc) throws ReportException {
        // The three-argument form keeps the caller's third argument and pads only the fourth slot
        // with 0.
        return buildFunctionNode(first, second, third, new ConstantNode(Integer.valueOf(0), -1, nameLoc), nameLoc);
    }

    private static FormulaNode buildFunctionNode(FormulaNode first, FormulaNode second, FormulaNode third,
                    FormulaNode fourth, TextRange nameLoc) throws ReportException {
        // Every form of code 1092 ends here as one call holding exactly four arguments in the
        // given order.
        return new FunctionCall(1092, new FormulaNode[] { first, second, third, fourth }, nameLoc);
    }

    /**
     * Builds the node of a group operation.
     * @param op the group operation code
     * @param valueField the value field, if null then null is returned
     * @param secondField an optional second field
     * @param conditionField an optional condition field
     * @param extraArgument an additional argument of the operation
     * @param groupCondition an optional group condition, must be a constant
     * @param nameLoc the location of the name in the source code
     * @return the node or null
     * @throws ReportException Thrown if the group condition is unknown
     */
    private static FormulaNode buildGroupConditionNode(int op, FormulaNode valueField, FormulaNode secondField,
                    FormulaNode conditionField, FormulaNode extraArgument, FormulaNode groupCondition, TextRange nameLoc)
                    throws ReportException {
        // A null value field gives null instead of an error; createFunctionByCode passes that null
        // on to createFunction, which then builds a counted generic call.
        if (valueField == null) {
            return null;
        }
        // The group code stays 0 when no group condition is given.
        int groupcode = 0;
        if (groupCondition != null) {
            // Only a ConstantNode is accepted as the group condition; its text is then converted
            // to a code by groupConditionCode, which throws for unknown names.
            if (!(groupCondition instanceof ConstantNode)) {
                throw ReportExceptions.createExceptionWith2ArgsNoContext("UnknownGroupCondition", groupCondition.toString(),
                    ReportMessageBundle.getStaticInstance());
            }
            groupcode = groupConditionCode(groupCondition.toString());
        }
        // With no second field, there are three results: a "?" field, a plain field packed into a
        // reference, or any other expression passed through as arguments.
        if (secondField == null) {
            if (valueField instanceof FieldReference) {
                String fieldName = ((FieldReference)valueField).getField2().toString();
                // A field whose name starts with "?" is not packed into a reference; it is passed
                // with the extra argument to a call that carries the operation code.
                if (fieldName.startsWith("?")) {
                    return new FunctionCall(new FormulaNode[] { valueField, extraArgument }, nameLoc, op);
                }
                // The condition is stored by name: the second field part of a FieldReference, or
                // the node's text for any other node; it stays null without a condition.
                String conditionName = null;
                if (conditionField != null) {
                    if (conditionField instanceof FieldReference) {
                        conditionName = ((FieldReference)conditionField).getField2().toString();
                    } else {
                        conditionName = conditionField.toString();
                    }
                }
                // The value's own location is used when it has one, so source positions point at
                // the field rather than at the function name.
                TextRange location = valueField instanceof LocatedFormula ? ((LocatedFormula)valueField).getLocation() : nameLoc;
                FieldReference reference = new FieldReference(fieldName, null, conditionName, op, location, extraArgument, groupcode);
                // The reference holds the field name, condition name, operation, extra argument
                // and group code, and is wrapped as the only argument of a call with code 1020.
                return new FunctionCall(1020, new FormulaNode[] { reference }, nameLoc);
            }
            // A non-field value, such as a computed expression, yields a call with only the value
            // and extra argument; the condition and group code are not passed on here.
            return new FunctionCall(new FormulaNode[] { valueField, extraArgument }, nameLoc, op);
        }
        // With two fields, both must be FieldReferences to be packed into one reference; that
        // reference carries no extra argument and uses the name location.
        if (valueField instanceof FieldReference && secondField instanceof FieldReference) {
            String fieldName = ((FieldReference)valueField).getField2().toString();
            String secondName = ((FieldReference)secondField).getField2().toString();
            String conditionName = null;
            if (conditionField != null) {
                if (conditionField instanceof FieldReference) {
                    conditionName = ((FieldReference)conditionField).getField2().toString();
                } else {
                    conditionName = conditionField.toString();
                }
            }
            FieldReference reference = new FieldReference(fieldName, secondName, conditionName, op, nameLoc, null, groupcode);
            return new FunctionCall(1020, new FormulaNode[] { reference }, nameLoc);
        }
        // Otherwise the two expressions get a fresh constant 0 of type 6 as third argument; the
        // caller's condition, extra argument and group code are not part of this call.
        return new FunctionCall(new FormulaNode[] { valueField, secondField,
            new ConstantNode(Integer.valueOf(0), 6, nameLoc) }, nameLoc, op);
    }

    /**
     * Create group function calles
     * @param code the function code
     * @param valueField the value field
     * @param conditionField the condition field
     * @param nameLoc the location of the name in the source code
     * @return A fully initialized formula node or null
     * @throws ReportException If there is an resolver error this can be thrown
     */
    private static FormulaNode buildCodedOperation(int code, FormulaNode valueField, FormulaNode conditionField, TextRange nameLoc)
                    throws ReportException {
        // Maps each of the six coded function codes to a group operation; example: code 1041 maps
        // to operation 4, and code 1044 maps to operation 9.
        int mappedop = 0;

        switch (code) {
            case 1039:
                mappedop = 0;
                break;
            case 1040:
                mappedop = 1;
                break;
            case 1041:
                mappedop = 4;
                break;
            case 1042:
                mappedop = 5;
                break;
            case 1043:
                mappedop = 6;
                break;
            case 1044:
                mappedop = 9;
                break;
        }

        // A condition that is itself a call with code 1331 is rejected with a located error before
        // any node is built.
        if (conditionField instanceof FunctionCall && ((FunctionCall)conditionField).getFunctionCode() == 1331) {
            throw FormulaException.create("AbuseOfGroupName", ((LocatedFormula)conditionField).getLocation());
        }
        // Builds the same operation twice, once restricted by the condition and once without it,
        // so the result carries both values as its two arguments.
        FormulaNode opnode = buildGroupConditionNode(mappedop, valueField, null, conditionField,
            new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);
        FormulaNode all = buildGroupConditionNode(mappedop, valueField, null, null,
            new ConstantNode(Integer.valueOf(0), 6, nameLoc), null, nameLoc);

        // buildGroupConditionNode returns null only for a null value field, and both calls share
        // the same value, so the two nodes are either both present or both null.
        if (opnode != null && all != null) {
            // The call keeps the original code, not the mapped operation; its arguments are the
            // conditioned node first and the unconditioned node second.
            return new FunctionCall(code, new FormulaNode[] { opnode, all }, nameLoc);
        }

        return null;
    }

    /**
     * Converts a group condition name into its group code
     * @param groupCondition the group condition
     * @return the group code
     * @throws ReportException Thrown if the string is no known group condition
     */
    private static int groupConditionCode(String groupCondition) throws ReportException {
        // A null name gives group code 0, the same as having no group condition.
        int groupcode = 0;
        if (groupCondition != null) {
            // The name is trimmed and lowercased before lookup, so " Daily " and "daily" find the
            // same entry; this lowercasing uses the default locale.
            groupCondition = groupCondition.toLowerCase().trim();
            Object value = SignaturesAndMapping.GROUP_CONDITION.get(groupCondition);
            // An unknown name is an error, not a silent 0, so a typo in a group condition stops
            // parsing.
            if (value == null) {
                throw ReportExceptions.createExceptionWith2ArgsNoContext("UnknownGroupCondition", groupCondition,
                    ReportMessageBundle.getStaticInstance());
            }
            // The table's values are Integers, unboxed here into the group code.
            groupcode = ((Integer)value).intValue();
        }
        return groupcode;
    }

    /**
     * Builds a new user defined function class.
     * @param name The name
     * @param parameters The parameters
     * @param nameLoc the location of the name in the source code
     * @return A new instance of the node or null if there is no such user function
     * @throws ReportException If the subformula parser have errors
     */
    public FormulaNode createUserFunction(String name, FormulaNode[] parameters, TextRange nameLoc) throws ReportException {
        // The cache is filled once per builder on first use; being transient, it is null again
        // after deserialization and is then reloaded on the next call.
        if (functionCache == null) {
            loadUserFunctions();
        }

        // Lookup uses the exact method name, so user functions match case-sensitively, unlike the
        // built-in names resolved by getSymbol.
        List userfuncs = (List)functionCache.get(name);
        if (userfuncs != null) {
            // All methods with that name, across all configured classes, are passed together so
            // the formula node can pick among the overloads.
            return new UserDefinedFormula(userfuncs, parameters, nameLoc);
        }
        // Null signals that no user function has this name, so the caller can report or try other
        // resolutions.
        return null;
    }

    /**
     * Loads all UserDefined classes
     */
    private void loadUserFunctions() {
        // The map is created before any class is loaded, so an empty setting or classes that fail
        // to load still leave a non-null cache and no reload is attempted.
        functionCache = new HashMap();
        if (ReportConfig.getUserFunctionClasses() != null && ReportConfig.getUserFunctionClasses().length() > 0) {
            // The setting is a semicolon-separated list of class names, each trimmed; example:
            // "a.B; c.D" gives the two names "a.B" and "c.D".
            StringTokenizer stk = new StringTokenizer(ReportConfig.getUserFunctionClasses(), ";");
            ArrayList methodeNames = new ArrayList();

            while (stk.hasMoreElements()) {
                methodeNames.add(stk.nextToken().trim());
            }

            Iterator iter = methodeNames.iterator();
            while (iter.hasNext()) {
                String className = (String)iter.next();
                try {
                    // getMethods returns the public methods of the class including inherited ones,
                    // and each one is registered under its simple name.
                    Method[] methods = BaseUtils.loadClass(className).getMethods();
                    for (int i = 0; i < methods.length; i++) {
                        Method method = methods[i];
                        // Bit 1 of the modifiers is java.lang.reflect.Modifier.PUBLIC.
                        if ((method.getModifiers() & 1) != 0) {
                            String functionName = method.getName();
                            List lm = null;
                            // Methods with the same name share one list in the order classes are
                            // configured, so overloads from several classes are kept together
                            // rather than replacing each other.
                            if ((lm = (ArrayList)functionCache.get(functionName)) == null) {
                                lm = new ArrayList();
                                functionCache.put(functionName, lm);
                            }
                            lm.add(method);
                        }
                    }
                } catch(ClassNotFoundException ce) {
                    // A class that cannot be found is skipped, with a warning only when warnings
                    // are enabled; the remaining classes are still loaded.
                    if (BaseUtils.isWarning()) {
                        BaseUtils.warning("The UserDefinedFormula class \"" + className
                            + "\" could not be found please add the class to the classpath of Acme Reports.");
                    }
                } catch(NoClassDefFoundError e) {
                    // A class whose own dependencies are missing fails with an Error rather than
                    // an exception; it is caught so that this class is skipped in the same way.
                    if (BaseUtils.isWarning()) {
                        BaseUtils.warning("The UserDefinedFormula class \"" + className
                            + "\" references a class that could not be found: " + e.getMessage());
                    }
                }
            }

        }
    }

}
