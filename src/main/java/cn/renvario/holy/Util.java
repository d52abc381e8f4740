package cn.renvario.holy;

import java.io.UnsupportedEncodingException;

public class Util {

    /**
     * Decodes an HTTP body; null for a null body or an unknown charset.
     */
    public static String getString(byte[] bytes, String charset) {
        if (bytes == null) return null;
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
