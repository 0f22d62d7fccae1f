/*
 * Identifies an element by a path of integer levels, such as "3,1,0", with parents as prefixes of
 * their descendants. getNext and getDescendant derive new IDs from fresh arrays, while toString
 * and valueOf convert to and from comma-separated text. Equality and hashing use the array
 * contents, and compareTo sorts by levels.
 */
package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
@InternalApi
public class ElementID implements Serializable, Comparable<ElementID> {
    /**
     * The private constructor leaves an empty array, which the static block then replaces with a
     * single zero level.
     */
    @Nonnull
    public final static ElementID DUMMY = new ElementID();
    static {
        DUMMY.idLevels = new int[] { 0 };
    }

    @Nonnull
    private int[] idLevels;

    private ElementID() {
        this.idLevels = new int[0];
    }

    public ElementID(int level0) {
        this.idLevels = new int[] { level0 };
    }

    /**
     * Copies the given array, so later changes by the caller do not affect the ID.
     */
    public ElementID(@Nonnull int... idLevels) {
        this(true, idLevels);
    }

    /**
     * With copy false the ID keeps the caller's array itself, so that array must not be changed
     * afterwards.
     */
    public ElementID(boolean copy, @Nonnull int... idLevels) {
        if (copy) {
            this.idLevels = new int[idLevels.length];
            System.arraycopy(idLevels, 0, this.idLevels, 0, idLevels.length);
        } else {
            this.idLevels = idLevels;
        }
    }

    @Nonnull
    public int[] getRaw() {
        // Returns the internal array rather than a copy, and changing it would alter equals and
        // hashCode.
        return this.idLevels;
    }

    @Nonnull
    public ElementID getNext() {
        int[] newDepths = Arrays.copyOf(this.idLevels, this.idLevels.length);
        newDepths[newDepths.length - 1]++;
        return new ElementID(false, newDepths);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof ElementID)) {
            return false;
        }

        return Arrays.equals(this.idLevels, ((ElementID) obj).idLevels);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.idLevels);
    }

    @Override
    public int compareTo(@Nonnull ElementID o) {
        int tmp;
        int min = Math.min(this.idLevels.length, o.idLevels.length);
        for (int i = 0; i < min; i++) {
            if ((tmp = Integer.compare(this.idLevels[i],o.idLevels[i])) != 0) {
                return tmp;
            }
        }

        if (this.idLevels.length == o.idLevels.length) {
            return 0;
        }

        return o.idLevels.length - this.idLevels.length;
    }

    @Nonnull
    public ElementID getDescendant() {
        return getDescendant(0);
    }

    @Nonnull
    public ElementID getDescendant(int level) {
        int newDepths[] = Arrays.copyOf(this.idLevels, this.idLevels.length + 1);
        newDepths[newDepths.length - 1] = level;
        return new ElementID(false, newDepths);
    }

    @Nonnull
    @Override
    public String toString() {
        if (this.idLevels.length == 1) {
            return Integer.toString(this.idLevels[0]);
        }

        StringBuilder sb = new StringBuilder();
        for (int i : this.idLevels) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(i);
        }
        return sb.toString();
    }

    /**
     * Parses comma-separated integers, the inverse of toString. Non-numeric parts make
     * Integer.parseInt throw NumberFormatException.
     */
    public static ElementID valueOf(String id) {
        @Nonnull String @Nonnull [] levels = id.split(",");
        int[] levelsInt = new int[levels.length];
        for (int i = 0; i < levels.length; i++) {
            levelsInt[i] = Integer.parseInt(levels[i]);
        }
        return new ElementID(false, levelsInt);
    }
}
