/*
 * Action strings for local broadcasts: the SYNC ones announce that a sync changed favourites,
 * notes, plans, bible text or songs. The LOCAL_NOTE ones mark local note edits. Implementers such
 * as BibleSynchro use them unqualified.
 */
package cn.renvario.holy.service.sync;

public interface ISyncBroadcast {
    String SYNC_FAV_UPDATED = "SYNC_FAV_UPDATED";
    String SYNC_NOTE_UPDATED = "SYNC_NOTE_UPDATED";
    String SYNC_PLANS_UPDATED = "SYNC_PLANS_UPDATED";
    String SYNC_BIBLE_UPDATED = "SYNC_BIBLE_UPDATED";
    String SYNC_SONGS_UPDATED = "SYNC_SONGS_UPDATED";

    /**
     * 本地笔记添加
     */
    String LOCAL_NOTE_ADD = "LOCAL_NOTE_ADD";
    /**
     * 本地笔记删除
     */
    String LOCAL_NOTE_DEL = "LOCAL_NOTE_DEL";
    /**
     * 本地笔记修改
     */
    String LOCAL_NOTE_MOD = "LOCAL_NOTE_MOD";


}
