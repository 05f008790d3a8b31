/*
 * Holds a protobuf message with a provider name string and a one-of configuration that is either a
 * Struct (field 2) or an Any (field 3), and converts it to and from the binary wire format.
 * Parsing goes through the static PARSER, which calls the private stream constructor;
 * serialization runs writeTo and getSerializedSize, which emit the name only when non-empty and
 * only the oneof member selected by configTypeCase_. Messages do not change after construction, so
 * size and hash are memoized on first use. The nested Builder keeps its own copies of the same
 * fields, optionally backed by lazily created field builders, and buildPartial copies them into a
 * new message.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.auth;

import app.util.MiscHelpers;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.Any;
import com.google.protobuf.AnyOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.Struct;
import com.google.protobuf.StructOrBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

public final class PrivateKeyProvider extends GeneratedMessageV3 implements PrivateKeyProviderOrBuilder {
    private static final long serialVersionUID = 0L;
    public static final int PROVIDER_NAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a UTF-8 ByteString; the two getters swap in whichever form was last
     * asked for, and volatile makes that cached swap visible to other threads.
     */
    private volatile Object providerName_;
    public static final int CONFIG_FIELD_NUMBER = 2;
    public static final int TYPED_CONFIG_FIELD_NUMBER = 3;
    /**
     * Shared slot for the oneof: a Struct when configTypeCase_ is 2, an Any when it is 3, and
     * unused when it is 0, the unset state every new instance starts in.
     */
    private Object configType_;
    private int configTypeCase_ = 0;
    /**
     * -1 means not yet computed and 1 means initialized; isInitialized is the only method that
     * writes it.
     */
    private byte memoizedIsInitialized = -1;
    private static final PrivateKeyProvider DEFAULT_INSTANCE;
    private static final Parser<PrivateKeyProvider> PARSER;

    /**
     * Used by Builder.buildPartial, which fills the name and oneof fields right after this call.
     */
    private PrivateKeyProvider(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Starts with an empty name and no oneof member; used for DEFAULT_INSTANCE and as the first
     * step of the stream constructor.
     */
    private PrivateKeyProvider() {
        this.providerName_ = "";
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return CommonProto.internal_static_envoy_api_v2_auth_PrivateKeyProvider_descriptor;
    }

    public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return CommonProto.internal_static_envoy_api_v2_auth_PrivateKeyProvider_fieldAccessorTable.ensureFieldAccessorsInitialized(PrivateKeyProvider.class, PrivateKeyProvider.Builder.class);
    }

    /**
     * configTypeCase_ is only ever set to 0, 2 or 3 in this class, so forNumber never returns null
     * here.
     */
    public ConfigTypeCase getConfigTypeCase() {
        return ConfigTypeCase.forNumber(this.configTypeCase_);
    }

    /**
     * Decodes a ByteString left by parsing or by getProviderNameBytes once, then caches the String
     * so later calls return it directly.
     */
    public String getProviderName() {
        Object ref = this.providerName_;
        if (ref instanceof String) {
            return (String)ref;
        }
        ByteString bs = (ByteString)ref;
        String s = bs.toStringUtf8();
        this.providerName_ = s;
        return s;
    }

    /**
     * Reverse of getProviderName: encodes a String as UTF-8 once and caches the bytes, which
     * writeTo and getSerializedSize can then reuse.
     */
    public ByteString getProviderNameBytes() {
        Object ref = this.providerName_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String)ref);
            this.providerName_ = b;
            return b;
        }
        return (ByteString)ref;
    }

    @Deprecated
    public boolean hasConfig() {
        return this.configTypeCase_ == 2;
    }

    @Deprecated
    public Struct getConfig() {
        // Returns the shared empty Struct when the oneof holds the Any or nothing, so callers
        // never get null; only hasConfig tells an empty Struct from an unset member.
        return this.configTypeCase_ == 2 ? (Struct)this.configType_ : Struct.getDefaultInstance();
    }

    @Deprecated
    public StructOrBuilder getConfigOrBuilder() {
        return this.configTypeCase_ == 2 ? (Struct)this.configType_ : Struct.getDefaultInstance();
    }

    public boolean hasTypedConfig() {
        return this.configTypeCase_ == 3;
    }

    public Any getTypedConfig() {
        // Returns the shared empty Any unless case 3 is selected; hasTypedConfig is the way to
        // tell a set but empty Any from an unset one.
        return this.configTypeCase_ == 3 ? (Any)this.configType_ : Any.getDefaultInstance();
    }

    public AnyOrBuilder getTypedConfigOrBuilder() {
        return this.configTypeCase_ == 3 ? (Any)this.configType_ : Any.getDefaultInstance();
    }

    /**
     * No field here is required, so there is nothing to inspect: the first call records 1 and
     * every call returns true.
     */
    public final boolean isInitialized() {
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }
        this.memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Fields go out in field-number order; an empty name is skipped because it equals the default,
     * and at most one oneof member is written because configTypeCase_ holds a single value.
     * Unknown fields kept from parsing are appended so they survive a round trip.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        if (!isStringEmpty(this.providerName_)) {
            GeneratedMessageV3.writeString(output, 1, this.providerName_);
        }
        if (this.configTypeCase_ == 2) {
            output.writeMessage(2, (Struct)this.configType_);
        }
        if (this.configTypeCase_ == 3) {
            output.writeMessage(3, (Any)this.configType_);
        }
        this.unknownFields.writeTo(output);
    }

    public int getSerializedSize() {
        // memoizedSize starts at -1; since the message cannot change after construction, the first
        // computed total is reused by later calls.
        int size = this.memoizedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (!isStringEmpty(this.providerName_)) {
            size += GeneratedMessageV3.computeStringSize(1, this.providerName_);
        }
        if (this.configTypeCase_ == 2) {
            size += CodedOutputStream.computeMessageSize(2, (Struct)this.configType_);
        }
        if (this.configTypeCase_ == 3) {
            size += CodedOutputStream.computeMessageSize(3, (Any)this.configType_);
        }
        // Unknown fields are added before caching, so the cached size matches exactly what writeTo
        // emits.
        this.memoizedSize = size += this.unknownFields.getSerializedSize();
        return size;
    }

    /**
     * Compares by content: name, then which oneof member is set, then that member, then unknown
     * fields. An object that is not a PrivateKeyProvider falls back to the superclass comparison.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PrivateKeyProvider)) {
            return super.equals(obj);
        }
        PrivateKeyProvider other = (PrivateKeyProvider)obj;
        if (!this.getProviderName().equals(other.getProviderName())) {
            return false;
        }
        // Checking the case first means a Struct is never compared with an Any, and two unset
        // oneofs skip the switch entirely.
        if (!this.getConfigTypeCase().equals(other.getConfigTypeCase())) {
            return false;
        }
        switch (this.configTypeCase_) {
            case 2: {
                if (this.getConfig().equals(other.getConfig())) break;
                return false;
            }
            case 3: {
                if (this.getTypedConfig().equals(other.getTypedConfig())) break;
                return false;
            }
        }
        return this.unknownFields.equals(other.unknownFields);
    }

    public int hashCode() {
        int result;
        // Zero marks an uncomputed hash; a message whose computed hash is exactly zero would just
        // be recomputed on each call.
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        }
        // Starts from the descriptor's hash, then mixes in field number 1 and the name with the
        // multipliers 37 and 53, so equal messages produce equal hashes as equals requires.
        int hash = 779 + PrivateKeyProvider.getDescriptor().hashCode();
        hash = hash * 37 + 1;
        hash = hash * 53 + this.getProviderName().hashCode();
        // Only the member selected by configTypeCase_ contributes, matching equals, which compares
        // only that member.
        switch (this.configTypeCase_) {
            case 2: {
                result = MiscHelpers.computeMulAddMul(hash, 37, 2, 53);
                hash = result + this.getConfig().hashCode();
                break;
            }
            case 3: {
                result = MiscHelpers.computeMulAddMul(hash, 37, 3, 53);
                hash = result + this.getTypedConfig().hashCode();
            }
        }
        // Unknown fields count here as well because equals compares them.
        hash = hash * 29 + this.unknownFields.hashCode();
        this.memoizedHashCode = hash;
        return hash;
    }

    /**
     * Called by the protobuf runtime when it needs a blank instance of this type.
     */
    public Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
        return new PrivateKeyProvider();
    }

    public Builder newBuilderForType() {
        return PrivateKeyProvider.newBuilder();
    }

    /**
     * The default instance takes the short path in toBuilder, so this returns an empty builder.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Copies every set field of prototype into a fresh builder through the typed mergeFrom.
     */
    public static Builder newBuilder(PrivateKeyProvider prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    public Builder toBuilder() {
        // The default instance has nothing to copy, so it skips the merge.
        return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * The parent passed here is notified through onChanged when this nested builder is edited.
     */
    public Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
        return new Builder(parent);
    }

    public static PrivateKeyProvider getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<PrivateKeyProvider> parser() {
        return PARSER;
    }

    public Parser<PrivateKeyProvider> getParserForType() {
        return PARSER;
    }

    public PrivateKeyProvider getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Reads tags until end of input (tag 0) or until parseUnknownField reports an end-group tag. A
     * tag is the field number shifted left by three plus wire type 2 for length-delimited data: 10
     * is field 1, 18 is field 2 and 26 is field 3.
     */
    private PrivateKeyProvider(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        Objects.requireNonNull(extensionRegistry);
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    case 0: {
                        done = true;
                        break;
                    }
                    case 10: {
                        // A repeated name field keeps the last value read; readStringRequireUtf8
                        // rejects bytes that are not valid UTF-8.
                        this.providerName_ = input.readStringRequireUtf8();
                        break;
                    }
                    case 18: {
                        Struct.Builder subBuilder = null;
                        // If field 2 appears more than once, the newly read Struct is merged into
                        // the earlier one instead of replacing it, as protobuf does for repeated
                        // singular message fields.
                        if (this.configTypeCase_ == 2) {
                            subBuilder = ((Struct)this.configType_).toBuilder();
                        }
                        this.configType_ = input.readMessage(Struct.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom((Struct)this.configType_);
                            this.configType_ = subBuilder.buildPartial();
                        }
                        this.configTypeCase_ = 2;
                        break;
                    }
                    case 26: {
                        Any.Builder subBuilder = null;
                        // Field 3 arriving after field 2 finds case 2 here, so no sub-builder is
                        // made and the Any simply replaces the Struct; the last member read wins.
                        if (this.configTypeCase_ == 3) {
                            subBuilder = ((Any)this.configType_).toBuilder();
                        }
                        this.configType_ = input.readMessage(Any.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom((Any)this.configType_);
                            this.configType_ = subBuilder.buildPartial();
                        }
                        this.configTypeCase_ = 3;
                        break;
                    }
                    default: {
                        // Unrecognized fields are kept in unknownFields; a false return marks an
                        // end-group tag and stops the loop.
                        if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches what was parsed so far so callers such as Builder.mergeFrom can recover the
            // partial message.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O failures are wrapped so this constructor only throws
            // InvalidProtocolBufferException, still carrying the partial message.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure, so even an unfinished message carries the unknown
            // fields read before the error.
            this.unknownFields = unknownFields.build();
        }
    }

    /**
     * The parseFrom overloads all delegate to PARSER; those taking bytes or buffers throw
     * InvalidProtocolBufferException, while the stream ones go through parseWithIOException and
     * can surface a plain IOException.
     */
    public static PrivateKeyProvider parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PrivateKeyProvider parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static PrivateKeyProvider parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PrivateKeyProvider parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static PrivateKeyProvider parseFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static PrivateKeyProvider parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix before the message, so several messages can be read back to
     * back from one stream.
     */
    public static PrivateKeyProvider parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static PrivateKeyProvider parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static PrivateKeyProvider parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static PrivateKeyProvider parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static PrivateKeyProvider parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PrivateKeyProvider parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    static {
        // DEFAULT_INSTANCE must exist before any newBuilder call, because builders are created
        // from it.
        DEFAULT_INSTANCE = new PrivateKeyProvider();
        PARSER = new AbstractParser<PrivateKeyProvider>() {

            // Each parse path ends here, returning the message, possibly incomplete, built by the
            // stream constructor.
            public PrivateKeyProvider parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new PrivateKeyProvider(input, extensionRegistry);
            }
        };
    }

    /**
     * Mutable counterpart of the message that mirrors the name and oneof fields; each oneof member
     * can move from a plain value in configType_ into a lazily created field builder, after which
     * that builder owns the value.
     */
    public static final class Builder
    extends GeneratedMessageV3.Builder<Builder>
    implements PrivateKeyProviderOrBuilder {
        private int configTypeCase_ = 0;
        private Object configType_;
        private Object providerName_ = "";
        /**
         * Once created, configBuilder_ owns the Struct and configType_ is left null, so getters
         * and buildPartial check the field builder first.
         */
        private SingleFieldBuilderV3<Struct, Struct.Builder, StructOrBuilder> configBuilder_;
        private SingleFieldBuilderV3<Any, Any.Builder, AnyOrBuilder> typedConfigBuilder_;

        public static final Descriptors.Descriptor getDescriptor() {
            return CommonProto.internal_static_envoy_api_v2_auth_PrivateKeyProvider_descriptor;
        }

        public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return CommonProto.internal_static_envoy_api_v2_auth_PrivateKeyProvider_fieldAccessorTable.ensureFieldAccessorsInitialized(PrivateKeyProvider.class, Builder.class);
        }

        private Builder() {
            super(null);
            this.maybeForceBuilderInitialization();
        }

        private Builder(GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            this.maybeForceBuilderInitialization();
        }

        /**
         * Left empty: field builders are created only on demand by getConfigFieldBuilder and
         * getTypedConfigFieldBuilder.
         */
        private void maybeForceBuilderInitialization() {
        }

        /**
         * Resets the name and oneof but leaves any created field builders in place; they are
         * consulted only while configTypeCase_ selects their member.
         */
        public Builder clear() {
            super.clear();
            this.providerName_ = "";
            this.configTypeCase_ = 0;
            this.configType_ = null;
            return this;
        }

        public Descriptors.Descriptor getDescriptorForType() {
            return CommonProto.internal_static_envoy_api_v2_auth_PrivateKeyProvider_descriptor;
        }

        public PrivateKeyProvider getDefaultInstanceForType() {
            return PrivateKeyProvider.getDefaultInstance();
        }

        /**
         * result.isInitialized always returns true, so build never throws here and returns the
         * same message buildPartial would.
         */
        public PrivateKeyProvider build() {
            PrivateKeyProvider result = this.buildPartial();
            if (!result.isInitialized()) {
                throw Builder.newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Copies the name reference and whichever oneof member is selected, taking the built value
         * from its field builder when one exists and the stored value otherwise; onBuilt then
         * marks the builder's state as handed out.
         */
        public PrivateKeyProvider buildPartial() {
            PrivateKeyProvider result = new PrivateKeyProvider(this);
            result.providerName_ = this.providerName_;
            if (this.configTypeCase_ == 2) {
                if (this.configBuilder_ == null) {
                    result.configType_ = this.configType_;
                } else {
                    result.configType_ = this.configBuilder_.build();
                }
            }
            if (this.configTypeCase_ == 3) {
                if (this.typedConfigBuilder_ == null) {
                    result.configType_ = this.configType_;
                } else {
                    result.configType_ = this.typedConfigBuilder_.build();
                }
            }
            // Copied even when it is 0, so a cleared builder yields a message with an unset oneof.
            result.configTypeCase_ = this.configTypeCase_;
            this.onBuilt();
            return result;
        }

        public Builder clone() {
            return (Builder)super.clone();
        }

        public Builder setField(Descriptors.FieldDescriptor field, Object value) {
            return (Builder)super.setField(field, value);
        }

        public Builder clearField(Descriptors.FieldDescriptor field) {
            return (Builder)super.clearField(field);
        }

        public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
            return (Builder)super.clearOneof(oneof);
        }

        public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return (Builder)super.setRepeatedField(field, index, value);
        }

        public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return (Builder)super.addRepeatedField(field, value);
        }

        /**
         * Only a PrivateKeyProvider takes the typed merge; any other Message goes through the
         * generic descriptor-based merge in the superclass.
         */
        public Builder mergeFrom(Message other) {
            if (other instanceof PrivateKeyProvider) {
                return this.mergeFrom((PrivateKeyProvider)other);
            }
            super.mergeFrom(other);
            return this;
        }

        /**
         * Singular fields from other overwrite only when set there: merging name "b" over "a"
         * gives "b", but merging "" over "a" keeps "a". A oneof member is merged rather than
         * replaced when both sides hold the same member.
         */
        public Builder mergeFrom(PrivateKeyProvider other) {
            if (other == PrivateKeyProvider.getDefaultInstance()) {
                return this;
            }
            if (!other.getProviderName().isEmpty()) {
                this.providerName_ = other.providerName_;
                this.onChanged();
            }
            // If other's oneof is unset, neither case matches and this builder's member is kept.
            switch (other.getConfigTypeCase()) {
                case CONFIG: {
                    this.mergeConfig(other.getConfig());
                    break;
                }
                case TYPED_CONFIG: {
                    this.mergeTypedConfig(other.getTypedConfig());
                    break;
                }
            }
            this.mergeUnknownFields(other.unknownFields);
            this.onChanged();
            return this;
        }

        public final boolean isInitialized() {
            return true;
        }

        /**
         * Parses a whole message and merges it; on a parse error the partial message is merged in
         * the finally block before the error, unwrapped to its IOException cause when it has one,
         * is rethrown.
         */
        public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            PrivateKeyProvider parsedMessage = null;
            try {
                parsedMessage = (PrivateKeyProvider)PrivateKeyProvider.PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (PrivateKeyProvider)e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    this.mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        public ConfigTypeCase getConfigTypeCase() {
            return ConfigTypeCase.forNumber(this.configTypeCase_);
        }

        /**
         * Resets only the case and the plain value; an existing field builder keeps its content.
         */
        public Builder clearConfigType() {
            this.configTypeCase_ = 0;
            this.configType_ = null;
            this.onChanged();
            return this;
        }

        public String getProviderName() {
            Object ref = this.providerName_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString)ref;
                String s = bs.toStringUtf8();
                this.providerName_ = s;
                return s;
            }
            return (String)ref;
        }

        public ByteString getProviderNameBytes() {
            Object ref = this.providerName_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String)ref);
                this.providerName_ = b;
                return b;
            }
            return (ByteString)ref;
        }

        public Builder setProviderName(String value) {
            // A null name is rejected; clearProviderName is the way back to the empty default.
            Objects.requireNonNull(value);
            this.providerName_ = value;
            this.onChanged();
            return this;
        }

        public Builder clearProviderName() {
            // The default instance's name is the empty string, so this restores the unset state
            // that writeTo skips.
            this.providerName_ = PrivateKeyProvider.getDefaultInstance().getProviderName();
            this.onChanged();
            return this;
        }

        public Builder setProviderNameBytes(ByteString value) {
            Objects.requireNonNull(value);
            // Bytes that are not valid UTF-8 are rejected here, so getProviderName can decode them
            // later.
            PrivateKeyProvider.checkByteStringIsUtf8(value);
            this.providerName_ = value;
            this.onChanged();
            return this;
        }

        @Deprecated
        public boolean hasConfig() {
            return this.configTypeCase_ == 2;
        }

        @Deprecated
        public Struct getConfig() {
            // Reads from configBuilder_ when it exists, since configType_ is null then; in both
            // branches a case other than 2 yields the empty Struct.
            if (this.configBuilder_ == null) {
                if (this.configTypeCase_ == 2) {
                    return (Struct)this.configType_;
                }
                return Struct.getDefaultInstance();
            }
            if (this.configTypeCase_ == 2) {
                return this.configBuilder_.getMessage();
            }
            return Struct.getDefaultInstance();
        }

        @Deprecated
        public Builder setConfig(Struct value) {
            // Without a field builder the value is stored directly; otherwise the field builder
            // takes it and configType_ stays null.
            if (this.configBuilder_ == null) {
                Objects.requireNonNull(value);
                this.configType_ = value;
                this.onChanged();
            } else {
                this.configBuilder_.setMessage(value);
            }
            // Selecting case 2 replaces whichever member was set, so a previously held Any is
            // dropped.
            this.configTypeCase_ = 2;
            return this;
        }

        @Deprecated
        public Builder setConfig(Struct.Builder builderForValue) {
            if (this.configBuilder_ == null) {
                this.configType_ = builderForValue.build();
                this.onChanged();
            } else {
                this.configBuilder_.setMessage(builderForValue.build());
            }
            this.configTypeCase_ = 2;
            return this;
        }

        @Deprecated
        public Builder mergeConfig(Struct value) {
            if (this.configBuilder_ == null) {
                // Combines through MiscHelpers.mergeStruct only when a real Struct is already
                // held; if the case was 3 or unset, or the held value is the shared default, value
                // simply becomes the member.
                if (this.configTypeCase_ == 2 && this.configType_ != Struct.getDefaultInstance()) {
                    this.configType_ = MiscHelpers.mergeStruct((Struct)this.configType_, value);
                } else {
                    this.configType_ = value;
                }
                this.onChanged();
            } else {
                // With a field builder, merges only when case 2 is active; otherwise the builder's
                // old contents are replaced by value.
                if (this.configTypeCase_ == 2) {
                    this.configBuilder_.mergeFrom(value);
                } else {
                    this.configBuilder_.setMessage(value);
                }
            }
            this.configTypeCase_ = 2;
            return this;
        }

        @Deprecated
        public Builder clearConfig() {
            // Leaves the oneof alone when it currently holds the Any.
            if (this.configBuilder_ == null) {
                if (this.configTypeCase_ == 2) {
                    this.configTypeCase_ = 0;
                    this.configType_ = null;
                    this.onChanged();
                }
            } else {
                if (this.configTypeCase_ == 2) {
                    this.configTypeCase_ = 0;
                    this.configType_ = null;
                }
                // The field builder is cleared even when case 3 is active, and the Any in that
                // case stays untouched.
                this.configBuilder_.clear();
            }
            return this;
        }

        @Deprecated
        public Struct.Builder getConfigBuilder() {
            // Selects case 2 as a side effect, so merely asking for the builder switches the oneof
            // to an empty Struct unless a Struct was already set.
            return this.getConfigFieldBuilder().getBuilder();
        }

        @Deprecated
        public StructOrBuilder getConfigOrBuilder() {
            if (this.configTypeCase_ == 2 && this.configBuilder_ != null) {
                return this.configBuilder_.getMessageOrBuilder();
            }
            if (this.configTypeCase_ == 2) {
                return (Struct)this.configType_;
            }
            return Struct.getDefaultInstance();
        }

        /**
         * Moves the value into a new SingleFieldBuilderV3 on first use; if case 2 was not active
         * it starts from an empty Struct, discarding any Any. configType_ is nulled afterward
         * because the field builder now owns the value.
         */
        private SingleFieldBuilderV3<Struct, Struct.Builder, StructOrBuilder> getConfigFieldBuilder() {
            if (this.configBuilder_ == null) {
                if (this.configTypeCase_ != 2) {
                    this.configType_ = Struct.getDefaultInstance();
                }
                this.configBuilder_ = new SingleFieldBuilderV3<>((Struct)this.configType_, this.getParentForChildren(), this.isClean());
                this.configType_ = null;
            }
            this.configTypeCase_ = 2;
            this.onChanged();
            return this.configBuilder_;
        }

        public boolean hasTypedConfig() {
            return this.configTypeCase_ == 3;
        }

        /**
         * Same lookup order as getConfig: the field builder first, then the plain value, with the
         * empty Any for any other case.
         */
        public Any getTypedConfig() {
            if (this.typedConfigBuilder_ == null) {
                if (this.configTypeCase_ == 3) {
                    return (Any)this.configType_;
                }
                return Any.getDefaultInstance();
            }
            if (this.configTypeCase_ == 3) {
                return this.typedConfigBuilder_.getMessage();
            }
            return Any.getDefaultInstance();
        }

        /**
         * Without a field builder a null value is rejected here and stored; either way case 3 is
         * selected, dropping any Struct.
         */
        public Builder setTypedConfig(Any value) {
            if (this.typedConfigBuilder_ == null) {
                Objects.requireNonNull(value);
                this.configType_ = value;
                this.onChanged();
            } else {
                this.typedConfigBuilder_.setMessage(value);
            }
            this.configTypeCase_ = 3;
            return this;
        }

        /**
         * builderForValue is built immediately, so later edits to it do not reach this builder.
         */
        public Builder setTypedConfig(Any.Builder builderForValue) {
            if (this.typedConfigBuilder_ == null) {
                this.configType_ = builderForValue.build();
                this.onChanged();
            } else {
                this.typedConfigBuilder_.setMessage(builderForValue.build());
            }
            this.configTypeCase_ = 3;
            return this;
        }

        /**
         * Combines a held Any with value through MiscHelpers.mergeAny; a first merge, or one over
         * the shared default, just stores value.
         */
        public Builder mergeTypedConfig(Any value) {
            if (this.typedConfigBuilder_ == null) {
                if (this.configTypeCase_ == 3 && this.configType_ != Any.getDefaultInstance()) {
                    this.configType_ = MiscHelpers.mergeAny((Any)this.configType_, value);
                } else {
                    this.configType_ = value;
                }
                this.onChanged();
            } else {
                // A field builder that does not back the active member has its stale contents
                // replaced rather than merged.
                if (this.configTypeCase_ == 3) {
                    this.typedConfigBuilder_.mergeFrom(value);
                } else {
                    this.typedConfigBuilder_.setMessage(value);
                }
            }
            this.configTypeCase_ = 3;
            return this;
        }

        /**
         * Does nothing to the oneof when the Struct is set, but still clears an existing Any field
         * builder.
         */
        public Builder clearTypedConfig() {
            if (this.typedConfigBuilder_ == null) {
                if (this.configTypeCase_ == 3) {
                    this.configTypeCase_ = 0;
                    this.configType_ = null;
                    this.onChanged();
                }
            } else {
                if (this.configTypeCase_ == 3) {
                    this.configTypeCase_ = 0;
                    this.configType_ = null;
                }
                this.typedConfigBuilder_.clear();
            }
            return this;
        }

        /**
         * Selects case 3 as a side effect, dropping any Struct, before handing out the nested
         * builder.
         */
        public Any.Builder getTypedConfigBuilder() {
            return this.getTypedConfigFieldBuilder().getBuilder();
        }

        public AnyOrBuilder getTypedConfigOrBuilder() {
            if (this.configTypeCase_ == 3 && this.typedConfigBuilder_ != null) {
                return this.typedConfigBuilder_.getMessageOrBuilder();
            }
            if (this.configTypeCase_ == 3) {
                return (Any)this.configType_;
            }
            return Any.getDefaultInstance();
        }

        /**
         * Same handoff as getConfigFieldBuilder: a held Struct is discarded and the Any field
         * builder starts from an empty Any.
         */
        private SingleFieldBuilderV3<Any, Any.Builder, AnyOrBuilder> getTypedConfigFieldBuilder() {
            if (this.typedConfigBuilder_ == null) {
                if (this.configTypeCase_ != 3) {
                    this.configType_ = Any.getDefaultInstance();
                }
                this.typedConfigBuilder_ = new SingleFieldBuilderV3<>((Any)this.configType_, this.getParentForChildren(), this.isClean());
                this.configType_ = null;
            }
            this.configTypeCase_ = 3;
            this.onChanged();
            return this.typedConfigBuilder_;
        }

        /**
         * Unknown fields live on the base builder and reach the message through the constructor
         * that takes a builder.
         */
        public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.setUnknownFields(unknownFields);
        }

        public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.mergeUnknownFields(unknownFields);
        }
    }

    /**
     * Names which oneof member is set; each constant's number equals its field number, with 0 for
     * none.
     */
    public static enum ConfigTypeCase implements Internal.EnumLite,
            AbstractMessageLite.InternalOneOfEnum
    {
        @Deprecated
        CONFIG(2),
        TYPED_CONFIG(3),
        CONFIGTYPE_NOT_SET(0);
        private final int value;

        private ConfigTypeCase(int value) {
            this.value = value;
        }

        /**
         * Alias of forNumber, with the same null result for unknown numbers.
         */
        @Deprecated
        public static ConfigTypeCase valueOf(int value) {
            return ConfigTypeCase.forNumber(value);
        }

        /**
         * Returns null for any number other than 0, 2 or 3, for example 1, which is the name
         * field, or 4.
         */
        public static ConfigTypeCase forNumber(int value) {
            switch (value) {
                case 2: {
                    return CONFIG;
                }
                case 3: {
                    return TYPED_CONFIG;
                }
                case 0: {
                    return CONFIGTYPE_NOT_SET;
                }
            }
            return null;
        }

        public int getNumber() {
            return this.value;
        }
    }
}
