package io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.accesslog.v2;

    public class AccessLogFilter$2 {
    // Maps each FilterSpecifierCase slot to its switch label; constants missing at runtime are skipped.
    public static final int[] $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase;

    static {
        // Touching values() forces FilterSpecifierCase to load and initialize before any slot is
        // filled.
        AccessLogFilter.FilterSpecifierCase.values();
        // There are twelve slots, one per try block below. Slot n holds label n+1, and a slot left
        // at 0 has no label. Adding a case means growing this array and adding a block.
        $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase = new int[12];
        try {
            // The local exists only to resolve the constant. If the field is absent, the
            // NoSuchFieldError is swallowed and this slot keeps its default 0.
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.STATUS_CODE_FILTER;
            // Slot positions are fixed literals, not read from ordinal(), so reordering the enum
            // does not move them.
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[0] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.DURATION_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[1] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.NOT_HEALTH_CHECK_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[2] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.TRACEABLE_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[3] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.RUNTIME_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[4] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.AND_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[5] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.OR_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[6] = 7;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.HEADER_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[7] = 8;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.RESPONSE_FLAG_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[8] = 9;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.GRPC_STATUS_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[9] = 10;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.EXTENSION_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[10] = 11;
        } catch (NoSuchFieldError ignored) {}
        try {
            // FILTERSPECIFIER_NOT_SET gets label 12 like any other case, so a switch can treat the
            // unset state as its own branch.
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.FILTERSPECIFIER_NOT_SET;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[11] = 12;
        } catch (NoSuchFieldError ignored) {}
    }
    static final int[] $SwitchMap$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase = $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase;
}
