/*
 * Serves each row of ROUTES as a fixed answer on HostServer, with ISO-8859-1 for the education
 * host and UTF-8 for all others. A request's query fields, and its form body unless the body is
 * multipart, go into one field map, so a body field overrides a query field of the same name. The
 * citizen is read from the TLS client certificate first, and only when there is none from the
 * document id in the doc field. Filling a {doc} placeholder mints a new UUID and, when a citizen
 * is known, stores it in the shared DOCS map. That id is how a later download finds its holder, so
 * a download link only resolves if the page that carried it was served to a certified citizen.
 * Apart from name and NIF, every citizen gets the same tables, figures and PDF lines.
 */
package com.torsanor.host;

import com.sun.net.httpserver.HttpExchange;


import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sites the app opens in a WebView (the WV services, and Barcelona's dialog) on HostServer:
 * their entry pages, the pages these lead to and the PDFs they issue, from one route table. The
 * citizen (name and NIF) comes from the TLS client certificate; a download link carries a doc id
 * that stands for the citizen, as the download manager sends no certificate. No page needs
 * JavaScript: logins answer with redirects, and the pages hold plain links and forms. The pages
 * are in UTF-8, except the Ministerio de Educación's, which that site serves in ISO-8859-1.
 * Madrid (sede.madrid.es) and the Madrid health folder (carpetavirtual) are left to the sites of
 * their non-WebView siblings, whose entry URLs are the same.
 */
public final class WebViewSites {

    private static final String W = "{who}";
    private static final String BCN = "w30.bcn.cat";
    private static final String FUEN = "sede.ayto-fuenlabrada.es";
    private static final String AOC = "identitats.aoc.cat";
    private static final String DGT = "sede-org.dgt.gob.es";
    private static final String DGTC = "sedeclave.dgt.gob.es";
    private static final String MEC = "sede.educacion.gob.es";
    private static final String COVID = "cvd-cc.sanidad.gob.es";
    private static final String IMP = "portal.seg-social.gob.es";
    private static final String AEAT = "www2.agenciatributaria.gob.es";

    /**
     * host, path prefix, answer: "page|title|html", "go|location", "login|location with a
     * certificate|location without", "pdf|title|line;line", "b64|title|line;line" (the PDF in
     * Base64). {name}, {nif}, {who}, {q:field} (a query or form field) and {doc} (a new document id
     * for the citizen) are filled in.
     */
    private static final String[][] ROUTES = {
        // Ayuntamiento de Barcelona (ServsAytoBarna, a WebView in a dialog)
        {BCN, "/APPS/portaltramits/portal/login/default.html", "page|Portal de tràmits|<p>Identifiqueu-vos per accedir a la carpeta ciutadana.</p>"
            + "<a href=\"/APPS/portaltramits/portal/authentication/default.html?FROM_SITE_PARAM=displayLoginCitizenFolder&amp;authenticationTypeChoosen=2&amp;loginTarget=folder&amp;continuarc=Continuar+amb+certificat\">Continuar amb certificat</a>"},
        {BCN, "/APPS/portaltramits/portal/authentication/", "login|/APPS/portaltramits/carpeta/default.html|/APPS/portaltramits/portal/login/incorrectlogin.html"},
        {BCN, "/APPS/portaltramits/portal/login/incorrectlogin", "page|Error d'identificació|<p>No s'ha pogut validar el certificat digital.</p>"},
        {BCN, "/APPS/portaltramits/carpeta/", "page|Carpeta ciutadana|" + W + "<ul><li><a href=\"/APPS/ptbsircarpeta/dadesPadroAc.do?do=dadesResidencia\">Dades de residència</a></li>"
            + "<li><a href=\"/APPS/ptbsircarpeta/llistatImmoblesAc.do?arbitri=CT\">Immobles</a></li><li><a href=\"/APPS/ptbsircarpeta/multesPendentsAc.do?do=obtenirMultesPendents\">Multes pendents</a></li>"
            + "<li><a href=\"/APPS/ptbsircarpeta/multesPagadesAc.do?do=obtenirMultesPagades\">Multes pagades</a></li></ul>"},
        {BCN, "/APPS/ptbsircarpeta/dadesPadroAc.do", "page|Dades de residència|" + W + "<table><tr><th>Adreça</th><td>C. de la Diputació, 120, 3r 1a, 08015 Barcelona</td></tr><tr><th>Districte</th><td>Eixample</td></tr><tr><th>Data d'alta</th><td>14/03/2012</td></tr></table>"},
        {BCN, "/APPS/ptbsircarpeta/llistatImmoblesAc.do", "page|Immobles|" + W + "<table><tr><th>Referència cadastral</th><th>Adreça</th></tr><tr><td>0619104DF3801H0012XR</td><td>C. de la Diputació, 120, 3r 1a</td></tr></table>"},
        {BCN, "/APPS/ptbsircarpeta/multesPendentsAc.do", "page|Multes pendents|" + W + "<p>No teniu multes pendents de pagament.</p>"},
        {BCN, "/APPS/ptbsircarpeta/multesPagadesAc.do", "page|Multes pagades|" + W + "<table><tr><th>Data</th><th>Import</th></tr><tr><td>05/02/2021</td><td>100,00 €</td></tr></table>"},
        // Ayuntamiento de Fuenlabrada (ServsAytoFuenlabrada_WV: "descarga" saves the PDF)
        {FUEN, "/sede/", "page|Sede electrónica del Ayuntamiento de Fuenlabrada|" + W + "<ul><li><a href=\"/carpeta/\">Mi carpeta</a></li><li><a href=\"/padron/\">Padrón municipal</a></li><li><a href=\"/ovt/\">Oficina virtual tributaria</a></li></ul>"},
        {FUEN, "/carpeta/", "page|Mi carpeta ciudadana|" + W + "<p>No tiene expedientes en curso.</p><a href=\"/padron/\">Padrón municipal</a>"},
        {FUEN, "/padron/", "page|Padrón municipal de habitantes|" + W + "<form id=\"volante\" method=\"post\" action=\"/padron/solicitud\"><input type=\"hidden\" name=\"tipo\" value=\"volante\"><input type=\"submit\" value=\"Solicitar volante\"></form>"},
        {FUEN, "/padron/solicitud", "page|Volante de empadronamiento|" + W + "<p>Su solicitud ha quedado registrada.</p><a href=\"/padron/descarga?doc={doc}\">Descargar volante (PDF)</a>"},
        {FUEN, "/padron/descarga", "pdf|Volante de empadronamiento|Ayuntamiento de Fuenlabrada;Domicilio: C/ Leganés, 12, 2º B, 28945 Fuenlabrada;Fecha de alta en el padrón: 02/09/2015"},
        {FUEN, "/ovt/", "page|Oficina virtual tributaria|" + W + "<table><tr><th>Concepto</th><th>Importe</th><th>Estado</th></tr><tr><td>IBI 2023</td><td>312,40 €</td><td>Pagado</td></tr></table>"},
        // Ayuntamiento de Murcia (ServsAytoMurcia_WV: "listpdf=" goes to the download manager)
        {"sede.murcia.es", "/", "page|Sede electrónica del Ayuntamiento de Murcia|<a href=\"/carpeta/\">Mi carpeta</a>"},
        {"sede.murcia.es", "/carpeta/", "page|Mi carpeta|" + W + "<a href=\"/carpeta/documento?listpdf=volante&amp;doc={doc}\">Volante de empadronamiento (PDF)</a>"},
        {"sede.murcia.es", "/carpeta/documento", "pdf|Volante de empadronamiento|Ayuntamiento de Murcia;Domicilio: Plaza de Belluga, 1, 30004 Murcia;Fecha de alta en el padrón: 11/05/2010"},
        // AOC identity (Sabadell's start; Tarragona's login form)
        {AOC, "/o/oauth2/auth", "page|VÀLid - Identificació digital|" + W + "<a href=\"{q:redirect_uri}?code=4/{doc}&amp;state={q:state}\">Continuar</a>"},
        {AOC, "/o/oauth2/cert", "login|https://tramits.tarragona.cat/valid.aspx?code=4/{doc}|/o/oauth2/error"},
        {AOC, "/o/oauth2/error", "page|Error d'identificació|<p>No s'ha presentat cap certificat digital.</p>"},
        // Ajuntament de Sabadell (ServsAytoSabadell_WV)
        {"seu.sabadell.cat", "/opensiac/action/valid", "go|/opensiac/action/main?method=enter"},
        {"seu.sabadell.cat", "/opensiac/action/certlogin", "login|/opensiac/action/main?method=enter|/opensiac/action/error"},
        {"seu.sabadell.cat", "/opensiac/action/main", "page|Seu electrònica de l'Ajuntament de Sabadell|" + W + "<a href=\"/opensiac/action/expedients?method=llistat\">Els meus expedients</a>"},
        {"seu.sabadell.cat", "/opensiac/action/expedients", "page|Els meus expedients|" + W + "<table><tr><th>Expedient</th><th>Estat</th></tr><tr><td>2023/0457 Volant de padró</td><td>Resolt</td></tr></table>"},
        {"seu.sabadell.cat", "/opensiac/action/error", "page|Error d'identificació|<p>No s'ha pogut identificar el certificat.</p>"},
        // Ajuntament de Tarragona (ServsAytoTarragona_WV reads #aspnetForm, then #loginform)
        {"tramits.tarragona.cat", "/MevaCarpeta.aspx", "page|La meva carpeta|<form id=\"aspnetForm\" method=\"post\" action=\"MevaCarpeta.aspx\"><input type=\"hidden\" name=\"__VIEWSTATE\" value=\"{doc}\">"
            + "<input type=\"hidden\" name=\"__EVENTTARGET\" value=\"\">" + W + "<a href=\"Expedients.aspx\">Els meus expedients</a></form>"
            + "<form id=\"loginform\" method=\"post\" action=\"https://identitats.aoc.cat/o/oauth2/cert\"><input type=\"hidden\" name=\"identifier_type\" value=\"NIF\"><input type=\"submit\" name=\"certificat\" value=\"Accedir amb certificat\"></form>"},
        {"tramits.tarragona.cat", "/valid.aspx", "go|/ControlAcces.aspx?code=1/{doc}&refresh_token={doc}"},
        {"tramits.tarragona.cat", "/ControlAcces.aspx", "go|/MevaCarpeta.aspx"},
        {"tramits.tarragona.cat", "/Expedients.aspx", "page|Els meus expedients|" + W + "<table><tr><th>Expedient</th><th>Estat</th></tr><tr><td>Llicència d'obres menors 2023/118</td><td>En tràmit</td></tr></table>"},
        // Ayuntamiento de Zaragoza (ServsAytoZaragoza_WV)
        {"firmasso2.zaragoza.es", "/identityServer/IndentityServlet", "login|{q:SSO_PeticionOriginal}|{q:SSO_PAGINA_ERROR}"},
        {"www.zaragoza.es", "/seaV2Ciudadano/inicio.faces", "page|Sede electrónica - Área personal|" + W + "<ul><li><a href=\"/seaV2Ciudadano/expedientes.faces\">Mis expedientes</a></li><li><a href=\"/seaV2Ciudadano/padron.faces\">Mis datos de padrón</a></li></ul>"},
        {"www.zaragoza.es", "/seaV2Ciudadano/expedientes.faces", "page|Mis expedientes|" + W + "<table><tr><th>Expediente</th><th>Estado</th></tr><tr><td>0045218/2023 Tarjeta de estacionamiento</td><td>Resuelto</td></tr></table>"},
        {"www.zaragoza.es", "/seaV2Ciudadano/padron.faces", "page|Mis datos de padrón|" + W + "<p>Domicilio: Plaza del Pilar, 18, 50003 Zaragoza</p>"},
        // INE (ServsINE_WV: a URL with ".pdf" goes to the download manager)
        {"sede.ine.gob.es", "/censoElectoralTramitesVxCWeb", "page|Solicitud de voto por correo|" + W + "<p>Su solicitud ha sido registrada.</p><a href=\"/censoElectoralTramitesVxCWeb/solicitud.pdf?doc={doc}\">Justificante de la solicitud (PDF)</a>"},
        {"sede.ine.gob.es", "/censoElectoralTramitesVxCWeb/solicitud.pdf", "pdf|Solicitud de voto por correo|Instituto Nacional de Estadística - Oficina del Censo Electoral;Estado: registrada"},
        {"sede.ine.gob.es", "/ss/Satellite", "page|Sede electrónica del INE - Trámites|" + W + "<a href=\"/ss/documentos/certificado.pdf?doc={doc}\">Certificado de inscripción en el censo electoral (PDF)</a>"},
        {"sede.ine.gob.es", "/ss/documentos/", "pdf|Certificado de inscripción en el censo electoral|Instituto Nacional de Estadística - Oficina del Censo Electoral;Sección: 2807901042"},
        // Ministerio de Educación (ServsMECD: "descargarDocumento.action" is downloaded)
        {MEC, "/portada.html", "page|Sede electrónica del Ministerio de Educación|<a href=\"/sede/login/plogin.jjsp\">Acceder con certificado electrónico</a>"},
        {MEC, "/sede/login/plogin.jjsp", "page|Mi sede|" + W + "<ul><li><a href=\"/sede/login/seleccionarConvocatoria.jjsp?convocatoriaForm.id=617\">Correspondencia de títulos con el nivel MECES</a></li><li><a href=\"/enotificaciones/entradagest.do\">Notificaciones</a></li></ul>"},
        {MEC, "/sede/login/seleccionarConvocatoria.jjsp", "page|Registro de títulos|" + W + "<form id=\"acceso\" method=\"post\" action=\"/registrotitulos/gestionTitulos/consultarTitulos.action\"><input type=\"hidden\" name=\"convocatoria\" value=\"{q:convocatoriaForm.id}\"><input type=\"submit\" value=\"Acceder\"></form>"},
        {MEC, "/registrotitulos/gestionTitulos/", "page|Mis títulos|" + W + "<table><tr><th>Título</th><th>Universidad</th><th>Año</th><th>MECES</th></tr><tr><td>Licenciado en Derecho</td><td>Universidad Complutense de Madrid</td><td>2004</td><td>3</td></tr></table>"
            + "<a href=\"/registrotitulos/gestionTitulos/descargarDocumento.action?doc={doc}\">Certificado de correspondencia (PDF)</a>"},
        {MEC, "/registrotitulos/gestionTitulos/descargarDocumento.action", "pdf|Certificado de correspondencia con el nivel MECES|Título: Licenciado en Derecho;Universidad Complutense de Madrid (2004);Nivel MECES: 3 (Máster)"},
        {MEC, "/enotificaciones/entradagest.do", "page|Notificaciones electrónicas|" + W + "<p>No tiene notificaciones pendientes.</p>"},
        // SEPE (ServsSEPE_WV: "DescargaCertificadoAction" goes to the download manager)
        {"sede.sepe.gob.es", "/portalSede/flows/inicio", "page|Sede electrónica del SEPE|" + W + "<a href=\"/portalSede/flows/certificados\">Obtener certificados</a>"},
        {"sede.sepe.gob.es", "/portalSede/flows/certificados", "page|Certificados|<ul><li><a href=\"/portalSede/flows/DescargaCertificadoAction.do?tipo=situacion&amp;doc={doc}\">Certificado de situación</a></li>"
            + "<li><a href=\"/portalSede/flows/DescargaCertificadoAction.do?tipo=prestacion&amp;doc={doc}\">Certificado de prestación actual</a></li></ul>"},
        {"sede.sepe.gob.es", "/portalSede/flows/DescargaCertificadoAction.do", "pdf|Certificado del Servicio Público de Empleo Estatal|Certificado: {q:tipo};Situación: demandante de empleo no ocupado"},
        // Sanidad, COVID certificate (ServsSanidadCovid_WV and its certificate variant)
        {COVID, "/cvdcovid/cvdcovid-formulario/loginCert", "page|Certificado COVID Digital de la UE|" + W + "<form id=\"solicitud\" method=\"post\" action=\"sede.xhtml\"><input type=\"hidden\" name=\"tipoCertificado\" value=\"vacunacion\"><input type=\"submit\" value=\"Solicitar\"></form>"},
        {COVID, "/cvdcovid/cvdcovid-formulario/sede.xhtml", "page|Certificado COVID Digital de la UE|" + W + "<p>Su certificado de {q:tipoCertificado} está disponible.</p><a href=\"/cvdcovid/cvdcovid-formulario/descarga?doc={doc}\">Descargar certificado (PDF)</a>"},
        {COVID, "/cvdcovid/cvdcovid-formulario/descarga", "pdf|Certificado COVID Digital de la UE|Certificado de vacunación;Dosis: 2/2;Vacuna: Comirnaty"},
        {"sede.mscbs.gob.es", "/notifica/logincert.do", "page|Notificaciones del Ministerio de Sanidad|" + W + "<p>No tiene notificaciones pendientes.</p>"},
        // DGT (ServsSedeDGT_2020)
        {DGT, "/sede-electronica/es/mi_dgt/index.shtml", "page|Mi DGT|" + W + "<ul><li><a href=\"/es/mi_dgt/vehiculos/index.shtml\">Mis vehículos</a></li><li><a href=\"/es/mi_dgt/permisos/index.shtml\">Mis permisos y puntos</a></li></ul>"},
        {DGT, "/es/mi_dgt/index.shtml", "go|/sede-electronica/es/mi_dgt/index.shtml"},
        {DGT, "/es/mi_dgt/vehiculos/", "page|Mis vehículos|" + W + "<table><tr><th>Matrícula</th><th>Vehículo</th><th>ITV</th></tr><tr><td>1234 BCD</td><td>SEAT IBIZA (2016)</td><td>Vigente hasta 03/2025</td></tr></table>"},
        {DGT, "/es/mi_dgt/permisos/", "page|Mis permisos y puntos|" + W + "<p>Permiso B desde 12/06/2005. Saldo: 15 puntos.</p>"},
        {DGTC, "/WEB_COPACI3/", "page|Certificado de antecedentes de conductor|" + W + "<p>Saldo de puntos: 15. No constan sanciones graves ni muy graves.</p>"},
        {DGTC, "/WEB_IWPS5_INET/", "page|Mis multas|" + W + "<p>No constan multas pendientes de pago.</p>"},
        {DGTC, "/WEB_INTV_INTER/", "page|Informe de vehículo|" + W + "<p>1234 BCD SEAT IBIZA: sin cargas ni embargos. Titular: {name}.</p>"},
        // Seguridad Social, Importass (ServsSegSocial_2022_WV: the documents come as Base64)
        {IMP, "/wps/portal/importass/", "login|/wps/myportal/importass/importass/personal/|/wps/portal/acceso/sinCertificado.html"},
        {IMP, "/wps/portal/acceso/sinCertificado.html", "page|Importass|<p>Para acceder necesita un certificado electrónico.</p>"},
        {IMP, "/wps/myportal/importass/importass/personal/", "page|Importass - Mis datos|" + W + "<ul><li><a href=\"/wps/myportal/importass/importass/tramites/accion!AC_DESC?informe=VIDA_LABORAL&amp;doc={doc}\">Informe de vida laboral</a></li>"
            + "<li><a href=\"/wps/myportal/importass/importass/tramites/documento?accion=AC_GENERAR_DOCUMENTO&amp;informe=DOCUMENTO_AFI&amp;doc={doc}\">Documento de afiliación</a></li></ul>"},
        {IMP, "/wps/myportal/importass/importass/tramites/", "b64|Informe de la Seguridad Social|Documento: {q:informe};Situación: alta en el Régimen General desde 01/09/2016"},
        // Tu Seguridad Social (ServsTUSS_WV: "Certificados/Certificado" with paso=2, or "=NEinforme")
        {"sede-tu.seg-social.gob.es", "/wps/portal/tussR/!ut/p/z1/", "page|Tu Seguridad Social|" + W + "<ul><li><a href=\"/wps/myportal/tussR/tuss/Certificados/Certificado?tipoCertificado=TSE&amp;paso=1&amp;doc={doc}\">Certificado provisional de la Tarjeta Sanitaria Europea</a></li>"
            + "<li><a href=\"/wps/myportal/tussR/tuss/Certificados/Jubilacion?accion=NEinforme&amp;doc={doc}\">Informe de jubilación</a></li></ul>"},
        {"sede-tu.seg-social.gob.es", "/wps/myportal/tussR/tuss/Certificados/", "pdf|Tu Seguridad Social|Documento: {q:tipoCertificado}{q:accion};Instituto Nacional de la Seguridad Social"},
        // Agencia Tributaria, personal area (ServsAEAT_WV: the CSV viewer "VisualizaSc" is downloaded)
        {AEAT, "/wlpl/BUCV-JDIT/AutenticaDniNieContrasteh", "login|{q:ref}|/wlpl/BUCV-JDIT/SinCertificado"},
        {AEAT, "/wlpl/BUCV-JDIT/SinCertificado", "page|Agencia Tributaria - Identificación|<p>No se ha presentado un certificado electrónico válido.</p>"},
        {AEAT, "/wlpl/OVCT-CXEW/SelectorAcceso", "go|{q:ref}"},
        {AEAT, "/wlpl/DFPA-D182/SvVisDF21Net", "page|Datos fiscales. Ejercicio 2021|" + W + "<table><tr><th>Rendimientos del trabajo</th><td>24.350,00 €</td></tr><tr><th>Retenciones</th><td>3.120,45 €</td></tr></table>"
            + "<a href=\"/wlpl/inwinvoc/es.aeat.dit.adu.eeca.catalogo.VisualizaSc?COMPLETA=SI&amp;ORIGEN=D&amp;doc={doc}\">Descargar datos fiscales (PDF)</a>"},
        {AEAT, "/wlpl/inwinvoc/es.aeat.dit.adu.eeca.catalogo.VisualizaSc", "pdf|Datos fiscales. Ejercicio 2021|Rendimientos del trabajo: 24.350,00 EUR;Retenciones: 3.120,45 EUR"},
    };

    /** doc id → citizen */
    private static final Map<String, Sede.Citizen> DOCS = new ConcurrentHashMap<>();

    private WebViewSites() {
    }

    /** Registers the routes on HostServer. */
    public static void register() {
        for (String[] r : ROUTES) {
            Charset cs = r[0].equals(MEC) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
            HostServer.route(r[0], r[1], ex -> answer(ex, r[2], cs));
        }
    }

    private static void answer(HttpExchange ex, String spec, Charset cs) throws IOException {
        Map<String, String> f = HostServer.fields(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.isEmpty() && !String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart")) {
            f.putAll(HostServer.fields(body));
        }
        X509Certificate cert = HostServer.clientCertificate(ex);
        Sede.Citizen who = cert == null ? null : Sede.Citizen.of(cert);
        if (who == null) {
            who = DOCS.get(f.getOrDefault("doc", ""));
        }
        String[] a = spec.split("\\|");
        switch (a[0]) {
            case "page":
                String html = "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"" + cs.name() + "\"><title>" + a[1] + "</title></head><body><h1>"
                        + a[1] + "</h1>" + fill(a[2], f, who, true) + "</body></html>";
                HostServer.send(ex, 200, "text/html; charset=" + cs.name(), html.getBytes(cs));
                break;
            case "go":
            case "login":
                ex.getResponseHeaders().set("Location", fill(a[a[0].equals("go") || who != null ? 1 : 2], f, who, false));
                HostServer.send(ex, 302, "text/plain", new byte[0]);
                break;
            default:
                byte[] pdf = Sede.pdf(a[1], who, fill(a[2], f, who, false).split(";"));
                boolean b64 = a[0].equals("b64");
                HostServer.send(ex, 200, b64 ? "text/plain" : "application/pdf", b64 ? Base64.getEncoder().encode(pdf) : pdf);
        }
    }

    private static String fill(String text, Map<String, String> f, Sede.Citizen who, boolean html) {
        text = text.replace(W, who == null ? "<p class=\"titular\">Acceso sin certificado electrónico</p>"
                : "<p class=\"titular\">{name} &middot; NIF {nif}</p>");
        Matcher m = Pattern.compile("\\{(name|nif|doc|q:[\\w.]+)}").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String k = m.group(1);
            String v;
            if (k.equals("doc")) {
                v = UUID.randomUUID().toString();
                if (who != null) {
                    DOCS.put(v, who);
                }
            } else if (k.startsWith("q:")) {
                v = f.getOrDefault(k.substring(2), "");
            } else {
                v = who == null ? "" : k.equals("name") ? who.completo() : who.nif;
            }
            m.appendReplacement(out, Matcher.quoteReplacement(html ? v.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") : v));
        }
        return m.appendTail(out).toString();
    }
}
