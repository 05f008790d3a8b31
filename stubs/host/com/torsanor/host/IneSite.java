package com.torsanor.host;

/**
 * INE (ServsINE). Padrón and Censo Electoral log in through Cl@ve (Proxy2 flow): frmIndex without
 * a session holds the JSF ViewState, the POST to frmPresentacion answers the Cl@ve form, and after
 * the return (…/acs) frmPresentacion.jsf / frmDatos.xhtml (and frmIndex, with "Obtener PDF") show
 * form#datosPadron, whose inputs carry the citizen; posting it gives the PDF (the census
 * certificate when the input datosPadron:j_idt132 is left out). consultaPERE identifies by the
 * client certificate at the POST of form #j_id_jsp_1024853566_3; without one it answers the
 * .cuerpo_principal that links frmSinCertificado.jsf.
 */
final class IneSite {

    static final String H = "sede.ine.gob.es";

    private IneSite() {
    }

    static void register() {
        ClaveSite.acs(H, "/padronciudadano/acs", "ine/autenticado.html");
        ClaveSite.acs(H, "/CensoElectoral/acs", "ine/autenticado.html");
        for (String app : new String[] {"padronciudadano", "CensoElectoral"}) {
            boolean padron = app.equals("padronciudadano");
            String title = padron ? "Consulta de datos del Padrón" : "Consulta de datos del Censo Electoral";
            Sede.route(H, "/" + app + "/pages/", r -> {
                String page = r.path.substring(r.path.lastIndexOf('/') + 1);
                boolean logged = r.session().containsKey("nif");
                if (page.startsWith("frmPresentacion.xhtml") && r.post) {
                    ClaveSite.login(r, "https://" + H + "/" + app + "/acs", true);
                } else if (page.startsWith("certificado")) {
                    Sede.Citizen c = new Sede.Citizen(r.get("datosPadron:nif"), r.get("datosPadron:apellidos"), r.get("datosPadron:nombre"));
                    String doc = padron ? "Certificado de datos del Padrón continuo"
                            : r.has("datosPadron:j_idt132") ? "Datos del Censo Electoral" : "Certificado de inscripción en el Censo Electoral";
                    r.send(200, "application/pdf", Sede.pdf(doc, c, "Instituto Nacional de Estadística",
                            "Domicilio: CL MAYOR 1, 28013 MADRID", "Municipio: MADRID (MADRID)", "Sección: 001  Mesa: U"));
                } else if (logged && (page.startsWith("frmIndex") || page.startsWith("frmPresentacion.jsf") || page.startsWith("frmDatos"))) {
                    r.page("ine/datos.html", "titulo", title, "action", "/" + app + "/pages/certificado.xhtml",
                            "_extra", padron ? "" : ClaveSite.input("datosPadron:j_idt132", "Obtener datos"));
                } else if (page.startsWith("frmIndex") || page.startsWith("frmPresentacion.xhtml")) {
                    r.page("ine/index.html", "titulo", title, "form", padron ? "j_idt13" : "j_idt15", "action", "/" + app + "/pages/frmPresentacion.xhtml");
                } else {
                    r.page("ine/sinSesion.html", "titulo", title);
                }
            });
        }
        Sede.route(H, "/consultaPERE/", r -> {
            String page = r.path.substring(r.path.lastIndexOf('/') + 1);
            Sede.Citizen c = r.who();
            if (page.startsWith("consulta.jsf") && r.post && c != null) {
                r.page("ine/datos.html", "titulo", "Padrón de Españoles Residentes en el Extranjero", "action", "/consultaPERE/certificado.jsf", "_extra", "");
            } else if (page.startsWith("consulta.jsf") && r.post) {
                r.page("ine/pereSinCertificado.html");
            } else if (page.startsWith("certificado")) {
                r.send(200, "application/pdf", Sede.pdf("Certificado de inscripción en el PERE",
                        new Sede.Citizen(r.get("datosPadron:nif"), r.get("datosPadron:apellidos"), r.get("datosPadron:nombre")),
                        "Instituto Nacional de Estadística", "Padrón de Españoles Residentes en el Extranjero",
                        "Consulado: BUENOS AIRES (ARGENTINA)"));
            } else {
                r.page("ine/pereIndex.html");
            }
        });
    }
}
