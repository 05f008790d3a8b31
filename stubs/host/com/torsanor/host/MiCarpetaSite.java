package com.torsanor.host;

import java.util.List;

/**
 * Mi Carpeta Ciudadana, sede.administracion.gob.es (ServsMiCarpeta): home, personal data (with
 * the script value csrfValor '…'), the criminal and sexual-offence record queries (form with
 * "País de nacimiento" and "Provincia de nacimiento" lists, the localities of a province from
 * cargarLocal.htm under "Localidad de nacimiento", the POST answer) with their receipts
 * (descargarJustificante.htm: the PDF in Base64) and the degrees. The places come from
 * sites/municipios.txt. Without a client certificate the pages ask for a Cl@ve login.
 */
final class MiCarpetaSite {

    private static final String[] COUNTRIES = {"ALEMANIA", "ARGENTINA", "COLOMBIA", "ECUADOR", "ESPAÑA", "FRANCIA",
        "ITALIA", "MARRUECOS", "PERÚ", "PORTUGAL", "REINO UNIDO", "RUMANÍA", "VENEZUELA"};

    private MiCarpetaSite() {
    }

    static void register() {
        Sede.route("sede.administracion.gob.es", "/", r -> {
            Sede.Citizen c = r.who();
            String p = r.path;
            boolean sexual = p.contains("/penalesSexuales/");
            String titulo = sexual ? "Certificado de delitos de naturaleza sexual" : "Certificado de antecedentes penales";
            if (c == null) {
                r.page("micarpeta/acceso.html");
            } else if (p.startsWith("/carpeta_Home/misDatos/")) {
                r.page("micarpeta/misDatos.html", "csrf", "CSRF" + Integer.toHexString(c.nif.hashCode()));
            } else if (p.endsWith("/cargarLocal.htm")) {
                StringBuilder options = new StringBuilder();
                for (String[] prov : Sede.data("municipios.txt")) {
                    if (prov[0].equals(r.get("provNacimiento"))) {
                        options.append(options(List.of(prov[2].split("\\|")), true));
                    }
                }
                r.page("micarpeta/localidades.html", "_opciones", options.toString());
            } else if (p.endsWith("/descargarJustificante.htm")) {
                r.send(200, "text/plain", Sede.b64Bytes(Sede.pdf("Justificante de " + titulo.toLowerCase(), c,
                        "Ministerio de Justicia. Registro Central de Penados",
                        "Fecha de nacimiento: " + r.get("fecNacimiento"), "Resultado: no constan antecedentes")));
            } else if (p.endsWith("/consulta.htm") && r.post) {
                r.page("micarpeta/resultado.html", "titulo", titulo, "fecha", r.get("fecNacimiento"),
                        "descarga", p.replace("consulta.htm", "descargarJustificante.htm"));
            } else if (p.endsWith("/consulta.htm") && p.contains("/penales")) {
                StringBuilder provinces = new StringBuilder();
                for (String[] prov : Sede.data("municipios.txt")) {
                    provinces.append("<option value=\"").append(prov[0]).append("\">").append(Sede.esc(prov[1])).append("</option>");
                }
                r.page("micarpeta/consulta.html", "titulo", titulo, "action", p, "csrf", "CSRF" + Integer.toHexString(c.nif.hashCode()),
                        "_paises", options(List.of(COUNTRIES), false), "_provincias", provinces.toString());
            } else if (p.contains("/titulaciones/")) {
                r.page("micarpeta/titulaciones.html", "titulo", p.contains("NoUniversitaria") ? "Títulos no universitarios" : "Títulos universitarios");
            } else {
                r.page("micarpeta/home.html");
            }
        });
    }

    /** Options coded by position: 001, 002, ... (localities) or 100, 101, ... (countries). */
    private static String options(List<String> names, boolean localities) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            b.append("<option value=\"").append(String.format("%03d", localities ? i + 1 : 100 + i)).append("\">")
                    .append(Sede.esc(names.get(i))).append("</option>");
        }
        return b.toString();
    }
}
