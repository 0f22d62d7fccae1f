package com.inet.pdfc.config;

import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.plugin.ServerPluginManager;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Registers the available filters as selectable values for the profile property {@link PDFCProperty#FILTERS}.
 * 
 */
public class InitFilterValues {

    /**
     * List Profile keys and localized strings of sort filters modules.
     */
    public static void initFilterValues() {
        // Only filter factories known to the plugin manager at the time of this call become valid
        // values. Factories added later need another call.
        @Nonnull
        List<ValidValueProvider.ValidValue> values = ServerPluginManager.getInstance()
                                                          .get( ISortFilterFactory.class )
                                                          .stream()
                                                          .map( p -> new SortFilterValue( p ) )
                                                          .collect( Collectors.toList() );
        // A fixed extra entry is appended after the plugin filters. Its profile value and display
        // text are the same literal and are not localized.
        values.add( new ValidValueProvider.ValidValue() {

            @Override
            public String getProfileValue() {
                return "SOLVEFALSEREPLACE";
            }

            @Override
            public String getDisplayString() {
                return "SOLVEFALSEREPLACE";
            }
        } );
        // Replaces any provider set before, so repeated calls do not accumulate entries.
        PDFCProperty.FILTERS.setValidValueProvider( new ValidValueProvider( values ) );

    }

    /**
     * Provides and displays selectable values for profilekeys.
     */
    private static class SortFilterValue implements ValidValueProvider.ValidValue {

        private ISortFilterFactory factory;

        /**
         * Creates an instance of this validvalue.
         * 
         * @param factory the factory this provider is for
         */
        public SortFilterValue( @Nonnull ISortFilterFactory factory ) {
            this.factory = factory;
        }

        @Override
        public String getProfileValue() {
            // The profile stores the extension name, while the user sees the filter name.
            return factory.getExtensionName();
        }

        @Override
        public String getDisplayString() {
            return factory.getFilterName();
        }

    }
}
