/*
 * Offers two static array helpers: building an array with a reference array's runtime element
 * type, and an end-index bounds check.
 */
package arrays

import java.lang.reflect.Array as JArray

object ArrayUtils {
    @JvmStatic
    fun arrayOfNulls(
        reference: Array<Any>,
        size: Int,
    ): Array<Any?> = JArray.newInstance(reference.javaClass.componentType, size) as Array<Any?>

    /**
     * Throws an [IndexOutOfBoundsException] if [toIndex] is greater than [size].
     */
    @JvmStatic
    @Suppress("NOTHING_TO_INLINE")
    inline fun checkToIndex(
        toIndex: Int,
        size: Int,
    ) {
        // A toIndex equal to size passes; only a larger value throws.
        if (toIndex > size) {
            throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
        }
    }
}
