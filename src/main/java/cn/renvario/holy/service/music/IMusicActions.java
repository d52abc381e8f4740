/*
 * Shared string constants: the intent actions that the music service broadcasts or listens for,
 * and the two play-mode values compared against the mode stored in LastReading.
 */
package cn.renvario.holy.service.music;

public interface IMusicActions {
    public static final String ACTION_MUSIC_SERVICE_PLAY_ENDED = "ACTION_MUSIC_SERVICE_PLAY_ENDED";
    public static final String ACTION_MUSIC_SERVICE_PLAY_NEXT = "ACTION_MUSIC_SERVICE_PLAY_NEXT";
    public static final String ACTION_MUSIC_SERVICE_PLAY_STARTED = "ACTION_MUSIC_SERVICE_PLAY_STAETED";
    /**
     * Broadcast by the alarm that setStopTime schedules; the service pauses playback when it
     * arrives.
     */
    public static final String ACTION_MUSIC_TIME_OUT = "ACTION_MUSIC_TIME_OUT";
    public static final String ACTION_MUSIC_CMD_PLAY_PREV = "ACTION_MUSIC_CMD_PLAY_PREV";
    public static final String ACTION_MUSIC_CMD_PLAY_PAUSE = "ACTION_MUSIC_CMD_PLAY_PAUSE";
    public static final String ACTION_MUSIC_CMD_PLAY_NEXT = "ACTION_MUSIC_CMD_PLAY_NEXT";
    /**
     * Repeat the current chapter; PLAY_MODE_ORDER moves on to the next chapter when one ends.
     */
    public static final String PLAY_MODE_SINGLE_CIRCLE = "PLAY_MODE_SINGLE_CIRCLE";
    public static final String PLAY_MODE_ORDER = "PLAY_MODE_ORDER";
    public static final String ACTION_MUSIC_DOWNLOAD_FAILED = "ACTION_MUSIC_DOWNLOAD_FAILED";
}
