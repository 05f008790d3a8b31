/*
 * Holds an access-log comparison rule: an operator from the Op enum (field 1) and a RuntimeUInt32
 * operand (field 2), as an immutable protobuf message. Bytes enter through PARSER, which runs the
 * stream constructor; that constructor reads tags until end of input and sets the two fields or
 * keeps unknown ones. writeTo and getSerializedSize produce output with the same rules. Builder
 * collects op and value, then buildPartial creates an empty message and fills it through the
 * public static setters. Serialized size and hash code are cached in the message after first use,
 * which relies on the message not changing once built.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.accesslog.v2;

import app.util.MiscHelpers;

import com.google.protobuf.AbstractMessage;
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
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.core.RuntimeUInt32;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.core.RuntimeUInt32OrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Equality, hashing and serialization all read op_, value_ and unknownFields, so a new field must
 * be added to each of them.
 */
public final class ComparisonFilter extends
        GeneratedMessageV3 implements
        ComparisonFilterOrBuilder {
    /**
     * Field numbers as they appear on the wire; each tag is the number shifted left three bits
     * plus the wire type.
     */
    public static final int OP_FIELD_NUMBER = 1;
    public static final int VALUE_FIELD_NUMBER = 2;
    private static final long serialVersionUID = 0L;
    /**
     * Shared empty message with op 0 (EQ) and no value; newBuilder, toBuilder and
     * Builder.mergeFrom compare against this exact instance.
     */
    private static final ComparisonFilter DEFAULT_INSTANCE = new ComparisonFilter();
    /**
     * Every parse entry point below goes through this parser, which returns the message even if it
     * is partial and leaves the initialization check to the caller.
     */
    private static final Parser<ComparisonFilter> PARSER = new
            AbstractParser<ComparisonFilter>() {
                public ComparisonFilter parsePartialFrom(CodedInputStream stream, ExtensionRegistryLite lite)
                        throws InvalidProtocolBufferException {
                    return new ComparisonFilter(stream, lite);
                }
            };
    /**
     * -1 means not yet computed; isInitialized caches 1 here on its first call.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Raw enum number rather than an Op, so numbers outside the enum survive a parse and
     * re-serialize unchanged.
     */
    private int op_;
    /**
     * Null means field 2 is absent; readers get RuntimeUInt32's default instance through getValue
     * instead.
     */
    private RuntimeUInt32 value_;

    /**
     * Used only by Builder.buildPartial, which fills op_ and value_ afterwards through the static
     * setters.
     */
    private ComparisonFilter(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    private ComparisonFilter() {
        op_ = 0;
    }

    /**
     * Reads fields in any order; a field that repeats overwrites op or merges into value, as
     * protobuf merge rules require.
     */
    private ComparisonFilter(CodedInputStream stream, ExtensionRegistryLite lite)
            throws InvalidProtocolBufferException {
        this();
        Objects.requireNonNull(lite);
        // Collects tags this message does not declare so writeTo can emit them again unchanged.
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        boolean done = false;

        try {
            while (!done) {
                int tag = stream.readTag();
                switch (tag) {
                    // A zero tag is what readTag returns at the end of input, so the loop stops
                    // there.
                    case 0:
                        done = true;
                        break;

                    // Tag 8 is field 1 with wire type 0 (varint): (1 << 3) | 0.
                    case 8: {
                        // No range check is done; a raw 7 is stored as is and getOp later reports
                        // UNRECOGNIZED.
                        int rawValue = stream.readEnum();
                        op_ = rawValue;
                        break;
                    }

                    // Tag 18 is field 2 with wire type 2 (length-delimited): (2 << 3) | 2 = 18.
                    case 18: {
                        RuntimeUInt32.Builder subBuilder = null;
                        // If field 2 was already read, the new occurrence is merged into the
                        // earlier one rather than replacing it.
                        if (value_ != null) {
                            subBuilder = value_.toBuilder();
                        }

                        value_ = stream.readMessage(RuntimeUInt32.parser(), lite);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(value_);
                            value_ = subBuilder.buildPartial();
                        }

                        break;
                    }

                    default: {
                        // A false return ends parsing, for example when the stream reaches an
                        // end-group tag.
                        if (!parseUnknownField(stream, unknownFields, lite, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so callers such as Builder.mergeFrom can still
            // use the fields read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so the unfinished message passed with an
            // exception still holds its unknown fields.
            this.unknownFields = unknownFields.build();
        }
    }

    /**
     * Static access to the private fields, used by Builder to read op and to fill a freshly built
     * message.
     */
    public static int getOpNumber(ComparisonFilter comp) {
        return comp.op_;
    }

    public static int setOpNumber(ComparisonFilter comp, int val) {
        return comp.op_ = val;
    }

    public static RuntimeUInt32 setValueField(ComparisonFilter comp, RuntimeUInt32 val) {
        return comp.value_ = val;
    }

    /**
     * Returns the same parser as parser() but with a raw type.
     */
    public static Parser getParser() {
        return PARSER;
    }

    public static ComparisonFilter getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return AccesslogProto.internal_static_envoy_config_filter_accesslog_v2_ComparisonFilter_descriptor;
    }

    @Override
    public Message.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
        return new Builder(parent);
    }

    /**
     * toBuilder on the default instance gives a fresh empty Builder without doing a merge.
     */
    public static ComparisonFilter.Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Fields still at their defaults in the prototype (op 0, no value) are skipped by the merge
     * but are already defaults in the new builder.
     */
    public static ComparisonFilter.Builder newBuilder(ComparisonFilter prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * Reads a varint length prefix first and then exactly that many bytes as one message.
     */
    public static ComparisonFilter parseDelimitedFrom(InputStream in) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, in);
    }

    public static ComparisonFilter parseDelimitedFrom(InputStream in,
                                                      ExtensionRegistryLite lite) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, in, lite);
    }

    public static ComparisonFilter parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ComparisonFilter parseFrom(ByteString data,
                                             ExtensionRegistryLite lite) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, lite);
    }

    public static ComparisonFilter parseFrom(CodedInputStream in) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, in);
    }

    public static ComparisonFilter parseFrom(CodedInputStream in,
                                             ExtensionRegistryLite lite) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, in, lite);
    }

    public static ComparisonFilter parseFrom(InputStream in) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, in);
    }

    public static ComparisonFilter parseFrom(InputStream in,
                                             ExtensionRegistryLite lite) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, in, lite);
    }

    public static ComparisonFilter parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ComparisonFilter parseFrom(ByteBuffer data,
                                             ExtensionRegistryLite lite) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, lite);
    }

    public static ComparisonFilter parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ComparisonFilter parseFrom(byte[] data,
                                             ExtensionRegistryLite lite) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, lite);
    }

    public static Parser<ComparisonFilter> parser() {
        return PARSER;
    }

    /**
     * Compares the raw op numbers, so two messages with different unknown op numbers are unequal
     * even though both report UNRECOGNIZED from getOp.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ComparisonFilter)) {
            return super.equals(obj);
        } else {
            ComparisonFilter other = (ComparisonFilter) obj;
            if (op_ != other.op_) {
                return false;
            } else if (this.hasValue() != other.hasValue()) {
                return false;
            } else if (this.hasValue() && !this.getValue().equals(other.getValue())) {
                return false;
            } else {
                return this.unknownFields.equals(other.unknownFields);
            }
        }
    }

    public ComparisonFilter getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Maps the raw number to the enum; for example op_ = 5 finds no constant, gets null and
     * becomes UNRECOGNIZED.
     */
    public ComparisonFilter.Op getOp() {
        ComparisonFilter.Op result = ComparisonFilter.Op.valueOf(op_);
        return result == null ? ComparisonFilter.Op.UNRECOGNIZED : result;
    }

    public int getOpValue() {
        return op_;
    }

    public Parser<ComparisonFilter> getParserForType() {
        return PARSER;
    }

    /**
     * memoizedSize starts at -1, so the first call computes the size and later calls return the
     * cached value.
     */
    public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            // EQ is number 0, the proto3 default, so it takes no bytes; op_ = 1 (GE) adds one tag
            // byte plus one varint byte, 2 bytes in total.
            if (op_ != ComparisonFilter.Op.EQ.getNumber()) {
                size += CodedOutputStream.computeEnumSize(1, op_);
            }

            // Tests the raw field and not getValue, so an absent value adds nothing while a set
            // empty value still adds its tag and length.
            if (value_ != null) {
                size += CodedOutputStream.computeMessageSize(2, this.getValue());
            }

            size += unknownFields.getSerializedSize();
            return memoizedSize = size;
        }
    }

    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    /**
     * Never returns null; use hasValue to tell an absent value from a default one.
     */
    public RuntimeUInt32 getValue() {
        return value_ == null ? RuntimeUInt32.getDefaultInstance() : value_;
    }

    public RuntimeUInt32OrBuilder getValueOrBuilder() {
        return getValue();
    }

    public boolean hasValue() {
        return value_ != null;
    }

    /**
     * A cached 0 counts as not computed, so a hash that really is 0 is recomputed on every call.
     */
    public int hashCode() {
        int aux = memoizedHashCode;
        if (aux != 0) {
            return aux;
        } else {
            // Mixes the descriptor hash, then field number 1 and op_, then (if present) field
            // number 2 and the value's hash, then the unknown fields.
            aux = 779 + getDescriptor().hashCode();
            aux = (aux * 37 + 1) * 53 + op_;
            if (hasValue()) {
                // Passes aux and the constants 37, 2 and 53 to MiscHelpers.computeMulAddMul, then
                // adds the value's hash.
                aux = MiscHelpers.computeMulAddMul(aux, 37, 2, 53) + getValue().hashCode();
            }

            aux = aux * 29 + this.unknownFields.hashCode();
            return memoizedHashCode = aux;
        }
    }

    /**
     * Nothing in this message is required, so the first call stores 1 and every call returns true.
     */
    public final boolean isInitialized() {
        byte init = memoizedIsInitialized;
        if (init == 1) {
            return true;
        } else if (init == 0) {
            return false;
        } else {
            memoizedIsInitialized = 1;
            return true;
        }
    }

    @Override
    public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return AccesslogProto.internal_static_envoy_config_filter_accesslog_v2_ComparisonFilter_fieldAccessorTable
                .ensureFieldAccessorsInitialized(ComparisonFilter.class, ComparisonFilter.Builder.class);
    }

    public ComparisonFilter.Builder newBuilderForType() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * The default instance holds nothing to copy, so it gets a plain new Builder; any other
     * message is merged into one.
     */
    public ComparisonFilter.Builder toBuilder() {
        return this == DEFAULT_INSTANCE ? new ComparisonFilter.Builder()
                : new ComparisonFilter.Builder().mergeFrom(this);
    }

    /**
     * Lets the protobuf runtime make an empty instance through the private no-argument
     * constructor.
     */
    @Override
    public Object newInstance(UnusedPrivateParameter unused) {
        return new ComparisonFilter();
    }

    /**
     * Must skip and order fields exactly as getSerializedSize counts them (field 1, field 2, then
     * unknown fields), or length prefixes written by enclosing messages would not match the bytes.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        if (op_ != ComparisonFilter.Op.EQ.getNumber()) {
            output.writeEnum(1, op_);
        }

        if (value_ != null) {
            output.writeMessage(2, getValue());
        }

        unknownFields.writeTo(output);
    }

    /**
     * Values for field 1; forNumber, getNumber and both valueOf overloads translate between wire
     * numbers, constants and descriptors.
     */
    public enum Op implements ProtocolMessageEnum {
        /**
         * UNRECOGNIZED has no wire number of its own; it stands for any number not listed here.
         */
        EQ(0), GE(1), LE(2), UNRECOGNIZED(-1);

        public static final int EQ_VALUE = 0;
        public static final int GE_VALUE = 1;
        public static final int LE_VALUE = 2;
        /**
         * Lookup table the protobuf runtime uses to turn numbers into constants; it defers to
         * forNumber.
         */
        private static final Internal.EnumLiteMap<Op> internalValueMap = new Internal.EnumLiteMap<ComparisonFilter.Op>() {
            public Op findValueByNumber(int number) {
                return Op.forNumber(number);
            }
        };
        /**
         * Cached once so valueOf(descriptor) can index by position without copying the array on
         * each call.
         */
        private static final Op[] VALUES = values();
        private final int value;

        private Op(int number) {
            value = number;
        }

        /**
         * Returns null for unknown numbers; getOp in the message and in Builder turns that null
         * into UNRECOGNIZED.
         */
        public static Op forNumber(int number) {
            switch (number) {
                case 0:
                    return EQ;
                case 1:
                    return GE;

                case 2:
                    return LE;
                default:
                    return null;
            }
        }

        public static final Descriptors.EnumDescriptor getDescriptor() {
            return ComparisonFilter.getDescriptor().getEnumTypes().get(0);
        }

        public static Internal.EnumLiteMap<Op> internalGetValueMap() {
            return internalValueMap;
        }

        @Deprecated
        public static Op valueOf(int number) {
            return forNumber(number);
        }

        /**
         * Rejects a descriptor from another enum; index -1 maps to UNRECOGNIZED, and any other
         * index selects by declaration order, e.g. index 1 gives GE.
         */
        public static ComparisonFilter.Op valueOf(Descriptors.EnumValueDescriptor descriptor) {
            if (descriptor.getType() != getDescriptor()) {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            } else {
                return descriptor.getIndex() == -1 ? UNRECOGNIZED : VALUES[descriptor.getIndex()];
            }
        }

        public final Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        /**
         * Throws for UNRECOGNIZED, so passing that constant to Builder.setOp fails here before op_
         * changes.
         */
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException("Can\'t get the number of an unknown enum value.");
            } else {
                return value;
            }
        }

        /**
         * Uses the ordinal as the position in the descriptor's value list, which relies on the
         * constants being declared in descriptor order.
         */
        public final Descriptors.EnumValueDescriptor getValueDescriptor() {
            if (this == UNRECOGNIZED) {
                throw new IllegalStateException(
                        "Can\'t get the descriptor of an unrecognized enum value.");
            } else {
                return ComparisonFilter.Op.getDescriptor().getValues().get(this.ordinal());
            }
        }
    }

    /**
     * Keeps the value in one of two places: the plain value_ field, or valueBuilder_ once
     * getValueBuilder is called; after the switch value_ stays null and the nested builder owns
     * the value.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<ComparisonFilter.Builder>
            implements
            ComparisonFilterOrBuilder {
        /**
         * 0 is EQ, matching the message default.
         */
        private int op_ = 0;
        private SingleFieldBuilderV3<RuntimeUInt32, RuntimeUInt32.Builder,
                RuntimeUInt32OrBuilder> valueBuilder_;
        private RuntimeUInt32 value_;

        private Builder() {
            super((GeneratedMessageV3.BuilderParent) null);
            this.maybeForceBuilderInitialization();
        }

        private Builder(GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            this.maybeForceBuilderInitialization();
        }

        /**
         * Copies op only when it is not 0; a nonzero op that is not listed in Op is still copied
         * through setOpValue.
         */
        public ComparisonFilter.Builder mergeFrom(ComparisonFilter other) {
            if (other == ComparisonFilter.getDefaultInstance()) {
                return this;
            }
            if (ComparisonFilter.getOpNumber(other) != 0) {
                setOpValue(other.getOpValue());
            }
            if (other.hasValue()) {
                // Merges into any value already held instead of replacing it.
                mergeValue(other.getValue());
            }
            mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return AccesslogProto.internal_static_envoy_config_filter_accesslog_v2_ComparisonFilter_descriptor;
        }

        /**
         * Created lazily from the current value; clearing value_ afterwards makes the nested
         * builder the only place the value is kept.
         */
        private SingleFieldBuilderV3<RuntimeUInt32, RuntimeUInt32.Builder,
                RuntimeUInt32OrBuilder> getValueFieldBuilder() {
            if (valueBuilder_ == null) {
                valueBuilder_ = new SingleFieldBuilderV3<RuntimeUInt32, RuntimeUInt32.Builder, RuntimeUInt32OrBuilder>
                        (getValue(), getParentForChildren(), isClean());
                value_ = null;
            }
            return valueBuilder_;
        }

        private void maybeForceBuilderInitialization() {
            int i = ComparisonFilter.OP_FIELD_NUMBER;
        }

        public ComparisonFilter.Builder addRepeatedField(Descriptors.FieldDescriptor field,
                                                               Object value) {
            return super.addRepeatedField(field, value);
        }

        /**
         * isInitialized on the result is always true here, so build returns the same result as
         * buildPartial.
         */
        public ComparisonFilter build() {
            ComparisonFilter result = buildPartial();
            if (!result.isInitialized()) {
                throw AbstractMessage.Builder.newUninitializedMessageException(result);
            } else {
                return result;
            }
        }

        /**
         * Builds the nested value first if a nested builder exists; otherwise it passes value_,
         * which may be null to mean absent.
         */
        public ComparisonFilter buildPartial() {
            ComparisonFilter result = new ComparisonFilter(this);
            ComparisonFilter.setOpNumber(result, op_);

            SingleFieldBuilderV3<RuntimeUInt32, RuntimeUInt32.Builder,
                    RuntimeUInt32OrBuilder> fieldBuilder = valueBuilder_;
            ComparisonFilter.setValueField(result, fieldBuilder != null ? fieldBuilder.build() : value_);

            onBuilt();
            return result;
        }

        /**
         * Dropping valueBuilder_ also drops any builder handed out by getValueBuilder; later edits
         * to it no longer reach this builder.
         */
        public ComparisonFilter.Builder clear() {
            super.clear();

            op_ = 0;

            valueBuilder_ = null;
            value_ = null;
            return this;
        }

        public ComparisonFilter.Builder clearField(Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        public ComparisonFilter.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        public ComparisonFilter.Builder clearOp() {
            op_ = 0;
            onChanged();
            return this;
        }

        /**
         * Resets both places the value can live, so hasValue then returns false.
         */
        public ComparisonFilter.Builder clearValue() {
            if (valueBuilder_ == null) {
                value_ = null;
                onChanged();
            } else {
                valueBuilder_ = null;
                value_ = null;
            }

            return this;
        }

        public ComparisonFilter.Builder clone() {
            return super.clone();
        }

        public ComparisonFilter getDefaultInstanceForType() {
            return ComparisonFilter.getDefaultInstance();
        }

        public Descriptors.Descriptor getDescriptorForType() {
            return AccesslogProto.internal_static_envoy_config_filter_accesslog_v2_ComparisonFilter_descriptor;
        }

        public ComparisonFilter.Op getOp() {
            ComparisonFilter.Op result = ComparisonFilter.Op.valueOf(op_);
            return result == null ? ComparisonFilter.Op.UNRECOGNIZED : result;
        }

        public int getOpValue() {
            return op_;
        }

        /**
         * Reads from the nested builder when one exists, because value_ is null in that mode.
         */
        public RuntimeUInt32 getValue() {
            SingleFieldBuilderV3<RuntimeUInt32, RuntimeUInt32.Builder,
                    RuntimeUInt32OrBuilder> fieldBuilder = valueBuilder_;
            if (fieldBuilder == null) {
                RuntimeUInt32 current = value_;
                return current == null ? RuntimeUInt32.getDefaultInstance()
                        : current;
            } else {
                return fieldBuilder.getMessage();
            }
        }

        /**
         * Switches to nested builder mode for good; edits to the returned builder appear in later
         * builds.
         */
        public RuntimeUInt32.Builder getValueBuilder() {
            onChanged();
            return getValueFieldBuilder().getBuilder();
        }

        public RuntimeUInt32OrBuilder getValueOrBuilder() {
            SingleFieldBuilderV3<RuntimeUInt32, RuntimeUInt32.Builder,
                    RuntimeUInt32OrBuilder> fieldBuilder = valueBuilder_;
            if (fieldBuilder != null) {
                return fieldBuilder.getMessageOrBuilder();
            } else {
                RuntimeUInt32 current = value_;
                return current == null ? RuntimeUInt32.getDefaultInstance()
                        : current;
            }
        }

        @Override
        public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return AccesslogProto.internal_static_envoy_config_filter_accesslog_v2_ComparisonFilter_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(ComparisonFilter.class, Builder.class);
        }

        /**
         * True in nested builder mode even when the nested builder holds only defaults.
         */
        public boolean hasValue() {
            return valueBuilder_ != null || value_ != null;
        }

        public final boolean isInitialized() {
            return true;
        }

        /**
         * On a parse error the partial message is still merged, in the finally block, before the
         * exception propagates.
         */
        public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite lite)
                throws IOException {
            ComparisonFilter parsed = null;
            try {
                parsed = (ComparisonFilter) ComparisonFilter.getParser().parsePartialFrom(input, lite);
            } catch (InvalidProtocolBufferException e) {
                parsed = (ComparisonFilter) e.getUnfinishedMessage();
                // Rethrows the underlying IOException when the parse failure wrapped one,
                // otherwise the protobuf exception.
                throw e.unwrapIOException();
            } finally {
                if (parsed != null) {
                    mergeFrom(parsed);
                }
            }
            return this;
        }

        /**
         * Any other message type goes to the general merge in the base class, which works by
         * descriptor.
         */
        public ComparisonFilter.Builder mergeFrom(Message other) {
            if (other instanceof ComparisonFilter) {
                return mergeFrom((ComparisonFilter) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public final ComparisonFilter.Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

        /**
         * With an existing value the two are merged field by field; with none, the argument is
         * adopted as is.
         */
        public ComparisonFilter.Builder mergeValue(RuntimeUInt32 value) {
            SingleFieldBuilderV3<RuntimeUInt32, RuntimeUInt32.Builder,
                    RuntimeUInt32OrBuilder> fieldBuilder = valueBuilder_;
            if (fieldBuilder == null) {
                RuntimeUInt32 current = value_;
                if (current != null) {
                    value_ = RuntimeUInt32
                            .newBuilder(current).mergeFrom(value).buildPartial();
                } else {
                    value_ = value;
                }

                onChanged();
            } else {
                fieldBuilder.mergeFrom(value);
            }

            return this;
        }

        public ComparisonFilter.Builder setField(Descriptors.FieldDescriptor field, Object value) {
            return super.setField(field, value);
        }

        /**
         * Null throws NullPointerException; UNRECOGNIZED throws from getNumber.
         */
        public ComparisonFilter.Builder setOp(ComparisonFilter.Op op) {
            if (op == null) {
                throw new NullPointerException();
            } else {
                op_ = op.getNumber();
                onChanged();
                return this;
            }
        }

        /**
         * Accepts any int without checking; setOpValue(9) stores 9 and getOp then returns
         * UNRECOGNIZED.
         */
        public ComparisonFilter.Builder setOpValue(int value) {
            op_ = value;
            onChanged();
            return this;
        }

        public ComparisonFilter.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index,
                                                               Object value) {
            return super.setRepeatedField(field, index, value);
        }

        public final ComparisonFilter.Builder setUnknownFields(final UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        /**
         * The given builder is built right away, so later changes to it are not seen here.
         */
        public ComparisonFilter.Builder setValue(RuntimeUInt32.Builder builderForValue) {
            SingleFieldBuilderV3<RuntimeUInt32, RuntimeUInt32.Builder,
                    RuntimeUInt32OrBuilder> fieldBuilder = valueBuilder_;
            RuntimeUInt32 built = builderForValue.build();
            if (fieldBuilder == null) {
                value_ = built;
                onChanged();
            } else {
                fieldBuilder.setMessage(built);
            }

            return this;
        }

        /**
         * Replaces any existing value instead of merging; in the plain-field path a null argument
         * throws NullPointerException.
         */
        public ComparisonFilter.Builder setValue(RuntimeUInt32 value) {
            SingleFieldBuilderV3<RuntimeUInt32, RuntimeUInt32.Builder,
                    RuntimeUInt32OrBuilder> fieldBuilder = valueBuilder_;
            if (fieldBuilder == null) {
                if (value == null) {
                    throw new NullPointerException();
                }

                value_ = value;
                onChanged();
            } else {
                fieldBuilder.setMessage(value);
            }

            return this;
        }
    }
}
