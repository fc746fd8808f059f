/*
 * Wraps another progress monitor, or a NullProgressMonitor when given null, and forwards every
 * call to it while keeping its own percentage, which it reports through
 * StatusLogger.logInstallStatus. A named beginTask sets the message and total, and an empty-named
 * beginTask starts a new step: it resets progress, sets the per-unit fraction and bumps the step
 * counter cnt. Both work methods add fraction times amount, capped at 100, and done resets the
 * counters.
 */
package com.ibm.rcp.provisioning.internal.impl;

import com.ibm.rcp.provisioning.internal.utils.StatusLogger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class MyMonitor implements IProgressMonitor {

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
	IProgressMonitor monitor = null;
	
	public MyMonitor(IProgressMonitor mymonitor) {
		monitor = mymonitor;
		if (monitor == null) 
			monitor = new NullProgressMonitor();

	}
	
	@Override
	public void beginTask(String taskName, int theModuleCount) {
		// A named task sets the message and total; an empty name resets progress for a new step.
		if (!"".equals(taskName)) {
			message = taskName;
			total = theModuleCount;		
		} 
		else
		if ("".equals(taskName)) {
			progress = 0.0;
			prevProgress = 0.0;
			// Each unit of work is worth 100/count percent; a count of 4 gives 25 per unit.
			progressFraction = (100.0/theModuleCount);
			cnt++;
		}
		monitor.beginTask(taskName, theModuleCount);
	} // beginTask

	@Override
	public void done() {
		progress = 0.0;
		prevProgress = 0.0;
		cnt =0;
		subTaskCount = 0;
		progressFraction = 0.0;
		monitor.done();
	} // done

	@Override
	synchronized public void internalWorked(double work) {
		progress += (progressFraction * work);

		if (progress > 100.0) progress = 100.0;
		
		// Logs only when the rounded percentage rises: going from 10.4 to 10.6 logs 11%, but going
		// from 10.6 to 10.8 stays at 11 and logs nothing.
		if (Math.round(progress) > Math.round(prevProgress) ) {
			// With no subtask recorded, the entry carries the step count and total; otherwise it
			// carries zeros and the latest of the first two subtask names.
			if (subTask.equals("")) {
				StatusLogger.logInstallStatus("null",cnt,total,0,0,0,
						message + ( (progress>0?" ("+ Math.round(progress) + "%)" : "")));				
			} else {			
				StatusLogger.logInstallStatus("null",0,0,0,0,0,
						subTask + ( (progress>0?" ("+ Math.round(progress) + "%)" : "")));
			}
		}
		prevProgress = progress;
		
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
		if (subTaskCount < 2) {
			subTaskCount++;
			subTask = name;			
		}		
		monitor.subTask(name);
	}
	
	
	@Override
	synchronized public void worked(int amount) {		
		progress += progressFraction * amount;
		// Math.abs folds a negative sum back to positive: worked(-2) at 25 per unit from 0 gives
		// -50, then 50.
		progress = Math.abs(progress);

		if (progress > 100.0) progress = 100.0;
		
		// Unlike internalWorked, this logs on every call, even when the percentage has not
		// changed.
		StatusLogger.logInstallStatus("null",cnt,total,0,0,0,
				message + ( (progress>0?" ("+ Math.round(progress) + "%)" : "")));
		prevProgress = progress;
		monitor.worked(amount);
	}


}
