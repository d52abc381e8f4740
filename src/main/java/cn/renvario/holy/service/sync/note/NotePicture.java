/*
 * A picture attached to a note, identified by noteUuid and a file extension, with sync fields
 * inherited from SyncBase. toContentValues starts from sync(cv), adds its own columns and removes
 * createDateGmt, so these values never carry it.
 */
package cn.renvario.holy.service.sync.note;

import android.content.ContentValues;

import cn.renvario.holy.model.read.SyncBase;

public class NotePicture extends SyncBase {

    private String ext;
    private String noteUuid;
    private String deviceId;
    private String timestamp;

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        sync(cv);
        cv.put("ext", ext);
        cv.put("noteUuid", noteUuid);
        cv.put("deviceId", deviceId);
        cv.put("timestamp", timestamp);
        // The removal comes after sync(cv), so it also removes a value that sync added.
        cv.remove("createDateGmt");
        return cv;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

}
