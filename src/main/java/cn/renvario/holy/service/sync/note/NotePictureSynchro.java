package cn.renvario.holy.service.sync.note;

import cn.renvario.holy.service.sync.Synchro;

public class NotePictureSynchro extends Synchro {

    private Synchro noteSynchro;

    /**
     * Has no finish callback of its own. Completion is reported through the note synchro instead.
     */
    public NotePictureSynchro(NoteSynchro noteSynchro) {
        super(null);
        this.noteSynchro = noteSynchro;
    }

    public NotePictureSynchro(Runnable onFinish) {
        super(onFinish);
    }

    @Override
    public void update() {
        // pictures are not synced yet
        commit();
    }

    @Override
    public void commit() {
        // pictures are not synced yet; just finish the note sync
        if (noteSynchro != null) noteSynchro.onFinish();
        else onFinish();
    }

}
