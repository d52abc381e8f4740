/*
 * Base for background jobs that run both as a Callable and as a Runnable, with run delegating to
 * call. call invokes the subclass's get, retries on any Throwable up to mMaxRetryTimes, and
 * reports the outcome to its TaskListener. Cancellation is a flag that call and get consult. Tasks
 * order by priority and then by creation time.
 */
package cn.renvario.holy.service.music;

import java.util.Date;
import java.util.concurrent.Callable;

public abstract class Task<V> implements Callable<V>, Comparable<Object>, Runnable{
	
	/**
	 * properties
	 */
	protected long timeStamp;
	protected int priority = 0;
	protected int mMaxRetryTimes = 3; //最大尝试次数
	protected boolean mIsRunning;

	/**
	 * Counts failed runs of get; call retries while it is below mMaxRetryTimes, so with the
	 * default 3, get runs at most three times: after failures 1 and 2 it retries, and after
	 * failure 3 it reports.
	 */
	private int mRetryTimes; //尝试次数
	protected TaskListener mListener;
	protected boolean mIsCanceled;
	
	public Task(TaskListener listener){
		this.mListener = listener;
		this.timeStamp = new Date().getTime();
		this.mIsRunning = false;
		this.mIsCanceled = false;
	}
	
	public Task(TaskListener listener, int priority){
		this(listener);
		this.priority = priority;
		this.mIsRunning = false;
		this.mIsCanceled = false;
	}

	public abstract V get() throws Exception;


	@Override
	public V call() {
		try {
			mIsRunning = true;
			V res = get();
			mIsRunning = false;
					
			if(!mIsCanceled){
				if(mListener != null)
					mListener.taskCompleted(this, res);
				return res;
			}
		}catch(Throwable e){
			mIsRunning = false;
			mRetryTimes ++;
			if(mRetryTimes < mMaxRetryTimes){
				return call();
			}else{
				if(mListener != null){
				   if(!mIsCanceled)
					   mListener.taskFailed(this, e);
					else
                       mListener.taskCancelled(this, null);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Only sets the flag; a running get is not interrupted, so stopping early is up to get
	 * checking isCancel.
	 */
	public void cancelTask(){
		mIsCanceled = true;
	}
	
	public boolean isCancel(){
		return mIsCanceled;
	}

	/**
	 * Higher priority orders after lower; equal priorities order by timestamp, later after
	 * earlier; a null argument gives -1.
	 */
	public int compareTo(Task<?> oppositeTask) {
		if(oppositeTask == null)
			return -1;
		
		int oppPriority = oppositeTask.getPriority();
		long oppTimeStamp = oppositeTask.getTimeStamp();
		
		if(priority > oppPriority)
			return 1;
		else if(priority < oppPriority)
			return -1;
		else if(priority == oppPriority){
			if(timeStamp == oppTimeStamp)
				return 0;
			else if(timeStamp > oppTimeStamp)
				return 1;
			else if(timeStamp < oppTimeStamp)
				return -1;
		}
		
		return -1;
	}

	public TaskListener getListener() {
		return mListener;
	}

	public int getPriority() {
		return priority;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public boolean isRunning() {
		return mIsRunning;
	}

	@Override
	public void run() {
		call();
	}

	public void setListener(TaskListener listener) {
		this.mListener = listener;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
