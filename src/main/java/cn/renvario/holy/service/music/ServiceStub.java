/*
 * Exposes the music service to binder clients by implementing the generated IMusicPlayService
 * stub. Each call resolves the weakly held MusicPlayService and forwards to the matching method,
 * sometimes under a different name. If the service has been collected, commands do nothing and
 * queries return a fixed fallback value instead of throwing.
 */
package cn.renvario.holy.service.music;

import android.os.RemoteException;

import java.lang.ref.WeakReference;

/**
 * Stub implementation of the service interface
 */
public class ServiceStub extends IMusicPlayService.Stub {
    /**
     * Held weakly so a binder kept alive by a remote client does not keep the service reachable;
     * every method re-reads it and treats null as a service that is gone.
     */
    WeakReference<MusicPlayService> mService;

    ServiceStub(MusicPlayService service) {
        mService = new WeakReference<MusicPlayService>(service);
    }

    /**
     * Returns -1 when the service is gone, the same fallback used by seek, position and
     * getNormalizedDownloadSize.
     */
    @Override
    public int duration() throws RemoteException {
        MusicPlayService service = mService.get();
        return service == null ? -1 : service.duration();
    }

    /**
     * Answers false without consulting the service, as isPaused and isStopped also do.
     */
    @Override
    public boolean isIdle() throws RemoteException {
        return false;
    }

    @Override
    public boolean isPaused() throws RemoteException {
        return false;
    }

    @Override
    public boolean isPlaying() throws RemoteException {
        MusicPlayService service = mService.get();
        return service == null ? false : service.isPlaying();
    }

    @Override
    public boolean isStopped() throws RemoteException {
        return false;
    }

    @Override
    public void pause() throws RemoteException {
        MusicPlayService service = mService.get();
        if(service != null)
            service.pause();
    }

    /**
     * Forwards to playDefault, while playChapter forwards to playSingle and playChapterList to
     * playList.
     */
    @Override
    public void play() throws RemoteException {
        MusicPlayService service = mService.get();
        if(service != null)
            service.playDefault();
    }

    @Override
    public void playChapter(int book, int chapter)
            throws RemoteException {

        MusicPlayService service = mService.get();
        if(service != null)
            service.playSingle(book, chapter);
    }

    @Override
    public void playChapterList(String[] chapterList, int position)
            throws RemoteException {

        MusicPlayService service = mService.get();
        if(service != null)
            service.playList(chapterList, position);
    }

    @Override
    public int seek(int time) throws RemoteException {
        MusicPlayService service = mService.get();
        return service == null ? -1 : service.seek(time);
    }

    @Override
    public void stop() throws RemoteException {
        MusicPlayService service = mService.get();
        if(service != null)
            service.stop();
    }

    @Override
    public int position() throws RemoteException {
        MusicPlayService service = mService.get();
        return service == null ? -1 : service.position();
    }

    @Override
    public int getNormalizedDownloadSize() throws RemoteException {
        MusicPlayService service = mService.get();
        return service == null ? -1 : service.getNormalizedDownloadSize();
    }

    @Override
    public void prev() throws RemoteException {

        MusicPlayService service = mService.get();
        if(service != null)
            service.prev();
    }

    @Override
    public void next() throws RemoteException {

        MusicPlayService service = mService.get();
        if(service != null)
            service.next();
    }

    @Override
    public void changeVersion() throws RemoteException {

        MusicPlayService service = mService.get();
        if(service != null)
            service.changeVersion();
    }

    /**
     * Gives an empty string rather than null when the service is gone, and otherwise the service's
     * getMp3Url.
     */
    @Override
    public String getPlayUrl() throws RemoteException {
        MusicPlayService service = mService.get();
        return service == null ? "" : service.getMp3Url();
    }

    @Override
    public void setStopTime(long time) throws RemoteException {

        MusicPlayService service = mService.get();
        if(service != null)
            service.setStopTime(time);
    }


}
