package com.torsanor.host;

import java.util.Map;

/**
 * Carpeta de salud de la Comunidad de Madrid (ServsCamSalud): login page, certificate access
 * (POST /cavi/mvc/inicio/cert), the clinical information page with its four "?listpdf=" links,
 * and each list as PDF. Without a client certificate every page is the login one ("Acceso con
 * certificado digital") and offers no list.
 */
final class CamSaludSite {

    private static final Map<String, String> LISTS = Map.of(
            "AlergiaReacciones", "Alergias y reacciones adversas",
            "InfoclinicaIncapacidad", "Periodos de incapacidad temporal",
            "InfoclinicaEpisodios", "Problemas de salud",
            "Vacuna", "Vacunas administradas");

    private CamSaludSite() {
    }

    static void register() {
        Sede.route("www.carpetavirtual.sanidadmadrid.org", "/cavi/mvc/", r -> {
            Sede.Citizen c = r.who();
            String list = r.get("listpdf");
            if (c == null || r.path.endsWith("/login")) {
                r.page("camsalud/login.html");
            } else if (r.path.endsWith("/infoclinica") && LISTS.containsKey(list)) {
                r.pdf("Carpeta de Salud. " + LISTS.get(list), "Servicio Madrileño de Salud",
                        "Código de identificación personal (CIPA): " + Math.abs(c.nif.hashCode()), "Listado: " + LISTS.get(list),
                        list.equals("Vacuna") ? "Gripe estacional - 15/10/2023 - Centro de Salud" : "Sin registros en el periodo consultado");
            } else {
                r.page("camsalud/infoclinica.html");
            }
        });
    }
}
