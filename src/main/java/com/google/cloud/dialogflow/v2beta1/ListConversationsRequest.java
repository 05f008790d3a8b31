/*
 * Holds a request to list conversations as an immutable protocol buffer message with four fields:
 * a parent name, a page size, a page token and a filter. A mutable Builder is used to construct
 * it. Bytes come in through the stream constructor, reached via PARSER or the static parse
 * helpers, and go out through writeTo, whose length getSerializedSize computes in advance; both
 * skip any field still at its default of empty string or zero. Each string field is held as either
 * a String or a ByteString and converted lazily on access, with the converted form cached back
 * into the field. The Builder collects values, merges other messages field by field and hands its
 * values to a new message in buildPartial.
 */
package com.google.cloud.dialogflow.v2beta1;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractMessageLite;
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

/**
 * Instances come only from DEFAULT_INSTANCE, the stream constructor or Builder.buildPartial,
 * because every constructor is private; after construction only the representation of the string
 * fields changes, never their values.
 */
public final class ListConversationsRequest extends GeneratedMessageV3
        implements
        ListConversationsRequestOrBuilder {
    /**
     * The four field numbers appear again in the wire tags of the stream constructor and in the
     * field numbers passed to writeTo and getSerializedSize; changing one here alone would
     * desynchronize them.
     */
    public static final int FILTER_FIELD_NUMBER = 4;
    public static final int PAGE_SIZE_FIELD_NUMBER = 2;
    public static final int PAGE_TOKEN_FIELD_NUMBER = 3;
    public static final int PARENT_FIELD_NUMBER = 1;
    private static final long serialVersionUID = 0L;
    /**
     * Builds the message straight from the stream without checking initialization; the public
     * parseFrom helpers wrap this parser and add that check.
     */
    private static final Parser<ListConversationsRequest> PARSER = new AbstractParser<ListConversationsRequest>() {
        @Override
        public ListConversationsRequest parsePartialFrom(
                final CodedInputStream codedInputStream,
                final ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return new ListConversationsRequest(codedInputStream, extensionRegistryLite);
        }
    };
    /**
     * An all-default message; toBuilder and Builder.mergeFrom compare against it by identity to
     * skip copying.
     */
    private static final ListConversationsRequest DEFAULT_INSTANCE = new ListConversationsRequest();

    /**
     * Holds either a String or a ByteString; the getters swap one form for the other, so readers
     * must handle both.
     */
    private volatile Object parent_;
    private int pageSize_;
    private volatile Object pageToken_;
    private volatile Object filter_;
    /**
     * Caches the initialization check: -1 means not yet computed and 1 means initialized.
     */
    private byte memoizedIsInitialized;

    /**
     * Leaves the four fields unset; buildPartial assigns them right after this returns.
     */
    private ListConversationsRequest(final GeneratedMessageV3.Builder<?> builder) {
        super(builder);
        memoizedIsInitialized = -1;
    }

    /**
     * Starts the strings at empty and pageSize_ at its implicit 0, so fields absent from the input
     * keep their protocol defaults.
     */
    private ListConversationsRequest() {
        memoizedIsInitialized = -1;
        parent_ = "";
        pageToken_ = "";
        filter_ = "";
    }

    /**
     * Reads tags until readTag returns 0 at end of input, or until parseUnknownField declines a
     * tag. If a field appears twice, the later value overwrites the earlier one.
     */
    private ListConversationsRequest(final CodedInputStream codedInputStream, final ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        this();
        // Rejects a null registry before any bytes are consumed.
        if (extensionRegistryLite == null) {
            throw new NullPointerException();
        }
        final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        boolean done = false;
        while (!done) {
            try {
                try {
                    final int tag = codedInputStream.readTag();
                    if (tag != 0) {
                        // A tag is the field number times 8 plus the wire type: 10 is field 1
                        // length-delimited, 16 is field 2 varint, 26 is field 3 and 34 is field 4.
                        if (tag == 10) {
                            // readStringRequireUtf8 fails with InvalidProtocolBufferException on
                            // malformed UTF-8, so the string fields only ever hold valid text.
                            parent_ = codedInputStream.readStringRequireUtf8();
                            continue;
                        }
                        if (tag == 16) {
                            pageSize_ = codedInputStream.readInt32();
                            continue;
                        }
                        if (tag == 26) {
                            pageToken_ = codedInputStream.readStringRequireUtf8();
                            continue;
                        }
                        if (tag == 34) {
                            filter_ = codedInputStream.readStringRequireUtf8();
                            continue;
                        }
                        // Unrecognized tags are kept in unknownFields, so writeTo re-emits them
                        // and data from newer senders survives a round trip.
                        if (parseUnknownField(codedInputStream, unknownFields, extensionRegistryLite, tag)) {
                            continue;
                        }
                    }
                    done = true;
                } catch (InvalidProtocolBufferException ex) {
                    // Attaching this half-filled message lets Builder.mergeFrom recover the fields
                    // read before the failure.
                    throw ex.setUnfinishedMessage(this);
                } catch (IOException cause) {
                    throw new InvalidProtocolBufferException(cause).setUnfinishedMessage(this);
                }
            } catch (Throwable ex) {
                // Builds the unknown fields even on failure, so the unfinished message attached to
                // the exception carries them too.
                this.unknownFields = unknownFields.build();
                throw ex;
            }
        }
        this.unknownFields = unknownFields.build();
    }

    /**
     * Starts from an empty builder and copies every non-default field of the given message into
     * it.
     */
    public static Builder newBuilder(final ListConversationsRequest listConversationsRequest) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(listConversationsRequest);
    }

    public static ListConversationsRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Parser<ListConversationsRequest> parser() {
        return PARSER;
    }

    public static ListConversationsRequest parseDelimitedFrom(final InputStream inputStream) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, inputStream);
    }

    public static ListConversationsRequest parseDelimitedFrom(final InputStream inputStream, final ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, inputStream, extensionRegistryLite);
    }

    public static ListConversationsRequest parseFrom(final CodedInputStream codedInputStream) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, codedInputStream);
    }

    public static ListConversationsRequest parseFrom(final CodedInputStream codedInputStream, final ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, codedInputStream, extensionRegistryLite);
    }

    public static ListConversationsRequest parseFrom(final ByteString byteString) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(byteString);
    }

    public static ListConversationsRequest parseFrom(final ByteString byteString, final ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(byteString, extensionRegistryLite);
    }

    public static ListConversationsRequest parseFrom(final InputStream inputStream) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, inputStream);
    }

    public static ListConversationsRequest parseFrom(final InputStream inputStream, final ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, inputStream, extensionRegistryLite);
    }

    public static ListConversationsRequest parseFrom(final ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(byteBuffer);
    }

    public static ListConversationsRequest parseFrom(final ByteBuffer byteBuffer, final ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(byteBuffer, extensionRegistryLite);
    }

    public static ListConversationsRequest parseFrom(final byte[] array) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(array);
    }

    public static ListConversationsRequest parseFrom(final byte[] array, final ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(array, extensionRegistryLite);
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return ConversationProto.internal_static_google_cloud_dialogflow_v2beta1_ListConversationsRequest_descriptor;
    }

    /**
     * Compares string fields by value through the getters, so a String-held and a ByteString-held
     * field with the same text are equal; an object of another class falls back to the superclass
     * comparison.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ListConversationsRequest)) {
            return super.equals(o);
        }
        final ListConversationsRequest listConversationsRequest = (ListConversationsRequest) o;
        // Unknown fields take part in equality, so two requests with the same four fields but
        // different unrecognized data are not equal.
        if (!(getParent().equals(listConversationsRequest.getParent()) && getPageSize() == listConversationsRequest.getPageSize() && getPageToken().equals(listConversationsRequest.getPageToken()) && getFilter().equals(listConversationsRequest.getFilter()) && unknownFields.equals(listConversationsRequest.unknownFields))) {
            return false;
        }
        return true;
    }

    @Override
    public ListConversationsRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    /**
     * A ByteString arises after setFilterBytes or getFilterBytes; it is decoded once and the
     * String is cached, so a later call takes the first branch.
     */
    @Override
    public String getFilter() {
        final Object filter_ = this.filter_;
        if (filter_ instanceof String) {
            return (String) filter_;
        }
        final String stringUtf8 = ((ByteString) filter_).toStringUtf8();
        this.filter_ = stringUtf8;
        return stringUtf8;
    }

    /**
     * Encodes the String once and caches the ByteString, so repeated serialization does not
     * re-encode it; a later getFilter decodes it again.
     */
    @Override
    public ByteString getFilterBytes() {
        final Object filter_ = this.filter_;
        if (filter_ instanceof String) {
            final ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) filter_);
            this.filter_ = copyFromUtf8;
            return copyFromUtf8;
        }
        return (ByteString) filter_;
    }

    @Override
    public int getPageSize() {
        return pageSize_;
    }

    @Override
    public String getPageToken() {
        final Object pageToken_ = this.pageToken_;
        if (pageToken_ instanceof String) {
            return (String) pageToken_;
        }
        final String stringUtf8 = ((ByteString) pageToken_).toStringUtf8();
        this.pageToken_ = stringUtf8;
        return stringUtf8;
    }

    @Override
    public ByteString getPageTokenBytes() {
        final Object pageToken_ = this.pageToken_;
        if (pageToken_ instanceof String) {
            final ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) pageToken_);
            this.pageToken_ = copyFromUtf8;
            return copyFromUtf8;
        }
        return (ByteString) pageToken_;
    }

    @Override
    public String getParent() {
        final Object parent_ = this.parent_;
        if (parent_ instanceof String) {
            return (String) parent_;
        }
        final String stringUtf8 = ((ByteString) parent_).toStringUtf8();
        this.parent_ = stringUtf8;
        return stringUtf8;
    }

    @Override
    public ByteString getParentBytes() {
        final Object parent_ = this.parent_;
        if (parent_ instanceof String) {
            final ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) parent_);
            this.parent_ = copyFromUtf8;
            return copyFromUtf8;
        }
        return (ByteString) parent_;
    }

    @Override
    public Parser<ListConversationsRequest> getParserForType() {
        return PARSER;
    }

    /**
     * memoizedSize is -1 until the first call. The sum counts only non-default fields plus the
     * unknown fields. Example: parent "ab" costs 1 tag byte, 1 length byte and 2 data bytes, which
     * is 4; pageSize 50 adds 1 tag byte and 1 varint byte, for a total of 6.
     */
    @Override
    public int getSerializedSize() {
        final int memoizedSize = this.memoizedSize;
        if (memoizedSize != -1) {
            return memoizedSize;
        }
        int i = 0;
        if (!GeneratedMessageV3.isStringEmpty(parent_)) {
            i = (0 + GeneratedMessageV3.computeStringSize(1, parent_));
        }
        final int pageSize_ = this.pageSize_;
        int computeInt32Size = i;
        // A negative page size is written as a ten-byte varint, so -1 costs 11 bytes instead of 2.
        if (pageSize_ != 0) {
            computeInt32Size = (i + CodedOutputStream.computeInt32Size(2, pageSize_));
        }
        int n = computeInt32Size;
        if (!GeneratedMessageV3.isStringEmpty(pageToken_)) {
            n = (computeInt32Size + GeneratedMessageV3.computeStringSize(3, pageToken_));
        }
        int n2 = n;
        if (!GeneratedMessageV3.isStringEmpty(filter_)) {
            n2 = n + GeneratedMessageV3.computeStringSize(4, filter_);
        }
        // Caching is valid because the field values never change after construction; only their
        // representation does.
        return this.memoizedSize = n2 + unknownFields.getSerializedSize();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    @Override
    public int hashCode() {
        // A memoized value of 0 means not yet computed, so a message whose hash is really 0
        // recomputes it on each call.
        final int memoizedHashCode = this.memoizedHashCode;
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes the descriptor, each field number with its value and the unknown fields, using the
        // same inputs as equals, so equal messages hash alike.
        return this.memoizedHashCode = (((((((getParent().hashCode() + ((getDescriptor().hashCode() + 779) * 37 + 1) * 53) * 37 + 2) * 53 + getPageSize()) * 37 + 3) * 53 + getPageToken().hashCode()) * 37 + 4) * 53 + getFilter().hashCode()) * 29 + unknownFields.hashCode();
    }

    /**
     * The message has no required fields, so the first call records 1 and every call returns true.
     */
    @Override
    public final boolean isInitialized() {
        final byte memoizedIsInitialized = this.memoizedIsInitialized;
        if (memoizedIsInitialized == 1) {
            return true;
        }
        if (memoizedIsInitialized == 0) {
            return false;
        }
        this.memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public FieldAccessorTable internalGetFieldAccessorTable() {
        return ConversationProto.internal_static_google_cloud_dialogflow_v2beta1_ListConversationsRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(ListConversationsRequest.class, Builder.class);
    }

    @Override
    public Message.Builder newBuilderForType(final BuilderParent builderParent) {
        return new Builder(builderParent);
    }

    @Override
    public ListConversationsRequest.Builder newBuilderForType() {
        return newBuilder();
    }

    /**
     * The default instance has nothing to copy, so a bare builder is returned instead of merging.
     */
    @Override
    public ListConversationsRequest.Builder toBuilder() {
        Builder builder;
        if (this == DEFAULT_INSTANCE) {
            builder = new Builder();
        } else {
            builder = new Builder().mergeFrom(this);
        }
        return builder;
    }

    @Override
    public Object newInstance(final UnusedPrivateParameter unusedPrivateParameter) {
        return new ListConversationsRequest();
    }

    /**
     * Writes fields in ascending field-number order under the same non-default conditions as
     * getSerializedSize. A change to one method must be mirrored in the other, or the precomputed
     * size will not match the bytes written.
     */
    @Override
    public void writeTo(final CodedOutputStream codedOutputStream) throws IOException {
        if (!GeneratedMessageV3.isStringEmpty(parent_)) {
            GeneratedMessageV3.writeString(codedOutputStream, 1, parent_);
        }
        final int pageSize_ = this.pageSize_;
        if (pageSize_ != 0) {
            codedOutputStream.writeInt32(2, pageSize_);
        }
        if (!GeneratedMessageV3.isStringEmpty(pageToken_)) {
            GeneratedMessageV3.writeString(codedOutputStream, 3, pageToken_);
        }
        if (!GeneratedMessageV3.isStringEmpty(filter_)) {
            GeneratedMessageV3.writeString(codedOutputStream, 4, filter_);
        }
        // Unknown fields are written last, after all known fields.
        unknownFields.writeTo(codedOutputStream);
    }

    /**
     * Mutable and reusable. Each setter replaces a field reference rather than editing it, so
     * messages already built from this builder are unaffected by later changes.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder>
            implements
            ListConversationsRequestOrBuilder {
        private int pageSize_;
        /**
         * Like the message fields, these hold a String or a ByteString, depending on whether the
         * last setter took text or bytes.
         */
        private Object parent_ = "";
        private Object pageToken_ = "";
        private Object filter_ = "";

        private Builder() {
            // A null parent means this builder is standalone and has no enclosing builder to
            // notify through onChanged.
            super(null);
            maybeForceBuilderInitialization();
        }

        private Builder(final BuilderParent builderParent) {
            super(builderParent);
            maybeForceBuilderInitialization();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return ConversationProto.internal_static_google_cloud_dialogflow_v2beta1_ListConversationsRequest_descriptor;
        }

        // This message has no nested message fields, so there is nothing to initialize.
        private void maybeForceBuilderInitialization() {
        }

        /**
         * Overwrites only fields that are non-empty or non-zero in the source. Example: a builder
         * with parent "a", merged with a message whose parent is "" and whose pageSize is 10,
         * keeps "a" and gains 10. Unknown fields are merged rather than replaced.
         */
        public ListConversationsRequest.Builder mergeFrom(final ListConversationsRequest listConversationsRequest) {
            if (listConversationsRequest == ListConversationsRequest.getDefaultInstance()) {
                return this;
            }
            // Calling getParent first leaves the source's field as a String, so the reference
            // copied below is already decoded.
            if (!listConversationsRequest.getParent().isEmpty()) {
                parent_ = listConversationsRequest.parent_;
                onChanged();
            }
            if (listConversationsRequest.getPageSize() != 0) {
                setPageSize(listConversationsRequest.getPageSize());
            }
            if (!listConversationsRequest.getPageToken().isEmpty()) {
                pageToken_ = listConversationsRequest.pageToken_;
                onChanged();
            }
            if (!listConversationsRequest.getFilter().isEmpty()) {
                filter_ = listConversationsRequest.filter_;
                onChanged();
            }
            mergeUnknownFields(listConversationsRequest.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public ListConversationsRequest.Builder addRepeatedField(final Descriptors.FieldDescriptor fieldDescriptor, final Object o) {
            return super.addRepeatedField(fieldDescriptor, o);
        }

        /**
         * This message's isInitialized returns true, so build returns what buildPartial produced
         * and the exception path is not reached.
         */
        @Override
        public ListConversationsRequest build() {
            final ListConversationsRequest buildPartial = buildPartial();
            if (buildPartial.isInitialized()) {
                return buildPartial;
            }
            throw AbstractMessage.Builder.newUninitializedMessageException(buildPartial);
        }

        /**
         * The new message shares the builder's String or ByteString objects; both types are
         * immutable, so sharing is sound.
         */
        @Override
        public ListConversationsRequest buildPartial() {
            final ListConversationsRequest listConversationsRequest = new ListConversationsRequest(this);
            listConversationsRequest.parent_ = parent_;
            listConversationsRequest.pageSize_ = pageSize_;
            listConversationsRequest.pageToken_ = pageToken_;
            listConversationsRequest.filter_ = filter_;
            // Lets the superclass record that a message was built from this builder's current
            // state.
            onBuilt();
            return listConversationsRequest;
        }

        /**
         * super.clear resets the unknown fields; the four known fields are reset here to the
         * defaults the serializer skips.
         */
        @Override
        public ListConversationsRequest.Builder clear() {
            super.clear();
            parent_ = "";
            pageSize_ = 0;
            pageToken_ = "";
            filter_ = "";
            return this;
        }

        @Override
        public ListConversationsRequest.Builder clearField(final Descriptors.FieldDescriptor fieldDescriptor) {
            return super.clearField(fieldDescriptor);
        }

        public Builder clearFilter() {
            // Takes the default instance's filter, which is the empty string, so the field is
            // omitted on write.
            filter_ = getDefaultInstance().getFilter();
            onChanged();
            return this;
        }

        @Override
        public ListConversationsRequest.Builder clearOneof(final Descriptors.OneofDescriptor oneofDescriptor) {
            return super.clearOneof(oneofDescriptor);
        }

        public Builder clearPageSize() {
            pageSize_ = 0;
            onChanged();
            return this;
        }

        public Builder clearPageToken() {
            pageToken_ = getDefaultInstance().getPageToken();
            onChanged();
            return this;
        }

        public Builder clearParent() {
            parent_ = getDefaultInstance().getParent();
            onChanged();
            return this;
        }

        @Override
        public ListConversationsRequest.Builder clone() {
            return super.clone();
        }

        @Override
        public ListConversationsRequest getDefaultInstanceForType() {
            return getDefaultInstance();
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
            return ConversationProto.internal_static_google_cloud_dialogflow_v2beta1_ListConversationsRequest_descriptor;
        }

        /**
         * Same lazy decoding as the message getter, but the result is cached in the builder's own
         * field.
         */
        @Override
        public String getFilter() {
            final Object filter_ = this.filter_;
            if (!(filter_ instanceof String)) {
                final String stringUtf8 = ((ByteString) filter_).toStringUtf8();
                this.filter_ = stringUtf8;
                return stringUtf8;
            }
            return (String) filter_;
        }

        @Override
        public ByteString getFilterBytes() {
            final Object filter_ = this.filter_;
            if (filter_ instanceof String) {
                final ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) filter_);
                this.filter_ = copyFromUtf8;
                return copyFromUtf8;
            }
            return (ByteString) filter_;
        }

        @Override
        public int getPageSize() {
            return pageSize_;
        }

        @Override
        public String getPageToken() {
            final Object pageToken_ = this.pageToken_;
            if (!(pageToken_ instanceof String)) {
                final String stringUtf8 = ((ByteString) pageToken_).toStringUtf8();
                this.pageToken_ = stringUtf8;
                return stringUtf8;
            }
            return (String) pageToken_;
        }

        @Override
        public ByteString getPageTokenBytes() {
            final Object pageToken_ = this.pageToken_;
            if (pageToken_ instanceof String) {
                final ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) pageToken_);
                this.pageToken_ = copyFromUtf8;
                return copyFromUtf8;
            }
            return (ByteString) pageToken_;
        }

        @Override
        public String getParent() {
            final Object parent_ = this.parent_;
            if (!(parent_ instanceof String)) {
                final String stringUtf8 = ((ByteString) parent_).toStringUtf8();
                this.parent_ = stringUtf8;
                return stringUtf8;
            }
            return (String) parent_;
        }

        @Override
        public ByteString getParentBytes() {
            final Object parent_ = this.parent_;
            if (parent_ instanceof String) {
                final ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) parent_);
                this.parent_ = copyFromUtf8;
                return copyFromUtf8;
            }
            return (ByteString) parent_;
        }

        @Override
        public FieldAccessorTable internalGetFieldAccessorTable() {
            return ConversationProto.internal_static_google_cloud_dialogflow_v2beta1_ListConversationsRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(ListConversationsRequest.class, Builder.class);
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Parses a whole message and then merges it. On a parse error, it first merges whatever
         * fields the unfinished message had read and then rethrows; unwrapIOException restores the
         * underlying IOException when one caused the failure.
         */
        @Override
        public ListConversationsRequest.Builder mergeFrom(final CodedInputStream codedInputStream, final ExtensionRegistryLite extensionRegistryLite)
                throws IOException {
            ListConversationsRequest listConversationsRequest = null;
            final ListConversationsRequest listConversationsRequest2;
            try {
                try {
                    listConversationsRequest2 = PARSER.parsePartialFrom(codedInputStream, extensionRegistryLite);
                } catch (InvalidProtocolBufferException cause) {
                    listConversationsRequest = (ListConversationsRequest) cause.getUnfinishedMessage();
                    throw cause.unwrapIOException();
                }
            } catch (Throwable ex) {
                if (listConversationsRequest != null) {
                    mergeFrom(listConversationsRequest);
                }
                throw ex;
            }
            // Guards the merge, although a successful parse returns a message rather than null.
            if (listConversationsRequest2 != null) {
                mergeFrom(listConversationsRequest2);
            }
            return this;
        }

        /**
         * Another message type goes through the superclass's reflective merge, which matches
         * fields by descriptor.
         */
        @Override
        public ListConversationsRequest.Builder mergeFrom(final Message message) {
            if (message instanceof ListConversationsRequest) {
                return mergeFrom((ListConversationsRequest) message);
            }
            super.mergeFrom(message);
            return this;
        }

        @Override
        public final Builder mergeUnknownFields(final UnknownFieldSet unknownFieldSet) {
            return super.mergeUnknownFields(unknownFieldSet);
        }

        @Override
        public ListConversationsRequest.Builder setField(final Descriptors.FieldDescriptor fieldDescriptor, final Object o) {
            return super.setField(fieldDescriptor, o);
        }

        /**
         * A null argument raises NullPointerException through throw null, leaving the current
         * value in place.
         */
        public Builder setFilter(final String s) {
            if (s == null) {
                throw null;
            }
            filter_ = s;
            onChanged();
            return this;
        }

        /**
         * Rejects bytes that are not valid UTF-8 before storing them, keeping the same guarantee
         * the parser enforces.
         */
        public Builder setFilterBytes(final ByteString byteString) {
            if (byteString == null) {
                throw null;
            }
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            filter_ = byteString;
            onChanged();
            return this;
        }

        /**
         * Accepts any int; 0 means unset and is left out of the wire form, and a negative value is
         * stored as given.
         */
        public Builder setPageSize(final int pageSize_) {
            this.pageSize_ = pageSize_;
            onChanged();
            return this;
        }

        /**
         * Null is rejected the same way as in setFilter; an empty string is accepted and means the
         * token is not written.
         */
        public Builder setPageToken(final String s) {
            if (s == null) {
                throw null;
            }
            pageToken_ = s;
            onChanged();
            return this;
        }

        public Builder setPageTokenBytes(final ByteString byteString) {
            if (byteString == null) {
                throw null;
            }
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            pageToken_ = byteString;
            onChanged();
            return this;
        }

        /**
         * Null is rejected as in the other setters; an empty string leaves the parent unwritten on
         * serialization.
         */
        public Builder setParent(final String s) {
            if (s == null) {
                throw null;
            }
            parent_ = s;
            onChanged();
            return this;
        }

        /**
         * Validates UTF-8 first, so a malformed value never reaches the field.
         */
        public Builder setParentBytes(final ByteString byteString) {
            if (byteString == null) {
                throw null;
            }
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            parent_ = byteString;
            onChanged();
            return this;
        }

        @Override
        public ListConversationsRequest.Builder setRepeatedField(final Descriptors.FieldDescriptor fieldDescriptor, final int n, final Object o) {
            return super.setRepeatedField(fieldDescriptor, n, o);
        }

        @Override
        public final Builder setUnknownFields(final UnknownFieldSet unknownFieldSet) {
            return super.setUnknownFields(unknownFieldSet);
        }
    }
}
