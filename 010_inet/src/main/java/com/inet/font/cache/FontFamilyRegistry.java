/*
 * Gathers FontFamily objects in a static list while fonts load. It merges entries that are equal
 * into chains linked by setNext, with a plain family heading the list entry when one exists.
 * refresh must run first because it creates the list. persistFamilies then splits styled chains
 * into separate entries, adds aliases for lone styled families, clears every link and resets the
 * counter. getFamilies hands out a shallow copy.
 */
package com.inet.font.cache;

import com.inet.font.FontFamily;
import com.inet.font.truetype.FontRegistry;
import com.inet.logging.LogManager;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class FontFamilyRegistry {
    private static ArrayList<FontFamily> familyList;

    /**
     * Counts registerFamily calls since the last persistFamilies, and that method does nothing
     * while it is zero.
     */
    private static int registrationCount;

    public static void refresh() {
        familyList = new ArrayList<>();
    }

    public static void registerFamily(FontFamily family) {
        registrationCount++;

        // check if the family is already existent.
        for (int i = 0; i < familyList.size(); i++) {
            FontFamily f = familyList.get(i);
            // The first equal entry decides the merge; the method returns after it, so each family
            // is stored in at most one list slot.
            if (f.equals(family)) {
                // A plain newcomer takes over the slot. It inherits the chain of an old plain
                // head, or puts an old styled head behind itself.
                if (family.isPlain()) {
                    if (f.isPlain()) {
                        family.setNext(f.getNext());
                    } else {
                        family.setNext(f);
                    }
                    familyList.set(i, family);
                } else {
                    // A styled newcomer is merged into a plain head. If the head is styled with
                    // the same style it replaces that head and keeps its chain; with a different
                    // style it is added to the head.
                    if (f.isPlain()) {
                        f.addOrReplace(family);
                    } else {
                        // is it an similar family?
                        if (family.getStyle() == f.getStyle()) {
                            family.setNext(f.getNext());
                            familyList.set(i, family);
                        } else {
                            f.addOrReplace(family);
                        }
                    }
                }
                return;
            }
        }
        familyList.add(family);
    }

    public static void persistFamilies() {
        if (registrationCount == 0) {
            return;
        }
        List<FontFamily> moreFamiliesToAdd = null;
        for (FontFamily family : familyList) {
            if (family.isPlain()) {
                // A plain family that is not embedded stays in the list untouched here; its link
                // is still cleared in the final loop.
                if (!family.isEmbedded()) {
                    if (LogManager.getApplicationLogger().isDebug()) {
                        LogManager.getApplicationLogger()
                                .debug("Not embedded font family object found: " + family.getName());
                    }
                    continue;
                }
                family.setNext(null);
            } else {
                // A styled head with siblings is split: the head and every sibling switch to face
                // names, and the siblings are gathered in a separate list so familyList is not
                // modified while being iterated.
                FontFamily sibling = family.getNext();
                if (sibling != null) {
                    family.switchToFaceName();
                    if (moreFamiliesToAdd == null) {
                        moreFamiliesToAdd = new ArrayList<>();
                    }
                    while (sibling != null) {
                        sibling.switchToFaceName();
                        moreFamiliesToAdd.add(sibling);
                        sibling = sibling.getNext();
                    }
                } else {
                    // join the old name with its stylecode and add that name as
                    // alias for the plain name
                    String aliasName = FontNameNormalizer.normalizeName(family.getName(),
                            family.getStyle());
                    // Example: a lone bold family "Arial" gives aliasName "arial1" and original
                    // "arial0"; the alias map entry of "arial1" is copied to "arial0" and the same
                    // pair goes to the TrueType registry.
                    String original = FontNameNormalizer.normalizeName(family.getName(), Font.PLAIN);
                    FontAliasRegistry.copyAlias(aliasName, original);
                    FontRegistry.addAlias(aliasName, original);
                }
            }
        }
        if (moreFamiliesToAdd != null) {
            familyList.addAll(moreFamiliesToAdd);
        }
        // After this loop no entry links to another, so getFamilies returns independent families.
        for (FontFamily family : familyList) {
            family.setNext(null);
        }
        registrationCount = 0;
    }

    public static List<FontFamily> getFamilies() {
        // The clone is shallow: the list is new but the FontFamily objects are shared with the
        // registry.
        return (List<FontFamily>)familyList.clone();
    }

}
