/*
 * Holds the server's reply to a commit: status, revision and uuid. toContentValues writes rev and
 * status for a database update. The status setter does not store the raw value but maps it: 2
 * becomes -1 and anything else becomes 0.
 */
package cn.renvario.holy.service.sync;

import android.content.ContentValues;

import cn.renvario.holy.model.ISystemCode;

public class CommitResponse implements ISystemCode {
    private Integer status;

    private Integer rev;

    private String uuid;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        // The Integer is unboxed into an int parameter, so a null status throws
        // NullPointerException.
        this.status = commitResponseStatusLogic(status);
    }

    public Integer getRev() {
        return rev;
    }

    public void setRev(Integer rev) {
        this.rev = rev;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("rev", this.rev);
        cv.put("status", this.status);
        return cv;
    }

    /**
     * Example: a server status of 2 is stored as -1; 0, 1 or 5 are stored as 0.
     */
    private static int commitResponseStatusLogic(int statusFromServer) {
        if (statusFromServer == 2) {
            return -1;
        } else {
            return 0;
        }
    }
}
