package com.inet.pdfc.plugin.textparser;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.ParserSetting;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Diese Klasse ist die zentrale Verwaltung für das Plugin.
 */
@PluginInfo(id = "parser.text", //
        icon = "com/inet/pdfc/plugin/textparser/structure/parser_txt_48.png", //
        version = "26.4.321", //
        dependencies = "pdfc", //
        group = "pdfc.supported.documents;comparisons", //
        packages = "com.inet.pdfc.plugin.textparser")
public class TextParserPlugin implements ServerPlugin {
    /**
     * Der Logger Schreibt Nachrichten in das Log,
     */
    public static final Logger LOGGER = LogManager.getLogger("TextParser");
    /**
     * Einstellung für die Breite einer Seite in Pixel.
     */
    public final static ParserSetting<Integer> PAGE_SIZE_WIDTH = new ParserSetting<Integer>("page.size.width", "600", Integer.class);
    /**
     * Einstellung für die Höhe einer Seite.
     */
    public final static ParserSetting<Integer> PAGE_SIZE_HEIGHT = new ParserSetting<Integer>("page.size.height", "800", Integer.class);
    /**
     * Einstellung für die einen Abstand im Norden (Oben) einer Seite.
     */
    public final static ParserSetting<Integer> MARGIN_NORTH = new ParserSetting<Integer>("margin.north", "10", Integer.class);
    /**
     * Einstellung für die einen Abstand im Osten (Rechts) einer Seite.
     */
    public final static ParserSetting<Integer> MARGIN_EAST = new ParserSetting<Integer>("margin.east", "10", Integer.class);
    /**
     * Einstellung für die einen Abstand im Süden (Unten) einer Seite.
     */
    public final static ParserSetting<Integer> MARGIN_SOUTH = new ParserSetting<Integer>("margin.south", "10", Integer.class);
    /**
     * Einstellung für die einen Abstand im Westen (Links) einer Seite.
     */
    public final static ParserSetting<Integer> MARGIN_WEST = new ParserSetting<Integer>("margin.west", "10", Integer.class);
    /**
     * Einstellung für die Schrifgröße.
     */
    public final static ParserSetting<Integer> FONT_SIZE = new ParserSetting<Integer>("font.size", "10", Integer.class);
    /**
     * Einstellung für den Schriftnamen.
     */
    public final static ParserSetting<String> FONT_NAME = new ParserSetting<String>("font.name", "Monospaced", String.class);
    /**
     * Einstellung für die Größe einer Tab-Spalte.
     */
    public final static ParserSetting<Integer> TAB_SIZE = new ParserSetting<Integer>("tab.size", "4", Integer.class);
    /**
     * Einstellung für den Zeilenabstand.
     */
    public final static ParserSetting<Integer> LINE_DISTANCE = new ParserSetting<Integer>("line.distance", "5", Integer.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container) {
        // The help entry is registered under the key "parser" with the number 2251; the empty
        // anonymous subclass adds no behaviour of its own.
        container.add(new HelpProviderImpl("parser", 2251, null) {
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // The factory registered here is what makes the text formats listed by TextDocumentFactory
        // available for comparisons.
        spm.register(DocumentFactory.class, new TextDocumentFactory());
        // This provider contributes the configuration structure for the parser settings declared
        // above.
        spm.register(ConfigStructureProvider.class, new com.inet.pdfc.plugin.textparser.structure.TextParserConfigStructure());
    }
}
