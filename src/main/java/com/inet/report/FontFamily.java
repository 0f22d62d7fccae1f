package com.inet.report;

/**
 * Represents a font family with a logical name and an optional localized name.
 */
public class FontFamily {

    /**
     * Creates the font family instance
     *
     * @param localizedName The localized font name, or <code>null</code>
     * @param name The logical font name for the font family
     */
    public FontFamily(String localizedName, String name) {
        this.localizedName = localizedName;
        this.name = name;
        // A localized name that is blank or the same as the logical name is dropped. As a result,
        // hasLocalizedName() is true only when the localized name carries information.
        if (localizedName != null && (localizedName.trim().length() == 0 || localizedName.equals(this.name))) {
            this.localizedName = null;
        }
    }

    /**
     * Gets the logical font name
     *
     * @return A String representing the logical font name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the pretty font name for this font
     *
     * @return A String representing the localized font name, or the logical name if there is no localized name.
     */
    public String getLocalizedName() {
        // This falls back to the logical name, so the result is null only when the name itself is
        // null.
        if (localizedName != null) {
            return localizedName;
        }
        return name;
    }

    /**
     * Returns the string representation of this font family
     *
     * @return The string representation of this font family
     */
    @Override
    public String toString() {
        return getLocalizedName();
    }

    /**
     * Returns <code>true</code> if the font family has a localized name
     *
     * @return <code>true</code> if a localized name exists.
     */
    public boolean hasLocalizedName() {
        return (localizedName != null);
    }

    /**
     * Compares the current font family object with <code>that</code>
     * object to see if they are equal. Equality is fulfilled when the
     * logical and the localized font names are the same (case-insensitive comparison).
     *
     * @param that The other object for comparison
     * @return <code>true</code> if both font families are equal; <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object that) {
        if (that instanceof FontFamily) {
            FontFamily thatFF = (FontFamily)that;
            // Both comparisons ignore case and use getLocalizedName(), so a family without a
            // localized name equals one whose localized name matches its logical name. hashCode is
            // based on the case-folded logical name. getName() must not be null.
            return (this.getName().equalsIgnoreCase(thatFF.getName()) && this.getLocalizedName().equalsIgnoreCase(thatFF
                    .getLocalizedName()));
        }
        return false;
    }

    /**
     * Returns a hash code consistent with {@link #equals(Object)}.
     *
     * @return The hash code of this font family
     */
    @Override
    public int hashCode() {
        String n = getName();
        if (n == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < n.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(n.charAt(i)));
        }
        return h;
    }

    /**
     * Returns the symbolic flag for the current font family.
     *
     * @return <code>true</code> if this font family is symbolic; <code>false</code> otherwise.
     */
    public boolean isSymbolicFont() {
        return symbolicFont;
    }

    /**
     * Sets the symbolic flag for the current font family.
     */
    public void setSymbolicFlag() {
        this.symbolicFont = true;
    }

    private String localizedName;
    private String name;
    private boolean symbolicFont;
}
