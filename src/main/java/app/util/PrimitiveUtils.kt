/*
 * Stateless top-level helpers for concatenating strings, building with StringBuilder, reading one
 * array element as its unsigned type and passing it to a callback, and storing a new list under a
 * map key. Helpers that take a builder append to the caller's builder and return its whole
 * contents, not just the part they appended.
 */
package app.util

import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.Flags
import org.xmlpull.v1.XmlPullParser

/**
 * UInt addition wraps modulo 2^32, and a negative i turns into a large UInt: addUInt(5u, -1) adds
 * 4294967295u and wraps to 4u.
 */
public fun addUInt(
    ui: UInt,
    i: Int,
): UInt = (ui + i.toUInt()).toUInt()

public fun CharSequence.mapCharAt(
    i: Int,
    transform: (Char) -> Any,
): Any = transform(this[i])

/**
 * The Uri is appended using its string form.
 */
public fun concatUri(
    s: String,
    u: Uri,
): String = s + u

public fun concatFragment(
    s: String,
    f: Fragment,
    s2: String,
): String = s + f + s2

public fun concatTwo(
    s: String,
    s2: String,
): String = s + s2

public fun concatThree(
    s1: String,
    s2: String,
    s3: String,
): String = s1 + s2 + s3

/**
 * Text already in the builder is kept: a builder holding "a" with "b" and "c" returns "abc".
 */
public fun appendTwoAndGet(
    builder: StringBuilder,
    s1: String,
    s2: String,
): String {
    builder.append(s1)
    builder.append(s2)
    return builder.toString()
}

public fun XmlPullParser.appendPositionDescription(
    builder: StringBuilder,
    suffix: String,
): String {
    builder.append(positionDescription)
    builder.append(suffix)
    return builder.toString()
}

public fun startBuilder(s: String): StringBuilder = StringBuilder().append(s)

public fun newBuilderWithInt(
    prefix: String,
    number: Int,
    suffix: String,
): StringBuilder =
    StringBuilder()
        .append(prefix)
        .append(number)
        .append(suffix)

public fun newBuilderConcat(
    s1: String,
    s2: String,
): StringBuilder =
    StringBuilder()
        .append(s1)
        .append(s2)

public fun newBuilderConcat3(
    s1: String,
    s2: String,
    s3: String,
): StringBuilder =
    StringBuilder()
        .append(s1)
        .append(s2)
        .append(s3)

/**
 * The conversion keeps the bits, so byte -1 is passed as 255u; an index outside the array throws
 * before transform runs.
 */
public fun ByteArray.mapUByte(
    i: Int,
    transform: (UByte) -> Any,
): Any = transform(this[i].toUByte())

/**
 * Any list already stored under key is replaced, not reused, and the returned list is the stored
 * one, so adding to it changes the map.
 */
public fun putNewListLinked(
    map: LinkedHashMap<Any, ArrayList<Any>>,
    key: Any,
): ArrayList<Any> {
    val list = arrayListOf<Any>()
    map[key] = list
    return list
}

public fun putNewList(
    map: MutableMap<Any, ArrayList<Any>>,
    key: Any,
): ArrayList<Any> {
    val list = arrayListOf<Any>()
    map[key] = list
    return list
}

public fun Flags.BooleanFlagField.getBooleanFlag(
    index: Int,
    msg: String,
): Boolean = get(index)

/**
 * Conversion keeps the bits: -1 is passed as 4294967295u.
 */
public fun IntArray.mapUInt(
    i: Int,
    transform: (UInt) -> Any,
): Any = transform(this[i].toUInt())

public fun LongArray.mapULong(
    i: Int,
    transform: (ULong) -> Any,
): Any = transform(this[i].toULong())

public fun ShortArray.mapUShort(
    i: Int,
    transform: (UShort) -> Any,
): Any = transform(this[i].toUShort())

public fun RecyclerView.appendRecyclerState(builder: StringBuilder): String {
    builder.append(p())
    return builder.toString()
}

public fun concatInt(
    s: String,
    i: Int,
): String = s + i

public fun concatIntAndString(
    s: String,
    i: Int,
    s2: String,
): String = s + i + s2

public fun concatLong(
    s: String,
    l: Long,
): String = s + l
