/*
 * Sync contract: pull remote changes, push local ones, and report completion, with the broadcast
 * action names inherited.
 */
package cn.renvario.holy.service.sync;

interface ISync extends ISyncBroadcast {
    void update();

    void commit();

    void onFinish();
}
