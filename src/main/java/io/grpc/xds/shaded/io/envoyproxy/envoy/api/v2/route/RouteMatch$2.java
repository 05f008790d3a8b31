/*
 * Builds, during class initialization, a table from each RouteMatch.PathSpecifierCase ordinal to a
 * label from 1 to 5, shared under two field names, for switches over the path specifier case.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route;

// Maps each case's ordinal to its switch label; constants missing at runtime are skipped.
public class RouteMatch$2 {
    public static final int[] $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteMatch$PathSpecifierCase;

    static {
        // The length follows the runtime enum, so any constant without an assignment below keeps
        // 0, and a switch falls to its default branch for it.
        $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteMatch$PathSpecifierCase = new int[RouteMatch.PathSpecifierCase.values().length];
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteMatch$PathSpecifierCase[RouteMatch.PathSpecifierCase.PREFIX.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteMatch$PathSpecifierCase[RouteMatch.PathSpecifierCase.PATH.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteMatch$PathSpecifierCase[RouteMatch.PathSpecifierCase.REGEX.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteMatch$PathSpecifierCase[RouteMatch.PathSpecifierCase.SAFE_REGEX.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            // PATHSPECIFIER_NOT_SET gets its own label, 5, so the unset case stays distinct from
            // an unmapped constant holding 0.
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteMatch$PathSpecifierCase[RouteMatch.PathSpecifierCase.PATHSPECIFIER_NOT_SET.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
    /**
     * This must stay below the static block so the alias reads the filled array rather than null.
     */
    static final int[] $SwitchMap$io$envoyproxy$envoy$api$v2$route$RouteMatch$PathSpecifierCase = $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$RouteMatch$PathSpecifierCase;
}
