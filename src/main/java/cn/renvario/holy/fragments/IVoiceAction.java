/*
 * Voice action codes as distinct bit flags, 1 and 2, so both can share one int.
 */
package cn.renvario.holy.fragments;

public interface IVoiceAction {
	public final int VOICE_ACTION_BIBLE_PLAY = 1;
	public final int VOICE_ACTION_BIBLE_SEARCH = 1 << 1;
}
