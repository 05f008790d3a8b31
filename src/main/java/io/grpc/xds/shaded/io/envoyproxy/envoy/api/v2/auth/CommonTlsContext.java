/*
 * An immutable protobuf message carrying TLS settings: an optional TlsParameters message, two
 * repeated message lists (TlsCertificate and SdsSecretConfig), a repeated list of ALPN strings,
 * and a validation context that is at most one of three message kinds. Data arrives either from
 * the wire through PARSER, which runs the private stream constructor, or from a Builder whose
 * buildPartial fills a new message through the static assign helpers at the end of the class.
 * writeTo and getSerializedSize emit and count the same records in the same field order, and size
 * and hash are computed once and cached. A nested CombinedCertificateValidationContext message,
 * with its own Builder and parser, is one of the three validation context kinds.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.auth;

import app.util.MiscHelpers;

import com.google.protobuf.AbstractMessage;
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
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Fields are filled in only by the stream constructor or, from a Builder, through the static
 * assign helpers; the getters hand out those values without copying them.
 */
public final class CommonTlsContext extends
    GeneratedMessageV3 implements
    CommonTlsContextOrBuilder {

  private static final long serialVersionUID = 0L;

  /**
   * Used by Builder.buildPartial; the superclass constructor takes the builder's unknown fields,
   * and buildPartial assigns every other field right after this returns.
   */
  private CommonTlsContext(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * Gives each field its empty state: shared empty lists, the shared empty ALPN list and oneof
   * case 0, meaning no validation context. tlsParams_ is left null, which hasTlsParams reads as
   * not set.
   */
  private CommonTlsContext() {
    tlsCertificates_ = Collections.emptyList();
    tlsCertificateSdsSecretConfigs_ = Collections.emptyList();
    alpnProtocols_ = LazyStringArrayList.EMPTY;
    validationContextTypeCase_ = 0;
  }

  /**
   * Lets the protobuf runtime obtain a blank instance; the parameter only marks this overload and
   * is never read.
   */
  @Override
  public Object newInstance(
      GeneratedMessageV3.UnusedPrivateParameter unused) {
    return new CommonTlsContext();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }

  /**
   * Reads one message from the stream tag by tag until readTag returns 0 at end of input, or until
   * parseUnknownField reports an end-group tag. Every field here is length-delimited, so each tag
   * is (fieldNumber << 3) | 2: field 1 arrives as 10, field 4 as 34, field 8 as 66. Tags not
   * listed are kept in unknownFields so they can be written back out unchanged by writeTo.
   */
  private CommonTlsContext(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // The registry is checked before anything is read, so a null registry fails at once instead of
    // partway through a nested readMessage.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local bit flags, one per repeated field: 0x1 means tlsCertificates_ has been replaced by a
    // fresh ArrayList, 0x2 the same for tlsCertificateSdsSecretConfigs_, 0x4 the same for
    // alpnProtocols_. The finally block freezes only the lists whose bit is set.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at the end of the input, which ends the message normally.
          case 0:
            done = true;
            break;
          default: {
            // parseUnknownField stores the unrecognised field and returns true, except for an
            // end-group tag, where it returns false and this message ends there.
            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Field 1, tag 10 = (1 << 3) | 2. When field 1 occurs more than once in the stream, the
          // later occurrence is merged into the earlier value instead of replacing it, following
          // the protobuf rule for singular message fields.
          case 10: {
            TlsParameters.Builder subBuilder = null;
            if (tlsParams_ != null) {
              subBuilder = tlsParams_.toBuilder();
            }
            tlsParams_ = input.readMessage(TlsParameters.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(tlsParams_);
              tlsParams_ = subBuilder.buildPartial();
            }

            break;
          }
          // Field 2, tag 18. The first occurrence swaps the shared empty list for a new ArrayList
          // and sets bit 0x1; each later occurrence appends, so three tag-18 records give a
          // three-element list in wire order.
          case 18: {
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              tlsCertificates_ = new ArrayList<TlsCertificate>();
              mutable_bitField0_ |= 0x00000001;
            }
            tlsCertificates_.add(
                input.readMessage(TlsCertificate.parser(), extensionRegistry));
            break;
          }
          // Field 3, tag 26, a member of the validation-context oneof. It is merged into the
          // current value only when case 3 is already active; if member 7 or 8 was read earlier,
          // that value is dropped and case 3 takes over, so the last oneof member on the wire is
          // the one kept.
          case 26: {
            CertificateValidationContext.Builder subBuilder = null;
            if (validationContextTypeCase_ == 3) {
              subBuilder = ((CertificateValidationContext) validationContextType_).toBuilder();
            }
            validationContextType_ =
                input.readMessage(CertificateValidationContext.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((CertificateValidationContext) validationContextType_);
              validationContextType_ = subBuilder.buildPartial();
            }
            validationContextTypeCase_ = 3;
            break;
          }
          // Field 4, tag 34. readStringRequireUtf8 throws on invalid UTF-8, so one malformed ALPN
          // entry aborts the whole parse.
          case 34: {
            String s = input.readStringRequireUtf8();
            if (!((mutable_bitField0_ & 0x00000004) != 0)) {
              alpnProtocols_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000004;
            }
            alpnProtocols_.add(s);
            break;
          }
          // Field 6, tag 50: handled like field 2, with bit 0x2 marking the fresh list.
          case 50: {
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              tlsCertificateSdsSecretConfigs_ = new ArrayList<SdsSecretConfig>();
              mutable_bitField0_ |= 0x00000002;
            }
            tlsCertificateSdsSecretConfigs_.add(
                input.readMessage(SdsSecretConfig.parser(), extensionRegistry));
            break;
          }
          // Field 7, tag 58: the same oneof rule as field 3, merging only into an existing case-7
          // value.
          case 58: {
            SdsSecretConfig.Builder subBuilder = null;
            if (validationContextTypeCase_ == 7) {
              subBuilder = ((SdsSecretConfig) validationContextType_).toBuilder();
            }
            validationContextType_ =
                input.readMessage(SdsSecretConfig.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((SdsSecretConfig) validationContextType_);
              validationContextType_ = subBuilder.buildPartial();
            }
            validationContextTypeCase_ = 7;
            break;
          }
          // Field 8, tag 66: the same oneof rule, merging only into an existing case-8 value.
          case 66: {
            CombinedCertificateValidationContext.Builder subBuilder = null;
            if (validationContextTypeCase_ == 8) {
              subBuilder =
                  ((CombinedCertificateValidationContext) validationContextType_).toBuilder();
            }
            validationContextType_ =
                input.readMessage(CombinedCertificateValidationContext.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((CombinedCertificateValidationContext) validationContextType_);
              validationContextType_ = subBuilder.buildPartial();
            }
            validationContextTypeCase_ = 8;
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching this half-filled object lets a caller such as
      // Builder.mergeFrom(CodedInputStream, ...) still merge the fields read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures are wrapped so every failure leaves this constructor as
      // InvalidProtocolBufferException carrying the partial message.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs after success and failure alike, so even a partial message handed out through
      // setUnfinishedMessage holds read-only lists. A list whose bit is clear is still the shared
      // empty list and needs no wrapping.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        tlsCertificates_ = Collections.unmodifiableList(tlsCertificates_);
      }
      if (((mutable_bitField0_ & 0x00000004) != 0)) {
        alpnProtocols_ = alpnProtocols_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        tlsCertificateSdsSecretConfigs_ = Collections.unmodifiableList(tlsCertificateSdsSecretConfigs_);
      }
      // Unknown fields are fixed here, in the finally block, so a partial message also carries the
      // unknown fields gathered so far.
      this.unknownFields = unknownFields.build();
    }
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return TlsProto.internal_static_envoy_api_v2_auth_CommonTlsContext_descriptor;
  }

  /**
   * Binds reflective field access to this class and its Builder; ensureFieldAccessorsInitialized
   * sets up the accessors on first use.
   */
  @Override
  public FieldAccessorTable internalGetFieldAccessorTable() {
    return TlsProto.internal_static_envoy_api_v2_auth_CommonTlsContext_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            CommonTlsContext.class, Builder.class);
  }

  /**
   * Which oneof member validationContextType_ holds: 0 none, 3 CertificateValidationContext, 7
   * SdsSecretConfig, 8 CombinedCertificateValidationContext. Each number equals that member's
   * field number, which is why writeTo and hashCode can use it directly.
   */
  private int validationContextTypeCase_;
  /**
   * The single active oneof value, which the getters cast according to validationContextTypeCase_;
   * it is null while the case is 0.
   */
  private Object validationContextType_;

  /**
   * Public view of validationContextTypeCase_: each constant carries the same number as the stored
   * int, so forNumber turns the int back into a constant and getNumber reverses it.
   */
  public enum ValidationContextTypeCase
      implements Internal.EnumLite, AbstractMessageLite.InternalOneOfEnum {
    VALIDATION_CONTEXT(3),
    VALIDATION_CONTEXT_SDS_SECRET_CONFIG(7),
    COMBINED_VALIDATION_CONTEXT(8),
    VALIDATIONCONTEXTTYPE_NOT_SET(0);
    private final int value;
    private ValidationContextTypeCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static ValidationContextTypeCase valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Returns null for any number other than 0, 3, 7 or 8, so a caller switching on the result has
     * to allow for null.
     */
    public static ValidationContextTypeCase forNumber(int value) {
      switch (value) {
        case 3: return VALIDATION_CONTEXT;
        case 7: return VALIDATION_CONTEXT_SDS_SECRET_CONFIG;
        case 8: return COMBINED_VALIDATION_CONTEXT;
        case 0: return VALIDATIONCONTEXTTYPE_NOT_SET;
        default: return null;
      }
    }
    public int getNumber() {
      return this.value;
    }
  };

  /**
   * Converts the stored int on every call; nothing is cached.
   */
  public ValidationContextTypeCase
  getValidationContextTypeCase() {
    return ValidationContextTypeCase.forNumber(
        validationContextTypeCase_);
  }

  /**
   * Field numbers as used on the wire: field 1 is written with tag (1 << 3) | 2 = 10 by writeTo
   * and recognised as tag 10 by the stream constructor.
   */
  public static final int TLS_PARAMS_FIELD_NUMBER = 1;
  /**
   * Null means field 1 was never set; getTlsParams then returns the default instance, so callers
   * never receive null and use hasTlsParams to tell the two apart.
   */
  private TlsParameters tlsParams_;
  @Override
  public boolean hasTlsParams() {
    return tlsParams_ != null;
  }
  @Override
  public TlsParameters getTlsParams() {
    return tlsParams_ == null ? TlsParameters.getDefaultInstance() : tlsParams_;
  }
  /**
   * The stored message is immutable, so it can serve as its own read-only OrBuilder view.
   */
  @Override
  public TlsParametersOrBuilder getTlsParamsOrBuilder() {
    return getTlsParams();
  }

  public static final int TLS_CERTIFICATES_FIELD_NUMBER = 2;
  /**
   * Holds whatever list the stream constructor or buildPartial assigned, an unmodifiable list or
   * the shared empty list in their paths; the getters below return it without copying.
   */
  private List<TlsCertificate> tlsCertificates_;
  @Override
  public List<TlsCertificate> getTlsCertificatesList() {
    return tlsCertificates_;
  }
  /**
   * The same list is returned, since each TlsCertificate element is itself a read-only view of its
   * fields.
   */
  @Override
  public List<? extends TlsCertificateOrBuilder>
      getTlsCertificatesOrBuilderList() {
    return tlsCertificates_;
  }
  @Override
  public int getTlsCertificatesCount() {
    return tlsCertificates_.size();
  }
  /**
   * Throws IndexOutOfBoundsException for an index outside 0 to count minus 1, as List.get does.
   */
  @Override
  public TlsCertificate getTlsCertificates(int index) {
    return tlsCertificates_.get(index);
  }
  @Override
  public TlsCertificateOrBuilder getTlsCertificatesOrBuilder(
      int index) {
    return tlsCertificates_.get(index);
  }

  /**
   * Field 3 has no field of its own; both its presence and its value come from the oneof pair
   * validationContextTypeCase_ and validationContextType_.
   */
  public static final int VALIDATION_CONTEXT_FIELD_NUMBER = 3;
  @Override
  public boolean hasValidationContext() {
    return validationContextTypeCase_ == 3;
  }
  @Override
  public CertificateValidationContext getValidationContext() {
    // When case 3 is not active, the default instance is returned rather than null, so
    // hasValidationContext is the only way to tell an absent member from an empty one.
    if (validationContextTypeCase_ == 3) {
       return (CertificateValidationContext) validationContextType_;
    }
    return CertificateValidationContext.getDefaultInstance();
  }
  @Override
  public CertificateValidationContextOrBuilder getValidationContextOrBuilder() {
    // Same rule as getValidationContext: the stored message doubles as its OrBuilder view, and the
    // default instance covers the absent case.
    if (validationContextTypeCase_ == 3) {
       return (CertificateValidationContext) validationContextType_;
    }
    return CertificateValidationContext.getDefaultInstance();
  }

  public static final int TLS_CERTIFICATE_SDS_SECRET_CONFIGS_FIELD_NUMBER = 6;
  /**
   * Field 6 list, assigned the same way as tlsCertificates_ and likewise returned without copying.
   */
  private List<SdsSecretConfig> tlsCertificateSdsSecretConfigs_;
  @Override
  public List<SdsSecretConfig> getTlsCertificateSdsSecretConfigsList() {
    return tlsCertificateSdsSecretConfigs_;
  }
  @Override
  public List<? extends SdsSecretConfigOrBuilder>
      getTlsCertificateSdsSecretConfigsOrBuilderList() {
    return tlsCertificateSdsSecretConfigs_;
  }
  @Override
  public int getTlsCertificateSdsSecretConfigsCount() {
    return tlsCertificateSdsSecretConfigs_.size();
  }
  @Override
  public SdsSecretConfig getTlsCertificateSdsSecretConfigs(int index) {
    // Throws IndexOutOfBoundsException for an index outside the list, as List.get does.
    return tlsCertificateSdsSecretConfigs_.get(index);
  }
  @Override
  public SdsSecretConfigOrBuilder getTlsCertificateSdsSecretConfigsOrBuilder(
      int index) {
    return tlsCertificateSdsSecretConfigs_.get(index);
  }

  /**
   * Field 7, the second oneof member; present only while the case is 7.
   */
  public static final int VALIDATION_CONTEXT_SDS_SECRET_CONFIG_FIELD_NUMBER = 7;
  @Override
  public boolean hasValidationContextSdsSecretConfig() {
    return validationContextTypeCase_ == 7;
  }
  @Override
  public SdsSecretConfig getValidationContextSdsSecretConfig() {
    // Falls back to the default instance when member 7 is not the active one, including when
    // member 3 or 8 is set.
    if (validationContextTypeCase_ == 7) {
       return (SdsSecretConfig) validationContextType_;
    }
    return SdsSecretConfig.getDefaultInstance();
  }
  @Override
  public SdsSecretConfigOrBuilder getValidationContextSdsSecretConfigOrBuilder() {
    if (validationContextTypeCase_ == 7) {
       return (SdsSecretConfig) validationContextType_;
    }
    return SdsSecretConfig.getDefaultInstance();
  }

  /**
   * Field 8, the third oneof member; present only while the case is 8.
   */
  public static final int COMBINED_VALIDATION_CONTEXT_FIELD_NUMBER = 8;
  @Override
  public boolean hasCombinedValidationContext() {
    return validationContextTypeCase_ == 8;
  }
  @Override
  public CombinedCertificateValidationContext getCombinedValidationContext() {
    // Falls back to the default instance when member 8 is not active.
    if (validationContextTypeCase_ == 8) {
       return (CombinedCertificateValidationContext) validationContextType_;
    }
    return CombinedCertificateValidationContext.getDefaultInstance();
  }
  @Override
  public CombinedCertificateValidationContextOrBuilder getCombinedValidationContextOrBuilder() {
    if (validationContextTypeCase_ == 8) {
       return (CombinedCertificateValidationContext) validationContextType_;
    }
    return CombinedCertificateValidationContext.getDefaultInstance();
  }

  public static final int ALPN_PROTOCOLS_FIELD_NUMBER = 4;
  /**
   * Either LazyStringArrayList.EMPTY or a read-only view; entries may be held as String or as
   * UTF-8 ByteString, which is why both get and getByteString work on it.
   */
  private LazyStringList alpnProtocols_;
  @Override
  public ProtocolStringList
      getAlpnProtocolsList() {
    return alpnProtocols_;
  }
  @Override
  public int getAlpnProtocolsCount() {
    return alpnProtocols_.size();
  }
  @Override
  public String getAlpnProtocols(int index) {
    return alpnProtocols_.get(index);
  }
  @Override
  public ByteString
      getAlpnProtocolsBytes(int index) {
    // Returns the entry as UTF-8 bytes without decoding it to a String first.
    return alpnProtocols_.getByteString(index);
  }

  /**
   * Cache for isInitialized: -1 means not yet checked, 1 means initialized, 0 means not. This
   * message has no required fields, so the check always ends by storing 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    // The first call stores 1 and every later call returns from the cache; no path here stores 0,
    // so the result is always true.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes fields in ascending field-number order 1, 2, 3, 4, 6, 7, 8 and then unknown fields.
   * getSerializedSize has to count exactly these records, because callers size output buffers from
   * it before writeTo runs.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // An unset field is skipped entirely, costing no bytes; writing getTlsParams unconditionally
    // would instead emit an empty default message.
    if (tlsParams_ != null) {
      output.writeMessage(1, getTlsParams());
    }
    // Each element becomes its own tag-10 record, in list order, which is the order the stream
    // constructor appends them back in.
    for (int i = 0; i < tlsCertificates_.size(); i++) {
      output.writeMessage(2, tlsCertificates_.get(i));
    }
    // Only the active oneof member is written, so at most one of fields 3, 7 and 8 appears in the
    // output.
    if (validationContextTypeCase_ == 3) {
      output.writeMessage(3, (CertificateValidationContext) validationContextType_);
    }
    // The helper writes entry i as field 4 and yields the next index.
    for (int i = 0; i < alpnProtocols_.size(); i = MiscHelpers.writeRawStringAndSum(alpnProtocols_, i, output, 4, i, 1)) {
    }
    for (int i = 0; i < tlsCertificateSdsSecretConfigs_.size(); i++) {
      output.writeMessage(6, tlsCertificateSdsSecretConfigs_.get(i));
    }
    if (validationContextTypeCase_ == 7) {
      output.writeMessage(7, (SdsSecretConfig) validationContextType_);
    }
    if (validationContextTypeCase_ == 8) {
      output.writeMessage(8, (CombinedCertificateValidationContext) validationContextType_);
    }
    // Unknown fields go last, after every known field, exactly as they were collected when
    // parsing.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize holds the cached result, with -1 meaning not yet computed; the message does not
    // change once built, so the first result is reused.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // computeMessageSize counts the tag, the length varint and the nested message's own bytes: a
    // 100-byte TlsParameters costs 1 + 1 + 100 = 102, since a length under 128 fits in one varint
    // byte.
    if (tlsParams_ != null) {
      size += CodedOutputStream
        .computeMessageSize(1, getTlsParams());
    }
    // One full record per certificate, matching the loop in writeTo.
    for (int i = 0; i < tlsCertificates_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(2, tlsCertificates_.get(i));
    }
    if (validationContextTypeCase_ == 3) {
      size += CodedOutputStream
        .computeMessageSize(3, (CertificateValidationContext) validationContextType_);
    }
    {
      // dataSize is the running total for the strings' contents; the helper is given the list, the
      // index and the total so far and returns the new total.
      int dataSize = 0;
      for (int i = 0; i < alpnProtocols_.size(); i++) {
        dataSize = MiscHelpers.computeRawStringSize(alpnProtocols_, i, dataSize);
      }
      size += dataSize;
      // Adds one tag byte per entry: tag 34 for field 4 is below 128 and encodes as a single
      // varint byte, so three protocols add 3.
      size += 1 * getAlpnProtocolsList().size();
    }
    // Field 6 records counted like those of field 2.
    for (int i = 0; i < tlsCertificateSdsSecretConfigs_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(6, tlsCertificateSdsSecretConfigs_.get(i));
    }
    // Only one of the three oneof branches can match, mirroring writeTo.
    if (validationContextTypeCase_ == 7) {
      size += CodedOutputStream
        .computeMessageSize(7, (SdsSecretConfig) validationContextType_);
    }
    if (validationContextTypeCase_ == 8) {
      size += CodedOutputStream
        .computeMessageSize(8, (CombinedCertificateValidationContext) validationContextType_);
    }
    // Unknown fields are counted by their own serialized size so the total matches what writeTo
    // emits.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Compares every field, including presence of tlsParams, the oneof case and unknown fields; a
   * non-CommonTlsContext argument is handed to the superclass comparison.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof CommonTlsContext)) {
      return super.equals(obj);
    }
    CommonTlsContext other = (CommonTlsContext) obj;

    // Presence has to match first: a message with field 1 unset and one with field 1 set to an
    // empty TlsParameters are not equal.
    if (hasTlsParams() != other.hasTlsParams()) return false;
    if (hasTlsParams()) {
      if (!getTlsParams()
          .equals(other.getTlsParams())) return false;
    }
    // List equality is element by element in order, so the same certificates in a different order
    // make the messages differ.
    if (!getTlsCertificatesList()
        .equals(other.getTlsCertificatesList())) return false;
    if (!getTlsCertificateSdsSecretConfigsList()
        .equals(other.getTlsCertificateSdsSecretConfigsList())) return false;
    if (!getAlpnProtocolsList()
        .equals(other.getAlpnProtocolsList())) return false;
    // Cases are compared before values, so messages holding different oneof members differ even if
    // both members are empty.
    if (!getValidationContextTypeCase().equals(other.getValidationContextTypeCase())) return false;
    // Only the active member is compared; case 0 has nothing further to check.
    switch (validationContextTypeCase_) {
      case 3:
        if (!getValidationContext()
            .equals(other.getValidationContext())) return false;
        break;
      case 7:
        if (!getValidationContextSdsSecretConfig()
            .equals(other.getValidationContextSdsSecretConfig())) return false;
        break;
      case 8:
        if (!getCombinedValidationContext()
            .equals(other.getCombinedValidationContext())) return false;
        break;
      case 0:
      default:
    }
    // Unknown fields take part, so two messages that differ only in fields this code does not know
    // are still unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  /**
   * Cached in memoizedHashCode, where 0 means not yet computed; a hash that really comes out as 0
   * is recomputed on each call but stays correct.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from the descriptor's hash, so equal field values in messages of different types tend
    // to give different hashes.
    int hash = getDescriptor().hashCode() + 779;
    if (hasTlsParams()) {
      // Each present field passes the running hash, its own field number (1 here) and the
      // multipliers 37 and 53 to the helper, then adds its value's hash. Fields that are unset or
      // empty contribute nothing, keeping the hash consistent with equals.
      hash = MiscHelpers.computeMulAddMul(hash, 37, 1, 53) + getTlsParams().hashCode();
    }
    // Repeated fields count only when non-empty, so an empty list and the untouched shared empty
    // list hash alike, as they compare alike in equals.
    if (getTlsCertificatesCount() > 0) {
      hash = MiscHelpers.computeMulAddMul(hash, 37, 2, 53) + getTlsCertificatesList().hashCode();
    }
    if (getTlsCertificateSdsSecretConfigsCount() > 0) {
      hash = MiscHelpers.computeMulAddMul(hash, 37, 6, 53) + getTlsCertificateSdsSecretConfigsList().hashCode();
    }
    if (getAlpnProtocolsCount() > 0) {
      hash = MiscHelpers.computeMulAddMul(hash, 37, 4, 53) + getAlpnProtocolsList().hashCode();
    }
    // As in equals, only the active oneof member is mixed in, keyed by its own field number 3, 7
    // or 8.
    switch (validationContextTypeCase_) {
      case 3:
        hash = MiscHelpers.computeMulAddMul(hash, 37, 3, 53);
        hash = hash + getValidationContext().hashCode();
        break;
      case 7:
        hash = MiscHelpers.computeMulAddMul(hash, 37, 7, 53);
        hash = hash + getValidationContextSdsSecretConfig().hashCode();
        break;
      case 8:
        hash = MiscHelpers.computeMulAddMul(hash, 37, 8, 53);
        hash = hash + getCombinedValidationContext().hashCode();
        break;
      case 0:
      default:
    }
    // Unknown fields are folded in last with multiplier 29, matching their part in equals.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every byte-based parseFrom hands its input to PARSER, which ends in the stream constructor;
   * malformed data surfaces as InvalidProtocolBufferException.
   */
  public static CommonTlsContext parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static CommonTlsContext parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static CommonTlsContext parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static CommonTlsContext parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static CommonTlsContext parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static CommonTlsContext parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The InputStream and CodedInputStream variants go through parseWithIOException, so a plain I/O
   * error reaches the caller as IOException rather than wrapped.
   */
  public static CommonTlsContext parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static CommonTlsContext parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and parses only that many bytes, so several messages can
   * sit back to back on one stream.
   */
  public static CommonTlsContext parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static CommonTlsContext parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static CommonTlsContext parseFrom(CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static CommonTlsContext parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * toBuilder on the default instance returns a fresh, empty Builder without merging anything.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Starts empty and merges the prototype, so the Builder's lists are shared with the prototype
   * until the Builder first changes one of them.
   */
  public static Builder newBuilder(CommonTlsContext prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * The default instance has nothing to copy, so the merge is skipped for it; any other message is
   * merged into a new Builder.
   */
  @Override
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Makes a Builder tied to a parent builder, for editing this message as a nested field of
   * another builder; changes here are reported to that parent.
   */
  @Override
  public Message.Builder newBuilderForType(
      BuilderParent parent) {
    return new Builder(parent);
  }
  /**
   * Mutable counterpart of the message. Each message field is held either as a plain value or,
   * once a nested builder is requested, inside a field builder, and every accessor checks the
   * field builder first. Lists are shared copy-on-write, with bitField0_ recording which lists are
   * private to this Builder.
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      CommonTlsContextOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return TlsProto.internal_static_envoy_api_v2_auth_CommonTlsContext_descriptor;
    }

    @Override
    public FieldAccessorTable
        internalGetFieldAccessorTable() {
      return TlsProto.internal_static_envoy_api_v2_auth_CommonTlsContext_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              CommonTlsContext.class, Builder.class);
    }

    /**
     * Only the message class creates Builders, through newBuilder, toBuilder or newBuilderForType.
     */
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
    }
    /**
     * Returns the Builder to the empty state. Singular field builders are dropped entirely, while
     * the list field builders are kept and emptied in place.
     */
    @Override
    public Builder clear() {
      super.clear();
      if (tlsParamsBuilder_ == null) {
        tlsParams_ = null;
      } else {
        tlsParams_ = null;
        tlsParamsBuilder_ = null;
      }
      if (tlsCertificatesBuilder_ == null) {
        // Points back at the shared empty list and clears bit 0x1, so the next add makes a fresh
        // ArrayList instead of writing into the shared one.
        tlsCertificates_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        tlsCertificatesBuilder_.clear();
      }
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        tlsCertificateSdsSecretConfigs_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
      } else {
        tlsCertificateSdsSecretConfigsBuilder_.clear();
      }
      // Going back to EMPTY with bit 0x4 cleared keeps later adds from touching the shared empty
      // list.
      alpnProtocols_ = LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000004);
      // Setting the case to 0 and the value to null leaves no validation context set.
      validationContextTypeCase_ = 0;
      validationContextType_ = null;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return TlsProto.internal_static_envoy_api_v2_auth_CommonTlsContext_descriptor;
    }

    @Override
    public CommonTlsContext getDefaultInstanceForType() {
      return CommonTlsContext.getDefaultInstance();
    }

    /**
     * Calls buildPartial and then isInitialized; with no required fields that check always passes,
     * so build and buildPartial yield the same message here.
     */
    @Override
    public CommonTlsContext build() {
      CommonTlsContext result = buildPartial();
      if (!result.isInitialized()) {
        throw AbstractMessage.Builder.newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Creates the message through the builder constructor, then copies each field in with the
     * static assign helpers, taking values from a field builder wherever one exists.
     */
    @Override
    public CommonTlsContext buildPartial() {
      CommonTlsContext result = new CommonTlsContext(this);
      // Without a field builder tlsParams_ is copied as is, so a null here leaves field 1 unset in
      // the result.
      if (tlsParamsBuilder_ == null) {
        CommonTlsContext.assignTlsParams(result, tlsParams_);
      } else {
        CommonTlsContext.assignTlsParams(result, tlsParamsBuilder_.build());
      }
      if (tlsCertificatesBuilder_ == null) {
        // A private ArrayList (bit 0x1 set) is wrapped read-only and the bit cleared. Message and
        // Builder then share that list, and the next Builder change copies it first through
        // ensureTlsCertificatesIsMutable, leaving the built message unchanged.
        if (((bitField0_ & 0x00000001) != 0)) {
          tlsCertificates_ = Collections.unmodifiableList(tlsCertificates_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        CommonTlsContext.assignTlsCertificatesField(result, tlsCertificates_);
      } else {
        CommonTlsContext.assignTlsCertificatesField(result, tlsCertificatesBuilder_.build());
      }
      // Same hand-over for field 6, tracked with bit 0x2.
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0)) {
          tlsCertificateSdsSecretConfigs_ = Collections.unmodifiableList(tlsCertificateSdsSecretConfigs_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        CommonTlsContext.assignTlsCertificateSdsSecretConfigsField(result, tlsCertificateSdsSecretConfigs_);
      } else {
        CommonTlsContext.assignTlsCertificateSdsSecretConfigsField(result, tlsCertificateSdsSecretConfigsBuilder_.build());
      }
      // Only the active oneof member's value is copied, from its field builder when one exists;
      // cases 7 and 8 below follow the same pattern.
      if (validationContextTypeCase_ == 3) {
        if (validationContextBuilder_ == null) {
          CommonTlsContext.assignValidationContextTypeField(result, validationContextType_);
        } else {
          CommonTlsContext.assignValidationContextTypeField(result, validationContextBuilder_.build());
        }
      }
      if (validationContextTypeCase_ == 7) {
        if (validationContextSdsSecretConfigBuilder_ == null) {
          CommonTlsContext.assignValidationContextTypeField(result, validationContextType_);
        } else {
          CommonTlsContext.assignValidationContextTypeField(result, validationContextSdsSecretConfigBuilder_.build());
        }
      }
      if (validationContextTypeCase_ == 8) {
        if (combinedValidationContextBuilder_ == null) {
          CommonTlsContext.assignValidationContextTypeField(result, validationContextType_);
        } else {
          CommonTlsContext.assignValidationContextTypeField(result, combinedValidationContextBuilder_.build());
        }
      }
      // The ALPN list is frozen and shared the same way, with bit 0x4.
      if (((bitField0_ & 0x00000004) != 0)) {
        alpnProtocols_ = alpnProtocols_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000004);
      }
      CommonTlsContext.assignAlpnProtocolsField(result, alpnProtocols_);
      // The case is assigned after the value so the result's case and value agree before the
      // message is returned.
      CommonTlsContext.assignValidationContextTypeCaseField(result, validationContextTypeCase_);
      // Marks this Builder as having produced a message, so that later edits are reported to a
      // parent builder again.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    /**
     * These overrides only narrow the return type to Builder so calls can be chained.
     */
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
     * Uses the typed merge when the argument is a CommonTlsContext; any other Message goes through
     * the superclass's descriptor-based merge.
     */
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof CommonTlsContext) {
        return mergeFrom((CommonTlsContext)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merges the protobuf way: a set singular message is merged into the current one, lists are
     * appended, the other's oneof member is merged in and becomes active, and unknown fields are
     * combined. Merging the default instance returns at once, since it has nothing set.
     */
    public Builder mergeFrom(CommonTlsContext other) {
      if (other == CommonTlsContext.getDefaultInstance()) return this;
      // Field 1 is merged only if set in other, so an unset field there never clears a value here.
      if (other.hasTlsParams()) {
        mergeTlsParams(other.getTlsParams());
      }
      if (tlsCertificatesBuilder_ == null) {
        if (!CommonTlsContext.getTlsCertificatesField(other).isEmpty()) {
          // If this list is empty, it adopts the other message's list without copying and clears
          // bit 0x1, deferring any copy to the next change. Otherwise the other list is appended:
          // [a] merged with [b, c] gives [a, b, c].
          if (tlsCertificates_.isEmpty()) {
            tlsCertificates_ = CommonTlsContext.getTlsCertificatesField(other);
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureTlsCertificatesIsMutable();
            tlsCertificates_.addAll(CommonTlsContext.getTlsCertificatesField(other));
          }
          onChanged();
        }
      } else {
        if (!CommonTlsContext.getTlsCertificatesField(other).isEmpty()) {
          // An empty field builder is disposed and replaced by the other message's list, taking
          // the same no-copy path as above.
          if (tlsCertificatesBuilder_.isEmpty()) {
            tlsCertificatesBuilder_.dispose();
            tlsCertificatesBuilder_ = null;
            tlsCertificates_ = CommonTlsContext.getTlsCertificatesField(other);
            bitField0_ = (bitField0_ & ~0x00000001);
            tlsCertificatesBuilder_ = null;
          } else {
            // With a non-empty field builder, the other elements are appended through it so
            // outstanding nested builders stay valid.
            tlsCertificatesBuilder_.addAllMessages(CommonTlsContext.getTlsCertificatesField(other));
          }
        }
      }
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        if (!CommonTlsContext.getTlsCertificateSdsSecretConfigsField(other).isEmpty()) {
          if (tlsCertificateSdsSecretConfigs_.isEmpty()) {
            tlsCertificateSdsSecretConfigs_ = CommonTlsContext.getTlsCertificateSdsSecretConfigsField(other);
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureTlsCertificateSdsSecretConfigsIsMutable();
            tlsCertificateSdsSecretConfigs_.addAll(CommonTlsContext.getTlsCertificateSdsSecretConfigsField(other));
          }
          onChanged();
        }
      } else {
        if (!CommonTlsContext.getTlsCertificateSdsSecretConfigsField(other).isEmpty()) {
          if (tlsCertificateSdsSecretConfigsBuilder_.isEmpty()) {
            tlsCertificateSdsSecretConfigsBuilder_.dispose();
            tlsCertificateSdsSecretConfigsBuilder_ = null;
            tlsCertificateSdsSecretConfigs_ = CommonTlsContext.getTlsCertificateSdsSecretConfigsField(other);
            bitField0_ = (bitField0_ & ~0x00000002);
            tlsCertificateSdsSecretConfigsBuilder_ = null;
          } else {
            tlsCertificateSdsSecretConfigsBuilder_.addAllMessages(CommonTlsContext.getTlsCertificateSdsSecretConfigsField(other));
          }
        }
      }
      // ALPN strings follow the same rule: adopt the other list when this one is empty, append
      // after a private copy otherwise.
      if (!CommonTlsContext.getAlpnProtocolsField(other).isEmpty()) {
        if (alpnProtocols_.isEmpty()) {
          alpnProtocols_ = CommonTlsContext.getAlpnProtocolsField(other);
          bitField0_ = (bitField0_ & ~0x00000004);
        } else {
          ensureAlpnProtocolsIsMutable();
          alpnProtocols_.addAll(CommonTlsContext.getAlpnProtocolsField(other));
        }
        onChanged();
      }
      // The other message's active member is merged in and also becomes the active member here; if
      // other has no member set, this Builder keeps its own.
      switch (other.getValidationContextTypeCase()) {
        case VALIDATION_CONTEXT: {
          mergeValidationContext(other.getValidationContext());
          break;
        }
        case VALIDATION_CONTEXT_SDS_SECRET_CONFIG: {
          mergeValidationContextSdsSecretConfig(other.getValidationContextSdsSecretConfig());
          break;
        }
        case COMBINED_VALIDATION_CONTEXT: {
          mergeCombinedValidationContext(other.getCombinedValidationContext());
          break;
        }
        case VALIDATIONCONTEXTTYPE_NOT_SET: {
          break;
        }
      }
      // Unknown fields from both sides are combined rather than replaced.
      mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * There are no required fields, so the Builder always reports itself initialized.
     */
    @Override
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Parses a whole message from the stream and merges it in. If parsing fails, the fields read
     * before the error are still merged in the finally block, and the exception then propagates
     * with any underlying IOException unwrapped.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      CommonTlsContext parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (CommonTlsContext) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Builder-side copy of the oneof pair, using the same numbers 0, 3, 7 and 8 as the message.
     */
    private int validationContextTypeCase_ = 0;
    private Object validationContextType_;
    public ValidationContextTypeCase
        getValidationContextTypeCase() {
      return ValidationContextTypeCase.forNumber(
          validationContextTypeCase_);
    }

    /**
     * Clears whichever member is set by resetting case and value; the member field builders are
     * left in place.
     */
    public Builder clearValidationContextType() {
      validationContextTypeCase_ = 0;
      validationContextType_ = null;
      onChanged();
      return this;
    }

    /**
     * Bit 0x1: tlsCertificates_ is a private ArrayList this Builder may change; 0x2: the same for
     * tlsCertificateSdsSecretConfigs_; 0x4: the same for alpnProtocols_. A clear bit means the
     * list may be shared with a message or be the shared empty list and must be copied before any
     * change.
     */
    private int bitField0_;

    /**
     * Holds field 1 until getTlsParamsFieldBuilder is first called; from then on tlsParamsBuilder_
     * owns the value and this stays null.
     */
    private TlsParameters tlsParams_;
    private SingleFieldBuilderV3<
        TlsParameters, TlsParameters.Builder, TlsParametersOrBuilder> tlsParamsBuilder_;
    /**
     * An existing field builder counts as set even if nothing was ever put into it.
     */
    public boolean hasTlsParams() {
      return tlsParamsBuilder_ != null || tlsParams_ != null;
    }
    public TlsParameters getTlsParams() {
      if (tlsParamsBuilder_ == null) {
        return tlsParams_ == null ? TlsParameters.getDefaultInstance() : tlsParams_;
      } else {
        return tlsParamsBuilder_.getMessage();
      }
    }
    /**
     * On the plain path null is rejected here; with a field builder the value goes straight to
     * setMessage.
     */
    public Builder setTlsParams(TlsParameters value) {
      if (tlsParamsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        tlsParams_ = value;
        onChanged();
      } else {
        tlsParamsBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * builderForValue is built at once, so later changes to that builder do not reach this field.
     */
    public Builder setTlsParams(
        TlsParameters.Builder builderForValue) {
      if (tlsParamsBuilder_ == null) {
        tlsParams_ = builderForValue.build();
        onChanged();
      } else {
        tlsParamsBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * With an existing value the two are merged field by field into a new message; with none,
     * value is taken as it is. Merging into a field builder delegates the same work to it.
     */
    public Builder mergeTlsParams(TlsParameters value) {
      if (tlsParamsBuilder_ == null) {
        if (tlsParams_ != null) {
          tlsParams_ =
            TlsParameters.newBuilder(tlsParams_).mergeFrom(value).buildPartial();
        } else {
          tlsParams_ = value;
        }
        onChanged();
      } else {
        tlsParamsBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * Also drops the field builder, so a nested builder handed out earlier no longer affects this
     * Builder.
     */
    public Builder clearTlsParams() {
      if (tlsParamsBuilder_ == null) {
        tlsParams_ = null;
        onChanged();
      } else {
        tlsParams_ = null;
        tlsParamsBuilder_ = null;
      }

      return this;
    }

    /**
     * Switches field 1 to field-builder mode and returns a nested builder whose edits appear in
     * this Builder's result.
     */
    public TlsParameters.Builder getTlsParamsBuilder() {
      onChanged();
      return getTlsParamsFieldBuilder().getBuilder();
    }
    /**
     * Reads from the field builder when one exists, so uncommitted edits through a nested builder
     * are visible.
     */
    public TlsParametersOrBuilder getTlsParamsOrBuilder() {
      if (tlsParamsBuilder_ != null) {
        return tlsParamsBuilder_.getMessageOrBuilder();
      } else {
        return tlsParams_ == null ?
            TlsParameters.getDefaultInstance() : tlsParams_;
      }
    }
    /**
     * Created on first use and seeded with the current value or the default instance; tlsParams_
     * is then cleared so the field builder is the only holder of the value.
     */
    private SingleFieldBuilderV3<
        TlsParameters, TlsParameters.Builder, TlsParametersOrBuilder>
        getTlsParamsFieldBuilder() {
      if (tlsParamsBuilder_ == null) {
        tlsParamsBuilder_ = new SingleFieldBuilderV3<
            TlsParameters, TlsParameters.Builder, TlsParametersOrBuilder>(
                getTlsParams(),
                getParentForChildren(),
                isClean());
        tlsParams_ = null;
      }
      return tlsParamsBuilder_;
    }

    /**
     * Starts as the shared empty list; bit 0x1 says whether it has been replaced by a private
     * ArrayList.
     */
    private List<TlsCertificate> tlsCertificates_ = Collections.emptyList();
    /**
     * Copy-on-write: the first change after sharing or clearing copies the list, so a message
     * built or merged earlier keeps its own list intact.
     */
    private void ensureTlsCertificatesIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        tlsCertificates_ = new ArrayList<TlsCertificate>(tlsCertificates_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Created by getTlsCertificatesFieldBuilder when nested builders are requested; once it
     * exists, tlsCertificates_ is null and every list operation goes through it.
     */
    private RepeatedFieldBuilderV3<
        TlsCertificate, TlsCertificate.Builder, TlsCertificateOrBuilder> tlsCertificatesBuilder_;

    /**
     * Returns a read-only view, so the list can be changed only through the Builder methods.
     */
    public List<TlsCertificate> getTlsCertificatesList() {
      if (tlsCertificatesBuilder_ == null) {
        return Collections.unmodifiableList(tlsCertificates_);
      } else {
        return tlsCertificatesBuilder_.getMessageList();
      }
    }
    public int getTlsCertificatesCount() {
      if (tlsCertificatesBuilder_ == null) {
        return tlsCertificates_.size();
      } else {
        return tlsCertificatesBuilder_.getCount();
      }
    }
    public TlsCertificate getTlsCertificates(int index) {
      if (tlsCertificatesBuilder_ == null) {
        return tlsCertificates_.get(index);
      } else {
        return tlsCertificatesBuilder_.getMessage(index);
      }
    }
    /**
     * Replaces the element at index, which must already exist; the plain path rejects null and
     * copies a shared list first.
     */
    public Builder setTlsCertificates(
        int index, TlsCertificate value) {
      if (tlsCertificatesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureTlsCertificatesIsMutable();
        tlsCertificates_.set(index, value);
        onChanged();
      } else {
        tlsCertificatesBuilder_.setMessage(index, value);
      }
      return this;
    }
    public Builder setTlsCertificates(
        int index, TlsCertificate.Builder builderForValue) {
      if (tlsCertificatesBuilder_ == null) {
        ensureTlsCertificatesIsMutable();
        tlsCertificates_.set(index, builderForValue.build());
        onChanged();
      } else {
        tlsCertificatesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * Appends at the end, copying a shared list first so earlier messages are not affected.
     */
    public Builder addTlsCertificates(TlsCertificate value) {
      if (tlsCertificatesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureTlsCertificatesIsMutable();
        tlsCertificates_.add(value);
        onChanged();
      } else {
        tlsCertificatesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * Inserts before the element at index, shifting later ones; an index equal to the count
     * appends.
     */
    public Builder addTlsCertificates(
        int index, TlsCertificate value) {
      if (tlsCertificatesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureTlsCertificatesIsMutable();
        tlsCertificates_.add(index, value);
        onChanged();
      } else {
        tlsCertificatesBuilder_.addMessage(index, value);
      }
      return this;
    }
    public Builder addTlsCertificates(
        TlsCertificate.Builder builderForValue) {
      if (tlsCertificatesBuilder_ == null) {
        ensureTlsCertificatesIsMutable();
        tlsCertificates_.add(builderForValue.build());
        onChanged();
      } else {
        tlsCertificatesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    public Builder addTlsCertificates(
        int index, TlsCertificate.Builder builderForValue) {
      if (tlsCertificatesBuilder_ == null) {
        ensureTlsCertificatesIsMutable();
        tlsCertificates_.add(index, builderForValue.build());
        onChanged();
      } else {
        tlsCertificatesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * AbstractMessageLite.Builder.addAll rejects null elements while adding.
     */
    public Builder addAllTlsCertificates(
        Iterable<? extends TlsCertificate> values) {
      if (tlsCertificatesBuilder_ == null) {
        ensureTlsCertificatesIsMutable();
        AbstractMessageLite.Builder.addAll(
            values, tlsCertificates_);
        onChanged();
      } else {
        tlsCertificatesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * Clearing without a field builder restores the shared empty list and clears bit 0x1 instead
     * of emptying the current list, which may be shared.
     */
    public Builder clearTlsCertificates() {
      if (tlsCertificatesBuilder_ == null) {
        tlsCertificates_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        tlsCertificatesBuilder_.clear();
      }
      return this;
    }
    /**
     * Removes the element at index, shifting later ones down; the list is copied first if shared.
     */
    public Builder removeTlsCertificates(int index) {
      if (tlsCertificatesBuilder_ == null) {
        ensureTlsCertificatesIsMutable();
        tlsCertificates_.remove(index);
        onChanged();
      } else {
        tlsCertificatesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * Forces field-builder mode; the returned builder edits that element in place.
     */
    public TlsCertificate.Builder getTlsCertificatesBuilder(
        int index) {
      return getTlsCertificatesFieldBuilder().getBuilder(index);
    }
    public TlsCertificateOrBuilder getTlsCertificatesOrBuilder(
        int index) {
      if (tlsCertificatesBuilder_ == null) {
        return tlsCertificates_.get(index);  } else {
        return tlsCertificatesBuilder_.getMessageOrBuilder(index);
      }
    }
    public List<? extends TlsCertificateOrBuilder>
         getTlsCertificatesOrBuilderList() {
      if (tlsCertificatesBuilder_ != null) {
        return tlsCertificatesBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(tlsCertificates_);
      }
    }
    /**
     * Appends an element that starts as the default instance and returns its builder for filling
     * in.
     */
    public TlsCertificate.Builder addTlsCertificatesBuilder() {
      return getTlsCertificatesFieldBuilder().addBuilder(
          TlsCertificate.getDefaultInstance());
    }
    public TlsCertificate.Builder addTlsCertificatesBuilder(
        int index) {
      return getTlsCertificatesFieldBuilder().addBuilder(
          index, TlsCertificate.getDefaultInstance());
    }
    public List<TlsCertificate.Builder>
         getTlsCertificatesBuilderList() {
      return getTlsCertificatesFieldBuilder().getBuilderList();
    }
    /**
     * Hands the current list to the field builder together with bit 0x1, telling it whether the
     * list is already private and may be changed in place; the plain field is then cleared.
     */
    private RepeatedFieldBuilderV3<
        TlsCertificate, TlsCertificate.Builder, TlsCertificateOrBuilder>
        getTlsCertificatesFieldBuilder() {
      if (tlsCertificatesBuilder_ == null) {
        tlsCertificatesBuilder_ = new RepeatedFieldBuilderV3<
            TlsCertificate, TlsCertificate.Builder, TlsCertificateOrBuilder>(
                tlsCertificates_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        tlsCertificates_ = null;
      }
      return tlsCertificatesBuilder_;
    }

    /**
     * Field 6 list with the same copy-on-write scheme as tlsCertificates_, tracked by bit 0x2.
     */
    private List<SdsSecretConfig> tlsCertificateSdsSecretConfigs_ = Collections.emptyList();
    /**
     * Copies the list the first time it is changed after being shared or cleared.
     */
    private void ensureTlsCertificateSdsSecretConfigsIsMutable() {
      if (!((bitField0_ & 0x00000002) != 0)) {
        tlsCertificateSdsSecretConfigs_ = new ArrayList<SdsSecretConfig>(tlsCertificateSdsSecretConfigs_);
        bitField0_ |= 0x00000002;
       }
    }

    /**
     * Once created, tlsCertificateSdsSecretConfigs_ is null and all field 6 operations go through
     * this field builder.
     */
    private RepeatedFieldBuilderV3<
        SdsSecretConfig, SdsSecretConfig.Builder, SdsSecretConfigOrBuilder> tlsCertificateSdsSecretConfigsBuilder_;

    public List<SdsSecretConfig> getTlsCertificateSdsSecretConfigsList() {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        return Collections.unmodifiableList(tlsCertificateSdsSecretConfigs_);
      } else {
        return tlsCertificateSdsSecretConfigsBuilder_.getMessageList();
      }
    }
    public int getTlsCertificateSdsSecretConfigsCount() {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        return tlsCertificateSdsSecretConfigs_.size();
      } else {
        return tlsCertificateSdsSecretConfigsBuilder_.getCount();
      }
    }
    public SdsSecretConfig getTlsCertificateSdsSecretConfigs(int index) {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        return tlsCertificateSdsSecretConfigs_.get(index);
      } else {
        return tlsCertificateSdsSecretConfigsBuilder_.getMessage(index);
      }
    }
    /**
     * Replaces an existing element; null is rejected on the plain path.
     */
    public Builder setTlsCertificateSdsSecretConfigs(
        int index, SdsSecretConfig value) {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureTlsCertificateSdsSecretConfigsIsMutable();
        tlsCertificateSdsSecretConfigs_.set(index, value);
        onChanged();
      } else {
        tlsCertificateSdsSecretConfigsBuilder_.setMessage(index, value);
      }
      return this;
    }
    public Builder setTlsCertificateSdsSecretConfigs(
        int index, SdsSecretConfig.Builder builderForValue) {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        ensureTlsCertificateSdsSecretConfigsIsMutable();
        tlsCertificateSdsSecretConfigs_.set(index, builderForValue.build());
        onChanged();
      } else {
        tlsCertificateSdsSecretConfigsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    public Builder addTlsCertificateSdsSecretConfigs(SdsSecretConfig value) {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureTlsCertificateSdsSecretConfigsIsMutable();
        tlsCertificateSdsSecretConfigs_.add(value);
        onChanged();
      } else {
        tlsCertificateSdsSecretConfigsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * Inserts before index; an index equal to the count appends.
     */
    public Builder addTlsCertificateSdsSecretConfigs(
        int index, SdsSecretConfig value) {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureTlsCertificateSdsSecretConfigsIsMutable();
        tlsCertificateSdsSecretConfigs_.add(index, value);
        onChanged();
      } else {
        tlsCertificateSdsSecretConfigsBuilder_.addMessage(index, value);
      }
      return this;
    }
    public Builder addTlsCertificateSdsSecretConfigs(
        SdsSecretConfig.Builder builderForValue) {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        ensureTlsCertificateSdsSecretConfigsIsMutable();
        tlsCertificateSdsSecretConfigs_.add(builderForValue.build());
        onChanged();
      } else {
        tlsCertificateSdsSecretConfigsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    public Builder addTlsCertificateSdsSecretConfigs(
        int index, SdsSecretConfig.Builder builderForValue) {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        ensureTlsCertificateSdsSecretConfigsIsMutable();
        tlsCertificateSdsSecretConfigs_.add(index, builderForValue.build());
        onChanged();
      } else {
        tlsCertificateSdsSecretConfigsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * Null elements are rejected by AbstractMessageLite.Builder.addAll.
     */
    public Builder addAllTlsCertificateSdsSecretConfigs(
        Iterable<? extends SdsSecretConfig> values) {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        ensureTlsCertificateSdsSecretConfigsIsMutable();
        AbstractMessageLite.Builder.addAll(
            values, tlsCertificateSdsSecretConfigs_);
        onChanged();
      } else {
        tlsCertificateSdsSecretConfigsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * Restores the shared empty list and clears bit 0x2 rather than emptying a list that may be
     * shared.
     */
    public Builder clearTlsCertificateSdsSecretConfigs() {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        tlsCertificateSdsSecretConfigs_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        tlsCertificateSdsSecretConfigsBuilder_.clear();
      }
      return this;
    }
    public Builder removeTlsCertificateSdsSecretConfigs(int index) {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        ensureTlsCertificateSdsSecretConfigsIsMutable();
        tlsCertificateSdsSecretConfigs_.remove(index);
        onChanged();
      } else {
        tlsCertificateSdsSecretConfigsBuilder_.remove(index);
      }
      return this;
    }
    public SdsSecretConfig.Builder getTlsCertificateSdsSecretConfigsBuilder(
        int index) {
      return getTlsCertificateSdsSecretConfigsFieldBuilder().getBuilder(index);
    }
    public SdsSecretConfigOrBuilder getTlsCertificateSdsSecretConfigsOrBuilder(
        int index) {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        return tlsCertificateSdsSecretConfigs_.get(index);  } else {
        return tlsCertificateSdsSecretConfigsBuilder_.getMessageOrBuilder(index);
      }
    }
    public List<? extends SdsSecretConfigOrBuilder>
         getTlsCertificateSdsSecretConfigsOrBuilderList() {
      if (tlsCertificateSdsSecretConfigsBuilder_ != null) {
        return tlsCertificateSdsSecretConfigsBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(tlsCertificateSdsSecretConfigs_);
      }
    }
    /**
     * Appends a default SdsSecretConfig and returns its builder.
     */
    public SdsSecretConfig.Builder addTlsCertificateSdsSecretConfigsBuilder() {
      return getTlsCertificateSdsSecretConfigsFieldBuilder().addBuilder(
          SdsSecretConfig.getDefaultInstance());
    }
    public SdsSecretConfig.Builder addTlsCertificateSdsSecretConfigsBuilder(
        int index) {
      return getTlsCertificateSdsSecretConfigsFieldBuilder().addBuilder(
          index, SdsSecretConfig.getDefaultInstance());
    }
    public List<SdsSecretConfig.Builder>
         getTlsCertificateSdsSecretConfigsBuilderList() {
      return getTlsCertificateSdsSecretConfigsFieldBuilder().getBuilderList();
    }
    /**
     * Passes bit 0x2 so the field builder knows whether the list may be changed in place, then
     * clears the plain field.
     */
    private RepeatedFieldBuilderV3<
        SdsSecretConfig, SdsSecretConfig.Builder, SdsSecretConfigOrBuilder>
        getTlsCertificateSdsSecretConfigsFieldBuilder() {
      if (tlsCertificateSdsSecretConfigsBuilder_ == null) {
        tlsCertificateSdsSecretConfigsBuilder_ = new RepeatedFieldBuilderV3<
            SdsSecretConfig, SdsSecretConfig.Builder, SdsSecretConfigOrBuilder>(
                tlsCertificateSdsSecretConfigs_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        tlsCertificateSdsSecretConfigs_ = null;
      }
      return tlsCertificateSdsSecretConfigsBuilder_;
    }

    /**
     * Field builder for oneof member 3; it exists only after getValidationContextFieldBuilder and
     * is read only while the case is 3.
     */
    private SingleFieldBuilderV3<
        CertificateValidationContext, CertificateValidationContext.Builder, CertificateValidationContextOrBuilder> validationContextBuilder_;
    @Override
    public boolean hasValidationContext() {
      return validationContextTypeCase_ == 3;
    }
    /**
     * Returns the default instance whenever case 3 is not active, whether or not a field builder
     * exists.
     */
    @Override
    public CertificateValidationContext getValidationContext() {
      if (validationContextBuilder_ == null) {
        if (validationContextTypeCase_ == 3) {
          return (CertificateValidationContext) validationContextType_;
        }
        return CertificateValidationContext.getDefaultInstance();
      } else {
        if (validationContextTypeCase_ == 3) {
          return validationContextBuilder_.getMessage();
        }
        return CertificateValidationContext.getDefaultInstance();
      }
    }
    /**
     * Makes member 3 active, replacing whatever member 7 or 8 held before.
     */
    public Builder setValidationContext(CertificateValidationContext value) {
      if (validationContextBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        validationContextType_ = value;
        onChanged();
      } else {
        validationContextBuilder_.setMessage(value);
      }
      validationContextTypeCase_ = 3;
      return this;
    }
    public Builder setValidationContext(
        CertificateValidationContext.Builder builderForValue) {
      if (validationContextBuilder_ == null) {
        validationContextType_ = builderForValue.build();
        onChanged();
      } else {
        validationContextBuilder_.setMessage(builderForValue.build());
      }
      validationContextTypeCase_ = 3;
      return this;
    }
    /**
     * On the plain path, merges into the current value only when case 3 is active and that value
     * is not the default instance; otherwise value takes its place, so a member of another kind is
     * discarded.
     */
    public Builder mergeValidationContext(CertificateValidationContext value) {
      if (validationContextBuilder_ == null) {
        if (validationContextTypeCase_ == 3
            && validationContextType_ != CertificateValidationContext.getDefaultInstance()) {
          validationContextType_ = CertificateValidationContext.newBuilder((CertificateValidationContext) validationContextType_)
              .mergeFrom(value).buildPartial();
        } else {
          validationContextType_ = value;
        }
        onChanged();
      } else {
        if (validationContextTypeCase_ == 3) {
          validationContextBuilder_.mergeFrom(value);
        }
        validationContextBuilder_.setMessage(value);
      }
      validationContextTypeCase_ = 3;
      return this;
    }
    /**
     * Leaves the oneof alone unless case 3 is active, so it never clears member 7 or 8.
     */
    public Builder clearValidationContext() {
      if (validationContextBuilder_ == null) {
        if (validationContextTypeCase_ == 3) {
          validationContextTypeCase_ = 0;
          validationContextType_ = null;
          onChanged();
        }
      } else {
        if (validationContextTypeCase_ == 3) {
          validationContextTypeCase_ = 0;
          validationContextType_ = null;
        }
        validationContextBuilder_.clear();
      }
      return this;
    }
    /**
     * Also makes member 3 active, discarding any other member.
     */
    public CertificateValidationContext.Builder getValidationContextBuilder() {
      return getValidationContextFieldBuilder().getBuilder();
    }
    /**
     * Reads from the field builder only while case 3 is active and a field builder exists;
     * otherwise it falls back to the stored value or the default instance.
     */
    @Override
    public CertificateValidationContextOrBuilder getValidationContextOrBuilder() {
      if ((validationContextTypeCase_ == 3) && (validationContextBuilder_ != null)) {
        return validationContextBuilder_.getMessageOrBuilder();
      } else {
        if (validationContextTypeCase_ == 3) {
          return (CertificateValidationContext) validationContextType_;
        }
        return CertificateValidationContext.getDefaultInstance();
      }
    }
    /**
     * When case 3 is not active the field builder starts from the default instance, otherwise from
     * the current value. The value then lives only in the field builder, and the case is set to 3
     * on both paths.
     */
    private SingleFieldBuilderV3<
        CertificateValidationContext, CertificateValidationContext.Builder, CertificateValidationContextOrBuilder>
        getValidationContextFieldBuilder() {
      if (validationContextBuilder_ == null) {
        if (!(validationContextTypeCase_ == 3)) {
          validationContextType_ = CertificateValidationContext.getDefaultInstance();
        }
        validationContextBuilder_ = new SingleFieldBuilderV3<
            CertificateValidationContext, CertificateValidationContext.Builder, CertificateValidationContextOrBuilder>(
                (CertificateValidationContext) validationContextType_,
                getParentForChildren(),
                isClean());
        validationContextType_ = null;
      }
      validationContextTypeCase_ = 3;
      onChanged();
      return validationContextBuilder_;
    }

    /**
     * Field builder for oneof member 7, read only while the case is 7.
     */
    private SingleFieldBuilderV3<
        SdsSecretConfig, SdsSecretConfig.Builder, SdsSecretConfigOrBuilder> validationContextSdsSecretConfigBuilder_;
    @Override
    public boolean hasValidationContextSdsSecretConfig() {
      return validationContextTypeCase_ == 7;
    }
    @Override
    public SdsSecretConfig getValidationContextSdsSecretConfig() {
      if (validationContextSdsSecretConfigBuilder_ == null) {
        if (validationContextTypeCase_ == 7) {
          return (SdsSecretConfig) validationContextType_;
        }
        return SdsSecretConfig.getDefaultInstance();
      } else {
        if (validationContextTypeCase_ == 7) {
          return validationContextSdsSecretConfigBuilder_.getMessage();
        }
        return SdsSecretConfig.getDefaultInstance();
      }
    }
    /**
     * Makes member 7 active, replacing any member 3 or 8.
     */
    public Builder setValidationContextSdsSecretConfig(SdsSecretConfig value) {
      if (validationContextSdsSecretConfigBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        validationContextType_ = value;
        onChanged();
      } else {
        validationContextSdsSecretConfigBuilder_.setMessage(value);
      }
      validationContextTypeCase_ = 7;
      return this;
    }
    public Builder setValidationContextSdsSecretConfig(
        SdsSecretConfig.Builder builderForValue) {
      if (validationContextSdsSecretConfigBuilder_ == null) {
        validationContextType_ = builderForValue.build();
        onChanged();
      } else {
        validationContextSdsSecretConfigBuilder_.setMessage(builderForValue.build());
      }
      validationContextTypeCase_ = 7;
      return this;
    }
    /**
     * On the plain path, merges only into an existing non-default case-7 value; otherwise value
     * replaces whatever member was set.
     */
    public Builder mergeValidationContextSdsSecretConfig(SdsSecretConfig value) {
      if (validationContextSdsSecretConfigBuilder_ == null) {
        if (validationContextTypeCase_ == 7
            && validationContextType_ != SdsSecretConfig.getDefaultInstance()) {
          validationContextType_ = SdsSecretConfig.newBuilder((SdsSecretConfig) validationContextType_)
              .mergeFrom(value).buildPartial();
        } else {
          validationContextType_ = value;
        }
        onChanged();
      } else {
        if (validationContextTypeCase_ == 7) {
          validationContextSdsSecretConfigBuilder_.mergeFrom(value);
        }
        validationContextSdsSecretConfigBuilder_.setMessage(value);
      }
      validationContextTypeCase_ = 7;
      return this;
    }
    /**
     * Leaves the oneof alone unless case 7 is active.
     */
    public Builder clearValidationContextSdsSecretConfig() {
      if (validationContextSdsSecretConfigBuilder_ == null) {
        if (validationContextTypeCase_ == 7) {
          validationContextTypeCase_ = 0;
          validationContextType_ = null;
          onChanged();
        }
      } else {
        if (validationContextTypeCase_ == 7) {
          validationContextTypeCase_ = 0;
          validationContextType_ = null;
        }
        validationContextSdsSecretConfigBuilder_.clear();
      }
      return this;
    }
    /**
     * Also makes member 7 active, discarding any other member.
     */
    public SdsSecretConfig.Builder getValidationContextSdsSecretConfigBuilder() {
      return getValidationContextSdsSecretConfigFieldBuilder().getBuilder();
    }
    @Override
    public SdsSecretConfigOrBuilder getValidationContextSdsSecretConfigOrBuilder() {
      if ((validationContextTypeCase_ == 7) && (validationContextSdsSecretConfigBuilder_ != null)) {
        return validationContextSdsSecretConfigBuilder_.getMessageOrBuilder();
      } else {
        if (validationContextTypeCase_ == 7) {
          return (SdsSecretConfig) validationContextType_;
        }
        return SdsSecretConfig.getDefaultInstance();
      }
    }
    /**
     * Seeds from the default instance unless case 7 is already active, moves the value into the
     * field builder and sets the case to 7.
     */
    private SingleFieldBuilderV3<
        SdsSecretConfig, SdsSecretConfig.Builder, SdsSecretConfigOrBuilder>
        getValidationContextSdsSecretConfigFieldBuilder() {
      if (validationContextSdsSecretConfigBuilder_ == null) {
        if (!(validationContextTypeCase_ == 7)) {
          validationContextType_ = SdsSecretConfig.getDefaultInstance();
        }
        validationContextSdsSecretConfigBuilder_ = new SingleFieldBuilderV3<
            SdsSecretConfig, SdsSecretConfig.Builder, SdsSecretConfigOrBuilder>(
                (SdsSecretConfig) validationContextType_,
                getParentForChildren(),
                isClean());
        validationContextType_ = null;
      }
      validationContextTypeCase_ = 7;
      onChanged();
      return validationContextSdsSecretConfigBuilder_;
    }

    /**
     * Field builder for oneof member 8, read only while the case is 8.
     */
    private SingleFieldBuilderV3<
        CombinedCertificateValidationContext, CombinedCertificateValidationContext.Builder, CombinedCertificateValidationContextOrBuilder> combinedValidationContextBuilder_;
    @Override
    public boolean hasCombinedValidationContext() {
      return validationContextTypeCase_ == 8;
    }
    @Override
    public CombinedCertificateValidationContext getCombinedValidationContext() {
      if (combinedValidationContextBuilder_ == null) {
        if (validationContextTypeCase_ == 8) {
          return (CombinedCertificateValidationContext) validationContextType_;
        }
        return CombinedCertificateValidationContext.getDefaultInstance();
      } else {
        if (validationContextTypeCase_ == 8) {
          return combinedValidationContextBuilder_.getMessage();
        }
        return CombinedCertificateValidationContext.getDefaultInstance();
      }
    }
    /**
     * Makes member 8 active, replacing any member 3 or 7.
     */
    public Builder setCombinedValidationContext(CombinedCertificateValidationContext value) {
      if (combinedValidationContextBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        validationContextType_ = value;
        onChanged();
      } else {
        combinedValidationContextBuilder_.setMessage(value);
      }
      validationContextTypeCase_ = 8;
      return this;
    }
    public Builder setCombinedValidationContext(
        CombinedCertificateValidationContext.Builder builderForValue) {
      if (combinedValidationContextBuilder_ == null) {
        validationContextType_ = builderForValue.build();
        onChanged();
      } else {
        combinedValidationContextBuilder_.setMessage(builderForValue.build());
      }
      validationContextTypeCase_ = 8;
      return this;
    }
    /**
     * On the plain path, merges only into an existing non-default case-8 value; otherwise value
     * replaces whatever member was set.
     */
    public Builder mergeCombinedValidationContext(CombinedCertificateValidationContext value) {
      if (combinedValidationContextBuilder_ == null) {
        if (validationContextTypeCase_ == 8
            && validationContextType_ != CombinedCertificateValidationContext.getDefaultInstance()) {
          validationContextType_ = CombinedCertificateValidationContext.newBuilder((CombinedCertificateValidationContext) validationContextType_)
              .mergeFrom(value).buildPartial();
        } else {
          validationContextType_ = value;
        }
        onChanged();
      } else {
        if (validationContextTypeCase_ == 8) {
          combinedValidationContextBuilder_.mergeFrom(value);
        }
        combinedValidationContextBuilder_.setMessage(value);
      }
      validationContextTypeCase_ = 8;
      return this;
    }
    /**
     * Leaves the oneof alone unless case 8 is active.
     */
    public Builder clearCombinedValidationContext() {
      if (combinedValidationContextBuilder_ == null) {
        if (validationContextTypeCase_ == 8) {
          validationContextTypeCase_ = 0;
          validationContextType_ = null;
          onChanged();
        }
      } else {
        if (validationContextTypeCase_ == 8) {
          validationContextTypeCase_ = 0;
          validationContextType_ = null;
        }
        combinedValidationContextBuilder_.clear();
      }
      return this;
    }
    /**
     * Also makes member 8 active, discarding any other member.
     */
    public CombinedCertificateValidationContext.Builder getCombinedValidationContextBuilder() {
      return getCombinedValidationContextFieldBuilder().getBuilder();
    }
    @Override
    public CombinedCertificateValidationContextOrBuilder getCombinedValidationContextOrBuilder() {
      if ((validationContextTypeCase_ == 8) && (combinedValidationContextBuilder_ != null)) {
        return combinedValidationContextBuilder_.getMessageOrBuilder();
      } else {
        if (validationContextTypeCase_ == 8) {
          return (CombinedCertificateValidationContext) validationContextType_;
        }
        return CombinedCertificateValidationContext.getDefaultInstance();
      }
    }
    /**
     * Seeds from the default instance unless case 8 is already active, moves the value into the
     * field builder and sets the case to 8.
     */
    private SingleFieldBuilderV3<
        CombinedCertificateValidationContext, CombinedCertificateValidationContext.Builder, CombinedCertificateValidationContextOrBuilder>
        getCombinedValidationContextFieldBuilder() {
      if (combinedValidationContextBuilder_ == null) {
        if (!(validationContextTypeCase_ == 8)) {
          validationContextType_ = CombinedCertificateValidationContext.getDefaultInstance();
        }
        combinedValidationContextBuilder_ = new SingleFieldBuilderV3<
            CombinedCertificateValidationContext, CombinedCertificateValidationContext.Builder, CombinedCertificateValidationContextOrBuilder>(
                (CombinedCertificateValidationContext) validationContextType_,
                getParentForChildren(),
                isClean());
        validationContextType_ = null;
      }
      validationContextTypeCase_ = 8;
      onChanged();
      return combinedValidationContextBuilder_;
    }

    /**
     * Starts as the shared LazyStringArrayList.EMPTY, which is never written to; bit 0x4 marks a
     * private copy.
     */
    private LazyStringList alpnProtocols_ = LazyStringArrayList.EMPTY;
    /**
     * Copies the current entries into a new LazyStringArrayList on the first change after sharing
     * or clearing.
     */
    private void ensureAlpnProtocolsIsMutable() {
      if (!((bitField0_ & 0x00000004) != 0)) {
        alpnProtocols_ = new LazyStringArrayList(alpnProtocols_);
        bitField0_ |= 0x00000004;
       }
    }
    /**
     * A read-only view, so callers change entries only through the Builder methods.
     */
    public ProtocolStringList
        getAlpnProtocolsList() {
      return alpnProtocols_.getUnmodifiableView();
    }
    public int getAlpnProtocolsCount() {
      return alpnProtocols_.size();
    }
    public String getAlpnProtocols(int index) {
      return alpnProtocols_.get(index);
    }
    public ByteString
        getAlpnProtocolsBytes(int index) {
      return alpnProtocols_.getByteString(index);
    }
    /**
     * Replaces an existing entry; null is rejected before any copy is made.
     */
    public Builder setAlpnProtocols(
        int index, String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureAlpnProtocolsIsMutable();
      alpnProtocols_.set(index, value);
      onChanged();
      return this;
    }
    public Builder addAlpnProtocols(
        String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureAlpnProtocolsIsMutable();
      alpnProtocols_.add(value);
      onChanged();
      return this;
    }
    /**
     * The list is copied first if shared, then AbstractMessageLite.Builder.addAll adds the values
     * and rejects nulls.
     */
    public Builder addAllAlpnProtocols(
        Iterable<String> values) {
      ensureAlpnProtocolsIsMutable();
      AbstractMessageLite.Builder.addAll(
          values, alpnProtocols_);
      onChanged();
      return this;
    }
    /**
     * Restores the shared empty list and clears bit 0x4 instead of emptying a list that may be
     * shared with a built message.
     */
    public Builder clearAlpnProtocols() {
      alpnProtocols_ = LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * The bytes are checked as valid UTF-8 before being stored, the same rule the parser applies
     * to field 4; the String form is produced only when the entry is read as a String.
     */
    public Builder addAlpnProtocolsBytes(
        ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      AbstractMessageLite.checkByteStringIsUtf8(value);
      ensureAlpnProtocolsIsMutable();
      alpnProtocols_.add(value);
      onChanged();
      return this;
    }
    /**
     * Overrides only to narrow the return type to this Builder.
     */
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
   * Read accessors shared by CombinedCertificateValidationContext and its Builder, so code can
   * read either through this one type.
   */
  public interface CombinedCertificateValidationContextOrBuilder extends
      MessageOrBuilder {

    boolean hasDefaultValidationContext();
    CertificateValidationContext getDefaultValidationContext();
    CertificateValidationContextOrBuilder getDefaultValidationContextOrBuilder();

    boolean hasValidationContextSdsSecretConfig();
    SdsSecretConfig getValidationContextSdsSecretConfig();
    SdsSecretConfigOrBuilder getValidationContextSdsSecretConfigOrBuilder();
  }

  /**
   * Pairs an optional default CertificateValidationContext (field 1) with an optional
   * SdsSecretConfig (field 2). They are plain optional fields, not a oneof, so either, both or
   * neither may be set.
   */
  public static final class CombinedCertificateValidationContext extends
      GeneratedMessageV3 implements
      CombinedCertificateValidationContextOrBuilder {

    private static final long serialVersionUID = 0L;

    /**
     * Used by this message's Builder.buildPartial, which assigns both fields right afterwards.
     */
    private CombinedCertificateValidationContext(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }

    private CombinedCertificateValidationContext() {
    }

    @Override
    public Object newInstance(
        GeneratedMessageV3.UnusedPrivateParameter unused) {
      return new CombinedCertificateValidationContext();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }

    /**
     * Same parsing scheme as the outer message, but tags 10 and 18 here mean fields 1 and 2 of
     * this nested message. Unknown tags go to unknownFields, and tag 0 or an end group ends the
     * loop.
     */
    private CombinedCertificateValidationContext(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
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
            // Field 1, tag 10; a repeated occurrence is merged into the earlier value rather than
            // replacing it.
            case 10: {
              CertificateValidationContext.Builder subBuilder = null;
              if (defaultValidationContext_ != null) {
                subBuilder = defaultValidationContext_.toBuilder();
              }
              defaultValidationContext_ = input.readMessage(CertificateValidationContext.parser(), extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(defaultValidationContext_);
                defaultValidationContext_ = subBuilder.buildPartial();
              }

              break;
            }
            // Field 2, tag 18; merged the same way as field 1.
            case 18: {
              SdsSecretConfig.Builder subBuilder = null;
              if (validationContextSdsSecretConfig_ != null) {
                subBuilder = validationContextSdsSecretConfig_.toBuilder();
              }
              validationContextSdsSecretConfig_ = input.readMessage(SdsSecretConfig.parser(), extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(validationContextSdsSecretConfig_);
                validationContextSdsSecretConfig_ = subBuilder.buildPartial();
              }

              break;
            }
            default: {
              if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The partial message travels with the exception so a Builder can still merge what was
        // read.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      } finally {
        // Runs on failure too, so a partial message also carries the unknown fields seen so far.
        this.unknownFields = unknownFields.build();
      }
    }

    public static final Descriptors.Descriptor getDescriptor() {
      return TlsProto.internal_static_envoy_api_v2_auth_CommonTlsContext_CombinedCertificateValidationContext_descriptor;
    }

    /**
     * Binds reflective access to this nested class and its Builder.
     */
    @Override
    public FieldAccessorTable internalGetFieldAccessorTable() {
      return TlsProto.internal_static_envoy_api_v2_auth_CommonTlsContext_CombinedCertificateValidationContext_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              CombinedCertificateValidationContext.class, Builder.class);
    }

    public static final int DEFAULT_VALIDATION_CONTEXT_FIELD_NUMBER = 1;
    /**
     * Null means field 1 is unset; the getter substitutes the default instance.
     */
    private CertificateValidationContext defaultValidationContext_;
    @Override
    public boolean hasDefaultValidationContext() {
      return defaultValidationContext_ != null;
    }
    @Override
    public CertificateValidationContext getDefaultValidationContext() {
      return defaultValidationContext_ == null ? CertificateValidationContext.getDefaultInstance() : defaultValidationContext_;
    }
    @Override
    public CertificateValidationContextOrBuilder getDefaultValidationContextOrBuilder() {
      return getDefaultValidationContext();
    }

    public static final int VALIDATION_CONTEXT_SDS_SECRET_CONFIG_FIELD_NUMBER = 2;
    /**
     * Null means field 2 is unset; the getter substitutes the default instance.
     */
    private SdsSecretConfig validationContextSdsSecretConfig_;
    @Override
    public boolean hasValidationContextSdsSecretConfig() {
      return validationContextSdsSecretConfig_ != null;
    }
    @Override
    public SdsSecretConfig getValidationContextSdsSecretConfig() {
      return validationContextSdsSecretConfig_ == null ? SdsSecretConfig.getDefaultInstance() : validationContextSdsSecretConfig_;
    }
    @Override
    public SdsSecretConfigOrBuilder getValidationContextSdsSecretConfigOrBuilder() {
      return getValidationContextSdsSecretConfig();
    }

    /**
     * Same cache scheme as the outer message: -1 unchecked, 1 initialized; with no required
     * fields, 1 is always stored.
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
     * Writes field 1, then field 2, then unknown fields; unset fields produce no bytes.
     */
    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (defaultValidationContext_ != null) {
        output.writeMessage(1, getDefaultValidationContext());
      }
      if (validationContextSdsSecretConfig_ != null) {
        output.writeMessage(2, getValidationContextSdsSecretConfig());
      }
      unknownFields.writeTo(output);
    }

    /**
     * Cached in memoizedSize after the first call; each set field costs its tag, length varint and
     * contents, so it must match what writeTo emits.
     */
    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (defaultValidationContext_ != null) {
        size += CodedOutputStream
          .computeMessageSize(1, getDefaultValidationContext());
      }
      if (validationContextSdsSecretConfig_ != null) {
        size += CodedOutputStream
          .computeMessageSize(2, getValidationContextSdsSecretConfig());
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof CombinedCertificateValidationContext)) {
        return super.equals(obj);
      }
      CombinedCertificateValidationContext other = (CombinedCertificateValidationContext) obj;

      // Presence has to match on both fields before values are compared.
      if (hasDefaultValidationContext() != other.hasDefaultValidationContext()) return false;
      if (hasDefaultValidationContext()) {
        if (!getDefaultValidationContext()
            .equals(other.getDefaultValidationContext())) return false;
      }
      if (hasValidationContextSdsSecretConfig() != other.hasValidationContextSdsSecretConfig()) return false;
      if (hasValidationContextSdsSecretConfig()) {
        if (!getValidationContextSdsSecretConfig()
            .equals(other.getValidationContextSdsSecretConfig())) return false;
      }
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    /**
     * Cached like the outer hash, with 0 meaning not yet computed; each set field mixes in its
     * field number through the helper before its value's hash.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = getDescriptor().hashCode() + 779;
      if (hasDefaultValidationContext()) {
        hash = MiscHelpers.computeMulAddMul(hash, 37, 1, 53) + getDefaultValidationContext().hashCode();
      }
      if (hasValidationContextSdsSecretConfig()) {
        hash = MiscHelpers.computeMulAddMul(hash, 37, 2, 53) + getValidationContextSdsSecretConfig().hashCode();
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every byte-based parseFrom hands its input to this class's own PARSER, which runs the nested
     * stream constructor.
     */
    public static CombinedCertificateValidationContext parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static CombinedCertificateValidationContext parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static CombinedCertificateValidationContext parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static CombinedCertificateValidationContext parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static CombinedCertificateValidationContext parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static CombinedCertificateValidationContext parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static CombinedCertificateValidationContext parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static CombinedCertificateValidationContext parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix and then only that many bytes.
     */
    public static CombinedCertificateValidationContext parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static CombinedCertificateValidationContext parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static CombinedCertificateValidationContext parseFrom(CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static CombinedCertificateValidationContext parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * toBuilder on the default instance yields an empty Builder.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(CombinedCertificateValidationContext prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * The default instance has nothing to copy, so the merge is skipped for it.
     */
    @Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    public Message.Builder newBuilderForType(
        BuilderParent parent) {
      return new Builder(parent);
    }
    /**
     * Builder for the nested message; each of its two fields is held as a plain value or, once a
     * nested builder is requested, in a field builder.
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        CombinedCertificateValidationContextOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return TlsProto.internal_static_envoy_api_v2_auth_CommonTlsContext_CombinedCertificateValidationContext_descriptor;
      }

      @Override
      public FieldAccessorTable
          internalGetFieldAccessorTable() {
        return TlsProto.internal_static_envoy_api_v2_auth_CommonTlsContext_CombinedCertificateValidationContext_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                CombinedCertificateValidationContext.class, Builder.class);
      }

      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
      }
      /**
       * Drops both values and both field builders, leaving nothing set.
       */
      @Override
      public Builder clear() {
        super.clear();
        if (defaultValidationContextBuilder_ == null) {
          defaultValidationContext_ = null;
        } else {
          defaultValidationContext_ = null;
          defaultValidationContextBuilder_ = null;
        }
        if (validationContextSdsSecretConfigBuilder_ == null) {
          validationContextSdsSecretConfig_ = null;
        } else {
          validationContextSdsSecretConfig_ = null;
          validationContextSdsSecretConfigBuilder_ = null;
        }
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return TlsProto.internal_static_envoy_api_v2_auth_CommonTlsContext_CombinedCertificateValidationContext_descriptor;
      }

      @Override
      public CombinedCertificateValidationContext getDefaultInstanceForType() {
        return CombinedCertificateValidationContext.getDefaultInstance();
      }

      /**
       * Builds and checks initialization; the check always passes since there are no required
       * fields.
       */
      @Override
      public CombinedCertificateValidationContext build() {
        CombinedCertificateValidationContext result = buildPartial();
        if (!result.isInitialized()) {
          throw AbstractMessage.Builder.newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies each field in through the assign helpers, taking the field builder's result when
       * one exists.
       */
      @Override
      public CombinedCertificateValidationContext buildPartial() {
        CombinedCertificateValidationContext result = new CombinedCertificateValidationContext(this);
        if (defaultValidationContextBuilder_ == null) {
          CombinedCertificateValidationContext.assignDefaultValidationContext(result, defaultValidationContext_);
        } else {
          CombinedCertificateValidationContext.assignDefaultValidationContext(result, defaultValidationContextBuilder_.build());
        }
        if (validationContextSdsSecretConfigBuilder_ == null) {
          CombinedCertificateValidationContext.assignValidationContextSdsSecretConfig(result, validationContextSdsSecretConfig_);
        } else {
          CombinedCertificateValidationContext.assignValidationContextSdsSecretConfig(result, validationContextSdsSecretConfigBuilder_.build());
        }
        // Marks this Builder as having produced a message, so later edits are reported to a parent
        // builder again.
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        return super.clone();
      }
      /**
       * These overrides only narrow the return type for chaining.
       */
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
       * Typed merge when possible; any other Message goes through the descriptor-based merge of
       * the superclass.
       */
      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof CombinedCertificateValidationContext) {
          return mergeFrom((CombinedCertificateValidationContext)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Set fields in other are merged into this Builder's values; unset ones leave them
       * untouched, and merging the default instance returns at once.
       */
      public Builder mergeFrom(CombinedCertificateValidationContext other) {
        if (other == CombinedCertificateValidationContext.getDefaultInstance()) return this;
        if (other.hasDefaultValidationContext()) {
          mergeDefaultValidationContext(other.getDefaultValidationContext());
        }
        if (other.hasValidationContextSdsSecretConfig()) {
          mergeValidationContextSdsSecretConfig(other.getValidationContextSdsSecretConfig());
        }
        mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses a whole message and merges it; on failure the partial result is still merged before
       * the exception propagates.
       */
      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        CombinedCertificateValidationContext parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (CombinedCertificateValidationContext) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Holds field 1 until a field builder takes it over, after which this stays null.
       */
      private CertificateValidationContext defaultValidationContext_;
      private SingleFieldBuilderV3<
          CertificateValidationContext, CertificateValidationContext.Builder, CertificateValidationContextOrBuilder> defaultValidationContextBuilder_;
      /**
       * A field builder counts as set even when it was never given a value.
       */
      public boolean hasDefaultValidationContext() {
        return defaultValidationContextBuilder_ != null || defaultValidationContext_ != null;
      }
      public CertificateValidationContext getDefaultValidationContext() {
        if (defaultValidationContextBuilder_ == null) {
          return defaultValidationContext_ == null ? CertificateValidationContext.getDefaultInstance() : defaultValidationContext_;
        } else {
          return defaultValidationContextBuilder_.getMessage();
        }
      }
      /**
       * The plain path rejects null; with a field builder the value goes straight to setMessage.
       */
      public Builder setDefaultValidationContext(CertificateValidationContext value) {
        if (defaultValidationContextBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          defaultValidationContext_ = value;
          onChanged();
        } else {
          defaultValidationContextBuilder_.setMessage(value);
        }

        return this;
      }
      public Builder setDefaultValidationContext(
          CertificateValidationContext.Builder builderForValue) {
        if (defaultValidationContextBuilder_ == null) {
          defaultValidationContext_ = builderForValue.build();
          onChanged();
        } else {
          defaultValidationContextBuilder_.setMessage(builderForValue.build());
        }

        return this;
      }
      /**
       * With an existing value the two are merged into a new message; with none, value is taken as
       * it is.
       */
      public Builder mergeDefaultValidationContext(CertificateValidationContext value) {
        if (defaultValidationContextBuilder_ == null) {
          if (defaultValidationContext_ != null) {
            defaultValidationContext_ =
              CertificateValidationContext.newBuilder(defaultValidationContext_).mergeFrom(value).buildPartial();
          } else {
            defaultValidationContext_ = value;
          }
          onChanged();
        } else {
          defaultValidationContextBuilder_.mergeFrom(value);
        }

        return this;
      }
      /**
       * Also drops the field builder, so a nested builder handed out earlier stops affecting this
       * Builder.
       */
      public Builder clearDefaultValidationContext() {
        if (defaultValidationContextBuilder_ == null) {
          defaultValidationContext_ = null;
          onChanged();
        } else {
          defaultValidationContext_ = null;
          defaultValidationContextBuilder_ = null;
        }

        return this;
      }
      /**
       * Switches field 1 to field-builder mode and returns a nested builder whose edits show up in
       * the result.
       */
      public CertificateValidationContext.Builder getDefaultValidationContextBuilder() {
        onChanged();
        return getDefaultValidationContextFieldBuilder().getBuilder();
      }
      public CertificateValidationContextOrBuilder getDefaultValidationContextOrBuilder() {
        if (defaultValidationContextBuilder_ != null) {
          return defaultValidationContextBuilder_.getMessageOrBuilder();
        } else {
          return defaultValidationContext_ == null ?
              CertificateValidationContext.getDefaultInstance() : defaultValidationContext_;
        }
      }
      /**
       * Created on first use from the current value or the default instance, after which
       * defaultValidationContext_ is cleared.
       */
      private SingleFieldBuilderV3<
          CertificateValidationContext, CertificateValidationContext.Builder, CertificateValidationContextOrBuilder>
          getDefaultValidationContextFieldBuilder() {
        if (defaultValidationContextBuilder_ == null) {
          defaultValidationContextBuilder_ = new SingleFieldBuilderV3<
              CertificateValidationContext, CertificateValidationContext.Builder, CertificateValidationContextOrBuilder>(
                  getDefaultValidationContext(),
                  getParentForChildren(),
                  isClean());
          defaultValidationContext_ = null;
        }
        return defaultValidationContextBuilder_;
      }

      /**
       * Holds field 2 until a field builder takes it over.
       */
      private SdsSecretConfig validationContextSdsSecretConfig_;
      private SingleFieldBuilderV3<
          SdsSecretConfig, SdsSecretConfig.Builder, SdsSecretConfigOrBuilder> validationContextSdsSecretConfigBuilder_;
      public boolean hasValidationContextSdsSecretConfig() {
        return validationContextSdsSecretConfigBuilder_ != null || validationContextSdsSecretConfig_ != null;
      }
      public SdsSecretConfig getValidationContextSdsSecretConfig() {
        if (validationContextSdsSecretConfigBuilder_ == null) {
          return validationContextSdsSecretConfig_ == null ? SdsSecretConfig.getDefaultInstance() : validationContextSdsSecretConfig_;
        } else {
          return validationContextSdsSecretConfigBuilder_.getMessage();
        }
      }
      /**
       * The plain path rejects null; with a field builder the value goes to setMessage.
       */
      public Builder setValidationContextSdsSecretConfig(SdsSecretConfig value) {
        if (validationContextSdsSecretConfigBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          validationContextSdsSecretConfig_ = value;
          onChanged();
        } else {
          validationContextSdsSecretConfigBuilder_.setMessage(value);
        }

        return this;
      }
      public Builder setValidationContextSdsSecretConfig(
          SdsSecretConfig.Builder builderForValue) {
        if (validationContextSdsSecretConfigBuilder_ == null) {
          validationContextSdsSecretConfig_ = builderForValue.build();
          onChanged();
        } else {
          validationContextSdsSecretConfigBuilder_.setMessage(builderForValue.build());
        }

        return this;
      }
      /**
       * Merges into an existing value field by field, or takes value as it is when none is set.
       */
      public Builder mergeValidationContextSdsSecretConfig(SdsSecretConfig value) {
        if (validationContextSdsSecretConfigBuilder_ == null) {
          if (validationContextSdsSecretConfig_ != null) {
            validationContextSdsSecretConfig_ =
              SdsSecretConfig.newBuilder(validationContextSdsSecretConfig_).mergeFrom(value).buildPartial();
          } else {
            validationContextSdsSecretConfig_ = value;
          }
          onChanged();
        } else {
          validationContextSdsSecretConfigBuilder_.mergeFrom(value);
        }

        return this;
      }
      /**
       * Also drops the field builder for field 2.
       */
      public Builder clearValidationContextSdsSecretConfig() {
        if (validationContextSdsSecretConfigBuilder_ == null) {
          validationContextSdsSecretConfig_ = null;
          onChanged();
        } else {
          validationContextSdsSecretConfig_ = null;
          validationContextSdsSecretConfigBuilder_ = null;
        }

        return this;
      }
      /**
       * Switches field 2 to field-builder mode and returns a nested builder for it.
       */
      public SdsSecretConfig.Builder getValidationContextSdsSecretConfigBuilder() {
        onChanged();
        return getValidationContextSdsSecretConfigFieldBuilder().getBuilder();
      }
      public SdsSecretConfigOrBuilder getValidationContextSdsSecretConfigOrBuilder() {
        if (validationContextSdsSecretConfigBuilder_ != null) {
          return validationContextSdsSecretConfigBuilder_.getMessageOrBuilder();
        } else {
          return validationContextSdsSecretConfig_ == null ?
              SdsSecretConfig.getDefaultInstance() : validationContextSdsSecretConfig_;
        }
      }
      /**
       * Created on first use from the current value or the default instance, then
       * validationContextSdsSecretConfig_ is cleared.
       */
      private SingleFieldBuilderV3<
          SdsSecretConfig, SdsSecretConfig.Builder, SdsSecretConfigOrBuilder>
          getValidationContextSdsSecretConfigFieldBuilder() {
        if (validationContextSdsSecretConfigBuilder_ == null) {
          validationContextSdsSecretConfigBuilder_ = new SingleFieldBuilderV3<
              SdsSecretConfig, SdsSecretConfig.Builder, SdsSecretConfigOrBuilder>(
                  getValidationContextSdsSecretConfig(),
                  getParentForChildren(),
                  isClean());
          validationContextSdsSecretConfig_ = null;
        }
        return validationContextSdsSecretConfigBuilder_;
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
     * The shared empty message: both fields are null, so both has methods return false. Builders
     * compare against it by reference to skip needless work.
     */
    private static final CombinedCertificateValidationContext DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new CombinedCertificateValidationContext();
    }

    public static CombinedCertificateValidationContext getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Every parse of this nested message ends in its stream constructor through this parser.
     */
    private static final Parser<CombinedCertificateValidationContext>
        PARSER = new AbstractParser<CombinedCertificateValidationContext>() {
      @Override
      public CombinedCertificateValidationContext parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new CombinedCertificateValidationContext(input, extensionRegistry);
      }
    };

    public static Parser<CombinedCertificateValidationContext> parser() {
      return PARSER;
    }

    @Override
    public Parser<CombinedCertificateValidationContext> getParserForType() {
      return PARSER;
    }

    @Override
    public CombinedCertificateValidationContext getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Write straight into a message's private field and return the value; Builder.buildPartial
     * uses them to fill a freshly created message.
     */
    public static CertificateValidationContext assignDefaultValidationContext(CombinedCertificateValidationContext message, CertificateValidationContext r) {message.defaultValidationContext_ = r; return r;}
    public static SdsSecretConfig assignValidationContextSdsSecretConfig(CombinedCertificateValidationContext message, SdsSecretConfig r) {message.validationContextSdsSecretConfig_ = r; return r;}
    public static Parser<CombinedCertificateValidationContext> getParserField() {return PARSER;}
  }

  /**
   * The shared empty message returned by getDefaultInstance; toBuilder and mergeFrom compare
   * against it by reference to skip copying.
   */
  private static final CommonTlsContext DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new CommonTlsContext();
  }

  public static CommonTlsContext getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Every parse path ends here: parsePartialFrom builds through the stream constructor, and the
   * inherited parseFrom methods then check initialization, which always passes for this message.
   */
  private static final Parser<CommonTlsContext>
      PARSER = new AbstractParser<CommonTlsContext>() {
    @Override
    public CommonTlsContext parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new CommonTlsContext(input, extensionRegistry);
    }
  };

  public static Parser<CommonTlsContext> parser() {
    return PARSER;
  }

  @Override
  public Parser<CommonTlsContext> getParserForType() {
    return PARSER;
  }

  @Override
  public CommonTlsContext getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Static accessors to the message's private fields: Builder.buildPartial writes through the
   * assign methods, and Builder.mergeFrom reads lists through the get methods so it can adopt
   * another message's list without copying it.
   */
  public static TlsParameters assignTlsParams(CommonTlsContext message, TlsParameters r) {message.tlsParams_ = r; return r;}
  public static List<TlsCertificate> getTlsCertificatesField(CommonTlsContext message) {return message.tlsCertificates_;}
  public static List<TlsCertificate> assignTlsCertificatesField(CommonTlsContext message, List<TlsCertificate> r) {message.tlsCertificates_ = r; return r;}
  public static List<SdsSecretConfig> getTlsCertificateSdsSecretConfigsField(CommonTlsContext message) {return message.tlsCertificateSdsSecretConfigs_;}
  public static List<SdsSecretConfig> assignTlsCertificateSdsSecretConfigsField(CommonTlsContext message, List<SdsSecretConfig> r) {message.tlsCertificateSdsSecretConfigs_ = r; return r;}
  /**
   * Sets only the oneof value; assignValidationContextTypeCaseField sets the case, and the two
   * must agree for the getters' casts to succeed.
   */
  public static Object assignValidationContextTypeField(CommonTlsContext message, Object r) {message.validationContextType_ = r; return r;}
  /**
   * Returns the stored list itself, not a copy, so a Builder that adopts it must copy it before
   * changing anything.
   */
  public static LazyStringList getAlpnProtocolsField(CommonTlsContext message) {return message.alpnProtocols_;}
  public static LazyStringList assignAlpnProtocolsField(CommonTlsContext message, LazyStringList r) {message.alpnProtocols_ = r; return r;}
  public static int assignValidationContextTypeCaseField(CommonTlsContext message, int r) {message.validationContextTypeCase_ = r; return r;}
  public static Parser<CommonTlsContext> getParserField() {return PARSER;}
}
