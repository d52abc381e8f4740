package cn.renvario.holy.service.music;

/**
 * Remote control of MusicPlayService; ServiceStub is the service side.
 */
interface IMusicPlayService {
    int duration();
    boolean isIdle();
    boolean isPaused();
    boolean isPlaying();
    boolean isStopped();
    void pause();
    void play();
    void playChapter(int book, int chapter);
    void playChapterList(in String[] chapterList, int position);
    int seek(int time);
    void stop();
    int position();
    int getNormalizedDownloadSize();
    void prev();
    void next();
    void changeVersion();
    String getPlayUrl();
    void setStopTime(long time);
}
