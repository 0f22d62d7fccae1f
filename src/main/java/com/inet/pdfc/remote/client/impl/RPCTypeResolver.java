/*
 * Tells the JSON reader which concrete class to build when a field is declared with an interface
 * or abstract type from the comparison model. getGenericType hands the field's generic type to
 * getParameterizedType, which walks type arguments recursively and swaps each raw type through
 * getMinifiedTypeFor. The two nested classes are concrete targets for AttributeDifference and
 * PdfSource.
 */
package com.inet.pdfc.remote.client.impl;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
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
import java.util.Objects;

/**
 * {@link JsonTypeResolver} for the RPC client.
 */
@InternalApi
public class RPCTypeResolver extends JsonTypeResolver {

	/**
	 * Concrete target for fields declared as AttributeDifference; equality compares only the
	 * instance type and both value descriptors, so any AttributeDifference subclass with matching
	 * values counts as equal.
	 */
	private static class BasicAttributeDifference extends AttributeDifference<String> {

		public BasicAttributeDifference() {
			super( TYPE.MINIFIED, null, null, "" );
		}

		@Override
		public boolean equals( Object other ) {
			if( !( other instanceof AttributeDifference ) ) {
				return false;
			}
			AttributeDifference<?> ad = (AttributeDifference<?>)other;
			return getInstanceType() == ad.getInstanceType() && getNewValueDescriptor().equals( ad.getNewValueDescriptor() )
					&& getOldValueDescriptor().equals( ad.getOldValueDescriptor() );
		}
	}

	/**
	 * A simple concretion of {@link PdfSource}.
	 */
	@JsonData
	private static class BasicPdfSource extends PdfSource {

		public BasicPdfSource() {
			super( "", "", 0, 0 );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public long getLastModified() {
			return 0;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public long getSize() {
			return 0;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals( Object other ) {
			// Equality rests on the name alone, so two sources with the same name are equal
			// whatever their other fields hold.
			return other instanceof BasicPdfSource && Objects.equals( ( (BasicPdfSource)other ).getName(), getName() );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			String name = getName();
			// A null name hashes to the fixed value 31, keeping hashCode consistent with equals,
			// where two null names are equal through Objects.equals.
			return name != null ? name.hashCode() : 31;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public RandomAccessRead getContent() throws IOException {
			return null;
		}

	}

	private Type getMinifiedTypeFor( Type type ) {
		if( type instanceof WildcardType ) {
			WildcardType wildcard = (WildcardType)type;
			Type[] lower = wildcard.getLowerBounds();
			if( lower.length == 1 ) {
				type = lower[0];
			}
			// The upper bound is read after the lower one and wins, since a wildcard reports
			// Object as its upper bound when none is written; for example, ? super DiffGroup
			// resolves to Object, while ? extends DiffGroup resolves to CompareDiffGroup.
			Type[] upper = wildcard.getUpperBounds();
			if( upper.length == 1 ) {
				type = upper[0];
			}
		}
		// These are identity checks against exact classes, so subclasses and any type not listed
		// are returned unchanged.
		if( type == DiffGroup.class || type == MutableDiffGroup.class ) {
			return CompareDiffGroup.class;
		} else if( type == Rectangle2D.class ) {
			return Rectangle2D.Float.class;
		} else if( type == TextInfo.class ) {
			return TextInfoImpl.class;
		} else if( type == IProfile.class ) {
			return DefaultProfile.class;
		} else if( type == PdfSource.class ) {
			return BasicPdfSource.class;
		} else if( type == PagedElement.class ) {
			return MinifiedElement.class;
		} else if( type == AttributeDifference.class ) {
			return BasicAttributeDifference.class;
		} else if( type == HighlightData.class ) {
			return BasicHighlightDataImpl.class;
		}
		return type;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Type getGenericType( Object obj, Field field ) {
		return getParameterizedType( field.getGenericType() );
	}

	private Type getParameterizedType( Type type ) {
		if( !( type instanceof ParameterizedType ) ) {
			return getMinifiedTypeFor( type );
		}
		ParameterizedType pType = (ParameterizedType)type;

		Type[] params = pType.getActualTypeArguments();
		Type[] jsonTypeParams = new Type[params.length];
		for( int i = 0; i < params.length; i++ ) {
			// Arguments are resolved recursively; for example, Map<String, List<? extends
			// PagedElement>> becomes Map with String and List of MinifiedElement.
			jsonTypeParams[i] = getParameterizedType( params[i] );
		}
		// The raw type is substituted as well, so List<DiffGroup> and DiffGroup resolve alike at
		// every level.
		return new JsonParameterizedType( getMinifiedTypeFor( pType.getRawType() ), jsonTypeParams );
	}
}
