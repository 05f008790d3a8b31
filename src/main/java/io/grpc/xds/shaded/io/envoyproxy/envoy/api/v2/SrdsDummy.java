/*
 * A protocol buffer message that reads and writes no fields of its own, so all the data it carries
 * lives in its unknown-field set. Every static parseFrom and parseDelimitedFrom overload goes
 * through the shared PARSER, which calls the stream constructor to copy each tag it reads into
 * that set. Builder collects unknown fields through its merge methods, and buildPartial hands
 * itself to the builder constructor. Equality, hashing, size and writeTo all depend on the unknown
 * fields, and hashing also mixes in the descriptor.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

public final class SrdsDummy extends GeneratedMessageV3 implements SrdsDummyOrBuilder {
  public static final int DUMMY_VALUE = 0;
  /**
   * Shared empty instance. toBuilder and Builder.mergeFrom check for it by identity so they can
   * skip merging, since it holds nothing.
   */
  private static final SrdsDummy DEFAULT_INSTANCE;
  private static final Parser<SrdsDummy> PARSER;
  private static final long serialVersionUID = 0;

  static {
    DEFAULT_INSTANCE = new SrdsDummy();
    // Single parser used by every static parse method. parsePartialFrom only runs the stream
    // constructor, so no initialization check happens at this step.
    PARSER = new AbstractParser<SrdsDummy>() {

      public SrdsDummy parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return new SrdsDummy(input, extensionRegistry);
      }
    };
  }

  private SrdsDummy() {

  }

  /**
   * Reads tags until readTag returns 0 at end of input, or until parseUnknownField returns false,
   * as it does on an end-group tag. For example, input holding one varint field followed by end of
   * data gives a nonzero tag, which is stored as an unknown field, and then a 0 that ends the
   * loop.
   */
  private SrdsDummy(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
    this();
    // Fails with NullPointerException on a null registry before any bytes are read.
    Objects.requireNonNull(extensionRegistry);
    UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
    boolean done = false;
    try {
      while (!done) {
        int tag = input.readTag();
        if (tag == 0) {
          done = true;
        } else {
          if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
            done = true;
          }
        }
      }
    }
    catch (InvalidProtocolBufferException e) {
      // Attaches the partly read message so callers such as Builder.mergeFrom can still recover
      // what was parsed before the error.
      throw e.setUnfinishedMessage(this);
    }
    catch (IOException e) {
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    }
    finally {
      // Runs on success and on failure, so the unfinished message attached to an exception still
      // has the fields read so far.
      this.unknownFields = unknownFields.build();
    }
  }

  private SrdsDummy(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  public static Parser getParser() {
    return PARSER;
  }

  public static Parser<SrdsDummy> parser() {
    return PARSER;
  }


  public static SrdsDummy getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return SrdsProto.internal_static_envoy_api_v2_SrdsDummy_descriptor;
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static Builder newBuilder(SrdsDummy prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  /**
   * Reads a varint length prefix and then exactly that many bytes. This lets several messages
   * share one stream.
   */
  public static SrdsDummy parseDelimitedFrom(InputStream input)
    throws IOException {
    return parseDelimitedWithIOException(PARSER, input);
  }

  public static SrdsDummy parseDelimitedFrom(
    InputStream input,
    ExtensionRegistryLite extensionRegistry)
    throws IOException {
    return parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static SrdsDummy parseFrom(ByteString data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static SrdsDummy parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static SrdsDummy parseFrom(CodedInputStream input) throws IOException {
    return parseWithIOException(PARSER, input);
  }

  public static SrdsDummy parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
    throws IOException {
    return parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static SrdsDummy parseFrom(InputStream input) throws IOException {
    return parseWithIOException(PARSER, input);
  }

  public static SrdsDummy parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
    throws IOException {
    return parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static SrdsDummy parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static SrdsDummy parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static SrdsDummy parseFrom(byte[] data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static SrdsDummy parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  /**
   * Objects of other types fall through to the superclass comparison. Two SrdsDummy values are
   * equal exactly when their unknown-field sets are equal.
   */
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof SrdsDummy)) {
      return super.equals(obj);
    }
    SrdsDummy other = (SrdsDummy) obj;

    if (!unknownFields.equals(other.unknownFields)) {
      return false;
    }
    return true;
  }

  public SrdsDummy getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  public Parser<SrdsDummy> getParserForType() {
    return PARSER;
  }

  /**
   * A memoizedSize of -1 means the size is not yet computed. The size is only the unknown fields'
   * encoded length, so an empty set gives 0 and that 0 is cached.
   */
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }

  /**
   * A memoizedHashCode of 0 means not computed. The hash starts at 41, is multiplied by 19 and the
   * descriptor hash added, then multiplied by 29 and the unknown fields' hash added. If the result
   * is ever exactly 0, it is recomputed on each call.
   */
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Holds -1 for not yet checked, 1 for initialized and 0 for not initialized. No checks run here,
   * so the first call stores 1.
   */
  private byte memoizedIsInitialized = -1;

  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    memoizedIsInitialized = 1;
    return true;
  }

  public FieldAccessorTable internalGetFieldAccessorTable() {
    return SrdsProto.internal_static_envoy_api_v2_SrdsDummy_fieldAccessorTable
      .ensureFieldAccessorsInitialized(
        SrdsDummy.class, Builder.class);
  }

  public Builder newBuilderForType() {
    return newBuilder();
  }

  /**
   * The default instance gets a fresh empty builder. Any other instance gets a builder with its
   * unknown fields merged in.
   */
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
      ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Creates a builder tied to a parent builder, so changes can be reported upward when this
   * message is nested.
   */
  public Message.Builder newBuilderForType(
    BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }

  public Object newInstance(
    UnusedPrivateParameter unused) {
    return new SrdsDummy();
  }

  /**
   * Writes only the unknown fields, which matches getSerializedSize.
   */
  public void writeTo(CodedOutputStream output)
    throws IOException {
    unknownFields.writeTo(output);
  }

  /**
   * Mutable counterpart of SrdsDummy. It accumulates unknown fields through its merge and set
   * methods until build or buildPartial creates a message.
   */
  public static final class Builder extends
    GeneratedMessageV3.Builder<Builder> implements
    SrdsDummyOrBuilder {

    public static final Descriptors.Descriptor getDescriptor() {
      return SrdsProto.internal_static_envoy_api_v2_SrdsDummy_descriptor;
    }

    public FieldAccessorTable internalGetFieldAccessorTable() {
      return SrdsProto.internal_static_envoy_api_v2_SrdsDummy_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
          SrdsDummy.class, Builder.class);
    }

    private Builder() {
      super(null);
      maybeForceBuilderInitialization();
    }

    private Builder(
      BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
      int value = SrdsDummy.DUMMY_VALUE;
    }

    public Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
      return super.addRepeatedField(field, value);
    }

    /**
     * Throws if the result is not initialized. Because isInitialized on the message only ever
     * returns true, this behaves like buildPartial.
     */
    public SrdsDummy build() {
      SrdsDummy result = buildPartial();
      if (!result.isInitialized()) {
        throw AbstractMessage.Builder.newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * The message constructor takes the builder's current unknown fields through super(builder).
     * onBuilt then records that a message was produced.
     */
    public SrdsDummy buildPartial() {
      SrdsDummy result = new SrdsDummy(this);
      onBuilt();
      return result;
    }

    public Builder clear() {
      super.clear();
      return this;
    }

    public Builder clearField(
      Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }

    public Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }

    public Builder clone() {
      return super.clone();
    }

    public SrdsDummy getDefaultInstanceForType() {
      return SrdsDummy.getDefaultInstance();
    }

    public Descriptors.Descriptor getDescriptorForType() {
      return SrdsProto.internal_static_envoy_api_v2_SrdsDummy_descriptor;
    }

    public final boolean isInitialized() {
      return true;
    }

    /**
     * A SrdsDummy argument goes to the typed overload. Any other Message type goes to the
     * superclass's descriptor-based merge.
     */
    public Builder mergeFrom(Message other) {
      if (other instanceof SrdsDummy) {
        return mergeFrom((SrdsDummy) other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merging the default instance changes nothing and returns early. Otherwise the other
     * message's unknown fields are added to this builder's, and onChanged notifies any parent.
     */
    public Builder mergeFrom(SrdsDummy other) {
      if (other == SrdsDummy.getDefaultInstance()) {
        return this;
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * If parsing fails partway, the finally block still merges the partial message taken from the
     * exception. The underlying IOException is then rethrown, so bytes read before the error
     * remain in this builder.
     */
    public Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
      SrdsDummy parsedMessage = null;
      try {
        parsedMessage = (SrdsDummy) SrdsDummy.getParser().parsePartialFrom(input, extensionRegistry);
      }
      catch (InvalidProtocolBufferException e) {
        parsedMessage = (SrdsDummy) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      }
      finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    public Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
      return super.setField(field, value);
    }

    public Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index,
      Object value) {
      return super.setRepeatedField(field, index, value);
    }

    public final Builder
    setUnknownFields(
      final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    /**
     * Adds the given fields to the existing set rather than replacing it. Use setUnknownFields to
     * replace the set.
     */
    public final Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }
}
