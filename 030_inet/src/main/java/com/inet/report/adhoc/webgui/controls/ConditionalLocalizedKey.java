package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.server.renderer.RendererMessages;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A localized key with optional conditions for its visibility and enabled state in the UI.
 */
@JsonData
public class ConditionalLocalizedKey extends LocalizedKey {

    /**
     * A class describing a simple component condition which can be evaluated in the UI
     */
    @JsonData
    private static class ComponentCondition {

        /**
         * The operator and parameters are only serialized for the client, which evaluates the
         * condition.
         */
        private ConditionOperator op;

        /**
         * Parameters may be keys of other controls, constants or nested conditions.
         */
        private Object[] params;

        /**
         * Creates the condition instance based on the given operator and involved arguments
         *
         * @param op The operation to apply to the given arguments
         * @param params Any parameter for the given operation
         */
        public ComponentCondition( @Nonnull ConditionOperator op, Object ...params )
        {
            this.op = op;
            this.params = params;
        }
    }

    /**
     * Builder class for generating {@link ComponentCondition}s
     */
    public static class ConditionBuilder {

        /**
         * The condition built so far
         */
        private @Nonnull ComponentCondition condition;

        /**
         * a consumer for the condition allowing ad-hoc assignment/overriding the stored condition
         */
        private @Nonnull Consumer<ComponentCondition> consumer;

        /**
         * Creates a new builder for assigning a condition to a component
         *
         * @param consumer The consumer which is called to actually assign the condition to it's holder
         * @param op The operation of the first condition, additional conditions have to be added via {@link #and(ConditionalLocalizedKey, ConditionOperator, Object)}
         * @param args Any arguments for the condition, this can be anything from an actual value to semantic values
         *             referring to actual component keys. Note that the validity of these text based references is
         *             not enforced at compile time!
         */
        ConditionBuilder( @Nonnull Consumer<ComponentCondition> consumer, @Nonnull ConditionOperator op, Object ...args )
        {
            // The consumer is kept so every later and() can write the combined condition back to
            // its holder.
            this.consumer = consumer;
            condition = new ComponentCondition( op, args );
            // The condition is assigned right away, so a builder that is never chained still takes
            // effect.
            consumer.accept( condition );
        }

        /**
         * Adds another condition to join with AND to the so far configured condition.
         *
         * @param control The component to act as a subject for the given operation, the key of the component will be used
         *                as the first argument of the given operation.
         * @param op The operation to apply
         * @param valueRef Any additional value reference to apply to the operation, will be used as the second argument
         *                  of the operation.
         * @return self for chained conditions
         */
        public ConditionBuilder and( @Nonnull ConditionalLocalizedKey control, @Nonnull ConditionOperator op, @Nonnull Object valueRef )
        {
            // The control key is the first argument and the value the second, as in visibleWhen.
            ComponentCondition tmp = new ComponentCondition( op, control.getKey(), valueRef );
            // Each call wraps the condition so far, giving a left-nested AND tree, for example
            // AND(AND(a, b), c).
            condition = new ComponentCondition( ConditionOperator.AND, condition, tmp );
            // The holder's condition is replaced with the wider one on every call.
            consumer.accept( condition );
            return this;
        }

    }

    /**
     * This enum represents all possible operations for component conditions
     */
    @JsonData
    public enum ConditionOperator {
        /**
         * equal comparison
         */
        EQ,
        /**
         * not equal comparison
         */
        NE,
        /**
         * logical and
         */
        AND,
        /**
         * logical or
         */
        OR,
        /**
         * length compare
         */
        LEN_EQ,
        /**
         * The length operators compare the subject's length with the argument: less than and
         * greater than.
         */
        LEN_LT,
        LEN_GT
    }

    /**
     * A null condition means always visible.
     */
    private ComponentCondition visible;

    /**
     * A null condition means always enabled.
     */
    private ComponentCondition enabled;

    /**
     * Create a new {@link LocalizedKey} with the given key and gets the corresponding label from the {@link RendererMessages}
     * by the given key.
     * 
     * @param key the config key
     */
    public ConditionalLocalizedKey( @Nonnull String key) {
        // The label is resolved once, when the key is created.
        this(key, RendererMessages.MSG.getMsg(key));
    }

    /**
     * Create a new {@link LocalizedKey} with the given key and label
     * 
     * @param key the config key
     * @param label the configured label instead of getting it from the translation file
     */
    public ConditionalLocalizedKey( @Nonnull String key, @Nullable String label) {
        super(key, label);
    }

    /**
     * Configure a new condition for showing this component.
     *
     * @param control The subject component to test
     * @param op the operation to apply. the key of the given component will be used as the first argument
     *           for the operation.
     * @param arg argument for the operation, used as the second argument
     * @return A {@link ConditionBuilder} which can be used chain further conditions for the same {@link ComponentCondition}
     */
    public ConditionBuilder visibleWhen( @Nonnull ConditionalLocalizedKey control, @Nonnull ConditionOperator op, @Nonnull Object arg )
    {
        return visibleWhen( control.getKey(), op, arg );
    }

    /**
     * Configure a new condition for showing this component.
     *
     * @param controlKey The key of the subject component to test
     * @param op the operation to apply. the key of the given component will be used as the first argument
     *           for the operation.
     * @param arg argument for the operation, taken as a constant argument. Further conditions can be chained
     *            via {@link ConditionBuilder#and(ConditionalLocalizedKey, ConditionOperator, Object)}.
     * @return A {@link ConditionBuilder} which can be used chain further conditions for the same {@link ComponentCondition}
     */
    public ConditionBuilder visibleWhen( @Nonnull String controlKey, @Nonnull ConditionOperator op, @Nonnull Object arg )
    {
        // Each call starts a new condition and replaces any earlier visibility condition.
        return new ConditionBuilder( cc -> this.visible = cc, op, controlKey, arg );
    }

    /**
     * Configure a new condition for enabling this component.
     *
     * @param control The subject component to test
     * @param op the operation to apply. the key of the given component will be used as the first argument
     *           for the operation.
     * @param arg argument for the operation, used as the second argument
     * @return A {@link ConditionBuilder} which can be used chain further conditions for the same {@link ComponentCondition}
     */
    public ConditionBuilder enabledWhen( @Nonnull ConditionalLocalizedKey control, @Nonnull ConditionOperator op, @Nonnull Object arg )
    {
        return enabledWhen( control.getKey(), op, arg );
    }

    /**
     * Configure a new condition for enabling this component.
     *
     * @param controlKey The key of the subject component to test
     * @param op the operation to apply. the key of the given component will be used as the first argument
     *           for the operation.
     * @param arg argument for the operation, taken as a constant argument. Further conditions can be chained
     *            via {@link ConditionBuilder#and(ConditionalLocalizedKey, ConditionOperator, Object)}.
     * @return A {@link ConditionBuilder} which can be used chain further conditions for the same {@link ComponentCondition}
     */
    public ConditionBuilder enabledWhen( @Nonnull String controlKey, @Nonnull ConditionOperator op, @Nonnull Object arg )
    {
        // Each call starts a new condition and replaces any earlier enabled condition.
        return new ConditionBuilder( cc -> this.enabled = cc, op, controlKey, arg );
    }

}
