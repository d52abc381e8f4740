/*
 * Plays an audio file while it is still downloading. The constructor starts a MusicDownloadTask on
 * a new thread, and when the task reports it has started, the partly written file is opened and
 * the MediaPlayer is prepared on its descriptor. resumePlay compares the played fraction with the
 * downloaded fraction: if playback has caught up it marks the player as waiting, and taskProgress
 * calls it again once more bytes arrive. Otherwise it rebuilds the player on the same file and
 * continues from the old position. Seeking past the downloaded fraction is refused, and the public
 * player methods are synchronized on the instance.
 */
package cn.renvario.holy.service.music;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class StreamPlayer implements IMusicActions{
	
	/*
	 * fields
	 */
	private MediaPlayer.OnCompletionListener mCompletionListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	/**
	 * Stream on the file being downloaded; its descriptor is handed to the first player and to
	 * every player rebuilt in resumePlay.
	 */
	private FileInputStream mPlayingFile;
	private MediaPlayer mCurPlayer;
	private boolean mIsPrepared;
	/**
	 * Stays -1 until read from a prepared player by duration() or a rebuild; seek and
	 * getNomalizedDownloadSize treat -1 as not ready.
	 */
	private int mDuration;
    private final String mUrl;
    private final MusicDownloadTask mAliveTask;
    private boolean mIsSeek;
    private boolean mSeekComplete;
    /**
     * Downloaded byte count recorded when playback caught up with the download; taskProgress
     * resumes only once progress exceeds it by more than 4018 bytes.
     */
    private long mDownloadedSizeWhenLastWait=0;

    /**
     * Only records completion; seek clears mSeekComplete and sets mIsSeek before seeking.
     */
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListner = new MediaPlayer.OnSeekCompleteListener() {
		
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			Log.d("liyl", "onSeekComplete");
			StreamPlayer.this.mSeekComplete = true;
		}
	};
	
	/**
	 * raises the calling thread's priority to max and starts downloading the audio
	 * @param url address of the audio file
	 */
	public StreamPlayer(String url){
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		mDuration = -1;
        mUrl = url;

		mCurPlayer = new MediaPlayer();
        mCurPlayer.setWakeMode(App.get(), PowerManager.PARTIAL_WAKE_LOCK);

        mAliveTask = new MusicDownloadTask(mUrl, new TaskListener() {
            private boolean isStarted;

            @Override
            public void taskStarted(Task<?> task) {
                isStarted = true;
                // Prepares synchronously on the partly written file; mIsPrepared becomes true only
                // if prepare returns, so a failure here leaves play, pause, duration and seek
                // inert.
                File file = ((MusicDownloadTask)task).getFilePath();
                try {
                    mPlayingFile = new FileInputStream(file);
                    mCurPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mCurPlayer.setDataSource(mPlayingFile.getFD());
                    mCurPlayer.prepare();
                    mIsPrepared = true;

                    if(mOnSeekCompleteListner != null)
                        mCurPlayer.setOnSeekCompleteListener(mOnSeekCompleteListner);
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void taskProgress(Task<?> task, long progress, long max) {
                Log.d("HELLO", "progress:"+progress+",max:"+max);

                if(mWaitingData && progress - mDownloadedSizeWhenLastWait > 4018)
                {
                    mWaitingData = false;
                    resumePlay();
                }
            }

            @Override
            public void taskFailed(Task<?> task, Throwable cause) {
                mWaitingData = false;
                File file = ((MusicDownloadTask)task).getFilePath();
                file.delete();
                App.get().sendLocalBroadcast(new Intent("ACTION_MUSIC_DOWNLOAD_FAILED"));

                // Toast needs a looper thread, so the message is handled by a Handler bound to the
                // main looper; before that the partial file is deleted and a local broadcast
                // announces the failure.
                new Handler(App.get().getMainLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        Toast.makeText(App.get(), "下载音频文件失败!", Toast.LENGTH_LONG).show();
                    }
                }.sendEmptyMessage(0);
            }

            @Override
            public void taskCompleted(Task<?> task, Object result) {
                mWaitingData = false;
            }

            @Override
            public void taskCancelled(Task<?> task, Object cause) {
                mWaitingData = false;
                File file = ((MusicDownloadTask)task).getFilePath();
                file.delete();
            }
        });
        new Thread(mAliveTask).start();

	}
	
	/**
	 * The completion listener is kept in a field so resumePlay can attach it to a rebuilt player.
	 */
	public StreamPlayer setMediaCompletionListener(MediaPlayer.OnCompletionListener completionListener){
		this.mCompletionListener = completionListener;
		this.mCurPlayer.setOnCompletionListener(completionListener);
		return this;
	}
	
	/**
	 * Kept in a field, but a player rebuilt in resumePlay gets a null prepared listener instead.
	 */
	public StreamPlayer setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener){
		this.mOnPreparedListener = onPreparedListener;
		this.mCurPlayer.setOnPreparedListener(onPreparedListener);
		return this;
	}
	
	public StreamPlayer listeners(MediaPlayer.OnPreparedListener onPreparedListener, MediaPlayer.OnCompletionListener completionListener){
		this.mOnPreparedListener = onPreparedListener;
		this.mCompletionListener = completionListener;

		this.mCurPlayer.setOnPreparedListener(mOnPreparedListener);
		this.mCurPlayer.setOnCompletionListener(mCompletionListener);
		return this;
	}
	
	
	private boolean mWaitingData;
    private int resumeCount = 0;

    /**
     * Returns -1 when playback has caught up with the download, 1 after a rebuild, and 0 when
     * duration or total size is 0, the rebuild limit is hit, or the rebuild throws. With duration
     * 200000 ms and curPos 50000 (0.25), 1000000 of 4000000 bytes downloaded (0.25) means waiting;
     * with 2000000 downloaded (0.5) the player is rebuilt.
     */
    public synchronized int resumePlay() {

        int handle = 0;
        if (duration() != 0 && mAliveTask.getTotalSize() != 0) {
            int curPos = mCurPlayer.getCurrentPosition();
            //若当前播放位置已达到下载位置，则等待更多数据下载
            if (((float)curPos/duration()) >= (float)mAliveTask.getDownloadedSize()/mAliveTask.getTotalSize())
            {
                mWaitingData = true;
                handle = -1;
                mDownloadedSizeWhenLastWait = mAliveTask.getDownloadedSize();
            } else  {           //已下载的数据超过当前位置，重建播放器并从当前位置继续播放
                // Counts rebuilds; the third call that would rebuild resets the count and returns
                // 0 without touching the player.
                resumeCount ++;
                if(resumeCount > 2) {           //如果重复播放三次
                    resumeCount = 0;
                    return 0;
                }

                // The old player is released and a new one is prepared on the same descriptor, so
                // prepare reads the file as downloaded so far; mDuration is refreshed from it and
                // playback restarts at curPos.
                mCurPlayer.stop();
                mCurPlayer.release();
                mCurPlayer = null;
                mCurPlayer = new MediaPlayer();
                mCurPlayer.setWakeMode(App.get(), PowerManager.PARTIAL_WAKE_LOCK);

                mCurPlayer.setOnPreparedListener(null);

                this.mCurPlayer.setOnSeekCompleteListener(mOnSeekCompleteListner);
                this.mCurPlayer.setOnCompletionListener(mCompletionListener);
                mCurPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mCurPlayer.setDataSource(mPlayingFile.getFD());
                    mCurPlayer.prepare();
                    mDuration = mCurPlayer.getDuration();
                    mCurPlayer.seekTo(curPos);
                    play();

                } catch (IllegalArgumentException e) {
                    // Each failure marks the player unprepared, so later play, pause and seek
                    // calls do nothing.
                    e.printStackTrace();
                    mIsPrepared = false;
                    return 0;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mIsPrepared = false;
                    return 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    mIsPrepared = false;
                    return 0;
                }
                handle = 1;
            }
        }

        return handle;
    }

    
    public synchronized void play(){
    	if(mIsPrepared){
    		mCurPlayer.start();
    	}
    }
    
    public synchronized boolean isPlaying(){
    	return mCurPlayer.isPlaying();
    }
    
    public synchronized void pause(){
    	if(mIsPrepared){
    		mCurPlayer.pause();
    	}
    }
    
    /**
     * Cancels the download, releases the player and closes the file stream; the player is stopped
     * only once prepared.
     */
    public synchronized void stop(){
        // After release the player cannot be used again, so this instance is finished once stop
        // returns.
        mAliveTask.cancelTask();
    	if(mIsPrepared){
	    	mCurPlayer.stop();
    	}
    	mCurPlayer.release();
    	if(mPlayingFile != null){
	    	try {
				mPlayingFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Reads the duration after prepare and caches it until a rebuild reads it again; returns 0
     * before prepare.
     */
    public synchronized int duration(){
    	int duration = 0;
    	if(mIsPrepared){
    		if(mDuration == -1) {
    			mDuration = mCurPlayer.getDuration();
    		}
    		
    		duration = mDuration;
    	}
    	
    	return duration;
    }
	
    public synchronized int position(){
    	return !mIsPrepared ? 0 : mCurPlayer.getCurrentPosition(); 
    }
    
    /**
     * Needs both a prepared player and a duration already read into mDuration, else returns 0. A
     * target within the downloaded fraction is sought and playback started, returning the target;
     * otherwise the current position is returned unchanged, e.g. 120000 of 200000 ms (0.6) with
     * half the bytes downloaded.
     */
    public synchronized int seek(int position){
    	int res = -1;
    	if( mIsPrepared  && mDuration != -1) {
    	    if(mIsPrepared) {
                if(((float)position/duration()) <= ((float)mAliveTask.getDownloadedSize()/mAliveTask.getTotalSize())) {
                    mCurPlayer.seekTo(position);
                    mIsSeek = true;
                    mSeekComplete = false;
                    mCurPlayer.start();
                    res = position;
                } else    //seek的位置大于下载的位置
                    res = position();
            }
        } else
            res = 0;
    	
    	return res;
    	
    }

    /**
     * @return 下载进度的正规化
     */
	public int getNomalizedDownloadSize() {
		// Converts downloaded bytes into milliseconds of audio: 1000000 bytes of 4000000 with a
		// 200000 ms duration gives 1000000 × 0.05 = 50000; stays 0 until mDuration has been read.
		int downloadSize = 0;

		if(mDuration != -1) {
            L.d("StreamPlayer", "downloadSize:",mAliveTask.getDownloadedSize(), "duration:",duration(),"totalSize:",mAliveTask.getTotalSize());
			downloadSize = (int)(mAliveTask.getDownloadedSize()*((float)duration()/mAliveTask.getTotalSize()));
		}
	
		return downloadSize;
	}

}
