package com.inet.report.formula.parser.rules;

/**
 * <p>Regelsatz für Formeln in Crystal-Syntax. Definiert als Startregel
 * die generische Formel, also inkl. Optionen. Die Hierarchie ist wesentlich, über sie
 * findet die Prioritätenzuordnung statt: <i>Je weiter unten in der Hierarchie, desto stärker haftet
 * ein Element</i>.</p>
 *
 * @see RuleBase
 */
public abstract class CrystalRuleSet
{
    /**
     * Die Hauptregel. Hier startet die Verarbeitung.
     */
    static final RuleBase RULE_FORMULA = new CRRuleFormula();

    /**
     * Fields are built in textual order, so every rule passed into another constructor must be
     * declared above it.
     */
    static final RuleBase RULE_CAPSULE = new CRRuleCapsule();

    static final RuleBase RULE_SAVECAPS = new CRRuleSavecaps();

    /**
     * Eigentliche Regel für Berechnungsverarbeitung.
     */
    static final RuleBase RULE_UNSAVECAPS = new CRRuleUnsavecaps();

    static final RuleBase RULE_VARDECL = new CRRuleVardecl();

    static final RuleBase RULE_REDIM = new CRRuleRedim();

    static final RuleBase RULE_IFSTATEMENT = new CRRuleIfStatement();

    /**
     * <p>Für Crystal gibt es einen do/while Schlüssel und einen while/do Schlüssel.</p>
     */
    static final RuleBase RULE_WHILESTATEMENT = new CRRuleWhilestatement();

    static final RuleBase RULE_FORSTATEMENT = new CRRuleForstatement();

    static final RuleBase RULE_IS = new CRRuleIs();

    static final RuleBase RULE_SWITCHCASE = new CRRuleSwitchCase();

    static final RuleBase RULE_IDENTCALL = new CRRuleIdentcall();

    static final RuleBase RULE_ARRAY = new CRRuleArray();

    static final RuleBase RULE_RANGEINDEX = new CRRuleRangeIndex();

    static final RuleBase RULE_OPTION = new RuleGenericOption();

    /**
     * User functions reuse the declaration rule for their parameters.
     */
    static final RuleBase RULE_FUNCTION = new RuleUserFunction(RULE_VARDECL, false);

    /**
     * Referenziert beispielsweise Formel-Einschlüsse.
     */
    static final RuleBase RULE_REFERENCE = new CRRuleReference();

    static final RuleBase RULE_STRING = new CRRuleString();

    static final RuleBase RULE_ATOM = new CRRuleAtom();

    // '^'
    static final RuleBase RULE_POWEXP = new RuleGenericTerms(RULE_ATOM, new int[] {94});

    // '-'
    static final RuleBase RULE_NEGATE_CUR = new RuleGenericSinglePrefix(RULE_POWEXP, 45);

    /**
     * <p>Präfix {@code $} für Währungswerte.</p>
     */
    static final RuleBase RULE_TOCUR = new RuleGenericSinglePrefix(RULE_NEGATE_CUR, 36);

    static final RuleBase RULE_NEGATE = new RuleGenericSinglePrefix(RULE_TOCUR, 45);

    // '+'
    static final RuleBase RULE_POSITIVE = new RuleGenericSinglePrefix(RULE_NEGATE, 43);

    // '*', '/', '%'
    static final RuleBase RULE_MULTI = new RuleGenericTerms(RULE_POSITIVE, new int[] {42, 47,
        37});

    // '\'
    static final RuleBase RULE_INTDIV = new RuleGenericTerms(RULE_MULTI, new int[] {92});

    static final RuleBase RULE_MODULO = new RuleGenericTerms(RULE_INTDIV, new int[] {712});

    /**
     * Plus and minus bind looser than the modulo and integer-division rules wrapped inside them.
     */
    static final RuleBase RULE_PLUSMIN = new RuleGenericTerms(RULE_MODULO, new int[] {43, 45});

    /**
     * The range rule is not built on the chain above; it is the operand of concatenation.
     */
    static final RuleBase RULE_RANGE = new CRRuleRange();

    // '&'
    static final RuleBase RULE_CONCAT = new RuleGenericTerms(RULE_RANGE, new int[] {38});

    static final RuleBase RULE_STARTSWITH = new RuleGenericTerms(RULE_CONCAT, new int[] {700});

    /**
     * Regelobjekt für
     * <code>Like</code>
     */
    static final RuleBase RULE_LIKE = new RuleGenericTerms(RULE_STARTSWITH, new int[] {701});

    /**
     * Regelobjekt für Vergleichsterme.
     */
    static final RuleBase RULE_COMPARE = new RuleGenericTerms(RULE_LIKE, new int[] {61, 709,
        60, 710,
        62, 711});

    /**
     * The in operator binds looser than comparisons, so "a = b in c" groups the comparison first.
     */
    static final RuleBase RULE_INOP = new RuleGenericTerms(RULE_COMPARE, new int[] {714});

    /**
     * <p>Regelobjekt für {@code Not}</p>
     */
    static final RuleBase RULE_NOT = new RuleGenericSinglePrefix(RULE_INOP, 702);

    /**
     * And binds tighter than or, which binds tighter than xor and eqv; the rule with token 707
     * binds loosest of all.
     */
    static final RuleBase RULE_AND = new RuleGenericTerms(RULE_NOT, new int[] {703});

    static final RuleBase RULE_OR = new RuleGenericTerms(RULE_AND, new int[] {704});

    static final RuleBase RULE_XOR = new RuleGenericTerms(RULE_OR, new int[] {705});

    static final RuleBase RULE_EQV = new RuleGenericTerms(RULE_XOR, new int[] {706});

    /**
     * <p>Oberste Regel für Ausdrücke.</p>
     */
    static final RuleBase RULE_MATHEXP = new RuleGenericTerms(RULE_EQV, new int[] {707});

    /**
     * Beinhaltet die Hauptregel des Formelparsers.
     */
    public static final RuleBase ROOT_RULE = RULE_FORMULA;
}
