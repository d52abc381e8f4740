/*
 * Loads the book list cached as JSON under CACHE_KEY_BOOK_LIST and parses it with Gson. The result
 * is null when nothing is cached. It is also null when the JSON is malformed, and in that case the
 * cache entry is removed so later calls do not parse it again.
 */
package cn.renvario.holy.model.book;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import cn.renvario.holy.model.Cache;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class Book implements Serializable {

    public int id;
    public String name;
    public String cover;

    public static final String CACHE_KEY_BOOK_LIST = "CACHE_KEY_BOOK_LIST";

    public static ArrayList<Book> list() {
        String json = Cache.get(CACHE_KEY_BOOK_LIST);
        ArrayList<Book> bookList = null;
        if (TextUtils.isEmpty(json)) {
            return bookList;
        }
        // An anonymous TypeToken subclass keeps the generic element type, so Gson builds Book
        // objects instead of plain maps.
        Type listType = new TypeToken<ArrayList<Book>>() {
        }.getType();
        try {
            Gson gson = new Gson();
            bookList = gson.fromJson(json, listType);
        } catch (JsonSyntaxException e) {
            Cache.remove(CACHE_KEY_BOOK_LIST);
        }
        return bookList;
    }
}
