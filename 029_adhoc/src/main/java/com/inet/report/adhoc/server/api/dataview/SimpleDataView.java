package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.report.Engine;
import com.inet.report.ReportDataHandler;
import com.inet.report.database.DatabaseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Simple implementation of a {@link DataView}.
 *
 */
@PublicApi
public class SimpleDataView implements DataView {

    @Nonnull
    private Map<@Nonnull String, @Nonnull LocalizedKey> fieldsByKey = new HashMap<>();

    @Nonnull
    private Engine engine;

    private ReportDataHandler dataProvider;

    /**
     * Create the DataView from the fields and return the provided engine as engine.
     *
     * @param fields the fields with their display names
     * @param engine the engine of this DataView
     */
    public SimpleDataView(@Nonnull List<@Nonnull LocalizedKey> fields, @Nonnull Engine engine) {
        for (LocalizedKey key : fields) {
            // Keys are stored in lowercase so that lookups ignore case; when two fields differ
            // only in case, the last one wins.
            fieldsByKey.put(key.getKey().toLowerCase(), key);
        }
        this.engine = Objects.requireNonNull(engine);
    }

    @Override
    @Nonnull
    public String getFieldDisplayName(@Nonnull String key) {
        LocalizedKey field = fieldsByKey.get(key.toLowerCase());
        if (field != null) {
            String displayName = field.getDisplayName();
            if (displayName != null) {
                return displayName;
            }
        }
        // fall back to the part after the last dot
        int dotPos = key.lastIndexOf('.');
        // A trailing dot or no dot returns the whole key. For example, "orders.id" gives "id" and
        // "orders." stays "orders.".
        if (dotPos >= 0 && dotPos + 1 < key.length()) {
            return key.substring(dotPos + 1);
        }
        return key;
    }

    @Override
    @Nonnull
    public ReportDataHandler getDataProvider() {
        try {
            // The data is fetched lazily on first use and then cached. This is not synchronized,
            // so concurrent first calls may fetch it more than once.
            if (dataProvider == null) {
                dataProvider = DatabaseUtils.getAdHocData(engine);
            }
            return dataProvider;
        } catch (Exception e) {
            throw (RuntimeException)ErrorCode.throwAny(e);
        }
    }

    @Override
    @Nonnull
    public Engine getEngine() {
        return engine;
    }

}
