package cn.renvario.holy.http;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.model.read.SyncExclusionStrategy;
import cn.renvario.holy.model.user.User;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * Every call to the app's own server. Paths are relative to the string resource server_base_url,
 * with or without a leading slash. The *WithAuth calls send the logged-in user's token and uid as
 * the headers X-Token and X-Uid; postJson bodies are Gson JSON sent as application/json.
 */
public class RHttpClient {

    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new SyncExclusionStrategy()).create();

    public static void get(String url, AsyncHttpResponseHandler handler) {
        get(url, null, handler);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        CLIENT.get(getAbsoluteUrl(url), params, handler);
    }

    public static void getWithAuth(String url, AsyncHttpResponseHandler handler) {
        CLIENT.get(null, getAbsoluteUrl(url), authHeaders(), null, handler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        CLIENT.post(getAbsoluteUrl(url), params, handler);
    }

    public static void postJson(Context context, String url, Object body, AsyncHttpResponseHandler handler) {
        CLIENT.post(context, getAbsoluteUrl(url), null, toJsonEntity(body), "application/json", handler);
    }

    public static void postJsonWithAuth(Context context, String url, Object body, AsyncHttpResponseHandler handler) {
        CLIENT.post(context, getAbsoluteUrl(url), authHeaders(), toJsonEntity(body), "application/json", handler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        String base = App.get().getString(R.string.server_base_url);
        return relativeUrl.startsWith("/") ? base + relativeUrl : base + "/" + relativeUrl;
    }

    /**
     * No headers when nobody is logged in; the server then answers 401.
     */
    private static Header[] authHeaders() {
        User user = User.get();
        if (user == null || user.getToken() == null || user.getUid() == null) return new Header[0];
        return new Header[]{new BasicHeader("X-Token", user.getToken()), new BasicHeader("X-Uid", user.getUid())};
    }

    private static StringEntity toJsonEntity(Object body) {
        try {
            StringEntity entity = new StringEntity(GSON.toJson(body), "UTF-8");
            // the entity's own type wins over the contentType argument of AsyncHttpClient.post
            entity.setContentType("application/json");
            return entity;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
