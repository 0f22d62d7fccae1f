// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Answers PROPPATCH: hands the properties of the request body to a {@link PropPatchableResource}.
 */
public class PropPatchHandler {

    /**
     * A property named in a PROPPATCH; on its own it stands for a removal.
     */
    public static class Field {

        public final String name;

        /**
         * @param name the local name of the property
         */
        public Field( String name ) {
            this.name = name;
        }
    }

    /**
     * A property that a PROPPATCH sets.
     */
    public static class SetField extends Field {

        public final String value;

        /**
         * @param name the local name of the property
         * @param value the new value as text
         */
        public SetField( String name, String value ) {
            super( name );
            this.value = value;
        }
    }

    /**
     * The properties of one PROPPATCH in request order.
     */
    public static class Fields implements Iterable<Field> {

        private final List<Field> fields = new ArrayList<>();

        /**
         * @param field a property to set or remove
         */
        void add( Field field ) {
            fields.add( field );
        }

        /**
         * @return the properties
         */
        @Override
        public Iterator<Field> iterator() {
            return fields.iterator();
        }
    }
}
