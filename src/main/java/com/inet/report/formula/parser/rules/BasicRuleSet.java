package com.inet.report.formula.parser.rules;

/**
 * Defines the rules of the Basic syntax. Exposes ROOT_RULE as entry for the parsing.
 */
public abstract class BasicRuleSet {

    // entry point
    /**
     * The rule that starts the parsing with tokens etc.
     */
    static final RuleBase RULE_FORMULA = new BSRuleFormula();

    /**
     * Beliebig viele mit Strichpunkt getrennte Z.
     */
    static final RuleBase RULE_LINESEQUENCE = new BSRuleLineSequence();

    /**
     * No indirect recursive rule to RULE_FORMULA
     */
    static final RuleBase RULE_LINESEQUENCE_NB = new BSRuleLineSequenceNonBreak();

    /**
     * Z mit Endstrichpunkt
     */
    static final RuleBase RULE_LINE = new BSRuleLine();

    /**
     * Zuweisungsmoeglichkeiten
     */
    static final RuleBase RULE_ASSIGN = new BSRuleAssign();

    /**
     * Deklarationsmoeglichkeiten (mit und ohne Zuweisung).
     */
    static final RuleBase RULE_VARDECL = new BSRuleVardecl(false); // Decl

    /**
     * Neudeklaration einer Liste
     */
    static final RuleBase RULE_REDIM = new BSRuleRedim();

    /**
     * If Statements
     */
    static final RuleBase RULE_IFSTATEMENT = new BSRuleIfStatement();

    /**
     * while
     */
    static final RuleBase RULE_WHILESTATEMENT = new BSRuleWhilestatement();

    /**
     * for
     */
    static final RuleBase RULE_FORSTATEMENT = new BSRuleForstatement();

    /**
     * switch
     */
    static final RuleBase RULE_SWITCHCASE = new BSRuleSwitchCase();

    /**
     * ein Anderes Objekt aufrufen, entweder Variable oder Methode (GetVar)
     */
    static final RuleBase RULE_IDENTCALL = new BSRuleIdentcall();

    /**
     * Indexzugriff
     */
    static final RuleBase RULE_RANGEINDEX = new BSRuleRangeIndex();

    /**
     * Klammerausdruck
     */
    static final RuleBase RULE_CAPSULE = new BSRuleCapsule();

    /**
     * Option
     */
    static final RuleBase RULE_OPTION = new RuleGenericOption();

    /**
     * ueber ein zusatztoken def nutzer funktionen definierbar
     */
    static final RuleBase RULE_FUNCTION = new RuleUserFunction(new BSRuleVardecl(true), true);

    /**
     * Referenzen
     */
    static final RuleBase RULE_REFERENCE = new BSRuleReference();

    /**
     * Strings
     */
    static final RuleBase RULE_STRING = new BSRuleString();

    /**
     * Atome
     */
    static final RuleBase RULE_ATOM = new BSRuleAtom();

    /**
     * OperatorExp fuer ^(Potenz)
     */
    static final RuleBase RULE_POWEXP = new RuleGenericTerms(RULE_ATOM, new int[]{'^'});

    /**
     * Praefix $
     */
    static final RuleBase RULE_TOCUR = new RuleGenericSinglePrefix(RULE_POWEXP, '$');

    /**
     * Negierung
     */
    static final RuleBase RULE_NEGATE = new RuleGenericSinglePrefix(RULE_TOCUR, '-');

    /**
     * PositivNumber
     */
    static final RuleBase RULE_POSITIVE = new RuleGenericSinglePrefix(RULE_NEGATE, '+');

    /**
     * MultiExp fuer *, / und %
     */
    static final RuleBase RULE_MULTI = new RuleGenericTerms(RULE_POSITIVE, new int[]{'*', '/', '%'});

    /**
     * Ganzzahlexp fuer \
     */
    static final RuleBase RULE_INTDIV = new RuleGenericTerms(RULE_MULTI, new int[]{'\\'});

    /**
     * Mod
     */
    static final RuleBase RULE_MODULO = new RuleGenericTerms(RULE_INTDIV, new int[]{712});

    /**
     * PlusMinusExp fuer + und -
     */
    static final RuleBase RULE_PLUSMIN = new RuleGenericTerms(RULE_MODULO, new int[]{'+', '-'});

    /**
     * Range Exp
     */
    static final RuleBase RULE_RANGE = new BSRuleRange();

    // Stringoperatoren
    /**
     * Verkettet
     */
    static final RuleBase RULE_CONCAT = new RuleGenericTerms(RULE_RANGE, new int[]{'&'});

    /**
     * StartsWith
     */
    static final RuleBase RULE_STARTSWITH = new RuleGenericTerms(RULE_CONCAT, new int[]{700});

    /**
     * LIKE
     */
    static final RuleBase RULE_LIKE = new RuleGenericTerms(RULE_STARTSWITH, new int[]{701});

    /**
     * vergleichsoperatoren
     */
    static final RuleBase RULE_COMPARE = new RuleGenericTerms(RULE_LIKE, new int[]{'=', 709, '<', 710, '>', 711});

    /**
     * IN(RangeExp)
     */
    static final RuleBase RULE_INOP = new RuleGenericTerms(RULE_COMPARE, new int[]{714});

    // Logikoperatoren
    /**
     * Not
     */
    static final RuleBase RULE_NOT = new RuleGenericSinglePrefix(RULE_INOP, 702);

    /**
     * AND
     */
    static final RuleBase RULE_AND = new RuleGenericTerms(RULE_NOT, new int[]{703});

    /**
     * OR
     */
    static final RuleBase RULE_OR = new RuleGenericTerms(RULE_AND, new int[]{704});

    /**
     * XOR
     */
    static final RuleBase RULE_XOR = new RuleGenericTerms(RULE_OR, new int[]{705});

    /**
     * EQV
     */
    static final RuleBase RULE_EQV = new RuleGenericTerms(RULE_XOR, new int[]{706});

    /**
     * HasValue
     */
    static final RuleBase RULE_HASVALUE = new RuleGenericTerms(RULE_EQV, new int[]{707});

    /**
     * Root Rule.
     */
    public static final RuleBase ROOT_RULE = RULE_FORMULA;
}
