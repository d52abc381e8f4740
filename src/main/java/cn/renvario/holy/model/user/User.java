/*
 * Keeps the signed-in user as one JSON string in the private "user" preferences. save writes the
 * whole object with Gson, get parses it back into a new instance, isLogin checks the parsed fields
 * and logout deletes the entry. Each call reopens the preferences through App.get(), so nothing is
 * held in memory between calls.
 */
package cn.renvario.holy.model.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import cn.renvario.holy.App;

public class User {
    private static final String SP_USER = "user";
    private static final String SP_USER_KEY = "user";
    private String token;
    private String uid;
    private String name;
    private String avatar;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Serializes the four instance fields, since Gson skips static constants by default. commit
     * writes synchronously, so a get right after it sees the new values.
     */
    public void save() {
        Gson gson = new Gson();
        String savedContent = gson.toJson(this);
        final SharedPreferences prefs = App.get().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SP_USER_KEY, savedContent);
        editor.commit();
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed. Otherwise it returns a
     * fresh object, and edits to that object are lost unless save is called.
     */
    public static User get() {
        final SharedPreferences prefs = App.get().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        String content = prefs.getString(SP_USER_KEY, "");
        User out = null;
        if (content.length() == 0) {
            out = null;
        } else {
            Gson gson = new Gson();
            try {
                out = gson.fromJson(content, User.class);
            } catch (Exception e) {

            }
        }
        return out;
    }

    /**
     * Both uid and token must be exactly 32 characters long, so a 31-character token, or none at
     * all, counts as logged out.
     */
    public static boolean isLogin() {
        User u = get();
        return u != null && u.getUid() != null && u.getUid().length() == 32 &&
                u.getToken() != null && u.getToken().length() == 32;
    }

    public static void logout() {
        final SharedPreferences prefs = App.get().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SP_USER_KEY);
        editor.commit();
    }
}
