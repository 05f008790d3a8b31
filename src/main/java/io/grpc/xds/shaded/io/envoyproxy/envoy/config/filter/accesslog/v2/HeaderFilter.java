/*
 * Defines a protocol buffer message with one optional field, a header matcher under field number
 * 1, and converts it to and from the wire format. Parsing goes through the shared PARSER into a
 * private stream constructor that reads tags until input ends, merges repeated copies of field 1
 * and keeps fields it doesn't recognise. Writing and sizing emit field 1 only when it is set, then
 * the kept unknown fields. The nested Builder holds the matcher either as a plain value or through
 * a nested field builder, and buildPartial copies whichever one is active into a new message.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.accesslog.v2;

import app.util.MiscHelpers;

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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route.HeaderMatcher;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route.HeaderMatcherOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Immutable-style message whose only payload is header_; a null header_ means the field is absent,
 * and the getters then return the matcher's default instance.
 */
public final class HeaderFilter extends GeneratedMessageV3 implements HeaderFilterOrBuilder {
   public static final int HEADER_FIELD_NUMBER = 1;
   private static final long serialVersionUID = 0L;
   /**
    * Cache for isInitialized: -1 means not yet computed and 1 means initialized.
    */
   private byte memoizedIsInitialized = -1;
   private HeaderMatcher header_;
   /**
    * Shared empty message; newBuilder, toBuilder and the builder's mergeFrom compare against this
    * exact instance.
    */
   private static final HeaderFilter DEFAULT_INSTANCE = new HeaderFilter();
   /**
    * Every static parseFrom and parseDelimitedFrom overload, and the Builder's stream merge,
    * funnel into this parser, which builds the message through the stream constructor.
    */
   private static final Parser<HeaderFilter> PARSER = new AbstractParser<HeaderFilter>() {
      public HeaderFilter parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return new HeaderFilter(input, extensionRegistry);
      }
   };

   private HeaderFilter() {
   }

   /**
    * Reads tag after tag until readTag returns 0, which is the end of the input or of an enclosing
    * length-delimited message.
    */
   private HeaderFilter(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this();
      Objects.requireNonNull(extensionRegistry);
      com.google.protobuf.UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
      boolean done = false;

      try {
         while(!done) {
            int tag = input.readTag();
            switch(tag) {
            case 0:
               done = true;
               break;
            // Tag 10 is field 1 with the length-delimited wire type, (1 << 3) | 2 = 10; any other
            // tag falls to the default branch.
            case 10:
               HeaderMatcher.Builder subBuilder = null;
               // When field 1 appears more than once, the later copy is merged onto the earlier
               // one rather than replacing it, so the fields set in the earlier copy survive
               // unless the later copy overrides them.
               if (this.header_ != null) {
                  subBuilder = this.header_.toBuilder();
               }

               this.header_ = (HeaderMatcher)input.readMessage(HeaderMatcher.parser(), extensionRegistry);
               if (subBuilder != null) {
                  subBuilder.mergeFrom(this.header_);
                  this.header_ = subBuilder.buildPartial();
               }
               break;
            default:
               // parseUnknownField stores the field in unknownFields so it can be written back out
               // later; a false return ends the loop.
               if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                  done = true;
               }
            }
         }
      } catch (InvalidProtocolBufferException e) {
         // Attaches the partly filled message to the exception, so a caller such as
         // Builder.mergeFrom can still use what was read.
         throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
         throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
      } finally {
         // Runs on success and on failure alike, so unknownFields is always set, even on a partly
         // parsed message.
         this.unknownFields = unknownFields.build();
      }

   }

   /**
    * Used only by Builder.buildPartial, which sets header_ right after this call.
    */
   private HeaderFilter(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
   }

   public static final Descriptors.Descriptor getDescriptor() {
      return AccesslogProto.internal_static_envoy_config_filter_accesslog_v2_HeaderFilter_descriptor;
   }

   public Message.Builder newBuilderForType(BuilderParent parent) {
      return new Builder(parent);
   }

   public FieldAccessorTable internalGetFieldAccessorTable() {
      return AccesslogProto.internal_static_envoy_config_filter_accesslog_v2_HeaderFilter_fieldAccessorTable.ensureFieldAccessorsInitialized(HeaderFilter.class, HeaderFilter.Builder.class);
   }

   /**
    * Presence is tracked by null rather than a bit flag, so a matcher equal to the default
    * instance still counts as set.
    */
   public boolean hasHeader() {
      return this.header_ != null;
   }

   public HeaderMatcher getHeader() {
      return this.header_ == null ? HeaderMatcher.getDefaultInstance() : this.header_;
   }

   public HeaderMatcherOrBuilder getHeaderOrBuilder() {
      return this.getHeader();
   }

   /**
    * The message has no required fields, so the first call stores 1 and every call returns true.
    */
   public final boolean isInitialized() {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) {
         return true;
      } else if (isInitialized == 0) {
         return false;
      } else {
         this.memoizedIsInitialized = 1;
         return true;
      }
   }

   /**
    * Field 1 is skipped when absent, so an empty message writes only its unknown fields, which may
    * be zero bytes.
    */
   public void writeTo(CodedOutputStream output) throws IOException {
      if (this.header_ != null) {
         output.writeMessage(1, this.getHeader());
      }

      this.unknownFields.writeTo(output);
   }

   /**
    * memoizedSize holds -1 until the first call; the size is then reused, which assumes the fields
    * do not change after it is computed.
    */
   public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         if (this.header_ != null) {
            size += CodedOutputStream.computeMessageSize(1, this.getHeader());
         }

         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Two messages are equal only if both lack the header or both hold equal headers, and their
    * unknown fields also match.
    */
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof HeaderFilter)) {
         // A non-HeaderFilter argument is handed to the superclass comparison instead of returning
         // false straight away.
         return super.equals(obj);
      } else {
         HeaderFilter other = (HeaderFilter)obj;
         if (this.hasHeader() != other.hasHeader()) {
            return false;
         } else if (this.hasHeader() && !this.getHeader().equals(other.getHeader())) {
            return false;
         } else {
            return this.unknownFields.equals(other.unknownFields);
         }
      }
   }

   /**
    * The hash is cached in memoizedHashCode, and 0 is taken to mean not yet computed.
    */
   public int hashCode() {
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         int hash = 19;
         // Starts from the descriptor's hash, so messages of different types with the same fields
         // are unlikely to collide.
         hash = hash * 41 + getDescriptor().hashCode();
         if (this.hasHeader()) {
            // Mixes field number 1 into the running hash through the helper before adding the
            // matcher's own hash, so a message with the field set hashes differently from an empty
            // one.
            hash = MiscHelpers.computeMulAddMul(hash,37, 1, 53);
            hash = hash + this.getHeader().hashCode();
         }

         // Unknown fields count toward the hash as well, in line with equals.
         hash *= 29;
         hash += this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   public static HeaderFilter parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
   }

   public static HeaderFilter parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
   }

   public static HeaderFilter parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
   }

   public static HeaderFilter parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
   }

   public static HeaderFilter parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
   }

   public static HeaderFilter parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
   }

   /**
    * The InputStream and CodedInputStream overloads go through the superclass helpers, which
    * report stream failures as IOException rather than only InvalidProtocolBufferException.
    */
   public static HeaderFilter parseFrom(InputStream input) throws IOException {
      return parseWithIOException(PARSER, input);
   }

   public static HeaderFilter parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return parseWithIOException(PARSER, input, extensionRegistry);
   }

   /**
    * Reads a length prefix first, then exactly that many bytes as one message, so several messages
    * can share one stream.
    */
   public static HeaderFilter parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedWithIOException(PARSER, input);
   }

   public static HeaderFilter parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static HeaderFilter parseFrom(CodedInputStream input) throws IOException {
      return parseWithIOException(PARSER, input);
   }

   public static HeaderFilter parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return parseWithIOException(PARSER, input, extensionRegistry);
   }

   public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
   }

   /**
    * Starts from an empty builder and merges the prototype in, so its header and unknown fields
    * are copied over.
    */
   public static Builder newBuilder(HeaderFilter prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   public Builder toBuilder() {
      // The default instance has nothing to copy, so it gets a bare Builder without a merge.
      return this == DEFAULT_INSTANCE ? new Builder() : (new Builder()).mergeFrom(this);
   }

   public Builder newBuilderForType() {
      return newBuilder();
   }

   public static HeaderFilter getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static Parser<HeaderFilter> parser() {
      return PARSER;
   }

   public Parser<HeaderFilter> getParserForType() {
      return PARSER;
   }

   public HeaderFilter getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }

   public Object newInstance(UnusedPrivateParameter unused) {
      return new HeaderFilter();
   }

   /**
    * Assigns the matcher straight into the given message and returns the same matcher;
    * buildPartial uses it to fill a freshly built result.
    */
   public static HeaderMatcher setHeaderInternal(HeaderFilter filter, HeaderMatcher header_) {
      filter.header_ = header_;
      return header_;
   }

   public static Parser parserInstance() {
      return PARSER;
   }

   /**
    * Mutable counterpart of HeaderFilter; at most one of header_ and headerBuilder_ carries the
    * matcher at a time, and the accessors check headerBuilder_ first.
    */
   public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements HeaderFilterOrBuilder {
      private HeaderMatcher header_;
      /**
       * Created lazily by getHeaderFieldBuilder; once present, it owns the matcher and header_
       * stays null.
       */
      private SingleFieldBuilderV3<HeaderMatcher, io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route.HeaderMatcher.Builder, HeaderMatcherOrBuilder> headerBuilder_;

      public static final Descriptors.Descriptor getDescriptor() {
         return AccesslogProto.internal_static_envoy_config_filter_accesslog_v2_HeaderFilter_descriptor;
      }

      public FieldAccessorTable internalGetFieldAccessorTable() {
         return AccesslogProto.internal_static_envoy_config_filter_accesslog_v2_HeaderFilter_fieldAccessorTable.ensureFieldAccessorsInitialized(HeaderFilter.class, HeaderFilter.Builder.class);
      }

      private Builder() {
         super(null);
         this.maybeForceBuilderInitialization();
      }

      private Builder(BuilderParent parent) {
         super(parent);
         this.maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }

      /**
       * Drops both storage forms, so the next access starts again in plain-value mode with the
       * field absent.
       */
      public Builder clear() {
         super.clear();
         if (this.headerBuilder_ == null) {
            this.header_ = null;
         } else {
            this.header_ = null;
            this.headerBuilder_ = null;
         }

         return this;
      }

      public Descriptors.Descriptor getDescriptorForType() {
         return AccesslogProto.internal_static_envoy_config_filter_accesslog_v2_HeaderFilter_descriptor;
      }

      public HeaderFilter getDefaultInstanceForType() {
         return HeaderFilter.getDefaultInstance();
      }

      /**
       * Same as buildPartial plus the initialization check; with no required fields, that check
       * passes.
       */
      public HeaderFilter build() {
         HeaderFilter result = this.buildPartial();
         if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
         } else {
            return result;
         }
      }

      public HeaderFilter buildPartial() {
         HeaderFilter result = new HeaderFilter(this);
         // Copies whichever storage form is active; in builder mode the nested builder is built
         // first, so later edits to it do not reach this result.
         if (this.headerBuilder_ == null) {
            HeaderFilter.setHeaderInternal(result, this.header_);
         } else {
            HeaderFilter.setHeaderInternal(result, this.headerBuilder_.build());
         }

         this.onBuilt();
         return result;
      }

      /**
       * Takes the typed path for HeaderFilter and leaves any other message type to the
       * superclass's reflective merge.
       */
      public Builder mergeFrom(Message other) {
         return other instanceof HeaderFilter ? this.mergeFrom((HeaderFilter)other) : (Builder)super.mergeFrom(other);
      }

      public Builder mergeFrom(HeaderFilter other) {
         // Merging the shared empty instance changes nothing, so the work and the onChanged
         // notification are skipped.
         if (other == HeaderFilter.getDefaultInstance()) {
            return this;
         } else {
            // An absent header in other leaves this builder's header as it was; a present one is
            // merged into it rather than replacing it.
            if (other.hasHeader()) {
               this.mergeHeader(other.getHeader());
            }

            this.mergeUnknownFields(other.unknownFields);
            this.onChanged();
            return this;
         }
      }

      public final boolean isInitialized() {
         return true;
      }

      /**
       * A parse failure still merges whatever was read before the error, then rethrows it,
       * unwrapped to an IOException where one is the cause.
       */
      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         HeaderFilter parsedMessage = null;

         try {
            parsedMessage = (HeaderFilter)HeaderFilter.parserInstance().parsePartialFrom(input, extensionRegistry);
         } catch (InvalidProtocolBufferException e) {
            parsedMessage = (HeaderFilter)e.getUnfinishedMessage();
            throw e.unwrapIOException();
         } finally {
            if (parsedMessage != null) {
               this.mergeFrom(parsedMessage);
            }

         }

         return this;
      }

      public boolean hasHeader() {
         // The field counts as present whenever builder mode is active, even if nothing has been
         // written into the nested builder yet.
         return this.headerBuilder_ != null || this.header_ != null;
      }

      public HeaderMatcher getHeader() {
         if (this.headerBuilder_ == null) {
            return this.header_ == null ? HeaderMatcher.getDefaultInstance() : this.header_;
         } else {
            return (HeaderMatcher)this.headerBuilder_.getMessage();
         }
      }

      /**
       * In plain-value mode a null value is refused with NullPointerException; in builder mode the
       * value goes to the nested builder.
       */
      public Builder setHeader(HeaderMatcher value) {
         if (this.headerBuilder_ == null) {
            if (value == null) {
               throw new NullPointerException();
            }

            this.header_ = value;
            this.onChanged();
         } else {
            this.headerBuilder_.setMessage(value);
         }

         return this;
      }

      /**
       * Builds the given builder at once and stores the result, so later edits to builderForValue
       * do not affect this builder.
       */
      public Builder setHeader(io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route.HeaderMatcher.Builder builderForValue) {
         if (this.headerBuilder_ == null) {
            this.header_ = builderForValue.build();
            this.onChanged();
         } else {
            this.headerBuilder_.setMessage(builderForValue.build());
         }

         return this;
      }

      /**
       * With an existing matcher, value is merged field by field onto a copy of it; with none,
       * value is adopted as is.
       */
      public Builder mergeHeader(HeaderMatcher value) {
         if (this.headerBuilder_ == null) {
            if (this.header_ != null) {
               this.header_ = HeaderMatcher.newBuilder(this.header_).mergeFrom(value).buildPartial();
            } else {
               this.header_ = value;
            }

            this.onChanged();
         } else {
            this.headerBuilder_.mergeFrom(value);
         }

         return this;
      }

      /**
       * In builder mode the nested builder is dropped as well, returning to plain-value mode with
       * no header.
       */
      public Builder clearHeader() {
         if (this.headerBuilder_ == null) {
            this.header_ = null;
            this.onChanged();
         } else {
            this.header_ = null;
            this.headerBuilder_ = null;
         }

         return this;
      }

      /**
       * Switches to builder mode for good and hands out the live nested builder, so edits made
       * through it show up in later getHeader and build calls.
       */
      public io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route.HeaderMatcher.Builder getHeaderBuilder() {
         this.onChanged();
         return (io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route.HeaderMatcher.Builder)this.getHeaderFieldBuilder().getBuilder();
      }

      /**
       * In builder mode it returns the nested builder's view, which reflects edits not yet built.
       */
      public HeaderMatcherOrBuilder getHeaderOrBuilder() {
         if (this.headerBuilder_ != null) {
            return (HeaderMatcherOrBuilder)this.headerBuilder_.getMessageOrBuilder();
         } else {
            return this.header_ == null ? HeaderMatcher.getDefaultInstance() : this.header_;
         }
      }

      /**
       * Seeds the nested builder from the current header, or the default instance when absent, and
       * clears header_ so only one storage form holds the value.
       */
      private SingleFieldBuilderV3<HeaderMatcher, io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route.HeaderMatcher.Builder, HeaderMatcherOrBuilder> getHeaderFieldBuilder() {
         if (this.headerBuilder_ == null) {
            this.headerBuilder_ = new SingleFieldBuilderV3<>(this.getHeader(), getParentForChildren(), isClean());
            this.header_ = null;
         }

         return this.headerBuilder_;
      }

      public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
         return (Builder)super.setUnknownFields(unknownFields);
      }

      public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
         return (Builder)super.mergeUnknownFields(unknownFields);
      }

      public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
         return (Builder)super.clearOneof(oneof);
      }

      public Builder clearField(Descriptors.FieldDescriptor field) {
         return (Builder)super.clearField(field);
      }

      public Builder setField(Descriptors.FieldDescriptor field, Object value) {
         return (Builder)super.setField(field, value);
      }

      public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
         return (Builder)super.setRepeatedField(field, index, value);
      }

      public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
         return (Builder)super.addRepeatedField(field, value);
      }

      /**
       * Returns a copy of this builder through the superclass clone, which carries the current
       * field state over.
       */
      public Builder clone() {
         return (Builder)super.clone();
      }
   }
}
