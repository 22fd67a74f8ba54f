/*
 * Runs route smoothing on its own background looper. startBSpline queues a task, and the task
 * sends the smoothed route back through the same Handler. The constructor's Handler.Callback
 * therefore receives the result on this background thread, not the caller's thread, with the pause
 * flag in the message data and the route in obj.
 */
package com.nortedex.running.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.nortedex.running.helpers.RouteUtils;
import com.nortedex.running.model.F22LocationPoint;

import java.util.ArrayList;

public class BSplineThread extends HandlerThread {
	private static final String THREAD_NAME = "bSpline.thread";
	private Handler mHandler;

	public BSplineThread(Handler.Callback callback) {
		super(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);

		// The thread must be started before getLooper, or there is no looper to build the Handler
		// on.
		start();
		mHandler = new Handler(getLooper(), callback);
	}

	public void startBSpline(ArrayList<F22LocationPoint> points, boolean isPause) {
		mHandler.post(new BSTask(points, isPause));
	}

	private class BSTask implements Runnable {

		private ArrayList<F22LocationPoint> points;
		private boolean isPause;

		BSTask(ArrayList<F22LocationPoint> points, boolean isPause) {
			// Only the reference is kept, so the caller's list is read later, on the background
			// thread.
			this.points = points;
			this.isPause = isPause;
		}

		@Override
		public void run() {
			Message message = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putBoolean("BSpline.isPause", isPause);
			message.setData(bundle);
			message.obj = RouteUtils.getSmoothMapRoute(points);
			mHandler.sendMessage(message);
		}
	}
}
