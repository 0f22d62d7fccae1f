/*
 * Maps a font family name to one of three logical families, SERIF, SANSSERIF or MONOSPACED, mostly
 * by case-insensitive substring tests with a few exact-name matches. The tests run in a fixed
 * order and the first hit wins; names matching nothing fall back to SANSSERIF.
 */
package com.inet.report.util;

public final class FontFamilyMapper {

    public static String toLogicalFontFamily(String userFontFamilyName) {
        // A null name throws NullPointerException here.
        String name = userFontFamilyName.toLowerCase();
        // Sans serif must come before serif, since "sansserif" contains "serif"; e.g. "Sans Serif
        // Bold" lowercases to contain "sans serif" and maps to SANSSERIF.
        if (name.indexOf("sansserif") != -1 || name.indexOf("sans serif") != -1) {
            return "SANSSERIF";
        } else if (name.indexOf("serif") != -1) {
            return "SERIF";
        } else if (name.indexOf("monospaced") != -1) {
            return "MONOSPACED";
        } else if (name.indexOf("browallia") != -1) {
            return "SANSSERIF";
        } else if (name.indexOf("cordia") != -1) {
            return "MONOSPACED";
        } else if (name.indexOf("angsana") != -1) {
            return "SERIF";
        } else if (name.indexOf("gulim") != -1) {
            return "SANSSERIF";
        } else if (name.indexOf("batang") != -1) {
            return "SERIF";
        } else if (name.indexOf("gothic") != -1) {
            return "SANSSERIF";
        } else if (name.indexOf("mincho") != -1) {
            return "SERIF";
        } else if (name.equals("david")) {
            return "SERIF";
        } else if (name.indexOf("simsun") != -1) {
            return "SERIF";
        } else if (name.indexOf("mingliu") != -1) {
            return "SERIF";
        } else if (name.indexOf("arial") != -1) {
            return "SANSSERIF";
        } else if (name.indexOf("times") != -1) {
            return "SERIF";
        } else if (name.indexOf("courier") != -1) {
            return "MONOSPACED";
        } else if (name.equals("helvetica")) {
            return "SANSSERIF";
        } else if (name.equals("verdana")) {
            return "SANSSERIF";
        } else if (name.equals("dialog")) {
            return "SANSSERIF";
        }
        return "SANSSERIF";
    }
}
