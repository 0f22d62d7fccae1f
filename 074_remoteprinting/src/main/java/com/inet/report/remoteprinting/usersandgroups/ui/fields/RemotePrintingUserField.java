package com.inet.report.remoteprinting.usersandgroups.ui.fields;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.lib.util.StringFunctions;
import com.inet.report.remoteprinting.RemotePrintingPlugin;
import com.inet.report.remoteprinting.model.PrinterFieldValueData;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collections;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *
 * This user field describes the structure of a field that is managed in the user and group panel and is used to
 * organize access to printers
 *
 */
public class RemotePrintingUserField extends UserGroupField<PrinterFieldValueData> {

    /**
     * New field with no value
     */
    public RemotePrintingUserField() {
        // New users and groups start restricted, with no printers enabled, so by default no
        // printer is allowed.
        super("remoteprinting.printers", new PrinterFieldValueData(true, Collections.emptyList()),
                FieldTypeFactory.custom());
    }

    /**
     * Specify the field type for users and groups. Here you define how the type is paresed from String to object and
     * back
     */
    @Override
    public @Nonnull FieldType<PrinterFieldValueData> createFieldType() {
        return new PrinterFieldType("remoteprinting.printers", this::getLabel);
    }

    /**
     * Returns the value for a copy of the field.
     *
     * @param privileges the field value
     * @return the same value instance
     */
    public PrinterFieldValueData copyData(PrinterFieldValueData privileges) {
        // No copy is made, so the copy and the original share one instance and its list.
        return privileges;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel() {
        return RemotePrintingPlugin.USERSANDGROUPS_MSG.getMsg("usersandgroupsmanager.fieldPanelDefinition.group.remoteprinting.name");
    }

    /**
     * Create a copy of the Value
     */
    @Override
    public Object copyValue(Object value) {
        return copyData((PrinterFieldValueData)value);
    }

    /**
     * define behavior for parsing and others between ui and system objects
     *
     */
    private final class PrinterFieldType extends FieldType<PrinterFieldValueData> {

        private PrinterFieldType(String id, Supplier<String> label) {
            super(id, label);
        }

        @Nullable
        public String formatValue(@Nullable PrinterFieldValueData value) {
            // Null fails the instanceof test and is passed to StringFunctions.stringValueOf
            // instead.
            if (value instanceof PrinterFieldValueData) {
                // An example: enabled printers ["A", "B"] format as "A, B". The restrict flag is
                // ignored here.
                return String.join(", ", ((PrinterFieldValueData)value).getEnabledPrinter());
            }
            return StringFunctions.stringValueOf(value);
        }

        @Override
        @Nullable
        public SearchTag createSearchTag(Supplier<String> label, @Nonnull FieldTypeFactory fieldTypeFactory) {
            // The -100 is passed as given to SearchTag.
            return new SearchTag<PrinterFieldValueData>("remoteprinting.printers",
                    new PrinterSearchTokenizer(), -100, label) {

                @Override
                @Nonnull
                public String getDisplayValue(Object value) {
                    if (value instanceof PrinterFieldValueData) {
                        return PrinterFieldType.this.formatValue((PrinterFieldValueData)value);
                    }
                    return super.getDisplayValue(value);
                }

            };
        }

        @Override
        public @Nullable String getDisplayValue(@Nullable Object value) {
            // This cast throws ClassCastException for a non-null value of any other type.
            return formatValue((PrinterFieldValueData)value);
        }

    }

}
