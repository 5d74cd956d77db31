/*
 * Holds one notification row read from a JSON object at construction, as immutable strings that
 * callers read through getters; only the title is required.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of notification.getList: texts, "#rrggbb" colours and the action a tap runs.
 */
public class NotificationItem {

    private final String title, subTitle, count, titleColor, subTitleColor, countColor, countBackgroundColor, actionType, actionValue;

    public NotificationItem(JSONObject json) throws JSONException {
        // getString throws JSONException when title is missing, failing the whole item; the other
        // keys use optString, which gives an empty string or the stated colour default.
        title = json.getString("title");
        subTitle = json.optString("sub_title");
        count = json.optString("count");
        titleColor = json.optString("title_color", "#000000");
        subTitleColor = json.optString("sub_title_color", "#000000");
        countColor = json.optString("count_color", "#FFFFFF");
        countBackgroundColor = json.optString("count_background_color", "#000000");
        actionType = json.optString("action_type");
        actionValue = json.optString("action_value");
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getCount() {
        return count;
    }

    public boolean isCountVisible() {
        // The count badge shows only for a non-empty value other than exactly "0": "" and "0" hide
        // it, while "00" or "3" show it.
        return !count.isEmpty() && !count.equals("0");
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getSubTitleColor() {
        return subTitleColor;
    }

    public String getCountColor() {
        return countColor;
    }

    public String getCountBackgroundColor() {
        return countBackgroundColor;
    }

    public String getActionType() {
        return actionType;
    }

    public String getActionValue() {
        return actionValue;
    }
}
