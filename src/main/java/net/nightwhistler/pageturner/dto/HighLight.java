/*
 * Holds one highlighted passage as a chapter index and a start and end character offset in that
 * chapter's text, with a colour, the passage text, a note and a user name. The colour is the int
 * given to BackgroundColorSpan in BookView. toJson and the JSON constructor use the same keys, so
 * a list saved by ReadingFragment loads back unchanged. The note and user name can only be set
 * from JSON; they default to "" and stay "" when their keys are missing.
 */
package net.nightwhistler.pageturner.dto;

import org.json.JSONException;
import org.json.JSONObject;

/** A marked passage: chapter index, its offsets in the chapter's text, colour and note. */
public class HighLight {

    private final int index, start, end, color;
    private final String displayText;
    private String textNote = "", userName = "";

    public HighLight(int index, int start, int end, int color, String displayText) {
        this.index = index;
        this.start = start;
        this.end = end;
        this.color = color;
        this.displayText = displayText;
    }

    /**
     * index, start, end, color and text are required and throw when absent. note and user are
     * optional.
     */
    public HighLight(JSONObject json) throws JSONException {
        this(json.getInt("index"), json.getInt("start"), json.getInt("end"), json.getInt("color"), json.getString("text"));
        textNote = json.optString("note");
        userName = json.optString("user");
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("index", index).put("start", start).put("end", end).put("color", color)
                .put("text", displayText).put("note", textNote).put("user", userName);
    }

    public int getIndex() {
        return index;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getColor() {
        return color;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getTextNote() {
        return textNote;
    }

    public String getUserName() {
        return userName;
    }
}
