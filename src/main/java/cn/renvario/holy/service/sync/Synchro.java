/*
 * Base for syncs: it keeps a completion callback that onFinish runs, while subclasses supply
 * update and commit and call onFinish when they are done.
 */
package cn.renvario.holy.service.sync;

public abstract class Synchro implements ISync {

    private Runnable runnable;
    protected int baseRevision;

    public Synchro(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onFinish() {
        // A null callback is allowed; onFinish then does nothing.
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public abstract void update();

    @Override
    public abstract void commit();
}
