/*
 * Checks generated protobuf message classes against bytes laid out by hand from their descriptors,
 * and checks merging and parsing through the container messages that hold them. rows pairs each
 * message built through its builder with the bytes the wire rules give it. Those bytes are built
 * by f (one field), cat (concatenation) and varint, taking field numbers and wire types from the
 * descriptor so that only field names are written here. The first test writes, sizes, parses,
 * hashes and text-round-trips each row; the other two check containers holding these messages and
 * how merging combines message fields.
 */
package io.grpc.xds.shaded;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.cloud.dialogflow.v2beta1.ListConversationsRequest;
import com.google.protobuf.Any;
import com.google.protobuf.BoolValue;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Struct;
import com.google.protobuf.TextFormat;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.Value;
import io.grpc.xds.shaded.com.github.xds.core.v3.ContextParams;
import io.grpc.xds.shaded.com.github.xds.core.v3.ResourceLocator;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.SrdsDummy;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.auth.CertificateValidationContext;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.auth.CommonTlsContext;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.auth.PrivateKeyProvider;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.auth.SdsSecretConfig;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.auth.TlsCertificate;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.auth.TlsParameters;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.auth.UpstreamTlsContext;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.core.DataSource;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.core.GrpcService;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.core.RuntimeUInt32;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route.HeaderMatcher;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route.Route;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route.RouteAction;
import io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route.RouteMatch;
import io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.accesslog.v2.AccessLog;
import io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.accesslog.v2.AccessLogFilter;
import io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.accesslog.v2.ComparisonFilter;
import io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.accesslog.v2.HeaderFilter;
import io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.http.router.v2.Router;
import io.grpc.xds.shaded.io.envoyproxy.envoy.config.trace.v2.TraceServiceConfig;
import io.grpc.xds.shaded.io.envoyproxy.envoy.type.metadata.v2.MetadataKey;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * The project's copies of the xDS messages and of ListConversationsRequest against the jars' outer
 * descriptors: each row is a message built with its builder and the same message laid out by hand
 * by the wire rules, field numbers and wire types taken from the jar's descriptor.
 */
public class ProtoMessagesTest {

	/**
	 * Shared sub-messages reused across rows and tests; as payloads in f they are written with
	 * toByteArray, so a row's expected bytes depend on theirs.
	 */
	private static final TlsParameters TLS = TlsParameters.newBuilder()
			.setTlsMinimumProtocolVersion(TlsParameters.TlsProtocol.TLSv1_2).build();
	private static final TlsCertificate CERT = TlsCertificate.newBuilder()
			.setCertificateChain(DataSource.newBuilder().setInlineString("chain")).build();
	private static final CertificateValidationContext CA = CertificateValidationContext.newBuilder()
			.setTrustedCa(DataSource.newBuilder().setFilename("/ca.pem")).build();
	private static final SdsSecretConfig SDS = SdsSecretConfig.newBuilder().setName("sds").build();
	private static final Any ANY = Any.newBuilder().setTypeUrl("type.googleapis.com/x.Y")
			.setValue(ByteString.copyFromUtf8("v")).build();
	private static final Struct STRUCT = struct("k", "v");

	/**
	 * Each row is {name used in assertion messages, message built with its builder, expected wire
	 * bytes}; the parts must follow the order in which toByteArray writes the fields, since the
	 * bytes are compared whole.
	 */
	private static List<Object[]> rows() {
		Descriptor rl = ResourceLocator.getDescriptor(), dir = ResourceLocator.Directive.getDescriptor();
		Descriptor tls = CommonTlsContext.getDescriptor();
		Descriptor comb = CommonTlsContext.CombinedCertificateValidationContext.getDescriptor();
		Descriptor pkp = PrivateKeyProvider.getDescriptor(), rt = Router.getDescriptor();
		Descriptor mk = MetadataKey.getDescriptor(), seg = MetadataKey.PathSegment.getDescriptor();
		Descriptor lc = ListConversationsRequest.getDescriptor();
		// Used as payloads, these sub-messages are written whole with toByteArray; the map entry
		// inside ctx, for one, is checked only as part of that embedded message.
		ContextParams ctx = ContextParams.newBuilder().putParams("a", "b").build();
		HeaderMatcher hm = HeaderMatcher.newBuilder().setName("x-h").setExactMatch("1").build();
		RuntimeUInt32 ru = RuntimeUInt32.newBuilder().setDefaultValue(5).setRuntimeKey("rk").build();
		GrpcService gs = GrpcService.newBuilder()
				.setEnvoyGrpc(GrpcService.EnvoyGrpc.newBuilder().setClusterName("c")).build();
		AccessLog log = AccessLog.newBuilder().setName("log").build();
		// Enum fields go in as their number (scheme and op as 1), repeated fields as one tagged
		// entry per element, a set oneof case as its single field, unknown fields after the known
		// ones, and a default instance such as SrdsDummy as zero bytes.
		return Arrays.asList(new Object[][] {
			{"ResourceLocator", ResourceLocator.newBuilder().setScheme(ResourceLocator.Scheme.HTTP).setId("id")
					.setAuthority("au").setResourceType("t.T").setExactContext(ctx)
					.addDirectives(ResourceLocator.Directive.newBuilder().setEntry("e"))
					.addDirectives(ResourceLocator.Directive.newBuilder().setAlt(ResourceLocator.newBuilder().setId("alt")))
					.build(),
				cat(f(rl, "scheme", 1), f(rl, "id", "id"), f(rl, "authority", "au"), f(rl, "resource_type", "t.T"),
					f(rl, "exact_context", ctx), f(rl, "directives", f(dir, "entry", "e")),
					f(rl, "directives", f(dir, "alt", f(rl, "id", "alt"))))},
			{"SrdsDummy", SrdsDummy.getDefaultInstance(), new byte[0]},
			{"CommonTlsContext", CommonTlsContext.newBuilder().setTlsParams(TLS).addTlsCertificates(CERT)
					.addAlpnProtocols("h2").addAlpnProtocols("http/1.1").addTlsCertificateSdsSecretConfigs(SDS)
					.setCombinedValidationContext(CommonTlsContext.CombinedCertificateValidationContext.newBuilder()
						.setDefaultValidationContext(CA).setValidationContextSdsSecretConfig(SDS))
					.build(),
				cat(f(tls, "tls_params", TLS), f(tls, "tls_certificates", CERT), f(tls, "alpn_protocols", "h2"),
					f(tls, "alpn_protocols", "http/1.1"), f(tls, "tls_certificate_sds_secret_configs", SDS),
					f(tls, "combined_validation_context", cat(f(comb, "default_validation_context", CA),
						f(comb, "validation_context_sds_secret_config", SDS))))},
			{"PrivateKeyProvider/config", PrivateKeyProvider.newBuilder().setProviderName("p").setConfig(STRUCT).build(),
				cat(f(pkp, "provider_name", "p"), f(pkp, "config", STRUCT))},
			{"PrivateKeyProvider/typed_config", PrivateKeyProvider.newBuilder().setProviderName("p").setTypedConfig(ANY).build(),
				cat(f(pkp, "provider_name", "p"), f(pkp, "typed_config", ANY))},
			{"ComparisonFilter", ComparisonFilter.newBuilder().setOp(ComparisonFilter.Op.GE).setValue(ru).build(),
				cat(f(ComparisonFilter.getDescriptor(), "op", 1), f(ComparisonFilter.getDescriptor(), "value", ru))},
			// field 99 is unknown to HeaderFilter: parsing keeps it (parseUnknownField)
			{"HeaderFilter", HeaderFilter.newBuilder().setHeader(hm).setUnknownFields(UnknownFieldSet.newBuilder()
					.addField(99, UnknownFieldSet.Field.newBuilder().addVarint(7).build()).build()).build(),
				cat(f(HeaderFilter.getDescriptor(), "header", hm), new byte[] {(byte) 0x98, 0x06, 7})},
			{"Router", Router.newBuilder().setDynamicStats(BoolValue.of(true)).setStartChildSpan(true)
					.addUpstreamLog(log).setSuppressEnvoyHeaders(true).addStrictCheckHeaders("x-a")
					.addStrictCheckHeaders("x-b").setRespectExpectedRqTimeout(true).build(),
				cat(f(rt, "dynamic_stats", BoolValue.of(true)), f(rt, "start_child_span", true), f(rt, "upstream_log", log),
					f(rt, "suppress_envoy_headers", true), f(rt, "strict_check_headers", "x-a"),
					f(rt, "strict_check_headers", "x-b"), f(rt, "respect_expected_rq_timeout", true))},
			{"TraceServiceConfig", TraceServiceConfig.newBuilder().setGrpcService(gs).build(),
				f(TraceServiceConfig.getDescriptor(), "grpc_service", gs)},
			{"MetadataKey", MetadataKey.newBuilder().setKey("k").addPath(MetadataKey.PathSegment.newBuilder().setKey("a"))
					.addPath(MetadataKey.PathSegment.newBuilder().setKey("b")).build(),
				cat(f(mk, "key", "k"), f(mk, "path", f(seg, "key", "a")), f(mk, "path", f(seg, "key", "b")))},
			{"ListConversationsRequest", ListConversationsRequest.newBuilder().setParent("projects/p")
					.setPageSize(20).setPageToken("t").setFilter("lifecycle_state = \"IN_PROGRESS\"").build(),
				cat(f(lc, "parent", "projects/p"), f(lc, "page_size", 20), f(lc, "page_token", "t"),
					f(lc, "filter", "lifecycle_state = \"IN_PROGRESS\""))},
		});
	}

	@Test
	public void eachMessageWritesTheWireBytesAndParsesThemBack() throws Exception {
		for (Object[] row : rows()) {
			String name = (String) row[0];
			Message built = (Message) row[1];
			byte[] wire = (byte[]) row[2];
			// The builder's bytes must equal the hand-built ones exactly, and getSerializedSize
			// must equal their length.
			assertArrayEquals(name, wire, built.toByteArray());
			assertEquals(name, wire.length, built.getSerializedSize());
			// Parsing uses the message's own parser; equality and hashCode also take unknown
			// fields into account, so HeaderFilter's field 99 must survive the parse.
			Message parsed = built.getParserForType().parseFrom(wire);
			assertEquals(name, built, parsed);
			assertEquals(name, built.hashCode(), parsed.hashCode());
			// the text form goes through the jar's field accessor table
			Message known = built.toBuilder().setUnknownFields(UnknownFieldSet.getDefaultInstance()).build();
			// Unknown fields are dropped before the text round trip, since the text parser
			// resolves fields by name and field 99 has none.
			assertEquals(name, known, TextFormat.parse(known.toString(), built.getClass()));
		}
	}

	@Test
	public void jarContainersAndBuildersTakeTheProjectMessages() throws Exception {
		UpstreamTlsContext up = UpstreamTlsContext.newBuilder().setSni("sni")
				.setCommonTlsContext(CommonTlsContext.newBuilder().setTlsParams(TLS).addAlpnProtocols("h2")).build();
		// The container must parse back with its nested CommonTlsContext intact.
		assertEquals(up, UpstreamTlsContext.parseFrom(up.toByteArray()));
		// the jar's builders switch over oneof cases through the project's switch-map classes
		AccessLogFilter alf = AccessLogFilter.newBuilder().setHeaderFilter(HeaderFilter.newBuilder()
				.setHeader(HeaderMatcher.newBuilder().setName("h"))).build();
		// Merging a message into a copy of itself must give it back unchanged, including the oneof
		// fields set here.
		assertEquals(alf, alf.toBuilder().mergeFrom(alf).build());
		Route route = Route.newBuilder().setMatch(RouteMatch.newBuilder().setPrefix("/"))
				.setRoute(RouteAction.newBuilder().setCluster("c").setHostRewrite("h")).build();
		assertEquals(route, route.toBuilder().mergeFrom(route).build());
		RouteAction.HashPolicy hp = RouteAction.HashPolicy.newBuilder()
				.setHeader(RouteAction.HashPolicy.Header.newBuilder().setHeaderName("x")).build();
		assertEquals(hp, hp.toBuilder().mergeFrom(hp).build());
	}

	@Test
	public void mergingMessageFieldsCombinesThem() {
		// Merging a message field merges its contents: the two Structs' maps combine into one
		// holding keys k and k2.
		PrivateKeyProvider a = PrivateKeyProvider.newBuilder().setConfig(STRUCT).build();
		PrivateKeyProvider b = PrivateKeyProvider.newBuilder().setConfig(struct("k2", "w")).build();
		assertEquals(struct("k", "v").toBuilder().putAllFields(struct("k2", "w").getFieldsMap()).build(),
				a.toBuilder().mergeFrom(b).build().getConfig());
		Any other = Any.newBuilder().setTypeUrl("type.googleapis.com/x.Z").build();
		// For the typed_config Any, the other's non-empty type_url replaces x.Y with x.Z, while
		// ANY's value "v" stays because the other's value is empty.
		assertEquals(ANY.toBuilder().setTypeUrl("type.googleapis.com/x.Z").build(), PrivateKeyProvider.newBuilder()
				.setTypedConfig(ANY).build().toBuilder().mergeFrom(PrivateKeyProvider.newBuilder().setTypedConfig(other).build())
				.build().getTypedConfig());
		// BoolValue(false) holds the default value, so merging it changes nothing and the result
		// stays equal to on.
		Router on = Router.newBuilder().setDynamicStats(BoolValue.of(true)).build();
		assertEquals(on, on.toBuilder().mergeFrom(Router.newBuilder().setDynamicStats(BoolValue.of(false)).build()).build());
	}

	private static Struct struct(String k, String v) {
		// A one-entry Struct mapping k to a string Value.
		return Struct.newBuilder().putFields(k, Value.newBuilder().setStringValue(v).build()).build();
	}

	/** One field by the wire rules: tag (number << 3 | wire type), then a varint or length + payload. */
	private static byte[] f(Descriptor d, String field, Object v) {
		// The descriptor supplies the field's number and wire type; an unknown name gives null,
		// and the next line then throws.
		FieldDescriptor fd = d.findFieldByName(field);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The tag: for field 2 with the length-delimited wire type 2, 2 << 3 | 2 = 18; the shift
		// binds tighter than the or.
		varint(out, fd.getNumber() << 3 | fd.getLiteType().getWireType());
		// Booleans and Integers, enum numbers included, are written as varints; every other value
		// is length-delimited.
		if (v instanceof Boolean) {
			varint(out, (Boolean) v ? 1 : 0);
		} else if (v instanceof Integer) {
			varint(out, (Integer) v);
		} else {
			// Strings go in as UTF-8, messages as their serialized bytes and byte[] as given,
			// which is how nested f or cat output becomes an embedded message.
			byte[] b = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8)
					: v instanceof MessageLite ? ((MessageLite) v).toByteArray() : (byte[]) v;
			// The length prefix counts bytes, not characters.
			varint(out, b.length);
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	private static void varint(ByteArrayOutputStream out, int v) {
		// Seven bits per byte, low bits first, with the high bit marking that more bytes follow:
		// for 300, 300 & 0x7f = 44 is written as 0xAC, then 300 >>> 7 = 2 is written as 0x02.
		for (; (v & ~0x7f) != 0; v >>>= 7) {
			out.write(v & 0x7f | 0x80);
		}
		out.write(v);
	}

	/**
	 * Joins the parts in the order given; encoded fields of a message simply follow one another.
	 */
	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}
}
