/*
 * Holds a parsed or built resource locator as an immutable protocol-buffer message, with a scheme
 * number, id, authority and resource-type strings, an optional exact_context ContextParams in a
 * one-member oneof, and a repeated list of nested Directive messages, each carrying either an
 * alternate ResourceLocator or an entry string. Bytes come in through PARSER, whose
 * parsePartialFrom runs the private stream constructor; it reads tag by tag and keeps unrecognized
 * fields so writeTo can emit them again. Each message type has a mutable Builder, and buildPartial
 * copies the builder's state into a fresh instance; toBuilder and mergeFrom go the other way.
 * String fields are stored as either String or ByteString, and each getter caches its converted
 * form back into the field. writeTo and getSerializedSize skip fields left at their default, and
 * the size and hash are memoized on the instance.
 */
package io.grpc.xds.shaded.com.github.xds.core.v3;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A built instance is not changed through its public API apart from the lazy String/ByteString
 * caching; new values come from newBuilder, toBuilder, the parseFrom family or getDefaultInstance.
 */
public final class ResourceLocator extends GeneratedMessageV3 implements ResourceLocatorOrBuilder
{
  private static final long serialVersionUID = 0L;

  // Use ResourceLocator.newBuilder() to construct.
  private ResourceLocator(GeneratedMessageV3.Builder<?> builder) {
    // Used by Builder.buildPartial, which assigns every field of the new instance directly after
    // this call, so the builder's values are not read here.
    super(builder);
  }
  /**
   * Sets every field to its proto3 default. DEFAULT_INSTANCE is built this way, and the stream
   * constructor calls it first, so any field absent from the input keeps these values; directives_
   * starts as the shared immutable empty list.
   */
  private ResourceLocator() {
    scheme_ = 0;
    id_ = "";
    authority_ = "";
    resourceType_ = "";
    directives_ = Collections.emptyList();
  }

  /**
   * Called by the protobuf runtime to make an empty instance of this type; it returns a fresh
   * object rather than DEFAULT_INSTANCE.
   */
  @Override
  public Object newInstance(
      UnusedPrivateParameter unused) {
    return new ResourceLocator();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Each tag is the protobuf key (field number << 3 | wire type): 8 is field 1 as a varint, 18,
   * 26, 34, 42 and 50 are fields 2 to 6 length-delimited. The loop ends on tag 0 (end of input) or
   * when parseUnknownField reports an end-group tag.
   */
  private ResourceLocator(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // The registry is rejected before any bytes are read, so a null registry never produces a
    // partially filled message.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    // Bit 0 records whether directives_ has been replaced by a private ArrayList during this
    // parse; the finally block uses it to decide whether to wrap the list.
    int mutable_bitField0_ = 0;
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // The raw number is stored without checking it against Scheme, so numbers outside the
          // enum, such as 7, survive the parse and are written back by writeTo; getScheme reports
          // them as UNRECOGNIZED.
          case 8: {
            int rawValue = input.readEnum();

            scheme_ = rawValue;
            break;
          }
          // readStringRequireUtf8 throws InvalidProtocolBufferException on malformed UTF-8, so the
          // id, authority and resource type always leave the parser as valid Strings.
          case 18: {
            String s = input.readStringRequireUtf8();

            id_ = s;
            break;
          }
          case 26: {
            String s = input.readStringRequireUtf8();

            authority_ = s;
            break;
          }
          case 34: {
            String s = input.readStringRequireUtf8();

            resourceType_ = s;
            break;
          }
          // A repeated occurrence of field 5 merges into the earlier value instead of replacing
          // it: the earlier ContextParams is turned into a builder, the new one is merged over it
          // and the result rebuilt.
          case 42: {
            ContextParams.Builder subBuilder = null;
            if (contextParamSpecifierCase_ == 5) {
              subBuilder = ((ContextParams) contextParamSpecifier_).toBuilder();
            }
            contextParamSpecifier_ =
                input.readMessage(ContextParams.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((ContextParams) contextParamSpecifier_);
              contextParamSpecifier_ = subBuilder.buildPartial();
            }
            // The case is set only after readMessage returns, so a read that throws leaves the
            // previous oneof state intact in the unfinished message.
            contextParamSpecifierCase_ = 5;
            break;
          }
          // The first directive swaps the shared empty list for a new ArrayList and sets bit 0;
          // later directives append to it. Three field-6 entries give one allocation and three
          // adds, in wire order.
          case 50: {
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              directives_ = new ArrayList<Directive>();
              mutable_bitField0_ |= 0x00000001;
            }
            directives_.add(
                input.readMessage(Directive.parser(), extensionRegistry));
            break;
          }
          // Unrecognized tags are copied into unknownFields so they are kept across a parse and
          // re-serialize cycle; a false return means an end-group tag was reached.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception so
      // Builder.mergeFrom(CodedInputStream, ...) can still merge what was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so even an unfinished message has a directives list that
      // cannot be changed and a built unknown-field set.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        directives_ = Collections.unmodifiableList(directives_);
      }
      this.unknownFields = unknownFields.build();
    }
  }

  /**
   * Descriptor for this message type, used by reflection, the field accessor table and hashCode.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return ResourceLocatorProto.internal_static_xds_core_v3_ResourceLocator_descriptor;
  }

  /**
   * Binds the reflective accessor table to this class and its Builder on first use; later calls
   * reuse the bound table.
   */
  @Override
  public FieldAccessorTable
      internalGetFieldAccessorTable() {
    return ResourceLocatorProto.internal_static_xds_core_v3_ResourceLocator_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ResourceLocator.class, Builder.class);
  }

  // Oneof case 5 holds the exact_context message.
  private int contextParamSpecifierCase_ = 0;
  /**
   * Read only while contextParamSpecifierCase_ is 5, when it holds the exact_context
   * ContextParams; case 0 means no member is set.
   */
  private Object contextParamSpecifier_;
  /**
   * Maps the oneof's stored case number to a constant; each member's number equals its field
   * number, 5 for exact_context.
   */
  public enum ContextParamSpecifierCase
      implements com.google.protobuf.Internal.EnumLite, com.google.protobuf.AbstractMessageLite.InternalOneOfEnum {
    EXACT_CONTEXT(5),
    CONTEXTPARAMSPECIFIER_NOT_SET(0);
    private final int value;
    private ContextParamSpecifierCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static ContextParamSpecifierCase valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Returns null for any number other than 0 and 5; only those two values are ever assigned to
     * the case field.
     */
    public static ContextParamSpecifierCase forNumber(int value) {
      switch (value) {
        case 5: return EXACT_CONTEXT;
        case 0: return CONTEXTPARAMSPECIFIER_NOT_SET;
        default: return null;
      }
    }
    public int getNumber() {
      return this.value;
    }
  };

  /**
   * Case of the context_param_specifier oneof, CONTEXTPARAMSPECIFIER_NOT_SET when exact_context is
   * absent.
   */
  public ContextParamSpecifierCase
  getContextParamSpecifierCase() {
    return ContextParamSpecifierCase.forNumber(
        contextParamSpecifierCase_);
  }

  /**
   * Read-only view shared by Directive and Directive.Builder, so code that only reads a directive
   * can take either.
   */
  public interface DirectiveOrBuilder extends
      MessageOrBuilder {

    boolean hasEntry();
    String getEntry();
    ByteString
        getEntryBytes();

    boolean hasAlt();
    ResourceLocator getAlt();
    ResourceLocatorOrBuilder getAltOrBuilder();

    public Directive.DirectiveCase getDirectiveCase();
  }
  /**
   * A directive is a oneof of two members: alt (field 1), a nested ResourceLocator, which makes
   * locators recursive, and entry (field 2), a string; at most one is set at a time.
   */
  public static final class Directive extends GeneratedMessageV3 implements DirectiveOrBuilder
  {
    private static final long serialVersionUID = 0L;

    // Use Directive.newBuilder() to construct.
    private Directive(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * Leaves directiveCase_ at 0 and directive_ null, which is the empty directive.
     */
    private Directive() {
    }

    @Override
    public Object newInstance(
        UnusedPrivateParameter unused) {
      return new Directive();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Same loop as the outer stream constructor; tag 10 is field 1 and tag 18 is field 2, both
     * length-delimited.
     */
    private Directive(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // A second alt merges into the first only when alt is the current member; if entry was
            // read earlier the case is 2, no merge happens, and the alt replaces it, so the last
            // member on the wire wins.
            case 10: {
              io.grpc.xds.shaded.com.github.xds.core.v3.ResourceLocator.Builder subBuilder = null;
              if (directiveCase_ == 1) {
                subBuilder = ((ResourceLocator) directive_).toBuilder();
              }
              directive_ =
                  input.readMessage(ResourceLocator.parser(), extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom((ResourceLocator) directive_);
                directive_ = subBuilder.buildPartial();
              }
              directiveCase_ = 1;
              break;
            }
            // The entry overwrites whatever the oneof held. Bytes containing an alt followed by an
            // entry end with case 2, and the alt is dropped.
            case 18: {
              String s = input.readStringRequireUtf8();
              directiveCase_ = 2;
              directive_ = s;
              break;
            }
            default: {
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Runs whether parsing succeeds or throws, so the unfinished message handed to the
        // exception still has a built unknown-field set.
        this.unknownFields = unknownFields.build();
      }
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return ResourceLocatorProto.internal_static_xds_core_v3_ResourceLocator_Directive_descriptor;
    }

    @Override
    public FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ResourceLocatorProto.internal_static_xds_core_v3_ResourceLocator_Directive_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Directive.class, Builder.class);
    }

    // Oneof case 1 holds the alt message, case 2 the entry string.
    private int directiveCase_ = 0;
    /**
     * Holds a ResourceLocator when directiveCase_ is 1, and a String or ByteString when it is 2.
     */
    private Object directive_;
    /**
     * Case constants for the directive oneof; ALT and ENTRY carry their field numbers, 1 and 2.
     */
    public enum DirectiveCase
        implements com.google.protobuf.Internal.EnumLite, com.google.protobuf.AbstractMessageLite.InternalOneOfEnum {
      ALT(1),
      ENTRY(2),
      DIRECTIVE_NOT_SET(0);
      private final int value;
      private DirectiveCase(int value) {
        this.value = value;
      }
      /**
       * @param value The number of the enum to look for.
       * @return The enum associated with the given number.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static DirectiveCase valueOf(int value) {
        return forNumber(value);
      }

      public static DirectiveCase forNumber(int value) {
        switch (value) {
          case 1: return ALT;
          case 2: return ENTRY;
          case 0: return DIRECTIVE_NOT_SET;
          default: return null;
        }
      }
      public int getNumber() {
        return this.value;
      }
    };

    public DirectiveCase
    getDirectiveCase() {
      return DirectiveCase.forNumber(
          directiveCase_);
    }

    /**
     * Field numbers also feed into hashCode.
     */
    public static final int ALT_FIELD_NUMBER = 1;
    @Override
    public boolean hasAlt() {
      return directiveCase_ == 1;
    }
    /**
     * Returns the default ResourceLocator rather than null when alt is not the set member, so
     * callers need hasAlt to tell an absent alt from an empty one.
     */
    @Override
    public ResourceLocator getAlt() {
      if (directiveCase_ == 1) {
         return (ResourceLocator) directive_;
      }
      return ResourceLocator.getDefaultInstance();
    }
    @Override
    public ResourceLocatorOrBuilder getAltOrBuilder() {
      if (directiveCase_ == 1) {
         return (ResourceLocator) directive_;
      }
      return ResourceLocator.getDefaultInstance();
    }

    public static final int ENTRY_FIELD_NUMBER = 2;
    @Override
    public boolean hasEntry() {
      return directiveCase_ == 2;
    }
    /**
     * Starts from "" so an unset entry reads as empty. A ByteString held in case 2 is decoded as
     * UTF-8 and stored back, so later calls return the cached String without decoding.
     */
    @Override
    public String getEntry() {
      Object ref = "";
      if (directiveCase_ == 2) {
        ref = directive_;
      }
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (directiveCase_ == 2) {
          directive_ = s;
        }
        return s;
      }
    }
    /**
     * The inverse of getEntry: a String is encoded as UTF-8 and the ByteString is cached back in
     * the field. The field can switch form depending on which getter ran last, but both forms hold
     * the same text.
     */
    @Override
    public ByteString
        getEntryBytes() {
      Object ref = "";
      if (directiveCase_ == 2) {
        ref = directive_;
      }
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        if (directiveCase_ == 2) {
          directive_ = b;
        }
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * -1 means not yet computed, 1 true, 0 false; isInitialized stores 1 and returns true on its
     * first call, and no branch here stores 0.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes only the member that is set, so at most one of fields 1 and 2 is written, followed by
     * the kept unknown fields.
     */
    @Override
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      if (directiveCase_ == 1) {
        output.writeMessage(1, (ResourceLocator) directive_);
      }
      if (directiveCase_ == 2) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 2, directive_);
      }
      unknownFields.writeTo(output);
    }

    /**
     * The size is cached in memoizedSize, where -1 means not yet computed. It must follow the same
     * conditions as writeTo, because callers use it to size buffers and length prefixes.
     */
    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (directiveCase_ == 1) {
        size += CodedOutputStream
          .computeMessageSize(1, (ResourceLocator) directive_);
      }
      if (directiveCase_ == 2) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(2, directive_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Two directives are equal when they have the same case, equal values for the set member and
     * equal unknown fields; an unset case compares only the unknown fields. A non-Directive
     * argument goes to the superclass comparison.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof Directive)) {
        return super.equals(obj);
      }
      Directive other = (Directive) obj;

      if (!getDirectiveCase().equals(other.getDirectiveCase())) return false;
      switch (directiveCase_) {
        case 1:
          if (!getAlt()
              .equals(other.getAlt())) return false;
          break;
        case 2:
          if (!getEntry()
              .equals(other.getEntry())) return false;
          break;
        case 0:
        default:
      }
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    /**
     * Cached in memoizedHashCode, where 0 means not computed, so a hash that happens to equal 0 is
     * recomputed on every call. For an entry, the hash after the descriptor step is h, then 53 *
     * (37 * h + 2) + entry.hashCode().
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) return memoizedHashCode;
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      switch (directiveCase_) {
        case 1:
          hash = (37 * hash) + ALT_FIELD_NUMBER;
          hash = (53 * hash) + getAlt().hashCode();
          break;
        case 2:
          hash = (37 * hash) + ENTRY_FIELD_NUMBER;
          hash = (53 * hash) + getEntry().hashCode();
          break;
        case 0:
        default:
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * The parseFrom overloads all delegate to PARSER, which runs the stream constructor and then
     * checks isInitialized; the InputStream and CodedInputStream forms report I/O failures as
     * IOException, and parseDelimitedFrom reads a varint length prefix first.
     */
    public static Directive parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Directive parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Directive parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Directive parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Directive parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Directive parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Directive parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static Directive parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static Directive parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static Directive parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static Directive parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static Directive parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
      return newBuilder();
    }
    /**
     * The default instance's toBuilder returns an empty Builder without merging anything.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Starts from an empty builder and merges the prototype's set fields into it, so the result
     * can be edited without affecting the prototype.
     */
    public static Builder newBuilder(Directive prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * Skips the merge for the default instance because it has nothing to copy.
     */
    @Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Used for nested builders: the parent is notified through onChanged when this builder is
     * edited.
     */
    @Override
    public Message.Builder newBuilderForType(
        BuilderParent parent) {
      return new Builder(parent);
    }
    /**
     * Mutable form of Directive. The oneof lives in its own directiveCase_/directive_ fields until
     * getAltBuilder is called; from then on the alt value is held by altBuilder_.
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        DirectiveOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return ResourceLocatorProto.internal_static_xds_core_v3_ResourceLocator_Directive_descriptor;
      }

      @Override
      public FieldAccessorTable
          internalGetFieldAccessorTable() {
        return ResourceLocatorProto.internal_static_xds_core_v3_ResourceLocator_Directive_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Directive.class, Builder.class);
      }

      // Construct using io.grpc.xds.shaded.com.github.xds.core.v3.ResourceLocator.Directive.newBuilder()
      private Builder() {
        super(null);
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }

      /**
       * Nothing is created eagerly; getAltFieldBuilder creates the alt field builder the first
       * time it is needed.
       */
      private void maybeForceBuilderInitialization() {
        // Field builders are created lazily.
      }
      /**
       * Resets the oneof to unset; an existing altBuilder_ is kept, and later alt calls go through
       * it.
       */
      @Override
      public Builder clear() {
        super.clear();
        directiveCase_ = 0;
        directive_ = null;
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return ResourceLocatorProto.internal_static_xds_core_v3_ResourceLocator_Directive_descriptor;
      }

      @Override
      public Directive getDefaultInstanceForType() {
        return Directive.getDefaultInstance();
      }

      /**
       * build throws only if isInitialized is false, and Directive.isInitialized only ever returns
       * true, so build returns the same result as buildPartial.
       */
      @Override
      public Directive build() {
        Directive result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * An alt value comes from altBuilder_.build() when that builder exists, otherwise from
       * directive_; an entry is copied in whichever String or ByteString form it currently has.
       * The case is copied last, and onBuilt records that the state has been handed out.
       */
      @Override
      public Directive buildPartial() {
        Directive result = new Directive(this);
        if (directiveCase_ == 1) {
          if (altBuilder_ == null) {
            result.directive_ = directive_;
          } else {
            result.directive_ = altBuilder_.build();
          }
        }
        if (directiveCase_ == 2) {
          result.directive_ = directive_;
        }
        result.directiveCase_ = directiveCase_;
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
      /**
       * A message of the same type uses the typed merge below; any other message goes to the
       * superclass's reflective merge.
       */
      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof Directive) {
          return mergeFrom((Directive)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Merging the default instance does nothing. An alt merges into any alt already set, while
       * an entry replaces what the builder held. For example, a builder holding entry "a" merged
       * with an other holding alt L ends with case 1 and value L, because mergeAlt sees that the
       * current case is not 1.
       */
      public Builder mergeFrom(Directive other) {
        if (other == Directive.getDefaultInstance()) return this;
        switch (other.getDirectiveCase()) {
          case ALT: {
            mergeAlt(other.getAlt());
            break;
          }
          case ENTRY: {
            directiveCase_ = 2;
            directive_ = other.directive_;
            onChanged();
            break;
          }
          case DIRECTIVE_NOT_SET: {
            break;
          }
        }
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses into a new message and then merges it. If parsing fails, the unfinished message is
       * still merged in the finally block before the I/O error is rethrown, so the builder keeps
       * the fields read up to the error.
       */
      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        Directive parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (Directive) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * The builder's own copy of the oneof, separate from the message's fields until buildPartial
       * copies it over.
       */
      private int directiveCase_ = 0;
      private Object directive_;
      public DirectiveCase
          getDirectiveCase() {
        return DirectiveCase.forNumber(
            directiveCase_);
      }

      /**
       * Clears whichever member is set; an existing altBuilder_ keeps its contents but is ignored
       * while the case is 0.
       */
      public Builder clearDirective() {
        directiveCase_ = 0;
        directive_ = null;
        onChanged();
        return this;
      }


      /**
       * Stays null until getAltFieldBuilder runs; from then on it owns the alt value, and
       * directive_ stays null while the case is 1.
       */
      private SingleFieldBuilderV3<
          ResourceLocator, ResourceLocator.Builder, ResourceLocatorOrBuilder> altBuilder_;
      @Override
      public boolean hasAlt() {
        return directiveCase_ == 1;
      }
      /**
       * Reads from altBuilder_ when it exists; either way, an unset alt reads as the default
       * ResourceLocator.
       */
      @Override
      public ResourceLocator getAlt() {
        if (altBuilder_ == null) {
          if (directiveCase_ == 1) {
            return (ResourceLocator) directive_;
          }
          return ResourceLocator.getDefaultInstance();
        } else {
          if (directiveCase_ == 1) {
            return altBuilder_.getMessage();
          }
          return ResourceLocator.getDefaultInstance();
        }
      }
      /**
       * Whichever path is taken, the case becomes 1 and any entry the builder held is replaced.
       */
      public Builder setAlt(ResourceLocator value) {
        if (altBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          directive_ = value;
          onChanged();
        } else {
          altBuilder_.setMessage(value);
        }
        directiveCase_ = 1;
        return this;
      }
      /**
       * The value is built at call time, so later edits to builderForValue do not reach this
       * builder.
       */
      public Builder setAlt(
          ResourceLocator.Builder builderForValue) {
        if (altBuilder_ == null) {
          directive_ = builderForValue.build();
          onChanged();
        } else {
          altBuilder_.setMessage(builderForValue.build());
        }
        directiveCase_ = 1;
        return this;
      }
      /**
       * When alt is already set to something other than the default instance, the current value is
       * copied into a new builder, merged with value and rebuilt. Otherwise value replaces the
       * field outright, including an entry if one was set. The identity check against the default
       * instance avoids copying an empty message.
       */
      public Builder mergeAlt(ResourceLocator value) {
        if (altBuilder_ == null) {
          if (directiveCase_ == 1 &&
              directive_ != ResourceLocator.getDefaultInstance()) {
            directive_ = ResourceLocator.newBuilder((ResourceLocator) directive_)
                .mergeFrom(value).buildPartial();
          } else {
            directive_ = value;
          }
          onChanged();
        } else {
          if (directiveCase_ == 1) {
            altBuilder_.mergeFrom(value);
          } else {
            altBuilder_.setMessage(value);
          }
        }
        directiveCase_ = 1;
        return this;
      }
      /**
       * Clears only when alt is the set member, so an entry survives this call;
       * altBuilder_.clear() still runs whenever that builder exists.
       */
      public Builder clearAlt() {
        if (altBuilder_ == null) {
          if (directiveCase_ == 1) {
            directiveCase_ = 0;
            directive_ = null;
            onChanged();
          }
        } else {
          if (directiveCase_ == 1) {
            directiveCase_ = 0;
            directive_ = null;
          }
          altBuilder_.clear();
        }
        return this;
      }
      /**
       * Calling this switches the oneof to alt even if entry was set, discarding the entry,
       * because getAltFieldBuilder replaces a non-alt value with the default ResourceLocator.
       */
      public  io.grpc.xds.shaded.com.github.xds.core.v3.ResourceLocator.Builder getAltBuilder() {
        return getAltFieldBuilder().getBuilder();
      }
      @Override
      public  io.grpc.xds.shaded.com.github.xds.core.v3.ResourceLocatorOrBuilder getAltOrBuilder() {
        if ((directiveCase_ == 1) && (altBuilder_ != null)) {
          return altBuilder_.getMessageOrBuilder();
        } else {
          if (directiveCase_ == 1) {
            return (ResourceLocator) directive_;
          }
          return ResourceLocator.getDefaultInstance();
        }
      }
      /**
       * Creates the field builder once, starting from the current alt or from the default
       * ResourceLocator, then nulls directive_ because the field builder now owns the value. It
       * always sets the case to 1 and marks the builder changed.
       */
      private SingleFieldBuilderV3<
          ResourceLocator, ResourceLocator.Builder, ResourceLocatorOrBuilder>
          getAltFieldBuilder() {
        if (altBuilder_ == null) {
          if (!(directiveCase_ == 1)) {
            directive_ = ResourceLocator.getDefaultInstance();
          }
          altBuilder_ = new SingleFieldBuilderV3<
              ResourceLocator, ResourceLocator.Builder, ResourceLocatorOrBuilder>(
                  (ResourceLocator) directive_,
                  getParentForChildren(),
                  isClean());
          directive_ = null;
        }
        directiveCase_ = 1;
        onChanged();;
        return altBuilder_;
      }

      @Override
      public boolean hasEntry() {
        return directiveCase_ == 2;
      }
      /**
       * Same lazy UTF-8 decoding and caching as the message's getEntry.
       */
      @Override
      public String getEntry() {
        Object ref = "";
        if (directiveCase_ == 2) {
          ref = directive_;
        }
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (directiveCase_ == 2) {
            directive_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      @Override
      public ByteString
          getEntryBytes() {
        Object ref = "";
        if (directiveCase_ == 2) {
          ref = directive_;
        }
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          if (directiveCase_ == 2) {
            directive_ = b;
          }
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * @param value The entry to set.
       * @return This builder for chaining.
       */
      public Builder setEntry(
          String value) {
        // Null is rejected before the oneof is touched; otherwise the entry replaces any alt held
        // in directive_ and the case becomes 2.
        if (value == null) {
    throw new NullPointerException();
  }
  directiveCase_ = 2;
        directive_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearEntry() {
        // Clears only when entry is the set member, leaving an alt untouched.
        if (directiveCase_ == 2) {
          directiveCase_ = 0;
          directive_ = null;
          onChanged();
        }
        return this;
      }

      /**
       * @param value The bytes for entry to set.
       * @return This builder for chaining.
       */
      public Builder setEntryBytes(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        // Rejects bytes that are not valid UTF-8 with an exception, so getEntry's later decode of
        // this ByteString returns the same text.
        AbstractMessageLite.checkByteStringIsUtf8(value);
        directiveCase_ = 2;
        directive_ = value;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }

    }

    /**
     * Shared empty Directive. toBuilder, mergeFrom and mergeAlt compare against it by identity, so
     * it must be the single instance returned by getDefaultInstance.
     */
    private static final Directive DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new Directive();
    }

    public static Directive getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * parsePartialFrom runs the stream constructor; AbstractParser's parseFrom methods wrap it
     * with the initialization check and input handling.
     */
    private static final Parser<Directive>
        PARSER = new AbstractParser<Directive>() {
      @Override
      public Directive parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new Directive(input, extensionRegistry);
      }
    };

    public static Parser<Directive> parser() {
      return PARSER;
    }

    @Override
    public Parser<Directive> getParserForType() {
      return PARSER;
    }

    @Override
    public Directive getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Values of the scheme field. XDSTP (0) is the default and is never written by writeTo;
   * UNRECOGNIZED represents any wire number not listed here.
   */
  public enum Scheme
      implements ProtocolMessageEnum {
    XDSTP(0),
    HTTP(1),
    FILE(2),
    UNRECOGNIZED(-1),
    ;

    public static final int XDSTP_VALUE = 0;
    public static final int HTTP_VALUE = 1;
    public static final int FILE_VALUE = 2;


    /**
     * UNRECOGNIZED throws instead of returning its -1, so setScheme(UNRECOGNIZED) fails here
     * rather than storing that number.
     */
    @Override
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return this.value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static Scheme valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Returns null for numbers other than 0, 1 and 2; getScheme turns that null into UNRECOGNIZED.
     */
    public static Scheme forNumber(int value) {
      switch (value) {
        case 0: return XDSTP;
        case 1: return HTTP;
        case 2: return FILE;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<Scheme>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Lookup the protobuf runtime uses to map wire numbers to constants; it gives the same results
     * as forNumber.
     */
    private static final Internal.EnumLiteMap<
        Scheme> internalValueMap =
          new Internal.EnumLiteMap<Scheme>() {
            @Override
            public Scheme findValueByNumber(int number) {
              return Scheme.forNumber(number);
            }
          };

    /**
     * Indexes the descriptor's values by ordinal, so the declaration order XDSTP, HTTP, FILE must
     * match the descriptor's order; UNRECOGNIZED, declared last, has no descriptor and throws.
     */
    @Override
    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      if (this == UNRECOGNIZED) {
        throw new IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      return getDescriptor().getValues().get(ordinal());
    }

    @Override
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }

    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      return ResourceLocator.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final Scheme[] VALUES = values();

    /**
     * A descriptor from another enum type is rejected; index -1 maps to UNRECOGNIZED, and any
     * other index selects the constant at that position.
     */
    public static Scheme valueOf(
        Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private Scheme(int value) {
      this.value = value;
    }

  }

  public static final int SCHEME_FIELD_NUMBER = 1;
  /**
   * Raw wire number, which may lie outside the enum; for 7, getSchemeValue returns 7, getScheme
   * returns UNRECOGNIZED, and writeTo writes 7 back.
   */
  private int scheme_;
  /**
   * @return The enum numeric value on the wire for scheme.
   */
  @Override public int getSchemeValue() {
    return scheme_;
  }
  /**
   * @return The scheme.
   */
  @Override public Scheme getScheme() {
    @SuppressWarnings("deprecation")
    Scheme result = Scheme.valueOf(scheme_);
    return result == null ? Scheme.UNRECOGNIZED : result;
  }

  public static final int ID_FIELD_NUMBER = 2;
  /**
   * Holds a String or a ByteString for the same text; it is volatile because the getters replace
   * it with the converted form after construction.
   */
  private volatile Object id_;
  /**
   * @return The id.
   */
  @Override
  public String getId() {
    // Decodes a ByteString once and caches the String, so repeated calls return the same object.
    Object ref = id_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      id_ = s;
      return s;
    }
  }
  /**
   * @return The bytes for id.
   */
  @Override
  public ByteString
      getIdBytes() {
    // Encodes a String once as UTF-8 and caches the ByteString for later serialization.
    Object ref = id_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      id_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int AUTHORITY_FIELD_NUMBER = 3;
  /**
   * Uses the same String/ByteString caching as id_; resourceType_ below follows the same pattern.
   */
  private volatile Object authority_;
  /**
   * @return The authority.
   */
  @Override
  public String getAuthority() {
    Object ref = authority_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      authority_ = s;
      return s;
    }
  }
  /**
   * @return The bytes for authority.
   */
  @Override
  public ByteString
      getAuthorityBytes() {
    Object ref = authority_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      authority_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int RESOURCE_TYPE_FIELD_NUMBER = 4;
  private volatile Object resourceType_;
  /**
   * @return The resourceType.
   */
  @Override
  public String getResourceType() {
    Object ref = resourceType_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      resourceType_ = s;
      return s;
    }
  }
  /**
   * @return The bytes for resourceType.
   */
  @Override
  public ByteString
      getResourceTypeBytes() {
    Object ref = resourceType_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      resourceType_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int EXACT_CONTEXT_FIELD_NUMBER = 5;
  /**
   * @return Whether the exactContext field is set.
   */
  @Override
  public boolean hasExactContext() {
    return contextParamSpecifierCase_ == 5;
  }
  /**
   * @return The exactContext.
   */
  @Override
  public ContextParams getExactContext() {
    // Returns the default ContextParams rather than null when exact_context is not set;
    // hasExactContext tells the two apart.
    if (contextParamSpecifierCase_ == 5) {
       return (ContextParams) contextParamSpecifier_;
    }
    return ContextParams.getDefaultInstance();
  }
  @Override
  public ContextParamsOrBuilder getExactContextOrBuilder() {
    if (contextParamSpecifierCase_ == 5) {
       return (ContextParams) contextParamSpecifier_;
    }
    return ContextParams.getDefaultInstance();
  }

  public static final int DIRECTIVES_FIELD_NUMBER = 6;
  /**
   * Getters return this list itself without copying. The parse and build paths shown here assign
   * either the shared empty list or a list wrapped as unmodifiable.
   */
  private List<Directive> directives_;
  @Override
  public List<Directive> getDirectivesList() {
    return directives_;
  }
  @Override
  public List<? extends DirectiveOrBuilder>
      getDirectivesOrBuilderList() {
    return directives_;
  }
  @Override
  public int getDirectivesCount() {
    return directives_.size();
  }
  @Override
  public Directive getDirectives(int index) {
    return directives_.get(index);
  }
  @Override
  public DirectiveOrBuilder getDirectivesOrBuilder(
      int index) {
    return directives_.get(index);
  }

  /**
   * Same memo convention as Directive: isInitialized stores 1 on its first call and returns true,
   * and nothing here stores 0.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Fields are written in field-number order and unknown fields last; getSerializedSize must stay
   * in step with every condition here.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    if (scheme_ != Scheme.XDSTP.getNumber()) {
      output.writeEnum(1, scheme_);
    }
    // isStringEmpty accepts either stored form, so no conversion is triggered just to test for an
    // empty value.
    if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(id_)) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 2, id_);
    }
    if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(authority_)) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 3, authority_);
    }
    if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(resourceType_)) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 4, resourceType_);
    }
    // exact_context is written whenever it is the set member, even when it holds an empty
    // ContextParams, because presence is carried by the case, not by the value.
    if (contextParamSpecifierCase_ == 5) {
      output.writeMessage(5, (ContextParams) contextParamSpecifier_);
    }
    for (int i = 0; i < directives_.size(); i++) {
      output.writeMessage(6, directives_.get(i));
    }
    unknownFields.writeTo(output);
  }

  /**
   * Example: with only id "ab" set, the size is 1 tag byte + 1 length byte + 2 data bytes = 4,
   * plus the unknown fields; the result is cached in memoizedSize.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (scheme_ != Scheme.XDSTP.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(1, scheme_);
    }
    if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(id_)) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(2, id_);
    }
    if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(authority_)) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(3, authority_);
    }
    if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(resourceType_)) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(4, resourceType_);
    }
    if (contextParamSpecifierCase_ == 5) {
      size += CodedOutputStream
        .computeMessageSize(5, (ContextParams) contextParamSpecifier_);
    }
    for (int i = 0; i < directives_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(6, directives_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * The scheme is compared by raw number, so two unrecognized values are equal only when their
   * numbers match. The strings are compared through the getters, which converts them to String
   * form; then the directive lists are compared element by element, then the oneof case and value,
   * then the unknown fields.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ResourceLocator)) {
      return super.equals(obj);
    }
    ResourceLocator other = (ResourceLocator) obj;

    if (scheme_ != other.scheme_) return false;
    if (!getId()
        .equals(other.getId())) return false;
    if (!getAuthority()
        .equals(other.getAuthority())) return false;
    if (!getResourceType()
        .equals(other.getResourceType())) return false;
    if (!getDirectivesList()
        .equals(other.getDirectivesList())) return false;
    if (!getContextParamSpecifierCase().equals(other.getContextParamSpecifierCase())) return false;
    switch (contextParamSpecifierCase_) {
      case 5:
        if (!getExactContext()
            .equals(other.getExactContext())) return false;
        break;
      case 0:
      default:
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  /**
   * Combines the same fields that equals compares, so equal messages hash alike. The result is
   * memoized, and 0 means not yet computed.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) return memoizedHashCode;
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + SCHEME_FIELD_NUMBER;
    hash = (53 * hash) + scheme_;
    hash = (37 * hash) + ID_FIELD_NUMBER;
    hash = (53 * hash) + getId().hashCode();
    hash = (37 * hash) + AUTHORITY_FIELD_NUMBER;
    hash = (53 * hash) + getAuthority().hashCode();
    hash = (37 * hash) + RESOURCE_TYPE_FIELD_NUMBER;
    hash = (53 * hash) + getResourceType().hashCode();
    // Directives contribute only when the list is non-empty, so an empty list and an absent one
    // hash the same, which matches equals.
    if (getDirectivesCount() > 0) {
      hash = (37 * hash) + DIRECTIVES_FIELD_NUMBER;
      hash = (53 * hash) + getDirectivesList().hashCode();
    }
    switch (contextParamSpecifierCase_) {
      case 5:
        hash = (37 * hash) + EXACT_CONTEXT_FIELD_NUMBER;
        hash = (53 * hash) + getExactContext().hashCode();
        break;
      case 0:
      default:
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Same delegation as Directive's parseFrom family, producing ResourceLocator instances.
   */
  public static ResourceLocator parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ResourceLocator parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ResourceLocator parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ResourceLocator parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ResourceLocator parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ResourceLocator parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ResourceLocator parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ResourceLocator parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static ResourceLocator parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ResourceLocator parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ResourceLocator parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ResourceLocator parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }
  /**
   * An empty builder; each call returns a new one.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ResourceLocator prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Creates a builder attached to a parent builder, which is notified of changes made here.
   */
  @Override
  public Message.Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Mutable form of ResourceLocator. Directives live either in the plain list directives_ (bit 0
   * of bitField0_ set when the list is a private ArrayList) or, after any Builder-returning
   * directive call, in directivesBuilder_; exact_context is held in contextParamSpecifier_ or
   * exactContextBuilder_ in the same way.
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      ResourceLocatorOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return ResourceLocatorProto.internal_static_xds_core_v3_ResourceLocator_descriptor;
    }

    @Override
    public FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ResourceLocatorProto.internal_static_xds_core_v3_ResourceLocator_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ResourceLocator.class, Builder.class);
    }

    // Construct using io.grpc.xds.shaded.com.github.xds.core.v3.ResourceLocator.newBuilder()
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
      // Field builders are created lazily.
    }
    /**
     * Resets every field. The plain directives list goes back to the shared empty list with bit 0
     * cleared, so the next add allocates a fresh copy; an existing directivesBuilder_ is emptied
     * but kept.
     */
    @Override
    public Builder clear() {
      super.clear();
      scheme_ = 0;

      id_ = "";

      authority_ = "";

      resourceType_ = "";

      // Only one of the two directive stores is live at a time, chosen by whether
      // directivesBuilder_ exists.
      if (directivesBuilder_ == null) {
        directives_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        directivesBuilder_.clear();
      }
      contextParamSpecifierCase_ = 0;
      contextParamSpecifier_ = null;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return ResourceLocatorProto.internal_static_xds_core_v3_ResourceLocator_descriptor;
    }

    @Override
    public ResourceLocator getDefaultInstanceForType() {
      return ResourceLocator.getDefaultInstance();
    }

    @Override
    public ResourceLocator build() {
      ResourceLocator result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Strings are handed over in whichever form they currently have. An exact_context held by a
     * field builder is built here; a plain one is passed by reference.
     */
    @Override
    public ResourceLocator buildPartial() {
      ResourceLocator result = new ResourceLocator(this);
      result.scheme_ = scheme_;
      result.id_ = id_;
      result.authority_ = authority_;
      result.resourceType_ = resourceType_;
      if (contextParamSpecifierCase_ == 5) {
        if (exactContextBuilder_ == null) {
          result.contextParamSpecifier_ = contextParamSpecifier_;
        } else {
          result.contextParamSpecifier_ = exactContextBuilder_.build();
        }
      }
      // When the builder owns its ArrayList, it is wrapped as unmodifiable and bit 0 is cleared,
      // so builder and message share the same list. The next builder edit then copies it first.
      // For example: add two directives, buildPartial, add a third; the message still sees two and
      // the builder has three.
      if (directivesBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0)) {
          directives_ = Collections.unmodifiableList(directives_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.directives_ = directives_;
      } else {
        result.directives_ = directivesBuilder_.build();
      }
      result.contextParamSpecifierCase_ = contextParamSpecifierCase_;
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
      if (other instanceof ResourceLocator) {
        return mergeFrom((ResourceLocator)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Scalars are copied only when the other message's value is non-default, so a merge cannot
     * reset a field. A builder id "x" merged with an other id "" stays "x", while other id "y"
     * replaces it. Directives are appended, and exact_context merges recursively.
     */
    public Builder mergeFrom(ResourceLocator other) {
      if (other == ResourceLocator.getDefaultInstance()) return this;
      // Copies the raw number, so an unrecognized scheme number is kept rather than dropped.
      if (other.scheme_ != 0) {
        setSchemeValue(other.getSchemeValue());
      }
      if (!other.getId().isEmpty()) {
        id_ = other.id_;
        onChanged();
      }
      if (!other.getAuthority().isEmpty()) {
        authority_ = other.authority_;
        onChanged();
      }
      if (!other.getResourceType().isEmpty()) {
        resourceType_ = other.resourceType_;
        onChanged();
      }
      // When the builder has no directives yet, it takes the other message's list by reference
      // with bit 0 cleared; a later edit copies it through ensureDirectivesIsMutable. Otherwise
      // the other's elements are appended to a private copy.
      if (directivesBuilder_ == null) {
        if (!other.directives_.isEmpty()) {
          if (directives_.isEmpty()) {
            directives_ = other.directives_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureDirectivesIsMutable();
            directives_.addAll(other.directives_);
          }
          onChanged();
        }
      } else {
        // An empty field builder is disposed and the builder falls back to plain-list mode,
        // sharing the other's list; a non-empty one takes the elements as additional messages.
        if (!other.directives_.isEmpty()) {
          if (directivesBuilder_.isEmpty()) {
            directivesBuilder_.dispose();
            directivesBuilder_ = null;
            directives_ = other.directives_;
            bitField0_ = (bitField0_ & ~0x00000001);
            directivesBuilder_ = null;
          } else {
            directivesBuilder_.addAllMessages(other.directives_);
          }
        }
      }
      switch (other.getContextParamSpecifierCase()) {
        case EXACT_CONTEXT: {
          mergeExactContext(other.getExactContext());
          break;
        }
        case CONTEXTPARAMSPECIFIER_NOT_SET: {
          break;
        }
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Builds a message from the stream and then merges it. If parsing fails, the partial message
     * is merged in the finally block before the I/O error propagates.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      ResourceLocator parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (ResourceLocator) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    private int contextParamSpecifierCase_ = 0;
    private Object contextParamSpecifier_;
    public ContextParamSpecifierCase
        getContextParamSpecifierCase() {
      return ContextParamSpecifierCase.forNumber(
          contextParamSpecifierCase_);
    }

    public Builder clearContextParamSpecifier() {
      contextParamSpecifierCase_ = 0;
      contextParamSpecifier_ = null;
      onChanged();
      return this;
    }

    /**
     * Bit 0 set means directives_ is an ArrayList this builder owns and may change in place; clear
     * means it may be shared and must be copied before any change.
     */
    private int bitField0_;

    private int scheme_ = 0;
    /**
     * @return The enum numeric value on the wire for scheme.
     */
    @Override public int getSchemeValue() {
      return scheme_;
    }
    /**
     * @param value The enum numeric value on the wire for scheme to set.
     * @return This builder for chaining.
     */
    public Builder setSchemeValue(int value) {
      // Any int is accepted without validation; a number outside Scheme is kept, written by
      // writeTo, and read back as UNRECOGNIZED by getScheme.
      scheme_ = value;
      onChanged();
      return this;
    }
    /**
     * @return The scheme.
     */
    @Override
    public Scheme getScheme() {
      @SuppressWarnings("deprecation")
      Scheme result = Scheme.valueOf(scheme_);
      return result == null ? Scheme.UNRECOGNIZED : result;
    }
    /**
     * @param value The scheme to set.
     * @return This builder for chaining.
     */
    public Builder setScheme(Scheme value) {
      // Null is rejected. UNRECOGNIZED throws from getNumber, so only the three listed schemes can
      // be set through this method.
      if (value == null) {
        throw new NullPointerException();
      }
      
      scheme_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearScheme() {
      
      // Returns to 0, the XDSTP number, which writeTo omits.
      scheme_ = 0;
      onChanged();
      return this;
    }

    private Object id_ = "";
    /**
     * @return The id.
     */
    public String getId() {
      Object ref = id_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        id_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * @return The bytes for id.
     */
    public ByteString
        getIdBytes() {
      Object ref = id_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        id_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * @param value The id to set.
     * @return This builder for chaining.
     */
    public Builder setId(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  
      id_ = value;
      onChanged();
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearId() {
      
      // Resets to the default instance's id, the value the no-argument constructor assigns, which
      // writeTo then omits.
      id_ = ResourceLocator.getDefaultInstance().getId();
      onChanged();
      return this;
    }

    /**
     * @param value The bytes for id to set.
     * @return This builder for chaining.
     */
    public Builder setIdBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Rejects bytes that are not valid UTF-8, so a later getId decodes them without loss;
  // setAuthorityBytes and setResourceTypeBytes check the same way.
  AbstractMessageLite.checkByteStringIsUtf8(value);
  
      id_ = value;
      onChanged();
      return this;
    }

    private Object authority_ = "";
    /**
     * @return The authority.
     */
    public String getAuthority() {
      Object ref = authority_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        authority_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * @return The bytes for authority.
     */
    public ByteString
        getAuthorityBytes() {
      Object ref = authority_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        authority_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * @param value The authority to set.
     * @return This builder for chaining.
     */
    public Builder setAuthority(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  
      authority_ = value;
      onChanged();
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearAuthority() {
      
      authority_ = ResourceLocator.getDefaultInstance().getAuthority();
      onChanged();
      return this;
    }

    /**
     * @param value The bytes for authority to set.
     * @return This builder for chaining.
     */
    public Builder setAuthorityBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  AbstractMessageLite.checkByteStringIsUtf8(value);
  
      authority_ = value;
      onChanged();
      return this;
    }

    private Object resourceType_ = "";
    /**
     * @return The resourceType.
     */
    public String getResourceType() {
      Object ref = resourceType_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        resourceType_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * @return The bytes for resourceType.
     */
    public ByteString
        getResourceTypeBytes() {
      Object ref = resourceType_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        resourceType_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * @param value The resourceType to set.
     * @return This builder for chaining.
     */
    public Builder setResourceType(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  
      resourceType_ = value;
      onChanged();
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearResourceType() {
      
      resourceType_ = ResourceLocator.getDefaultInstance().getResourceType();
      onChanged();
      return this;
    }

    /**
     * @param value The bytes for resourceType to set.
     * @return This builder for chaining.
     */
    public Builder setResourceTypeBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  AbstractMessageLite.checkByteStringIsUtf8(value);
  
      resourceType_ = value;
      onChanged();
      return this;
    }

    /**
     * Stays null until getExactContextFieldBuilder runs; after that it owns the exact_context
     * value, and contextParamSpecifier_ stays null while case 5 is set.
     */
    private SingleFieldBuilderV3<
        ContextParams, ContextParams.Builder, ContextParamsOrBuilder> exactContextBuilder_;
    /**
     * @return Whether the exactContext field is set.
     */
    @Override
    public boolean hasExactContext() {
      return contextParamSpecifierCase_ == 5;
    }
    /**
     * @return The exactContext.
     */
    @Override
    public ContextParams getExactContext() {
      if (exactContextBuilder_ == null) {
        if (contextParamSpecifierCase_ == 5) {
          return (ContextParams) contextParamSpecifier_;
        }
        return ContextParams.getDefaultInstance();
      } else {
        if (contextParamSpecifierCase_ == 5) {
          return exactContextBuilder_.getMessage();
        }
        return ContextParams.getDefaultInstance();
      }
    }
    /**
     * Sets case 5 whichever path is taken; only the plain-field path checks for null here.
     */
    public Builder setExactContext(ContextParams value) {
      if (exactContextBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        contextParamSpecifier_ = value;
        onChanged();
      } else {
        exactContextBuilder_.setMessage(value);
      }
      contextParamSpecifierCase_ = 5;
      return this;
    }
    public Builder setExactContext(
        ContextParams.Builder builderForValue) {
      if (exactContextBuilder_ == null) {
        contextParamSpecifier_ = builderForValue.build();
        onChanged();
      } else {
        exactContextBuilder_.setMessage(builderForValue.build());
      }
      contextParamSpecifierCase_ = 5;
      return this;
    }
    /**
     * Same rule as Directive.Builder.mergeAlt: an existing non-default value is merged field by
     * field into a rebuilt copy; otherwise value replaces it and case 5 is set.
     */
    public Builder mergeExactContext(ContextParams value) {
      if (exactContextBuilder_ == null) {
        if (contextParamSpecifierCase_ == 5 &&
            contextParamSpecifier_ != ContextParams.getDefaultInstance()) {
          contextParamSpecifier_ = ContextParams.newBuilder((ContextParams) contextParamSpecifier_)
              .mergeFrom(value).buildPartial();
        } else {
          contextParamSpecifier_ = value;
        }
        onChanged();
      } else {
        if (contextParamSpecifierCase_ == 5) {
          exactContextBuilder_.mergeFrom(value);
        } else {
          exactContextBuilder_.setMessage(value);
        }
      }
      contextParamSpecifierCase_ = 5;
      return this;
    }
    public Builder clearExactContext() {
      if (exactContextBuilder_ == null) {
        if (contextParamSpecifierCase_ == 5) {
          contextParamSpecifierCase_ = 0;
          contextParamSpecifier_ = null;
          onChanged();
        }
      } else {
        if (contextParamSpecifierCase_ == 5) {
          contextParamSpecifierCase_ = 0;
          contextParamSpecifier_ = null;
        }
        exactContextBuilder_.clear();
      }
      return this;
    }
    /**
     * Switches the oneof to exact_context and returns a nested builder whose edits flow back into
     * this builder.
     */
    public ContextParams.Builder getExactContextBuilder() {
      return getExactContextFieldBuilder().getBuilder();
    }
    @Override
    public ContextParamsOrBuilder getExactContextOrBuilder() {
      if ((contextParamSpecifierCase_ == 5) && (exactContextBuilder_ != null)) {
        return exactContextBuilder_.getMessageOrBuilder();
      } else {
        if (contextParamSpecifierCase_ == 5) {
          return (ContextParams) contextParamSpecifier_;
        }
        return ContextParams.getDefaultInstance();
      }
    }
    /**
     * Seeds the field builder with the current value, or with the default ContextParams when case
     * 5 is not set, then nulls contextParamSpecifier_. It always sets case 5 and marks the builder
     * changed.
     */
    private SingleFieldBuilderV3<
        ContextParams, ContextParams.Builder, ContextParamsOrBuilder>
        getExactContextFieldBuilder() {
      if (exactContextBuilder_ == null) {
        if (!(contextParamSpecifierCase_ == 5)) {
          contextParamSpecifier_ = ContextParams.getDefaultInstance();
        }
        exactContextBuilder_ = new SingleFieldBuilderV3<
            ContextParams, ContextParams.Builder, ContextParamsOrBuilder>(
                (ContextParams) contextParamSpecifier_,
                getParentForChildren(),
                isClean());
        contextParamSpecifier_ = null;
      }
      contextParamSpecifierCase_ = 5;
      onChanged();;
      return exactContextBuilder_;
    }

    /**
     * Starts as the shared immutable empty list with bit 0 clear, so the first edit allocates a
     * private copy.
     */
    private List<Directive> directives_ =
      Collections.emptyList();
    /**
     * Copy-on-write: the first edit after a build, a clear or a list-sharing merge copies the
     * current elements into a new ArrayList; later edits change that ArrayList in place.
     */
    private void ensureDirectivesIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        directives_ = new ArrayList<Directive>(directives_);
        bitField0_ |= 0x00000001;
       }
    }

    private RepeatedFieldBuilderV3<
        Directive, Directive.Builder, DirectiveOrBuilder> directivesBuilder_;

    /**
     * In plain-list mode this returns a view, not a copy: later adds to the same ArrayList show
     * through it, but once ensureDirectivesIsMutable replaces the list, the view keeps the old
     * contents.
     */
    public List<Directive> getDirectivesList() {
      if (directivesBuilder_ == null) {
        return Collections.unmodifiableList(directives_);
      } else {
        return directivesBuilder_.getMessageList();
      }
    }
    public int getDirectivesCount() {
      if (directivesBuilder_ == null) {
        return directives_.size();
      } else {
        return directivesBuilder_.getCount();
      }
    }
    public Directive getDirectives(int index) {
      if (directivesBuilder_ == null) {
        return directives_.get(index);
      } else {
        return directivesBuilder_.getMessage(index);
      }
    }
    /**
     * An index outside the list throws IndexOutOfBoundsException from the list, after the list has
     * already been made private.
     */
    public Builder setDirectives(
        int index, Directive value) {
      if (directivesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDirectivesIsMutable();
        directives_.set(index, value);
        onChanged();
      } else {
        directivesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * The directive is built at call time; later edits to builderForValue are not seen here.
     */
    public Builder setDirectives(
        int index, Directive.Builder builderForValue) {
      if (directivesBuilder_ == null) {
        ensureDirectivesIsMutable();
        directives_.set(index, builderForValue.build());
        onChanged();
      } else {
        directivesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    public Builder addDirectives(Directive value) {
      if (directivesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDirectivesIsMutable();
        directives_.add(value);
        onChanged();
      } else {
        directivesBuilder_.addMessage(value);
      }
      return this;
    }
    public Builder addDirectives(
        int index, Directive value) {
      if (directivesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDirectivesIsMutable();
        directives_.add(index, value);
        onChanged();
      } else {
        directivesBuilder_.addMessage(index, value);
      }
      return this;
    }
    public Builder addDirectives(
        Directive.Builder builderForValue) {
      if (directivesBuilder_ == null) {
        ensureDirectivesIsMutable();
        directives_.add(builderForValue.build());
        onChanged();
      } else {
        directivesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    public Builder addDirectives(
        int index, Directive.Builder builderForValue) {
      if (directivesBuilder_ == null) {
        ensureDirectivesIsMutable();
        directives_.add(index, builderForValue.build());
        onChanged();
      } else {
        directivesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * Makes the list private, then appends every element of values in iteration order.
     */
    public Builder addAllDirectives(
        Iterable<? extends Directive> values) {
      if (directivesBuilder_ == null) {
        ensureDirectivesIsMutable();
        AbstractMessageLite.Builder.addAll(
            values, directives_);
        onChanged();
      } else {
        directivesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * Plain-list mode goes back to the shared empty list with bit 0 cleared; builder mode empties
     * the field builder but keeps it.
     */
    public Builder clearDirectives() {
      if (directivesBuilder_ == null) {
        directives_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        directivesBuilder_.clear();
      }
      return this;
    }
    public Builder removeDirectives(int index) {
      if (directivesBuilder_ == null) {
        ensureDirectivesIsMutable();
        directives_.remove(index);
        onChanged();
      } else {
        directivesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * The first call moves the directives into directivesBuilder_, which from then on is the only
     * store; directives_ stays null.
     */
    public Directive.Builder getDirectivesBuilder(
        int index) {
      return getDirectivesFieldBuilder().getBuilder(index);
    }
    @Override
    public DirectiveOrBuilder getDirectivesOrBuilder(
        int index) {
      if (directivesBuilder_ == null) {
        return directives_.get(index);  } else {
        return directivesBuilder_.getMessageOrBuilder(index);
      }
    }
     @Override
    public List<? extends DirectiveOrBuilder>
         getDirectivesOrBuilderList() {
      if (directivesBuilder_ != null) {
        return directivesBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(directives_);
      }
    }
    /**
     * Appends an empty Directive and returns its builder; edits through it show up in this
     * builder's directives.
     */
    public Directive.Builder addDirectivesBuilder() {
      return getDirectivesFieldBuilder().addBuilder(
          Directive.getDefaultInstance());
    }
    public Directive.Builder addDirectivesBuilder(
        int index) {
      return getDirectivesFieldBuilder().addBuilder(
          index, Directive.getDefaultInstance());
    }
    public List<Directive.Builder>
         getDirectivesBuilderList() {
      return getDirectivesFieldBuilder().getBuilderList();
    }
    /**
     * Hands the current list to the field builder together with its ownership bit, so the field
     * builder copies the list only when it is shared. directives_ is then nulled, which is why
     * every directive method checks directivesBuilder_ first.
     */
    private RepeatedFieldBuilderV3<
        Directive, Directive.Builder, DirectiveOrBuilder>
        getDirectivesFieldBuilder() {
      if (directivesBuilder_ == null) {
        directivesBuilder_ = new RepeatedFieldBuilderV3<
            Directive, Directive.Builder, DirectiveOrBuilder>(
                directives_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        directives_ = null;
      }
      return directivesBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }

  /**
   * Shared empty ResourceLocator returned by getDefaultInstance and compared by identity in
   * toBuilder, mergeFrom and mergeExactContext paths.
   */
  private static final ResourceLocator DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new ResourceLocator();
  }

  public static ResourceLocator getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * parsePartialFrom runs the stream constructor; Directive's stream constructor also uses
   * parser() to read nested alt locators.
   */
  private static final Parser<ResourceLocator>
      PARSER = new AbstractParser<ResourceLocator>() {
    @Override
    public ResourceLocator parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new ResourceLocator(input, extensionRegistry);
    }
  };

  public static Parser<ResourceLocator> parser() {
    return PARSER;
  }

  @Override
  public Parser<ResourceLocator> getParserForType() {
    return PARSER;
  }

  @Override
  public ResourceLocator getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
