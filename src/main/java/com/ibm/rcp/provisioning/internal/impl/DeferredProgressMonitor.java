package com.ibm.rcp.provisioning.internal.impl;

import com.ibm.rcp.provisioning.internal.utils.SplashHandler;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Wraps another monitor and forwards each call, keeping its own percentage from 0 to 100, which
 * it shows with the task name on the splash screen.
 */
public class DeferredProgressMonitor implements IProgressMonitor {

	boolean bCanceled = false;
	String message = "";
	double progress = 0.0;
	double prevProgress = 0.0;
	double progressFraction = 0.0;
	String subTask = "";
	int subTaskCount = 0;
	String subTaskName = "";
	int total = 0;
	int cnt = 0;
	int current = 0; //keep track of order of progress monitor callbacks
	IProgressMonitor monitor = null;
	
	/**
	 * A null monitor is replaced by a NullProgressMonitor, so forwarding never needs a null check.
	 */
	public DeferredProgressMonitor(IProgressMonitor mymonitor) {
		monitor = mymonitor;
		if (monitor == null) 
			monitor = new NullProgressMonitor();

	}
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IProgressMonitor#beginTask(java.lang.String, int)
	 */
	@Override
	public void beginTask(String taskName, int theModuleCount) {
		// An empty task name starts the overall task; any other name only updates the task name.
		if ("".equals(taskName)) {
			progress = 0.0;
			prevProgress = 0.0;
			total = theModuleCount;
			// Each unit of work is worth 100/total percent, e.g. total 4 gives 25.0; total 0 gives
			// Infinity.
			progressFraction = 100.0/total;
			monitor.beginTask(taskName, total);
			
		} else if (!"".equals(taskName)) {
			message = taskName;
			// Each named task raises cnt, which lets worked() count once for it.
			cnt++;
			monitor.setTaskName(taskName);
		} 
		SplashHandler.update(message, String.valueOf(Math.round(progress)));
	} // beginTask

	@Override
	public void done() {
		progress = 0.0;
		prevProgress = 0.0;
		cnt = 0;
		current = 0;
		subTaskCount = 0;
		progressFraction = 0.0;
		monitor.done();
	} // done

	@Override
	public synchronized void internalWorked(double work) {
		progress += progressFraction * work;
		// Progress is capped at 100 whatever the work reported.
		if (progress > 100.0) progress = 100.0;
		
		prevProgress = progress;		
		SplashHandler.update(message, String.valueOf(Math.round(progress)));
		monitor.internalWorked(work);
	} // internalWorked

	@Override
	public boolean isCanceled() {
		return monitor.isCanceled();
	} // isCanceled
	
	@Override
	public void setCanceled(boolean canceled) {
		bCanceled = canceled;
		monitor.setCanceled(canceled);
	} // setCanceled


	@Override
	public void setTaskName(String latestTaskName) {
		subTaskName = latestTaskName;

		monitor.setTaskName(latestTaskName);
	}
	
	@Override
	public void subTask(String name) {
		// remember only the first two subtasks
		if (subTaskCount < 2) {
			subTaskCount++;
			subTask = name;			
		}		
		monitor.subTask(name);
	}
	
	@Override
	public synchronized void worked(int amount) {
		// Only the first worked() call after each named beginTask counts; later calls are dropped
		// until cnt grows again.
		if (current<cnt) {
			progress += progressFraction * amount;
			progress = Math.abs(progress);
			if (progress > 100.0) progress = 100.0;
			prevProgress = progress;
			current = cnt;
			SplashHandler.update(message, String.valueOf(Math.round(progress)));
	
			monitor.worked(amount);
		}
	}
	

}
