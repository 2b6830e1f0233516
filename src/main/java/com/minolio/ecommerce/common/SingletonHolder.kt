package com.minolio.ecommerce.common

/**
 * A generic class that lazily creates a single instance of T from an argument of type A.
 * The creator is dropped once the instance exists.
 * */

class SingletonHolder<out T, in A>(creator: (A) -> T) {
    @Volatile
    private var instance: T? = null
    private var creator: ((A) -> T)? = creator

    /**
     * Later calls return the first instance and ignore argA.
     */
    fun getInstance(argA: A): T {
        // The volatile field is read once so that, after creation, the fast path returns without
        // taking the lock.
        val instanceRead = instance
        if (instanceRead != null) return instanceRead

        return synchronized(this) {
            val instanceSync = instance
            if (instanceSync == null) {
                val newInstance = creator!!(argA)
                instance = newInstance
                // The creator runs at most once. It is only cleared after the instance is set, so
                // the !! above cannot fail.
                creator = null
                newInstance
            } else {
                instanceSync
            }
        }
    }
}
