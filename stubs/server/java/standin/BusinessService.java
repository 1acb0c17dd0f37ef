package standin;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Part of the server stand-in (see StandInServer): stands in for the business server that
 * SocketRequestThread talks to. One request line {"Data":{command, companyId, userId, keyType,
 * ...}} in, one reply line {"Data":{result, command, msg, responseInfo}} out. Users are keyed
 * by companyId, userId and keyType (RSA1024, RSA2048, SM2); PINs are SM3 digests, compared as
 * bytes whether they arrive hex or Base64.
 */
final class BusinessService {
    static final String OK = "0x00000000";
    static final String BAD_REQUEST = "0x00000010";
    static final String UNKNOWN_COMMAND = "0x00000011";
    static final String UNKNOWN_USER = "0x00000020";
    static final String WRONG_PIN = "0x00000021";
    static final String REVOKED = "0x00000022";
    static final String FROZEN = "0x00000023";
    static final String NO_CERT = "0x00000030";
    static final String VERIFY_FAILED = "0x00000040";
    static final String SERVER_ERROR = "0x000000ff";

    private final StandInCa ca;
    private final Map<String, UserKey> keys = new HashMap<>();
    private final Map<String, JsonArray> signs = new HashMap<>();

    BusinessService() throws GeneralSecurityException {
        ca = new StandInCa();
    }

    /** Answers one request line with one reply line. */
    synchronized String handle(String line) {
        String command = null;
        try {
            JsonObject data = JsonParser.parseString(line).getAsJsonObject().getAsJsonObject("Data");
            command = required(data, "command");
            return reply(OK, command, "success", dispatch(command, data));
        } catch (Failure f) {
            return reply(f.code, command, f.getMessage(), null);
        } catch (RuntimeException e) {
            return reply(BAD_REQUEST, command, "malformed request: " + e, null);
        } catch (GeneralSecurityException e) {
            return reply(SERVER_ERROR, command, String.valueOf(e), null);
        }
    }

    /** The public key (`p`) registered for the user, or null; the account server's getInfo. */
    synchronized String publicKey(String companyId, String userId, String keyType) {
        UserKey key = keys.get(id(companyId, userId, keyType));
        return key == null ? null : key.publicKey;
    }

    /** The account server's delKey: forgets the user's key; false when there was none. */
    synchronized boolean removeKey(String companyId, String userId, String keyType) {
        return keys.remove(id(companyId, userId, keyType)) != null;
    }

    /** The account server's signinfo: every Sign the user made, oldest first. */
    synchronized JsonArray signs(String companyId, String userId) {
        JsonArray list = signs.get(companyId + "/" + userId);
        return list == null ? new JsonArray() : list.deepCopy();
    }

    private JsonObject dispatch(String command, JsonObject d) throws GeneralSecurityException {
        switch (command) {
            case "Register":
                return register(d, false);
            case "RegistCert":
            case "RegistCertUserInfoSWCA":
                return register(d, true);
            case "GenCert":
            case "GenCert_UserInfo": {
                UserKey key = user(d, false);
                return issue(key, subject(str(d, "dn"), cn(d)), key.publicKeyInfo(), yearFromNow());
            }
            case "GenCert_fjjh":
            case "ImportP10": {
                UserKey key = user(d, false);
                CertificationRequest p10 = StandInCa.parseP10(required(d, "GenCert_fjjh".equals(command) ? "p10" : "P10"));
                return issue(key, subject(p10, cn(d)), p10.getCertificationRequestInfo().getSubjectPublicKeyInfo(), yearFromNow());
            }
            case "CertUpdate":
            case "UpdateCertSWCA": {
                UserKey key = user(d, false);
                StandInCa.Cert cert = activeCert(key);
                return issue(key, subject(str(d, "dn"), cert.subject), cert.key, yearFromNow());
            }
            case "CertRevoke":
            case "RevokeCertSWCA": {
                UserKey key = user(d, false);
                certOf(key).state = StandInCa.Cert.State.REVOKED;
                return certInfo(key);
            }
            case "checkPin":
                user(d, true);
                return new JsonObject();
            case "changePin":
                user(d, true).setPin(Codec.hexOrBase64(required(d, "newPin")));
                return new JsonObject();
            case "Sign":
                return sign(d);
            case "DataDec":
                return decrypt(d);
            case "Verify":
                return verify(d);
            case "CertOperate":
                return certOperate(d);
            default:
                throw new Failure(UNKNOWN_COMMAND, "unknown command " + command);
        }
    }

    /** Register, RegistCert, RegistCertUserInfoSWCA: a new key for the user (replacing any). */
    private JsonObject register(JsonObject d, boolean withCert) throws GeneralSecurityException {
        String keyType = required(d, "keyType");
        byte[] pin = Codec.hexOrBase64(required(d, "pin"));
        JsonObject info = new JsonObject();
        UserKey key;
        if ("SM2".equals(keyType)) {
            key = UserKey.sm2(pin, Codec.hex(required(d, "p1"), 64, "p1"));
        } else if ("RSA1024".equals(keyType) || "RSA2048".equals(keyType)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(Integer.parseInt(keyType.substring(3)), UserKey.RANDOM);
            RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
            BigInteger phi = rsa.getPrimeP().subtract(BigInteger.ONE).multiply(rsa.getPrimeQ().subtract(BigInteger.ONE));
            BigInteger d1;
            BigInteger d2;
            do {
                d1 = new BigInteger(phi.bitLength(), UserKey.RANDOM).mod(phi);
                d2 = rsa.getPrivateExponent().subtract(d1).mod(phi);
            } while (d1.signum() == 0 || d2.signum() == 0);
            key = UserKey.rsa(pin, rsa.getModulus(), rsa.getPublicExponent(), d2);
            info.addProperty("d1", Codec.base64(Codec.der(new DERSequence(new ASN1Encodable[]{
                    new ASN1Integer(rsa.getModulus()), new ASN1Integer(d1)}))));
        } else {
            throw new Failure(BAD_REQUEST, "unsupported keyType " + keyType);
        }
        keys.put(id(d), key);
        info.addProperty("p", key.publicKey);
        if (withCert) {
            key.cert = ca.issue(key.sm2, subject(str(d, "dn"), cn(d)), key.publicKeyInfo(), yearFromNow());
            info.addProperty("cert", encodeCert(key));
        }
        return info;
    }

    /** Sign: the server's half; RSA e = Base64 padded block, SM2 e = hex digest and q1 = hex Q1. */
    private JsonObject sign(JsonObject d) {
        UserKey key = user(d, true);
        String e = required(d, "e");
        JsonObject info = new JsonObject();
        if (key.sm2) {
            byte[][] parts = key.sm2Sign(Codec.hex(e, 32, "e"), Codec.hex(required(d, "q1"), 64, "q1"));
            info.addProperty("r", Codec.hex(parts[0]));
            info.addProperty("s2", Codec.hex(parts[1]));
            info.addProperty("s3", Codec.hex(parts[2]));
        } else {
            info.addProperty("signData", Codec.base64(key.rsaPower(Codec.base64(e))));
        }
        JsonObject record = new JsonObject();
        record.addProperty("keyType", required(d, "keyType"));
        record.addProperty("data", e);
        record.addProperty("signTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        signs.computeIfAbsent(required(d, "companyId") + "/" + required(d, "userId"), k -> new JsonArray()).add(record);
        return info;
    }

    /** DataDec: RSA encData -> decData = c^d2 mod n; SM2 firstCipher T1 -> secondCipher d2^-1 * T1. */
    private JsonObject decrypt(JsonObject d) {
        UserKey key = user(d, true);
        JsonObject info = new JsonObject();
        if (key.sm2) {
            info.addProperty("secondCipher", Codec.hex(key.sm2Decrypt(Codec.hex(required(d, "firstCipher"), 64, "firstCipher"))));
        } else {
            info.addProperty("decData", Codec.base64(key.rsaPower(Codec.base64(required(d, "encData")))));
        }
        return info;
    }

    /** Verify with the user's public key: RSA e padded block and signData (Base64); SM2 hex. */
    private JsonObject verify(JsonObject d) {
        UserKey key = user(d, false);
        String e = required(d, "e");
        String signature = required(d, "signData");
        boolean good = key.sm2
                ? key.sm2Verify(Codec.hex(e, 32, "e"), Codec.hex(signature, 64, "signData"))
                : key.rsaVerify(Codec.base64(e), Codec.base64(signature));
        if (!good) {
            throw new Failure(VERIFY_FAILED, "the signature does not verify");
        }
        return new JsonObject();
    }

    /** CertOperate (CertRequester): certCommand names the change; certData carries p10 and dn. */
    private JsonObject certOperate(JsonObject d) throws GeneralSecurityException {
        String op = required(d, "certCommand");
        JsonElement element = d.get("certData");
        JsonObject certData = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        UserKey key = user(d, true, "ThawCertThird".equals(op) || "RevokeCertThird".equals(op));
        String p10Text = str(certData, "p10");
        CertificationRequest p10 = p10Text == null ? null : StandInCa.parseP10(p10Text);
        switch (op) {
            case "GenerateCertThird":
                if (p10 == null) {
                    throw new Failure(BAD_REQUEST, "certData.p10 is missing");
                }
                return issue(key, subject(str(certData, "dn"), subject(p10, cn(d))),
                        p10.getCertificationRequestInfo().getSubjectPublicKeyInfo(), yearFromNow());
            case "UpdateCertThird": {
                StandInCa.Cert cert = activeCert(key);
                X500Name subject = p10 == null ? cert.subject : subject(p10, cert.subject);
                return issue(key, subject(str(certData, "dn"), subject),
                        p10 == null ? cert.key : p10.getCertificationRequestInfo().getSubjectPublicKeyInfo(), yearFromNow());
            }
            case "FreezeCertThird":
                activeCert(key).state = StandInCa.Cert.State.FROZEN;
                return certInfo(key);
            case "ThawCertThird":
                if (certOf(key).state != StandInCa.Cert.State.FROZEN) {
                    throw new Failure(NO_CERT, "the certificate is not frozen");
                }
                key.cert.state = StandInCa.Cert.State.ACTIVE;
                return certInfo(key);
            case "RevokeCertThird":
                certOf(key).state = StandInCa.Cert.State.REVOKED;
                return certInfo(key);
            case "DelayCertThird": {
                StandInCa.Cert cert = activeCert(key);
                return issue(key, cert.subject, cert.key, new Date(cert.notAfter.getTime() + StandInCa.YEAR_MS));
            }
            case "ReapplyCertThird": {
                StandInCa.Cert cert = activeCert(key);
                return issue(key, cert.subject, cert.key, yearFromNow());
            }
            case "UpdateCertUserInfoThird": {
                StandInCa.Cert cert = activeCert(key);
                X500Name subject = subject(required(certData, "dn"), null);
                if (subject == null) {
                    throw new Failure(BAD_REQUEST, "certData.dn is not a distinguished name");
                }
                return issue(key, subject, cert.key, cert.notAfter);
            }
            default:
                throw new Failure(UNKNOWN_COMMAND, "unknown certCommand " + op);
        }
    }

    private UserKey user(JsonObject d, boolean pinRequired) {
        return user(d, pinRequired, false);
    }

    /**
     * The user named by the request: known, with the right PIN when one is sent (or required),
     * key not revoked, and its certificate not frozen unless frozenAllowed.
     */
    private UserKey user(JsonObject d, boolean pinRequired, boolean frozenAllowed) {
        UserKey key = keys.get(id(d));
        if (key == null) {
            throw new Failure(UNKNOWN_USER, "no key for this user and keyType");
        }
        String pin = str(d, "pin");
        if ((pinRequired || pin != null) && (pin == null || !key.pinMatches(Codec.hexOrBase64(pin)))) {
            throw new Failure(WRONG_PIN, "wrong PIN");
        }
        if (key.cert != null && key.cert.state == StandInCa.Cert.State.REVOKED) {
            throw new Failure(REVOKED, "the user's key and certificate are revoked");
        }
        if (!frozenAllowed && key.cert != null && key.cert.state == StandInCa.Cert.State.FROZEN) {
            throw new Failure(FROZEN, "the user's certificate is frozen");
        }
        return key;
    }

    private static StandInCa.Cert certOf(UserKey key) {
        if (key.cert == null) {
            throw new Failure(NO_CERT, "the user has no certificate");
        }
        return key.cert;
    }

    private static StandInCa.Cert activeCert(UserKey key) {
        StandInCa.Cert cert = certOf(key);
        if (cert.state != StandInCa.Cert.State.ACTIVE) {
            throw new Failure(FROZEN, "the user's certificate is " + cert.state);
        }
        return cert;
    }

    /** Issues the user's new certificate and answers it. */
    private JsonObject issue(UserKey key, X500Name subject, SubjectPublicKeyInfo publicKey, Date notAfter)
            throws GeneralSecurityException {
        key.cert = ca.issue(key.sm2, subject, publicKey, notAfter);
        return certInfo(key);
    }

    private static JsonObject certInfo(UserKey key) {
        JsonObject info = new JsonObject();
        info.addProperty("cert", encodeCert(key));
        return info;
    }

    /** RSA certificates travel Base64, SM2 ones hex. */
    private static String encodeCert(UserKey key) {
        return key.sm2 ? Codec.hex(key.cert.der) : Codec.base64(key.cert.der);
    }

    /** The dn when it is a distinguished name, else the fallback. */
    private static X500Name subject(String dn, X500Name fallback) {
        if (dn == null || dn.trim().isEmpty()) {
            return fallback;
        }
        try {
            return new X500Name(dn);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static X500Name subject(CertificationRequest p10, X500Name fallback) {
        X500Name subject = p10.getCertificationRequestInfo().getSubject();
        return subject.getRDNs().length == 0 ? fallback : subject;
    }

    private static X500Name cn(JsonObject d) {
        return new X500Name(new RDN[]{new RDN(BCStyle.CN, new DERUTF8String(required(d, "userId")))});
    }

    private static Date yearFromNow() {
        return new Date(System.currentTimeMillis() + StandInCa.YEAR_MS);
    }

    private static String id(JsonObject d) {
        return id(required(d, "companyId"), required(d, "userId"), required(d, "keyType"));
    }

    private static String id(String companyId, String userId, String keyType) {
        return companyId + "/" + userId + "/" + keyType;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String required(JsonObject o, String name) {
        String value = str(o, name);
        if (value == null || value.isEmpty()) {
            throw new Failure(BAD_REQUEST, name + " is missing");
        }
        return value;
    }

    private static String reply(String result, String command, String msg, JsonObject responseInfo) {
        JsonObject data = new JsonObject();
        data.addProperty("result", result);
        data.addProperty("command", command);
        data.addProperty("msg", msg);
        if (responseInfo != null) {
            data.add("responseInfo", responseInfo);
        }
        JsonObject reply = new JsonObject();
        reply.add("Data", data);
        return reply.toString();
    }
}
