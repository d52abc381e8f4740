package cn.renvario.holy.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncodingUtil {

    /**
     * Same output as JavaScript's encodeURIComponent, so a page can decodeURIComponent it: UTF-8
     * percent-encoding that leaves A-Z a-z 0-9 - _ . ! ~ * ' ( ) as they are. Null gives null.
     */
    public static String encodeURIComponent(String s) {
        if (s == null) return null;
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!")
                    .replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
