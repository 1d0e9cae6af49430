// Stand-in for Google Play services' Task (com.google.android.gms.tasks), written for Qualador's
// fused-location stand-in: only the members LocationTracker calls.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/**
 * The result of an asynchronous call. Listeners run on the main thread, also when they are added
 * after the task has completed.
 */
class Task<T> internal constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var complete = false
    private var result: T? = null
    private var exception: Exception? = null
    private val successListeners = mutableListOf<(T) -> Unit>()
    private val failureListeners = mutableListOf<(Exception) -> Unit>()

    @Synchronized
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        if (!complete) successListeners += listener
        else if (exception == null) postSuccess(listener)
        return this
    }

    @Synchronized
    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
        if (!complete) failureListeners += listener
        else exception?.let { e -> mainHandler.post { listener(e) } }
        return this
    }

    /** Completes the task with [value]; later completions are ignored. */
    @Synchronized
    internal fun setResult(value: T) {
        // A second completion is dropped silently here, whereas TaskCompletionSource.setResult in
        // Play services throws on a task that is already complete.
        if (complete) return
        complete = true
        result = value
        successListeners.forEach { postSuccess(it) }
        successListeners.clear()
        failureListeners.clear()
    }

    /** Fails the task with [e]; later completions are ignored. */
    @Synchronized
    internal fun setException(e: Exception) {
        if (complete) return
        complete = true
        exception = e
        failureListeners.forEach { listener -> mainHandler.post { listener(e) } }
        successListeners.clear()
        failureListeners.clear()
    }

    @Suppress("UNCHECKED_CAST")
    private fun postSuccess(listener: (T) -> Unit) {
        val value = result as T
        mainHandler.post { listener(value) }
    }
}
