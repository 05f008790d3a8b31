package com.torsanor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The replacement for Firebase Remote Config's fetch endpoint
 * (POST /v1/projects/{project}/namespaces/{namespace}:fetch): it answers every fetch with the
 * parameter values of a template file, {"entries":{template},"state":"UPDATE"}.
 */
public final class RemoteConfigServer implements HttpHandler {

    public static final String HOST = "firebaseremoteconfig.googleapis.com";
    /** Two services off: one national (Catastro), one local (Ayuntamiento de Madrid). */
    public static final String TEMPLATE = "stubs/host/remoteconfig.json";

    private final Path template;

    private RemoteConfigServer(Path template) {
        this.template = template;
    }

    /** Serves templateFile (a JSON object of parameter values) from now on. */
    public static void serve(String templateFile) {
        HostServer.route(HOST, "/v1/projects/", new RemoteConfigServer(Paths.get(templateFile)));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith(":fetch")) {
            HostServer.send(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String entries = new String(Files.readAllBytes(template), StandardCharsets.UTF_8);
        HostServer.send(ex, 200, "application/json",
                ("{\"entries\":" + entries + ",\"state\":\"UPDATE\"}").getBytes(StandardCharsets.UTF_8));
    }
}
