package com.inet.viewer.print;

import java.util.ArrayList;

import javax.print.attribute.EnumSyntax;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

/**
 * Custom paper sizes.
 * Creating an instance registers a new 
 * MediaSize at runtime.
 */
public class CustomMediaSize extends MediaSizeName {
	/**
	 * Index in customNames equals the enum value passed to super, so both lists must grow together
	 * and never shrink.
	 */
	private static ArrayList customNames = new ArrayList();
	
	private static ArrayList customSizes = new ArrayList();
	
	private static MediaSizeName cachedSizes[];

	public CustomMediaSize(float width, float height, int units) {
		// The next free index is taken before adding, so the first instance gets value 0, the
		// second 1, and so on.
		super(customNames.size());
		customNames.add("Custom " + width + " x " + height);
		customSizes.add(this);
		// Constructed only for its side effect: the MediaSize constructor registers this size for
		// the name.
		new OrientedMediaSize(width, height, units, this);
	}
	
	/**
	 * create an empty instance, just for access to the constants.
	 */
	private CustomMediaSize() {
		// Also receives value 0, like the first real custom size, but it is never added to the
		// lists.
		super(0);
	}

	/** 
	 * {@inheritDoc}
	 */
	protected String[] getStringTable() {
		String[] strings = new String[customNames.size()];
		strings = (String[]) customNames.toArray(strings);
		return strings;
	}

	/**
	 * {@inheritDoc}
	 */
	protected EnumSyntax[] getEnumValueTable() {
		MediaSizeName[] sizeNames = new MediaSizeName[customSizes.size()]; 
		sizeNames = (MediaSizeName[])customSizes.toArray(sizeNames);
		return sizeNames;
	}
	
	/**
	 * Returns the enum values of the base class MediaSizeName.
	 * @return the predefined paper sizes
	 */
	protected MediaSizeName[] getBaseEnumValues() {
		// Calls MediaSizeName's own table, bypassing the override above, which returns only custom
		// sizes.
		return (MediaSizeName[])super.getEnumValueTable();
	}
	
	/**
	 * Gives access to the predefined paper sizes of MediaSizeName.
	 * @return all predefined paper sizes
	 */
	public static MediaSizeName[] getCustomSizes() {
		if(cachedSizes == null) {
			cachedSizes = new CustomMediaSize().getBaseEnumValues();
		}
		return cachedSizes;
	}

	/**
	 * a mediasize which keeps the orientation of the given width and height.
	 */
	static class OrientedMediaSize extends MediaSize {
		private final boolean landscape;
		public OrientedMediaSize(float width, float height, int units,
				MediaSizeName mediaSizeName) {
			// MediaSize requires x <= y, so the smaller dimension is passed first. For example,
			// 297 x 210 is stored as 210 x 297 with landscape true.
			super(Math.min(width,height), Math.max(width,height), units, mediaSizeName);
			landscape = (width > height);
		}
		/**
		 * {@inheritDoc}
		 */
		public float getX(int units) {
			// Swaps back so callers see the original width and height. For example, 297 x 210
			// still reports x = 297.
			if(landscape)
				return super.getY(units);
			return super.getX(units);
		}
		/**
		 * {@inheritDoc}
		 */
		public float getY(int units) {
			if(landscape)
				return super.getX(units);
			return super.getY(units);
		}
		/**
		 * {@inheritDoc}
		 */
		public boolean equals(Object mediaSize) {
			// A landscape and a portrait size with the same dimensions are not equal. hashCode is
			// inherited, so both still hash alike.
			return super.equals(mediaSize) && mediaSize instanceof OrientedMediaSize && ((OrientedMediaSize)mediaSize).landscape == landscape;
		}
		
		
	}

}
