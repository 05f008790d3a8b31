package com.torsanor.host;

/**
 * The replacement government sites on {@link HostServer}, for the services that fetch the pages
 * themselves (notes/B-services.md §1-2): Cl@ve, AEAT, Seguridad Social, TUSS, Catastro, SEPE, INE,
 * Mi Carpeta, Justicia, Sanidad (COVID certificate), Carpeta de Salud de Madrid and the
 * Ayuntamiento de Madrid. The pages are filled from the request: the citizen from the client
 * certificate (or the Cl@ve login), years, dates and fields from the query or the form.
 */
public final class GovSites {

    private GovSites() {
    }

    /** Starts the server with every site. */
    public static void start() throws Exception {
        HostServer.start();
        register();
    }

    public static void register() {
        ClaveSite.register();
        AeatSite.register();
        SegSocialSite.register();
        TussSite.register();
        CatastroSite.register();
        SepeSite.register();
        IneSite.register();
        MiCarpetaSite.register();
        JusticiaSite.register();
        CovidSite.register();
        CamSaludSite.register();
        MadridSite.register();
    }
}
