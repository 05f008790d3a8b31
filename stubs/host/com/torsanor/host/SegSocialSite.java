package com.torsanor.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Seguridad Social, w2.seg-social.es (ServsSegSocial, ServsSegSocial_2022): the home page, then
 * /ProsaInternet/OnlineAccess by ARQ.IDAPP: the working life and employment reports (INAF0004,
 * link class "marg-t-2 pr_enlaceVentana"), the affiliation and identification documents
 * (INAF0007/INAF0008, ViewDoc link), the certificate of being up to date with payments (AESRCC03:
 * two ARQOnSubmitForm steps, continue then print, each carrying ARQ.SPM.TICKET) and the contact
 * data (XV204300, form #formDatos, kept per NIF once confirmed). ViewDoc gives the PDFs. Without a
 * client certificate the home page shows class="mensajeError" and OnlineAccess "noAuthError".
 */
final class SegSocialSite {

    private static final Map<String, String[]> contacts = new ConcurrentHashMap<>();
    private static final Map<String, String> DOCS = Map.of(
            "VidaLaboral", "Informe de vida laboral",
            "SituacionLaboral", "Informe de situación laboral actual",
            "DocumentoAfiliacion", "Documento de afiliación a la Seguridad Social",
            "DatosIdentificativos", "Informe de datos identificativos",
            "CertCorrientePagos", "Certificado de estar al corriente en las obligaciones de la Seguridad Social");

    private SegSocialSite() {
    }

    static void register() {
        String h = "w2.seg-social.es";
        Sede.route(h, "/", r -> r.page("segsocial/home.html", "_error", r.who() == null ? "<div class=\"mensajeError\">Para acceder a los"
                + " servicios de la Sede Electrónica es necesario un certificado electrónico reconocido.</div>" : ""));
        Sede.route(h, "/ProsaInternet/OnlineAccess", r -> {
            Sede.Citizen c = r.who();
            String app = r.get("ARQ.IDAPP");
            if (c == null) {
                r.page("segsocial/noAuth.html");
            } else if (r.has("SPM.ACC.ACEPTAR")) {
                contacts.put(c.nif, new String[] {r.get("TFNO"), r.get("TFNO_MOVIL"), r.get("emailDIRECCION_EMAIL")});
                r.page("segsocial/acuse.html", "fijo", r.get("TFNO"), "movil", r.get("TFNO_MOVIL"), "email", r.get("emailDIRECCION_EMAIL"));
            } else if (r.has("SPM.ACC.AC_IMPRIMIR")) {
                document(r, "CertCorrientePagos");
            } else if (r.has("SPM.ACC.AC_CONTINUAR")) {
                r.page("segsocial/arqForm.html", "paso", "Imprimir certificado", "accion", "IMPRIMIR", "ticket", "T2" + System.nanoTime());
            } else if (app.equals("AESRCC03")) {
                r.page("segsocial/arqForm.html", "paso", "Solicitud de certificado", "accion", "CONTINUAR", "ticket", "T1" + System.nanoTime());
            } else if (app.equals("INAF0004")) {
                document(r, r.get("INFORME").equals("INAF0001") ? "SituacionLaboral" : "VidaLaboral");
            } else if (app.equals("INAF0007") || app.equals("INAF0008")) {
                document(r, app.equals("INAF0007") ? "DocumentoAfiliacion" : "DatosIdentificativos");
            } else if (app.equals("XV204300")) {
                String[] k = contacts.getOrDefault(c.nif, new String[] {"910000000", "600000000", ""});
                r.page("segsocial/contacto.html", "fijo", k[0], "movil", k[1], "email", k[2], "ticket", "T3" + System.nanoTime());
            } else {
                r.page("segsocial/noAuth.html");
            }
        });
        Sede.route(h, "/ProsaInternet/ViewDoc", r -> {
            String title = DOCS.get(r.get("DOC"));
            if (r.who() == null || title == null) {
                r.page("segsocial/noAuth.html");
                return;
            }
            r.pdf(title, "Tesorería General de la Seguridad Social",
                    "Número de la Seguridad Social: 28/" + r.who().nif.replaceAll("\\D", ""),
                    "Situación: alta en el Régimen General desde 01/09/2010");
        });
    }

    private static void document(Sede.Req r, String doc) throws Exception {
        r.page("segsocial/documento.html", "titulo", DOCS.get(doc), "doc", doc);
    }
}
