package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.server.renderer.RendererHelper;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * LocalizedKey that can have conditions that influence the enabled or visible state
 */
@JsonData
public class ConditionalLocalizedKey extends LocalizedKey
{

    /**
     * A null condition leaves the control unconditionally visible or enabled, as far as the
     * condition goes.
     */
    private ComponentCondition visible;

    private ComponentCondition enabled;


    /**
     * 
     * @param key
     */
    public ConditionalLocalizedKey(@Nonnull String key)
    {
        // The label is looked up as a message of the renderer resources under the same key.
        this(key, RendererHelper.messages.getMsg(key));
    }

    /**
     * 
     * @param key
     * @param label
     */
    public ConditionalLocalizedKey(@Nonnull String key, @Nullable String label)
    {
        super(key, label);
    }

    /**
     * Builder class for conditions
     */
    public static class ConditionBuilder
    {

        /**
         * The current condition; after each and() it is the root of the chain built so far.
         */
        @Nonnull
        private ComponentCondition condition;

        /**
         * Writes the condition back into the owning key's visible or enabled field.
         */
        @Nonnull
        private Consumer<ComponentCondition> consumer;


        /**
         * Creates a new builder with one condition.
         * 
         * @param consumer
         * @param op
         * @param values
         */
        ConditionBuilder(@Nonnull Consumer<ComponentCondition> consumer, @Nonnull ConditionOperator op,
                         Object... values)
        {
            this.consumer = consumer;
            condition = new ComponentCondition(op, values);
            // The condition is stored at once, so a builder that is never chained still takes
            // effect.
            consumer.accept(condition);
        }

        /**
         * Adds another condition to the chain of conditions
         * 
         * @param cb
         * @param op
         * @param value
         */
        public ConditionBuilder and(@Nonnull ConditionalLocalizedKey cb, @Nonnull ConditionOperator op,
                                    @Nonnull Object value)
        {
            // The left operand of the new condition is the other key's name, not its value.
            ComponentCondition condition2 = new ComponentCondition(op, cb.getKey(), value);
            // Conditions nest to the left: a and b and c becomes AND(AND(a, b), c).
            this.condition = new ComponentCondition(ConditionOperator.AND, this.condition, condition2);
            // Replaces the stored condition with the new combined root.
            this.consumer.accept(condition);
            return this;
        }

    }

    @JsonData
    private static class ComponentCondition
    {

        private ConditionOperator op;

        private Object[] params;


        /**
         * 
         * @param op
         * @param params
         */
        public ComponentCondition(@Nonnull ConditionOperator op, Object... params)
        {
            this.op = op;
            this.params = params;
        }

    }

    @JsonData
    public static enum ConditionOperator
    {
        /**
         * AND and OR take two conditions as params; the others take a key and a value.
         */
        EQ, NE, AND, OR, LEN_EQ, LEN_LT, LEN_GT
    }

    /**
     * start building a visible condition
     * 
     * @param cb
     * @param op
     * @param value
     * @return
     */
    public ConditionBuilder visibleWhen(@Nonnull ConditionalLocalizedKey cb, @Nonnull ConditionOperator op,
                                        @Nonnull Object value)
    {
        return visibleWhen(cb.getKey(), op, value);
    }

    /**
     * start building a visible condition
     * 
     * @param key
     * @param op
     * @param value
     * @return
     */
    public ConditionBuilder visibleWhen(@Nonnull String key, @Nonnull ConditionOperator op, @Nonnull Object value)
    {
        // Each call starts a new chain and replaces any visible condition set before.
        return new ConditionBuilder(c -> visible = c, op, key, value);
    }

    /**
     * start building an enabled condition
     * 
     * @param cb
     * @param op
     * @param value
     * @return
     */
    public ConditionBuilder enabledWhen(@Nonnull ConditionalLocalizedKey cb, @Nonnull ConditionOperator op,
                                        @Nonnull Object value)
    {
        return enabledWhen(cb.getKey(), op, value);
    }

    /**
     * start building an enabled condition
     * 
     * @param key
     * @param op
     * @param value
     * @return
     */
    public ConditionBuilder enabledWhen(@Nonnull String key, @Nonnull ConditionOperator op, @Nonnull Object value)
    {
        // Each call starts a new chain and replaces any enabled condition set before.
        return new ConditionBuilder(c -> enabled = c, op, key, value);
    }

}
