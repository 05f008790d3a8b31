/*
 * Builds, once during class initialization, a lookup table from each Route.ActionCase constant's
 * ordinal to a fixed label from 1 to 5. It exposes the table under two field names that share one
 * array, so a switch over the action case can branch on plain ints.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.route;

// Maps each case's ordinal to its switch label; constants missing at runtime are skipped.
public class Route$2 {
    public static final int[] $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$Route$ActionCase;

    static {
        // The array is sized by the constants present at runtime, and slots never assigned keep
        // Java's default 0, which matches no label.
        $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$Route$ActionCase = new int[Route.ActionCase.values().length];
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$Route$ActionCase[Route.ActionCase.ROUTE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$Route$ActionCase[Route.ActionCase.REDIRECT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$Route$ActionCase[Route.ActionCase.DIRECT_RESPONSE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$Route$ActionCase[Route.ActionCase.FILTER_ACTION.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$Route$ActionCase[Route.ActionCase.ACTION_NOT_SET.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
    /**
     * Initializers execute in textual order, so this runs after the static block; moved above it,
     * this alias would read null.
     */
    static final int[] $SwitchMap$io$envoyproxy$envoy$api$v2$route$Route$ActionCase = $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$api$v2$route$Route$ActionCase;
}
