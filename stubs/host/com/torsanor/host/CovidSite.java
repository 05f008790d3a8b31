package com.torsanor.host;

import java.util.Map;

/**
 * Sanidad, certificado COVID digital de la UE, cvd.sanidad.gob.es (ServsSanidadCovid): /peticion
 * sends to Cl@ve (Proxy2 flow); the return (/acs) shows the form with javax.faces.ViewState. The
 * JSF AJAX posts to sede.xhtml answer by javax.faces.source: a partial response holding the new
 * ViewState (type of certificate, wallet check) or a &lt;redirect url&gt; to the next step, whose
 * page holds the next ViewState; the birth date and e-mail are kept, the last step registers the
 * request. Without the Cl@ve session sede.xhtml redirects to the expired-session page.
 */
final class CovidSite {

    static final String BASE = "/cvdcovid/cvdcovid-formulario/";
    private static final Map<String, String> NEXT = Map.of(
            "j_idt18:j_idt53", "paso2", "j_idt18:j_idt67", "paso3", "j_idt18:j_idt118", "paso4",
            "j_idt18:j_idt173", "paso5", "j_idt18:j_idt181", "confirmacion");

    private CovidSite() {
    }

    static void register() {
        String h = "cvd.sanidad.gob.es";
        ClaveSite.acs(h, BASE + "acs", "covid/paso.html");
        Sede.route(h, BASE, r -> {
            String page = r.path.substring(BASE.length());
            Map<String, String> s = r.session();
            String vs = "vs" + System.nanoTime();
            if (page.equals("peticion")) {
                ClaveSite.login(r, "https://" + h + BASE + "acs", true);
            } else if (page.equals("sede.xhtml")) {
                String source = r.get("javax.faces.source");
                if (!s.containsKey("nif")) {
                    r.send(200, "text/xml; charset=UTF-8", redirect("sesionCaducada"));
                } else if (NEXT.containsKey(source)) {
                    if (r.has("j_idt18:fechaNacimientoSol_input")) {
                        s.put("fechaNacimiento", r.get("j_idt18:fechaNacimientoSol_input"));
                    }
                    if (r.has("j_idt18:email")) {
                        s.put("email", r.get("j_idt18:email"));
                    }
                    r.send(200, "text/xml; charset=UTF-8", redirect(NEXT.get(source)));
                } else {
                    r.send(200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><partial-response id=\"j_id1\"><changes>"
                            + "<update id=\"panelVacu\"><input type=\"hidden\" name=\"javax.faces.ViewState\" id=\"j_id1:javax.faces.ViewState:0\" value=\""
                            + vs + "\"></update></changes></partial-response>").getBytes("UTF-8"));
                }
            } else if (page.equals("confirmacion") && s.containsKey("nif")) {
                r.page("covid/confirmacion.html", "fecha", s.getOrDefault("fechaNacimiento", ""), "email", s.getOrDefault("email", ""));
            } else if (page.startsWith("paso") && s.containsKey("nif")) {
                r.page("covid/paso.html", "paso", page.substring(4), "viewState", vs);
            } else {
                r.page("covid/sesionCaducada.html");
            }
        });
    }

    private static byte[] redirect(String page) throws Exception {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><partial-response id=\"j_id1\"><redirect url=\"" + BASE + page
                + "\"></redirect></partial-response>").getBytes("UTF-8");
    }
}
