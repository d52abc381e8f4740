/*
 * Holds only string constants, grouped by name prefix into subject keys (splash, user center and
 * six share kinds), one login key and six online-parameter keys. Fields declared in an interface
 * are implicitly public, static and final, so the modifiers written on each line change nothing.
 */
package cn.renvario.holy.social;

public interface IUmeng {

    public final static String UM_SUBJECT_SPLASH = "SPLASH";

    public final static String UM_SUBJECT_USER_CENTER = "USER_CENTER";

    /**
     * The share subjects share the SHARE prefix, with the general key first and five variants
     * after it.
     */
    public final static String UM_SUBJECT_SHARE = "SHARE";
    public final static String UM_SUBJECT_SHARE_SCREEN = "SHARE_SCREEN";
    public final static String UM_SUBJECT_SHARE_SOFT = "SHARE_SOFT";
    public final static String UM_SUBJECT_SHARE_NOTE = "SHARE_NOTE";
    public final static String UM_SUBJECT_SHARE_MUSIC = "SHARE_MUSIC";
    public final static String UM_SUBJECT_SHARE_TODAY = "SHARE_TODAY";

    public final static String UM_LOGIN = "com.umeng.login";

    public static final String UM_ONLINEPARAM_QQ = "qq";
    public static final String UM_ONLINEPARAM_ALLOW_ALARM = "ALLOW_ALARM";
    public static final String UM_ONLINEPARAM_SPECIAL_SPLASH = "SPECIAL_SPLASH";
    public static final String UM_ONLINEPARAM_SCREEN_SHARE_DRAWTEXT = "SCREEN_SHARE_DRAWTEXT";
    public static final String UM_ONLINEPARAM_VOICE_ENGINE = "VOICE_ENGINE";
    public static final String UM_ONLINEPARAM_VOICE_REPORT = "VOICE_REPORT";
}
