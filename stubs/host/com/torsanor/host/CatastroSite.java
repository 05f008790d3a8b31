package com.torsanor.host;

import java.util.Base64;

/**
 * Sede del Catastro (ServsCatastro): the search page, the list of the citizen's properties
 * (OVCListaBienesTit, one property derived from the NIF, its link inside a &lt;pre&gt; so that the
 * pretty-printed page keeps "REFCAT&lt;/a&gt;&lt;br&gt;ADDRESS&lt;br&gt; LOCATION" as the parser
 * cuts it), the property page (OVCConCiud: map image, the ASP.NET fields, the clock, the form
 * action "./…"), the certificate request (POST → #ctl00_Contenido_codCertificacion), the
 * certificate (SECPDF) and the two maps (FXCC, CroquisParcela) as PDFs. The paths answer under
 * both /CYCBienInmueble and /cycBienInmueble. Without a client certificate the list says that
 * an identified access is needed and lists nothing.
 */
final class CatastroSite {

    static final String H = "www.sedecatastro.gob.es";
    static final String ADDRESS = "CL MAYOR 1 Pl:01 Pt:A";
    static final String LOCATION = "28013 MADRID (MADRID)";
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private CatastroSite() {
    }

    /** The reference of the citizen's property: digits of the NIF, then a fixed sheet. */
    static String refcat(Sede.Citizen c) {
        String digits = (c.nif.replaceAll("\\D", "") + "0000000").substring(0, 7);
        return digits + "VK4713S0001" + (c.nif.replaceAll("[^A-Z]", "") + "AB").substring(0, 2);
    }

    static void register() {
        Sede.Handler h = r -> {
            String page = r.path.substring(r.path.lastIndexOf('/') + 1);
            Sede.Citizen c = r.who();
            String ref = c == null ? "" : refcat(c);
            String link = "OVCConCiud.aspx?UrbRus=U&RefC=" + ref + "&from=OVCBusqueda&pest=rc&RCCompleta=" + ref + "&del=28&mun=79&final=";
            if (page.equals("OVCListaBienesTit.aspx")) {
                r.page(c == null ? "catastro/sinAcceso.html" : "catastro/lista.html", "refcat", ref, "link", "../CYCBienInmueble/" + link,
                        "direccion", ADDRESS, "localizacion", LOCATION);
            } else if (page.equals("OVCConCiud.aspx") && c != null) {
                boolean request = r.post && r.get("__EVENTTARGET").equals("ctl00$Contenido$CertDYG") || r.has("ctl00$Contenido$btnCertTodos1");
                r.page("catastro/inmueble.html", "refcat", ref, "action", "./" + link, "direccion", ADDRESS, "localizacion", LOCATION,
                        "_clock", new java.text.SimpleDateFormat("yyyy,M,d,H,m,s").format(new java.util.Date()),
                        "_csv", request ? "<input type=\"hidden\" id=\"ctl00_Contenido_codCertificacion\" name=\"ctl00$Contenido$codCertificacion\" value=\"CSV"
                                + ref + "\">" : "");
            } else if (page.equals("SECPDF.aspx") && c != null) {
                r.pdf("Certificación catastral descriptiva y gráfica", "Referencia catastral: " + r.get("codCertificado").replaceFirst("^CSV", ""),
                        "Localización: " + ADDRESS + ", " + LOCATION, "Clase: Urbano. Uso principal: Residencial",
                        "Código seguro de verificación: " + r.get("codCertificado"));
            } else {
                r.page("catastro/busqueda.html");
            }
        };
        Sede.route(H, "/CYCBienInmueble/", h);
        Sede.route(H, "/cycBienInmueble/", h);
        Sede.route(H, "/Cartografia/", r -> {
            if (r.path.contains("ImprimirPDF") && r.who() != null) {
                boolean fxcc = r.path.contains("FXCC");
                r.pdf(fxcc ? "Fichero de intercambio catastral (FXCC)" : "Croquis de la parcela catastral",
                        "Referencia catastral: " + r.get("refcat"), "Delegación: " + r.get("del") + "  Municipio: " + r.get("mun"),
                        "Localización: " + ADDRESS + ", " + LOCATION);
            } else {
                r.send(200, "image/png", PNG);
            }
        });
    }
}
