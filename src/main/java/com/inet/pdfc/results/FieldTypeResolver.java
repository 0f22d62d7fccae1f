package com.inet.pdfc.results;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.message.AnnotationHighlight;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.MinifiedElement;
import com.inet.pdfc.generator.model.MutableDiffGroup;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.textselection.TextInfoImpl;
import com.inet.persistence.RandomAccessRead;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.HashMap;

/**
 * The abstract result objects like {@link MutableDiffGroup} or {@link PagedElement} can be the base type of a field.
 * This resolver returns a matching implementation for JSON serialization, or the type itself when there is no
 * matching implementation.
 */
@InternalApi
public class FieldTypeResolver extends JsonTypeResolver {

    /**
     * Caches by the field's generic type, so a type is mapped only once; the map is not
     * synchronized.
     */
    private HashMap<Type, Type> typeCache = new HashMap<>();

    /**
     * Get the base type if the type is not serializable.
     *
     * @param fieldType the field type
     * @return the type in case of field type
     */
    private Type mapType( Type fieldType )
    {
        if( fieldType instanceof WildcardType) {
            Type[] upperBounds = ((WildcardType)fieldType).getUpperBounds();
            // A wildcard such as "? extends DiffGroup" is mapped through its single upper bound;
            // wildcards with several bounds are kept unchanged.
            if( upperBounds.length == 1 ) {
                fieldType = upperBounds[0];
            }
        }
        // Interface and abstract field types are swapped for concrete classes that JSON
        // deserialization can create.
        if( fieldType == MutableDiffGroup.class || fieldType == DiffGroup.class ) {
            return CompareDiffGroup.class;
        }
        if( fieldType == Rectangle2D.class ) {
            return Rectangle2D.Float.class;
        }
        if( fieldType == IProfile.class ) {
            return DefaultProfile.class;
        }
        if( fieldType == PdfSource.class) {
            return BasicPdfSource.class;
        }
        if( fieldType == PagedElement.class ) {
            return MinifiedElement.class;
        }
        if( fieldType == AttributeDifference.class ) {
            return BasicAttributeDifference.class;
        }
        if( fieldType == HighlightData.class ) {
            return BasicHighlightDataImpl.class;
        }
        if( fieldType == TextInfo.class ) {
            return TextInfoImpl.class;
        }
        if( fieldType == HighlightData.Highlight.class ) {
            return AnnotationHighlight.class;
        }
        return fieldType;
    }

    /**
     * Returns the mapped generic type of the field, cached per field type.
     *
     * @param value the object
     * @param field the field
     * @return the mapped type
     */
    protected Type getGenericType( Object value, Field field )
    {
        Type type = typeCache.get( field.getGenericType() );
        if( type != null ) {
            return type;
        }
        type = mapGenericType( field.getGenericType() );
        typeCache.put( field.getGenericType(), type );
        return type;
    }

    /**
     * Maps the generic type to a valid JSON type to manage (de-)serialization
     *
     * @param firstType the field type
     * @return a JSON type or class
     */
    private Type mapGenericType( Type firstType )
    {
        if( !(firstType instanceof ParameterizedType) ) {
            return mapType( firstType );
        }
        ParameterizedType parameterizedType = (ParameterizedType)firstType;
        Type[] origTypes = parameterizedType.getActualTypeArguments();
        Type[] mappedTypes = new Type[origTypes.length];
        for (int i = 0; i < origTypes.length; i++) {
            mappedTypes[i] = mapGenericType( origTypes[i] );
        }
        // Type arguments are mapped recursively, so a List of DiffGroup becomes a List of
        // CompareDiffGroup.
        return new JsonParameterizedType( mapType( parameterizedType.getRawType() ), mappedTypes );
    }

    /**
     * A basic attribute difference used as concrete type for JSON deserialization.
     */
    @JsonData
    private static class BasicAttributeDifference extends AttributeDifference<String> {

        /**
         * Creates a new instance.
         */
        public BasicAttributeDifference() {
            // Empty placeholder values; JSON deserialization fills in the fields afterwards.
            super( TYPE.MINIFIED, null, null, "" );
        }

        /**
         * Check for equality
         * @param obj the other object
         * @return true, if values are equal
         */
        @Override
        public boolean equals( Object obj )
        {
            if( !(obj instanceof AttributeDifference)) {
                return false;
            }
            AttributeDifference<?> diff = (AttributeDifference<?>)obj;
            // Compares only the instance type and the two value descriptors, so it can equal any
            // AttributeDifference with the same values.
            return this.getInstanceType() == diff.getInstanceType()
                    && this.getNewValueDescriptor().equals( diff.getNewValueDescriptor() )
                    && this.getOldValueDescriptor().equals( diff.getOldValueDescriptor() );
        }
    }

    /**
     * A basic implementation of the {@link PdfSource}.
     */
    @JsonData
    private static class BasicPdfSource extends PdfSource {

        /**
         * Creates a new instance.
         */
        private BasicPdfSource()
        {
            super( "", "", 0, 0 );
        }

        @Override
        public RandomAccessRead getContent() throws IOException
        {
            // A deserialized source carries no document bytes, so its content is always empty.
            return RandomAccessRead.wrap( new byte[0] );
        }

        @Override
        public boolean equals( Object obj )
        {
            return obj instanceof BasicPdfSource && ((BasicPdfSource)obj).getName().equals( this.getName() );
        }

        @Override
        public int hashCode()
        {
            String nameKey = getName();
            // Hashes by name to match equals, which compares names.
            return nameKey != null ? nameKey.hashCode() : super.hashCode();
        }
    }

}
