/*
 * Small stateless top-level helpers, exposed to Java callers as the class MiscHelpers through the
 * file-level JvmName. They fall into a few groups: string concatenation and StringBuilder
 * appenders that return the builder's text, protobuf descriptor lookups, merges and wire-size
 * calculations, Bouncy Castle and Conscrypt provider registration and ASN.1 helpers, gax
 * RetrySettings and gRPC MethodDescriptor builder chains, and short integer or floating-point
 * formulas. No function keeps state between calls; several mutate a map, builder or provider
 * passed in and then hand back a value (often a fresh StringBuilder) so the caller can continue a
 * chain of registrations.
 */
@file:JvmName("MiscHelpers")

package app.util

import android.graphics.Canvas
import android.util.Log
import android.util.SparseArray

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.internal.measurement.zzbl
import com.google.android.gms.internal.measurement.zzh
import com.google.android.gms.measurement.internal.zzfr
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.internal.zzag
import com.google.android.play.core.tasks.zzi
import com.google.api.gax.longrunning.OperationSnapshot
import com.google.api.gax.retrying.RetrySettings
import com.google.api.gax.rpc.OperationCallSettings
import com.google.api.gax.rpc.UnaryCallSettings
import com.google.cloud.dialogflow.v2.ParticipantProto
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.google.common.collect.ImmutableSet
import com.google.longrunning.Operation
import com.google.protobuf.Any as ProtoAny
import com.google.protobuf.BoolValue
import com.google.protobuf.ByteString
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.DescriptorProtos
import com.google.protobuf.Empty
import com.google.protobuf.FieldMask
import com.google.protobuf.GeneratedMessageV3
import com.google.protobuf.LazyStringList
import com.google.protobuf.MapEntry
import com.google.protobuf.MapField
import com.google.protobuf.Struct
import com.google.protobuf.Timestamp
import com.google.protobuf.UInt32Value

import io.grpc.MethodDescriptor
import io.grpc.channelz.v1.ChannelzProto
import io.grpc.protobuf.ProtoUtils
import io.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.BaseProto
import io.grpc.xds.shaded.io.envoyproxy.envoy.config.route.v3.RouteComponentsProto
import io.grpc.xds.shaded.io.envoyproxy.pgv.validate.Validate

import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Collections
import java.util.Hashtable

import kotlin.jvm.internal.InlineMarker
import kotlin.math.cos
import kotlin.math.sin

import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1TaggedObject
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider
import org.bouncycastle.math.ec.ECFieldElement
import org.bouncycastle.pqc.crypto.xmss.XMSSMTParameters
import org.bouncycastle.util.Arrays
import org.conscrypt.OpenSSLProvider
import org.threeten.bp.Duration
import org.threeten.bp.temporal.TemporalField

/**
 * Creates an empty list, stores it under key and returns that same list, so the caller can fill it
 * while the map already holds it; an existing value for key is replaced, and a LinkedHashMap keeps
 * that key at its original insertion position.
 */
fun <K, V> putNewList(map: LinkedHashMap<K, in ArrayList<V>>, key: K): ArrayList<V> =
    ArrayList<V>().also { map.put(key, it) }

/**
 * Both pairs are stored in call order, so if nextKey equals key the second value wins; the
 * returned nextKey lets a caller chain the next insertion.
 */
fun putPairAndReturnKey(map: HashMap<Int, in String>, key: Int, value: String, nextKey: Int, nextValue: String): Int {
    map.put(key, value)
    map.put(nextKey, nextValue)
    return nextKey
}

/**
 * String templates on nullable operands render null as "null", so concatMixed(null, "x", 3, "y")
 * gives "nullx3y"; the same rule holds for every concat helper below.
 */
fun concatMixed(a: String?, b: String?, mid: Int, c: String?): String = a + b + mid + c

/**
 * Same pattern as putNewList for any mutable map; iteration order afterwards depends on the map
 * implementation passed in.
 */
fun <K, V> putNewListIntoMap(map: MutableMap<K, in ArrayList<V>>, key: K): ArrayList<V> {
    val list = ArrayList<V>(); map.put(key, list); return list
}

/**
 * messageTypes lists the file's top-level message descriptors in declaration order; an index
 * outside that list throws IndexOutOfBoundsException, as in the other descriptor lookups here.
 */
fun getParticipantMessageType(index: Int) = ParticipantProto.getDescriptor().messageTypes[index]

fun concat3(a: String?, sep: String?, b: String?): String = a + sep + b

/**
 * Walks the map view of the MapField, so entries come in that map's own order.
 */
fun entryIterator(field: MapField<*, *>) = field.map.entries.iterator()

fun getParticipantBetaMessageType(index: Int) =
    com.google.cloud.dialogflow.v2beta1.ParticipantProto.getDescriptor().messageTypes[index]

fun concat4(a: String?, b: String?, sep: String?, c: String?): String = a + b + sep + c

/**
 * Returns a fresh iterator on each call, so the iterable is walked from its start every time.
 */
fun <T> iterableEntryIterator(
  iterable: Iterable<T>, iterableName: String, function: Function1<*, *>, functionName: String
): Iterator<T> = iterable.iterator()

/**
 * Sums three values with wrapping Int arithmetic and rotates the bits left by d; for a=1, b=2, c=4
 * the sum 7 rotated by 3 gives 56, and only the low five bits of d count, so d=35 acts like d=3.
 */
fun encodeNtlmInt(a: Int, b: Int, c: Int, d: Int): Int = Integer.rotateLeft(a + b + c, d)

fun concat5(a: String?, b: String?, sep1: String?, c: String?, sep2: String?): String =
  a + b + sep1 + c + sep2

/**
 * Each call asks the sequence for a new iterator; a sequence that can be iterated only once throws
 * on a second call.
 */
fun <T> sequenceIteratorChecked(
  sequence: Sequence<T>, sequenceName: String, function: Function1<*, *>, functionName: String
): Iterator<T> = sequence.iterator()

fun getDescriptorMessageType(index: Int) = DescriptorProtos.getDescriptor().messageTypes[index]

/**
 * An ASN1ObjectIdentifier prints as its dotted-number form, so the result is the prefix followed
 * by that dotted string.
 */
fun concatOid(prefix: String?, oid: ASN1ObjectIdentifier?): String =
  prefix + oid

/**
 * The Nothing return type lets callers use this in expression position, for example after an elvis
 * operator, without a cast.
 */
fun noImplException(): Nothing = throw UnsupportedOperationException("Not implemented, should not be called")

fun getChannelzMessageType(index: Int) = ChannelzProto.getDescriptor().messageTypes[index]

fun concatOidSuffix(prefix: String?, oid: ASN1ObjectIdentifier?, suffix: String?): String =
  prefix + oid + suffix

/**
 * Wraps every element collected in seq into one DER SEQUENCE appended to v, then returns a new
 * empty vector so the caller can start gathering the next sequence's elements.
 */
fun addSequenceToVector(seq: ASN1EncodableVector, v: ASN1EncodableVector): ASN1EncodableVector {
  v.add(DERSequence(seq))
  return ASN1EncodableVector()
}

fun getBaseMessageType(index: Int) = BaseProto.getDescriptor().messageTypes[index]

/**
 * Wrapping Int arithmetic; for k=1, u=2, s=3, t=4, mult=5 the result is ((1+2)*3+4)*5 = 65.
 */
fun computeAffineInt(k: Int, u: Int, s: Int, t: Int, mult: Int): Int =
  ((k + u) * s + t) * mult

/**
 * Interning returns a shared canonical instance for equal dotted strings; a malformed identifier
 * string makes the constructor throw IllegalArgumentException.
 */
fun internOid(value: String) = ASN1ObjectIdentifier(value).intern()

fun getRouteComponentsMessageType(index: Int) =
  RouteComponentsProto.getDescriptor().messageTypes[index]

fun concatField(prefix: String?, field: TemporalField?): String =
  prefix + field

/**
 * Field elements are immutable, so each step returns a new element and sq, term and const are left
 * unchanged; the result is sq squared plus term plus const in the curve's field.
 */
fun squareAndAdd(sq: ECFieldElement, term: ECFieldElement, const: ECFieldElement): ECFieldElement =
  sq.square().add(term).add(const)

fun getValidateMessageType(index: Int) = Validate.getDescriptor().messageTypes[index]

/**
 * The builder keeps the appended text after the call, so repeated calls accumulate and each return
 * value contains everything appended so far.
 */
fun appendIntAndChar(builder: StringBuilder, value: Int, suffix: Char): String {
  builder.append(value)
  builder.append(suffix)
  return builder.toString()
}

/**
 * Only the character count of sequence is returned.
 */
fun lengthChecked(
  sequence: CharSequence, sequenceName: String, function: Function1<*, *>, functionName: String
): Int = sequence.length

/**
 * The zzh call runs before the lookup; list[position] then throws IndexOutOfBoundsException when
 * position lies outside the list.
 */
fun <T> getCheckedListItem(kind: zzbl, index: Int, list: List<T>, position: Int): T {
  zzh.zzh(kind.name, index, list)
  return list[position]
}

/**
 * The number is appended as decimal text, then str, with null rendered as "null".
 */
fun appendIntAndString(
  sb: StringBuilder,
  num: Int,
  str: String?,
): String {
  return sb
    .append(num)
    .append(str)
    .toString()
}

/**
 * Builds an XMSS^MT parameter set from height, layer count and tree-digest OID and stores it under
 * key, replacing any earlier entry.
 */
fun putXmssParameters(
  height: Int,
  layers: Int,
  oid: ASN1ObjectIdentifier,
  map: HashMap<Int, in XMSSMTParameters>,
  key: Int
) {
  map.put(key, XMSSMTParameters(height, layers, oid))
}

/**
 * sq[idx] throws IndexOutOfBoundsException for an index outside the sequence, before mapper is
 * invoked.
 */
fun <R> invokeCharAt(sq: CharSequence, idx: Int, mapper: Function1<Char, R>): R =
  mapper.invoke(sq[idx])

fun appendLongAndString(
  sb: StringBuilder,
  n: Long,
  str: String?,
): String {
  return sb
    .append(n)
    .append(str)
    .toString()
}

// Restores the canvas inside the markers that delimit an inlined finally block.
fun restoreCanvasToCount(startMarker: Int, canvas: Canvas, saveCount: Int, endMarker: Int) {
  // The restore between the two markers pops every save above saveCount; Canvas.restoreToCount
  // throws IllegalArgumentException when saveCount is below 1.
  InlineMarker.finallyStart(startMarker)
  canvas.restoreToCount(saveCount)
  InlineMarker.finallyEnd(endMarker)
}

/**
 * The key is built by concatenation, so prefix "item" with idx 2 looks up "item2" and a null
 * prefix looks up "null2"; an absent key yields null.
 */
fun <V> getHashtableKeyWithIndex(prefix: String?, idx: Int, into: Hashtable<String, V>): V? =
  into[prefix + idx]

fun appendKeyValue(sb: StringBuilder, a: String?, b: String?): String {
  sb.append(a)
  sb.append(b)
  return sb.toString()
}

fun logMessage(service: zzfr, message: String?) {
  service.zzay().zzd().zza(message)
}

/**
 * The element is passed as an unsigned value in 0..255 rather than a signed byte.
 */
@ExperimentalUnsignedTypes
fun <R> invokeUByte(bs: UByteArray, index: Int, mapper: Function1<UByte, R>): R = mapper.invoke(bs[index])

fun appendThreeToString(b: StringBuilder, first: String?, second: String?, third: String?): String {
    b.append(first)
    b.append(second)
    b.append(third)
    return b.toString()
}

/**
 * index picks a top-level menu item by position, not by its item id.
 */
fun setMenuItemChecked(view: NavigationView, index: Int, checked: Boolean) {
  view.menu.getItem(index).setChecked(checked)
}

/**
 * The element is passed as an unsigned 32-bit value rather than a signed Int.
 */
@ExperimentalUnsignedTypes
fun <R> invokeUInt(ints: UIntArray, index: Int, mapper: Function1<UInt, R>): R =
  mapper.invoke(ints[index])

fun appendFourToString(b: StringBuilder, first: String?, second: String?, third: String?, fourth: String?): String {
    b.append(first)
    b.append(second)
    b.append(third)
    b.append(fourth)
    return b.toString()
}

// Writes the size of what was written since start, then the field tag.
fun writeSizeAndTag(writer: CodedOutputStream, start: Int, fieldNumber: Int, wireType: Int) {
  // start must be an earlier reading of totalBytesWritten on the same stream; for start=10 and 25
  // bytes written, the varint 15 is written first and the tag after it, so the bytes appear in
  // that order.
  writer.writeUInt32NoTag(writer.totalBytesWritten - start)
  writer.writeTag(fieldNumber, wireType)
}

/**
 * Integer division truncates toward zero: (7+2-3)/4 = 1 and (1-6)/2 = -2; a zero divisor throws
 * ArithmeticException.
 */
fun addSubtractDivide(a: Int, b: Int, c: Int, divisor: Int): Int = (a + b - c) / divisor

fun appendBoolAndString(b: StringBuilder, bool: Boolean, s: String?): String {
    b.append(bool)
    b.append(s)
    return b.toString()
}

/**
 * Returns nothing; the caller reads the builder to get the text.
 */
fun appendClassNameAndString(type: Class<*>, b: StringBuilder, suffix: String?) {
    b.append(type.name)
    b.append(suffix)
}

/**
 * The element is passed as an unsigned 64-bit value rather than a signed Long.
 */
@ExperimentalUnsignedTypes
fun <R> invokeULong(
  longs: ULongArray,
  index: Int,
  mapper: Function1<ULong, R>
): R {
  return mapper.invoke(longs[index])
}

fun appendExceptionMessage(gse: GeneralSecurityException, sb: StringBuilder): String {
  sb.append(gse.message)
  return sb.toString()
}

/**
 * A null exception message is appended as "null", and the whole builder content, including
 * anything appended earlier, is logged at error level.
 */
fun logExceptionMessage(ex: Exception, msg: StringBuilder, tag: String?) {
  msg.append(ex.message)
  Log.e(tag, msg.toString())
}

@ExperimentalUnsignedTypes
fun <R> invokeUShort(shorts: UShortArray, index: Int, mapper: Function1<UShort, R>): R =
  mapper.invoke(shorts[index])

/**
 * A null oid renders as "null" through Kotlin's nullable toString.
 */
fun oidWithSuffix(oid: ASN1ObjectIdentifier?, suffix: String?): String = oid.toString() + suffix

/**
 * Each value gets its own immutable one-element list; if two keys are equal, the later put
 * overwrites the earlier one.
 */
fun putSingletonLists(
  first: String,
  array: SparseArray<List<String>>,
  firstKey: Int,
  second: String,
  secondKey: Int,
  third: String,
  thirdKey: Int,
  fourth: String,
  fourthKey: Int
) {
  array.put(firstKey, Collections.singletonList(first))
  array.put(secondKey, Collections.singletonList(second))
  array.put(thirdKey, Collections.singletonList(third))
  array.put(fourthKey, Collections.singletonList(fourth))
}

/**
 * capacity only sizes the initial buffer, and the builder grows past it; a negative capacity
 * throws NegativeArraySizeException.
 */
fun buildStringTextInt(capacity: Int, a: String?, n: Int): String =
  StringBuilder(capacity).append(a).append(n).toString()

fun logConcat(first: String?, second: String?, tag: String?) {
  Log.e(tag, first + second)
}

fun buildStringTextIntText(capacity: Int, a: String?, n: Int, b: String?): String =
  StringBuilder(capacity).append(a).append(n).append(b).toString()

/**
 * Registers the concatenated class name under key and also under the given OID, so the algorithm
 * can be looked up by either.
 */
fun addConcatAlgorithm(prefix: String?, suffix: String?, provider: ConfigurableProvider, key: String?, oid: ASN1ObjectIdentifier?) {
    provider.addAlgorithm(key, oid, prefix + suffix)
}

fun buildString5(capacity: Int, a: String?, first: Int, b: String?, second: Int): String =
  StringBuilder(capacity).append(a).append(first).append(b).append(second).toString()

// Like String.valueOf, a null string counts as "null".
fun lengthPlus(s: String?, n: Int): Int = s.toString().length + n

fun buildStringTwo(capacity: Int, a: String?, b: String?): String =
  StringBuilder(capacity).append(a).append(b).toString()

/**
 * Appends the three parts in order with no return; a null string part becomes "null".
 */
fun appendStringCharString(b: StringBuilder, a: String?, sep: Char, c: String?) {
    b.append(a)
    b.append(sep)
    b.append(c)
}

fun buildStringCapacity3(capacity: Int, a: String?, b: String?, c: String?): String =
  StringBuilder(capacity).append(a).append(b).append(c).toString()

fun appendFourStrings(b: StringBuilder, a: String?, second: String?, third: String?, suffix: String?) {
    b.append(a)
    b.append(second)
    b.append(third)
    b.append(suffix)
}

fun buildString4(capacity: Int, a: String?, b: String?, c: String?, d: String?): String =
  StringBuilder(capacity).append(a).append(b).append(c).append(d).toString()

/**
 * The registered value is the builder's entire content, so text already in the builder becomes
 * part of the value.
 */
fun addAlgorithmFromBuilder(b: StringBuilder, a: String?, second: String?, provider: ConfigurableProvider, name: String?) {
    b.append(a)
    b.append(second)
    provider.addAlgorithm(name, b.toString())
}

/**
 * Each part goes through String conversion, so a RecyclerView without an adapter or layout manager
 * shows "null" in those slots.
 */
fun appendViewValue(view: RecyclerView, sb: StringBuilder): String {
  sb.append(" ").append(view.toString()).append(", adapter:").append(view.adapter)
    .append(", layout:").append(view.layoutManager).append(", context:").append(view.context)
  return sb.toString()
}

/**
 * Provider.put replaces any earlier value for the same algorithm key; the previous value it
 * returns is discarded.
 */
fun appendAlgorithmFromBuilder(b: StringBuilder, a: String?, second: String?, provider: OpenSSLProvider, algorithm: String?) {
    b.append(a)
    b.append(second)
    provider.put(algorithm, b.toString())
}

fun appendFilePath(file: File, sb: StringBuilder, suffix: String?): String {
  sb.append(file.path)
  sb.append(suffix)
  return sb.toString()
}

/**
 * Registers the builder's entire content, including text appended before this call.
 */
fun addAlgorithmFromAppended(b: StringBuilder, prefix: String?, provider: ConfigurableProvider,
                             name: String?) {
    b.append(prefix)
    provider.addAlgorithm(name, b.toString())
}

/**
 * Truncating division before the add: (10-4)/3 + 2 = 4; prec of zero throws ArithmeticException.
 */
fun divideAddInts(a: Int, b: Int, prec: Int, scale: Int): Int = (a - b) / prec + scale

/**
 * angle is in radians; at angle 0 the result is offset - scale, and at angle pi it is offset +
 * scale.
 */
fun cosineOffset(angle: Double, scale: Double, offset: Double): Double =
  offset - cos(angle) * scale

/**
 * The OID's dotted string is appended, and the builder's whole content becomes the key registered
 * for value.
 */
fun addAlgorithmOid(b: StringBuilder, oid: ASN1ObjectIdentifier?, provider: ConfigurableProvider,
                    value: String?) {
    b.append(oid)
    provider.addAlgorithm(b.toString(), value)
}

fun appendIoMessage(ioe: IOException, b: StringBuilder): String {
  b.append(ioe.message)
  return b.toString()
}

/**
 * angle is in radians; at angle 0 the result is offset, and at angle pi/2 it is offset + scale.
 */
fun sineOffset(angle: Double, scale: Double, offset: Double): Double =
  sin(angle) * scale + offset

/**
 * getInstance throws IllegalArgumentException when the element is not an octet string; the clone
 * gives the caller bytes it can change without altering the sequence's element.
 */
fun addOctetStringFromSequence(sequence: ASN1Sequence, index: Int): ByteArray =
  Arrays.clone(ASN1OctetString.getInstance(sequence.getObjectAt(index)).octets)

fun appendClassNameOnly(type: Class<*>, sb: StringBuilder): String {
  sb.append(type.name)
  return sb.toString()
}

/**
 * getRaw returns either a String or a ByteString, so the matching size routine is chosen; the
 * NoTag variants count the length prefix and content but no tag, so "abc" costs 1 + 3 = 4 bytes
 * before extra is added.
 */
fun computeRawStringSize(list: LazyStringList, index: Int, extra: Int): Int {
  val raw = list.getRaw(index)
  return (if (raw is String) CodedOutputStream.computeStringSizeNoTag(raw)
    else CodedOutputStream.computeBytesSizeNoTag(raw as ByteString)) + extra
}

/**
 * The builder is reused and only its value is replaced, so the key comes from whatever the builder
 * already holds; computeMessageSize counts the tag, the length prefix and the entry body.
 */
fun <K, V> addMapEntrySize(entry: Map.Entry<*, V>, builder: MapEntry.Builder<K, V>, fieldNumber: Int, extra: Int): Int =
  CodedOutputStream.computeMessageSize(fieldNumber, builder.setValue(entry.value).build()) + extra

fun appendClassName(type: Class<*>, b: StringBuilder, suffix: String?): String {
  b.append(type.name)
  b.append(suffix)
  return b.toString()
}

fun appendSequenceSize(seq: ASN1Sequence, b: StringBuilder): String {
    b.append(seq.size())
    return b.toString()
}

/**
 * The add wraps modulo 2^32: UInt.MAX_VALUE plus 1 becomes 0u, and 0u plus -1 becomes
 * UInt.MAX_VALUE.
 */
fun addToUInt(value: UInt, delta: Int): UInt = (value.toInt() + delta).toUInt()

fun appendExceptionText(ex: Exception, b: StringBuilder): String {
  b.append(ex.message)
  return b.toString()
}

fun appendTagNumber(tagged: ASN1TaggedObject, b: StringBuilder): String {
    b.append(tagged.tagNo)
    return b.toString()
}

/**
 * toString of an exception gives its class name, followed by ": message" when a message exists.
 */
fun appendExceptionString(ex: Exception, b: StringBuilder): String {
    b.append(ex.toString())
    return b.toString()
}

fun appendParamClassName(params: CipherParameters, b: StringBuilder): String {
    b.append(params.javaClass.name)
    return b.toString()
}

/**
 * a*b + mult + offset with wrapping Long arithmetic; for 2, 3, 4, 5 the result is 15.
 */
fun computeLongLinear(
  a: Long,
  b: Long,
  mult: Long,
  offset: Long,
): Long {
  return a * b + mult + offset
}

fun appendIllegalArgMessage(ex: IllegalArgumentException, sb: StringBuilder): String {
  sb.append(ex.message)
  return sb.toString()
}

/**
 * The registration and the returned concatenation are independent; the result does not depend on
 * the provider call.
 */
fun addAlgorithmAndConcat(provider: ConfigurableProvider, key: String?, value: String?, first: String?, second: String?): String {
  provider.addAlgorithm(key, value)
  return first + second
}

/**
 * The message is logged before the task object is created and returned.
 */
fun <T> logAndCreateTask(logger: zzag, message: String?, args: Array<Any?>): zzi<T> {
  logger.zzd(message, *args)
  return zzi()
}

fun appendObjectClassName(value: Any, b: StringBuilder): String {
  b.append(value.javaClass.name)
  return b.toString()
}

fun newStringBufferWith(initial: String?): StringBuffer = StringBuffer().append(initial)

/**
 * Linear mapping: value 90 with start 60, scale 0.5 and offset 1 gives (90-60)*0.5 + 1 = 16.
 */
fun getRefreshRate(
  value: Float,
  start: Float,
  scale: Float,
  offset: Float,
): Float {
  return (value - start) * scale + offset
}

fun appendObjectClassNameWith(value: Any, b: StringBuilder, suffix: String?): String {
  b.append(value.javaClass.name)
  b.append(suffix)
  return b.toString()
}

fun newStringBuilderWithChar(c: Char): StringBuilder = StringBuilder().append(c)

/**
 * Converts milliseconds to a threetenbp Duration and returns the same builder, so further setters
 * can be chained.
 */
fun setInitialRetryDelayAndMultiplier(delayMillis: Long, builder: RetrySettings.Builder, multiplier: Double): RetrySettings.Builder =
  builder.setInitialRetryDelay(Duration.ofMillis(delayMillis)).setRetryDelayMultiplier(multiplier)

fun concatChar(s: String?, c: Char): String = s + c

fun newStringBuilderWithCapacity(capacity: Int, initial: String?): StringBuilder =
  StringBuilder(capacity).append(initial)

/**
 * Same chaining as the retry-delay helper, but for the first RPC timeout and its growth factor.
 */
fun setInitialRpcTimeoutAndMultiplier(timeoutMillis: Long, builder: RetrySettings.Builder, multiplier: Double): RetrySettings.Builder =
  builder.setInitialRpcTimeout(Duration.ofMillis(timeoutMillis)).setRpcTimeoutMultiplier(multiplier)

fun concatWithChar(s: String?, c: Char, suffix: String?): String = s + c + suffix

fun newStringBuilderFour(capacity: Int, a: String?, b: String?, c: String?, d: String?): StringBuilder =
  StringBuilder(capacity).append(a).append(b).append(c).append(d)

/**
 * Only the maximum retry delay is given in milliseconds; both RPC timeouts arrive as ready
 * Durations.
 */
fun setMaxRetryDelayAndRpcTimeouts(
  maxDelayMillis: Long,
  builder: RetrySettings.Builder,
  initialRpcTimeout: Duration,
  multiplier: Double,
  maxRpcTimeout: Duration
): RetrySettings.Builder =
  builder.setMaxRetryDelay(Duration.ofMillis(maxDelayMillis)).setInitialRpcTimeout(initialRpcTimeout)
    .setRpcTimeoutMultiplier(multiplier).setMaxRpcTimeout(maxRpcTimeout)

/**
 * Wrapping Int arithmetic: (2*3 + 4)*5 = 50.
 */
fun computeMulAddMul(a: Int, b: Int, c: Int, scale: Int): Int = (a * b + c) * scale

fun newStringBuilderFrom(initial: String?): StringBuilder = StringBuilder().append(initial)

/**
 * The unary settings are built with the retry settings applied and become the operation's initial
 * call.
 */
fun <ReqT, RespT, MetadataT> withInitialCallSettings(
  builder: UnaryCallSettings.Builder<ReqT, OperationSnapshot>,
  settings: RetrySettings,
  operationBuilder: OperationCallSettings.Builder<ReqT, RespT, MetadataT>
): OperationCallSettings.Builder<ReqT, RespT, MetadataT> =
  operationBuilder.setInitialCallSettings(builder.setRetrySettings(settings).build())

fun concatStringInt(s: String?, n: Int): String = s + n

fun newStringBuilderTextIntText(a: String?, n: Int, b: String?): StringBuilder =
  StringBuilder().append(a).append(n).append(b)

/**
 * Guava's immutable list keeps insertion order, allows duplicates and throws NullPointerException
 * on null elements.
 */
fun immutableListOfTwo(first: String, second: String): ImmutableList<String> =
  ImmutableList.builder<String>().add(first).add(second).build()

/**
 * Keeps s from start up to endTrim characters before its end: "abcdef" with endTrim 2 and start 1
 * gives "bcd"; bounds that cross throw StringIndexOutOfBoundsException.
 */
fun substringTrimmed(s: String, endTrim: Int, start: Int): String = s.substring(start, s.length - endTrim)

@Throws(IOException::class)
fun writeRawStringAndSum(list: LazyStringList, index: Int, output: CodedOutputStream, fieldNumber: Int, a: Int, b: Int): Int {
  val raw = list.getRaw(index)
  // A String is written as a UTF-8 field and a ByteString as a bytes field, each with tag and
  // length prefix; the returned sum a+b does not depend on what was written.
  if (raw is String) output.writeString(fieldNumber, raw) else output.writeBytes(fieldNumber, raw as ByteString)
  return a + b
}

fun putTotalTimeoutAndBuild(
  totalTimeoutMillis: Long,
  builder: RetrySettings.Builder,
  mapBuilder: ImmutableMap.Builder<String, RetrySettings>,
  key: String
): ImmutableMap<String, RetrySettings> {
  // Guava's ImmutableMap.Builder.build throws IllegalArgumentException if the same key was put
  // twice on this builder.
  mapBuilder.put(key, builder.setTotalTimeout(Duration.ofMillis(totalTimeoutMillis)).build())
  return mapBuilder.build()
}

/**
 * Appends s[start, end) and then everything from resume onward: "hello world" with 0, 5 and 6
 * appends "helloworld".
 */
fun appendSubstrings(s: String, start: Int, end: Int, builder: StringBuilder, resume: Int): String {
  builder.append(s.substring(start, end))
  builder.append(s.substring(resume))
  return builder.toString()
}

fun newStringBuilderTextIntTextIntText(a: String?, first: Int, b: String?, second: Int, c: String?): StringBuilder =
  StringBuilder().append(a).append(first).append(b).append(second).append(c)

fun <T> putSetAndBuild(
  list: ArrayList<T>,
  builder: ImmutableMap.Builder<String, ImmutableSet<T>>,
  key: String
): ImmutableMap<String, ImmutableSet<T>> {
  // copyOf drops duplicates, keeps first-occurrence order and throws NullPointerException on null
  // elements.
  builder.put(key, ImmutableSet.copyOf(list))
  return builder.build()
}

fun concatIntBetween(prefix: String?, n: Int, suffix: String?): String = prefix + n + suffix

fun newStringBuilderTwo(a: String?, b: String?): StringBuilder = StringBuilder().append(a).append(b)

/**
 * mergeFrom overwrites singular fields only where other holds a non-default value, and
 * buildPartial skips the initialization check; the other merge helpers below follow the same rule.
 */
fun mergeAny(first: ProtoAny, other: ProtoAny): ProtoAny = ProtoAny.newBuilder(first).mergeFrom(other).buildPartial()

fun concatTwoInts(a: String?, first: Int, b: String?, second: Int): String = a + first + b + second

fun newStringBuilderThree(a: String?, b: String?, c: String?): StringBuilder =
  StringBuilder().append(a).append(b).append(c)

fun mergeBoolValue(first: BoolValue, other: BoolValue): BoolValue =
  BoolValue.newBuilder(first).mergeFrom(other).buildPartial()

fun concatLong(prefix: String?, n: Long): String = prefix + n

fun appendTwoAndAddAlgorithm(builder: StringBuilder, a: String?, b: String?, provider: ConfigurableProvider, name: String?): StringBuilder {
  builder.append(a)
  builder.append(b)
  provider.addAlgorithm(name, builder.toString())
  return StringBuilder()
}

/**
 * For first of 10s and 500ns merged with other of 20s and 0ns, the result is 20s and 500ns,
 * because the zero nanos in other are not copied.
 */
fun mergeDuration(first: com.google.protobuf.Duration, other: com.google.protobuf.Duration): com.google.protobuf.Duration =
  com.google.protobuf.Duration.newBuilder(first).mergeFrom(other).buildPartial()

fun concatFragment(prefix: String?, fragment: Fragment?, suffix: String?): String = prefix + fragment + suffix

/**
 * Registers the builder's content under name and returns a new builder seeded with next, so the
 * caller can start the following entry.
 */
fun appendAndAddAlgorithmStartingNext(builder: StringBuilder, a: String?, provider: ConfigurableProvider, name: String?, next: String?): StringBuilder {
  builder.append(a)
  provider.addAlgorithm(name, builder.toString())
  return StringBuilder().append(next)
}

fun sumFour(a: Int, b: Int, c: Int, d: Int): Int = a + b + c + d

fun concatFile(prefix: String?, file: File?): String = prefix + file

fun appendAndAddOidAlgorithm(builder: StringBuilder, a: String?, provider: ConfigurableProvider, name: String?, oid: ASN1ObjectIdentifier?): StringBuilder {
  builder.append(a)
  provider.addAlgorithm(name, oid, builder.toString())
  return StringBuilder()
}

/**
 * The repeated paths of other are appended after those of first, so duplicate paths stay.
 */
fun mergeFieldMask(first: FieldMask, other: FieldMask): FieldMask =
  FieldMask.newBuilder(first).mergeFrom(other).buildPartial()

fun concatIoException(prefix: String?, e: IOException?): String = prefix + e

fun appendOidAndAddAlgorithm(builder: StringBuilder, oid: ASN1ObjectIdentifier?, provider: ConfigurableProvider, value: String?, next: String?): StringBuilder {
  builder.append(oid)
  provider.addAlgorithm(builder.toString(), value)
  return StringBuilder().append(next)
}

/**
 * Map entries from other are added to first's fields, and a key present in both takes other's
 * value.
 */
fun mergeStruct(first: Struct, other: Struct): Struct = Struct.newBuilder(first).mergeFrom(other).buildPartial()

fun concatCharSequence(prefix: String?, sequence: CharSequence?): String = prefix + sequence

fun addAlgorithmStartingNext(provider: ConfigurableProvider, key: String?, value: String?, next: String?): StringBuilder {
  provider.addAlgorithm(key, value)
  return StringBuilder().append(next)
}

/**
 * seconds and nanos are copied only when non-zero in other, so a merged value can mix the two
 * inputs.
 */
fun mergeTimestamp(first: Timestamp, other: Timestamp): Timestamp =
  Timestamp.newBuilder(first).mergeFrom(other).buildPartial()

fun scaleDivideAdd(a: Int, b: Int, divisor: Int, offset: Int): Int = a * b / divisor + offset

/**
 * Both registrations happen in order, so an equal second key replaces the first; a fresh builder
 * is returned for the next entry.
 */
fun addTwoAlgorithms(provider: ConfigurableProvider, firstKey: String?, firstValue: String?, secondKey: String?, secondValue: String?): StringBuilder {
  provider.addAlgorithm(firstKey, firstValue)
  provider.addAlgorithm(secondKey, secondValue)
  return StringBuilder()
}

fun mergeUInt32Value(first: UInt32Value, other: UInt32Value): UInt32Value =
  UInt32Value.newBuilder(first).mergeFrom(other).buildPartial()

fun concatClass(prefix: String?, type: Class<*>?): String = prefix + type

fun addOidAlgorithmStartingNext(provider: ConfigurableProvider, name: String?, oid: ASN1ObjectIdentifier?, value: String?, next: String?): StringBuilder {
  provider.addAlgorithm(name, oid, value)
  return StringBuilder().append(next)
}

/**
 * gRPC's build requires both marshallers, so the request and response marshallers must be set on
 * this builder before it is built.
 */
fun <ReqT, RespT> newMethodBuilder(type: MethodDescriptor.MethodType, fullMethodName: String): MethodDescriptor.Builder<ReqT, RespT> =
  MethodDescriptor.newBuilder<ReqT, RespT>().setType(type).setFullMethodName(fullMethodName)

fun concatException(prefix: String?, e: Exception?): String = prefix + e

/**
 * computeBoolSize counts the tag plus one byte: field 1 gives 1 + 1 = 2 before extra is added.
 */
fun addBoolSize(value: Boolean, fieldNumber: Int, extra: Int): Int =
  CodedOutputStream.computeBoolSize(fieldNumber, value) + extra

/**
 * Only the response marshaller is set here, from the Operation default instance; the request
 * marshaller must already be on the builder.
 */
fun <ReqT> buildWithOperationResponse(builder: MethodDescriptor.Builder<ReqT, Operation>): MethodDescriptor<ReqT, Operation> =
  builder.setResponseMarshaller(ProtoUtils.marshaller(Operation.getDefaultInstance())).build()

fun concatObject(prefix: String?, value: Any?): String = prefix + value

/**
 * Provider.put replaces existing values, so an equal second key overwrites the first; an empty
 * builder is returned for the caller's next entry.
 */
fun putTwoProperties(provider: OpenSSLProvider, firstKey: String?, firstValue: String?, secondKey: String?, secondValue: String?): StringBuilder {
  provider.put(firstKey, firstValue)
  provider.put(secondKey, secondValue)
  return StringBuilder()
}

/**
 * Same as the Operation variant, but the response is parsed as Empty.
 */
fun <ReqT> buildWithEmptyResponse(builder: MethodDescriptor.Builder<ReqT, Empty>): MethodDescriptor<ReqT, Empty> =
  builder.setResponseMarshaller(ProtoUtils.marshaller(Empty.getDefaultInstance())).build()

fun concat2(a: String?, b: String?): String = a + b
