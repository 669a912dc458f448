/*
 * Holds one static stack of activities shared by the whole process. Pushes ignore null, and pop
 * and top return null when the stack is empty. removeAllActivity calls finish on each entry but
 * leaves it in the stack, so entries leave only through popActivity or removeAcitivity.
 */
package yc.bluetooth.blealarm.utils;

import android.app.Activity;

import java.util.Stack;

/***
 * 
 * 应用程序中所有activity管理类
 */

public class ActivityStack {
	private static Stack<Activity> activityStack = new Stack<Activity>();
	
	/**
	 * 添加activity
	 */
	public static void pushActivity(Activity activity) {
		if (activity != null) {
			activityStack.push(activity);
		}
	}

	/**
	 * 弹出栈顶activity
	 */
	public static Activity popActivity() {
		if (activityStack.empty())
			return null;
		else {
			return activityStack.pop();
		}
	}

	/**
	 * 获取当前栈顶的activity
	 */
	public static Activity getTopActivity() {
		if (activityStack.empty())
			return null;
		else {
			return activityStack.lastElement();
		}
	}

	/**
	 * 清除所有Activity
	 */
	public static void removeAllActivity() {
		for (Activity activity : activityStack) {
			activity.finish();
		}
	}

	/**
	 * 移除指定Activity
	 */
	public static void removeAcitivity(Activity activity) {
		activityStack.remove(activity);
	}


}
