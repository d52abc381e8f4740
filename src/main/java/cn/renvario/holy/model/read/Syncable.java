/*
 * Read-only view of a record's sync status, revision, uuid and creation time, which SyncBase
 * implements.
 */
package cn.renvario.holy.model.read;

public interface Syncable {
    Integer getStatus();
    Integer getRevision();
    String getUuid();
    String getCreateDateGmt();
}
