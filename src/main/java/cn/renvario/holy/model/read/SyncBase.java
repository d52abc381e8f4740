/*
 * Shared sync state for records exchanged with a server: uuid, creation time, status, revision and
 * last edit time. Subclasses build their own ContentValues in toContentValues and can call sync()
 * to add the shared columns. markAsAdd, markAsMod and markAsDel set status codes from ISystemCode.
 * syncStateTransform decides which status a record keeps when a new change lands on a pending one.
 */
package cn.renvario.holy.model.read;

import android.content.ContentValues;

import cn.renvario.holy.model.ISystemCode;

import java.io.Serializable;

public abstract class SyncBase  implements Serializable, Syncable, ISystemCode {

    private String uuid;
    private String createDateGmt;
    private Integer status;
    private Integer rev;
    /**
     * Transient, so the local or remote flag is never serialized.
     */
    private transient boolean isRemote;
    /**
     * 上次的编辑时间
     */
    private String lastEditDateGmt;


    public abstract ContentValues toContentValues();

    /**
     * Writes status, rev, uuid and createDateGmt under those exact column names.
     */
    protected void sync(ContentValues cv){
        cv.put("status", status);
        cv.put("rev", rev);
        cv.put("uuid", uuid);
        cv.put("createDateGmt", createDateGmt);
    }


    @Override
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public Integer getRevision() {
        return rev;
    }

    public void setRevision(Integer revision) {
        this.rev = revision;
    }


    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getCreateDateGmt() {
        return createDateGmt;
    }

    public void setCreateDateGmt(String createDateGmt) {
        this.createDateGmt = createDateGmt;
    }

    public String getLastEditDateGmt() {
        return lastEditDateGmt;
    }

    public void setLastEditDateGmt(String lastEditDateGmt) {
        this.lastEditDateGmt = lastEditDateGmt;
    }

    public boolean isRemote() {
        return isRemote;
    }

    public void setRemote(boolean remote) {
        isRemote = remote;
    }

    public void markAsDel(){
        setStatus(SYNC_STATUS_DEL);
    }
    public void markAsMod(){
        setStatus(SYNC_STATUS_MOD);
    }
    public void markAsAdd(){
        setStatus(SYNC_STATUS_ADD);
    }
    /**
     * Equal states stay as they are. A pending add followed by a delete becomes NIL, so the two
     * cancel out, while an add followed by a modify stays ADD. Every other case takes the new
     * state; for example, (MOD, DEL) gives DEL.
     */
    public static int syncStateTransform(int oldState,int newState){
        if(oldState == newState){
            return oldState;
        }
        if(oldState == SYNC_STATUS_ADD){
            if(newState == SYNC_STATUS_DEL){
                return SYNC_STATUS_NIL;
            }else if(newState == SYNC_STATUS_MOD){
                return SYNC_STATUS_ADD;//保持不变
            }else{
                return newState;
            }
        }else{
            return newState;
        }
    }
}
