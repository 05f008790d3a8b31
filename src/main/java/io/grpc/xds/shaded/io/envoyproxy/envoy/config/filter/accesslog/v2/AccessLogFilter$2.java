/*
 * Builds a lookup table that turns each AccessLogFilter.FilterSpecifierCase constant into a fixed
 * integer label from 1 to 12, so a switch can branch on those labels instead of on the enum
 * constants. The static block sizes the array from the enum and fills it one constant per guarded
 * block. A second field, declared after the block, exposes the same array under another name.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.config.filter.accesslog.v2;

    /**
     * The class holds only static state, and all of it is filled once when the class initializes,
     * so readers never see a partly built table.
     */
    public class AccessLogFilter$2 {
    // Maps each FilterSpecifierCase slot to its switch label; constants missing at runtime are skipped.
    public static final int[] $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase;

    static {
        // The returned array is discarded. The call only makes sure the enum class is initialized
        // before the table is sized and filled.
        AccessLogFilter.FilterSpecifierCase.values();
        // There is one slot per enum constant, indexed by ordinal(), and a slot left
        // at 0 has no label. Adding a case means adding a block.
        $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase = new int[AccessLogFilter.FilterSpecifierCase.values().length];
        // Reading a constant that the runtime enum lacks throws NoSuchFieldError. The empty catch
        // leaves that slot at 0 and moves on to the next block, so one absent constant cannot stop
        // the rest of the table from being built.
        try {
            // Labels follow the order of the blocks, not the ordinals. For example, if
            // STATUS_CODE_FILTER sat at ordinal 5, slot 5 would hold 1.
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.STATUS_CODE_FILTER;
            // Slot positions are read from ordinal(), so they follow the enum's runtime order.
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[specifierCase.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        // Each block writes a distinct label, so no two present constants share a value.
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.DURATION_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[specifierCase.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.NOT_HEALTH_CHECK_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[specifierCase.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.TRACEABLE_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[specifierCase.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.RUNTIME_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[specifierCase.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.AND_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[specifierCase.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.OR_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[specifierCase.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.HEADER_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[specifierCase.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.RESPONSE_FLAG_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[specifierCase.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.GRPC_STATUS_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[specifierCase.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {}
        try {
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.EXTENSION_FILTER;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[specifierCase.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {}
        try {
            // The unset case also gets its own label, 12. A switch can therefore tell "no
            // specifier chosen" apart from a slot left at 0.
            AccessLogFilter.FilterSpecifierCase specifierCase = AccessLogFilter.FilterSpecifierCase.FILTERSPECIFIER_NOT_SET;
            $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase[specifierCase.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {}
    }
    /**
     * This field points at the same array object, not a copy, so both names see identical
     * contents. Static initializers run in textual order, so this line must stay below the static
     * block. Placed above it, this line would read the first field before it is assigned and
     * capture null.
     */
    static final int[] $SwitchMap$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase = $SwitchMap$io$grpc$xds$shaded$io$envoyproxy$envoy$config$filter$accesslog$v2$AccessLogFilter$FilterSpecifierCase;
}
