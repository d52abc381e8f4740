/*
 * Callbacks for a Task's lifecycle; Task.call itself reports only taskCompleted, taskFailed and
 * taskCancelled.
 */
package cn.renvario.holy.service.music;

public interface TaskListener{
	public void taskStarted(Task<?> task);
	public void taskProgress(Task<?> task, long count, long total);
	public void taskFailed(Task<?> task, Throwable cause);
	public void taskCompleted(Task<?> task, Object result);
	public void taskCancelled(Task<?> task, Object cause);
}
