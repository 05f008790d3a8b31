package com.torsanor.host;

/**
 * Ayuntamiento de Madrid, sede.madrid.es (ServsAytoMadrid): one page per service (personal data,
 * taxes, pending fines with the link to their history, registry entries, census certificate with
 * its padrón portlet link), picked by the portal's menuitem, the fine history (POST
 * template.PAGE/MultasNav/) and the volante PDF (the portlet POST with tipoVolante=I). Each
 * page has one &lt;main&gt; holding .tributes (.summary-intro, .table). Without a client
 * certificate the &lt;main&gt; asks to log in and has no .tributes (the service reports an expired
 * session).
 */
final class MadridSite {

    private MadridSite() {
    }

    static void register() {
        Sede.route("sede.madrid.es", "/portal/site/tramites/", r -> {
            String p = r.path;
            if (r.who() == null) {
                r.page("madrid/acceso.html");
            } else if (r.post && r.has("javax.portlet.sync") && r.get("tipoVolante").equals("I")) {
                r.pdf("Volante de empadronamiento", "Ayuntamiento de Madrid", "Domicilio: CL MAYOR 1, 28013 MADRID", "Distrito: 01 Centro", "Fecha de alta: 01/09/2010");
            } else if (p.contains("/template.PAGE/MultasNav/")) {
                r.page("madrid/multasHistorico.html");
            } else if (p.contains("menuitem.0d1df42f")) {
                r.page("madrid/tributos.html");
            } else if (p.contains("menuitem.29e9b77c")) {
                r.page("madrid/multas.html");
            } else if (p.contains("menuitem.0565b7da")) {
                r.page("madrid/registro.html");
            } else if (p.contains("menuitem.378c1b11")) {
                r.page("madrid/padron.html", "sync", java.util.UUID.randomUUID().toString().replace("-", ""));
            } else {
                r.page("madrid/datos.html");
            }
        });
    }
}
