/*
 * Keeps up to maxPoolSize released instances in a fixed array used as a stack: acquire pops the
 * most recently released instance or returns null when empty, and release pushes one unless the
 * pool is full.
 */
package pool

open class SimplePool<T : Any>(maxPoolSize: Int) : Pool<T> {
    private val items: Array<Any?>

    private var size = 0

    init {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls(maxPoolSize)
    }

    @Suppress("UNCHECKED_CAST")
    override fun acquire(): T? =
        if (size > 0) {
            val lastPooledIndex = size - 1
            val instance = items[lastPooledIndex] as T
            items[lastPooledIndex] = null
            size--
            instance
        } else {
            null
        }

    override fun release(instance: T): Boolean {
        // Re-releasing an instance already pooled, compared by identity, throws
        // IllegalStateException; when the pool is full, release returns false and keeps nothing.
        check(!contains(instance)) { "Already in the pool!" }
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }

    private fun contains(instance: T): Boolean {
        for (i in 0 until size) if (items[i] === instance) {
            return true
        }
        return false
    }
}
