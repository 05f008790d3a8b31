package com.torsanor.host;

import java.util.Map;

/**
 * Tu Seguridad Social, sede-tu.seg-social.gob.es with its login at sp.seg-social.es (ServsTUSS).
 * Login: POST loginFormSubmit=ACCESO → form #P017_login → sp /PGIS/Login → form redirectForm →
 * POST seleccion=IPCE (the certificate) → three pages #Banner-movil #redirectForm → the home page
 * (myportal Inicio), which reads the citizen from the client certificate ("noAuthError" without
 * one). The home page leads to the background calculation (#urlRecarga, #paginaActual), TusDatos,
 * the contribution periods, the health card (#ayudaMultiIdiomaTASB), the retirement simulator
 * (notice "modalText informa", "Jubilación Cálculo", #informeLink) and the pension certificate
 * (#enlaceCertNoPens); the certificates (#urlCertificado + ?paso=2) are PDFs.
 */
final class TussSite {

    static final String MY = "/wps/myportal/tussR/tuss/";
    private static final Map<String, String> CERTS = Map.of(
            "TarjetaSanitaria", "Certificado provisional sustitutorio de la Tarjeta Sanitaria Europea",
            "InformeJubilacion", "Informe de simulación de la pensión de jubilación",
            "CertPension", "Certificado de no ser pensionista");

    private TussSite() {
    }

    static void register() {
        String h = "sede-tu.seg-social.gob.es";
        Sede.route(h, "/wps/portal/tussR/", r -> {
            if (r.has("loginFormSubmit")) {
                r.page("tuss/login.html");
            } else {
                home(r);
            }
        });
        Sede.route("sp.seg-social.es", "/PGIS/", r -> {
            if (r.path.startsWith("/PGIS/Login") && !r.has("seleccion")) {
                r.page("tuss/seleccion.html");
            } else {
                int paso = r.has("paso") ? Integer.parseInt(r.get("paso")) : 1;
                r.page("tuss/banner.html", "paso", String.valueOf(paso + 1), "action", paso < 3
                        ? "https://sp.seg-social.es/PGIS/ipce" : "https://sede-tu.seg-social.gob.es" + MY + "Inicio/");
            }
        });
        Sede.route(h, MY, r -> {
            String p = r.path.substring(MY.length());
            if (r.who() == null) {
                r.page("tuss/noAuth.html");
            } else if (p.startsWith("Inicio/recarga")) {
                r.send(200, "text/html; charset=UTF-8", (Integer.parseInt(r.get("paso").isEmpty() ? "1" : r.get("paso")) < 2
                        ? "calculando" : "calculado").getBytes("UTF-8"));
            } else if (p.startsWith("Inicio/trabajo")) {
                r.page("tuss/trabajo.html");
            } else if (p.startsWith("Inicio")) {
                home(r);
            } else if (p.startsWith("DatosPersonales")) {
                r.page("tuss/tusDatos.html");
            } else if (p.startsWith("VidaLaboral")) {
                r.page("tuss/periodos.html");
            } else if (p.startsWith("Tarjeta")) {
                r.page("tuss/certificado.html", "titulo", CERTS.get("TarjetaSanitaria"), "cert", "TarjetaSanitaria");
            } else if (p.startsWith("Jubilacion/Simulador")) {
                r.page(r.has("accionAvisoSimulacion") ? "tuss/simulador.html" : "tuss/aviso.html");
            } else if (p.startsWith("Jubilacion/Calculo")) {
                r.page("tuss/calculo.html");
            } else if (p.startsWith("Jubilacion/Informe")) {
                r.page("tuss/informe.html");
            } else if (p.startsWith("Pensiones")) {
                r.page("tuss/certificado.html", "titulo", CERTS.get("CertPension"), "cert", "CertPension");
            } else if (p.startsWith("Certificado/") && CERTS.containsKey(p.substring(12))) {
                r.pdf(CERTS.get(p.substring(12)), "Instituto Nacional de la Seguridad Social",
                        "Número de afiliación: 28/" + r.who().nif.replaceAll("\\D", ""), "Válido hasta: 31/12/" + java.time.Year.now());
            } else {
                r.page("tuss/noAuth.html");
            }
        });
    }

    private static void home(Sede.Req r) throws Exception {
        r.page(r.who() == null ? "tuss/noAuth.html" : "tuss/inicio.html");
    }
}
