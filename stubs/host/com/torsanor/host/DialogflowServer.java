package com.torsanor.host;

import com.google.cloud.dialogflow.v2.DetectIntentRequest;
import com.google.cloud.dialogflow.v2.DetectIntentResponse;
import com.google.cloud.dialogflow.v2.QueryResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.util.JsonFormat;

import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslProvider;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * The replacement for Dialogflow v2 (dialogflow.googleapis.com, which stubs/host/hosts maps to
 * 127.0.0.2): gRPC over TLS on 127.0.0.2:443 with a certificate from the test CA, serving
 * google.cloud.dialogflow.v2.Sessions/DetectIntent from an agent file (stubs/host/agent.json).
 * The intent whose longest training phrase the text query holds answers with its QueryResult
 * (Dialogflow's JSON form; "$match" becomes the phrase, as an entity value would); no match gives
 * the fallback. A call without a bearer credential, or in a language other than the agent's, is
 * refused, as Dialogflow does. Switched down, it answers every call INTERNAL at once (the client
 * would retry UNAVAILABLE for minutes). It also serves the OAuth token endpoint (POST /token on
 * oauth2.googleapis.com, through HostServer) for credentials that fetch a token; the app's
 * service account has no scopes, so it signs its own JWT and never calls it.
 */
public final class DialogflowServer {

    public static final String AGENT = "stubs/host/agent.json";
    private static final String RUNNING = "torsanor.dialogflow";

    private static volatile boolean down;

    private DialogflowServer() {
    }

    /** Starts the server (again) with agentFile, and the token endpoint. */
    public static synchronized void start(String agentFile) throws Exception {
        Object old = System.getProperties().get(RUNNING);
        if (old != null) {
            old.getClass().getMethod("shutdownNow").invoke(old);
            old.getClass().getMethod("awaitTermination").invoke(old);
        }
        down = false;
        JsonObject agent = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(agentFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        MethodDescriptor<DetectIntentRequest, DetectIntentResponse> detectIntent = MethodDescriptor.<DetectIntentRequest, DetectIntentResponse>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName("google.cloud.dialogflow.v2.Sessions/DetectIntent")
                .setRequestMarshaller(ProtoUtils.marshaller(DetectIntentRequest.getDefaultInstance()))
                .setResponseMarshaller(ProtoUtils.marshaller(DetectIntentResponse.getDefaultInstance()))
                .build();
        ServerServiceDefinition sessions = ServerServiceDefinition.builder("google.cloud.dialogflow.v2.Sessions")
                .addMethod(detectIntent, ServerCalls.asyncUnaryCall((request, reply) -> answer(agent, request, reply)))
                .build();
        // BoringSSL (in grpc-netty-shaded) does ALPN whatever the JVM's default TLS provider is
        SslContext tls = GrpcSslContexts.configure(SslContextBuilder.forServer(HostServer.keyManagers(HostServer.hostNames("127.0.0.2"))),
                SslProvider.OPENSSL).build();
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.2", 443))
                .sslContext(tls).addService(ServerInterceptors.intercept(sessions, new ServerInterceptor() {
                    // a call without the account's credentials is refused, as Google does
                    @Override
                    public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
                        String auth = headers.get(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER));
                        if (auth == null || !auth.startsWith("Bearer ")) {
                            call.close(Status.UNAUTHENTICATED.withDescription("Request is missing required authentication credential"), new Metadata());
                            return new ServerCall.Listener<Q>() { };
                        }
                        return next.startCall(call, headers);
                    }
                })).build().start();
        System.getProperties().put(RUNNING, server);
        HostServer.route("oauth2.googleapis.com", "/token", ex -> {
            ex.getRequestBody().readAllBytes();
            HostServer.send(ex, 200, "application/json",
                    "{\"access_token\":\"ya29.asistente\",\"expires_in\":3600,\"token_type\":\"Bearer\"}".getBytes(StandardCharsets.UTF_8));
        });
    }

    /** A Dialogflow that is down answers INTERNAL to every call. */
    public static void setDown(boolean isDown) {
        down = isDown;
    }

    private static void answer(JsonObject agent, DetectIntentRequest request, StreamObserver<DetectIntentResponse> reply) {
        String language = request.getQueryInput().getText().getLanguageCode();
        if (down) {
            reply.onError(Status.INTERNAL.withDescription("Dialogflow no responde").asRuntimeException());
            return;
        }
        if (!language.equals(agent.get("language").getAsString())) {
            reply.onError(Status.INVALID_ARGUMENT.withDescription("Invalid language code " + language).asRuntimeException());
            return;
        }
        String text = request.getQueryInput().getText().getText();
        String query = text.toLowerCase(Locale.ROOT);
        JsonElement result = agent.get("fallback");
        String match = "";
        for (JsonElement intent : agent.getAsJsonArray("intents")) {
            for (JsonElement phrase : intent.getAsJsonObject().getAsJsonArray("phrases")) {
                if (query.contains(phrase.getAsString()) && phrase.getAsString().length() > match.length()) {
                    match = phrase.getAsString();
                    result = intent.getAsJsonObject().get("result");
                }
            }
        }
        try {
            QueryResult.Builder qr = QueryResult.newBuilder().setQueryText(text).setLanguageCode(language);
            JsonFormat.parser().merge(result.toString().replace("$match", match), qr);
            reply.onNext(DetectIntentResponse.newBuilder().setResponseId(java.util.UUID.randomUUID().toString())
                    .setQueryResult(qr).build());
            reply.onCompleted();
        } catch (Exception e) {
            reply.onError(Status.INTERNAL.withCause(e).asRuntimeException());
        }
    }
}
