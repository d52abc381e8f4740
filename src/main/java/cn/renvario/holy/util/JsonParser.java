package cn.renvario.holy.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * The text of an iFlytek dictation result {"ws":[{"cw":[{"w":"..."},...]},...]}: the first
     * candidate word of each ws entry, joined. "" when the JSON cannot be read.
     */
    public static String parseIatResult(String json) {
        StringBuilder sb = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                if (candidates.length() > 0) {
                    sb.append(candidates.getJSONObject(0).getString("w"));
                }
            }
        } catch (JSONException e) {
            L.e(e);
        }
        return sb.toString();
    }
}
