package com.torsanor.host;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SEPE (ServsSEPE): Prestanet's entry (TipoAutenticadoAction: hidden "sesion" and "ticket"), the
 * certificate type (tipoCertAction), the period or year chosen (SelecTipoAction, kept in the
 * session), the request (TipoSolicitudAction: form class="presentaInfo" whose "xml" field carries
 * the certificate's data) and the certificate from that xml (DescargaCertificadoAction, PDF); the
 * IRPF certificate (CertificadoIRPFWeb: ActionIntro, ActionIRPF → presentaInfo, ActionIRPF with
 * codigoDocumento → PDF). Without a client certificate the entry page has no "sesion" and a
 * request answers class="avisoError".
 */
final class SepeSite {

    private static final Map<String, String> TYPES = Map.of(
            "1", "Certificado de situación", "2", "Certificado de prestación actual",
            "3", "Certificado de importes por periodo", "4", "Certificado de importes anuales");

    private SepeSite() {
    }

    static void register() {
        String h = "sede.sepe.gob.es";
        Sede.route(h, "/DServiciosPrestanetWEB/", r -> {
            String action = r.path.substring(r.path.lastIndexOf('/') + 1);
            Sede.Citizen c = r.who();
            Map<String, String> s = r.session();
            if (action.equals("TipoAutenticadoAction.do")) {
                if (c == null) {
                    r.page("sepe/sinCertificado.html");
                    return;
                }
                s.put("sesion", "S" + System.nanoTime());
                r.page("sepe/tipoAutenticado.html", "sesion", s.get("sesion"), "ticket", "TK" + c.nif.hashCode());
            } else if (action.equals("tipoCertAction.do")) {
                r.page("sepe/tipoCert.html", "tipo", r.get("tipo"));
            } else if (action.equals("SelecTipoAction.do")) {
                s.put("periodo", r.has("age") ? "Año " + r.get("age")
                        : "Desde " + r.get("desdeMes") + "/" + r.get("desdeAge") + " hasta " + r.get("hastaMes") + "/" + r.get("hastaAge"));
                r.page("sepe/tipoCert.html", "tipo", s.get("periodo"));
            } else if (action.equals("TipoSolicitudAction.do")) {
                String type = r.get("type");
                if (c == null || !TYPES.containsKey(type)) {
                    r.page("sepe/aviso.html", "aviso", "No ha sido posible identificarle. Acceda de nuevo con su certificado electrónico.");
                    return;
                }
                String xml = "<certificado><tipo>" + TYPES.get(type) + "</tipo><nif>" + c.nif + "</nif><nombre>" + c.completo()
                        + "</nombre><periodo>" + (type.compareTo("3") >= 0 ? s.getOrDefault("periodo", "") : "") + "</periodo></certificado>";
                r.page("sepe/presentaInfo.html", "action", "DescargaCertificadoAction.do", "type", type, "xml", xml,
                        "xsl", "cert" + type + ".xsl", "huella", Integer.toHexString(xml.hashCode()), "titulo", TYPES.get(type));
            } else if (action.equals("DescargaCertificadoAction.do")) {
                String xml = r.get("xml");
                r.send(200, "application/pdf", Sede.pdf(tag(xml, "tipo"), new Sede.Citizen(tag(xml, "nif"), tag(xml, "nombre"), ""),
                        "Servicio Público de Empleo Estatal", "Prestación: por desempleo de nivel contributivo",
                        "Situación: " + (tag(xml, "periodo").isEmpty() ? "beneficiario de prestación" : tag(xml, "periodo")),
                        "Huella: " + r.get("huella")));
            } else {
                r.page("sepe/sinCertificado.html");
            }
        });
        Sede.route(h, "/CertificadoIRPFWeb/", r -> {
            Sede.Citizen c = r.who();
            if (c == null) {
                r.page("sepe/aviso.html", "_cabecera", "<h3>Aviso</h3>", "aviso", "No ha sido posible identificarle. Acceda de nuevo con su certificado electrónico.");
            } else if (r.path.endsWith("ActionIRPF.do") && r.has("codigoDocumento")) {
                // This stub certifies the same fixed income and withholding amounts for every
                // citizen and any year given, whereas SEPE's own IRPF certificate reports the
                // figures of the citizen's own benefits.
                r.pdf("Certificado de retenciones e ingresos a cuenta del IRPF. Ejercicio " + r.get("anyo"),
                        "Servicio Público de Empleo Estatal", "Rendimientos del trabajo: 6.420,00 euros", "Retenciones: 385,20 euros");
            } else if (r.path.endsWith("ActionIRPF.do")) {
                r.page("sepe/presentaInfo.html", "action", "ActionIRPF.do", "type", "IRPF", "xml", r.get("anyo"), "xsl", "irpf.xsl",
                        "huella", r.get("ticket"), "titulo", "Certificado de IRPF del ejercicio " + r.get("anyo"));
            } else {
                r.page("sepe/irpf.html", "ticket", r.get("ticket"));
            }
        });
    }

    private static String tag(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }
}
