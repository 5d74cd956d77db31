package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's tabs, sort orders and filters, read from the main config (config.get's result):
 * smartTree, order and filter.
 */
public class StoreCatalog {

    public ArrayList<StoreCategory> storeCategories = new ArrayList<>();
    public ArrayList<SortOption> sortOptions = new ArrayList<>();
    public ArrayList<FilterOption> filterOptions = new ArrayList<>();
    /** The newest version of the app, version.android. */
    public String version;

    public StoreCatalog(JSONObject mainConfig) throws JSONException {
        // Each section is optional: a missing version gives an empty string, and a missing list an
        // empty one.
        JSONObject versions = mainConfig.optJSONObject("version");
        version = versions == null ? "" : versions.optString("android");
        JSONArray tree = mainConfig.optJSONArray("smartTree");
        // The null check sits in the loop condition, so an absent array is skipped; an entry that
        // isn't an object throws JSONException.
        for (int i = 0; tree != null && i < tree.length(); i++)
            storeCategories.add(new StoreCategory(tree.getJSONObject(i)));
        JSONArray order = mainConfig.optJSONArray("order");
        for (int i = 0; order != null && i < order.length(); i++)
            sortOptions.add(new SortOption(order.getJSONObject(i)));
        JSONArray filter = mainConfig.optJSONArray("filter");
        for (int i = 0; filter != null && i < filter.length(); i++)
            filterOptions.add(new FilterOption(filter.getJSONObject(i)));
    }

    /** A titled choice sent to the server by its key; a null id is the empty key. */
    public static class Option {
        private final String key, title;

        Option(JSONObject json) {
            // isNull is true for a missing id as well as a JSON null, and both give the empty key.
            key = json.isNull("id") ? "" : json.optString("id");
            title = json.optString("title");
        }

        public String getKey() {
            return key;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Same fields as Option; the subclass only tells sort choices apart from filters.
     */
    public static class SortOption extends Option {
        SortOption(JSONObject json) {
            super(json);
        }
    }

    public static class FilterOption extends Option {
        FilterOption(JSONObject json) {
            super(json);
        }
    }

    /** One tab of the store's categories. */
    public static class StoreCategory {
        private final String title, id;

        StoreCategory(JSONObject json) {
            title = json.optString("title");
            // A missing title or id gives an empty string.
            id = json.optString("id");
        }

        public String getTitle() {
            return title;
        }

        public String getId() {
            return id;
        }
    }
}
