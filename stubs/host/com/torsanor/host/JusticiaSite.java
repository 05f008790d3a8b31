/*
 * Registers handlers under /cereci/clave/ on sede.mjusticia.gob.es that play the civil-registry
 * certificate requests, choosing the answer by the last path segment. It may answer municipality
 * JSON built from municipios.txt rows (code, province, "|"-separated names numbered from 001),
 * start the Cl@ve login, or show the solicitud page. A request is accepted only when who() gives a
 * citizen, the province and municipality codes resolve, and the date matches dd/MM/yyyy.
 */
package com.torsanor.host;

/**
 * Ministerio de Justicia, sede.mjusticia.gob.es, certificates of the civil registry (129 birth,
 * 130 marriage, requested by ServsJusticia). The municipalities of a province as JSON
 * (obtenerMunicipiosJsonDatosComboDependiente.action, codProvincia2, from sites/municipios.txt);
 * the Cl@ve login (inicio.action → Proxy2 flow → acs); the request form
 * (certificadoNacimiento/certificadoMatrimonio.action) and its answer (enviarSolicitud.action:
 * tipo, codProvincia2, codMunicipio2, fechaNacimiento or fechaMatrimonio dd/MM/yyyy), a page titled
 * "Certificado de Nacimiento/Matrimonio", or carrying data-errores when a field is wrong or there
 * is no login.
 */
final class JusticiaSite {

    static final String H = "sede.mjusticia.gob.es";

    private JusticiaSite() {
    }

    static void register() {
        ClaveSite.acs(H, "/cereci/clave/acs.action", "justicia/autenticado.html");
        Sede.route(H, "/cereci/clave/", r -> {
            String action = r.path.substring(r.path.lastIndexOf('/') + 1);
            if (action.startsWith("obtenerMunicipiosJson")) {
                StringBuilder json = new StringBuilder("[");
                for (String[] prov : Sede.data("municipios.txt")) {
                    if (prov[0].equals(r.get("codProvincia2"))) {
                        String[] names = prov[2].split("\\|");
                        for (int i = 0; i < names.length; i++) {
                            json.append(i == 0 ? "" : ",").append(String.format("{\"cdMunicipio\":\"%03d\",\"dsMunicipio\":\"%s\"}", i + 1, names[i]));
                        }
                    }
                }
                r.send(200, "application/json;charset=UTF-8", json.append("]").toString().getBytes("UTF-8"));
                return;
            }
            Sede.Citizen c = r.who();
            boolean birth = !(action.contains("Matrimonio") || r.get("tipo").equals("matrimonio"));
            String titulo = birth ? "Certificado de Nacimiento" : "Certificado de Matrimonio";
            String campoFecha = birth ? "fechaNacimiento" : "fechaMatrimonio";
            if (action.startsWith("inicio")) {
                ClaveSite.login(r, "https://" + H + "/cereci/clave/acs.action", true);
            } else if (action.startsWith("enviarSolicitud")) {
                String place = place(r.get("codProvincia2"), r.get("codMunicipio2"));
                String fecha = r.get(campoFecha);
                boolean ok = c != null && place != null && fecha.matches("\\d\\d/\\d\\d/\\d{4}");
                r.page("justicia/solicitud.html", "titulo", titulo, "lugar", place == null ? "" : place, "fecha", fecha,
                        "tipo", birth ? "nacimiento" : "matrimonio", "_estado", ok
                        ? "<p class=\"correcto\">Su solicitud se ha registrado con el número " + Math.abs((c.nif + place).hashCode()) + ". Recibirá el certificado en su domicilio.</p>"
                        : "<div class=\"errores\" data-errores=\"true\"><p>Los datos de la solicitud no son correctos o su sesión ha caducado.</p></div>");
            } else if (c != null) {
                r.page("justicia/solicitud.html", "titulo", titulo, "tipo", birth ? "nacimiento" : "matrimonio", "campoFecha", campoFecha, "_estado", "");
            } else {
                r.page("justicia/solicitud.html", "titulo", titulo, "tipo", birth ? "nacimiento" : "matrimonio", "campoFecha", campoFecha,
                        "_estado", "<div class=\"errores\" data-errores=\"true\"><p>Debe identificarse con Cl@ve para solicitar el certificado.</p></div>");
            }
        });
    }

    /** "MUNICIPALITY (PROVINCE)" for the codes of municipios.txt, or null. */
    private static String place(String province, String municipality) throws Exception {
        for (String[] prov : Sede.data("municipios.txt")) {
            String[] names = prov[2].split("\\|");
            if (province.matches("\\d+") && Integer.parseInt(prov[0]) == Integer.parseInt(province) && municipality.matches("\\d+")
                    && Integer.parseInt(municipality) >= 1
                    && Integer.parseInt(municipality) <= names.length) {
                return names[Integer.parseInt(municipality) - 1] + " (" + prov[1] + ")";
            }
        }
        return null;
    }
}
