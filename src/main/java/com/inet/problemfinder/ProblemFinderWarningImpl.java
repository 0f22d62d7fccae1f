/*
 * Holds one finding of a rule: its source, severity, triggering rule, messages and optional fix
 * actions, all set once in the constructor and returned by the getters. Warnings sort by severity
 * first, in enum order ERROR, WARNING, INFO, then by the class name of the triggering rule, then
 * by message text.
 */
package com.inet.problemfinder;

import com.inet.problemfinder.rules.ProblemFinderRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Default implementation of a {@link ProblemFinderWarning}.
 */
public class ProblemFinderWarningImpl implements ProblemFinderWarning {

    private boolean fixable;

    /**
     * Sized for two actions. It stays empty unless the warning is fixable.
     */
    private List<AbstractAction> actions = new ArrayList<>( 2 );

    private String message, sourceMessage;

    private ProblemFinderRule problemFinderRule;

    private Type warningType;

    private Object source;

    /**
     * Only a non-empty actions array marks the warning as fixable.
     */
    public ProblemFinderWarningImpl( Object source, Type warningType, ProblemFinderRule problemFinderRule, String message, String sourceMessage, AbstractAction... actions ) {
        // A call without trailing arguments passes an empty array, which is not null, so the
        // length is checked too.
        this.fixable = actions != null && actions.length > 0;
        if( fixable ) {
            this.actions.addAll( Arrays.asList( actions ) );
        }
        this.message = message;
        this.sourceMessage = sourceMessage;
        this.problemFinderRule = problemFinderRule;
        this.warningType = warningType;
        this.source = source;
    }

    @Override
    public boolean canAutoFix() {
        return fixable;
    }

    @Override
    public List<AbstractAction> getAutoFixActions() {
        // Returns the internal list itself, not a copy.
        return actions;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public ProblemFinderRule getTriggeringRule() {
        return problemFinderRule;
    }

    @Override
    public Type getWarningType() {
        return warningType;
    }

    @Override
    public Object getSource() {
        return source;
    }

    @Override
    public String getSourceMessage() {
        return sourceMessage;
    }

    @Override
    public String toString() {
        // E.g. "ProblemFinder-error: Field is invalid (source is …)", since the type prints in
        // lower case.
        return "ProblemFinder-" + warningType + ": " + message + " (source is " + source + ")";
    }

    @Override
    public int compareTo( ProblemFinderWarning o ) {
        // Severity comes first, so every ERROR sorts before any WARNING.
        if( !getWarningType().equals( o.getWarningType() ) ) {
            return getWarningType().compareTo( o.getWarningType() );
        }
        // Rules are told apart by equals but ordered by class name. Two unequal rules of the same
        // class therefore compare as 0, without looking at the message.
        if( !getTriggeringRule().equals( o.getTriggeringRule() ) ) {
            return getTriggeringRule().getClass().getName().compareTo( o.getTriggeringRule().getClass().getName() );
        }
        // The message has to be non-null here, as the interface requires for getMessage.
        return getMessage().compareTo( o.getMessage() );
    }
}
