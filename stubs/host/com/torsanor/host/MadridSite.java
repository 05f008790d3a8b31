package com.torsanor.host;

/**
 * Ayuntamiento de Madrid, sede.madrid.es (ServsAytoMadrid): one page per service (personal data,
 * taxes, pending fines with the link to their history, registry entries, census certificate),
 * picked by the portal's menuitem, and the fine history (POST template.PAGE/MultasNav/). Each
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
            } else if (p.contains("/template.PAGE/MultasNav/")) {
                r.page("madrid/multasHistorico.html");
            } else if (p.contains("menuitem.0d1df42f")) {
                r.page("madrid/tributos.html");
            } else if (p.contains("menuitem.29e9b77c")) {
                r.page("madrid/multas.html");
            } else if (p.contains("menuitem.0565b7da")) {
                r.page("madrid/registro.html");
            } else if (p.contains("menuitem.378c1b11")) {
                r.page("madrid/padron.html");
            } else {
                r.page("madrid/datos.html");
            }
        });
    }
}
