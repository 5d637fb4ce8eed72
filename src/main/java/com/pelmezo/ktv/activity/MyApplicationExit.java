/*
 * Keeps one process-wide list of started activities so that a single call can close them all and
 * end the process. Each screen registers itself from onCreate through addActivity, and exit
 * finishes those that are still alive before calling System.exit(0).
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * 保存打开过的Activity，退出程序时把它们全部关闭
 */
public class MyApplicationExit {

	private static MyApplicationExit instance;

	// 只保存弱引用，已经销毁的Activity可以被回收
	private List<WeakReference<Activity>> activityList = new LinkedList<WeakReference<Activity>>();

	private MyApplicationExit() {
	}

	/**
	 * Creates the single instance on first use. The method is synchronized so that two threads
	 * calling it at once cannot each build their own instance.
	 */
	public static synchronized MyApplicationExit getInstance() {
		if (instance == null) {
			instance = new MyApplicationExit();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(new WeakReference<Activity>(activity));
	}

	// 关闭所有Activity，然后退出程序
	public void exit() {
		for (WeakReference<Activity> reference : activityList) {
			// get() returns null once an activity has been garbage-collected, and such entries are
			// skipped. Entries are only ever added to the list, never removed.
			Activity activity = reference.get();
			if (activity != null) {
				activity.finish();
			}
		}
		System.exit(0);
	}
}
