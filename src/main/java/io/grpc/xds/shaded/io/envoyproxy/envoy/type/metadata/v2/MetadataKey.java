/*
 * Defines a protobuf message that holds a string key and an ordered list of path segments. Each
 * segment is a oneof whose only member is a string key. The file also holds the builders that
 * assemble both types and the parsers that read them from the wire format. Data comes in through
 * the static parseFrom and parseDelimitedFrom methods, which go through the shared PARSER to the
 * private stream constructors, or through a Builder whose buildPartial hands its state to a new
 * message. Messages cache their serialized size, hash code and initialization state after the
 * first computation, which relies on their contents not changing after construction. Builders
 * share their path list with built messages until the next edit, copy it on demand, and move it
 * into a RepeatedFieldBuilderV3 once nested segment builders are requested.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.type.metadata.v2;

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
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Top-level message: field 1 is a proto3 string kept in key_, field 2 a repeated PathSegment kept
 * in path_. Its observable contents do not change once a constructor or buildPartial returns, and
 * the memoized size and hash depend on that.
 */
public final class MetadataKey extends GeneratedMessageV3 implements
        MetadataKeyOrBuilder
{
    /**
     * Wire field numbers, which also fix the tags the parser matches. A tag is the field number
     * shifted left three bits, or-ed with the wire type, so field 1 as a length-delimited value
     * gives 10 and field 2 gives 18.
     */
    public static final int KEY_FIELD_NUMBER = 1;
    public static final int PATH_FIELD_NUMBER = 2;
    private static final long serialVersionUID = 0L;
    /**
     * Single parser shared by every static parse method and by Builder.mergeFrom. The static block
     * builds it after DEFAULT_INSTANCE, so both exist before any caller can reach them.
     */
    private static final Parser<MetadataKey> PARSER;
    private static final MetadataKey DEFAULT_INSTANCE;

    /**
     * Creates the empty default instance first. toBuilder and mergeFrom compare against it by
     * identity as a shortcut.
     */
    static
    {
        DEFAULT_INSTANCE = new MetadataKey();
        PARSER = new AbstractParser<MetadataKey>()
        {
            @Override
            public MetadataKey parsePartialFrom(CodedInputStream input,
                                                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
            {
                // All decoding happens in the stream constructor, which attaches the partly filled
                // message to any InvalidProtocolBufferException it throws.
                return new MetadataKey(input, extensionRegistry);
            }
        };
    }

    /**
     * Three-state cache for isInitialized: -1 means not yet computed, 0 means false, 1 means true.
     */
    private byte memoizedIsInitialized;
    /**
     * Holds either a String or a ByteString with UTF-8 content. getKey and getKeyBytes convert on
     * demand and store the converted form back. volatile makes the swapped reference visible to
     * other threads reading the same message.
     */
    private volatile Object key_;
    /**
     * Path segments in wire order. After construction it is either the shared empty list or an
     * unmodifiable list, so getPathList can hand it out directly.
     */
    private List<MetadataKey.PathSegment> path_;

    /**
     * Creates a builder tied to a parent, so edits to this nested builder notify the enclosing
     * builder.
     */
    @Override
    public Message.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent)
    {
        return new MetadataKey.Builder(parent);
    }

    /**
     * Sets the proto3 defaults: empty key, empty path, initialization not yet evaluated. The
     * default instance and newInstance are both made this way.
     */
    private MetadataKey()
    {
        this.memoizedIsInitialized = -1;
        this.key_ = "";
        this.path_ = Collections.emptyList();
    }

    /**
     * Reads fields until end of input or an end-group tag and fills key_ and path_ directly.
     * Fields with unrecognized numbers go into unknownFields, so they survive a later
     * re-serialization.
     */
    private MetadataKey(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException
    {
        this();
        Objects.requireNonNull(extensionRegistry);
        boolean done = false;
        // Bit 0 records whether path_ has been replaced by a private ArrayList yet. The finally
        // block uses it to decide whether the list must be frozen.
        int mutableBits = 0;
        UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();

        try
        {
            while (!done)
            {
                // readTag returns 0 at end of input, and 0 falls through to done = true.
                int tag = input.readTag();
                String value;
                if (tag != 0)
                {
                    // Tag 10 is field 1 with the length-delimited wire type. readStringRequireUtf8
                    // throws on invalid UTF-8. A repeated field 1 overwrites the earlier value, so
                    // the last occurrence wins.
                    if (tag == 10)
                    {
                        value = input.readStringRequireUtf8();
                        this.key_ = value;
                        continue;
                    }

                    // Tag 18 is field 2. Each occurrence appends one nested PathSegment, so
                    // segments keep their wire order; for example, three tag-18 records yield
                    // getPathCount() == 3.
                    if (tag == 18)
                    {
                        // The first segment swaps the shared Collections.emptyList, which cannot
                        // be added to, for a fresh ArrayList. Later segments reuse that list.
                        if ((mutableBits & 1) == 0)
                        {
                            this.path_ = new ArrayList();
                            mutableBits |= 1;
                        }

                        // readMessage reads the length prefix and parses the nested body with
                        // PathSegment's own parser. A failure inside it propagates through the
                        // catch blocks below.
                        this.path_.add(input.readMessage(
                            MetadataKey.PathSegment.parser(), extensionRegistry));
                        continue;
                    }

                    // parseUnknownField stores the field and returns true, or returns false for an
                    // end-group tag, which ends the loop the same way tag 0 does.
                    if (this.parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag))
                    {
                        continue;
                    }
                }

                done = true;
            }
        } catch (InvalidProtocolBufferException e)
        {
            // Attaching this message lets Builder.mergeFrom recover the fields read before the
            // failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e)
        {
            // Plain I/O failures are wrapped, so this constructor only ever throws
            // InvalidProtocolBufferException.
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
        } finally
        {
            // Runs on success and on failure, so even a partially parsed message exposes an
            // unmodifiable path list and a built unknown-field set.
            if ((mutableBits & 1) != 0)
            {
                this.path_ = Collections.unmodifiableList(this.path_);
            }

            // Builds the collected unknown fields. Both equals and writeTo read unknownFields, so
            // it must be set on every exit path.
            this.unknownFields = unknownFieldsBuilder.build();
        }

    }

    /**
     * Used by buildPartial, which assigns key_ and path_ right after this returns.
     */
    private MetadataKey(GeneratedMessageV3.Builder<?> builder)
    {
        super(builder);
        this.memoizedIsInitialized = -1;
    }

    public static MetadataKey getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Descriptor from the file-level MetadataProto holder. hashCode mixes it in, and reflection
     * uses it to find fields.
     */
    public static final Descriptors.Descriptor getDescriptor()
    {
        return MetadataProto.internal_static_envoy_type_metadata_v2_MetadataKey_descriptor;
    }

    /**
     * Goes through toBuilder on the default instance, which skips merging and yields an empty
     * builder.
     */
    public static MetadataKey.Builder newBuilder()
    {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Starts from an empty builder and merges prototype into it. The result copies the prototype's
     * non-empty key, its segments and its unknown fields.
     */
    public static MetadataKey.Builder newBuilder(MetadataKey prototype)
    {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * Reads a varint length prefix before the message body, so several messages can follow each
     * other on one stream.
     */
    public static MetadataKey parseDelimitedFrom(InputStream input)
        throws IOException
    {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static MetadataKey parseDelimitedFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException
    {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * The PARSER-based overloads report malformed input as InvalidProtocolBufferException. The
     * stream overloads go through parseWithIOException, so real I/O errors surface as IOException.
     */
    public static MetadataKey parseFrom(ByteString data)
        throws InvalidProtocolBufferException
    {
        return PARSER.parseFrom(data);
    }

    public static MetadataKey parseFrom(
        ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException
    {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MetadataKey parseFrom(CodedInputStream input)
        throws IOException
    {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MetadataKey parseFrom(
        CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException
    {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static MetadataKey parseFrom(InputStream input) throws IOException
    {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MetadataKey parseFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
    {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static MetadataKey parseFrom(ByteBuffer data)
        throws InvalidProtocolBufferException
    {
        return PARSER.parseFrom(data);
    }

    public static MetadataKey parseFrom(
        ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException
    {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MetadataKey parseFrom(byte[] data)
        throws InvalidProtocolBufferException
    {
        return PARSER.parseFrom(data);
    }

    public static MetadataKey parseFrom(
        byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
    {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Exposes the shared parser. PathSegment's stream constructor uses the nested type's
     * equivalent to read each segment.
     */
    public static Parser<MetadataKey> parser()
    {
        return PARSER;
    }

    /**
     * Compares key text, then segment lists element by element, then unknown fields. Objects of
     * any other type are passed to the superclass's descriptor-based comparison.
     */
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        } else if (!(obj instanceof MetadataKey))
        {
            return super.equals(obj);
        } else
        {
            MetadataKey other = (MetadataKey)obj;
            // getKey is used rather than key_, so a String and a ByteString holding the same UTF-8
            // text compare equal.
            if (!this.getKey().equals(other.getKey()))
            {
                return false;
            } else if (!this.getPathList().equals(other.getPathList()))
            {
                return false;
            } else
            {
                return this.unknownFields.equals(other.unknownFields);
            }
        }
    }

    public MetadataKey getDefaultInstanceForType()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * If the key is still the ByteString read from the wire, it is decoded once and the String is
     * cached, so later calls return it directly.
     */
    public String getKey()
    {
        Object ref = this.key_;
        if (ref instanceof String)
        {
            return (String) ref;
        } else
        {
            ByteString bytes = (ByteString) ref;
            String text = bytes.toStringUtf8();
            this.key_ = text;
            return text;
        }
    }

    /**
     * Reverse of getKey: encodes a String key to UTF-8 once and caches the ByteString for reuse.
     */
    public ByteString getKeyBytes()
    {
        Object ref = this.key_;
        if (ref instanceof String)
        {
            ByteString bytes = ByteString.copyFromUtf8((String) ref);
            this.key_ = bytes;
            return bytes;
        } else
        {
            return (ByteString) ref;
        }
    }

    public Parser<MetadataKey> getParserForType()
    {
        return PARSER;
    }

    public MetadataKey.PathSegment getPath(int index)
    {
        return (MetadataKey.PathSegment) this.path_.get(index);
    }

    public int getPathCount()
    {
        return this.path_.size();
    }

    /**
     * Returns path_ itself. It is unmodifiable or the empty list, so callers cannot change this
     * message through it.
     */
    public List<MetadataKey.PathSegment> getPathList()
    {
        return this.path_;
    }

    public MetadataKey.PathSegmentOrBuilder getPathOrBuilder(int index)
    {
        return (MetadataKey.PathSegmentOrBuilder) this.path_.get(index);
    }

    public List<? extends MetadataKey.PathSegmentOrBuilder> getPathOrBuilderList()
    {
        return this.path_;
    }

    /**
     * memoizedSize is -1 until the first call. The sum follows writeTo field by field, so the two
     * must change together. For example, key "ab" costs 1 tag byte, 1 length byte and 2 data
     * bytes, 4 bytes before any segment.
     */
    public int getSerializedSize()
    {
        int size = this.memoizedSize;
        if (size != -1)
        {
            return size;
        } else
        {
            size = 0;
            // Proto3 omits a field that holds its default, so an empty key adds 0 bytes and is not
            // written.
            if (!GeneratedMessageV3.isStringEmpty(this.key_))
            {
                size = 0 + GeneratedMessageV3.computeStringSize(1, this.key_);
            }

            for (int i = 0; i < this.path_.size(); ++i)
            {
                // computeMessageSize counts field 2's tag and the segment's length prefix as well
                // as its body.
                size += CodedOutputStream.computeMessageSize(
                    2, this.path_.get(i));
            }

            size += this.unknownFields.getSerializedSize();
            this.memoizedSize = size;
            return size;
        }
    }

    public final UnknownFieldSet getUnknownFields()
    {
        return this.unknownFields;
    }

    /**
     * A memoizedHashCode of 0 means not yet computed. A hash that really comes out as 0 is simply
     * recomputed on every call.
     */
    public int hashCode()
    {
        int hash = this.memoizedHashCode;
        if (hash != 0)
        {
            return hash;
        } else
        {
            // Mixing in the descriptor makes messages of different types with equal contents tend
            // to hash apart. The key term is always added, even for an empty key; the path term is
            // added only when at least one segment exists.
            hash = 779 + getDescriptor().hashCode();
            hash = hash * 37 + 1;
            hash = hash * 53 + this.getKey().hashCode();
            if (this.getPathCount() > 0)
            {
                // Passes the running hash together with 37, path's field number 2 and 53 to
                // MiscHelpers, then adds the list hash, which depends on each segment's hashCode
                // in order.
                hash = MiscHelpers.computeMulAddMul(hash, 37, 2, 53);
                hash += this.getPathList().hashCode();
            }

            // Unknown fields are part of the hash because equals also compares them.
            hash = 29 * hash + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }
    }

    /**
     * No field is required, so the first call stores 1 and every call returns true. Nothing in
     * this class stores 0.
     */
    public final boolean isInitialized()
    {
        byte initialized = this.memoizedIsInitialized;
        if (initialized == 1)
        {
            return true;
        } else if (initialized == 0)
        {
            return false;
        } else
        {
            this.memoizedIsInitialized = 1;
            return true;
        }
    }

    /**
     * Makes sure the reflection accessor table is filled on first use and returns it. Reflective
     * calls such as setField and clearField rely on it.
     */
    public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
    {
        return MetadataProto.internal_static_envoy_type_metadata_v2_MetadataKey_fieldAccessorTable.ensureFieldAccessorsInitialized(
            MetadataKey.class, MetadataKey.Builder.class);
    }

    public MetadataKey.Builder newBuilderForType()
    {
        return newBuilder();
    }

    /**
     * The default instance has nothing to copy, so it gets a fresh builder without a merge.
     */
    public MetadataKey.Builder toBuilder()
    {
        return this == DEFAULT_INSTANCE ?
            new MetadataKey.Builder() : (new MetadataKey.Builder()).mergeFrom(this);
    }

    public Object newInstance(
        GeneratedMessageV3.UnusedPrivateParameter unused)
    {
        return new MetadataKey();
    }

    /**
     * Writes the key, then each segment, then unknown fields. The order and the empty-key test
     * match what getSerializedSize counts.
     */
    public void writeTo(CodedOutputStream output) throws IOException
    {
        if (!GeneratedMessageV3.isStringEmpty(this.key_))
        {
            GeneratedMessageV3.writeString(output, 1, this.key_);
        }

        for (int i = 0; i < this.path_.size(); ++i)
        {
            output.writeMessage(2, this.path_.get(i));
        }

        this.unknownFields.writeTo(output);
    }

    /**
     * Mutable counterpart of MetadataKey. The path elements live in path_ while pathBuilder_ is
     * null, and in pathBuilder_ once getPathFieldBuilder has run; every path method branches on
     * which one is active.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<MetadataKey.Builder> implements
        MetadataKeyOrBuilder
    {
        /**
         * Bit 0 set means path_ is an ArrayList owned by this builder. Bit 0 clear means path_ may
         * be the empty list or a list shared with a built or merged message, so it must be copied
         * before any edit.
         */
        private int bitField0_;
        /**
         * Uses the same String-or-ByteString scheme as the message's key_.
         */
        private Object key_;
        private List<MetadataKey.PathSegment> path_;
        private RepeatedFieldBuilderV3<MetadataKey.PathSegment, MetadataKey.PathSegment.Builder,
            MetadataKey.PathSegmentOrBuilder> pathBuilder_;

        private Builder()
        {
            super(null);
            this.key_ = "";
            this.path_ = Collections.emptyList();
            this.maybeForceBuilderInitialization();
        }

        private Builder(GeneratedMessageV3.BuilderParent parent)
        {
            super(parent);
            this.key_ = "";
            this.path_ = Collections.emptyList();
            this.maybeForceBuilderInitialization();
        }

        /**
         * Copy-on-write step: the first edit after a build or merge copies the shared list into a
         * private ArrayList, so messages already built never see later changes.
         */
        private void ensurePathIsMutable()
        {
            if ((this.bitField0_ & 1) == 0)
            {
                this.path_ = new ArrayList(this.path_);
                this.bitField0_ |= 1;
            }

        }

        public static final Descriptors.Descriptor getDescriptor()
        {
            return MetadataProto.internal_static_envoy_type_metadata_v2_MetadataKey_descriptor;
        }

        /**
         * Moves the path list into a RepeatedFieldBuilderV3 on first use, passing along whether
         * this builder already owns it. path_ is nulled, so from then on the list methods must go
         * through pathBuilder_.
         */
        private RepeatedFieldBuilderV3<MetadataKey.PathSegment, MetadataKey.PathSegment.Builder,
            MetadataKey.PathSegmentOrBuilder> getPathFieldBuilder()
        {
            if (this.pathBuilder_ == null)
            {
                this.pathBuilder_ = new RepeatedFieldBuilderV3(
                    this.path_, (this.bitField0_ & 1) != 0, this.getParentForChildren(), this.isClean());
                this.path_ = null;
            }

            return this.pathBuilder_;
        }

        private void maybeForceBuilderInitialization()
        {
            // Only reads the field number; nothing is forced here.
            int fieldNumber = MetadataKey.KEY_FIELD_NUMBER;
        }

        /**
         * Appends the elements of values in iteration order. In the list branch,
         * AbstractMessageLite.Builder.addAll does the element checks while adding to the private
         * copy.
         */
        public MetadataKey.Builder addAllPath(
            Iterable<? extends MetadataKey.PathSegment> values)
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            if (fieldBuilder == null)
            {
                this.ensurePathIsMutable();
                AbstractMessageLite.Builder.addAll(values, this.path_);
                this.onChanged();
            } else
            {
                fieldBuilder.addAllMessages(values);
            }

            return this;
        }

        /**
         * Builds the segment right away, so later edits to builderForValue do not reach this list.
         * The index follows List.add, so it may equal the current count to append.
         */
        public MetadataKey.Builder addPath(
            int index, MetadataKey.PathSegment.Builder builderForValue)
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            if (fieldBuilder == null)
            {
                this.ensurePathIsMutable();
                this.path_.add(index, builderForValue.build());
                this.onChanged();
            } else
            {
                fieldBuilder.addMessage(index, builderForValue.build());
            }

            return this;
        }

        public MetadataKey.Builder addPath(
            int index, MetadataKey.PathSegment value)
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            if (fieldBuilder == null)
            {
                // The explicit null check only runs in the list branch. In the other branch
                // RepeatedFieldBuilderV3 receives the value as given.
                Objects.requireNonNull(value);
                this.ensurePathIsMutable();
                this.path_.add(index, value);
                this.onChanged();
            } else
            {
                fieldBuilder.addMessage(index, value);
            }

            return this;
        }

        public MetadataKey.Builder addPath(MetadataKey.PathSegment.Builder builderForValue)
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            if (fieldBuilder == null)
            {
                this.ensurePathIsMutable();
                this.path_.add(builderForValue.build());
                this.onChanged();
            } else
            {
                fieldBuilder.addMessage(builderForValue.build());
            }

            return this;
        }

        public MetadataKey.Builder addPath(MetadataKey.PathSegment value)
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            if (fieldBuilder == null)
            {
                Objects.requireNonNull(value);
                this.ensurePathIsMutable();
                this.path_.add(value);
                this.onChanged();
            } else
            {
                fieldBuilder.addMessage(value);
            }

            return this;
        }

        /**
         * Forces the switch to the field builder and appends an empty segment. The returned
         * builder stays live, so edits to it appear in the next build.
         */
        public MetadataKey.PathSegment.Builder addPathBuilder()
        {
            return (MetadataKey.PathSegment.Builder) this.getPathFieldBuilder().addBuilder(
                MetadataKey.PathSegment.getDefaultInstance());
        }

        public MetadataKey.PathSegment.Builder addPathBuilder(int index)
        {
            return (MetadataKey.PathSegment.Builder) this.getPathFieldBuilder().addBuilder(
                index, MetadataKey.PathSegment.getDefaultInstance());
        }

        public MetadataKey.Builder addRepeatedField(Descriptors.FieldDescriptor field,
                                                    Object value)
        {
            return (MetadataKey.Builder) super.addRepeatedField(field, value);
        }

        /**
         * isInitialized on the result is always true here, so build behaves like buildPartial.
         */
        public MetadataKey build()
        {
            MetadataKey result = this.buildPartial();
            if (result.isInitialized())
            {
                return result;
            } else
            {
                throw AbstractMessage.Builder.newUninitializedMessageException(result);
            }
        }

        /**
         * Hands the current list to the new message and then freezes it. Bit 0 is cleared, so the
         * next builder edit copies the list instead of changing the message's list.
         */
        public MetadataKey buildPartial()
        {
            MetadataKey result = new MetadataKey(this);
            result.key_ = this.key_;
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            if (fieldBuilder == null)
            {
                // Example: after two addPath calls, bit 0 is set and path_ is a private ArrayList.
                // Here it is wrapped unmodifiable and shared with result, and a third addPath
                // first copies it back into a new ArrayList.
                if ((this.bitField0_ & 1) != 0)
                {
                    this.path_ = Collections.unmodifiableList(this.path_);
                    this.bitField0_ &= -2;
                }

                result.path_ = this.path_;
            } else
            {
                result.path_ = fieldBuilder.build();
            }

            this.onBuilt();
            return result;
        }

        /**
         * Resets key and path to their defaults. An existing field builder is emptied in place
         * rather than dropped.
         */
        public MetadataKey.Builder clear()
        {
            super.clear();
            this.key_ = "";
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            if (fieldBuilder == null)
            {
                this.path_ = Collections.emptyList();
                this.bitField0_ &= -2;
            } else
            {
                fieldBuilder.clear();
            }

            return this;
        }

        public MetadataKey.Builder clearField(Descriptors.FieldDescriptor field)
        {
            return (MetadataKey.Builder) super.clearField(field);
        }

        /**
         * The default instance's key is the empty string, so this puts the key back to the proto3
         * default.
         */
        public MetadataKey.Builder clearKey()
        {
            this.key_ = MetadataKey.getDefaultInstance().getKey();
            this.onChanged();
            return this;
        }

        public MetadataKey.Builder clearOneof(Descriptors.OneofDescriptor oneof)
        {
            return (MetadataKey.Builder) super.clearOneof(oneof);
        }

        public MetadataKey.Builder clearPath()
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            if (fieldBuilder == null)
            {
                this.path_ = Collections.emptyList();
                this.bitField0_ &= -2;
                this.onChanged();
            } else
            {
                fieldBuilder.clear();
            }

            return this;
        }

        public MetadataKey.Builder clone()
        {
            return (MetadataKey.Builder) super.clone();
        }

        public MetadataKey getDefaultInstanceForType()
        {
            return MetadataKey.getDefaultInstance();
        }

        public Descriptors.Descriptor getDescriptorForType()
        {
            return MetadataProto.internal_static_envoy_type_metadata_v2_MetadataKey_descriptor;
        }

        /**
         * Same decode-and-cache scheme as the message's getKey, applied to the builder's own key_.
         */
        public String getKey()
        {
            Object ref = this.key_;
            if (!(ref instanceof String))
            {
                ByteString bytes = (ByteString) ref;
                String text = bytes.toStringUtf8();
                this.key_ = text;
                return text;
            } else
            {
                return (String) ref;
            }
        }

        public ByteString getKeyBytes()
        {
            Object ref = this.key_;
            if (ref instanceof String)
            {
                ByteString bytes = ByteString.copyFromUtf8((String) ref);
                this.key_ = bytes;
                return bytes;
            } else
            {
                return (ByteString) ref;
            }
        }

        /**
         * Each path read below uses the field builder whenever it exists, because path_ is null
         * after the switch.
         */
        public MetadataKey.PathSegment getPath(int index)
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            return fieldBuilder == null ?
                (MetadataKey.PathSegment) this.path_.get(index) : (MetadataKey.PathSegment) fieldBuilder.getMessage(index);
        }

        public MetadataKey.PathSegment.Builder getPathBuilder(int index)
        {
            return (MetadataKey.PathSegment.Builder) this.getPathFieldBuilder().getBuilder(index);
        }

        /**
         * Calling this switches storage to the field builder, and the returned builders stay
         * linked to this one.
         */
        public List<MetadataKey.PathSegment.Builder> getPathBuilderList()
        {
            return this.getPathFieldBuilder().getBuilderList();
        }

        public int getPathCount()
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            return fieldBuilder == null ? this.path_.size() : fieldBuilder.getCount();
        }

        /**
         * Wrapped unmodifiable so callers cannot skip ensurePathIsMutable and change a list that
         * may be shared with a built message.
         */
        public List<MetadataKey.PathSegment> getPathList()
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            return fieldBuilder == null ?
                Collections.unmodifiableList(this.path_) : fieldBuilder.getMessageList();
        }

        public MetadataKey.PathSegmentOrBuilder getPathOrBuilder(int index)
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            return fieldBuilder == null ? (MetadataKey.PathSegmentOrBuilder) this.path_.get(index) :
                (MetadataKey.PathSegmentOrBuilder) fieldBuilder.getMessageOrBuilder(index);
        }

        public List<? extends MetadataKey.PathSegmentOrBuilder> getPathOrBuilderList()
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            return fieldBuilder != null ?
                fieldBuilder.getMessageOrBuilderList() : Collections.unmodifiableList(this.path_);
        }

        public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
        {
            return MetadataProto.internal_static_envoy_type_metadata_v2_MetadataKey_fieldAccessorTable.ensureFieldAccessorsInitialized(
                MetadataKey.class, MetadataKey.Builder.class);
        }

        /**
         * No required fields exist, so the builder always reports itself buildable.
         */
        public final boolean isInitialized()
        {
            return true;
        }

        /**
         * Parses a whole message first, then merges it. If parsing fails, whatever was read before
         * the error is still merged in the finally block, and the unwrapped IOException is then
         * rethrown.
         */
        public MetadataKey.Builder mergeFrom(CodedInputStream input,
                                             ExtensionRegistryLite extensionRegistry)
            throws IOException
        {
            MetadataKey partial = null;

            MetadataKey parsed;
            try
            {
                parsed = (MetadataKey) MetadataKey.PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e)
            {
                partial = (MetadataKey) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally
            {
                if (partial != null)
                {
                    this.mergeFrom(partial);
                }

            }

            if (parsed != null)
            {
                this.mergeFrom(parsed);
            }

            return this;
        }

        public MetadataKey.Builder mergeFrom(Message other)
        {
            return other instanceof MetadataKey ?
                this.mergeFrom((MetadataKey) other) : (MetadataKey.Builder) super.mergeFrom(other);
        }

        /**
         * Proto3 merge rules: a non-empty key in other replaces this key, and an empty one leaves
         * it. Segments from other are appended after the existing ones, and unknown fields are
         * merged.
         */
        public MetadataKey.Builder mergeFrom(MetadataKey other)
        {
            if (other == MetadataKey.getDefaultInstance())
            {
                return this;
            } else
            {
                if (!other.getKey().isEmpty())
                {
                    this.key_ = other.key_;
                    this.onChanged();
                }

                if (this.pathBuilder_ == null)
                {
                    if (!other.path_.isEmpty())
                    {
                        // When this list is empty, the other message's unmodifiable list is
                        // adopted without copying and bit 0 is cleared, so a later edit copies it
                        // first.
                        if (this.path_.isEmpty())
                        {
                            this.path_ = other.path_;
                            this.bitField0_ &= -2;
                        } else
                        {
                            this.ensurePathIsMutable();
                            this.path_.addAll(other.path_);
                        }

                        this.onChanged();
                    }
                } else if (!other.path_.isEmpty())
                {
                    // An empty field builder is discarded and storage returns to the plain list
                    // branch holding other's list, so no per-segment wrappers are created.
                    if (this.pathBuilder_.isEmpty())
                    {
                        this.pathBuilder_.dispose();
                        this.pathBuilder_ = null;
                        this.path_ = other.path_;
                        this.bitField0_ &= -2;
                        this.pathBuilder_ = null;
                    } else
                    {
                        this.pathBuilder_.addAllMessages(other.path_);
                    }
                }

                this.mergeUnknownFields(other.unknownFields);
                this.onChanged();
                return this;
            }
        }

        public final MetadataKey.Builder mergeUnknownFields(
            UnknownFieldSet unknownFields)
        {
            return (MetadataKey.Builder) super.mergeUnknownFields(unknownFields);
        }

        /**
         * Index rules follow List.remove, so an out-of-range index throws
         * IndexOutOfBoundsException.
         */
        public MetadataKey.Builder removePath(int index)
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            if (fieldBuilder == null)
            {
                this.ensurePathIsMutable();
                this.path_.remove(index);
                this.onChanged();
            } else
            {
                fieldBuilder.remove(index);
            }

            return this;
        }

        /**
         * Reflective setter that goes through the field accessor table. The override only narrows
         * the return type for chaining.
         */
        public MetadataKey.Builder setField(Descriptors.FieldDescriptor field,
                                            Object value)
        {
            return (MetadataKey.Builder) super.setField(field, value);
        }

        /**
         * Stored as a String. getKeyBytes converts it when the bytes are needed.
         */
        public MetadataKey.Builder setKey(String value)
        {
            Objects.requireNonNull(value);
            this.key_ = value;
            this.onChanged();
            return this;
        }

        /**
         * A ByteString that is not valid UTF-8 is rejected by throwing before assignment, so the
         * stored key always decodes.
         */
        public MetadataKey.Builder setKeyBytes(ByteString value)
        {
            Objects.requireNonNull(value);
            int fieldNumber = MetadataKey.KEY_FIELD_NUMBER;
            AbstractMessageLite.checkByteStringIsUtf8(value);
            this.key_ = value;
            this.onChanged();
            return this;
        }

        /**
         * Replaces the element at index with the current state of builderForValue. Index rules
         * follow List.set.
         */
        public MetadataKey.Builder setPath(
            int index, MetadataKey.PathSegment.Builder builderForValue)
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            if (fieldBuilder == null)
            {
                this.ensurePathIsMutable();
                this.path_.set(index, builderForValue.build());
                this.onChanged();
            } else
            {
                fieldBuilder.setMessage(index, builderForValue.build());
            }

            return this;
        }

        public MetadataKey.Builder setPath(
            int index, MetadataKey.PathSegment value)
        {
            RepeatedFieldBuilderV3 fieldBuilder = this.pathBuilder_;
            if (fieldBuilder == null)
            {
                Objects.requireNonNull(value);
                this.ensurePathIsMutable();
                this.path_.set(index, value);
                this.onChanged();
            } else
            {
                fieldBuilder.setMessage(index, value);
            }

            return this;
        }

        public MetadataKey.Builder setRepeatedField(Descriptors.FieldDescriptor field,
                                                    int index, Object value)
        {
            return (MetadataKey.Builder) super.setRepeatedField(field, index, value);
        }

        public final MetadataKey.Builder setUnknownFields(
            UnknownFieldSet unknownFields)
        {
            return (MetadataKey.Builder) super.setUnknownFields(unknownFields);
        }
    }

    /**
     * Message wrapping a oneof named segment whose only member is the string key, field 1.
     * segmentCase_ records whether that member is set, and segment_ holds its value.
     */
    public static final class PathSegment extends GeneratedMessageV3 implements
        MetadataKey.PathSegmentOrBuilder
    {
        public static final int KEY_FIELD_NUMBER = 1;
        private static final long serialVersionUID = 0L;
        private static final Parser<MetadataKey.PathSegment> PARSER;
        private static final MetadataKey.PathSegment DEFAULT_INSTANCE;

        static
        {
            DEFAULT_INSTANCE = new MetadataKey.PathSegment();
            PARSER = new AbstractParser<MetadataKey.PathSegment>()
            {
                @Override
                public MetadataKey.PathSegment parsePartialFrom(CodedInputStream input,
                                                                ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
                {
                    return new MetadataKey.PathSegment(input, extensionRegistry);
                }
            };
        }

        /**
         * 0 means no member is set and 1 means key is set; these numbers match SegmentCase.
         */
        private int segmentCase_;
        /**
         * While the case is 1, holds a String or ByteString. Otherwise its content is not read.
         */
        private Object segment_;
        private byte memoizedIsInitialized;

        @Override
        public Message.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent)
        {
            return new MetadataKey.PathSegment.Builder(parent);
        }

        private PathSegment()
        {
            this.segmentCase_ = 0;
            this.memoizedIsInitialized = -1;
        }

        /**
         * Same loop as MetadataKey's stream constructor. Each tag 10 selects key as the oneof
         * member, and a repeated occurrence overwrites the previous value.
         */
        private PathSegment(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException
        {
            this();
            Objects.requireNonNull(extensionRegistry);
            boolean done = false;
            UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();

            try
            {
                while (!done)
                {
                    int tag = input.readTag();
                    String value;
                    if (tag != 0)
                    {
                        if (tag == 10)
                        {
                            value = input.readStringRequireUtf8();
                            // Setting the case together with the value keeps hasKey, writeTo and
                            // equals consistent for this segment.
                            this.segmentCase_ = 1;
                            this.segment_ = value;
                            continue;
                        }

                        if (this.parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag))
                        {
                            continue;
                        }
                    }

                    done = true;
                }
            } catch (InvalidProtocolBufferException e)
            {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e)
            {
                throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
            } finally
            {
                // Runs on every exit, so even a partially read segment carries a built
                // unknown-field set.
                this.unknownFields = unknownFieldsBuilder.build();
            }

        }

        private PathSegment(GeneratedMessageV3.Builder<?> builder)
        {
            super(builder);
            this.segmentCase_ = 0;
            this.memoizedIsInitialized = -1;
        }

        public static MetadataKey.PathSegment getDefaultInstance()
        {
            return DEFAULT_INSTANCE;
        }

        public static final Descriptors.Descriptor getDescriptor()
        {
            return MetadataProto.internal_static_envoy_type_metadata_v2_MetadataKey_PathSegment_descriptor;
        }

        public static MetadataKey.PathSegment.Builder newBuilder()
        {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static MetadataKey.PathSegment.Builder newBuilder(
            MetadataKey.PathSegment prototype)
        {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public static MetadataKey.PathSegment parseDelimitedFrom(
            InputStream input) throws IOException
        {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static MetadataKey.PathSegment parseDelimitedFrom(
            InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
        {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static MetadataKey.PathSegment parseFrom(ByteString data)
            throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data);
        }

        public static MetadataKey.PathSegment parseFrom(
            ByteString data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MetadataKey.PathSegment parseFrom(CodedInputStream input)
            throws IOException
        {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static MetadataKey.PathSegment parseFrom(
            CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
        {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static MetadataKey.PathSegment parseFrom(InputStream input)
            throws IOException
        {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static MetadataKey.PathSegment parseFrom(
            InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
        {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static MetadataKey.PathSegment parseFrom(ByteBuffer data)
            throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data);
        }

        public static MetadataKey.PathSegment parseFrom(
            ByteBuffer data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MetadataKey.PathSegment parseFrom(byte[] data)
            throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data);
        }

        public static MetadataKey.PathSegment parseFrom(
            byte[] data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Parser<MetadataKey.PathSegment> parser()
        {
            return PARSER;
        }

        public boolean equals(Object obj)
        {
            if (obj == this)
            {
                return true;
            } else if (!(obj instanceof MetadataKey.PathSegment))
            {
                return super.equals(obj);
            } else
            {
                MetadataKey.PathSegment other = (MetadataKey.PathSegment) obj;
                // Segments with different cases are unequal even if their other contents match.
                // The key is compared only when both segments have it set.
                if (!this.getSegmentCase().equals(other.getSegmentCase()))
                {
                    return false;
                } else if (this.segmentCase_ == 1 && !this.getKey().equals(other.getKey()))
                {
                    return false;
                } else
                {
                    return this.unknownFields.equals(other.unknownFields);
                }
            }
        }

        public MetadataKey.PathSegment getDefaultInstanceForType()
        {
            return DEFAULT_INSTANCE;
        }

        /**
         * An unset oneof reads as "". That default is not written into segment_, so the case stays
         * 0.
         */
        public String getKey()
        {
            Object ref = "";
            if (this.segmentCase_ == 1)
            {
                ref = this.segment_;
            }

            if (ref instanceof String)
            {
                return (String) ref;
            } else
            {
                ByteString bytes = (ByteString) ref;
                String text = bytes.toStringUtf8();
                if (this.segmentCase_ == 1)
                {
                    this.segment_ = text;
                }

                return text;
            }
        }

        /**
         * Mirror of getKey. An unset oneof yields the UTF-8 bytes of "" without caching them.
         */
        public ByteString getKeyBytes()
        {
            Object ref = "";
            if (this.segmentCase_ == 1)
            {
                ref = this.segment_;
            }

            if (ref instanceof String)
            {
                ByteString bytes = ByteString.copyFromUtf8((String) ref);
                if (this.segmentCase_ == 1)
                {
                    this.segment_ = bytes;
                }

                return bytes;
            } else
            {
                return (ByteString) ref;
            }
        }

        public Parser<MetadataKey.PathSegment> getParserForType()
        {
            return PARSER;
        }

        /**
         * forNumber maps 0 and 1, and segmentCase_ is only ever assigned 0 or 1 in this class.
         */
        public MetadataKey.PathSegment.SegmentCase getSegmentCase()
        {
            return MetadataKey.PathSegment.SegmentCase.forNumber(this.segmentCase_);
        }

        /**
         * Unlike MetadataKey's key, a set key here is written even when it is empty, because
         * presence is tracked by the case rather than by content. For example, a set empty key
         * costs 2 bytes: tag and zero length.
         */
        public int getSerializedSize()
        {
            int size = this.memoizedSize;
            if (size != -1)
            {
                return size;
            } else
            {
                size = 0;
                if (this.segmentCase_ == 1)
                {
                    size = 0 + GeneratedMessageV3.computeStringSize(1, this.segment_);
                }

                size += this.unknownFields.getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        public final UnknownFieldSet getUnknownFields()
        {
            return this.unknownFields;
        }

        /**
         * True exactly when the oneof case is key, including when the key text is empty.
         */
        public boolean hasKey()
        {
            return this.segmentCase_ == 1;
        }

        /**
         * Same memoization as MetadataKey.hashCode, and the key only contributes when it is set.
         */
        public int hashCode()
        {
            int hash = this.memoizedHashCode;
            if (hash != 0)
            {
                return hash;
            } else
            {
                hash = 779 + getDescriptor().hashCode();
                if (this.segmentCase_ == 1)
                {
                    // Passes the running hash with 37, the key's field number 1 and 53 to
                    // MiscHelpers before the key's own hash is added.
                    hash = MiscHelpers.computeMulAddMul(hash, 37, 1, 53);
                    hash += this.getKey().hashCode();
                }

                hash = 29 * hash + this.unknownFields.hashCode();
                this.memoizedHashCode = hash;
                return hash;
            }
        }

        public final boolean isInitialized()
        {
            byte initialized = this.memoizedIsInitialized;
            if (initialized == 1)
            {
                return true;
            } else if (initialized == 0)
            {
                return false;
            } else
            {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
        {
            return MetadataProto.internal_static_envoy_type_metadata_v2_MetadataKey_PathSegment_fieldAccessorTable.ensureFieldAccessorsInitialized(
                MetadataKey.PathSegment.class, MetadataKey.PathSegment.Builder.class);
        }

        public MetadataKey.PathSegment.Builder newBuilderForType()
        {
            return newBuilder();
        }

        /**
         * The default instance gets a fresh builder, and any other segment has its oneof and
         * unknown fields merged into one.
         */
        public MetadataKey.PathSegment.Builder toBuilder()
        {
            return this == DEFAULT_INSTANCE ?
                new MetadataKey.PathSegment.Builder() : (new MetadataKey.PathSegment.Builder()).mergeFrom(
                this);
        }

        public Object newInstance(
            GeneratedMessageV3.UnusedPrivateParameter unused)
        {
            return new MetadataKey.PathSegment();
        }

        public void writeTo(CodedOutputStream output) throws IOException
        {
            if (this.segmentCase_ == 1)
            {
                GeneratedMessageV3.writeString(output, 1, this.segment_);
            }

            this.unknownFields.writeTo(output);
        }

        /**
         * Names the oneof state. getNumber returns 1 for KEY, the wire field number, and 0 when
         * nothing is set.
         */
        public static enum SegmentCase implements Internal.EnumLite, AbstractMessageLite.InternalOneOfEnum
        {
            KEY(1),
            SEGMENT_NOT_SET(0);

            private final int value;

            private SegmentCase(int value)
            {
                this.value = value;
            }

            /**
             * Old name kept as an alias that delegates to forNumber.
             */
            @Deprecated
            public static MetadataKey.PathSegment.SegmentCase valueOf(int number)
            {
                return forNumber(number);
            }

            /**
             * Any number other than 0 or 1 maps to null rather than throwing.
             */
            public static MetadataKey.PathSegment.SegmentCase forNumber(int number)
            {
                switch (number)
                {
                    case 0:
                        return SEGMENT_NOT_SET;
                    case 1:
                        return KEY;
                    default:
                        return null;
                }
            }

            public int getNumber()
            {
                return this.value;
            }
        }

        /**
         * Builder for PathSegment. It tracks the oneof with its own segmentCase_ and segment_ and
         * copies them into the message in buildPartial.
         */
        public static final class Builder extends GeneratedMessageV3.Builder<MetadataKey.PathSegment.Builder> implements
            MetadataKey.PathSegmentOrBuilder
        {
            private int segmentCase_;
            private Object segment_;

            private Builder()
            {
                super(null);
                this.segmentCase_ = 0;
                this.maybeForceBuilderInitialization();
            }

            private Builder(
                GeneratedMessageV3.BuilderParent parent)
            {
                super(parent);
                this.segmentCase_ = 0;
                this.maybeForceBuilderInitialization();
            }

            public static final Descriptors.Descriptor getDescriptor()
            {
                return MetadataProto.internal_static_envoy_type_metadata_v2_MetadataKey_PathSegment_descriptor;
            }

            private void maybeForceBuilderInitialization()
            {
                // Only reads the field number; nothing is forced here.
                int fieldNumber = MetadataKey.PathSegment.KEY_FIELD_NUMBER;
            }

            public MetadataKey.PathSegment.Builder addRepeatedField(
                Descriptors.FieldDescriptor field, Object value)
            {
                return (MetadataKey.PathSegment.Builder) super.addRepeatedField(field, value);
            }

            public MetadataKey.PathSegment build()
            {
                MetadataKey.PathSegment result = this.buildPartial();
                if (result.isInitialized())
                {
                    return result;
                } else
                {
                    throw AbstractMessage.Builder.newUninitializedMessageException(result);
                }
            }

            /**
             * segment_ is copied only when key is set, so an unset oneof leaves the message's
             * segment_ null.
             */
            public MetadataKey.PathSegment buildPartial()
            {
                MetadataKey.PathSegment result = new MetadataKey.PathSegment(this);
                if (this.segmentCase_ == 1)
                {
                    result.segment_ = this.segment_;
                }

                // The case is copied unconditionally, so a cleared builder produces a message with
                // case 0.
                result.segmentCase_ = this.segmentCase_;
                this.onBuilt();
                return result;
            }

            public MetadataKey.PathSegment.Builder clear()
            {
                super.clear();
                this.segmentCase_ = 0;
                this.segment_ = null;
                return this;
            }

            public MetadataKey.PathSegment.Builder clearField(
                Descriptors.FieldDescriptor field)
            {
                return (MetadataKey.PathSegment.Builder) super.clearField(field);
            }

            /**
             * When key is not the active member, this does nothing, not even notify the parent.
             */
            public MetadataKey.PathSegment.Builder clearKey()
            {
                if (this.segmentCase_ == 1)
                {
                    this.segmentCase_ = 0;
                    this.segment_ = null;
                    this.onChanged();
                }

                return this;
            }

            public MetadataKey.PathSegment.Builder clearOneof(
                Descriptors.OneofDescriptor oneof)
            {
                return (MetadataKey.PathSegment.Builder) super.clearOneof(oneof);
            }

            /**
             * Unlike clearKey, this always resets and notifies, whatever the current case.
             */
            public MetadataKey.PathSegment.Builder clearSegment()
            {
                this.segmentCase_ = 0;
                this.segment_ = null;
                this.onChanged();
                return this;
            }

            public MetadataKey.PathSegment.Builder clone()
            {
                return (MetadataKey.PathSegment.Builder) super.clone();
            }

            public MetadataKey.PathSegment getDefaultInstanceForType()
            {
                return MetadataKey.PathSegment.getDefaultInstance();
            }

            public Descriptors.Descriptor getDescriptorForType()
            {
                return MetadataProto.internal_static_envoy_type_metadata_v2_MetadataKey_PathSegment_descriptor;
            }

            /**
             * Reads as "" when no member is set, the same as the message's getKey.
             */
            public String getKey()
            {
                Object ref = "";
                if (this.segmentCase_ == 1)
                {
                    ref = this.segment_;
                }

                if (!(ref instanceof String))
                {
                    ByteString bytes = (ByteString) ref;
                    String text = bytes.toStringUtf8();
                    if (this.segmentCase_ == 1)
                    {
                        this.segment_ = text;
                    }

                    return text;
                } else
                {
                    return (String) ref;
                }
            }

            public ByteString getKeyBytes()
            {
                Object ref = "";
                if (this.segmentCase_ == 1)
                {
                    ref = this.segment_;
                }

                if (ref instanceof String)
                {
                    ByteString bytes = ByteString.copyFromUtf8((String) ref);
                    if (this.segmentCase_ == 1)
                    {
                        this.segment_ = bytes;
                    }

                    return bytes;
                } else
                {
                    return (ByteString) ref;
                }
            }

            public MetadataKey.PathSegment.SegmentCase getSegmentCase()
            {
                return MetadataKey.PathSegment.SegmentCase.forNumber(this.segmentCase_);
            }

            public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
            {
                return MetadataProto.internal_static_envoy_type_metadata_v2_MetadataKey_PathSegment_fieldAccessorTable.ensureFieldAccessorsInitialized(
                    MetadataKey.PathSegment.class, MetadataKey.PathSegment.Builder.class);
            }

            public boolean hasKey()
            {
                return this.segmentCase_ == 1;
            }

            public final boolean isInitialized()
            {
                return true;
            }

            /**
             * Same partial-merge-on-failure behaviour as MetadataKey.Builder.mergeFrom.
             */
            public MetadataKey.PathSegment.Builder mergeFrom(
                CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
            {
                MetadataKey.PathSegment partial = null;

                MetadataKey.PathSegment parsed;
                try
                {
                    parsed = (MetadataKey.PathSegment) MetadataKey.PathSegment.PARSER.parsePartialFrom(
                        input, extensionRegistry);
                } catch (InvalidProtocolBufferException e)
                {
                    partial = (MetadataKey.PathSegment) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally
                {
                    if (partial != null)
                    {
                        this.mergeFrom(partial);
                    }

                }

                if (parsed != null)
                {
                    this.mergeFrom(parsed);
                }

                return this;
            }

            public MetadataKey.PathSegment.Builder mergeFrom(Message other)
            {
                return other instanceof MetadataKey.PathSegment ?
                    this.mergeFrom((MetadataKey.PathSegment) other) : (MetadataKey.PathSegment.Builder) super.mergeFrom(
                    other);
            }

            /**
             * KEY is declared first in SegmentCase, so ordinal 0 is KEY. A set key in other, even
             * an empty one, replaces this builder's oneof; an unset one leaves it alone.
             */
            public MetadataKey.PathSegment.Builder mergeFrom(
                MetadataKey.PathSegment other)
            {
                if (other == MetadataKey.PathSegment.getDefaultInstance())
                {
                    return this;
                } else
                {
                    if (other.getSegmentCase().ordinal() == 0)
                    {
                        this.segmentCase_ = 1;
                        this.segment_ = other.segment_;
                        this.onChanged();
                    }

                    this.mergeUnknownFields(other.unknownFields);
                    this.onChanged();
                    return this;
                }
            }

            public final MetadataKey.PathSegment.Builder mergeUnknownFields(
                UnknownFieldSet unknownFields)
            {
                return (MetadataKey.PathSegment.Builder) super.mergeUnknownFields(unknownFields);
            }

            public MetadataKey.PathSegment.Builder setField(
                Descriptors.FieldDescriptor field, Object value)
            {
                return (MetadataKey.PathSegment.Builder) super.setField(field, value);
            }

            /**
             * Setting the key also selects key as the oneof case.
             */
            public MetadataKey.PathSegment.Builder setKey(String value)
            {
                Objects.requireNonNull(value);
                this.segmentCase_ = 1;
                this.segment_ = value;
                this.onChanged();
                return this;
            }

            /**
             * UTF-8 is checked before the case is switched, so an invalid value leaves the builder
             * unchanged.
             */
            public MetadataKey.PathSegment.Builder setKeyBytes(ByteString value)
            {
                Objects.requireNonNull(value);
                int fieldNumber = MetadataKey.PathSegment.KEY_FIELD_NUMBER;
                AbstractMessageLite.checkByteStringIsUtf8(value);
                this.segmentCase_ = 1;
                this.segment_ = value;
                this.onChanged();
                return this;
            }

            public MetadataKey.PathSegment.Builder setRepeatedField(
                Descriptors.FieldDescriptor field, int index, Object value)
            {
                return (MetadataKey.PathSegment.Builder) super.setRepeatedField(field, index, value);
            }

            public final MetadataKey.PathSegment.Builder setUnknownFields(
                UnknownFieldSet unknownFields)
            {
                return (MetadataKey.PathSegment.Builder) super.setUnknownFields(unknownFields);
            }
        }
    }

    /**
     * Read-only view shared by PathSegment and its Builder. This lets MetadataKey's
     * getPathOrBuilder return either form depending on which storage is active.
     */
    public interface PathSegmentOrBuilder extends
        MessageOrBuilder
    {
        String getKey();

        ByteString getKeyBytes();

        MetadataKey.PathSegment.SegmentCase getSegmentCase();

        boolean hasKey();
    }
}
