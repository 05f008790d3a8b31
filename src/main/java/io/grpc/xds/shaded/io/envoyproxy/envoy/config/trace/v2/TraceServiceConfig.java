/*
 * Defines an immutable protobuf message with one optional sub-message, a GrpcService at field
 * number 1, plus any unknown fields read off the wire, and a nested Builder that assembles it.
 * Bytes enter through the static parseFrom overloads, all of which go to PARSER, which runs the
 * private stream constructor to fill grpcService_ and unknownFields. writeTo and getSerializedSize
 * emit the same two parts in that order. The Builder keeps the field either as a plain message or,
 * once a nested builder is requested, inside a lazily created SingleFieldBuilderV3, and
 * buildPartial copies whichever holds it into a new message. Serialized size, hash code and the
 * initialization check are each computed once and cached on the instance.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v2;

import app.util.MiscHelpers;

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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.core.GrpcService;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.core.GrpcServiceOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class TraceServiceConfig extends GeneratedMessageV3 implements TraceServiceConfigOrBuilder {
   private static final long serialVersionUID = 0L;
   public static final int GRPC_SERVICE_FIELD_NUMBER = 1;
   /**
    * Cache for isInitialized: -1 means not yet checked, 1 means checked and true.
    */
   private byte memoizedIsInitialized = -1;
   /**
    * Null means the field is absent; the getters substitute GrpcService.getDefaultInstance() so
    * callers never see null, and hasGrpcService reports presence.
    */
   private GrpcService grpcService_;
   private static final TraceServiceConfig DEFAULT_INSTANCE = new TraceServiceConfig();
   /**
    * Shared parser used by every static parse method and by Builder.mergeFrom; it builds a fresh
    * message from the stream through the private parsing constructor.
    */
   private static final Parser<TraceServiceConfig> PARSER = new AbstractParser<TraceServiceConfig>() {
      public TraceServiceConfig parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return new TraceServiceConfig(input, extensionRegistry);
      }
   };

   private TraceServiceConfig(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
   }

   private TraceServiceConfig() {
   }

   public Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
      return new TraceServiceConfig();
   }

   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * Reads tags until the end of input (tag 0) or until parseUnknownField refuses a tag. Tag 10 is
    * field 1 with wire type 2, (1 << 3) | 2, a length-delimited sub-message. If field 1 occurs
    * twice, the second copy is merged into the first field by field instead of replacing it, as
    * the protobuf rules for embedded messages require. Any other tag is kept in unknownFields so
    * it is written out again unchanged.
    */
   private TraceServiceConfig(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this();
      if (extensionRegistry == null) {
         throw new NullPointerException();
      } else {
         UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

         try {
            boolean done = false;

            while(!done) {
               int tag = input.readTag();
               switch(tag) {
               case 0:
                  done = true;
                  break;
               case 10:
                  GrpcService.Builder subBuilder = null;
                  if (this.grpcService_ != null) {
                     subBuilder = this.grpcService_.toBuilder();
                  }

                  this.grpcService_ = input.readMessage(GrpcService.parser(), extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.grpcService_);
                     this.grpcService_ = subBuilder.buildPartial();
                  }
                  break;
               default:
                  if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                     done = true;
                  }
               }
            }
         } catch (InvalidProtocolBufferException e) {
            // Attaching this partly filled message lets callers such as Builder.mergeFrom recover
            // whatever was read before the error.
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
         } finally {
            // Runs even when parsing fails, so the unfinished message passed to the exception
            // still carries the unknown fields gathered so far.
            this.unknownFields = unknownFields.build();
         }

      }
   }

   public static final Descriptors.Descriptor getDescriptor() {
      return ServiceProto.internal_static_envoy_config_trace_v2_TraceServiceConfig_descriptor;
   }

   public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      return ServiceProto.internal_static_envoy_config_trace_v2_TraceServiceConfig_fieldAccessorTable.ensureFieldAccessorsInitialized(TraceServiceConfig.class, TraceServiceConfig.Builder.class);
   }

   public boolean hasGrpcService() {
      return this.grpcService_ != null;
   }

   public GrpcService getGrpcService() {
      return this.grpcService_ == null ? GrpcService.getDefaultInstance() : this.grpcService_;
   }

   public GrpcServiceOrBuilder getGrpcServiceOrBuilder() {
      return this.getGrpcService();
   }

   /**
    * Nothing in this message can be missing, so the first call stores 1 and every call returns
    * true; the 0 branch is never reached by the shown code.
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
    * An absent field writes nothing, so a message with no GrpcService and no unknown fields
    * serializes to zero bytes.
    */
   public void writeTo(CodedOutputStream output) throws IOException {
      if (this.grpcService_ != null) {
         output.writeMessage(1, this.getGrpcService());
      }

      this.unknownFields.writeTo(output);
   }

   /**
    * The result is cached in memoizedSize (-1 until first computed); the message is immutable, so
    * the cached value stays valid.
    */
   public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         if (this.grpcService_ != null) {
            size += CodedOutputStream.computeMessageSize(1, this.getGrpcService());
         }

         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Presence is compared before content, so a message with the field explicitly set to an empty
    * GrpcService is not equal to one where the field is absent. Objects of other types go to the
    * superclass comparison.
    */
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof TraceServiceConfig)) {
         return super.equals(obj);
      } else {
         TraceServiceConfig other = (TraceServiceConfig)obj;
         if (this.hasGrpcService() != other.hasGrpcService()) {
            return false;
         } else {
            if (this.hasGrpcService()) {
               if (!this.getGrpcService().equals(other.getGrpcService())) {
                  return false;
               }
            }

            return this.unknownFields.equals(other.unknownFields);
         }
      }
   }

   /**
    * Zero marks the hash as not yet computed, so a hash that happens to equal 0 is recomputed on
    * every call. The field's contribution is added only when it is present, matching equals.
    */
   public int hashCode() {
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         int hash = 41;
         hash = 19 * hash + getDescriptor().hashCode();
         if (this.hasGrpcService()) {
            // The running hash and the constants 37, 1 and 53 go to a helper, and the
            // sub-message's own hash is added to its result.
            hash = MiscHelpers.computeMulAddMul(hash, 37, 1, 53) + this.getGrpcService().hashCode();
         }

         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   public static TraceServiceConfig parseFrom(ByteBuffer data) throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
   }

   public static TraceServiceConfig parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
   }

   public static TraceServiceConfig parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
   }

   public static TraceServiceConfig parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
   }

   public static TraceServiceConfig parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
   }

   public static TraceServiceConfig parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
   }

   /**
    * The InputStream and CodedInputStream variants go through parseWithIOException so that I/O
    * failures reach the caller as IOException rather than wrapped in a protobuf exception.
    */
   public static TraceServiceConfig parseFrom(InputStream input) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static TraceServiceConfig parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (TraceServiceConfig)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   /**
    * Reads a varint length prefix first and then only that many bytes, so several messages can be
    * read one after another from the same stream.
    */
   public static TraceServiceConfig parseDelimitedFrom(InputStream input) throws IOException {
      return (TraceServiceConfig)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static TraceServiceConfig parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (TraceServiceConfig)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static TraceServiceConfig parseFrom(CodedInputStream input) throws IOException {
      return (TraceServiceConfig)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static TraceServiceConfig parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (TraceServiceConfig)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public TraceServiceConfig.Builder newBuilderForType() {
      return newBuilder();
   }

   public static TraceServiceConfig.Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
   }

   public static TraceServiceConfig.Builder newBuilder(TraceServiceConfig prototype) {
      // Starts from an empty builder and merges the prototype, so the prototype itself is left
      // untouched.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   public TraceServiceConfig.Builder toBuilder() {
      // The default instance holds nothing, so a bare builder is enough; any other message is
      // merged into a new builder.
      return this == DEFAULT_INSTANCE ? new TraceServiceConfig.Builder() : (new TraceServiceConfig.Builder()).mergeFrom(this);
   }

   /**
    * The parent is notified of changes, which lets this builder live inside an enclosing message's
    * builder.
    */
   public Message.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
      TraceServiceConfig.Builder builder = new TraceServiceConfig.Builder(parent);
      return builder;
   }

   public static TraceServiceConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

   public static Parser<TraceServiceConfig> parser() {
      return PARSER;
   }

   public Parser<TraceServiceConfig> getParserForType() {
      return PARSER;
   }

   public TraceServiceConfig getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }

   /**
    * Holds at most one live copy of the field: grpcService_ while no field builder exists, and
    * grpcServiceBuilder_ once one does, with grpcService_ set to null at that moment. Every getter
    * and setter checks grpcServiceBuilder_ first to pick the active copy.
    */
   public static final class Builder extends GeneratedMessageV3.Builder<TraceServiceConfig.Builder> implements TraceServiceConfigOrBuilder {
      private GrpcService grpcService_;
      private SingleFieldBuilderV3<GrpcService, GrpcService.Builder, GrpcServiceOrBuilder> grpcServiceBuilder_;

      public static final Descriptors.Descriptor getDescriptor() {
         return ServiceProto.internal_static_envoy_config_trace_v2_TraceServiceConfig_descriptor;
      }

      public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
         return ServiceProto.internal_static_envoy_config_trace_v2_TraceServiceConfig_fieldAccessorTable.ensureFieldAccessorsInitialized(TraceServiceConfig.class, TraceServiceConfig.Builder.class);
      }

      private Builder() {
         this.maybeForceBuilderInitialization();
      }

      private Builder(GeneratedMessageV3.BuilderParent parent) {
         super(parent);
         this.maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }

      /**
       * Both branches end with the field absent; dropping the field builder returns the Builder to
       * plain-message mode.
       */
      public TraceServiceConfig.Builder clear() {
         super.clear();
         if (this.grpcServiceBuilder_ == null) {
            this.grpcService_ = null;
         } else {
            this.grpcService_ = null;
            this.grpcServiceBuilder_ = null;
         }

         return this;
      }

      public Descriptors.Descriptor getDescriptorForType() {
         return ServiceProto.internal_static_envoy_config_trace_v2_TraceServiceConfig_descriptor;
      }

      public TraceServiceConfig getDefaultInstanceForType() {
         return TraceServiceConfig.getDefaultInstance();
      }

      /**
       * Because isInitialized on the message always returns true, this never throws the
       * uninitialized-message exception in practice.
       */
      public TraceServiceConfig build() {
         TraceServiceConfig result = this.buildPartial();
         if (!result.isInitialized()) {
            throw AbstractMessage.Builder.newUninitializedMessageException(result);
         } else {
            return result;
         }
      }

      /**
       * The value is read from whichever copy is active; building the field builder turns its
       * current nested builder state into an immutable GrpcService.
       */
      public TraceServiceConfig buildPartial() {
         TraceServiceConfig result = new TraceServiceConfig(this);
         if (this.grpcServiceBuilder_ == null) {
            result.grpcService_ = this.grpcService_;
         } else {
            result.grpcService_ = (GrpcService)this.grpcServiceBuilder_.build();
         }

         this.onBuilt();
         return result;
      }

      public TraceServiceConfig.Builder clone() {
         return super.clone();
      }

      public TraceServiceConfig.Builder setField(Descriptors.FieldDescriptor field, Object value) {
         return super.setField(field, value);
      }

      public TraceServiceConfig.Builder clearField(Descriptors.FieldDescriptor field) {
         return super.clearField(field);
      }

      public TraceServiceConfig.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
         return super.clearOneof(oneof);
      }

      public TraceServiceConfig.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
         return super.setRepeatedField(field, index, value);
      }

      public TraceServiceConfig.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
         return super.addRepeatedField(field, value);
      }

      /**
       * Messages of this exact type take the typed path below; any other message is merged by the
       * superclass through descriptor reflection.
       */
      public TraceServiceConfig.Builder mergeFrom(Message other) {
         if (other instanceof TraceServiceConfig) {
            return this.mergeFrom((TraceServiceConfig)other);
         } else {
            super.mergeFrom(other);
            return this;
         }
      }

      /**
       * Merging the default instance is skipped because it has no field and no unknown fields. A
       * present GrpcService is merged field by field into any existing one rather than replacing
       * it, and unknown fields are added to those already held.
       */
      public TraceServiceConfig.Builder mergeFrom(TraceServiceConfig other) {
         if (other == TraceServiceConfig.getDefaultInstance()) {
            return this;
         } else {
            if (other.hasGrpcService()) {
               this.mergeGrpcService(other.getGrpcService());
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
       * If parsing fails, the finally block still merges whatever was read before the error, so
       * this builder keeps the partial data even though the exception propagates.
       * unwrapIOException rethrows the underlying IOException when there is one.
       */
      public TraceServiceConfig.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         TraceServiceConfig parsedMessage = null;

         try {
            parsedMessage = (TraceServiceConfig)TraceServiceConfig.PARSER.parsePartialFrom(input, extensionRegistry);
         } catch (InvalidProtocolBufferException e) {
            parsedMessage = (TraceServiceConfig)e.getUnfinishedMessage();
            throw e.unwrapIOException();
         } finally {
            if (parsedMessage != null) {
               this.mergeFrom(parsedMessage);
            }

         }

         return this;
      }

      /**
       * Reports true as soon as a field builder exists, so calling getGrpcServiceBuilder on an
       * empty Builder makes the field count as present.
       */
      public boolean hasGrpcService() {
         return this.grpcServiceBuilder_ != null || this.grpcService_ != null;
      }

      public GrpcService getGrpcService() {
         if (this.grpcServiceBuilder_ == null) {
            return this.grpcService_ == null ? GrpcService.getDefaultInstance() : this.grpcService_;
         } else {
            return (GrpcService)this.grpcServiceBuilder_.getMessage();
         }
      }

      public TraceServiceConfig.Builder setGrpcService(GrpcService value) {
         if (this.grpcServiceBuilder_ == null) {
            if (value == null) {
               throw new NullPointerException();
            }

            this.grpcService_ = value;
            this.onChanged();
         } else {
            this.grpcServiceBuilder_.setMessage(value);
         }

         return this;
      }

      /**
       * The given builder is built at once, so later edits to it do not reach this Builder.
       */
      public TraceServiceConfig.Builder setGrpcService(GrpcService.Builder builderForValue) {
         if (this.grpcServiceBuilder_ == null) {
            this.grpcService_ = builderForValue.build();
            this.onChanged();
         } else {
            this.grpcServiceBuilder_.setMessage(builderForValue.build());
         }

         return this;
      }

      /**
       * Example: if the held GrpcService sets one field and value sets another, the result carries
       * both; where both set the same scalar field, value wins. With nothing held, value is
       * adopted as is.
       */
      public TraceServiceConfig.Builder mergeGrpcService(GrpcService value) {
         if (this.grpcServiceBuilder_ == null) {
            if (this.grpcService_ != null) {
               this.grpcService_ = GrpcService.newBuilder(this.grpcService_).mergeFrom(value).buildPartial();
            } else {
               this.grpcService_ = value;
            }

            this.onChanged();
         } else {
            this.grpcServiceBuilder_.mergeFrom(value);
         }

         return this;
      }

      public TraceServiceConfig.Builder clearGrpcService() {
         if (this.grpcServiceBuilder_ == null) {
            this.grpcService_ = null;
            this.onChanged();
         } else {
            this.grpcService_ = null;
            this.grpcServiceBuilder_ = null;
         }

         return this;
      }

      /**
       * Switches the field into builder mode and returns the nested builder; later edits to it
       * show up in the next build without calling a setter.
       */
      public GrpcService.Builder getGrpcServiceBuilder() {
         this.onChanged();
         return (GrpcService.Builder)this.getGrpcServiceFieldBuilder().getBuilder();
      }

      public GrpcServiceOrBuilder getGrpcServiceOrBuilder() {
         if (this.grpcServiceBuilder_ != null) {
            return (GrpcServiceOrBuilder)this.grpcServiceBuilder_.getMessageOrBuilder();
         } else {
            return this.grpcService_ == null ? GrpcService.getDefaultInstance() : this.grpcService_;
         }
      }

      /**
       * Creates the field builder on first use, seeded with the current value or the default
       * instance, and nulls grpcService_ so only one copy stays live. The parent link and isClean
       * let nested edits mark this Builder as changed.
       */
      private SingleFieldBuilderV3<GrpcService, GrpcService.Builder, GrpcServiceOrBuilder> getGrpcServiceFieldBuilder() {
         if (this.grpcServiceBuilder_ == null) {
            this.grpcServiceBuilder_ = new SingleFieldBuilderV3<>(this.getGrpcService(), this.getParentForChildren(), this.isClean());
            this.grpcService_ = null;
         }

         return this.grpcServiceBuilder_;
      }

      public final TraceServiceConfig.Builder setUnknownFields(UnknownFieldSet unknownFields) {
         return super.setUnknownFields(unknownFields);
      }

      public final TraceServiceConfig.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
         return super.mergeUnknownFields(unknownFields);
      }
   }
}
