package com.torsanor.host;

import com.sun.net.httpserver.HttpExchange;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the replacement government sites share: one request as the handlers see it (fields of the
 * query and the form body, the citizen, a cookie session), the pages filled from the templates
 * under stubs/host/sites, and the PDFs they issue.
 */
final class Sede {

    static final String SITES = "stubs/host/sites/";
    private static final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    /** PDFBox warns of each standard font it maps to a system font (for rendering, which the sites never do). */
    private static final java.util.logging.Logger PDFBOX = java.util.logging.Logger.getLogger("org.apache.pdfbox");

    static {
        PDFBOX.setLevel(java.util.logging.Level.SEVERE);
    }

    private Sede() {
    }

    interface Handler {
        void handle(Req r) throws Exception;
    }

    /** Serves the paths under prefix of host with handler. */
    static void route(String host, String prefix, Handler handler) {
        HostServer.route(host, prefix, ex -> {
            try {
                handler.handle(new Req(ex));
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    /** The citizen as the sites know it: from the client certificate or a Cl@ve login. */
    static final class Citizen {
        final String nif;
        final String apellidos;
        final String nombre;

        Citizen(String nif, String apellidos, String nombre) {
            this.nif = nif;
            this.apellidos = apellidos;
            this.nombre = nombre;
        }

        String completo() {
            return (apellidos + " " + nombre).trim();
        }

        /**
         * Reads the subject of a citizen certificate: "CN=APELLIDOS NOMBRE - NIF" (software
         * certificates) or "CN=APELLIDO1 APELLIDO2, NOMBRE (AUTENTICACIÓN)" with SERIALNUMBER=NIF
         * (DNIe). GIVENNAME, when present, tells the given name from the surnames.
         */
        static Citizen of(X509Certificate cert) {
            X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
            String cn = rdn(subject, BCStyle.CN);
            String given = rdn(subject, BCStyle.GIVENNAME);
            String nif = rdn(subject, BCStyle.SERIALNUMBER);
            int dash = cn.lastIndexOf(" - ");
            if (dash > 0) {
                nif = cn.substring(dash + 3).trim();
                cn = cn.substring(0, dash);
            }
            cn = cn.replaceFirst("\\s*\\([^)]*\\)\\s*$", "").trim();
            nif = nif.replaceFirst("^[A-Z]+-", "");
            int comma = cn.indexOf(',');
            if (comma > 0) {
                return new Citizen(nif, cn.substring(0, comma).trim(), cn.substring(comma + 1).trim());
            }
            if (!given.isEmpty() && cn.endsWith(" " + given)) {
                return new Citizen(nif, cn.substring(0, cn.length() - given.length()).trim(), given);
            }
            int space = cn.lastIndexOf(' ');
            return new Citizen(nif, space < 0 ? "" : cn.substring(0, space), cn.substring(space + 1));
        }

        private static String rdn(X500Name name, ASN1ObjectIdentifier type) {
            RDN[] rdns = name.getRDNs(type);
            return rdns.length == 0 ? "" : ((ASN1String) rdns[0].getFirst().getValue()).getString().trim();
        }
    }

    /** One request. */
    static final class Req {
        final HttpExchange ex;
        final String path;
        final boolean post;
        final Map<String, String> f;
        private Map<String, String> session;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.path = ex.getRequestURI().getPath();
            this.post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            this.f = HostServer.fields(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (!body.isEmpty() && !type.startsWith("multipart")) {
                f.putAll(HostServer.fields(body));
            }
        }

        String get(String name) {
            return f.getOrDefault(name, "");
        }

        boolean has(String name) {
            return f.containsKey(name);
        }

        /** The cookie session of this host (JSESSIONID), made on first use. */
        Map<String, String> session() {
            if (session == null) {
                String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
                Matcher m = Pattern.compile("JSESSIONID=([\\w-]+)").matcher(cookies);
                session = m.find() ? sessions.get(m.group(1)) : null;
                if (session == null) {
                    String id = UUID.randomUUID().toString();
                    session = new ConcurrentHashMap<>();
                    sessions.put(id, session);
                    ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/; Secure");
                }
            }
            return session;
        }

        /** The citizen of the client certificate, or of the session's Cl@ve login, or null. */
        Citizen who() {
            X509Certificate cert = HostServer.clientCertificate(ex);
            if (cert != null) {
                return Citizen.of(cert);
            }
            Map<String, String> s = session();
            return s.containsKey("nif") ? new Citizen(s.get("nif"), s.get("apellidos"), s.get("nombre")) : null;
        }

        /** Keeps the citizen in the session (a Cl@ve login). */
        void login(Citizen c) {
            session().put("nif", c.nif);
            session().put("apellidos", c.apellidos);
            session().put("nombre", c.nombre);
        }

        /** Answers with template (a file under stubs/host/sites) filled with the citizen and vars. */
        void page(String template, String... vars) throws IOException {
            page(200, template, vars);
        }

        void page(int status, String template, String... vars) throws IOException {
            Map<String, String> v = new HashMap<>();
            Citizen c = who();
            if (c != null) {
                v.put("nif", c.nif);
                v.put("apellidos", c.apellidos);
                v.put("nombre", c.nombre);
                v.put("completo", c.completo());
            }
            v.put("hoy", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
            for (int i = 0; i + 1 < vars.length; i += 2) {
                v.put(vars[i], vars[i + 1]);
            }
            send(status, "text/html; charset=UTF-8", fill(template, v).getBytes(StandardCharsets.UTF_8));
        }

        /** Answers with a one-page PDF issued to the citizen: a title, then lines. */
        void pdf(String title, String... lines) throws IOException {
            send(200, "application/pdf", Sede.pdf(title, who(), lines));
        }

        void send(int status, String type, byte[] body) throws IOException {
            HostServer.send(ex, status, type, body);
        }
    }

    /**
     * A template with {{name}} replaced by the HTML-escaped value of name, and {{_name}} by the
     * value as it is (markup built by the handler). Unknown names give "".
     */
    static String fill(String template, Map<String, String> vars) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(SITES + template)), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\\{\\{(\\w+)}}").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = vars.getOrDefault(m.group(1), "");
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1).startsWith("_") ? value : esc(value)));
        }
        return m.appendTail(out).toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** The lines of a data file under stubs/host/sites, split at ';'. */
    static List<String[]> data(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(SITES + file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split(";"));
            }
        }
        return rows;
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] b64Bytes(byte[] b) {
        return Base64.getEncoder().encode(b);
    }

    static String unb64(String s) {
        return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }

    /** A one-page PDF: the title, the citizen it is issued to, the date, then lines. */
    static byte[] pdf(String title, Citizen c, String... lines) throws IOException {
        List<String> all = new ArrayList<>();
        if (c != null) {
            all.add("Titular: " + c.completo());
            all.add("NIF: " + c.nif);
        }
        all.add("Fecha de emisión: " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
        all.add("");
        all.addAll(List.of(lines));
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                s.beginText();
                s.setFont(PDType1Font.HELVETICA_BOLD, 14);
                s.newLineAtOffset(50, 780);
                s.showText(latin(title));
                s.setFont(PDType1Font.HELVETICA, 11);
                for (String line : all) {
                    s.newLineAtOffset(0, -18);
                    s.showText(latin(line));
                }
                s.endText();
            }
            doc.getDocumentInformation().setTitle(title);
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** The standard PDF fonts write Latin-1 only. */
    private static String latin(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            b.append(ch >= 0x20 && ch < 0x7f || ch >= 0xa0 && ch <= 0xff ? ch : '?');
        }
        return b.toString();
    }
}
