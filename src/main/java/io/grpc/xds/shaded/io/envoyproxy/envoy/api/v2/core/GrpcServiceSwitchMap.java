/*
 * Maps the constants of four oneof case enums nested in GrpcService to small fixed case numbers,
 * so a switch can look up a slot by ordinal and branch on a stable int. The tables are filled
 * once, in the static initializer, when the class loads. Each table is sized from its enum's
 * values() at that moment, so every ordinal the enum has at run time falls inside the array. Slots
 * that are never assigned keep Java's default of 0.
 */
package io.grpc.xds.shaded.io.envoyproxy.envoy.api.v2.core;

/**
 * Ordinal lookup tables used when switching over the oneof case enums of {@link GrpcService}.
 */
public class GrpcServiceSwitchMap {
    /**
     * Indexed by TargetSpecifierCase ordinal; holds 1 for ENVOY_GRPC, 2 for GOOGLE_GRPC and 3 for
     * the not-set case.
     */
    public static final int[] TARGET_SPECIFIER_CASE;
    /**
     * Indexed by CallCredentials.CredentialSpecifierCase ordinal; values run from 1 to 8 in the
     * order the static block assigns them, with the not-set case last at 8.
     */
    public static final int[] CALL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE;
    /**
     * Indexed by MetadataCredentialsFromPlugin.ConfigTypeCase ordinal; holds 1 for CONFIG, 2 for
     * TYPED_CONFIG and 3 for not set.
     */
    public static final int[] METADATA_CREDENTIALS_FROM_PLUGIN_CONFIG_TYPE_CASE;
    /**
     * Indexed by ChannelCredentials.CredentialSpecifierCase ordinal; holds values 1 to 4, with not
     * set at 4.
     */
    public static final int[] CHANNEL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE;

    static {
        TARGET_SPECIFIER_CASE = new int[GrpcService.TargetSpecifierCase.values().length];
        // Each store sits in its own try, so a NoSuchFieldError raised when a named constant is
        // absent from the enum at run time leaves only that slot at 0, and the remaining entries
        // are still filled.
        try {
            // For example, if ENVOY_GRPC has ordinal 0, slot 0 becomes 1, and a switch reading
            // this table sees case 1 whatever position the constant holds in the enum.
            TARGET_SPECIFIER_CASE[GrpcService.TargetSpecifierCase.ENVOY_GRPC.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            TARGET_SPECIFIER_CASE[GrpcService.TargetSpecifierCase.GOOGLE_GRPC.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            TARGET_SPECIFIER_CASE[GrpcService.TargetSpecifierCase.TARGETSPECIFIER_NOT_SET.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}

        // The CallCredentials and ChannelCredentials case enums are distinct types, so each gets
        // its own table even though both declare CREDENTIALSPECIFIER_NOT_SET.
        CALL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE = new int[GrpcService.GoogleGrpc.CallCredentials.CredentialSpecifierCase.values().length];
        try {
            CALL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE[GrpcService.GoogleGrpc.CallCredentials.CredentialSpecifierCase.ACCESS_TOKEN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CALL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE[GrpcService.GoogleGrpc.CallCredentials.CredentialSpecifierCase.GOOGLE_COMPUTE_ENGINE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CALL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE[GrpcService.GoogleGrpc.CallCredentials.CredentialSpecifierCase.GOOGLE_REFRESH_TOKEN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            CALL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE[GrpcService.GoogleGrpc.CallCredentials.CredentialSpecifierCase.SERVICE_ACCOUNT_JWT_ACCESS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            CALL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE[GrpcService.GoogleGrpc.CallCredentials.CredentialSpecifierCase.GOOGLE_IAM.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            CALL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE[GrpcService.GoogleGrpc.CallCredentials.CredentialSpecifierCase.FROM_PLUGIN.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            CALL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE[GrpcService.GoogleGrpc.CallCredentials.CredentialSpecifierCase.STS_SERVICE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            // Because the not-set case has its own number, an empty oneof reads as 8, while an
            // unlisted constant reads as 0.
            CALL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE[GrpcService.GoogleGrpc.CallCredentials.CredentialSpecifierCase.CREDENTIALSPECIFIER_NOT_SET.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}

        METADATA_CREDENTIALS_FROM_PLUGIN_CONFIG_TYPE_CASE = new int[GrpcService.GoogleGrpc.CallCredentials.MetadataCredentialsFromPlugin.ConfigTypeCase.values().length];
        try {
            METADATA_CREDENTIALS_FROM_PLUGIN_CONFIG_TYPE_CASE[GrpcService.GoogleGrpc.CallCredentials.MetadataCredentialsFromPlugin.ConfigTypeCase.CONFIG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            METADATA_CREDENTIALS_FROM_PLUGIN_CONFIG_TYPE_CASE[GrpcService.GoogleGrpc.CallCredentials.MetadataCredentialsFromPlugin.ConfigTypeCase.TYPED_CONFIG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            METADATA_CREDENTIALS_FROM_PLUGIN_CONFIG_TYPE_CASE[GrpcService.GoogleGrpc.CallCredentials.MetadataCredentialsFromPlugin.ConfigTypeCase.CONFIGTYPE_NOT_SET.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}

        CHANNEL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE = new int[GrpcService.GoogleGrpc.ChannelCredentials.CredentialSpecifierCase.values().length];
        try {
            CHANNEL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE[GrpcService.GoogleGrpc.ChannelCredentials.CredentialSpecifierCase.SSL_CREDENTIALS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CHANNEL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE[GrpcService.GoogleGrpc.ChannelCredentials.CredentialSpecifierCase.GOOGLE_DEFAULT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CHANNEL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE[GrpcService.GoogleGrpc.ChannelCredentials.CredentialSpecifierCase.LOCAL_CREDENTIALS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            // This is ChannelCredentials' own not-set constant, mapped to 4 rather than the 8 used
            // in the CallCredentials table.
            CHANNEL_CREDENTIALS_CREDENTIAL_SPECIFIER_CASE[GrpcService.GoogleGrpc.ChannelCredentials.CredentialSpecifierCase.CREDENTIALSPECIFIER_NOT_SET.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
