/*
 * A stateless object of small helpers. They concatenate strings and append to StringBuilders, log
 * through android Log and UMRTLog, assign FrameLayout.LayoutParams after null checks, pass an
 * element of an unsigned array to a callback, put new lists into maps, and compute an index on
 * kotlin's ArrayDeque by reflection. The null-checking helpers take the caller's parameter name,
 * so Intrinsics can put that name in the exception it throws before any value is dereferenced. No
 * helper keeps state between calls.
 */
package app.view.util

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.umeng.commonsdk.debug.UMLogUtils
import com.umeng.commonsdk.debug.UMRTLog
import kotlin.jvm.internal.Intrinsics

object ViewUtils {

    fun lerp(start: Float, stop: Float, fraction: Float, alignment: Float): Float {
        return alignment + (start - stop) * fraction
    }

    /**
     * toUInt reinterprets the bits, so a negative add wraps modulo 2^32: num 5u with add -1
     * becomes 5u + 4294967295u, which is 4u.
     */
    fun addUInt(num: UInt, add: Int): UInt = num + add.toUInt()

    // 参数名由调用方传入，用于空值检查的异常信息
    fun applyLayoutParams(
        view: View?,
        viewName: String,
        lp: (FrameLayout.LayoutParams.() -> Unit)?,
        lpName: String,
        width: Int,
        height: Int,
    ) {
        // view is checked before lp, so when both are null the exception names viewName. The later
        // !! operators cannot fail, because these checks throw first.
        Intrinsics.checkParameterIsNotNull(view, viewName)
        Intrinsics.checkParameterIsNotNull(lp, lpName)
        // apply runs the caller's lambda on the fresh params before assignment, so the view
        // receives the already-adjusted object.
        view!!.layoutParams = FrameLayout.LayoutParams(width, height).apply(lp!!)
    }
    fun newBuilderAppend3(text: String, num: Int, text1: String): StringBuilder {
        return StringBuilder().append(text).append(num).append(text1)
    }

    fun newBuilderAppendStrings(s1: String, s2: String, s3: String): StringBuilder {
        return StringBuilder().append(s1).append(s2).append(s3)
    }

    fun logException(message: String, e: Exception, tag: String) {
        // Concatenation uses the exception's toString, which holds its class name and message but
        // no stack trace.
        Log.e(tag, message + e)
    }

    fun logThrowable(message: String, e: Throwable, tag: String) {
        Log.e(tag, message + e)
    }

    fun concat(part1: String, part2: String): String {
        return part1 + part2
    }

    fun concatFragment(str1: String, fragment: Fragment, str2: String): String {
        return str1 +  fragment + str2
    }

    fun concat3(segment1: String, segment2: String, segment3: String): String {
        return segment1 + segment2 + segment3
    }

    fun concatIntBetween(prefix: String, value: Int, suffix: String): String {
        return prefix + value + suffix
    }

    fun concatInt(base: String, value: Int): String {
        return base + value
    }

    fun concatLong(base: String, value: Long): String {
        return base + value
    }

    fun <T> concatObject(base: String, value: T): String {
        return base + value
    }

    /**
     * The caller's builder is changed in place and keeps the appended text, and the returned
     * String covers its whole content. Example: builder "id=" with 7 and ';' gives "id=7;".
     */
    fun appendIntAndChar(builder: StringBuilder, value: Int, suffix: Char): String {
        builder.append(value)
        builder.append(suffix)
        return builder.toString()
    }

    fun appendIntAndString(builder: StringBuilder, value: Int, suffix: String): String {
        builder.append(value)
        builder.append(suffix)
        return builder.toString()
    }

    /**
     * Anything already in the builder stays in front of the URL text that UMLogUtils.makeUrl
     * returns.
     */
    fun appendUrl(url: String, builder: StringBuilder): String = builder.append(UMLogUtils.makeUrl(url)).toString()

    fun appendTwo(builder: StringBuilder, str1: String, str2: String): String {
        builder.append(str1)
        builder.append(str2)
        return builder.toString()
    }

    /**
     * An out-of-range index throws from get before invoke is called.
     */
    fun invokeUIntArray(arr: UIntArray, index: Int, invoke: (UInt) -> Any?): Any? = invoke(arr.get(index))

    fun invokeULongArray(arr: ULongArray, index: Int, invoke: (ULong) -> Any?): Any? = invoke(arr.get(index))

    fun invokeUByteArray(arr: UByteArray, index: Int, invoke: (UByte) -> Any?): Any? = invoke(arr.get(index))

    fun invokeCharAt(char: CharSequence, index: Int, invoke: (Char) -> Any?): Any? = invoke(char[index])

    fun invokeUShortArray(arr: UShortArray, index: Int, invoke: (UShort) -> Any?): Any? = invoke(arr.get(index))

    /**
     * Any list already stored under key is replaced, not merged, and the new empty list is
     * returned for the caller to fill. In a LinkedHashMap, putting an existing key again keeps
     * that key's original position.
     */
    fun <K, V> createLinkedListInMap(map: LinkedHashMap<K, ArrayList<V>>, key: K): ArrayList<V> {
        val list = ArrayList<V>()
        map[key] = list
        return list
    }

    fun <K, V> createListInMap(map: MutableMap<K, ArrayList<V>>, key: K): ArrayList<V> {
        val list = ArrayList<V>()
        map[key] = list
        return list
    }

    fun setLayoutParamsGravity(
        view: View?,
        viewName: String,
        lp: (FrameLayout.LayoutParams.() -> Unit)?,
        lpName: String,
        width: Int,
        height: Int,
        gravity: Int,
    ) {
        // Same contract as applyLayoutParams, with gravity passed to the three-argument
        // FrameLayout.LayoutParams constructor.
        Intrinsics.checkParameterIsNotNull(view, viewName)
        Intrinsics.checkParameterIsNotNull(lp, lpName)
        view!!.layoutParams = FrameLayout.LayoutParams(width, height, gravity).apply(lp!!)
    }

    fun setLayoutParamsSizeGravity(view: View?, viewName: String, width: Int, height: Int, gravity: Int) {
        Intrinsics.checkParameterIsNotNull(view, viewName)
        view!!.setLayoutParams(FrameLayout.LayoutParams(width, height, gravity))
    }

    fun setLayoutParamsSize(view: View?, viewName: String, width: Int, height: Int) {
        Intrinsics.checkParameterIsNotNull(view, viewName)
        view!!.setLayoutParams(FrameLayout.LayoutParams(width, height))
    }

    fun checkedLength(sequence: CharSequence?, sequenceName: String, function: Function1<*, *>?, functionName: String): Int {
        // Both arguments must be non-null or Intrinsics throws with the given name, and the result
        // is just the sequence length.
        Intrinsics.checkNotNullParameter(sequence, sequenceName)
        Intrinsics.checkNotNullParameter(function, functionName)
        return sequence!!.length
    }

    fun <K> sequenceIterator(
        sequence: Sequence<K>?,
        sequenceName: String,
        function: Function1<*, *>?,
        functionName: String
    ): Iterator<K> {
        Intrinsics.checkNotNullParameter(sequence, sequenceName)
        Intrinsics.checkNotNullParameter(function, functionName)
        // The iterator is returned unconsumed, so the sequence is not walked here.
        return sequence!!.iterator()
    }

    fun <K> iterableIterator(
        iterable: Iterable<K>?,
        iterableName: String,
        function: Function1<*, *>?,
        functionName: String
    ): Iterator<K> {
        Intrinsics.checkNotNullParameter(iterable, iterableName)
        Intrinsics.checkNotNullParameter(function, functionName)
        return iterable!!.iterator()
    }

    fun logError(throwable: Throwable, builder: StringBuilder, tag: String) {
        // Kotlin turns a null message into the text "null", which is appended after whatever the
        // builder already holds.
        builder.append(throwable.message)
        UMRTLog.e(tag, builder.toString())
    }

    fun newBuilder(s: String): StringBuilder = StringBuilder().append(s)

    fun newBuilderAppend2(s1: String, s2: String): StringBuilder = StringBuilder().append(s1).append(s2)

    // head 与 positiveMod 在 ArrayDeque 中为私有成员，只能通过反射访问
    fun positiveModIndex(source: ArrayDeque<*>, offset: Int, target: ArrayDeque<*>): Int {
        val headField = ArrayDeque::class.java.getDeclaredField("head")
        headField.isAccessible = true
        val positiveMod = ArrayDeque::class.java.getDeclaredMethod("positiveMod", Int::class.javaPrimitiveType)
        positiveMod.isAccessible = true
        // Reads the private head of source, adds offset, and passes the sum to the private
        // positiveMod of target, returning its Int. If the runtime class lacks either member,
        // getDeclaredField or getDeclaredMethod throws before anything is invoked.
        return positiveMod.invoke(target, headField.getInt(source) + offset) as Int
    }

}
