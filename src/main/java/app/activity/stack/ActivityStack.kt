/*
 * Keeps an in-process record of live activities in a Stack, treating the most recently added
 * element as the top, and finishes them one at a time, by class, in bulk, or while ad-SDK
 * activities sit on top. A single shared instance is created lazily, so every caller of
 * getInstance works on the same stack. Activities enter only through addActivity. The finish paths
 * remove the entry from the stack before calling finish, so a second finish request for the same
 * activity finds nothing to do. isActivityOnTop is the exception: it asks the system
 * ActivityManager and does not look at the stack.
 */
package app.activity.stack

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import java.util.Stack

/**
 * 提供 Activity 堆栈管理的工具类。
 * 使用单例模式实现，支持添加、移除、查询 Activity，以及精细化的 Activity 退出逻辑。
 */
class ActivityStack {

    /**
     * 单例访问入口，获取 ActivityStack 单例实例
     */
    companion object {
        const val TAG = "ActivityUtil"

        // 单例实例
        @Volatile
        private var instance: ActivityStack? = null

        // 获取 ActivityStack 的单例实例
        fun getInstance(): ActivityStack {
            // The unlocked volatile read keeps the common path lock-free, and the second null
            // check inside synchronized stops two threads that both saw null from each building an
            // instance.
            return instance ?: synchronized(this) {
                instance ?: ActivityStack().also { instance = it }
            }
        }
    }

    // Activity 堆栈，存储当前任务的 Activity 列表
    val activityStack = Stack<Activity>()

    // 将一个 Activity 从堆栈中移除并执行 finish 操作
    private fun removeAndFinish(activity: Activity?) {
        // The membership check means an activity that was never added, or was already removed, is
        // not finished again here.
        if (activity != null && activityStack.contains(activity)) {
            activityStack.remove(activity)
            activity.finish()
        }
    }

    // 获取堆栈顶部的 Activity，若堆栈为空则返回 null
    fun getTopActivity(): Activity? {
        // The empty check is required because Stack.lastElement throws NoSuchElementException on
        // an empty stack.
        return if (activityStack.isEmpty()) null else activityStack.lastElement()
    }


    // 判断指定类名的 Activity 是否位于当前任务的顶部
    fun isActivityOnTop(context: Context?, activityName: String?): Boolean {
        if (context == null || activityName.isNullOrEmpty()) return false
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the single top task is requested. A null or empty list, or a missing topActivity,
        // gives null, and null never equals the non-empty name, so the method then returns false.
        val topActivity = activityManager.getRunningTasks(1)?.firstOrNull()?.topActivity?.className
        return topActivity == activityName
    }

    // 添加一个 Activity 到堆栈
    fun addActivity(activity: Activity) {
        // Duplicates are not rejected: adding the same activity twice leaves two entries, and one
        // remove call drops only the first.
        activityStack.add(activity)
    }

    // 从堆栈中移除指定的 Activity
    fun removeActivity(activity: Activity?) {
        if (activity != null && activityStack.contains(activity)) {
            activityStack.remove(activity)
        }
    }

    // 获取当前堆栈顶部的 Activity
    fun getCurrentActivity(): Activity? {
        return if (!activityStack.isEmpty()) {
            activityStack.lastElement()
        } else {
            null
        }
    }

    // 清空整个堆栈的 Activity，尝试按顺序关闭它们
    fun clearAll() {
        // Iterates over a copy because finishActivity removes entries from activityStack, and the
        // stack's own fail-fast iterator would throw ConcurrentModificationException.
        for (activity in activityStack.toList()) {
            if (activity != null) {
                finishActivity(activity)
            }
        }
        activityStack.clear()
    }

    // 结束指定的 Activity（如果它在堆栈中）
    fun finishActivity(activity: Activity?) {
        if (activity != null && activityStack.contains(activity)) {
            activityStack.remove(activity)
            activity.finish()
        }
    }

    // 结束指定类型的 Activity（如果它在堆栈中）
    fun finishActivityByClass(clazz: Class<*>) {
        // The match is on the exact runtime class, so subclasses of clazz are skipped, and only
        // the first, oldest matching instance is finished.
        val foundActivity = activityStack.firstOrNull { it.javaClass == clazz }
        if (foundActivity != null) finishActivity(foundActivity)
    }

    // 获取指定类型的 Activity（如果它在堆栈中）
    fun getActivityByClass(cls: Class<*>): Activity? {
        return activityStack.firstOrNull { it.javaClass == cls }
    }

    /**
     * 结束所有非指定类型的 Activity
     * @param clsToKeep 要保留的 Activity 类型
     */
    fun finishAllExcept(clsToKeep: Class<*>) {
        // Loops over a snapshot for the same reason as clearAll. Every instance of clsToKeep
        // stays, including duplicates, and each other activity is removed and finished.
        for (activity in activityStack.toList()) {
            if (activity.javaClass != clsToKeep) {
                finishActivity(activity)
            }
        }
    }

    // 安全退出应用
    fun exitApp() {
        try {
            clearAll()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // finally makes the process exit even if clearAll throws; such an exception is only
            // printed.
            System.exit(0)
        }
    }


    /**
     * 结束堆栈顶部的 Activity。
     */
    fun finishTopActivity() {
        getCurrentActivity()?.let { finishActivity(it) }
    }

    // 从栈顶开始逐个结束堆栈中剩余的 Activity，最后清空堆栈（参数当前未使用）
    fun finishAllRemaining(preservedActivityClass: Class<*>?) {
        while (true) {
            // Each pass takes the current top, and removeAndFinish pops it, so the loop ends once
            // the stack is empty and activities are finished newest first.
            val currentActivity = getCurrentActivity() ?: break
            removeAndFinish(currentActivity)
        }
        activityStack.clear()
    }

    // 结束所有 Activity
    fun finishAllActivities() {
        finishAllRemaining(null)
    }

    /**
     * 清理广告 SDK 相关的 Activity（例如快手、腾讯等广告平台）。
     * 根据 Activity 的类名判断，关闭广告相关的 Activity。
     */
    fun finishAdActivities() {
        // Walks down from the top, finishing activities whose class name contains either package
        // prefix, and stops at the first that does not, so ad activities beneath a normal one
        // stay. Example: with [Main, com.qq.e X, com.kwad.sdk Y], Y and then X are finished and
        // the loop stops at Main.
        var activity = getCurrentActivity()
        while (activity != null) {
            val activityClassName = activity.javaClass.name ?: ""

            // 检查是否为广告相关的 Activity
            if (
                activityClassName.contains("com.kwad.sdk") ||
                activityClassName.contains("com.qq.e")
            ) {
                finishActivity(activity)
            } else {
                break
            }

            // 获取下一个栈顶 Activity
            activity = getCurrentActivity()
        }
    }

}
