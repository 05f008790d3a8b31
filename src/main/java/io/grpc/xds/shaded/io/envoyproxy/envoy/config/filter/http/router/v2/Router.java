/*
 * Holds an immutable protocol buffer message with six router settings: an optional wrapped
 * boolean, three plain booleans, a repeated list of AccessLog messages and a repeated list of
 * strings. It also converts that message to and from the wire format. Bytes enter through PARSER,
 * whose parsing constructor fills the private fields tag by tag. The nested Builder collects
 * values, and buildPartial copies them into a fresh instance through the public static setters at
 * the end of the class. Serialized size and hash are cached after the first call, which holds only
 * because an instance does not change once built.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.http.router.v2;

import app.util.MiscHelpers;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.BoolValue;
import com.google.protobuf.BoolValueOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.accesslog.v2.AccessLog;
import io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.accesslog.v2.AccessLogOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Protobuf type {@code io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.http.router.v2.Router}
 */
public final class Router extends GeneratedMessageV3 implements
    RouterOrBuilder {
private static final long serialVersionUID = 0L;
  // Use Router.newBuilder() to construct.
  private Router(GeneratedMessageV3.Builder<?> builder) {
    // Unlike the no-argument constructor, this leaves upstreamLog_ and strictCheckHeaders_ null.
    // buildPartial must assign them through the static setters before the instance is read.
    super(builder);
  }
  private Router() {
    // Repeated fields start as shared empty lists so getters never see null. An input with no
    // entries for a field keeps the shared list rather than allocating one.
    upstreamLog_ = java.util.Collections.emptyList();
    strictCheckHeaders_ = LazyStringArrayList.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  public Object newInstance(
      UnusedPrivateParameter unused) {
    // The protobuf runtime calls this to obtain a blank instance; the parameter only selects this
    // overload.
    return new Router();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Holds fields whose tags the parsing switch does not handle, so that writeTo can emit them
    // again.
    return this.unknownFields;
  }
  private Router(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-argument constructor first so every field has its empty or false default before
    // any tag is read.
    this();
    // A null registry fails here with NullPointerException, before any bytes are consumed.
    Objects.requireNonNull(extensionRegistry);
    // Bit 0x1 marks that upstreamLog_ has been replaced by a list this parse created, and bit 0x2
    // does the same for strictCheckHeaders_. The finally block uses these bits to freeze only
    // lists made here.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        // Each tag packs the field number and wire type as number*8+type. So 10 is field 1
        // length-delimited (1*8+2), 16 is field 2 varint, 26 is field 3, 32 is field 4, 42 is
        // field 5 (5*8+2) and 48 is field 6. Tag 0 means the input has ended.
        switch (tag) {
          case 0:
            done = true;
            break;
            // Placed before the numbered cases, but Java matches a switch by value and not by
            // order, so only tags without their own case arrive here. A false return from
            // parseUnknownField stops the loop; any other unknown tag is stored in unknownFields.
            default: {
              if (!parseUnknownField(input, unknownFields,
                      extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          // When field 1 occurs more than once, the later value is merged into the earlier one
          // instead of replacing it, as protobuf does for repeated singular message fields.
          case 10: {
            BoolValue.Builder subBuilder = null;
            if (dynamicStats_ != null) {
              subBuilder = dynamicStats_.toBuilder();
            }
            dynamicStats_ = input.readMessage(BoolValue.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(dynamicStats_);
              dynamicStats_ = subBuilder.buildPartial();
            }

            break;
          }
          case 16: {
            // A later occurrence of the same boolean tag simply overwrites the earlier value.
            startChildSpan_ = input.readBool();
            break;
          }
          case 26: {
            // The list is allocated on the first entry only, so an input without field 3 keeps the
            // shared empty list. Each tag 26 appends exactly one AccessLog.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              upstreamLog_ = new ArrayList<AccessLog>();
              mutable_bitField0_ |= 0x00000001;
            }
            upstreamLog_.add(
                input.readMessage(AccessLog.parser(), extensionRegistry));
            break;
          }
          case 32: {
            suppressEnvoyHeaders_ = input.readBool();
            break;
          }
          case 42: {
            // readStringRequireUtf8 throws InvalidProtocolBufferException for bytes that are not
            // valid UTF-8. The catch below then reports that failure together with the partly
            // filled message.
            String s = input.readStringRequireUtf8();
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              strictCheckHeaders_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000002;
            }
            strictCheckHeaders_.add(s);
            break;
          }
          case 48: {
            respectExpectedRqTimeout_ = input.readBool();
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches this partly parsed instance so a caller such as Builder.mergeFrom can still
      // recover the fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Other I/O failures are wrapped, so callers only need to handle
      // InvalidProtocolBufferException from this constructor.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike. Even a partial message therefore holds read-only
      // lists and a built unknown-field set.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        upstreamLog_ = java.util.Collections.unmodifiableList(upstreamLog_);
      }
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        strictCheckHeaders_ = strictCheckHeaders_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return RouterProto.internal_static_envoy_config_filter_http_router_v2_Router_descriptor;
  }

  @Override
  public FieldAccessorTable
      internalGetFieldAccessorTable() {
    return RouterProto.internal_static_envoy_config_filter_http_router_v2_Router_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Router.class, Builder.class);
  }

  public static final int DYNAMIC_STATS_FIELD_NUMBER = 1;
  /**
   * Null means field 1 is absent. This lets hasDynamicStats tell absence apart from a present
   * value of false, which the plain booleans below cannot do.
   */
  private BoolValue dynamicStats_;
  /**
   * <code>.google.protobuf.BoolValue dynamic_stats = 1;</code>
   * @return Whether the dynamicStats field is set.
   */
  @Override
  public boolean hasDynamicStats() {
    return dynamicStats_ != null;
  }
  /**
   * <code>.google.protobuf.BoolValue dynamic_stats = 1;</code>
   * @return The dynamicStats.
   */
  @Override
  public BoolValue getDynamicStats() {
    // An absent value reads as the default BoolValue and is never returned as null.
    return dynamicStats_ == null ? BoolValue.getDefaultInstance() : dynamicStats_;
  }
  /**
   * <code>.google.protobuf.BoolValue dynamic_stats = 1;</code>
   */
  @Override
  public BoolValueOrBuilder getDynamicStatsOrBuilder() {
    return getDynamicStats();
  }

  public static final int START_CHILD_SPAN_FIELD_NUMBER = 2;
  /**
   * A plain proto3 boolean: false is both the default and the unset state, so writeTo omits it.
   */
  private boolean startChildSpan_;
  /**
   * <code>bool start_child_span = 2;</code>
   * @return The startChildSpan.
   */
  @Override
  public boolean getStartChildSpan() {
    return startChildSpan_;
  }

  public static final int UPSTREAM_LOG_FIELD_NUMBER = 3;
  private List<AccessLog> upstreamLog_;
  /**
   * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
   */
  @Override
  public List<AccessLog> getUpstreamLogList() {
    // Returns the stored list itself, without copying.
    return upstreamLog_;
  }
  /**
   * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
   */
  @Override
  public List<? extends AccessLogOrBuilder>
      getUpstreamLogOrBuilderList() {
    return upstreamLog_;
  }
  /**
   * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
   */
  @Override
  public int getUpstreamLogCount() {
    return upstreamLog_.size();
  }
  /**
   * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
   */
  @Override
  public AccessLog getUpstreamLog(int index) {
    // An index outside 0..count-1 throws IndexOutOfBoundsException from List.get.
    return upstreamLog_.get(index);
  }
  /**
   * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
   */
  @Override
  public AccessLogOrBuilder getUpstreamLogOrBuilder(
      int index) {
    return upstreamLog_.get(index);
  }

  public static final int SUPPRESS_ENVOY_HEADERS_FIELD_NUMBER = 4;
  private boolean suppressEnvoyHeaders_;
  /**
   * <code>bool suppress_envoy_headers = 4;</code>
   * @return The suppressEnvoyHeaders.
   */
  @Override
  public boolean getSuppressEnvoyHeaders() {
    return suppressEnvoyHeaders_;
  }

  public static final int STRICT_CHECK_HEADERS_FIELD_NUMBER = 5;
  /**
   * Entries may be held either as String or as UTF-8 ByteString, and the list converts between the
   * two forms on access.
   */
  private LazyStringList strictCheckHeaders_;
  /**
   * <code>repeated string strict_check_headers = 5;</code>
   * @return A list containing the strictCheckHeaders.
   */
  @Override
  public ProtocolStringList
      getStrictCheckHeadersList() {
    // Returns the stored list itself; after parsing it is the read-only view set in the finally
    // block.
    return strictCheckHeaders_;
  }
  /**
   * <code>repeated string strict_check_headers = 5;</code>
   * @return The count of strictCheckHeaders.
   */
  @Override
  public int getStrictCheckHeadersCount() {
    return strictCheckHeaders_.size();
  }
  /**
   * <code>repeated string strict_check_headers = 5;</code>
   * @param index The index of the element to return.
   * @return The strictCheckHeaders at the given index.
   */
  @Override
  public String getStrictCheckHeaders(
      int index) {
    return strictCheckHeaders_.get(index);
  }
  /**
   * <code>repeated string strict_check_headers = 5;</code>
   * @param index The index of the value to return.
   * @return The bytes of the strictCheckHeaders at the given index.
   */
  @Override
  public ByteString
      getStrictCheckHeadersBytes(int index) {
    return strictCheckHeaders_.getByteString(index);
  }

  public static final int RESPECT_EXPECTED_RQ_TIMEOUT_FIELD_NUMBER = 6;
  private boolean respectExpectedRqTimeout_;
  /**
   * <code>bool respect_expected_rq_timeout = 6;</code>
   * @return The respectExpectedRqTimeout.
   */
  @Override
  public boolean getRespectExpectedRqTimeout() {
    return respectExpectedRqTimeout_;
  }

  /**
   * -1 means not yet computed, 1 means true and 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    // The message has no required fields, and nothing here stores 0. The first call therefore
    // records 1, and every call returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in ascending field-number order. An absent message field is skipped, and
    // so is each boolean that is false.
    if (dynamicStats_ != null) {
      output.writeMessage(1, getDynamicStats());
    }
    if (startChildSpan_ != false) {
      output.writeBool(2, startChildSpan_);
    }
    // Each AccessLog becomes its own length-delimited entry under field 3 rather than one packed
    // block.
    for (int i = 0; i < upstreamLog_.size(); i++) {
      output.writeMessage(3, upstreamLog_.get(i));
    }
    if (suppressEnvoyHeaders_ != false) {
      output.writeBool(4, suppressEnvoyHeaders_);
    }
    // the helper writes entry i and yields the next index
    for (int i = 0; i < strictCheckHeaders_.size();
        i = MiscHelpers.writeRawStringAndSum(strictCheckHeaders_, i, output, 5, i, 1)) {
    }
    if (respectExpectedRqTimeout_ != false) {
      output.writeBool(6, respectExpectedRqTimeout_);
    }
    // Unknown fields read during parsing are written last, so a parse followed by a write keeps
    // them.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize caches the result, with -1 meaning not computed. Caching is valid because a
    // built message does not change.
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    // Each branch here must match the corresponding branch in writeTo, or the reported size would
    // disagree with the bytes actually written.
    if (dynamicStats_ != null) {
      size += CodedOutputStream.computeMessageSize(1, getDynamicStats());
    }
    if (startChildSpan_ != false) {
      size += CodedOutputStream.computeBoolSize(2, startChildSpan_);
    }
    for (int i = 0; i < upstreamLog_.size(); i++) {
      size += CodedOutputStream.computeMessageSize(3, upstreamLog_.get(i));
    }
    if (suppressEnvoyHeaders_ != false) {
      size += CodedOutputStream.computeBoolSize(4, suppressEnvoyHeaders_);
    }
    {
      // dataSize sums, through the helper, the encoded size of every string. The one tag byte per
      // entry is added separately just below.
      int dataSize = 0;
      for (int i = 0; i < strictCheckHeaders_.size(); i++) {
        dataSize = MiscHelpers.computeRawStringSize(strictCheckHeaders_, i, dataSize);
      }
      size += dataSize;
      // Tag 42 is below 128, so each entry's tag takes a single varint byte. For example, three
      // headers add 3 on top of dataSize.
      size += 1 * getStrictCheckHeadersList().size();
    }
    if (respectExpectedRqTimeout_ != false) {
      size += CodedOutputStream.computeBoolSize(6, respectExpectedRqTimeout_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // The same reference is equal without any field checks.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof Router)) {
      // Any other type falls back to the comparison inherited from the base class.
      return super.equals(obj);
    }
    Router other = (Router) obj;

    // An absent dynamic_stats differs from a present one even if the present value is false. This
    // follows the has-flag, not the value.
    if (hasDynamicStats() != other.hasDynamicStats()) return false;
    if (hasDynamicStats()) {
      if (!getDynamicStats()
          .equals(other.getDynamicStats())) return false;
    }
    if (getStartChildSpan()
        != other.getStartChildSpan()) return false;
    if (!getUpstreamLogList()
        .equals(other.getUpstreamLogList())) return false;
    if (getSuppressEnvoyHeaders()
        != other.getSuppressEnvoyHeaders()) return false;
    if (!getStrictCheckHeadersList()
        .equals(other.getStrictCheckHeadersList())) return false;
    if (getRespectExpectedRqTimeout()
        != other.getRespectExpectedRqTimeout()) return false;
    // Unknown fields must also match, so two messages that differ only in unrecognized data are
    // not equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed. A hash that really is 0 is simply recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Starts from 41 and the descriptor's hash. Each field is then folded in with its field number
    // through the helper, using the factors 37 and 53.
    hash = (19 * hash) + getDescriptor().hashCode();
    // An absent message or an empty list adds nothing. Messages that equals treats as equal
    // therefore still produce the same hash.
    if (hasDynamicStats()) {
      hash = MiscHelpers.computeMulAddMul(hash, 37, DYNAMIC_STATS_FIELD_NUMBER, 53)
          + getDynamicStats().hashCode();
    }
    hash = MiscHelpers.computeMulAddMul(hash, 37, START_CHILD_SPAN_FIELD_NUMBER, 53)
        + Internal.hashBoolean(getStartChildSpan());
    if (getUpstreamLogCount() > 0) {
      hash = MiscHelpers.computeMulAddMul(hash, 37, UPSTREAM_LOG_FIELD_NUMBER, 53)
          + getUpstreamLogList().hashCode();
    }
    hash = MiscHelpers.computeMulAddMul(hash, 37, SUPPRESS_ENVOY_HEADERS_FIELD_NUMBER, 53)
        + Internal.hashBoolean(getSuppressEnvoyHeaders());
    if (getStrictCheckHeadersCount() > 0) {
      hash = MiscHelpers.computeMulAddMul(hash, 37, STRICT_CHECK_HEADERS_FIELD_NUMBER, 53)
          + getStrictCheckHeadersList().hashCode();
    }
    // The last field is multiplied by 29 before the unknown-field hash is added, which folds
    // unknown fields in as the final step.
    hash = (MiscHelpers.computeMulAddMul(hash, 37, RESPECT_EXPECTED_RQ_TIMEOUT_FIELD_NUMBER, 53)
        + Internal.hashBoolean(getRespectExpectedRqTimeout())) * 29;
    hash = unknownFields.hashCode() + hash;
    memoizedHashCode = hash;
    return hash;
  }

  public static Router parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each overload parses one complete message through PARSER. The ByteBuffer, ByteString and
    // byte[] forms report bad input as InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static Router parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Router parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Router parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Router parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Router parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Router parseFrom(InputStream input)
      throws IOException {
    // The stream forms may also throw a plain IOException raised by the stream itself.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static Router parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static Router parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then only that many bytes, so several messages can
    // follow one another in one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static Router parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static Router parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static Router parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // toBuilder on the default instance returns a plain new Builder, so nothing is merged.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(Router prototype) {
    // Copies the prototype's fields into a fresh builder using the merge rules of
    // mergeFrom(Router).
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Merging the default instance would add nothing, so it is skipped.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  public Message.Builder newBuilderForType(
      BuilderParent parent) {
    // Changes made through this builder are reported to parent, which is needed when the message
    // is edited inside an enclosing builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.http.router.v2.Router}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      RouterOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return RouterProto.internal_static_envoy_config_filter_http_router_v2_Router_descriptor;
    }

    @Override
    public FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RouterProto.internal_static_envoy_config_filter_http_router_v2_Router_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Router.class, Builder.class);
    }

    private Builder() {
      // A builder with no parent. Nested field builders stay unset here and are created only when
      // one is requested.
      super(null);
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      int i = Router.DYNAMIC_STATS_FIELD_NUMBER;
    }
    @Override
    public Builder clear() {
      // Resets every field to its default. An existing upstream_log field builder is emptied in
      // place, while the dynamic_stats one is dropped.
      super.clear();
      if (dynamicStatsBuilder_ == null) {
        dynamicStats_ = null;
      } else {
        dynamicStats_ = null;
        dynamicStatsBuilder_ = null;
      }
      startChildSpan_ = false;

      if (upstreamLogBuilder_ == null) {
        upstreamLog_ = java.util.Collections.emptyList();
        // The shared empty list is immutable, so the ownership bit must be cleared along with it;
        // otherwise the next edit would try to change that shared list.
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        upstreamLogBuilder_.clear();
      }
      suppressEnvoyHeaders_ = false;

      strictCheckHeaders_ = LazyStringArrayList.EMPTY;
      // Same reset for the string list: back to the shared empty list, with bit 0x2 cleared so the
      // next edit makes a copy.
      bitField0_ = (bitField0_ & ~0x00000002);
      respectExpectedRqTimeout_ = false;

      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return RouterProto.internal_static_envoy_config_filter_http_router_v2_Router_descriptor;
    }

    @Override
    public Router getDefaultInstanceForType() {
      return Router.getDefaultInstance();
    }

    @Override
    public Router build() {
      // The message has no required fields, so this check never throws. build and buildPartial
      // therefore give the same result.
      Router result = buildPartial();
      if (!result.isInitialized()) {
        throw AbstractMessage.Builder.newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public Router buildPartial() {
      // Copies builder state into a new Router through the static setters. Lists the builder owned
      // are frozen and their ownership bits cleared. The built message and the builder then share
      // one read-only list, and any later builder edit copies it first.
      Router result = new Router(this);
      // When the nested builder exists, it holds the current value and is built. Otherwise the
      // plain field is passed on, and null means the field is absent.
      Router.setDynamicStats2(result, dynamicStatsBuilder_ == null
          ? dynamicStats_
          : dynamicStatsBuilder_.build());
      Router.setStartChildSpan2(result, startChildSpan_);
      if (upstreamLogBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0)) {
          // Freezing here and clearing bit 0x1 makes ensureUpstreamLogIsMutable copy before the
          // next change, so the built message's list is never altered afterwards.
          upstreamLog_ = java.util.Collections.unmodifiableList(upstreamLog_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        Router.setUpstreamLogOf(result, upstreamLog_);
      } else {
        Router.setUpstreamLogOf(result, upstreamLogBuilder_.build());
      }
      Router.setSuppressEnvoyHeaders2(result, suppressEnvoyHeaders_);
      if (((bitField0_ & 0x00000002) != 0)) {
        // Same freeze-and-release step for the string list, using bit 0x2.
        strictCheckHeaders_ = strictCheckHeaders_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000002);
      }
      Router.setStrictCheckHeadersOf(result, strictCheckHeaders_);
      Router.setRespectExpectedRqTimeout2(result, respectExpectedRqTimeout_);
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // A Router takes the typed field-by-field merge below. Any other Message goes through the
      // reflective merge of the base class.
      if (other instanceof Router) {
        return mergeFrom((Router)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(Router other) {
      // The default instance has nothing to add, so the builder is returned unchanged.
      if (other == Router.getDefaultInstance()) return this;
      // Follows protobuf merge rules: dynamic_stats is merged, and a true boolean overwrites.
      // False is treated as unset and ignored, so a merge can never switch a boolean off.
      if (other.hasDynamicStats()) {
        mergeDynamicStats(other.getDynamicStats());
      }
      if (other.getStartChildSpan() != false) {
        setStartChildSpan(other.getStartChildSpan());
      }
      if (upstreamLogBuilder_ == null) {
        if (!Router.getUpstreamLogOf(other).isEmpty()) {
          // If this builder has no entries of its own, it adopts other's list without copying and
          // clears the ownership bit, so the first local edit copies it. Otherwise other's entries
          // are appended after the existing ones in a private copy.
          if (upstreamLog_.isEmpty()) {
            upstreamLog_ = Router.getUpstreamLogOf(other);
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureUpstreamLogIsMutable();
            upstreamLog_.addAll(Router.getUpstreamLogOf(other));
          }
          onChanged();
        }
      } else {
        if (!Router.getUpstreamLogOf(other).isEmpty()) {
          // An empty field builder is discarded so that other's list can be adopted directly, as
          // in the plain-list case.
          if (upstreamLogBuilder_.isEmpty()) {
            upstreamLogBuilder_.dispose();
            upstreamLogBuilder_ = null;
            upstreamLog_ = Router.getUpstreamLogOf(other);
            bitField0_ = (bitField0_ & ~0x00000001);
            int i = Router.DYNAMIC_STATS_FIELD_NUMBER;
            upstreamLogBuilder_ = null;
          } else {
            // A non-empty field builder keeps its entries, and other's entries are appended after
            // them.
            upstreamLogBuilder_.addAllMessages(Router.getUpstreamLogOf(other));
          }
        }
      }
      if (other.getSuppressEnvoyHeaders() != false) {
        setSuppressEnvoyHeaders(other.getSuppressEnvoyHeaders());
      }
      if (!other.strictCheckHeaders_.isEmpty()) {
        // Same adopt-or-append rule for the strings, reading other's field directly.
        if (strictCheckHeaders_.isEmpty()) {
          strictCheckHeaders_ = other.strictCheckHeaders_;
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          ensureStrictCheckHeadersIsMutable();
          strictCheckHeaders_.addAll(other.strictCheckHeaders_);
        }
        onChanged();
      }
      if (other.getRespectExpectedRqTimeout() != false) {
        setRespectExpectedRqTimeout(other.getRespectExpectedRqTimeout());
      }
      // Unknown fields from other are merged in as well, not replaced.
      mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // If parsing fails partway, the finally block still merges the fields read so far before the
      // exception leaves. unwrapIOException rethrows the underlying IOException when there is one.
      Router parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (Router) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0x1 set means upstreamLog_ is a private ArrayList this builder may change in place. When
     * clear, the list may be shared and must be copied before any change: an empty list, another
     * message's list or one already given to a built message. Bit 0x2 plays the same role for
     * strictCheckHeaders_.
     */
    private int bitField0_;

    /**
     * Holds the value only while dynamicStatsBuilder_ is null. Once the field builder exists it
     * owns the value, and this field stays null.
     */
    private BoolValue dynamicStats_;
    private SingleFieldBuilderV3<
        BoolValue, BoolValue.Builder, BoolValueOrBuilder> dynamicStatsBuilder_;
    /**
     * <code>.google.protobuf.BoolValue dynamic_stats = 1;</code>
     * @return Whether the dynamicStats field is set.
     */
    public boolean hasDynamicStats() {
      // Present if either form holds a value. A field builder counts as present even if nothing
      // was ever set on it.
      return dynamicStatsBuilder_ != null || dynamicStats_ != null;
    }
    /**
     * <code>.google.protobuf.BoolValue dynamic_stats = 1;</code>
     * @return The dynamicStats.
     */
    public BoolValue getDynamicStats() {
      if (dynamicStatsBuilder_ == null) {
        return dynamicStats_ == null ? BoolValue.getDefaultInstance() : dynamicStats_;
      }
      return dynamicStatsBuilder_.getMessage();
    }
    /**
     * <code>.google.protobuf.BoolValue dynamic_stats = 1;</code>
     */
    public Builder setDynamicStats(BoolValue value) {
      if (dynamicStatsBuilder_ == null) {
        // A null value fails here with NullPointerException, before the field is touched.
        Objects.requireNonNull(value);
        dynamicStats_ = value;
        onChanged();
      } else {
        dynamicStatsBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.BoolValue dynamic_stats = 1;</code>
     */
    public Builder setDynamicStats(
        BoolValue.Builder builderForValue) {
      if (dynamicStatsBuilder_ == null) {
        dynamicStats_ = builderForValue.build();
        onChanged();
      } else {
        dynamicStatsBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.google.protobuf.BoolValue dynamic_stats = 1;</code>
     */
    public Builder mergeDynamicStats(BoolValue value) {
      if (dynamicStatsBuilder_ == null) {
        if (dynamicStats_ != null) {
          // An existing value is combined with the incoming one through the helper. With no value
          // yet, the incoming one is taken as it is.
          dynamicStats_ =
            MiscHelpers.mergeBoolValue(dynamicStats_, value);
        } else {
          dynamicStats_ = value;
        }
        onChanged();
      } else {
        dynamicStatsBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.google.protobuf.BoolValue dynamic_stats = 1;</code>
     */
    public Builder clearDynamicStats() {
      if (dynamicStatsBuilder_ == null) {
        // Setting the field to null makes it absent again, so hasDynamicStats returns false and
        // writeTo skips field 1.
        dynamicStats_ = null;
        onChanged();
      } else {
        dynamicStats_ = null;
        dynamicStatsBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.google.protobuf.BoolValue dynamic_stats = 1;</code>
     */
    public BoolValue.Builder getDynamicStatsBuilder() {
      // Switches the field to the field-builder form if needed. Edits made through the returned
      // builder show up in later reads and in buildPartial.
      onChanged();
      return getDynamicStatsFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.BoolValue dynamic_stats = 1;</code>
     */
    public BoolValueOrBuilder getDynamicStatsOrBuilder() {
      if (dynamicStatsBuilder_ != null) {
        return dynamicStatsBuilder_.getMessageOrBuilder();
      } else {
        // Falls back to the default BoolValue so callers never receive null.
        return dynamicStats_ == null ?
            BoolValue.getDefaultInstance() : dynamicStats_;
      }
    }
    /**
     * <code>.google.protobuf.BoolValue dynamic_stats = 1;</code>
     */
    private SingleFieldBuilderV3<
        BoolValue, BoolValue.Builder, BoolValueOrBuilder>
        getDynamicStatsFieldBuilder() {
      if (dynamicStatsBuilder_ == null) {
        // Created from the current value, or from the default BoolValue when the field is absent.
        // The plain field is cleared afterwards so the two forms never both hold data.
        dynamicStatsBuilder_ = new SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder>(getDynamicStats(), getParentForChildren(), isClean());
        dynamicStats_ = null;
      }
      return dynamicStatsBuilder_;
    }

    private boolean startChildSpan_ ;
    /**
     * <code>bool start_child_span = 2;</code>
     * @return The startChildSpan.
     */
    @Override
    public boolean getStartChildSpan() {
      return startChildSpan_;
    }
    /**
     * <code>bool start_child_span = 2;</code>
     * @param value The startChildSpan to set.
     * @return This builder for chaining.
     */
    public Builder setStartChildSpan(boolean value) {

      startChildSpan_ = value;
      // Notifies a parent builder, if there is one, that this builder changed.
      onChanged();
      return this;
    }
    /**
     * <code>bool start_child_span = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearStartChildSpan() {

      startChildSpan_ = false;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared immutable empty list. Bit 0x1 stays clear until
     * ensureUpstreamLogIsMutable makes a copy.
     */
    private List<AccessLog> upstreamLog_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write: makes a private ArrayList the first time an edit is needed and sets bit 0x1,
     * so later edits change that list in place.
     */
    private void ensureUpstreamLogIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        upstreamLog_ = new ArrayList<AccessLog>(upstreamLog_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Once created, this replaces upstreamLog_, which is set to null. Every accessor below checks
     * this builder first for that reason.
     */
    private RepeatedFieldBuilderV3<
        AccessLog, AccessLog.Builder, AccessLogOrBuilder> upstreamLogBuilder_;

    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public List<AccessLog> getUpstreamLogList() {
      if (upstreamLogBuilder_ == null) {
        // Wrapped read-only so callers cannot change the list without going through the ownership
        // bit.
        return java.util.Collections.unmodifiableList(upstreamLog_);
      } else {
        return upstreamLogBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public int getUpstreamLogCount() {
      if (upstreamLogBuilder_ == null) {
        return upstreamLog_.size();
      } else {
        return upstreamLogBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public AccessLog getUpstreamLog(int index) {
      if (upstreamLogBuilder_ == null) {
        return upstreamLog_.get(index);
      } else {
        return upstreamLogBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public Builder setUpstreamLog(
        int index, AccessLog value) {
      if (upstreamLogBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureUpstreamLogIsMutable();
        // An index outside 0..count-1 throws IndexOutOfBoundsException from List.set, after the
        // list may already have been copied.
        upstreamLog_.set(index, value);
        onChanged();
      } else {
        upstreamLogBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public Builder setUpstreamLog(
        int index, AccessLog.Builder builderForValue) {
      if (upstreamLogBuilder_ == null) {
        ensureUpstreamLogIsMutable();
        // The given builder is built at call time, so later edits to builderForValue do not reach
        // this list.
        upstreamLog_.set(index, builderForValue.build());
        onChanged();
      } else {
        upstreamLogBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public Builder addUpstreamLog(AccessLog value) {
      if (upstreamLogBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureUpstreamLogIsMutable();
        upstreamLog_.add(value);
        onChanged();
      } else {
        upstreamLogBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public Builder addUpstreamLog(
        int index, AccessLog value) {
      if (upstreamLogBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureUpstreamLogIsMutable();
        // Inserts at index and shifts later entries right; an index equal to the count appends.
        upstreamLog_.add(index, value);
        onChanged();
      } else {
        upstreamLogBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public Builder addUpstreamLog(
        AccessLog.Builder builderForValue) {
      if (upstreamLogBuilder_ == null) {
        ensureUpstreamLogIsMutable();
        upstreamLog_.add(builderForValue.build());
        onChanged();
      } else {
        upstreamLogBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public Builder addUpstreamLog(
        int index, AccessLog.Builder builderForValue) {
      if (upstreamLogBuilder_ == null) {
        ensureUpstreamLogIsMutable();
        upstreamLog_.add(index, builderForValue.build());
        onChanged();
      } else {
        upstreamLogBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public Builder addAllUpstreamLog(
        Iterable<? extends AccessLog> values) {
      if (upstreamLogBuilder_ == null) {
        ensureUpstreamLogIsMutable();
        // The list is copied first, then values are appended in iteration order.
        AbstractMessageLite.Builder.addAll(
            values, upstreamLog_);
        onChanged();
      } else {
        upstreamLogBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public Builder clearUpstreamLog() {
      if (upstreamLogBuilder_ == null) {
        // Returning to the shared empty list requires clearing bit 0x1, so the next edit makes a
        // fresh copy.
        upstreamLog_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        upstreamLogBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public Builder removeUpstreamLog(int index) {
      if (upstreamLogBuilder_ == null) {
        ensureUpstreamLogIsMutable();
        // Removing shifts later entries left by one, and an index out of range throws.
        upstreamLog_.remove(index);
        onChanged();
      } else {
        upstreamLogBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public AccessLog.Builder getUpstreamLogBuilder(
        int index) {
      // Asking for an element builder switches the whole field to the field-builder form.
      return getUpstreamLogFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public AccessLogOrBuilder getUpstreamLogOrBuilder(
        int index) {
      if (upstreamLogBuilder_ == null) {
        return upstreamLog_.get(index);  } else {
        return upstreamLogBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public List<? extends AccessLogOrBuilder>
         getUpstreamLogOrBuilderList() {
      if (upstreamLogBuilder_ != null) {
        return upstreamLogBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(upstreamLog_);
      }
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public AccessLog.Builder addUpstreamLogBuilder() {
      // Appends a new entry that starts as the default AccessLog and returns its builder for
      // editing.
      return getUpstreamLogFieldBuilder().addBuilder(
          AccessLog.getDefaultInstance());
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public AccessLog.Builder addUpstreamLogBuilder(
        int index) {
      return getUpstreamLogFieldBuilder().addBuilder(
          index, AccessLog.getDefaultInstance());
    }
    /**
     * <code>repeated .envoy.config.filter.accesslog.v2.AccessLog upstream_log = 3;</code>
     */
    public List<AccessLog.Builder>
         getUpstreamLogBuilderList() {
      return getUpstreamLogFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        AccessLog, AccessLog.Builder, AccessLogOrBuilder>
        getUpstreamLogFieldBuilder() {
      if (upstreamLogBuilder_ == null) {
        // Hands over the current list together with its ownership bit, so the field builder knows
        // whether it may change the list in place or must copy it. upstreamLog_ is nulled
        // afterwards.
        upstreamLogBuilder_ = new RepeatedFieldBuilderV3<
                AccessLog, AccessLog.Builder, AccessLogOrBuilder>(
                upstreamLog_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        upstreamLog_ = null;
      }
      return upstreamLogBuilder_;
    }

    private boolean suppressEnvoyHeaders_ ;
    /**
     * <code>bool suppress_envoy_headers = 4;</code>
     * @return The suppressEnvoyHeaders.
     */
    @Override
    public boolean getSuppressEnvoyHeaders() {
      return suppressEnvoyHeaders_;
    }
    /**
     * <code>bool suppress_envoy_headers = 4;</code>
     * @param value The suppressEnvoyHeaders to set.
     * @return This builder for chaining.
     */
    public Builder setSuppressEnvoyHeaders(boolean value) {

      suppressEnvoyHeaders_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>bool suppress_envoy_headers = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearSuppressEnvoyHeaders() {

      suppressEnvoyHeaders_ = false;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared empty LazyStringArrayList, and bit 0x2 marks when a private copy
     * exists.
     */
    private LazyStringList strictCheckHeaders_ = LazyStringArrayList.EMPTY;
    /**
     * Copy-on-write: copies the current entries into a new LazyStringArrayList on the first edit
     * and sets bit 0x2.
     */
    private void ensureStrictCheckHeadersIsMutable() {
      if (!((bitField0_ & 0x00000002) != 0)) {
        strictCheckHeaders_ = new LazyStringArrayList(strictCheckHeaders_);
        bitField0_ |= 0x00000002;
       }
    }
    /**
     * <code>repeated string strict_check_headers = 5;</code>
     * @return A list containing the strictCheckHeaders.
     */
    public ProtocolStringList
        getStrictCheckHeadersList() {
      // A read-only view, so edits must go through the methods below, which respect bit 0x2.
      return strictCheckHeaders_.getUnmodifiableView();
    }
    /**
     * <code>repeated string strict_check_headers = 5;</code>
     * @return The count of strictCheckHeaders.
     */
    public int getStrictCheckHeadersCount() {
      return strictCheckHeaders_.size();
    }
    /**
     * <code>repeated string strict_check_headers = 5;</code>
     * @param index The index of the element to return.
     * @return The strictCheckHeaders at the given index.
     */
    public String getStrictCheckHeaders(
        int index) {
      return strictCheckHeaders_.get(index);
    }
    /**
     * <code>repeated string strict_check_headers = 5;</code>
     * @param index The index of the value to return.
     * @return The bytes of the strictCheckHeaders at the given index.
     */
    public ByteString
        getStrictCheckHeadersBytes(int index) {
      return strictCheckHeaders_.getByteString(index);
    }
    /**
     * <code>repeated string strict_check_headers = 5;</code>
     * @param index The index to set the value at.
     * @param value The strictCheckHeaders to set.
     * @return This builder for chaining.
     */
    public Builder setStrictCheckHeaders(
        int index, String value) {
      // Null is rejected before any copy is made, so a failed call leaves the list untouched.
      Objects.requireNonNull(value);
      ensureStrictCheckHeadersIsMutable();
      strictCheckHeaders_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string strict_check_headers = 5;</code>
     * @param value The strictCheckHeaders to add.
     * @return This builder for chaining.
     */
    public Builder addStrictCheckHeaders(
        String value) {
      Objects.requireNonNull(value);
      ensureStrictCheckHeadersIsMutable();
      strictCheckHeaders_.add(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string strict_check_headers = 5;</code>
     * @param values The strictCheckHeaders to add.
     * @return This builder for chaining.
     */
    public Builder addAllStrictCheckHeaders(
        Iterable<String> values) {
      ensureStrictCheckHeadersIsMutable();
      // Copies first, then appends the strings in iteration order.
      AbstractMessageLite.Builder.addAll(
          values, strictCheckHeaders_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string strict_check_headers = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearStrictCheckHeaders() {
      strictCheckHeaders_ =
        LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000002);;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string strict_check_headers = 5;</code>
     * @param value The bytes of the strictCheckHeaders to add.
     * @return This builder for chaining.
     */
    public Builder addStrictCheckHeadersBytes(
        ByteString value) {
      Objects.requireNonNull(value);
      int i = Router.DYNAMIC_STATS_FIELD_NUMBER;
      // The bytes must be valid UTF-8; checkByteStringIsUtf8 throws otherwise, before the list is
      // copied or changed.
      AbstractMessageLite.checkByteStringIsUtf8(value);
      ensureStrictCheckHeadersIsMutable();
      // Stored as bytes. getStrictCheckHeaders converts the entry to a String when it is read.
      strictCheckHeaders_.add(value);
      onChanged();
      return this;
    }

    private boolean respectExpectedRqTimeout_ ;
    /**
     * <code>bool respect_expected_rq_timeout = 6;</code>
     * @return The respectExpectedRqTimeout.
     */
    @Override
    public boolean getRespectExpectedRqTimeout() {
      return respectExpectedRqTimeout_;
    }
    /**
     * <code>bool respect_expected_rq_timeout = 6;</code>
     * @param value The respectExpectedRqTimeout to set.
     * @return This builder for chaining.
     */
    public Builder setRespectExpectedRqTimeout(boolean value) {

      respectExpectedRqTimeout_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>bool respect_expected_rq_timeout = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearRespectExpectedRqTimeout() {

      respectExpectedRqTimeout_ = false;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces the whole unknown-field set rather than merging into it.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }

  private static final Router
      DEFAULT_INSTANCE;
  static {
    // A shared blank instance built by the no-argument constructor, so its lists are the shared
    // empty ones. newBuilder and toBuilder compare against it by reference.
    DEFAULT_INSTANCE = new Router();
  }

  public static Router getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<Router>
      PARSER = new AbstractParser<Router>() {
    @Override
    public Router parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new Router(input, extensionRegistry);
    }
  };

  public static Parser<Router> parser() {
    return PARSER;
  }

  public static Parser getParser() {
    // Same parser as parser(), returned with a raw type.
    return PARSER;
  }

  @Override
  public Parser<Router> getParserForType() {
    return PARSER;
  }

  @Override
  public Router getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

   /**
    * Static setters that write a Router's private fields from outside its constructors.
    * buildPartial uses them to fill the fresh instance, and each returns the value it assigned.
    */
   public static BoolValue setDynamicStats2(Router router, BoolValue value) {
      router.dynamicStats_ = value;
      return value;
   }

   public static boolean setStartChildSpan2(Router router, boolean value) {
      router.startChildSpan_ = value;
      return value;
   }

   public static List getUpstreamLogOf(Router router) {
      // Returns the list itself without copying; Builder.mergeFrom adopts it directly when the
      // builder's own list is empty.
      return router.upstreamLog_;
   }

   public static List setUpstreamLogOf(Router router, List value) {
      // Stores the given list as it is, so the caller decides whether it is read-only.
      router.upstreamLog_ = value;
      return value;
   }

   public static boolean setSuppressEnvoyHeaders2(Router router, boolean value) {
      router.suppressEnvoyHeaders_ = value;
      return value;
   }

   public static LazyStringList getStrictCheckHeadersOf(Router router) {
      // Returns the stored string list itself, without copying.
      return router.strictCheckHeaders_;
   }

   public static LazyStringList setStrictCheckHeadersOf(Router router, LazyStringList value) {
      // Stores the given list as it is; buildPartial passes a read-only view or the shared empty
      // list.
      router.strictCheckHeaders_ = value;
      return value;
   }

   public static boolean setRespectExpectedRqTimeout2(Router router, boolean value) {
      router.respectExpectedRqTimeout_ = value;
      return value;
   }
}
