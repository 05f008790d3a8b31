/*
 * Builds three independent lookup tables during class initialization, one each for RouteAction's
 * host rewrite and cluster specifier enums and HashPolicy's policy specifier enum. Each table maps
 * a constant's ordinal to a label numbered from 1 in the order the constants are listed. A switch
 * on one of these cases indexes the matching array with the constant's ordinal and branches on the
 * int it finds. The static block fills the arrays one after another, and the three package-private
 * aliases at the end are set only afterwards, pointing at the same arrays.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route;

// Maps each case's ordinal to its switch label; constants missing at runtime are skipped.
public class RouteAction$2 {
    public static final int[] $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HostRewriteSpecifierCase;
    public static final int[] $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$ClusterSpecifierCase;
    public static final int[] $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HashPolicy$PolicySpecifierCase;

    static {
        // Each array must be allocated before its stores: the try blocks catch only
        // NoSuchFieldError, so a store into a null array would throw NullPointerException out of
        // class initialization.
        $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HostRewriteSpecifierCase = new int[RouteAction.HostRewriteSpecifierCase.values().length];
        try {
            // For example, if HOST_REWRITE had ordinal 0, slot 0 would hold 1, and a switch on
            // that constant would take the branch for label 1.
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HostRewriteSpecifierCase[RouteAction.HostRewriteSpecifierCase.HOST_REWRITE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Each constant has its own try, so if AUTO_HOST_REWRITE is absent from the runtime
            // enum, only its store is skipped and the remaining constants are still mapped.
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HostRewriteSpecifierCase[RouteAction.HostRewriteSpecifierCase.AUTO_HOST_REWRITE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HostRewriteSpecifierCase[RouteAction.HostRewriteSpecifierCase.AUTO_HOST_REWRITE_HEADER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HostRewriteSpecifierCase[RouteAction.HostRewriteSpecifierCase.HOSTREWRITESPECIFIER_NOT_SET.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Labels restart at 1 for this table, and values mean something only within their own
        // array, so the 1 here and the 1 for HOST_REWRITE are unrelated.
        $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$ClusterSpecifierCase = new int[RouteAction.ClusterSpecifierCase.values().length];
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$ClusterSpecifierCase[RouteAction.ClusterSpecifierCase.CLUSTER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$ClusterSpecifierCase[RouteAction.ClusterSpecifierCase.CLUSTER_HEADER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$ClusterSpecifierCase[RouteAction.ClusterSpecifierCase.WEIGHTED_CLUSTERS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$ClusterSpecifierCase[RouteAction.ClusterSpecifierCase.CLUSTERSPECIFIER_NOT_SET.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Six constants are mapped here, with labels 1 to 6, but the length still comes from
        // values() at runtime, so any extra constants get slots left at 0.
        $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HashPolicy$PolicySpecifierCase = new int[RouteAction.HashPolicy.PolicySpecifierCase.values().length];
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HashPolicy$PolicySpecifierCase[RouteAction.HashPolicy.PolicySpecifierCase.HEADER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HashPolicy$PolicySpecifierCase[RouteAction.HashPolicy.PolicySpecifierCase.COOKIE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HashPolicy$PolicySpecifierCase[RouteAction.HashPolicy.PolicySpecifierCase.CONNECTION_PROPERTIES.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HashPolicy$PolicySpecifierCase[RouteAction.HashPolicy.PolicySpecifierCase.QUERY_PARAMETER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HashPolicy$PolicySpecifierCase[RouteAction.HashPolicy.PolicySpecifierCase.FILTER_STATE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HashPolicy$PolicySpecifierCase[RouteAction.HashPolicy.PolicySpecifierCase.POLICYSPECIFIER_NOT_SET.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
    /**
     * These aliases hold the same array references, not copies, and they rely on running after the
     * static block; a write through either name is seen through the other.
     */
    static final int[] $SwitchMap$io$envoyproxy$envoy$api$v2$route$RouteAction$HostRewriteSpecifierCase = $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HostRewriteSpecifierCase;
    static final int[] $SwitchMap$io$envoyproxy$envoy$api$v2$route$RouteAction$ClusterSpecifierCase = $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$ClusterSpecifierCase;
    static final int[] $SwitchMap$io$envoyproxy$envoy$api$v2$route$RouteAction$HashPolicy$PolicySpecifierCase = $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteAction$HashPolicy$PolicySpecifierCase;
}
