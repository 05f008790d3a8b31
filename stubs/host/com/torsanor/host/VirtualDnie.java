package com.torsanor.host;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.icao.DataGroupHash;
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers;
import org.bouncycastle.asn1.icao.LDSSecurityObject;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;

/**
 * The DNIe chip: the citizen's travel-document files, PKCS#15 certificates and RSA keys, and the
 * security state, answering the command APDUs the app's card library sends. The cryptographic
 * channels (PACE, secure messaging, EAC) are not rebuilt: commands come in plain form, and the
 * card checks the CAN and the PIN in plain form, so a wrong CAN or PIN fails as on a real card.
 * Signatures are real RSA with the card's keys; the citizen certificates come from the test CA.
 */
public final class VirtualDnie {

    /** The citizen file a run uses: -Dcitizen.file=path, else the one in stubs/host. */
    public static final String CITIZEN_FILE = System.getProperty("citizen.file", "stubs/host/citizen.properties");
    private static final byte[] LDS_AID = Hex.decode("A0000002471001");
    private static final int MF = 0x3F00, PKCS15 = 0x5015, LDS = -1;
    private static final int REF_AUTH = 1, REF_SIGN = 2;
    private static KeyPair[] keyCache;
    private static volatile VirtualDnie presented;

    public final Properties citizen = new Properties();
    public final X509Certificate authCert, signCert;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final KeyPair auth, sign, icc;
    private final SecureRandom random = new SecureRandom();
    private volatile boolean removed;
    private boolean pace, eac, pinVerified;
    private int se, tries = 3, dstKey, df = MF, ef;
    private byte[] challenge;

    public VirtualDnie(String citizenFile) throws Exception {
        File file = new File(citizenFile);
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            citizen.load(r);
        }
        KeyPair[] k = keys();
        auth = k[0];
        sign = k[1];
        icc = k[2];
        KeyStore ca = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(HostServer.CA_FILE)) {
            ca.load(in, HostServer.CA_PASSWORD);
        }
        String alias = ca.aliases().nextElement();
        X509Certificate caCert = (X509Certificate) ca.getCertificate(alias);
        PrivateKey caKey = (PrivateKey) ca.getKey(alias, HostServer.CA_PASSWORD);
        authCert = citizenCert(caCert, caKey, auth, "AUTENTICACI\u00d3N", KeyUsage.digitalSignature);
        signCert = citizenCert(caCert, caKey, sign, "FIRMA", KeyUsage.nonRepudiation);
        X509Certificate iccCert = cert(caCert, caKey, icc, new X500NameBuilder().addRDN(BCStyle.CN, "DNIe chip")
                .addRDN(BCStyle.SERIALNUMBER, Hex.toHexString(serial())).addRDN(BCStyle.C, "ES"), KeyUsage.digitalSignature);

        files.put(0x2F03, "IDESP".getBytes(StandardCharsets.US_ASCII));
        files.put(0x601F, iccCert.getEncoded());
        files.put(0x6020, compressed(authCert.getEncoded(), 32));
        files.put(0x6021, compressed(signCert.getEncoded(), 0));
        files.put(0x5031, cat(tlv(0xA0, tlv(0x30, tlv(0x04, Hex.decode("3F0050156001")))),
                tlv(0xA4, tlv(0x30, tlv(0x04, Hex.decode("3F0050156004"))))));
        files.put(0x6004, cat(cdfRecord("CertAutenticacion", 0x45, "3F006020"), cdfRecord("CertFirmaDigital", 0x46, "3F006021")));
        files.put(0x6001, cat(prkdfRecord("KprivAutenticacion", 0x45, REF_AUTH), prkdfRecord("KprivFirmaDigital", 0x46, REF_SIGN)));
        writeLds(caCert, caKey, file.getParentFile());
    }

    /** The card the NFC field holds, or null. */
    public static VirtualDnie presented() {
        return presented;
    }

    /** Puts the card in the NFC field and returns its tag. */
    public static Tag present(VirtualDnie card) {
        card.removed = false;
        presented = card;
        return Tag.createMockTag(card.serial(), new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0L);
    }

    /** Takes the card away: the next command fails as a lost tag. */
    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    private static synchronized KeyPair[] keys() throws Exception {
        if (keyCache == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            keyCache = new KeyPair[] { g.generateKeyPair(), g.generateKeyPair(), g.generateKeyPair() };
        }
        return keyCache;
    }

    private byte[] serial() {
        return Arrays.copyOf(citizen.getProperty("nif").getBytes(StandardCharsets.US_ASCII), 7);
    }

    private String get(String key) {
        return citizen.getProperty(key, "").trim();
    }

    private X509Certificate citizenCert(X509Certificate caCert, PrivateKey caKey, KeyPair kp, String use, int usage) throws Exception {
        String surnames = get("surname1") + " " + get("surname2");
        return cert(caCert, caKey, kp, new X500NameBuilder().addRDN(BCStyle.C, "ES").addRDN(BCStyle.SURNAME, surnames)
                .addRDN(BCStyle.GIVENNAME, get("name")).addRDN(BCStyle.SERIALNUMBER, get("nif"))
                .addRDN(BCStyle.CN, surnames + ", " + get("name") + " (" + use + ")"), usage);
    }

    private X509Certificate cert(X509Certificate caCert, PrivateKey caKey, KeyPair kp, X500NameBuilder subject, int usage) throws Exception {
        long now = System.currentTimeMillis();
        Date end = Date.from(LocalDate.parse(get("expiry")).atStartOfDay().toInstant(ZoneOffset.UTC));
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert, BigInteger.valueOf(now + usage),
                new Date(now - 86400000L), end, subject.build(), kp.getPublic());
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        X509CertificateHolder h = b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(caKey));
        return new JcaX509CertificateConverter().getCertificate(h);
    }

    /** The card's certificate format: LE32 length, LE32 compressed length, zlib data, padding bytes. */
    private static byte[] compressed(byte[] der, int padding) {
        Deflater d = new Deflater();
        d.setInput(der);
        d.finish();
        byte[] buf = new byte[der.length + 64];
        int n = d.deflate(buf);
        d.end();
        byte[] out = new byte[8 + n + padding];
        for (int i = 0; i < 4; i++) {
            out[i] = (byte) (der.length >> (8 * i));
            out[4 + i] = (byte) (n >> (8 * i));
        }
        System.arraycopy(buf, 0, out, 8, n);
        return out;
    }

    private static byte[] cdfRecord(String label, int id, String path) {
        return tlv(0x30, tlv(0x30, tlv(0x0C, label.getBytes(StandardCharsets.UTF_8))), tlv(0x30, tlv(0x04, new byte[] { (byte) id })),
                tlv(0xA1, tlv(0x30, tlv(0x30, tlv(0x04, Hex.decode(path))))));
    }

    private static byte[] prkdfRecord(String label, int id, int ref) {
        return tlv(0x30, tlv(0x30, tlv(0x0C, label.getBytes(StandardCharsets.UTF_8))),
                tlv(0x30, tlv(0x04, new byte[] { (byte) id }), tlv(0x03, new byte[] { 0x06, 0x40 }), tlv(0x02, new byte[] { (byte) ref })),
                tlv(0xA1, tlv(0x30, tlv(0x30, tlv(0x04, Hex.decode("3F005015"))), tlv(0x02, new byte[] { 0x08, 0x00 }))));
    }

    private void writeLds(X509Certificate caCert, PrivateKey caKey, File dir) throws Exception {
        byte[] photo = Files.readAllBytes(new File(dir, get("photo")).toPath());
        String s1 = get("surname1"), s2 = get("surname2"), name = get("name");
        LocalDate birth = LocalDate.parse(get("birthDate")), expiry = LocalDate.parse(get("expiry"));
        DateTimeFormatter mrzDate = DateTimeFormatter.ofPattern("yyMMdd"), date = DateTimeFormatter.ofPattern("dd MM yyyy");
        String l1 = pad("IDESP" + get("docNumber") + check(get("docNumber")) + get("nif"), 30);
        String l2 = mrzDate.format(birth) + check(mrzDate.format(birth)) + get("sex") + mrzDate.format(expiry)
                + check(mrzDate.format(expiry)) + "ESP";
        l2 = pad(l2, 29);
        l2 += check(l1.substring(5) + l2.substring(0, 7) + l2.substring(8, 15) + l2.substring(18, 29));
        String l3 = pad(mrz(s1 + "<" + s2 + "<<" + name), 30).substring(0, 30);
        files.put(0x011E, tlv(0x60, tlv(0x5F01, "0107".getBytes()), tlv(0x5F36, "040000".getBytes()), tlv(0x5C, Hex.decode("6175676B6D"))));
        files.put(0x0101, tlv(0x61, tlv(0x5F1F, (l1 + l2 + l3).getBytes(StandardCharsets.US_ASCII))));
        ByteArrayOutputStream fac = new ByteArrayOutputStream();
        int block = 20 + 12 + photo.length;
        fac.write("FAC\u0000010\u0000".getBytes(StandardCharsets.US_ASCII));
        fac.write(int32(14 + block));
        fac.write(new byte[] { 0, 1 });
        fac.write(int32(block));
        fac.write(new byte[] { 0, 0, (byte) ("F".equals(get("sex")) ? 2 : 1), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        fac.write(new byte[] { 1, 1, 0, 48, 0, 60, 1, 0, 0, 0, 0, 0 });
        fac.write(photo);
        files.put(0x0102, tlv(0x75, tlv(0x7F61, tlv(0x02, new byte[] { 1 }), tlv(0x7F60, tlv(0xA1, tlv(0x80, new byte[] { 1, 1 })),
                tlv(0x5F2E, fac.toByteArray())))));
        files.put(0x0107, tlv(0x67, tlv(0x02, new byte[] { 1 }), tlv(0x5F43, photo)));
        files.put(0x010B, tlv(0x6B, tlv(0x5C, Hex.decode("5F0E5F105F115F42")), tlv(0x5F0E, mrz(s1 + "<" + s2 + "<<" + name).getBytes()),
                tlv(0x5F10, get("nif").getBytes()), tlv(0x5F11, (get("birthPlace") + "<" + get("birthProvince")).getBytes(StandardCharsets.UTF_8)),
                tlv(0x5F42, (get("address") + "<" + get("city") + "<" + get("province")).getBytes(StandardCharsets.UTF_8))));
        String[] dg13 = { name, s1, s2, get("nif"), date.format(birth), "ESP", date.format(expiry), get("docNumber"), get("sex"),
                get("birthPlace"), get("birthProvince"), "ESPA\u00d1A", get("father") + " / " + get("mother"), get("address"),
                get("city"), "ESPA\u00d1A", get("province") };
        DERUTF8String[] seq = new DERUTF8String[dg13.length];
        for (int i = 0; i < seq.length; i++) {
            seq[i] = new DERUTF8String(dg13[i]);
        }
        files.put(0x010D, tlv(0x6D, new DERSequence(seq).getEncoded()));
        DataGroupHash[] hashes = new DataGroupHash[5];
        int[][] dgs = { { 1, 0x0101 }, { 2, 0x0102 }, { 7, 0x0107 }, { 11, 0x010B }, { 13, 0x010D } };
        for (int i = 0; i < dgs.length; i++) {
            hashes[i] = new DataGroupHash(dgs[i][0], new org.bouncycastle.asn1.DEROctetString(
                    MessageDigest.getInstance("SHA-256").digest(files.get(dgs[i][1]))));
        }
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(caKey), caCert));
        gen.addCertificate(new JcaX509CertificateHolder(caCert));
        files.put(0x011D, tlv(0x77, gen.generate(new CMSProcessableByteArray(ICAOObjectIdentifiers.id_icao_ldsSecurityObject,
                new LDSSecurityObject(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), hashes).getEncoded()), true).getEncoded()));
    }

    /** MRZ characters: capitals without accents, '<' for spaces. */
    private static String mrz(String s) {
        return Normalizer.normalize(s.toUpperCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^A-Z0-9<]", "<");
    }

    private static String pad(String s, int n) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < n) {
            b.append('<');
        }
        return b.toString();
    }

    private static char check(String s) {
        int sum = 0, w[] = { 7, 3, 1 };
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sum += (Character.isDigit(c) ? c - '0' : Character.isLetter(c) ? c - 'A' + 10 : 0) * w[i % 3];
        }
        return (char) ('0' + sum % 10);
    }

    private static byte[] int32(int v) {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }

    /** BER-TLV with a 1 or 2 byte tag. */
    static byte[] tlv(int tag, byte[]... value) {
        byte[] v = cat(value);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            o.write(tag >> 8);
        }
        o.write(tag);
        if (v.length > 0xFF) {
            o.write(0x82);
            o.write(v.length >> 8);
        } else if (v.length > 0x7F) {
            o.write(0x81);
        }
        o.write(v.length);
        o.write(v, 0, v.length);
        return o.toByteArray();
    }

    private static byte[] sw(int sw, byte[]... data) {
        return cat(cat(data), new byte[] { (byte) (sw >> 8), (byte) sw });
    }

    // ----------------------------------------------------------------------------------- APDUs

    /** Answers one command APDU with its data and status word. */
    public synchronized byte[] process(byte[] apdu) throws Exception {
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (ins == 0x22 && p1 == 0xC1) {
            return sw(0x9000);
        }
        if (ins == 0x86) {
            byte[] can = Arrays.copyOfRange(data, 4, data.length);
            pace = Arrays.equals(can, get("can").getBytes(StandardCharsets.US_ASCII));
            se = 0;
            eac = pinVerified = false;
            return pace ? sw(0x9000, new byte[] { 0x7C, 0 }) : sw(0x6300);
        }
        if (!pace) {
            return sw(0x6982);
        }
        switch (ins) {
        case 0xA4:
            return select(p1, data);
        case 0xB0:
            return read((p1 << 8) | p2, apdu[apdu.length - 1] & 0xFF);
        case 0x84:
            challenge = new byte[8];
            random.nextBytes(challenge);
            return sw(0x9000, challenge);
        case 0x88:
            if (challenge == null || !Arrays.equals(Arrays.copyOfRange(data, data.length - 8, data.length), challenge)) {
                return sw(0x6300);
            }
            challenge = null;
            eac = true;
            se = 1;
            return sw(0x9000, rsa("SHA256withRSA", icc.getPrivate(), data));
        case 0x20:
            return cla == 0x90 ? sw(0x9000, new byte[] { (byte) (overAge() ? 1 : 0) }) : verify(data);
        case 0x22:
            return mse(p1, p2, data);
        case 0x2A:
            if (p1 == 0x9E && p2 == 0x9A) {
                if (!pinVerified || se != 1 || dstKey == 0) {
                    return sw(0x6982);
                }
                return sw(0x9000, rsa(null, (dstKey == REF_AUTH ? auth : sign).getPrivate(), data));
            }
            return sw(0x6A86);
        case 0xB8:
            return sw(0x9000, serial());
        default:
            return sw(0x6D00);
        }
    }

    private byte[] select(int p1, byte[] data) {
        ef = 0;
        if (p1 == 0x04) {
            if (Arrays.equals(data, LDS_AID)) {
                df = LDS;
            } else if (data.length == 0 || Arrays.equals(data, "Master.File".getBytes(StandardCharsets.US_ASCII))) {
                df = MF;
            } else {
                return sw(0x6A82);
            }
            return sw(0x9000, tlv(0x6F, tlv(0x84, data.length == 0 ? "Master.File".getBytes() : data)));
        }
        int fid = data.length == 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : MF;
        if (fid == MF || fid == PKCS15) {
            df = fid;
            return sw(0x9000, tlv(0x62, tlv(0x82, new byte[] { 0x38 }), tlv(0x83, data)));
        }
        byte[] f = files.get(fid);
        if (f == null || (fid >> 8 == 0x01) != (df == LDS)) {
            return sw(0x6A82);
        }
        ef = fid;
        return sw(0x9000, tlv(0x62, tlv(0x80, new byte[] { (byte) (f.length >> 8), (byte) f.length }), tlv(0x82, new byte[] { 1 }),
                tlv(0x83, data)));
    }

    private byte[] read(int offset, int le) {
        byte[] f = files.get(ef);
        if (f == null) {
            return sw(0x6986);
        }
        if (offset >= f.length) {
            return sw(0x6B00);
        }
        int n = Math.min(le == 0 ? 256 : le, f.length - offset);
        return sw(n < le ? 0x6282 : 0x9000, Arrays.copyOfRange(f, offset, offset + n));
    }

    private byte[] verify(byte[] pin) {
        if (tries == 0) {
            return sw(0x6983);
        }
        if (pin.length == 0) {
            return sw(pinVerified ? 0x9000 : 0x63C0 | tries);
        }
        if (Arrays.equals(pin, get("pin").getBytes(StandardCharsets.US_ASCII))) {
            tries = 3;
            pinVerified = true;
            return sw(0x9000);
        }
        pinVerified = false;
        return --tries == 0 ? sw(0x6983) : sw(0x63C0 | tries);
    }

    private byte[] mse(int p1, int p2, byte[] data) {
        if (p1 == 0xF3) {
            if (p2 == 1 && !eac) {
                return sw(0x6A88);
            }
            se = p2;
            return sw(0x9000);
        }
        if (p1 == 0x41 && p2 == 0xB6) {
            int ref = data.length >= 3 && data[0] == (byte) 0x84 ? data[2] : 0;
            if (ref != REF_AUTH && ref != REF_SIGN) {
                return sw(0x6A88);
            }
            dstKey = ref;
        }
        return sw(0x9000);
    }

    private static byte[] rsa(String alg, PrivateKey key, byte[] data) throws Exception {
        if (alg == null) {
            PKCS1Encoding pkcs1 = new PKCS1Encoding(new RSABlindedEngine());
            pkcs1.init(true, PrivateKeyFactory.createKey(key.getEncoded()));
            return pkcs1.processBlock(data, 0, data.length);
        }
        Signature s = Signature.getInstance(alg, "SunRsaSign");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    /** The holder is of age (the proprietary AGE command). */
    boolean overAge() {
        return Period.between(LocalDate.parse(get("birthDate")), LocalDate.now()).getYears() >= 18;
    }
}
