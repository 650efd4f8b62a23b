/*
 * Wraps single JDK calls (UncheckedIOException, ClassValue, StringJoiner, StampedLock lock views,
 * Arrays.stream) in static methods that keep no state and just forward their arguments; two
 * methods do nothing.
 */
package kotlin.streams.jdk8

import java.io.IOException
import java.io.UncheckedIOException
import java.util.Arrays
import java.util.StringJoiner
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.StampedLock
import java.util.stream.Stream

/**
 * Static wrappers around newer JDK APIs, one call each.
 */
object ApiModelOutline0 {

    @JvmStatic
    fun uncheckedIOException(e: IOException): UncheckedIOException {
        return UncheckedIOException(e)
    }

    @JvmStatic
    fun getClassValue(o: ClassValue<*>, c: Class<*>): Any? {
        // ClassValue computes the value for c on the first get and returns the cached value on
        // later calls.
        return o.get(c)
    }

    @JvmStatic
    fun newStringJoiner(sequence: CharSequence): StringJoiner {
        return StringJoiner(sequence)
    }

    @JvmStatic
    fun asReadLock(lock: StampedLock): Lock {
        // The read view's newCondition throws UnsupportedOperationException.
        return lock.asReadLock()
    }

    @JvmStatic
    fun newStampedLock(): StampedLock {
        return StampedLock()
    }

    @JvmStatic
    fun arrayStream(os: Array<Any?>): Stream<*> {
        return Arrays.stream(os)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun asWriteLock(lock: StampedLock): Lock {
        return lock.asWriteLock()
    }

    @JvmStatic
    fun anotherNoOp() {
    }
}
