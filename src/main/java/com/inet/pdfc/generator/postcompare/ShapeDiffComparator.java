/*
 * Works out which drawing attributes differ between two matched geometric shapes, one from the old
 * document and one from the new, and returns them as a single modified result, or null when
 * nothing differs. compareElements casts both elements and passes them to compareShapes, which
 * runs its checks in a fixed order. In strict continuous-compare mode it first checks bounds size
 * or underline length, then line style, stroke width, stroke paint and fill paint, and in strict
 * mode curve points last. The constructor reads tolerances and modes from the profile once into
 * fields that every later comparison shares. Paint equality goes to a PaintComparator built from
 * the same profile. The static describePaint turns a paint into display text and names plain
 * colors from a lookup table filled in the static block.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.graphics.BasicStrokeStyle;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.CurvePointDiff;
import com.inet.pdfc.generator.model.diff.CurveTypeDiff;
import com.inet.pdfc.generator.model.diff.LineColorDiff;
import com.inet.pdfc.generator.model.diff.LineSizeDiff;
import com.inet.pdfc.generator.model.diff.LineStyleDiff;
import com.inet.pdfc.generator.model.diff.LineThicknessDiff;
import com.inet.pdfc.generator.model.diff.ShapeFillDiff;
import com.inet.pdfc.generator.model.diff.UnderlineLengthDiff;
import com.inet.pdfc.generator.model.forms.CubicCurveShape;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.QuadCurveShape;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every difference is appended through the inherited addDiff, and its return value always replaces
 * the local list, which starts as null. A list that is still null at the end is how compareShapes
 * signals that nothing differed, so any new check must follow the same pattern of reassigning
 * diffs from addDiff rather than creating its own list.
 */
public class ShapeDiffComparator extends AbstractDiffComparator {

    /** Names of known colors, looked up by their RGB value. */
    private static Map<Color, String> colorNames = new HashMap<>();

    static {
        // Each key is built with Color.decode from a hex string, so every key is a fully opaque
        // color, and lookups in describePaint only match colors whose packed ARGB value is equal.
        // HashMap.put replaces the name when a key repeats, so for a repeated value the last put
        // in this block wins. This key appears again further down, so the name stored for it ends
        // up being Rackley. When adding entries, check for an existing key first, because the new
        // name will silently replace the old one.
        colorNames.put(Color.decode("0x5D8AA8"), "Air Force blue (RAF)");
        colorNames.put(Color.decode("0x00308F"), "Air Force blue (USAF)");
        colorNames.put(Color.decode("0x72A0C1"), "Air superiority blue");
        colorNames.put(Color.decode("0xA32638"), "Alabama Crimson");
        colorNames.put(Color.decode("0xF0F8FF"), "Alice blue");
        colorNames.put(Color.decode("0xE32636"), "Alizarin crimson");
        colorNames.put(Color.decode("0xC46210"), "Alloy orange");
        colorNames.put(Color.decode("0xEFDECD"), "Almond");
        colorNames.put(Color.decode("0xE52B50"), "Amaranth");
        colorNames.put(Color.decode("0xFFBF00"), "Amber");
        colorNames.put(Color.decode("0xFF7E00"), "Amber (SAE/ECE)");
        colorNames.put(Color.decode("0xFF033E"), "American rose");
        colorNames.put(Color.decode("0x9966CC"), "Amethyst");
        colorNames.put(Color.decode("0xA4C639"), "Android Green");
        colorNames.put(Color.decode("0xF2F3F4"), "Anti-flash white");
        colorNames.put(Color.decode("0xCD9575"), "Antique brass");
        colorNames.put(Color.decode("0x915C83"), "Antique fuchsia");
        colorNames.put(Color.decode("0x841B2D"), "Antique ruby");
        colorNames.put(Color.decode("0xFAEBD7"), "Antique white");
        colorNames.put(Color.decode("0x008000"), "Ao (English)");
        colorNames.put(Color.decode("0x8DB600"), "Apple green");
        colorNames.put(Color.decode("0xFBCEB1"), "Apricot");
        // The same key is put again later as Cyan and then as Electric cyan, so lookups for this
        // value return Electric cyan, not Aqua.
        colorNames.put(Color.decode("0x00FFFF"), "Aqua");
        colorNames.put(Color.decode("0x7FFFD4"), "Aquamarine");
        colorNames.put(Color.decode("0x4B5320"), "Army green");
        colorNames.put(Color.decode("0x3B444B"), "Arsenic");
        colorNames.put(Color.decode("0xE9D66B"), "Arylide yellow");
        colorNames.put(Color.decode("0xB2BEB5"), "Ash grey");
        colorNames.put(Color.decode("0x87A96B"), "Asparagus");
        colorNames.put(Color.decode("0xFF9966"), "Atomic tangerine");
        // This key is reused for Brown (web) and later for Red-brown, and the last of those three
        // puts decides the name that describePaint shows.
        colorNames.put(Color.decode("0xA52A2A"), "Auburn");
        colorNames.put(Color.decode("0xFDEE00"), "Aureolin");
        colorNames.put(Color.decode("0x6E7F80"), "AuroMetalSaurus");
        colorNames.put(Color.decode("0x568203"), "Avocado");
        colorNames.put(Color.decode("0x007FFF"), "Azure");
        colorNames.put(Color.decode("0xF0FFFF"), "Azure mist/web");
        colorNames.put(Color.decode("0x89CFF0"), "Baby blue");
        colorNames.put(Color.decode("0xA1CAF1"), "Baby blue eyes");
        colorNames.put(Color.decode("0xF4C2C2"), "Baby pink");
        colorNames.put(Color.decode("0x21ABCD"), "Ball Blue");
        colorNames.put(Color.decode("0xFAE7B5"), "Banana Mania");
        colorNames.put(Color.decode("0xFFE135"), "Banana yellow");
        colorNames.put(Color.decode("0x7C0A02"), "Barn red");
        colorNames.put(Color.decode("0x848482"), "Battleship grey");
        colorNames.put(Color.decode("0x98777B"), "Bazaar");
        colorNames.put(Color.decode("0xBCD4E6"), "Beau blue");
        colorNames.put(Color.decode("0x9F8170"), "Beaver");
        colorNames.put(Color.decode("0xF5F5DC"), "Beige");
        colorNames.put(Color.decode("0x9C2542"), "Big dip o'ruby");
        colorNames.put(Color.decode("0xFFE4C4"), "Bisque");
        colorNames.put(Color.decode("0x3D2B1F"), "Bistre");
        colorNames.put(Color.decode("0xFE6F5E"), "Bittersweet");
        colorNames.put(Color.decode("0xBF4F51"), "Bittersweet shimmer");
        // Black is the only name given to this key in the block, so an opaque black paint is
        // always described with this name followed by its RGB triple.
        colorNames.put(Color.decode("0x000000"), "Black");
        colorNames.put(Color.decode("0x3D0C02"), "Black bean");
        colorNames.put(Color.decode("0x253529"), "Black leather jacket");
        colorNames.put(Color.decode("0x3B3C36"), "Black olive");
        colorNames.put(Color.decode("0xFFEBCD"), "Blanched Almond");
        colorNames.put(Color.decode("0xA57164"), "Blast-off bronze");
        colorNames.put(Color.decode("0x318CE7"), "Bleu de France");
        colorNames.put(Color.decode("0xACE5EE"), "Blizzard Blue");
        colorNames.put(Color.decode("0xFAF0BE"), "Blond");
        colorNames.put(Color.decode("0x0000FF"), "Blue");
        colorNames.put(Color.decode("0x1F75FE"), "Blue (Crayola)");
        colorNames.put(Color.decode("0x0093AF"), "Blue (Munsell)");
        colorNames.put(Color.decode("0x0087BD"), "Blue (NCS)");
        colorNames.put(Color.decode("0x333399"), "Blue (pigment)");
        colorNames.put(Color.decode("0x0247FE"), "Blue (RYB)");
        colorNames.put(Color.decode("0xA2A2D0"), "Blue Bell");
        colorNames.put(Color.decode("0x6699CC"), "Blue Gray");
        colorNames.put(Color.decode("0x0D98BA"), "Blue-green");
        colorNames.put(Color.decode("0x126180"), "Blue sapphire");
        colorNames.put(Color.decode("0x8A2BE2"), "Blue-violet");
        colorNames.put(Color.decode("0xDE5D83"), "Blush");
        colorNames.put(Color.decode("0x79443B"), "Bole");
        colorNames.put(Color.decode("0x0095B6"), "Bondi blue");
        colorNames.put(Color.decode("0xE3DAC9"), "Bone");
        colorNames.put(Color.decode("0xCC0000"), "Boston University Red");
        colorNames.put(Color.decode("0x006A4E"), "Bottle green");
        colorNames.put(Color.decode("0x873260"), "Boysenberry");
        colorNames.put(Color.decode("0x0070FF"), "Brandeis blue");
        colorNames.put(Color.decode("0xB5A642"), "Brass");
        colorNames.put(Color.decode("0xCB4154"), "Brick red");
        colorNames.put(Color.decode("0x1DACD6"), "Bright cerulean");
        colorNames.put(Color.decode("0x66FF00"), "Bright green");
        colorNames.put(Color.decode("0xBF94E4"), "Bright lavender");
        colorNames.put(Color.decode("0xC32148"), "Bright maroon");
        colorNames.put(Color.decode("0xFF007F"), "Bright pink");
        colorNames.put(Color.decode("0x08E8DE"), "Bright turquoise");
        colorNames.put(Color.decode("0xD19FE8"), "Bright ube");
        colorNames.put(Color.decode("0xF4BBFF"), "Brilliant lavender");
        colorNames.put(Color.decode("0xFF55A3"), "Brilliant rose");
        colorNames.put(Color.decode("0xFB607F"), "Brink pink");
        colorNames.put(Color.decode("0x004225"), "British racing green");
        colorNames.put(Color.decode("0xCD7F32"), "Bronze");
        colorNames.put(Color.decode("0x964B00"), "Brown (traditional)");
        // Overwrites the Auburn entry for the same value. It is itself overwritten later by
        // Red-brown.
        colorNames.put(Color.decode("0xA52A2A"), "Brown (web)");
        colorNames.put(Color.decode("0xFFC1CC"), "Bubble gum");
        colorNames.put(Color.decode("0xE7FEFF"), "Bubbles");
        colorNames.put(Color.decode("0xF0DC82"), "Buff");
        colorNames.put(Color.decode("0x480607"), "Bulgarian rose");
        colorNames.put(Color.decode("0x800020"), "Burgundy");
        colorNames.put(Color.decode("0xDEB887"), "Burlywood");
        colorNames.put(Color.decode("0xCC5500"), "Burnt orange");
        colorNames.put(Color.decode("0xE97451"), "Burnt sienna");
        colorNames.put(Color.decode("0x8A3324"), "Burnt umber");
        colorNames.put(Color.decode("0xBD33A4"), "Byzantine");
        colorNames.put(Color.decode("0x702963"), "Byzantium");
        colorNames.put(Color.decode("0x536872"), "Cadet");
        colorNames.put(Color.decode("0x5F9EA0"), "Cadet blue");
        colorNames.put(Color.decode("0x91A3B0"), "Cadet grey");
        colorNames.put(Color.decode("0x006B3C"), "Cadmium green");
        colorNames.put(Color.decode("0xED872D"), "Cadmium orange");
        colorNames.put(Color.decode("0xE30022"), "Cadmium red");
        colorNames.put(Color.decode("0xFFF600"), "Cadmium yellow");
        colorNames.put(Color.decode("0xA67B5B"), "Café au lait");
        colorNames.put(Color.decode("0x4B3621"), "Café noir");
        colorNames.put(Color.decode("0x1E4D2B"), "Cal Poly green");
        colorNames.put(Color.decode("0xA3C1AD"), "Cambridge Blue");
        colorNames.put(Color.decode("0xC19A6B"), "Camel");
        colorNames.put(Color.decode("0xEFBBCC"), "Cameo pink");
        colorNames.put(Color.decode("0x78866B"), "Camouflage green");
        colorNames.put(Color.decode("0xFFEF00"), "Canary yellow");
        colorNames.put(Color.decode("0xFF0800"), "Candy apple red");
        colorNames.put(Color.decode("0xE4717A"), "Candy pink");
        colorNames.put(Color.decode("0x00BFFF"), "Capri");
        colorNames.put(Color.decode("0x592720"), "Caput mortuum");
        colorNames.put(Color.decode("0xC41E3A"), "Cardinal");
        colorNames.put(Color.decode("0x00CC99"), "Caribbean green");
        colorNames.put(Color.decode("0x960018"), "Carmine");
        colorNames.put(Color.decode("0xD70040"), "Carmine (M&P)");
        colorNames.put(Color.decode("0xEB4C42"), "Carmine pink");
        colorNames.put(Color.decode("0xFF0038"), "Carmine red");
        colorNames.put(Color.decode("0xFFA6C9"), "Carnation pink");
        colorNames.put(Color.decode("0xB31B1B"), "Carnelian");
        colorNames.put(Color.decode("0x99BADD"), "Carolina blue");
        colorNames.put(Color.decode("0xED9121"), "Carrot orange");
        colorNames.put(Color.decode("0x062A78"), "Catalina blue");
        colorNames.put(Color.decode("0x92A1CF"), "Ceil");
        colorNames.put(Color.decode("0xACE1AF"), "Celadon");
        // Cerulean a few lines below uses the same key and replaces this name, so this entry never
        // reaches describePaint.
        colorNames.put(Color.decode("0x007BA7"), "Celadon Blue");
        colorNames.put(Color.decode("0x2F847C"), "Celadon Green");
        colorNames.put(Color.decode("0xB2FFFF"), "Celeste (colour)");
        colorNames.put(Color.decode("0x4997D0"), "Celestial blue");
        // Replaced by Cherry a few lines below, which shares this key.
        colorNames.put(Color.decode("0xDE3163"), "Cerise");
        colorNames.put(Color.decode("0xEC3B83"), "Cerise pink");
        colorNames.put(Color.decode("0x007BA7"), "Cerulean");
        colorNames.put(Color.decode("0x2A52BE"), "Cerulean blue");
        colorNames.put(Color.decode("0x6D9BC3"), "Cerulean frost");
        colorNames.put(Color.decode("0x007AA5"), "CG Blue");
        colorNames.put(Color.decode("0xE03C31"), "CG Red");
        colorNames.put(Color.decode("0xA0785A"), "Chamoisee");
        colorNames.put(Color.decode("0xF7E7CE"), "Champagne");
        colorNames.put(Color.decode("0x36454F"), "Charcoal");
        colorNames.put(Color.decode("0xE68FAC"), "Charm pink");
        colorNames.put(Color.decode("0xDFFF00"), "Chartreuse (traditional)");
        colorNames.put(Color.decode("0x7FFF00"), "Chartreuse (web)");
        colorNames.put(Color.decode("0xDE3163"), "Cherry");
        colorNames.put(Color.decode("0xFFB7C5"), "Cherry blossom pink");
        colorNames.put(Color.decode("0xCD5C5C"), "Chestnut");
        colorNames.put(Color.decode("0xDE6FA1"), "China pink");
        colorNames.put(Color.decode("0xA8516E"), "China rose");
        colorNames.put(Color.decode("0xAA381E"), "Chinese red");
        colorNames.put(Color.decode("0x7B3F00"), "Chocolate (traditional)");
        colorNames.put(Color.decode("0xD2691E"), "Chocolate (web)");
        colorNames.put(Color.decode("0xFFA700"), "Chrome yellow");
        colorNames.put(Color.decode("0x98817B"), "Cinereous");
        colorNames.put(Color.decode("0xE34234"), "Cinnabar");
        colorNames.put(Color.decode("0xD2691E"), "Cinnamon");
        colorNames.put(Color.decode("0xE4D00A"), "Citrine");
        colorNames.put(Color.decode("0x7F1734"), "Claret");
        colorNames.put(Color.decode("0xFBCCE7"), "Classic rose");
        colorNames.put(Color.decode("0x0047AB"), "Cobalt");
        colorNames.put(Color.decode("0xD2691E"), "Cocoa brown");
        colorNames.put(Color.decode("0x6F4E37"), "Coffee");
        colorNames.put(Color.decode("0x9BDDFF"), "Columbia blue");
        colorNames.put(Color.decode("0xF88379"), "Congo pink");
        colorNames.put(Color.decode("0x002E63"), "Cool black");
        colorNames.put(Color.decode("0x8C92AC"), "Cool grey");
        colorNames.put(Color.decode("0xB87333"), "Copper");
        colorNames.put(Color.decode("0xDA8A67"), "Copper (Crayola)");
        colorNames.put(Color.decode("0xAD6F69"), "Copper penny");
        colorNames.put(Color.decode("0xCB6D51"), "Copper red");
        colorNames.put(Color.decode("0x996666"), "Copper rose");
        colorNames.put(Color.decode("0xFF3800"), "Coquelicot");
        colorNames.put(Color.decode("0xFF7F50"), "Coral");
        colorNames.put(Color.decode("0xF88379"), "Coral pink");
        colorNames.put(Color.decode("0xFF4040"), "Coral red");
        colorNames.put(Color.decode("0x893F45"), "Cordovan");
        colorNames.put(Color.decode("0xFBEC5D"), "Corn");
        colorNames.put(Color.decode("0xB31B1B"), "Cornell Red");
        colorNames.put(Color.decode("0x6495ED"), "Cornflower blue");
        colorNames.put(Color.decode("0xFFF8DC"), "Cornsilk");
        colorNames.put(Color.decode("0xFFF8E7"), "Cosmic latte");
        colorNames.put(Color.decode("0xFFBCD9"), "Cotton candy");
        colorNames.put(Color.decode("0xFFFDD0"), "Cream");
        colorNames.put(Color.decode("0xDC143C"), "Crimson");
        colorNames.put(Color.decode("0xBE0032"), "Crimson glory");
        // Replaces Aqua for the same key, and is replaced in turn by Electric cyan.
        colorNames.put(Color.decode("0x00FFFF"), "Cyan");
        colorNames.put(Color.decode("0x00B7EB"), "Cyan (process)");
        colorNames.put(Color.decode("0xFFFF31"), "Daffodil");
        colorNames.put(Color.decode("0xF0E130"), "Dandelion");
        colorNames.put(Color.decode("0x00008B"), "Dark blue");
        colorNames.put(Color.decode("0x654321"), "Dark brown");
        colorNames.put(Color.decode("0x5D3954"), "Dark byzantium");
        colorNames.put(Color.decode("0xA40000"), "Dark candy apple red");
        colorNames.put(Color.decode("0x08457E"), "Dark cerulean");
        colorNames.put(Color.decode("0x986960"), "Dark chestnut");
        colorNames.put(Color.decode("0xCD5B45"), "Dark coral");
        colorNames.put(Color.decode("0x008B8B"), "Dark cyan");
        colorNames.put(Color.decode("0x536878"), "Dark electric blue");
        colorNames.put(Color.decode("0xB8860B"), "Dark goldenrod");
        colorNames.put(Color.decode("0xA9A9A9"), "Dark gray");
        colorNames.put(Color.decode("0x013220"), "Dark green");
        colorNames.put(Color.decode("0x00416A"), "Dark imperial blue");
        colorNames.put(Color.decode("0x1A2421"), "Dark jungle green");
        colorNames.put(Color.decode("0xBDB76B"), "Dark khaki");
        colorNames.put(Color.decode("0x483C32"), "Dark lava");
        colorNames.put(Color.decode("0x734F96"), "Dark lavender");
        colorNames.put(Color.decode("0x8B008B"), "Dark magenta");
        colorNames.put(Color.decode("0x003366"), "Dark midnight blue");
        colorNames.put(Color.decode("0x556B2F"), "Dark olive green");
        colorNames.put(Color.decode("0xFF8C00"), "Dark orange");
        colorNames.put(Color.decode("0x9932CC"), "Dark orchid");
        colorNames.put(Color.decode("0x779ECB"), "Dark pastel blue");
        colorNames.put(Color.decode("0x03C03C"), "Dark pastel green");
        colorNames.put(Color.decode("0x966FD6"), "Dark pastel purple");
        colorNames.put(Color.decode("0xC23B22"), "Dark pastel red");
        colorNames.put(Color.decode("0xE75480"), "Dark pink");
        colorNames.put(Color.decode("0x003399"), "Dark powder blue");
        colorNames.put(Color.decode("0x872657"), "Dark raspberry");
        colorNames.put(Color.decode("0x8B0000"), "Dark red");
        colorNames.put(Color.decode("0xE9967A"), "Dark salmon");
        colorNames.put(Color.decode("0x560319"), "Dark scarlet");
        colorNames.put(Color.decode("0x8FBC8F"), "Dark sea green");
        colorNames.put(Color.decode("0x3C1414"), "Dark sienna");
        colorNames.put(Color.decode("0x483D8B"), "Dark slate blue");
        colorNames.put(Color.decode("0x2F4F4F"), "Dark slate gray");
        colorNames.put(Color.decode("0x177245"), "Dark spring green");
        colorNames.put(Color.decode("0x918151"), "Dark tan");
        colorNames.put(Color.decode("0xFFA812"), "Dark tangerine");
        colorNames.put(Color.decode("0x483C32"), "Dark taupe");
        colorNames.put(Color.decode("0xCC4E5C"), "Dark terra cotta");
        colorNames.put(Color.decode("0x00CED1"), "Dark turquoise");
        colorNames.put(Color.decode("0x9400D3"), "Dark violet");
        colorNames.put(Color.decode("0x9B870C"), "Dark yellow");
        colorNames.put(Color.decode("0x00703C"), "Dartmouth green");
        colorNames.put(Color.decode("0x555555"), "Davy's grey");
        colorNames.put(Color.decode("0xD70A53"), "Debian red");
        colorNames.put(Color.decode("0xA9203E"), "Deep carmine");
        colorNames.put(Color.decode("0xEF3038"), "Deep carmine pink");
        colorNames.put(Color.decode("0xE9692C"), "Deep carrot orange");
        colorNames.put(Color.decode("0xDA3287"), "Deep cerise");
        colorNames.put(Color.decode("0xFAD6A5"), "Deep champagne");
        colorNames.put(Color.decode("0xB94E48"), "Deep chestnut");
        colorNames.put(Color.decode("0x704241"), "Deep coffee");
        colorNames.put(Color.decode("0xC154C1"), "Deep fuchsia");
        colorNames.put(Color.decode("0x004B49"), "Deep jungle green");
        colorNames.put(Color.decode("0x9955BB"), "Deep lilac");
        colorNames.put(Color.decode("0xCC00CC"), "Deep magenta");
        colorNames.put(Color.decode("0xFFCBA4"), "Deep peach");
        colorNames.put(Color.decode("0xFF1493"), "Deep pink");
        colorNames.put(Color.decode("0x843F5B"), "Deep ruby");
        colorNames.put(Color.decode("0xFF9933"), "Deep saffron");
        colorNames.put(Color.decode("0x00BFFF"), "Deep sky blue");
        colorNames.put(Color.decode("0x7E5E60"), "Deep Taupe");
        colorNames.put(Color.decode("0x66424D"), "Deep Tuscan red");
        colorNames.put(Color.decode("0x1560BD"), "Denim");
        colorNames.put(Color.decode("0xC19A6B"), "Desert");
        colorNames.put(Color.decode("0xEDC9AF"), "Desert sand");
        colorNames.put(Color.decode("0x696969"), "Dim gray");
        colorNames.put(Color.decode("0x1E90FF"), "Dodger blue");
        colorNames.put(Color.decode("0xD71868"), "Dogwood rose");
        colorNames.put(Color.decode("0x85BB65"), "Dollar bill");
        colorNames.put(Color.decode("0x967117"), "Drab");
        colorNames.put(Color.decode("0x00009C"), "Duke blue");
        colorNames.put(Color.decode("0xE5CCC9"), "Dust storm");
        colorNames.put(Color.decode("0xE1A95F"), "Earth yellow");
        colorNames.put(Color.decode("0x555D50"), "Ebony");
        colorNames.put(Color.decode("0xC2B280"), "Ecru");
        colorNames.put(Color.decode("0x614051"), "Eggplant");
        colorNames.put(Color.decode("0xF0EAD6"), "Eggshell");
        colorNames.put(Color.decode("0x1034A6"), "Egyptian blue");
        colorNames.put(Color.decode("0x7DF9FF"), "Electric blue");
        colorNames.put(Color.decode("0xFF003F"), "Electric crimson");
        colorNames.put(Color.decode("0x00FFFF"), "Electric cyan");
        // This key is put twice more, as Green (color wheel) and as Lime (web), and the last of
        // these is the one kept.
        colorNames.put(Color.decode("0x00FF00"), "Electric green");
        colorNames.put(Color.decode("0x6F00FF"), "Electric indigo");
        colorNames.put(Color.decode("0xF4BBFF"), "Electric lavender");
        colorNames.put(Color.decode("0xCCFF00"), "Electric lime");
        colorNames.put(Color.decode("0xBF00FF"), "Electric purple");
        colorNames.put(Color.decode("0x3F00FF"), "Electric ultramarine");
        colorNames.put(Color.decode("0x8F00FF"), "Electric violet");
        colorNames.put(Color.decode("0xFFFF00"), "Electric yellow");
        colorNames.put(Color.decode("0x50C878"), "Emerald");
        colorNames.put(Color.decode("0xB48395"), "English lavender");
        colorNames.put(Color.decode("0x96C8A2"), "Eton blue");
        colorNames.put(Color.decode("0xC19A6B"), "Fallow");
        colorNames.put(Color.decode("0x801818"), "Falu red");
        colorNames.put(Color.decode("0xB53389"), "Fandango");
        colorNames.put(Color.decode("0xF400A1"), "Fashion fuchsia");
        colorNames.put(Color.decode("0xE5AA70"), "Fawn");
        colorNames.put(Color.decode("0x4D5D53"), "Feldgrau");
        colorNames.put(Color.decode("0x4F7942"), "Fern green");
        colorNames.put(Color.decode("0xFF2800"), "Ferrari Red");
        colorNames.put(Color.decode("0x6C541E"), "Field drab");
        colorNames.put(Color.decode("0xB22222"), "Firebrick");
        colorNames.put(Color.decode("0xCE2029"), "Fire engine red");
        colorNames.put(Color.decode("0xE25822"), "Flame");
        colorNames.put(Color.decode("0xFC8EAC"), "Flamingo pink");
        colorNames.put(Color.decode("0xF7E98E"), "Flavescent");
        colorNames.put(Color.decode("0xEEDC82"), "Flax");
        colorNames.put(Color.decode("0xFFFAF0"), "Floral white");
        colorNames.put(Color.decode("0xFFBF00"), "Fluorescent orange");
        colorNames.put(Color.decode("0xFF1493"), "Fluorescent pink");
        colorNames.put(Color.decode("0xCCFF00"), "Fluorescent yellow");
        colorNames.put(Color.decode("0xFF004F"), "Folly");
        colorNames.put(Color.decode("0x014421"), "Forest green (traditional)");
        colorNames.put(Color.decode("0x228B22"), "Forest green (web)");
        colorNames.put(Color.decode("0xA67B5B"), "French beige");
        colorNames.put(Color.decode("0x0072BB"), "French blue");
        colorNames.put(Color.decode("0x86608E"), "French lilac");
        colorNames.put(Color.decode("0xCCFF00"), "French lime");
        colorNames.put(Color.decode("0xC72C48"), "French raspberry");
        colorNames.put(Color.decode("0xF64A8A"), "French rose");
        colorNames.put(Color.decode("0xAC1E44"), "French wine");
        // Magenta later in the block uses the same key and replaces this name.
        colorNames.put(Color.decode("0xFF00FF"), "Fuchsia");
        colorNames.put(Color.decode("0xC154C1"), "Fuchsia (Crayola)");
        colorNames.put(Color.decode("0xFF77FF"), "Fuchsia pink");
        colorNames.put(Color.decode("0xC74375"), "Fuchsia rose");
        colorNames.put(Color.decode("0xE48400"), "Fulvous");
        colorNames.put(Color.decode("0xCC6666"), "Fuzzy Wuzzy");
        colorNames.put(Color.decode("0xDCDCDC"), "Gainsboro");
        colorNames.put(Color.decode("0xE49B0F"), "Gamboge");
        colorNames.put(Color.decode("0xF8F8FF"), "Ghost white");
        colorNames.put(Color.decode("0xB06500"), "Ginger");
        colorNames.put(Color.decode("0x6082B6"), "Glaucous");
        colorNames.put(Color.decode("0xE6E8FA"), "Glitter");
        colorNames.put(Color.decode("0xD4AF37"), "Gold (metallic)");
        colorNames.put(Color.decode("0xFFD700"), "Gold (web) (Golden)");
        colorNames.put(Color.decode("0x996515"), "Golden brown");
        colorNames.put(Color.decode("0xFCC200"), "Golden poppy");
        colorNames.put(Color.decode("0xFFDF00"), "Golden yellow");
        colorNames.put(Color.decode("0xDAA520"), "Goldenrod");
        colorNames.put(Color.decode("0xA8E4A0"), "Granny Smith Apple");
        // The same key follows on the next line and again as Trolley Grey near the end, so the
        // stored name for this gray is Trolley Grey.
        colorNames.put(Color.decode("0x808080"), "Gray");
        colorNames.put(Color.decode("0x808080"), "Gray (HTML/CSS gray)");
        colorNames.put(Color.decode("0xBEBEBE"), "Gray (X11 gray)");
        colorNames.put(Color.decode("0x465945"), "Gray-asparagus");
        colorNames.put(Color.decode("0x00FF00"), "Green (color wheel) (X11 green)");
        colorNames.put(Color.decode("0x1CAC78"), "Green (Crayola)");
        colorNames.put(Color.decode("0x008000"), "Green (HTML/CSS green)");
        colorNames.put(Color.decode("0x00A877"), "Green (Munsell)");
        colorNames.put(Color.decode("0x009F6B"), "Green (NCS)");
        colorNames.put(Color.decode("0x00A550"), "Green (pigment)");
        colorNames.put(Color.decode("0x66B032"), "Green (RYB)");
        colorNames.put(Color.decode("0xADFF2F"), "Green-yellow");
        colorNames.put(Color.decode("0xA99A86"), "Grullo");
        colorNames.put(Color.decode("0x00FF7F"), "Guppie green");
        colorNames.put(Color.decode("0x663854"), "Halayà úbe");
        colorNames.put(Color.decode("0x446CCF"), "Han blue");
        colorNames.put(Color.decode("0x5218FA"), "Han purple");
        colorNames.put(Color.decode("0xE9D66B"), "Hansa yellow");
        colorNames.put(Color.decode("0x3FFF00"), "Harlequin");
        colorNames.put(Color.decode("0xC90016"), "Harvard crimson");
        colorNames.put(Color.decode("0xDA9100"), "Harvest Gold");
        colorNames.put(Color.decode("0x808000"), "Heart Gold");
        colorNames.put(Color.decode("0xDF73FF"), "Heliotrope");
        colorNames.put(Color.decode("0xF400A1"), "Hollywood cerise");
        colorNames.put(Color.decode("0xF0FFF0"), "Honeydew");
        colorNames.put(Color.decode("0x007FBF"), "Honolulu Blue");
        colorNames.put(Color.decode("0x49796B"), "Hooker's green");
        colorNames.put(Color.decode("0xFF1DCE"), "Hot magenta");
        colorNames.put(Color.decode("0xFF69B4"), "Hot pink");
        colorNames.put(Color.decode("0x355E3B"), "Hunter green");
        colorNames.put(Color.decode("0x71A6D2"), "Iceberg");
        colorNames.put(Color.decode("0xFCF75E"), "Icterine");
        colorNames.put(Color.decode("0x602F6B"), "Imperial");
        colorNames.put(Color.decode("0x002395"), "Imperial blue");
        colorNames.put(Color.decode("0xB2EC5D"), "Inchworm");
        colorNames.put(Color.decode("0x138808"), "India green");
        colorNames.put(Color.decode("0xCD5C5C"), "Indian red");
        colorNames.put(Color.decode("0xE3A857"), "Indian yellow");
        colorNames.put(Color.decode("0x6F00FF"), "Indigo");
        colorNames.put(Color.decode("0x00416A"), "Indigo (dye)");
        colorNames.put(Color.decode("0x4B0082"), "Indigo (web)");
        colorNames.put(Color.decode("0x002FA7"), "International Klein Blue");
        colorNames.put(Color.decode("0xFF4F00"), "International orange (aerospace)");
        colorNames.put(Color.decode("0xBA160C"), "International orange (engineering)");
        colorNames.put(Color.decode("0xC0362C"), "International orange (Golden Gate Bridge)");
        colorNames.put(Color.decode("0x5A4FCF"), "Iris");
        colorNames.put(Color.decode("0xF4F0EC"), "Isabelline");
        colorNames.put(Color.decode("0x009000"), "Islamic green");
        colorNames.put(Color.decode("0xFFFFF0"), "Ivory");
        colorNames.put(Color.decode("0x00A86B"), "Jade");
        colorNames.put(Color.decode("0xF8DE7E"), "Jasmine");
        colorNames.put(Color.decode("0xD73B3E"), "Jasper");
        colorNames.put(Color.decode("0xA50B5E"), "Jazzberry jam");
        colorNames.put(Color.decode("0x343434"), "Jet");
        colorNames.put(Color.decode("0xFADA5E"), "Jonquil");
        colorNames.put(Color.decode("0xBDDA57"), "June bud");
        colorNames.put(Color.decode("0x29AB87"), "Jungle green");
        colorNames.put(Color.decode("0x4CBB17"), "Kelly green");
        colorNames.put(Color.decode("0x7C1C05"), "Kenyan copper");
        colorNames.put(Color.decode("0xC3B091"), "Khaki (HTML/CSS) (Khaki)");
        colorNames.put(Color.decode("0xF0E68C"), "Khaki (X11) (Light khaki)");
        colorNames.put(Color.decode("0xE79FC4"), "Kobi");
        colorNames.put(Color.decode("0xE8000D"), "KU Crimson");
        colorNames.put(Color.decode("0x087830"), "La Salle Green");
        colorNames.put(Color.decode("0xD6CADD"), "Languid lavender");
        colorNames.put(Color.decode("0x26619C"), "Lapis lazuli");
        colorNames.put(Color.decode("0xFEFE22"), "Laser Lemon");
        colorNames.put(Color.decode("0xA9BA9D"), "Laurel green");
        colorNames.put(Color.decode("0xCF1020"), "Lava");
        colorNames.put(Color.decode("0xB57EDC"), "Lavender (floral)");
        colorNames.put(Color.decode("0xE6E6FA"), "Lavender (web)");
        colorNames.put(Color.decode("0xCCCCFF"), "Lavender blue");
        colorNames.put(Color.decode("0xFFF0F5"), "Lavender blush");
        colorNames.put(Color.decode("0xC4C3D0"), "Lavender gray");
        colorNames.put(Color.decode("0x9457EB"), "Lavender indigo");
        colorNames.put(Color.decode("0xEE82EE"), "Lavender magenta");
        colorNames.put(Color.decode("0xE6E6FA"), "Lavender mist");
        colorNames.put(Color.decode("0xFBAED2"), "Lavender pink");
        colorNames.put(Color.decode("0x967BB6"), "Lavender purple");
        colorNames.put(Color.decode("0xFBA0E3"), "Lavender rose");
        colorNames.put(Color.decode("0x7CFC00"), "Lawn green");
        colorNames.put(Color.decode("0xFFF700"), "Lemon");
        colorNames.put(Color.decode("0xFFFACD"), "Lemon chiffon");
        colorNames.put(Color.decode("0xE3FF00"), "Lemon lime");
        colorNames.put(Color.decode("0x1A1110"), "Licorice");
        colorNames.put(Color.decode("0xFDD5B1"), "Light apricot");
        colorNames.put(Color.decode("0xADD8E6"), "Light blue");
        colorNames.put(Color.decode("0xB5651D"), "Light brown");
        colorNames.put(Color.decode("0xE66771"), "Light carmine pink");
        colorNames.put(Color.decode("0xF08080"), "Light coral");
        colorNames.put(Color.decode("0x93CCEA"), "Light cornflower blue");
        colorNames.put(Color.decode("0xF56991"), "Light crimson");
        colorNames.put(Color.decode("0xE0FFFF"), "Light cyan");
        colorNames.put(Color.decode("0xF984EF"), "Light fuchsia pink");
        colorNames.put(Color.decode("0xFAFAD2"), "Light goldenrod yellow");
        colorNames.put(Color.decode("0xD3D3D3"), "Light gray");
        colorNames.put(Color.decode("0x90EE90"), "Light green");
        colorNames.put(Color.decode("0xF0E68C"), "Light khaki");
        colorNames.put(Color.decode("0xB19CD9"), "Light pastel purple");
        colorNames.put(Color.decode("0xFFB6C1"), "Light pink");
        colorNames.put(Color.decode("0xE97451"), "Light red ochre");
        colorNames.put(Color.decode("0xFFA07A"), "Light salmon");
        colorNames.put(Color.decode("0xFF9999"), "Light salmon pink");
        colorNames.put(Color.decode("0x20B2AA"), "Light sea green");
        colorNames.put(Color.decode("0x87CEFA"), "Light sky blue");
        colorNames.put(Color.decode("0x778899"), "Light slate gray");
        colorNames.put(Color.decode("0xB38B6D"), "Light taupe");
        colorNames.put(Color.decode("0xE68FAC"), "Light Thulian pink");
        colorNames.put(Color.decode("0xFFFFE0"), "Light yellow");
        colorNames.put(Color.decode("0xC8A2C8"), "Lilac");
        colorNames.put(Color.decode("0xBFFF00"), "Lime (color wheel)");
        // As the last put for this key, this name wins over Electric green and Green (color wheel)
        // above.
        colorNames.put(Color.decode("0x00FF00"), "Lime (web) (X11 green)");
        colorNames.put(Color.decode("0x32CD32"), "Lime green");
        colorNames.put(Color.decode("0x9DC209"), "Limerick");
        colorNames.put(Color.decode("0x195905"), "Lincoln green");
        colorNames.put(Color.decode("0xFAF0E6"), "Linen");
        colorNames.put(Color.decode("0xC19A6B"), "Lion");
        colorNames.put(Color.decode("0x6CA0DC"), "Little boy blue");
        colorNames.put(Color.decode("0x534B4F"), "Liver");
        colorNames.put(Color.decode("0xE62020"), "Lust");
        colorNames.put(Color.decode("0xFF00FF"), "Magenta");
        colorNames.put(Color.decode("0xCA1F7B"), "Magenta (dye)");
        colorNames.put(Color.decode("0xFF0090"), "Magenta (process)");
        colorNames.put(Color.decode("0xAAF0D1"), "Magic mint");
        colorNames.put(Color.decode("0xF8F4FF"), "Magnolia");
        colorNames.put(Color.decode("0xC04000"), "Mahogany");
        colorNames.put(Color.decode("0xFBEC5D"), "Maize");
        colorNames.put(Color.decode("0x6050DC"), "Majorelle Blue");
        colorNames.put(Color.decode("0x0BDA51"), "Malachite");
        colorNames.put(Color.decode("0x979AAA"), "Manatee");
        colorNames.put(Color.decode("0xFF8243"), "Mango Tango");
        colorNames.put(Color.decode("0x74C365"), "Mantis");
        colorNames.put(Color.decode("0x880085"), "Mardi Gras");
        colorNames.put(Color.decode("0xC32148"), "Maroon (Crayola)");
        colorNames.put(Color.decode("0x800000"), "Maroon (HTML/CSS)");
        colorNames.put(Color.decode("0xB03060"), "Maroon (X11)");
        colorNames.put(Color.decode("0xE0B0FF"), "Mauve");
        colorNames.put(Color.decode("0x915F6D"), "Mauve taupe");
        colorNames.put(Color.decode("0xEF98AA"), "Mauvelous");
        colorNames.put(Color.decode("0x73C2FB"), "Maya blue");
        colorNames.put(Color.decode("0xE5B73B"), "Meat brown");
        colorNames.put(Color.decode("0x66DDAA"), "Medium aquamarine");
        colorNames.put(Color.decode("0x0000CD"), "Medium blue");
        colorNames.put(Color.decode("0xE2062C"), "Medium candy apple red");
        colorNames.put(Color.decode("0xAF4035"), "Medium carmine");
        colorNames.put(Color.decode("0xF3E5AB"), "Medium champagne");
        colorNames.put(Color.decode("0x035096"), "Medium electric blue");
        colorNames.put(Color.decode("0x1C352D"), "Medium jungle green");
        colorNames.put(Color.decode("0xDDA0DD"), "Medium lavender magenta");
        colorNames.put(Color.decode("0xBA55D3"), "Medium orchid");
        colorNames.put(Color.decode("0x0067A5"), "Medium Persian blue");
        colorNames.put(Color.decode("0x9370DB"), "Medium purple");
        colorNames.put(Color.decode("0xBB3385"), "Medium red-violet");
        colorNames.put(Color.decode("0xAA4069"), "Medium ruby");
        colorNames.put(Color.decode("0x3CB371"), "Medium sea green");
        colorNames.put(Color.decode("0x7B68EE"), "Medium slate blue");
        colorNames.put(Color.decode("0xC9DC87"), "Medium spring bud");
        colorNames.put(Color.decode("0x00FA9A"), "Medium spring green");
        colorNames.put(Color.decode("0x674C47"), "Medium taupe");
        colorNames.put(Color.decode("0x48D1CC"), "Medium turquoise");
        colorNames.put(Color.decode("0x79443B"), "Medium Tuscan red");
        colorNames.put(Color.decode("0xD9603B"), "Medium vermilion");
        colorNames.put(Color.decode("0xC71585"), "Medium violet-red");
        colorNames.put(Color.decode("0xF8B878"), "Mellow apricot");
        colorNames.put(Color.decode("0xF8DE7E"), "Mellow yellow");
        colorNames.put(Color.decode("0xFDBCB4"), "Melon");
        colorNames.put(Color.decode("0x191970"), "Midnight blue");
        colorNames.put(Color.decode("0x004953"), "Midnight green (eagle green)");
        colorNames.put(Color.decode("0xE3F988"), "Midori");
        colorNames.put(Color.decode("0xFFC40C"), "Mikado yellow");
        colorNames.put(Color.decode("0x3EB489"), "Mint");
        colorNames.put(Color.decode("0xF5FFFA"), "Mint cream");
        colorNames.put(Color.decode("0x98FF98"), "Mint green");
        colorNames.put(Color.decode("0xFFE4E1"), "Misty rose");
        colorNames.put(Color.decode("0xFAEBD7"), "Moccasin");
        colorNames.put(Color.decode("0x967117"), "Mode beige");
        colorNames.put(Color.decode("0x73A9C2"), "Moonstone blue");
        colorNames.put(Color.decode("0xAE0C00"), "Mordant red 19");
        colorNames.put(Color.decode("0xADDFAD"), "Moss green");
        colorNames.put(Color.decode("0x30BA8F"), "Mountain Meadow");
        colorNames.put(Color.decode("0x997A8D"), "Mountbatten pink");
        colorNames.put(Color.decode("0xC54B8C"), "Mulberry");
        colorNames.put(Color.decode("0xFFDB58"), "Mustard");
        colorNames.put(Color.decode("0x21421E"), "Myrtle");
        colorNames.put(Color.decode("0x18453B"), "MSU Green");
        colorNames.put(Color.decode("0xF6ADC6"), "Nadeshiko pink");
        colorNames.put(Color.decode("0x2A8000"), "Napier green");
        colorNames.put(Color.decode("0xFADA5E"), "Naples yellow");
        colorNames.put(Color.decode("0xFFDEAD"), "Navajo white");
        colorNames.put(Color.decode("0x000080"), "Navy blue");
        colorNames.put(Color.decode("0xFFA343"), "Neon Carrot");
        colorNames.put(Color.decode("0xFE4164"), "Neon fuchsia");
        colorNames.put(Color.decode("0x39FF14"), "Neon green");
        colorNames.put(Color.decode("0xD7837F"), "New York pink");
        colorNames.put(Color.decode("0xA4DDED"), "Non-photo blue");
        colorNames.put(Color.decode("0x059033"), "North Texas Green");
        colorNames.put(Color.decode("0xE9FFDB"), "Nyanza");
        colorNames.put(Color.decode("0x0077BE"), "Ocean Boat Blue");
        colorNames.put(Color.decode("0xCC7722"), "Ochre");
        colorNames.put(Color.decode("0x008000"), "Office green");
        colorNames.put(Color.decode("0x43302E"), "Old burgundy");
        colorNames.put(Color.decode("0xCFB53B"), "Old gold");
        colorNames.put(Color.decode("0xFDF5E6"), "Old lace");
        colorNames.put(Color.decode("0x796878"), "Old lavender");
        colorNames.put(Color.decode("0x673147"), "Old mauve");
        colorNames.put(Color.decode("0xC08081"), "Old rose");
        colorNames.put(Color.decode("0x808000"), "Olive");
        colorNames.put(Color.decode("0x6B8E23"), "Olive Drab #3");
        colorNames.put(Color.decode("0x3C341F"), "Olive Drab #7");
        colorNames.put(Color.decode("0x9AB973"), "Olivine");
        colorNames.put(Color.decode("0x353839"), "Onyx");
        colorNames.put(Color.decode("0xB784A7"), "Opera mauve");
        colorNames.put(Color.decode("0xFF7F00"), "Orange (color wheel)");
        colorNames.put(Color.decode("0xFB9902"), "Orange (RYB)");
        colorNames.put(Color.decode("0xFFA500"), "Orange (web color)");
        colorNames.put(Color.decode("0xFF9F00"), "Orange peel");
        colorNames.put(Color.decode("0xFF4500"), "Orange-red");
        colorNames.put(Color.decode("0xDA70D6"), "Orchid");
        colorNames.put(Color.decode("0x654321"), "Otter brown");
        colorNames.put(Color.decode("0x414A4C"), "Outer Space");
        colorNames.put(Color.decode("0xFF6E4A"), "Outrageous Orange");
        colorNames.put(Color.decode("0x002147"), "Oxford Blue");
        colorNames.put(Color.decode("0x990000"), "OU Crimson Red");
        colorNames.put(Color.decode("0x006600"), "Pakistan green");
        colorNames.put(Color.decode("0x273BE2"), "Palatinate blue");
        colorNames.put(Color.decode("0x682860"), "Palatinate purple");
        colorNames.put(Color.decode("0xBCD4E6"), "Pale aqua");
        colorNames.put(Color.decode("0xAFEEEE"), "Pale blue");
        colorNames.put(Color.decode("0x987654"), "Pale brown");
        colorNames.put(Color.decode("0xAF4035"), "Pale carmine");
        colorNames.put(Color.decode("0x9BC4E2"), "Pale cerulean");
        colorNames.put(Color.decode("0xDDADAF"), "Pale chestnut");
        colorNames.put(Color.decode("0xDA8A67"), "Pale copper");
        colorNames.put(Color.decode("0xABCDEF"), "Pale cornflower blue");
        colorNames.put(Color.decode("0xE6BE8A"), "Pale gold");
        colorNames.put(Color.decode("0xEEE8AA"), "Pale goldenrod");
        colorNames.put(Color.decode("0x98FB98"), "Pale green");
        colorNames.put(Color.decode("0xDCD0FF"), "Pale lavender");
        colorNames.put(Color.decode("0xF984E5"), "Pale magenta");
        colorNames.put(Color.decode("0xFADADD"), "Pale pink");
        colorNames.put(Color.decode("0xDDA0DD"), "Pale plum");
        colorNames.put(Color.decode("0xDB7093"), "Pale red-violet");
        colorNames.put(Color.decode("0x96DED1"), "Pale robin egg blue");
        colorNames.put(Color.decode("0xC9C0BB"), "Pale silver");
        colorNames.put(Color.decode("0xECEBBD"), "Pale spring bud");
        colorNames.put(Color.decode("0xBC987E"), "Pale taupe");
        colorNames.put(Color.decode("0xDB7093"), "Pale violet-red");
        colorNames.put(Color.decode("0x78184A"), "Pansy purple");
        colorNames.put(Color.decode("0xFFEFD5"), "Papaya whip");
        colorNames.put(Color.decode("0x50C878"), "Paris Green");
        colorNames.put(Color.decode("0xAEC6CF"), "Pastel blue");
        colorNames.put(Color.decode("0x836953"), "Pastel brown");
        colorNames.put(Color.decode("0xCFCFC4"), "Pastel gray");
        colorNames.put(Color.decode("0x77DD77"), "Pastel green");
        colorNames.put(Color.decode("0xF49AC2"), "Pastel magenta");
        colorNames.put(Color.decode("0xFFB347"), "Pastel orange");
        colorNames.put(Color.decode("0xDEA5A4"), "Pastel pink");
        colorNames.put(Color.decode("0xB39EB5"), "Pastel purple");
        colorNames.put(Color.decode("0xFF6961"), "Pastel red");
        colorNames.put(Color.decode("0xCB99C9"), "Pastel violet");
        colorNames.put(Color.decode("0xFDFD96"), "Pastel yellow");
        colorNames.put(Color.decode("0x800080"), "Patriarch");
        colorNames.put(Color.decode("0x536878"), "Payne's grey");
        colorNames.put(Color.decode("0xFFE5B4"), "Peach");
        colorNames.put(Color.decode("0xFFCBA4"), "Peach (Crayola)");
        colorNames.put(Color.decode("0xFFCC99"), "Peach-orange");
        colorNames.put(Color.decode("0xFFDAB9"), "Peach puff");
        colorNames.put(Color.decode("0xFADFAD"), "Peach-yellow");
        colorNames.put(Color.decode("0xD1E231"), "Pear");
        colorNames.put(Color.decode("0xEAE0C8"), "Pearl");
        colorNames.put(Color.decode("0x88D8C0"), "Pearl Aqua");
        colorNames.put(Color.decode("0xB768A2"), "Pearly purple");
        colorNames.put(Color.decode("0xE6E200"), "Peridot");
        colorNames.put(Color.decode("0xCCCCFF"), "Periwinkle");
        colorNames.put(Color.decode("0x1C39BB"), "Persian blue");
        colorNames.put(Color.decode("0x00A693"), "Persian green");
        colorNames.put(Color.decode("0x32127A"), "Persian indigo");
        colorNames.put(Color.decode("0xD99058"), "Persian orange");
        colorNames.put(Color.decode("0xF77FBE"), "Persian pink");
        colorNames.put(Color.decode("0x701C1C"), "Persian plum");
        colorNames.put(Color.decode("0xCC3333"), "Persian red");
        colorNames.put(Color.decode("0xFE28A2"), "Persian rose");
        colorNames.put(Color.decode("0xEC5800"), "Persimmon");
        colorNames.put(Color.decode("0xCD853F"), "Peru");
        colorNames.put(Color.decode("0xDF00FF"), "Phlox");
        colorNames.put(Color.decode("0x000F89"), "Phthalo blue");
        colorNames.put(Color.decode("0x123524"), "Phthalo green");
        colorNames.put(Color.decode("0xFDDDE6"), "Piggy pink");
        colorNames.put(Color.decode("0x01796F"), "Pine green");
        colorNames.put(Color.decode("0xFFC0CB"), "Pink");
        colorNames.put(Color.decode("0xFFDDF4"), "Pink lace");
        colorNames.put(Color.decode("0xFF9966"), "Pink-orange");
        colorNames.put(Color.decode("0xE7ACCF"), "Pink pearl");
        colorNames.put(Color.decode("0xF78FA7"), "Pink Sherbet");
        colorNames.put(Color.decode("0x93C572"), "Pistachio");
        colorNames.put(Color.decode("0xE5E4E2"), "Platinum");
        colorNames.put(Color.decode("0x8E4585"), "Plum (traditional)");
        colorNames.put(Color.decode("0xDDA0DD"), "Plum (web)");
        colorNames.put(Color.decode("0xFF5A36"), "Portland Orange");
        colorNames.put(Color.decode("0xB0E0E6"), "Powder blue (web)");
        colorNames.put(Color.decode("0xFF8F00"), "Princeton orange");
        colorNames.put(Color.decode("0x701C1C"), "Prune");
        colorNames.put(Color.decode("0x003153"), "Prussian blue");
        colorNames.put(Color.decode("0xDF00FF"), "Psychedelic purple");
        colorNames.put(Color.decode("0xCC8899"), "Puce");
        colorNames.put(Color.decode("0xFF7518"), "Pumpkin");
        colorNames.put(Color.decode("0x800080"), "Purple (HTML/CSS)");
        colorNames.put(Color.decode("0x9F00C5"), "Purple (Munsell)");
        colorNames.put(Color.decode("0xA020F0"), "Purple (X11)");
        colorNames.put(Color.decode("0x69359C"), "Purple Heart");
        colorNames.put(Color.decode("0x9678B6"), "Purple mountain majesty");
        colorNames.put(Color.decode("0xFE4EDA"), "Purple pizzazz");
        colorNames.put(Color.decode("0x50404D"), "Purple taupe");
        colorNames.put(Color.decode("0x51484F"), "Quartz");
        colorNames.put(Color.decode("0x436B95"), "Queen blue");
        colorNames.put(Color.decode("0xE8CC07"), "Queen pink");
        // Shares its key with the very first entry of the block and replaces that name, because it
        // comes later.
        colorNames.put(Color.decode("0x5D8AA8"), "Rackley");
        colorNames.put(Color.decode("0xFF355E"), "Radical Red");
        colorNames.put(Color.decode("0xFBAB60"), "Rajah");
        colorNames.put(Color.decode("0xE30B5D"), "Raspberry");
        colorNames.put(Color.decode("0x915F6D"), "Raspberry glace");
        colorNames.put(Color.decode("0xE25098"), "Raspberry pink");
        colorNames.put(Color.decode("0xB3446C"), "Raspberry rose");
        colorNames.put(Color.decode("0x826644"), "Raw umber");
        colorNames.put(Color.decode("0xFF33CC"), "Razzle dazzle rose");
        colorNames.put(Color.decode("0xE3256B"), "Razzmatazz");
        // Only one put uses this key, so opaque pure red is described by this name. describePaint
        // with new Color(255, 0, 0) returns "Red (255, 0, 0)".
        colorNames.put(Color.decode("0xFF0000"), "Red");
        colorNames.put(Color.decode("0xF2003C"), "Red (Munsell)");
        colorNames.put(Color.decode("0xC40233"), "Red (NCS)");
        colorNames.put(Color.decode("0xED1C24"), "Red (pigment)");
        colorNames.put(Color.decode("0xFE2712"), "Red (RYB)");
        // The third and last put for this key, so describePaint reports this name for that value.
        colorNames.put(Color.decode("0xA52A2A"), "Red-brown");
        colorNames.put(Color.decode("0x860111"), "Red devil");
        colorNames.put(Color.decode("0xFF5349"), "Red-orange");
        colorNames.put(Color.decode("0xC71585"), "Red-violet");
        colorNames.put(Color.decode("0xAB4E52"), "Redwood");
        colorNames.put(Color.decode("0x522D80"), "Regalia");
        colorNames.put(Color.decode("0x002387"), "Resolution blue");
        colorNames.put(Color.decode("0x004040"), "Rich black");
        colorNames.put(Color.decode("0xF1A7FE"), "Rich brilliant lavender");
        colorNames.put(Color.decode("0xD70040"), "Rich carmine");
        colorNames.put(Color.decode("0x0892D0"), "Rich electric blue");
        colorNames.put(Color.decode("0xA76BCF"), "Rich lavender");
        colorNames.put(Color.decode("0xB666D2"), "Rich lilac");
        colorNames.put(Color.decode("0xB03060"), "Rich maroon");
        colorNames.put(Color.decode("0x414833"), "Rifle green");
        colorNames.put(Color.decode("0x00CCCC"), "Robin egg blue");
        colorNames.put(Color.decode("0xFF007F"), "Rose");
        colorNames.put(Color.decode("0xF9429E"), "Rose bonbon");
        colorNames.put(Color.decode("0x674846"), "Rose ebony");
        colorNames.put(Color.decode("0xB76E79"), "Rose gold");
        colorNames.put(Color.decode("0xE32636"), "Rose madder");
        colorNames.put(Color.decode("0xFF66CC"), "Rose pink");
        colorNames.put(Color.decode("0xAA98A9"), "Rose quartz");
        colorNames.put(Color.decode("0x905D5D"), "Rose taupe");
        colorNames.put(Color.decode("0xAB4E52"), "Rose vale");
        colorNames.put(Color.decode("0x65000B"), "Rosewood");
        colorNames.put(Color.decode("0xD40000"), "Rosso corsa");
        colorNames.put(Color.decode("0xBC8F8F"), "Rosy brown");
        colorNames.put(Color.decode("0x0038A8"), "Royal azure");
        colorNames.put(Color.decode("0x002366"), "Royal blue (traditional)");
        colorNames.put(Color.decode("0x4169E1"), "Royal blue (web)");
        colorNames.put(Color.decode("0xCA2C92"), "Royal fuchsia");
        colorNames.put(Color.decode("0x7851A9"), "Royal purple");
        colorNames.put(Color.decode("0xFADA5E"), "Royal yellow");
        colorNames.put(Color.decode("0xD10056"), "Rubine red");
        colorNames.put(Color.decode("0xE0115F"), "Ruby");
        colorNames.put(Color.decode("0x9B111E"), "Ruby red");
        colorNames.put(Color.decode("0xFF0028"), "Ruddy");
        colorNames.put(Color.decode("0xBB6528"), "Ruddy brown");
        colorNames.put(Color.decode("0xE18E96"), "Ruddy pink");
        colorNames.put(Color.decode("0xA81C07"), "Rufous");
        colorNames.put(Color.decode("0x80461B"), "Russet");
        colorNames.put(Color.decode("0xB7410E"), "Rust");
        colorNames.put(Color.decode("0xDA2C43"), "Rusty red");
        colorNames.put(Color.decode("0x00563F"), "Sacramento State green");
        colorNames.put(Color.decode("0x8B4513"), "Saddle brown");
        colorNames.put(Color.decode("0xFF6700"), "Safety orange (blaze orange)");
        colorNames.put(Color.decode("0xF4C430"), "Saffron");
        colorNames.put(Color.decode("0x23297A"), "St. Patrick's blue");
        colorNames.put(Color.decode("0xFF8C69"), "Salmon");
        colorNames.put(Color.decode("0xFF91A4"), "Salmon pink");
        colorNames.put(Color.decode("0xC2B280"), "Sand");
        colorNames.put(Color.decode("0x967117"), "Sand dune");
        colorNames.put(Color.decode("0xECD540"), "Sandstorm");
        colorNames.put(Color.decode("0xF4A460"), "Sandy brown");
        colorNames.put(Color.decode("0x967117"), "Sandy taupe");
        colorNames.put(Color.decode("0x92000A"), "Sangria");
        colorNames.put(Color.decode("0x507D2A"), "Sap green");
        colorNames.put(Color.decode("0x0F52BA"), "Sapphire");
        colorNames.put(Color.decode("0x0067A5"), "Sapphire blue");
        colorNames.put(Color.decode("0xCBA135"), "Satin sheen gold");
        colorNames.put(Color.decode("0xFF2400"), "Scarlet");
        colorNames.put(Color.decode("0xFD0E35"), "Scarlet (Crayola)");
        colorNames.put(Color.decode("0xFFD800"), "School bus yellow");
        colorNames.put(Color.decode("0x76FF7A"), "Screamin' Green");
        colorNames.put(Color.decode("0x006994"), "Sea blue");
        colorNames.put(Color.decode("0x2E8B57"), "Sea green");
        colorNames.put(Color.decode("0x321414"), "Seal brown");
        colorNames.put(Color.decode("0xFFF5EE"), "Seashell");
        colorNames.put(Color.decode("0xFFBA00"), "Selective yellow");
        colorNames.put(Color.decode("0x704214"), "Sepia");
        colorNames.put(Color.decode("0x8A795D"), "Shadow");
        colorNames.put(Color.decode("0x009E60"), "Shamrock green");
        colorNames.put(Color.decode("0xFC0FC0"), "Shocking pink");
        colorNames.put(Color.decode("0xFF6FFF"), "Shocking pink (Crayola)");
        colorNames.put(Color.decode("0x882D17"), "Sienna");
        colorNames.put(Color.decode("0xC0C0C0"), "Silver");
        colorNames.put(Color.decode("0xCB410B"), "Sinopia");
        colorNames.put(Color.decode("0x007474"), "Skobeloff");
        colorNames.put(Color.decode("0x87CEEB"), "Sky blue");
        colorNames.put(Color.decode("0xCF71AF"), "Sky magenta");
        colorNames.put(Color.decode("0x6A5ACD"), "Slate blue");
        colorNames.put(Color.decode("0x708090"), "Slate gray");
        colorNames.put(Color.decode("0x003399"), "Smalt (Dark powder blue)");
        colorNames.put(Color.decode("0xC84186"), "Smitten");
        colorNames.put(Color.decode("0x933D41"), "Smokey topaz");
        colorNames.put(Color.decode("0x100C08"), "Smoky black");
        colorNames.put(Color.decode("0xFFFAFA"), "Snow");
        colorNames.put(Color.decode("0x1D2951"), "Space cadet");
        colorNames.put(Color.decode("0x0FC0FC"), "Spiro Disco Ball");
        colorNames.put(Color.decode("0xA7FC00"), "Spring bud");
        colorNames.put(Color.decode("0x00FF7F"), "Spring green");
        colorNames.put(Color.decode("0x007BBB"), "Star command blue");
        colorNames.put(Color.decode("0x4682B4"), "Steel blue");
        colorNames.put(Color.decode("0xFADA5E"), "Stil de grain yellow");
        colorNames.put(Color.decode("0x990000"), "Stizza");
        colorNames.put(Color.decode("0x4F666A"), "Stormcloud");
        colorNames.put(Color.decode("0xE4D96F"), "Straw");
        colorNames.put(Color.decode("0xFFCC33"), "Sunglow");
        colorNames.put(Color.decode("0xFAD6A5"), "Sunset");
        colorNames.put(Color.decode("0xD2B48C"), "Tan");
        colorNames.put(Color.decode("0xF94D00"), "Tangelo");
        colorNames.put(Color.decode("0xF28500"), "Tangerine");
        colorNames.put(Color.decode("0xFFCC00"), "Tangerine yellow");
        colorNames.put(Color.decode("0xE4717A"), "Tango pink");
        colorNames.put(Color.decode("0x483C32"), "Taupe");
        colorNames.put(Color.decode("0x8B8589"), "Taupe gray");
        colorNames.put(Color.decode("0xD0F0C0"), "Tea green");
        colorNames.put(Color.decode("0xF88379"), "Tea rose (orange)");
        colorNames.put(Color.decode("0xF4C2C2"), "Tea rose (rose)");
        colorNames.put(Color.decode("0x008080"), "Teal");
        colorNames.put(Color.decode("0x367588"), "Teal blue");
        colorNames.put(Color.decode("0x00827F"), "Teal green");
        colorNames.put(Color.decode("0xCF3476"), "Telemagenta");
        colorNames.put(Color.decode("0xCD5700"), "Tenné (Tawny)");
        colorNames.put(Color.decode("0xE2725B"), "Terra cotta");
        colorNames.put(Color.decode("0xD8BFD8"), "Thistle");
        colorNames.put(Color.decode("0xDE6FA1"), "Thulian pink");
        colorNames.put(Color.decode("0xFC89AC"), "Tickle Me Pink");
        colorNames.put(Color.decode("0x0ABAB5"), "Tiffany Blue");
        colorNames.put(Color.decode("0xE08D3C"), "Tiger's eye");
        colorNames.put(Color.decode("0xDBD7D2"), "Timberwolf");
        colorNames.put(Color.decode("0xEEE600"), "Titanium yellow");
        colorNames.put(Color.decode("0xFF6347"), "Tomato");
        colorNames.put(Color.decode("0x746CC0"), "Toolbox");
        colorNames.put(Color.decode("0xFFC87C"), "Topaz");
        colorNames.put(Color.decode("0xFD0E35"), "Tractor red");
        // The last of three puts for this gray value, so its name is the one kept in the map.
        colorNames.put(Color.decode("0x808080"), "Trolley Grey");
        colorNames.put(Color.decode("0x00755E"), "Tropical rain forest");
        colorNames.put(Color.decode("0x0073CF"), "True Blue");
        colorNames.put(Color.decode("0x417DC1"), "Tufts Blue");
        colorNames.put(Color.decode("0xDEAA88"), "Tumbleweed");
        colorNames.put(Color.decode("0xB57281"), "Turkish rose");
        colorNames.put(Color.decode("0x30D5C8"), "Turquoise");
        colorNames.put(Color.decode("0x00FFEF"), "Turquoise blue");
        colorNames.put(Color.decode("0xA0D6B4"), "Turquoise green");
        colorNames.put(Color.decode("0xFAD6A5"), "Tuscan");
        colorNames.put(Color.decode("0x6F4E37"), "Tuscan brown");
        colorNames.put(Color.decode("0x7C4848"), "Tuscan red");
        colorNames.put(Color.decode("0xA67B5B"), "Tuscan tan");
        colorNames.put(Color.decode("0xC09999"), "Tuscany");
        colorNames.put(Color.decode("0x8A496B"), "Twilight lavender");
        colorNames.put(Color.decode("0x66023C"), "Tyrian purple");
        colorNames.put(Color.decode("0x0033AA"), "UA blue");
        colorNames.put(Color.decode("0xD9004C"), "UA red");
        colorNames.put(Color.decode("0x8878C3"), "Ube");
        colorNames.put(Color.decode("0x536895"), "UCLA Blue");
        colorNames.put(Color.decode("0xFFB300"), "UCLA Gold");
        colorNames.put(Color.decode("0x3CD070"), "UFO Green");
        colorNames.put(Color.decode("0x120A8F"), "Ultramarine");
        colorNames.put(Color.decode("0x4166F5"), "Ultramarine blue");
        colorNames.put(Color.decode("0xFF6FFF"), "Ultra pink");
        colorNames.put(Color.decode("0x635147"), "Umber");
        colorNames.put(Color.decode("0xFFDDCA"), "Unbleached silk");
        colorNames.put(Color.decode("0x5B92E5"), "United Nations blue");
        colorNames.put(Color.decode("0xB78727"), "University of California Gold");
        colorNames.put(Color.decode("0xFFFF66"), "Unmellow Yellow");
        colorNames.put(Color.decode("0x014421"), "UP Forest green");
        colorNames.put(Color.decode("0x7B1113"), "UP Maroon");
        colorNames.put(Color.decode("0xAE2029"), "Upsdell red");
        colorNames.put(Color.decode("0xE1AD21"), "Urobilin");
        colorNames.put(Color.decode("0x004F98"), "USAFA blue");
        colorNames.put(Color.decode("0x990000"), "USC Cardinal");
        colorNames.put(Color.decode("0xFFCC00"), "USC Gold");
        colorNames.put(Color.decode("0xD3003F"), "Utah Crimson");
        colorNames.put(Color.decode("0xF3E5AB"), "Vanilla");
        colorNames.put(Color.decode("0xC5B358"), "Vegas gold");
        colorNames.put(Color.decode("0xC80815"), "Venetian red");
        colorNames.put(Color.decode("0x43B3AE"), "Verdigris");
        colorNames.put(Color.decode("0xE34234"), "Vermilion (cinnabar)");
        colorNames.put(Color.decode("0xD9603B"), "Vermilion (Plochere)");
        colorNames.put(Color.decode("0xA020F0"), "Veronica");
        colorNames.put(Color.decode("0x8F00FF"), "Violet");
        colorNames.put(Color.decode("0x7F00FF"), "Violet (color wheel)");
        colorNames.put(Color.decode("0x8601AF"), "Violet (RYB)");
        colorNames.put(Color.decode("0xEE82EE"), "Violet (web)");
        colorNames.put(Color.decode("0x324AB2"), "Violet-blue");
        colorNames.put(Color.decode("0xF75394"), "Violet-red");
        colorNames.put(Color.decode("0x40826D"), "Viridian");
        colorNames.put(Color.decode("0x922724"), "Vivid auburn");
        colorNames.put(Color.decode("0x9F1D35"), "Vivid burgundy");
        colorNames.put(Color.decode("0xDA1D81"), "Vivid cerise");
        colorNames.put(Color.decode("0xFFA089"), "Vivid tangerine");
        colorNames.put(Color.decode("0x9F00FF"), "Vivid violet");
        colorNames.put(Color.decode("0x004242"), "Warm black");
        colorNames.put(Color.decode("0xA4F4F9"), "Waterspout");
        colorNames.put(Color.decode("0x645452"), "Wenge");
        colorNames.put(Color.decode("0xF5DEB3"), "Wheat");
        colorNames.put(Color.decode("0xFFFFFF"), "White");
        colorNames.put(Color.decode("0xF5F5F5"), "White smoke");
        colorNames.put(Color.decode("0xA2ADD0"), "Wild blue yonder");
        colorNames.put(Color.decode("0xFF43A4"), "Wild Strawberry");
        colorNames.put(Color.decode("0xFC6C85"), "Wild Watermelon");
        colorNames.put(Color.decode("0xAE6838"), "Windsor tan");
        colorNames.put(Color.decode("0x722F37"), "Wine");
        colorNames.put(Color.decode("0x673147"), "Wine dregs");
        colorNames.put(Color.decode("0xC9A0DC"), "Wisteria");
        colorNames.put(Color.decode("0xC19A6B"), "Wood brown");
        colorNames.put(Color.decode("0x738678"), "Xanadu");
        colorNames.put(Color.decode("0x0F4D92"), "Yale Blue");
        // Replaces Electric yellow, which was put with the same key earlier.
        colorNames.put(Color.decode("0xFFFF00"), "Yellow");
        colorNames.put(Color.decode("0xEFCC00"), "Yellow (Munsell)");
        colorNames.put(Color.decode("0xFFD300"), "Yellow (NCS)");
        colorNames.put(Color.decode("0xFFEF00"), "Yellow (process)");
        colorNames.put(Color.decode("0xFEFE33"), "Yellow (RYB)");
        colorNames.put(Color.decode("0x9ACD32"), "Yellow-green");
        colorNames.put(Color.decode("0xFFAE42"), "Yellow Orange");
        colorNames.put(Color.decode("0x0014A8"), "Zaffre");
        // Nothing is added to the map after this block in the code shown here; its only later use
        // is the lookup in describePaint.
        colorNames.put(Color.decode("0x2C1608"), "Zinnwaldite brown");
    }

    /**
     * When true, line style is never compared. When false, the style is compared unless the
     * stroke-versus-fill case in compareShapes switches color checks off.
     */
    private boolean lenientLineStyle;
    /**
     * The absolute width difference allowed between the two strokes. It is read as an int and
     * raised to at least 0.001, so a setting of 0 still ignores tiny float noise but reports any
     * real change.
     */
    private double lineThicknessTolerance;

    /**
     * A relative tolerance that is compared against the width change divided by the old width.
     * Unlike the other tolerances it is read as a double and has no lower bound.
     */
    private double underlineLengthTolerance;
    /**
     * The absolute difference allowed for bounds height and width in strict mode. It is read as an
     * int with a floor of 0.001.
     */
    private double lineSizeTolerance;
    /**
     * The largest distance allowed between matching curve points after the new curve is shifted
     * onto the old one. It is read from the round-edges setting and floored at 0.001.
     */
    private double roundEdgeTolerance;
    /**
     * Decides whether two paints count as equal, with its own profile settings. It is used both
     * for the color checks and for the stroke-versus-fill test.
     */
    private PaintComparator paintComparator;

    /**
     * True only when the continuous-compare setting equals STRICT, ignoring case. Only strict mode
     * compares bounds sizes, underline lengths and curve geometry. Every other value of the
     * setting skips those checks.
     */
    private boolean strictCompare;

    /**
     * Instantiates a new geom shape post comparator.
     *
     * @param profile
     *            the profile
     */
    public ShapeDiffComparator( IProfile profile ) {
        // Each field below is set once here and never changed afterward in this class, so a single
        // instance applies the same tolerances to every pair it compares.
        lenientLineStyle = profile.getBool( PDFCProperty.TOLERANCE_LINE_STYLE );
        // Math.max with 0.001 keeps the tolerance above zero. A profile value of 0 or below
        // becomes 0.001, while a value of 2 stays 2.0.
        lineThicknessTolerance = Math.max( profile.getInt( PDFCProperty.TOLERANCE_LINE_THICKNESS ), 1e-3 );
        // Taken as given with no floor. A value of 0 makes any change in a non-zero underline
        // width count as a difference.
        underlineLengthTolerance = profile.getDouble( PDFCProperty.TOLERANCE_UNDERLINE_LENGTH );
        lineSizeTolerance = Math.max( profile.getInt( PDFCProperty.TOLERANCE_LINE_SIZE ), 1e-3 );
        // The round-edges setting also serves as the tolerance for curve control points in
        // compareCubicCurves and compareQuadCurves.
        roundEdgeTolerance = Math.max( profile.getInt( PDFCProperty.TOLERANCE_BOX_ROUND_EDGES ), 1e-3 );
        // The constant comes first in the equalsIgnoreCase call, so a null setting just yields
        // false instead of throwing.
        strictCompare = "STRICT".equalsIgnoreCase(
                profile.getString( PDFCProperty.CONTINUOUS_COMPARE ) );
        paintComparator = new PaintComparator( profile );
    }

    /**
     * If either shape is null the method returns null, and it also returns null when every check
     * passes. With onlyOneDiff set, it returns as soon as the first attribute difference is found,
     * except in the curve section at the end, which can add several point differences before
     * returning. The order of the checks decides which difference is reported when onlyOneDiff is
     * true.
     */
    public PostCompareResult compareShapes( GeomShape es1, GeomShape es2, boolean onlyOneDiff ) {
        List<AttributeDifference<?>> diffs;
        // A missing shape on either side is not treated as a modification here, and the null
        // result is the same as the one for equal shapes.
        if( es1 == null || es2 == null ) {
            return null;
        }
        // The list stays null until addDiff returns one, and the final null test depends on that.
        diffs = null;

        // Bounds are taken once for both shapes. The underline branch and the size branch both use
        // the same widths.
        if( strictCompare ) {
            Rectangle2D b1 = es1.getBounds();
            Rectangle2D b2 = es2.getBounds();
            double w1 = b1.getWidth();
            double w2 = b2.getWidth();

            // This branch applies only when both are line shapes and at least one is marked as an
            // underline. Two plain line shapes, or any other pair, fall through to the height and
            // width check.
            if( es1 instanceof LineShape && es2 instanceof LineShape &&
                    ( ( (LineShape)es1 ).isUnderline() || ( (LineShape)es2 ).isUnderline() ) ) {
                // When both widths are zero there is no length to compare, so nothing is recorded
                // for this pair in the size stage, and the height is not checked either.
                if( w1 == 0.0 && w2 == 0.0 ) {
                    // nothing, we can't compare it
                } else {
                    // A width going from zero to positive, or the other way, is always reported,
                    // whatever the tolerance. This also keeps the division in the next branch from
                    // ever dividing by a zero old width.
                    if( ( w1 == 0.0 && w2 > 0.0 ) || ( w1 > 0.0 && w2 == 0.0 ) ) {
                        diffs = addDiff( diffs, new UnderlineLengthDiff( w1, w2 ) );
                        if( onlyOneDiff ) {
                            return new PostCompareResult( diffs, DiffGroup.GroupType.Modified );
                        }
                    } else {
                        // The change is measured relative to the old width. For example, w1 = 200
                        // and w2 = 190 with tolerance 0.1 gives 10 / 200 = 0.05, so nothing is
                        // recorded. With w2 = 170 the result is 30 / 200 = 0.15, which is above
                        // 0.1 and is reported.
                        if( Math.abs( w1 - w2 ) / w1 > underlineLengthTolerance ) {
                            diffs = addDiff( diffs, new UnderlineLengthDiff( w1, w2 ) );
                            if( onlyOneDiff ) {
                                return new PostCompareResult( diffs, DiffGroup.GroupType.Modified );
                            }
                        }
                    }
                }
            } else {
                // Shapes that are not underlines are compared by absolute bounds height and width,
                // each against the same tolerance.
                double h1 = b1.getHeight();
                double h2 = b2.getHeight();
                // For example, with h1 = 10, h2 = 10.5 and a profile setting of 0, the tolerance
                // is 0.001, so 0.5 is reported. With a setting of 1, 0.5 is within tolerance and
                // nothing is recorded.
                if( Math.abs( h1 - h2 ) > lineSizeTolerance ) {
                    // The false flag marks this entry as the height difference, and the width
                    // check below passes true.
                    diffs = addDiff( diffs, new LineSizeDiff( h1, h2, false ) );
                    if( onlyOneDiff ) {
                        return new PostCompareResult( diffs, DiffGroup.GroupType.Modified );
                    }
                }
                // Re-reads the same widths that are held in w1 and w2, which are also the values
                // stored in the difference.
                if( Math.abs( b1.getWidth() - b2.getWidth() ) > lineSizeTolerance ) {
                    diffs = addDiff( diffs, new LineSizeDiff( w1, w2, true ) );
                    if( onlyOneDiff ) {
                        return new PostCompareResult( diffs, DiffGroup.GroupType.Modified );
                    }
                }
            }
        }
        // Checked in both directions: true when one shape is only outlined, the other is only
        // filled, and the outline paint equals the fill paint. In that case the two are taken as
        // the same visual, so both line style and all color checks are skipped. Line thickness is
        // still compared.
        boolean excludeColor = hasStrokeMatchingFill( es1, es2 ) || hasStrokeMatchingFill( es2, es1 );
        // The style comparison needs both the profile to ask for strict line styles and the pair
        // not to be the outline-versus-fill case.
        if( !lenientLineStyle && !excludeColor ) {
            // Both strokes are reduced to a single style code. Only a change in that code counts,
            // so differences the code does not capture are not reported here.
            byte v1 = BasicStrokeStyle.getLineStyleFromStroke( es1.getStroke() );
            byte v2 = BasicStrokeStyle.getLineStyleFromStroke( es2.getStroke() );
            if( v1 != v2 ) {
                diffs = addDiff( diffs, new LineStyleDiff( v1, v2 ) );
                if( onlyOneDiff ) {
                    return new PostCompareResult( diffs, DiffGroup.GroupType.Modified );
                }
            }
        }
        // A shape without a stroke counts as width 1. So a missing stroke against a 1-wide stroke
        // is no difference, while a missing stroke against a width of 3 with tolerance 1 gives |3
        // - 1| = 2, which is reported.
        float lineThicknessOld = es1.getStroke() != null ? es1.getStroke().getLineWidth() : 1;
        float lineThicknessNew = es2.getStroke() != null ? es2.getStroke().getLineWidth() : 1;
        // The comparison is strictly greater-than, so a difference exactly equal to the tolerance
        // is accepted.
        if( Math.abs( lineThicknessNew - lineThicknessOld ) > lineThicknessTolerance ) {
            diffs = addDiff( diffs, new LineThicknessDiff( lineThicknessOld, lineThicknessNew ) );
            if( onlyOneDiff ) {
                return new PostCompareResult( diffs, DiffGroup.GroupType.Modified );
            }
        }
        // Stroke paint and fill paint are both skipped in the outline-versus-fill case, since
        // there the paint moved from stroke to fill on purpose.
        if( !excludeColor ) {
            // strokePaintOf yields null for a shape without a stroke, so a stroke paint is only
            // compared when a stroke exists. The recorded difference uses the same null-aware
            // values.
            if( !paintComparator.isEqual( strokePaintOf( es1 ), strokePaintOf( es2 ) ) ) {
                diffs = addDiff( diffs, new LineColorDiff( strokePaintOf( es1 ), strokePaintOf( es2 ) ) );
                if( onlyOneDiff ) {
                    return new PostCompareResult( diffs, DiffGroup.GroupType.Modified );
                }
            }
            // If the fill paints differ on the first check, that is not final yet. For two line
            // shapes drawn in opposite directions, the paints get a second comparison before a
            // fill difference is recorded.
            if( !paintComparator.isEqual( es1.getFillPaint(), es2.getFillPaint() ) ) {
                // lines with different directions: compare the fill paints again with the flag set to false
                boolean drawPaintDifferent = true;
                // The direction retry applies only when both shapes are line shapes. For every
                // other pair, a failed first check is recorded at once.
                if( es1 instanceof LineShape && es2 instanceof LineShape ) {
                    LineShape l1 = (LineShape)es1;
                    LineShape l2 = (LineShape)es2;
                    // For same-direction lines the first result stands. Only opposite directions
                    // lead to the three-argument comparison with false as the last argument.
                    if( !l1.hasSameDirection( l2 ) ) {
                        // drawPaintDifferent becomes false, and the fill difference is dropped,
                        // when this second comparison finds the paints equal.
                        drawPaintDifferent = !paintComparator.isEqual( es1.getFillPaint(), es2.getFillPaint(), false );
                    }
                }
                // At this point the first comparison failed and, for opposite-direction lines, the
                // second one failed too.
                if( drawPaintDifferent ) {
                    diffs = addDiff( diffs, new ShapeFillDiff( es1.getFillPaint(), es2.getFillPaint() ) );
                    if( onlyOneDiff ) {
                        return new PostCompareResult( diffs, DiffGroup.GroupType.Modified );
                    }
                }
            }
        }
        // Runs only in strict mode, and only when both elements report the curve element type. A
        // curve paired with a non-curve is never compared point by point.
        if( strictCompare && es1.getType() == ElementType.Curve && es2.getType() == ElementType.Curve ) {
            // Shapes of different runtime classes are not compared point by point. A single type
            // difference is recorded instead, and no early return for onlyOneDiff happens here.
            if( es1.getClass() != es2.getClass() ) {
                // Each flag says whether that side is a cubic curve. A quadratic old curve against
                // a cubic new one records false and true.
                diffs = addDiff( diffs, new CurveTypeDiff( es1 instanceof CubicCurveShape, es2 instanceof CubicCurveShape ) );
            } else {
                // These bounds come from getShape(), not from the getBounds() used in the size
                // checks. They are used only to work out the offset between the two curves.
                Rectangle2D d1 = es1.getShape().getBounds2D();
                Rectangle2D d2 = es2.getShape().getBounds2D();
                // The offset is subtracted from every point of the new curve before comparing. A
                // curve that has only moved, or grown away from one fixed corner, then lines up
                // with the old one.
                Point2D delta = nearestCornerOffset( d1, d2 );
                // Both shapes have the same class here, so casting the second one to the first
                // one's type cannot fail. If that class is neither cubic nor quadratic, no points
                // are compared.
                if( es1 instanceof CubicCurveShape ) {
                    diffs = compareCubicCurves( ( (CubicCurveShape)es1 ).getCurveC(), ( (CubicCurveShape)es2 ).getCurveC(), delta.getX(), delta.getY(),
                            diffs );
                } else if( es1 instanceof QuadCurveShape ) {
                    diffs = compareQuadCurves( ( (QuadCurveShape)es1 ).getCurveQ(), ( (QuadCurveShape)es2 ).getCurveQ(), delta.getX(), delta.getY(), diffs );
                }
            }
        }
        // The result carries every difference collected, or null when none were found, matching
        // the null returned for missing shapes.
        return diffs != null ? new PostCompareResult( diffs, DiffGroup.GroupType.Modified ) : null;
    }

    /**
     * Works out four offsets from old to new bounds, one anchored at each corner, and returns the
     * one with the smallest length. For example, old bounds x 0..10 and new bounds x -2..10 with
     * the same y range give (-2, 0) for the min-x corners and (0, 0) for the max-x corners, so (0,
     * 0) is chosen. Ties keep the earlier candidate, because each test uses strict less-than.
     */
    private Point2D nearestCornerOffset( Rectangle2D d1, Rectangle2D d2 ) {
        // find closest corner between old and new shapes, to compensate curve points offsets from scaled bounds
        Point2D delta = new Point2D.Double( d2.getMinX() - d1.getMinX(), d2.getMinY() - d1.getMinY() );
        // This candidate matches the max-x edges and the min-y edges.
        Point2D deltaMax = new Point2D.Double( d2.getMaxX() - d1.getMaxX(), d2.getMinY() - d1.getMinY() );
        // This candidate matches the max-x edges and the max-y edges.
        Point2D deltaMax2 = new Point2D.Double( d2.getMaxX() - d1.getMaxX(), d2.getMaxY() - d1.getMaxY() );
        // This candidate matches the min-x edges and the max-y edges, completing the four corners.
        Point2D deltaMax0 = new Point2D.Double( d2.getMinX() - d1.getMinX(), d2.getMaxY() - d1.getMaxY() );
        // The length is the distance from the origin, so the candidate with the smallest shift
        // overall wins, not the one with the smallest shift on a single axis.
        double len = delta.distance( 0, 0 );
        // len is updated whenever a candidate wins, so each later test is measured against the
        // best offset found so far.
        if( deltaMax.distance( 0, 0 ) < len ) {
            delta = deltaMax;
            len = deltaMax.distance( 0, 0 );
        }
        if( deltaMax2.distance( 0, 0 ) < len ) {
            delta = deltaMax2;
            len = deltaMax2.distance( 0, 0 );
        }
        // len is not updated after this last test, because no candidates remain.
        if( deltaMax0.distance( 0, 0 ) < len ) {
            delta = deltaMax0;
        }
        // Returns one of the four Point2D objects created above, so the caller gets a fresh point
        // that it may read without affecting the bounds.
        return delta;
    }

    /**
     * True when the first shape draws an outline but has no fill, and the second has no stroke
     * paint and a fill equal to that outline paint. compareShapes calls it with both argument
     * orders, so the pair is matched either way round.
     */
    private boolean hasStrokeMatchingFill( GeomShape es1, GeomShape es2 ) {
        Paint s1 = strokePaintOf( es1 );
        Paint s2 = strokePaintOf( es2 );
        // The null checks come first, so isEqual is only reached when the first shape has a stroke
        // paint. The second shape's fill may still be null, and that is left to isEqual.
        return s1 != null && es1.getFillPaint() == null && s2 == null && paintComparator.isEqual( s1, es2.getFillPaint() );
    }

    /**
     * Compare cubic curves
     *
     * @param es1
     * @param es2
     * @param dx
     * @param dy
     * @param diffs
     *            the list to add the differences to, can be null
     * @return diffs
     */
    public List<AttributeDifference<?>> compareCubicCurves( CubicCurve2D es1, CubicCurve2D es2, double dx, double dy, List<AttributeDifference<?>> diffs ) {

        // Four points are checked in a fixed order: control point 1, control point 2, start and
        // end. Each one outside the tolerance adds its own CurvePointDiff, so a single call can
        // add up to four entries. Points of the new curve are shifted back by (dx, dy) before the
        // distance is taken. For example, with no shift and tolerance 1, control points (5, 5) and
        // (5, 5.8) are 0.8 apart, so nothing is recorded.
        Point2D.Double p1 = toPoint2DDouble( es1.getCtrlP1() );
        // Subtracting the offset puts the new point into the old curve's position. The offset was
        // measured as new minus old.
        Point2D.Double p2 = translatedPoint( es2.getCtrlP1(), dx, dy );
        if( !isWithinTolerance( p1, p2, roundEdgeTolerance ) ) {
            // The stored pair holds the old point and the shifted new point, not the raw new
            // point.
            diffs = addDiff( diffs, new CurvePointDiff( p1, p2, CurvePointDiff.PointType.point1 ) );
        }
        // p1 and p2 are reused for each point. Each diff has already captured its pair before the
        // variables are reassigned.
        p1 = toPoint2DDouble( es1.getCtrlP2() );
        p2 = translatedPoint( es2.getCtrlP2(), dx, dy );
        if( !isWithinTolerance( p1, p2, roundEdgeTolerance ) ) {
            diffs = addDiff( diffs, new CurvePointDiff( p1, p2, CurvePointDiff.PointType.point2 ) );
        }
        // getP1 is the curve's start point, which is reported as pointStart.
        p1 = toPoint2DDouble( es1.getP1() );
        p2 = translatedPoint( es2.getP1(), dx, dy );
        if( !isWithinTolerance( p1, p2, roundEdgeTolerance ) ) {
            diffs = addDiff( diffs, new CurvePointDiff( p1, p2, CurvePointDiff.PointType.pointStart ) );
        }
        // getP2 is the curve's end point, which is reported as pointEnd.
        p1 = toPoint2DDouble( es1.getP2() );
        p2 = translatedPoint( es2.getP2(), dx, dy );
        if( !isWithinTolerance( p1, p2, roundEdgeTolerance ) ) {
            diffs = addDiff( diffs, new CurvePointDiff( p1, p2, CurvePointDiff.PointType.pointEnd ) );
        }
        // The list is returned rather than changed in place, because addDiff may return a
        // different list than the one passed in, for example when the input was null.
        return diffs;
    }

    /**
     * Passes a Point2D.Double through unchanged and copies any other Point2D into a new
     * Point2D.Double. The result may be the caller's own object, not a copy.
     */
    private Point2D.Double toPoint2DDouble( Point2D src ) {
        return src instanceof Point2D.Double ? (Point2D.Double)src
                : new Point2D.Double( src.getX(), src.getY() );
    }

    /**
     * Reuses the given point only when it is already a Point2D.Double and there is no shift.
     * Otherwise it builds a new point at (x - dx, y - dy), so the source point is never changed.
     */
    private Point2D.Double translatedPoint( Point2D src, double dx, double dy ) {
        return src instanceof Point2D.Double && dx == 0 && dy == 0 ? (Point2D.Double)src
                : new Point2D.Double( src.getX() - dx, src.getY() - dy );
    }

    /**
     * Compare quad curves
     *
     * @param es1
     * @param es2
     * @param dx
     * @param dy
     * @param diffs
     *            the list to add the differences to, can be null
     * @return diffs
     */
    public List<AttributeDifference<?>> compareQuadCurves( QuadCurve2D es1, QuadCurve2D es2, double dx, double dy, List<AttributeDifference<?>> diffs ) {
        // Same pattern as the cubic check, with three points: the single control point, start and
        // end. The control point is reported with the same point1 type that the cubic check uses
        // for its first control point. So a quadratic curve can add up to three entries, after
        // shifting the new curve back by (dx, dy).
        Point2D.Double p1 = toPoint2DDouble( es1.getCtrlPt() );
        Point2D.Double p2 = translatedPoint( es2.getCtrlPt(), dx, dy );
        if( !isWithinTolerance( p1, p2, roundEdgeTolerance ) ) {
            diffs = addDiff( diffs, new CurvePointDiff( p1, p2, CurvePointDiff.PointType.point1 ) );
        }
        // The start point is compared after the control point, so differences show up in the list
        // in the order control, start, end.
        p1 = toPoint2DDouble( es1.getP1() );
        p2 = translatedPoint( es2.getP1(), dx, dy );
        if( !isWithinTolerance( p1, p2, roundEdgeTolerance ) ) {
            diffs = addDiff( diffs, new CurvePointDiff( p1, p2, CurvePointDiff.PointType.pointStart ) );
        }
        // The end point is compared last against the same tolerance, which comes from the
        // round-edges setting.
        p1 = toPoint2DDouble( es1.getP2() );
        p2 = translatedPoint( es2.getP2(), dx, dy );
        if( !isWithinTolerance( p1, p2, roundEdgeTolerance ) ) {
            diffs = addDiff( diffs, new CurvePointDiff( p1, p2, CurvePointDiff.PointType.pointEnd ) );
        }
        // Returns the list from the last addDiff call, or the input unchanged if all points
        // matched.
        return diffs;
    }

    /**
     * A stroke paint counts only when a stroke exists. For a shape without a stroke this returns
     * null, whatever getStrokePaint would give.
     */
    private Paint strokePaintOf( GeomShape es1 ) {
        return es1.getStroke() != null ? es1.getStrokePaint() : null;
    }

    /**
     * Describe paint.
     *
     * @param paint
     *            the paint, can be null
     * @return the never-null description
     */
    public static String describePaint( Paint paint ) {
        // A null paint is described by the localized text under the key PostDiff.None instead of
        // throwing, which keeps the never-null promise of the javadoc.
        if( paint == null ) {
            return Msg.getMsg( "PostDiff.None" );
        }
        // A TwoSidedPaint is replaced by the paint that getAny returns, and all the checks below
        // run on that.
        if( paint instanceof TwoSidedPaint ) {
            paint = ( (TwoSidedPaint)paint ).getAny();
        }
        // Colors are looked up in the name table. The RGB triple is always appended, and it leaves
        // out alpha.
        if( paint instanceof Color ) {
            Color c = (Color)paint;
            // Color.equals compares the packed ARGB value, and every key in the table is opaque.
            // So a translucent color with the same red, green and blue as a named entry gets no
            // name, only its numbers.
            String name = colorNames.get( c );
            // For example, new Color(255, 0, 0) gives "(255, 0, 0)" here.
            String rgb = "(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + ")";
            // With a name found, the text becomes the name, a space and the triple, for example
            // "Red (255, 0, 0)".
            if( name != null ) {
                return name + ' ' + rgb;
            }
            return rgb;
        } else if( paint instanceof LinearGradientPaint ) {
            // The text includes the cycle method and the start and end points, each in its
            // standard toString form. The gradient's colors and fractions are not included.
            LinearGradientPaint p = (LinearGradientPaint)paint;
            return "Linear gradient(" + p.getCycleMethod() + ", from " + p.getStartPoint() + " to " + p.getEndPoint() + ")";
        } else if( paint instanceof RadialGradientPaint ) {
            // The text shows the cycle method, the point from getFocusPoint and the radius. The
            // colors are not included.
            RadialGradientPaint p = (RadialGradientPaint)paint;
            return "Radial gradient(" + p.getCycleMethod() + ", center " + p.getFocusPoint() + ", radius " + p.getRadius() + ")";
        }
        // Any other paint type falls back to its own toString.
        return paint.toString();
    }

    /**
     * Checks whether the two points are not farther apart than the tolerance.
     *
     * @param a
     * @param b
     * @param tolerance
     * @return true, if the distance of a and b is at most the tolerance
     */
    protected boolean isWithinTolerance( Point2D a, Point2D b, double tolerance ) {
        // Uses the straight-line distance, and the test is inclusive, so points exactly at the
        // tolerance still count as equal. compareCubicCurves and compareQuadCurves call this for
        // every point, so overriding it in a subclass changes every curve-point decision.
        return a.distance( b ) <= tolerance;
    }

    /**
     * Both elements are cast without checking. An element that is not a GeomShape throws
     * ClassCastException, while null elements pass through the cast and produce a null result from
     * compareShapes.
     */
    @Override
    public PostCompareResult compareElements( PagedElement page1, PagedElement page2, boolean onlyOneDiff ) {
        return compareShapes( (GeomShape)page1, (GeomShape)page2, onlyOneDiff );
    }
}
