/*
 * Keeps a stack of Activity instances that callers push as they open them, so code can look up the
 * top or a given activity, finish one or all of them, or exit the app. The popActivity methods
 * only read the stack and never remove entries. Removal happens in finishActivity,
 * finishAllActivity and clearStack. One shared instance is handed out by getinstance().
 */
package com.fenvezo.light.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.Stack;

/**
 * @describe：管理打开的activity
 */
public class ApplicationManager {

	/**
	 * Created on the first getinstance() call.
	 */
	public static ApplicationManager instance;

	public static ApplicationManager getinstance() {
		if (instance == null) {
			synchronized (ApplicationManager.class) {
				instance = new ApplicationManager();
			}
		}

		return instance;
	}

	private ApplicationManager() {
	}

	/**
	 * Entries are kept in push order, and the last element counts as the top.
	 */
	private Stack<Activity> activitys = new Stack<Activity>();

	/**
	 * @describe：将Activity加入栈中
	 */
	public void pushActivity(Activity activity) {
		if (this.activitys == null) {
			this.activitys = new Stack<Activity>();
		}
		this.activitys.add(activity);
	}

	/**
	 * @describe：获取栈顶Activity
	 */
	public Activity popActivity() {
		if (this.activitys == null) {
			throw new NullPointerException("Must first use init()");
		}
		// Returns the most recent activity without removing it; on an empty stack lastElement()
		// throws NoSuchElementException.
		return this.activitys.lastElement();
	}

	/**
	 * A null argument yields the top entry. Otherwise the same activity is returned if the stack
	 * holds it (indexOf uses equals), or null if it does not.
	 */
	public Activity popActivity(Activity activity) {
		if (activity == null) {
			activity = this.activitys.lastElement();
		} else {
			if (this.activitys == null) {
				throw new NullPointerException("Must first use init()");
			}
			int index = this.activitys.indexOf(activity);
			if (index != -1) {
				activity = this.activitys.get(index);
			} else {
				activity = null;
			}
		}
		return activity;
	}

	/**
	 * @return  指定Activity
	 */
	public Activity popActivity(String activityClassName) {
		// Matches full class names, for example "com.fenvezo.light.activity.SearchActivity", and
		// returns the first match from the bottom of the stack. A null name or no match gives
		// null.
		Activity activity = null;
		if (activityClassName != null) {
			if (this.activitys == null) {
				throw new NullPointerException("Must first use init()");
			}
			if (!this.activitys.isEmpty()) {
				for (Iterator i = this.activitys.iterator(); i.hasNext();) {
					Activity next = (Activity) i.next();
					if (next.getClass().getName()
							.equals(activityClassName)) {
						activity = next;
						break;
					}
				}
			}
		}
		return activity;
	}

	/**
	 * @describe：结束activity
	 */
	public void finishActivity() {
		// An empty stack throws the same exception and message as a missing one.
		if (this.activitys == null || this.activitys.size() < 1) {
			throw new NullPointerException("Must first use init()");
		}
		Activity activity = this.activitys.lastElement();
		finishActivity(activity);
	}

	public void finishActivity(Activity activity) {
		if (activity != null) {
			if (this.activitys == null) {
				throw new NullPointerException("Must first use init()");
			}
			// finish() runs before removal, so an activity that is not in the stack is still
			// finished and remove simply returns false.
			activity.finish();
			this.activitys.remove(activity);
		}
	}

	/**
	 * @describe：结束activity并从栈中移除
	 */
	public void removeActivity(Activity activity) {
		finishActivity(activity);
	}

	/**
	 * @describe：结束所有Activity
	 */
	public void finishAllActivity() {
		// Every entry is finished from bottom to top, then the stack is emptied in one step
		// instead of removing entries inside the loop.
		if (!this.activitys.isEmpty()) {
			for (int i = 0; i < this.activitys.size(); i++) {
				this.activitys.get(i).finish();
			}
			this.activitys.clear();
		}
	}

	/**
	 * @describe：退出
	 */
	public void exit(Context context) {
		// Any exception thrown here is swallowed, so activities already finished stay finished.
		try {
			finishAllActivity();
			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			manager.restartPackage(context.getPackageName());
		} catch (Exception e) {
		}
	}

	/**
	 * @describe：栈中Activity数量
	 */
	public int getSize() {
		return this.activitys == null ? 0 : this.activitys.size();
	}

	/**
	 * @describe：清空栈
	 */
	public void clearStack() {
		if (this.activitys != null)
			this.activitys.clear();
	}

}
