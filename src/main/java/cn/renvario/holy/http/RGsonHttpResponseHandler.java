/*
 * An AsyncHttpResponseHandler that decodes the UTF-8 response body as JSON into the given Type and
 * passes the result to onGsonSuccess. When a cache key is set, it also stores the raw JSON in
 * Cache. onFailure is the single error path. It first checks network availability, then sorts the
 * error into HTTP, unknown-host, connect, socket, timeout or unknown cases. Each case has an
 * overridable hook; all except the abstract onHttpFailure show a toast by default.
 */
package cn.renvario.holy.http;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import cn.renvario.holy.App;
import cn.renvario.holy.Util;
import cn.renvario.holy.model.Cache;
import cn.renvario.holy.util.Env;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketException;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

/**
 * 统一处理各种错误
 * 
 * @param <T>
 */
public abstract class RGsonHttpResponseHandler<T> extends
		AsyncHttpResponseHandler {

	/**
	 * One Gson instance is shared by every handler.
	 */
	private static Gson GSON = new Gson();

	private Type type;
	/**
	 * A null or empty key turns caching off; the one-argument constructor passes null.
	 */
	private String cacheKey;

	public RGsonHttpResponseHandler(Type type) {
		this(type, null);
	}

	public RGsonHttpResponseHandler(Type type, String cacheKey) {
		super();
		this.type = type;
		this.cacheKey = cacheKey;
	}

	// 输出转化
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		String content = Util.getString(responseBody, "UTF-8");
		// An undecodable body is routed through onFailure as an empty JsonSyntaxException, so with
		// the network up the user sees the deserialization toast.
		if(content == null){
			onFailure(statusCode, headers, responseBody, new JsonSyntaxException(""));
		}else{
			try {
				T t = GSON.fromJson(content, type);
				// The raw JSON string is cached, not the object, and only when parsing gave a
				// non-null value; an empty body parses to null, is not cached, and onGsonSuccess
				// receives null.
				if (t != null && !TextUtils.isEmpty(cacheKey)) {
					Cache.put(cacheKey, content);
				}
				onGsonSuccess(statusCode, t);
			} catch (JsonSyntaxException ex) {
				// On a parse error onGsonSuccess is not called.
				onFailure(statusCode, headers, responseBody, ex);
			}
		}
	}

	public abstract void onGsonSuccess(int statusCode, T data);

	@Override
	public void onFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		// When offline, none of the hooks run, including onHttpFailure; the user only sees the
		// no-network toast.
		if (!Env.isNetworkAvailable()) {
			Toast.makeText(App.get(), "似乎没有网络", Toast.LENGTH_LONG)
					.show();
		} else {
			String content = Util.getString(responseBody, "UTF-8");
			String msg = error.getMessage() == null ? "" : error.getMessage();
			// Type checks and message checks are interleaved, so order decides the hook. A
			// ConnectException, which is a SocketException, reaches onSocketException unless its
			// message contains "ConnectException".
			if (error instanceof JsonSyntaxException) {
				Toast.makeText(App.get(), "Gson反序列化出错 :(",
						Toast.LENGTH_LONG).show();
			} else if (error instanceof HttpResponseException) {
				onHttpFailure((HttpResponseException) error, content);
			} else if (msg.contains("UnknownHostException")) {
				onUnknownHost();
			} else if (msg.contains("ConnectException")) {
				onConnectException();
			} else if (error instanceof SocketException) {
				onSocketException((SocketException) error, content);
			} else if (msg.contains("SocketTimeoutException")) {
				onSocketTimeoutException();
			} else if (error instanceof IOException) {
				onUnknownError(error, content);
			} else {
				onUnknownError(error, content);
			}
		}
	}

	public abstract void onHttpFailure(HttpResponseException e, String response);

	/**
	 * This and the hooks below are defaults that only toast; subclasses override them to react
	 * differently.
	 */
	public void onSocketException(SocketException ex, String response) {
		Toast.makeText(App.get(), "网络连接失败 :("
				+ ex.getMessage(), Toast.LENGTH_LONG).show();
	}

	public void onSocketTimeoutException() {
		Toast.makeText(App.get(), "网络连接超时 :(",
				Toast.LENGTH_LONG).show();
	}

	public void onConnectException() {
		Toast.makeText(App.get(), "网络连接失败", Toast.LENGTH_LONG)
				.show();
	}

	public void onUnknownHost() {
		Toast.makeText(App.get(), "网络故障，无法连接服务器", Toast.LENGTH_LONG)
				.show();
	}

	public void onUnknownError(Throwable error, String response) {
		Toast.makeText(App.get(), "请稍后重试吧，发生了未知错误 :(",
				Toast.LENGTH_LONG).show();
	}

}
