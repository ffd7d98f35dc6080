/*
 * Lazily creates one T from the first argument given to getInstance, using double-checked locking;
 * later arguments are ignored.
 */
package com.veltanix.tc.util

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // Once instance is set the creator is never called again, so dropping it releases
                // what its lambda captured.
                creator = null
                created
            }
        }
    }
}
