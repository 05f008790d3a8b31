package com.torsanor.host;

import java.util.Calendar;

/**
 * Agencia Tributaria (ServsAEAT): the Renta page, the tax data of a year (DFPA, form with the NIF
 * then the data, 2021 straight away), the model 100 of past years (SCEJ-MANT: query, list with the
 * window.open link, page with urlSaveDoc, the PDF), the identification data with the CSV of their
 * receipt (TOAG-JDIT) and that receipt as PDF (inwinvoc), and the census data (BUGC-JDIT). Without
 * a client certificate every page asks for one.
 */
final class AeatSite {

    static final String WWW1 = "https://www1.agenciatributaria.gob.es";

    private AeatSite() {
    }

    static void register() {
        Sede.route("www.agenciatributaria.es", "/AEAT.internet/", r -> r.page("aeat/renta.html"));
        String h = "www1.agenciatributaria.gob.es";
        Sede.route(h, "/wlpl/DFPA-D", r -> {
            String year = "20" + r.path.replaceAll(".*DF(\\d\\d)Net.*", "$1");
            if (r.who() == null) {
                r.page("aeat/sinCertificado.html");
            } else if (!r.post && !year.equals("2021")) {
                r.page("aeat/dfForm.html", "ejercicio", year, "accion", year.equals("2017") ? "CAB-accion" : "accion");
            } else {
                r.page("aeat/datosFiscales.html", "ejercicio", year);
            }
        });
        Sede.route(h, "/wlpl/SCEJ-MANT/", r -> {
            Sede.Citizen c = r.who();
            if (c == null) {
                r.page("aeat/sinCertificado.html");
            } else if (r.path.endsWith("/SvqueryEDOV") && !r.has("FEJERCICIO")) {
                r.page("aeat/edovForm.html");
            } else if (r.path.endsWith("/SvqueryEDOV")) {
                String year = r.get("FEJERCICIO");
                int y = year.matches("\\d{4}") ? Integer.parseInt(year) : 0;
                boolean presented = y >= 2015 && y < Calendar.getInstance().get(Calendar.YEAR);
                r.page(presented ? "aeat/edovLista.html" : "aeat/edovVacia.html", "ejercicio", year,
                        "detalle", WWW1 + "/wlpl/SCEJ-MANT/SvDetalleEDOV?MODELO=100&EJERCICIO=" + year);
            } else if (r.path.endsWith("/SvDetalleEDOV")) {
                r.page("aeat/edovDetalle.html", "ejercicio", r.get("EJERCICIO"),
                        "_descarga", WWW1 + "/wlpl/SCEJ-MANT/SvDescargaEDOV?DOC=100-" + r.get("EJERCICIO"));
            } else {
                String year = r.get("DOC").replaceFirst("^100-", "");
                r.pdf("Modelo 100. Impuesto sobre la Renta de las Personas Físicas. Ejercicio " + year,
                        "Declaración presentada por vía telemática", "Ejercicio: " + year, "Modelo: 100",
                        "Resultado de la declaración: a devolver");
            }
        });
        Sede.route(h, "/wlpl/TOAG-JDIT/", r -> {
            Sede.Citizen c = r.who();
            r.page(c == null ? "aeat/sinCertificado.html" : "aeat/identificacion.html",
                    "csv", c == null ? "" : "IDE" + c.nif.replaceAll("\\W", "") + "AEAT");
        });
        Sede.route(h, "/wlpl/inwinvoc/", r -> {
            if (r.who() == null) {
                r.page("aeat/sinCertificado.html");
                return;
            }
            r.pdf("Justificante de datos identificativos", "Código seguro de verificación (CSV): " + r.get("CSV"),
                    "Los datos identificativos que constan en la Agencia Tributaria son los indicados.");
        });
        Sede.route(h, "/wlpl/BUGC-JDIT/", r -> r.page(r.who() == null ? "aeat/sinCertificado.html" : "aeat/censo.html"));
    }
}
