// Stand-in for Play services' Task (not served off Google's repository): a task
// that is already complete when handed out, calling each listener at once.
package com.google.android.gms.tasks

class Task<T> internal constructor(private val result: T?, private val error: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { if (error == null) listener(result as T) }
    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { error?.let(listener) }
    fun addOnCompleteListener(listener: (Task<T>) -> Unit) = apply { listener(this) }
}
