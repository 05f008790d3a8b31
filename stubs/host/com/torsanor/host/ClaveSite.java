package com.torsanor.host;

/**
 * Cl@ve: the gateway (pasarela.clave.gob.es) and its identity provider (pasarela-ident), in the
 * two flows ClaveAuthentication walks. A service provider answers with {@link #login}: a form
 * redirectForm carrying a SAMLRequest that names the flow and the provider's return address.
 * <ul>
 * <li>Proxy2 (the page names https://pasarela.clave.gob.es/Proxy2/ServiceProvider): ServiceProvider
 * → form idpRedirect → IdpRedirect → redirectForm → AuthenticateCitizen → redirectForm →
 * IdPResponse → redirectForm → the provider.</li>
 * <li>National (relative action /Proxy2/ServiceProvider): ServiceProvider → form nationalRedirect →
 * nationalRedirect → form #AuthenticateCitizen → AuthenticateCitizen → form #prepareResponseAfirma
 * → prepareResponseAfirma → redirectForm with the SAMLResponse and #redirectTo → the provider.</li>
 * </ul>
 * AuthenticateCitizen reads the citizen from the client certificate; without one it answers 403.
 * The SAMLResponse carries the citizen to the provider's return address ({@link #acs}), which
 * keeps it in the provider's session.
 */
final class ClaveSite {

    static final String PROXY = "https://pasarela.clave.gob.es/Proxy2/";
    static final String IDP = "https://pasarela-ident.clave.gob.es/IdP2/";

    private ClaveSite() {
    }

    /** Sends the citizen to Cl@ve; back at returnUrl once identified. */
    static void login(Sede.Req r, String returnUrl, boolean proxy2) throws Exception {
        r.page("clave/sp.html", "action", proxy2 ? PROXY + "ServiceProvider" : "/Proxy2/ServiceProvider",
                "saml", Sede.b64((proxy2 ? "A|" : "B|") + returnUrl));
    }

    /** The provider's return address: keeps the citizen of the SAMLResponse, then shows template. */
    static void acs(String host, String path, String template) {
        Sede.route(host, path, r -> {
            String[] a = r.has("SAMLResponse") ? Sede.unb64(r.get("SAMLResponse")).split("\\|", -1) : new String[0];
            if (a.length < 4) {
                r.page(403, "clave/error.html", "motivo", "Respuesta de Cl@ve no válida");
                return;
            }
            r.login(new Sede.Citizen(a[1], a[2], a[3]));
            r.page(template, "nif", a[1], "apellidos", a[2], "nombre", a[3], "viewState", "vs" + System.nanoTime());
        });
    }

    static void register() {
        String gw = "pasarela.clave.gob.es";
        Sede.route(gw, "/Proxy2/ServiceProvider", r -> {
            String saml = r.get("SAMLRequest");
            if (Sede.unb64(saml).startsWith("A|")) {
                r.page("clave/form.html", "attr", "name", "form", "idpRedirect", "action", PROXY + "IdpRedirect",
                        "_inputs", input("idpRedirect", "") + input("SAMLRequest", saml));
            } else {
                r.page("clave/form.html", "attr", "name", "form", "nationalRedirect", "action", PROXY + "nationalRedirect",
                        "_inputs", input("SAMLRequest", saml));
            }
        });
        Sede.route(gw, "/Proxy2/IdpRedirect", r -> r.page("clave/form.html", "attr", "name", "form", "redirectForm",
                "action", IDP + "AuthenticateCitizen", "_inputs", input("SAMLRequest", r.get("SAMLRequest")) + input("idp", r.get("idpRedirect"))));
        Sede.route(gw, "/Proxy2/nationalRedirect", r -> r.page("clave/form.html", "attr", "id", "form", "AuthenticateCitizen",
                "action", IDP + "AuthenticateCitizen", "_inputs", input("SAMLRequest", r.get("SAMLRequest"))));
        Sede.route(gw, "/Proxy2/IdPResponse", r -> r.page("clave/form.html", "attr", "name", "form", "redirectForm",
                "action", Sede.unb64(r.get("SAMLResponse")).split("\\|")[0], "_inputs", input("SAMLResponse", r.get("SAMLResponse"))));

        String idp = "pasarela-ident.clave.gob.es";
        Sede.route(idp, "/IdP2/AuthenticateCitizen", r -> {
            Sede.Citizen c = r.who();
            String request = r.has("SAMLRequest") ? Sede.unb64(r.get("SAMLRequest")) : "";
            if (c == null || request.length() < 3) {
                r.page(403, "clave/error.html", "motivo", "No se ha podido obtener el certificado electrónico del ciudadano");
                return;
            }
            String response = Sede.b64(String.join("|", request.substring(2), c.nif, c.apellidos, c.nombre));
            if (request.startsWith("A|")) {
                r.page("clave/form.html", "attr", "name", "form", "redirectForm", "action", PROXY + "IdPResponse",
                        "_inputs", input("SAMLResponse", response));
            } else {
                r.page("clave/form.html", "attr", "id", "form", "prepareResponseAfirma", "action", IDP + "prepareResponseAfirma",
                        "_inputs", input("token", response));
            }
        });
        Sede.route(idp, "/IdP2/prepareResponseAfirma", r -> r.page("clave/form.html", "attr", "name", "form", "redirectForm",
                "action", PROXY + "ServiceProviderResponse", "_inputs", input("SAMLResponse", r.get("token"))
                        + "<input type=\"hidden\" id=\"redirectTo\" value=\"" + Sede.esc(Sede.unb64(r.get("token")).split("\\|")[0]) + "\">"));
    }

    static String input(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + Sede.esc(value) + "\">";
    }
}
