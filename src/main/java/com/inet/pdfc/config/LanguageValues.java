package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.i18n.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Provides listed valid values for setting the language in {@link com.inet.pdfc.config.PDFCProperty#DOCUMENT_LANGUAGE}.
 */
@InternalApi
public class LanguageValues extends ValidValueProvider {

    /** Default instance */
    public static LanguageValues DEFAULT_INSTANCE = new LanguageValues();

    /** {@link #DEFAULT_INSTANCE} uses this as default entry for english documents */
    public static final String KEY_ENGLISH = "eng";

    /** {@link #DEFAULT_INSTANCE} uses this as default entry for auto detecting the language */
    public static final String KEY_AUTO_DETECT = "auto-detect";

    /**
     * Never empty, because the constructor and reset always add the English entry. setAutoEnabled
     * reads index 0 without a size check.
     */
    private List<ValidValue> entries = new ArrayList<>();

    /**
     * Kept so that reset can restore the auto-detect entry.
     */
    private boolean autoEnabled = false;

    private static class LanguageValue implements ValidValue {

        private String key;

        private Supplier<String> displaySupplier;

        /**
         * Creates an instance of this validvalue.
         * 
         * @param key to save in profile
         * @param displaySupplier provided the display string
         */
        public LanguageValue( String key, Supplier<String> displaySupplier ) {
            this.key = key;
            this.displaySupplier = displaySupplier;
        }

        @Override
        public String getProfileValue() {
            return key;
        }

        @Override
        public String getDisplayString() {
            // The message is looked up on every call rather than once at construction.
            return displaySupplier.get();
        }

    }

    /**
     * Creates an instance of the provider.
     */
    public LanguageValues() {
        // The base provider gets an empty array. The values come from the overridden
        // getValidValues instead.
        super( new Object[0] );
        entries.add( new LanguageValue( KEY_ENGLISH, () -> Msg.getMsg( "language.eng" ) ) );
    }

    @Override
    public List<ValidValue> getValidValues() {
        // Returns the live list. Entries added later are visible to callers holding it, and
        // changes made through it affect this provider.
        return entries;
    }

    /**
     * Adds/Removes the "auto-detect" option
     * 
     * @param enabled true to add the "auto-detect" option, false to remove it
     */
    public void setAutoEnabled( boolean enabled ) {
        this.autoEnabled = enabled;
        if( autoEnabled ) {
            // Auto-detect is only ever kept at index 0, so checking that slot prevents a second
            // entry. The default is changed only when the list actually changes, so setting the
            // current state again does nothing.
            if( !KEY_AUTO_DETECT.equals( entries.get( 0 ).getProfileValue() ) ) {
                entries.add( 0, new LanguageValue( KEY_AUTO_DETECT, () -> Msg.getMsg( "language.auto" ) ) );
                PDFCPropertyUpdater.modifyDefault( PDFCProperty.DOCUMENT_LANGUAGE, KEY_AUTO_DETECT );
            }
        } else {
            if( KEY_AUTO_DETECT.equals( entries.get( 0 ).getProfileValue() ) ) {
                entries.remove( 0 );
                // Removing the entry also passes null as the new default of DOCUMENT_LANGUAGE.
                PDFCPropertyUpdater.modifyDefault( PDFCProperty.DOCUMENT_LANGUAGE, null );
            }
        }
    }

    /**
     * Adds a language as option.
     * 
     * @param key to save in profile
     * @param displayValueSupplier to create the display string
     */
    public void addLanguage( String key, Supplier<String> displayValueSupplier ) {
        // check if key already exists
        Optional<ValidValue> res = entries.stream().filter( v -> v.getProfileValue().equals( key ) ).findFirst();
        // Keys are compared case-sensitively here. The first registration keeps its display
        // supplier, and later ones for the same key are ignored.
        if( res.isPresent() ) {
            return;
        }
        // New languages are appended after English and any auto-detect entry.
        entries.add( new LanguageValue( key, displayValueSupplier ) );
    }

    /**
     * Removes all added languages and restores the default entries, i.e. {@link #KEY_ENGLISH} and the
     * "auto-detect" option if it is enabled via {@link #setAutoEnabled(boolean)}.
     */
    public void reset() {
        entries.clear();
        entries.add( new LanguageValue( KEY_ENGLISH, () -> Msg.getMsg( "language.eng" ) ) );
        // English is now at index 0, so an enabled auto-detect is inserted in front of it again
        // and the default is set again. When auto-detect is disabled, this call changes nothing.
        setAutoEnabled( autoEnabled );
    }

    /**
     * Table from ISO 639 language keys to the language keys used for OCR.
     */
    public static final Map<String, String> TESS_MAP = Collections.unmodifiableMap( new HashMap<String, String>() {

        {
            // The map is filled in an instance initializer and then wrapped, so put on TESS_MAP
            // throws UnsupportedOperationException. Most keys map to themselves, but some do not,
            // e.g. deu gives ger and fra gives fre.
            put( "afr", "afr" ); // Afrikaans
            put( "amh", "amh" ); // Amharic
            put( "ara", "ara" ); // Arabic
            put( "asm", "asm" ); // Assamese
            put( "aze", "aze" ); // Azerbaijani
            put( "bel", "bel" ); // Belarusian
            put( "ben", "ben" ); // Bengali
            put( "bod", "tib" ); // Tibetan
            put( "bos", "bos" ); // Bosnian - Latin
            put( "bre", "bre" ); // Breton
            put( "bul", "bul" ); // Bulgarian
            put( "cat", "cat" ); // Catalan
            put( "ceb", "ceb" ); // Cebuano
            put( "ces", "cze" ); // Czech
            put( "chi", "chi" ); // Chinese-Simplified
            put( "chr", "chr" ); // Cherokee
            put( "cos", "cos" ); // Corsican
            put( "cym", "wel" ); // Welsh
            put( "dan", "dan" ); // Danish
            put( "deu", "ger" ); // German
            put( "div", "div" ); // Divehi
            put( "dzo", "dzo" ); // Dzongkha
            put( "ell", "gre" ); // Greek
            put( "eng", "eng" ); // English
            put( "enm", "enm" ); // English, Middle
            put( "epo", "epo" ); // Esperanto
            put( "equ", "equ" ); // Math / equation detection module
            put( "est", "est" ); // Estonian
            put( "eus", "baq" ); // Basque
            put( "fao", "fao" ); // Faroese
            put( "fas", "per" ); // Persian
            put( "fil", "fil" ); // Filipino (old - Tagalog)
            put( "fin", "fin" ); // Finnish
            put( "fra", "fre" ); // French
            put( "frk", "frk" ); // German (Frakturschrift)
            put( "frm", "frm" ); // French, Middle (ca.1400-1600)
            put( "fry", "fry" ); // Frisian
            put( "gla", "gla" ); // Scottish Gaelic
            put( "gle", "gle" ); // Irish
            put( "glg", "glg" ); // Galician
            put( "grc", "grc" ); // Greek, Ancient(to 1453)
            put( "guj", "guj" ); // Gujarati
            put( "hat", "hat" ); // Haitian
            put( "heb", "heb" ); // Hebrew
            put( "hin", "hin" ); // Hindi
            put( "hrv", "hrv" ); // Croatian
            put( "hun", "hun" ); // Hungarian
            put( "hye", "arm" ); // Armenian
            put( "iku", "iku" ); // Inuktitut
            put( "ind", "ind" ); // Indonesian
            put( "isl", "ice" ); // Icelandic
            put( "ita", "ita" ); // Italian
            put( "jav", "jav" ); // Javanese
            put( "jpn", "jpn" ); // Japanese
            put( "kan", "kan" ); // Kannada
            put( "kat", "geo" ); // Georgian
            put( "kaz", "kaz" ); // Kazakh
            put( "khm", "khm" ); // Central Khmer
            put( "kir", "kir" ); // Kirghiz;Kyrgyz
            put( "kor", "kor" ); // Korean
            put( "kur", "kur" ); // Kurdish
            put( "lao", "lao" ); // Lao
            put( "lat", "lat" ); // Latin
            put( "lav", "lav" ); // Latvian
            put( "lit", "lit" ); // Lithuanian
            put( "ltz", "ltz" ); // Luxembourgish
            put( "mal", "mal" ); // Malayalam
            put( "mar", "mar" ); // Marathi
            put( "mkd", "mac" ); // Macedonian
            put( "mlt", "mlt" ); // Maltese
            put( "mon", "mon" ); // Mongolian
            put( "mri", "mao" ); // Maori
            put( "msa", "may" ); // Malay
            put( "mya", "bur" ); // Burmese
            put( "nep", "nep" ); // Nepali
            put( "nld", "dut" ); // Dutch /Flemish
            put( "nor", "nor" ); // Norwegian
            put( "oci", "oci" ); // Occitan (post 1500)
            put( "ori", "ori" ); // Oriya
            put( "osd", "osd" ); // Orientation and script detection module;
            put( "pan", "pan" ); // Panjabi,Punjabi
            put( "pol", "pol" ); // Polish
            put( "por", "por" ); // Portuguese
            put( "pus", "pus" ); // Pushto,Pashto
            put( "que", "que" ); // Quechua
            put( "ron", "rum" ); // Romanian,Moldavian,Moldovan
            put( "rus", "rus" ); // Russian
            put( "san", "san" ); // Sanskrit
            put( "sin", "sin" ); // Sinhala
            put( "slk", "slo" ); // Slovak
            put( "slv", "slv" ); // Slovenian
            put( "snd", "snd" ); // Sindhi
            put( "spa", "spa" ); // Spanish
            put( "sqi", "alb" ); // Albanian
            put( "srp", "srp" ); // Serbian
            put( "sun", "sun" ); // Sundanese
            put( "swa", "swa" ); // Swahili
            put( "swe", "swe" ); // Swedish
            put( "syr", "syr" ); // Syriac
            put( "tam", "tam" ); // Tamil
            put( "tat", "tat" ); // Tatar
            put( "tel", "tel" ); // Telugu
            put( "tgk", "tgk" ); // Tajik
            put( "tgl", "tgl" ); // Tagalog
            put( "tha", "tha" ); // Thai
            put( "tir", "tir" ); // Tigrinya
            put( "ton", "ton" ); // Tonga
            put( "tur", "tur" ); // Turkish
            put( "uig", "uig" ); // Uighur,Uyghur
            put( "ukr", "ukr" ); // Ukrainian
            put( "urd", "urd" ); // Urdu
            put( "uzb", "uzb" ); // Uzbek
            put( "vie", "vie" ); // Vietnamese
            put( "yid", "yid" ); // Yiddish
            put( "yor", "yor" ); // Yoruba
        }
    } );

    /**
     * Table from ISO 639-1 two-letter keys to three-letter language keys.
     */
    public static final Map<String, String> ISO_TO_TESS = Collections.unmodifiableMap( new HashMap<String, String>() {

        {
            // Results use the codes found on the value side of TESS_MAP, not its keys. For
            // example, de gives ger, whereas TESS_MAP has deu as key and ger as value. Some
            // results, such as aar for aa, have no TESS_MAP entry at all.
            put( "aa", "aar" ); // Afar
            put( "ab", "abk" ); // Abkhazian
            put( "ae", "ave" ); // Avestan
            put( "af", "afr" ); // Afrikaans
            put( "ak", "aka" ); // Akan
            put( "am", "amh" ); // Amharic
            put( "an", "arg" ); // Aragonese
            put( "ar", "ara" ); // Arabic
            put( "as", "asm" ); // Assamese
            put( "av", "ava" ); // Avaric
            put( "ay", "aym" ); // Aymara
            put( "az", "aze" ); // Azerbaijani
            put( "ba", "bak" ); // Bashkir
            put( "be", "bel" ); // Belarusian
            put( "bg", "bul" ); // Bulgarian
            put( "bh", "bih" ); // Bihari
            put( "bi", "bis" ); // Bislama
            put( "bm", "bam" ); // Bambara
            put( "bn", "ben" ); // Bengali
            put( "bo", "tib" ); // Tibetan
            put( "br", "bre" ); // Breton
            put( "bs", "bos" ); // Bosnian
            put( "ca", "cat" ); // Catalan
            put( "ce", "che" ); // Chechen
            put( "ch", "cha" ); // Chamorro
            put( "co", "cos" ); // Corsican
            put( "cr", "cre" ); // Cree
            put( "cs", "cze" ); // Czech
            put( "cu", "chu" ); // Church Slavic
            put( "cv", "chv" ); // Chuvash
            put( "cy", "wel" ); // Welsh
            put( "da", "dan" ); // Danish
            put( "de", "ger" ); // German
            put( "dv", "div" ); // Divehi
            put( "dz", "dzo" ); // Dzongkha
            put( "ee", "ewe" ); // Ewe
            put( "el", "gre" ); // Greek
            put( "en", "eng" ); // English
            put( "eo", "epo" ); // Esperanto
            put( "es", "spa" ); // Spanish
            put( "et", "est" ); // Estonian
            put( "eu", "baq" ); // Basque
            put( "fa", "per" ); // Persian
            put( "ff", "ful" ); // Fulah
            put( "fi", "fin" ); // Finnish
            put( "fj", "fij" ); // Fijian
            put( "fl", "fil" ); // Filipino (old - Tagalog)
            put( "fo", "fao" ); // Faroese
            put( "fr", "fre" ); // French
            put( "fy", "fry" ); // Western Frisian
            put( "ga", "gle" ); // Irish
            put( "gd", "gla" ); // Gaelic
            put( "gl", "glg" ); // Galician
            put( "gn", "grn" ); // Guarani
            put( "gu", "guj" ); // Gujarati
            put( "gv", "glv" ); // Manx Gaelic
            put( "ha", "hau" ); // Hausa
            put( "he", "heb" ); // Hebrew
            put( "hi", "hin" ); // Hindi
            put( "ho", "hmo" ); // Hiri Motu
            put( "hr", "hrv" ); // Croatian
            put( "ht", "hat" ); // Haitian; Haitian Creole
            put( "hu", "hun" ); // Hungarian
            put( "hy", "arm" ); // Armenian
            put( "hz", "her" ); // Herero
            put( "ia", "ina" ); // Interlingua (International Auxiliary Language Association)
            put( "id", "ind" ); // Indonesian
            put( "ie", "ile" ); // Interlingue
            put( "ig", "ibo" ); // Igbo
            put( "ii", "iii" ); // Sichuan Yi
            put( "ik", "ipk" ); // Inupiaq
            put( "io", "ido" ); // Ido
            put( "is", "ice" ); // Icelandic
            put( "it", "ita" ); // Italian
            put( "iu", "iku" ); // Inuktitut
            put( "ja", "jpn" ); // Japanese
            put( "jv", "jav" ); // Javanese
            put( "ka", "geo" ); // Georgian
            put( "kg", "kon" ); // Kongo
            put( "ki", "kik" ); // Kikuyu; Gikuyu
            put( "kj", "kua" ); // Kuanyama; Kwanyama
            put( "kk", "kaz" ); // Kazakh
            put( "kl", "kal" ); // Kalaallisut
            put( "km", "khm" ); // Central Khmer
            put( "kn", "kan" ); // Kannada
            put( "ko", "kor" ); // Korean
            put( "kr", "kau" ); // Kanuri
            put( "ks", "kas" ); // Kashmiri
            put( "ku", "kur" ); // Kurdish
            put( "kv", "kom" ); // Komi
            put( "kw", "cor" ); // Cornish
            put( "ky", "kir" ); // Kirghiz; Kyrgyz
            put( "la", "lat" ); // Latin
            put( "lb", "ltz" ); // Luxembourgish
            put( "lg", "lug" ); // Ganda
            put( "li", "lim" ); // Limburgan; Limburger; Limburgish
            put( "ln", "lin" ); // Lingala
            put( "lo", "lao" ); // Lao
            put( "lt", "lit" ); // Lithuanian
            put( "lu", "lub" ); // Luba-Katanga
            put( "lv", "lav" ); // Latvian
            put( "mg", "mlg" ); // Malagasy
            put( "mh", "mah" ); // Marshallese
            put( "mi", "mao" ); // Maori
            put( "mk", "mac" ); // Macedonian
            put( "ml", "mal" ); // Malayalam
            put( "mn", "mon" ); // Mongolian
            put( "mr", "mar" ); // Marathi
            put( "ms", "may" ); // Malay
            put( "mt", "mlt" ); // Maltese
            put( "my", "bur" ); // Burmese
            put( "na", "nau" ); // Nauru
            put( "nb", "nob" ); // Norwegian Bokmal
            put( "nd", "nde" ); // North Ndebele
            put( "ne", "nep" ); // Nepali
            put( "ng", "ndo" ); // Ndonga
            put( "nl", "dut" ); // Dutch; Flemish
            put( "nn", "nno" ); // Norwegian Nynorsk
            put( "no", "nor" ); // Norwegian
            put( "nr", "nbl" ); // South Ndebele
            put( "nv", "nav" ); // Navajo; Navaho
            put( "ny", "nya" ); // Chichewa; Chewa; Nyanja
            put( "oc", "oci" ); // Occitan (post 1500)
            put( "oj", "oji" ); // Ojibwa
            put( "om", "orm" ); // Oromo
            put( "or", "ori" ); // Oriya
            put( "os", "oss" ); // Ossetian; Ossetic
            put( "pa", "pan" ); // Panjabi; Punjabi
            put( "pi", "pli" ); // Pali
            put( "pl", "pol" ); // Polish
            put( "ps", "pus" ); // Pushto
            put( "pt", "por" ); // Portuguese
            put( "qu", "que" ); // Quechua
            put( "rm", "roh" ); // Romansh
            put( "rn", "run" ); // Rundi
            put( "ro", "rum" ); // Romanian
            // Position in this block has no effect, since HashMap keeps no insertion order.
            put( "mo", "mol" ); // Moldavian (obsolete)
            put( "ru", "rus" ); // Russian
            put( "rw", "kin" ); // Kinyarwanda
            put( "sa", "san" ); // Sanskrit
            put( "sc", "srd" ); // Sardinian
            put( "sd", "snd" ); // Sindhi
            put( "se", "sme" ); // Northern Sami
            put( "sg", "sag" ); // Sango
            put( "si", "sin" ); // Sinhala
            put( "sk", "slo" ); // Slovak
            put( "sl", "slv" ); // Slovenian
            put( "sm", "smo" ); // Samoan
            put( "sn", "sna" ); // Shona
            put( "so", "som" ); // Somali
            put( "sq", "alb" ); // Albanian
            put( "sr", "srp" ); // Serbian
            put( "ss", "ssw" ); // Swati
            put( "st", "sot" ); // Southern Sotho
            put( "su", "sun" ); // Sundanese
            put( "sv", "swe" ); // Swedish
            put( "sw", "swa" ); // Swahili
            put( "ta", "tam" ); // Tamil
            put( "te", "tel" ); // Telugu
            put( "tg", "tgk" ); // Tajik
            put( "th", "tha" ); // Thai
            put( "ti", "tir" ); // Tigrinya
            put( "tk", "tuk" ); // Turkmen
            put( "tl", "tgl" ); // Tagalog
            put( "tn", "tsn" ); // Tswana
            put( "to", "ton" ); // Tonga (Tonga Islands)
            put( "tr", "tur" ); // Turkish
            put( "ts", "tso" ); // Tsonga
            put( "tt", "tat" ); // Tatar
            put( "tw", "twi" ); // Twi
            put( "of", "Reo" );
            put( "ug", "uig" ); // Uighur; Uyghur
            put( "uk", "ukr" ); // Ukrainian
            put( "ur", "urd" ); // Urdu
            put( "uz", "uzb" ); // Uzbek
            put( "ve", "ven" ); // Venda
            put( "vi", "vie" ); // Vietnamese
            put( "vo", "vol" ); // Volapuk
            put( "wa", "wln" ); // Walloon
            put( "wo", "wol" ); // Wolof
            put( "xh", "xho" ); // Xhosa
            put( "yi", "yid" ); // Yiddish
            put( "yo", "yor" ); // Yoruba
            put( "za", "zha" ); // Zhuang; Chuang
            put( "zh", "chi" ); // Chinese
            put( "zu", "zul" ); // Zulu
        }
    } );

}
