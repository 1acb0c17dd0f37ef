package app.crypto.pkcs7;

import app.crypto.algorithm.DigestAlgorithms;
import app.crypto.algorithm.EncryptionAlgorithms;
import app.crypto.algorithm.SignatureAlgorithms;
import app.crypto.algorithm.Sm2ObjectIdentifiers;
import app.crypto.engine.Sm2Context;
import app.crypto.engine.Sm2Signer;
import app.crypto.engine.Sm3Digest;
import app.crypto.keys.Sm2Certificates;
import app.crypto.keys.Sm2PublicKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.a.a.av;
import org.a.a.aw;
import org.a.a.ay;
import org.a.a.az;
import org.a.a.ba;
import org.a.a.bc;
import org.a.a.be;
import org.a.a.bg;
import org.a.a.bk;
import org.a.a.d_2;
import org.a.a.e.f;
import org.a.a.e.j;
import org.a.a.e.k;
import org.a.a.e_2;
import org.a.a.h_2;
import org.a.a.i.h;
import org.a.a.i.t;
import org.a.a.i.u;
import org.a.a.i.x;
import org.a.a.l;
import org.a.a.n;
import org.a.c.b.v;
import org.a.c.c_2;
import org.a.d.a.e;

public class Pkcs7Signature implements f {

    public boolean isSigning = true;

    public boolean signsDirectly = false;

    // Signer information
    private int signerVersion;

    private X509Certificate signingCertificate;

    public Sm2Signer sm2Signer;

    private Signature javaSignature;

    private String digestOid;

    private String signatureAlgorithmOid;

    public byte[] signedMessageDigest;

    private byte[] signatureBytes;

    public Date signingTime;

    public PrivateKey signingKey;

    public boolean useSm3 = false;

    public boolean hasSignedAttributes = true;

    private final String signedDataOid = "1.2.840.113549.1.7.2";
    private final String md5Oid = "1.2.840.113549.2.5";
    private final String md2Oid = "1.2.840.113549.2.2";
    private final String sha1Oid = "1.3.14.3.2.26";
    private final String rsaEncryptionOid = "1.2.840.113549.1.1.1";
    private final String dsaOid = "1.2.840.10040.4.1";
    private final String sm2Oid = "1.2.156.10197.1.301";
    private final String sha224Oid = "2.16.840.1.101.3.4.2.4";
    private final String sha256Oid = "2.16.840.1.101.3.4.2.1";
    private final String sha384Oid = "2.16.840.1.101.3.4.2.2";
    private final String sha512Oid = "2.16.840.1.101.3.4.2.3";

    private int signedDataVersion;
    private Set digestAlgorithmOids;
    private Collection certificates;
    private Collection crls;
    public bg contentInfo;
    public MessageDigest digest;
    public Sm3Digest sm3Digest;

    /**
     * Constructor that populates the PKCS7 block
     *
     * @param message the DER-encoded PKCS#7 signed data to validate
     * @throws IOException on error
     * @throws InvalidKeyException on error
     * @throws NoSuchAlgorithmException on error
     */
    public Pkcs7Signature(byte[] message) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, CRLException, CertificateEncodingException {
        this(message, null);
    }

    public Pkcs7Signature(byte[] message, X509Certificate cert) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, CRLException, CertificateEncodingException {
        this.signingCertificate = cert;
        e_2 dis = new e_2(new ByteArrayInputStream(message));

        ay derObject;
        try {
            derObject = dis.c();
        } catch (IOException ex) {
            throw new SecurityException("can't decode EnginePKCS7 object");
        }

        if (derObject instanceof l) {

            org.a.a.e.c contentInfo = org.a.a.e.c.a(derObject);
            // Check that we have the right sort of object
            if (!contentInfo.a().equals(T)) {
                // Wasn't a SignedData
                if (!contentInfo.a().equals(Sm2ObjectIdentifiers.SM2_SIGNED_DATA)) {
                    throw new SecurityException(
                            "Not a valid PKCS#7 signed-data object - wrong header " + contentInfo.a().a());
                }
            }

            // Get the signed data
            j signedData = j.a(contentInfo.b());

            // Grab the signing certs
            if (this.signingCertificate == null) {
                certificates = new ArrayList();

                if (signedData.d() != null) {
                    Enumeration e2 = n.a(signedData.d()).a();
                    while (e2.hasMoreElements()) {
                        try {
                            certificates.add(new v(u.a(e2.nextElement())));
                        } catch (CertificateParsingException e1) {
                            throw new SecurityException(e1.toString());
                        }
                    }
                }
            }

            // and grab the CRLs
            crls = new ArrayList();

            if (signedData.h() != null) {
                Enumeration e2 = n.a(signedData.h()).a();
                while (e2.hasMoreElements()) {
                    crls.add(new org.a.c.b.u(org.a.a.i.f.a(e2.nextElement())));
                }
            }

            signedDataVersion = signedData.a().a().intValue();

            digestAlgorithmOids = new HashSet();
            Enumeration digestAlgorithms = signedData.b().a();
            while (digestAlgorithms.hasMoreElements()) {
                l digestAlgorithmId = (l) digestAlgorithms.nextElement();
                digestAlgorithmOids.add(((az) digestAlgorithmId.a(0)).a());
            }

            // Now grab the SignerInfo
            n signerInfos = signedData.i();

            if (signerInfos.b() != 1) {
                throw new SecurityException(
                        "This PKCS#7 object has multiple SignerInfos - only one is supported at this time");
            }

            k signerInfo = k.a(signerInfos.a(0));

            signerVersion = signerInfo.a().a().intValue();

            org.a.a.e.e signerId = signerInfo.b();

            BigInteger sigSerial = signerId.b().a();

            c_2 issuer = new c_2(signerId.a());

            // Look up the signing certificate when none was given
            if (this.signingCertificate == null) {
                for (X509Certificate signerCert : (Collection<X509Certificate>) certificates) {
                    if (sigSerial.equals(signerCert.getSerialNumber())
                            && issuer.equals(signerCert.getIssuerDN())) {
                        this.signingCertificate = signerCert;
                        break;
                    }
                }

                if (this.signingCertificate == null) {
                    throw new SecurityException(
                            "Can't find signing certificate with serial " + sigSerial.toString(16));
                }
            }

            digestOid = signerInfo.h().a().a();

            signatureBytes = signerInfo.i().b();
            signatureAlgorithmOid = signerInfo.j().a().a();
            String pubKeyIdentifier = EncryptionAlgorithms.getName(new az(signatureAlgorithmOid));
            String digAlgorithm = DigestAlgorithms.getName(new az(digestOid));
            hasSignedAttributes = signerInfo.d() != null;
            signsDirectly = !hasSignedAttributes;

            if (hasSignedAttributes) {
                n signedAttributeSet = (n) ((l) signerInfo.d().a(2)).a(1);
                h_2 signedMessageDigestAttr = (h_2) signedAttributeSet.a(0);
                signedMessageDigest = signedMessageDigestAttr.b();
            }

            if ("SM2".equalsIgnoreCase(pubKeyIdentifier) || "SM3WITHSM2SIGN".equals(pubKeyIdentifier)) {
                if (!"SM3".equalsIgnoreCase(digAlgorithm)) {
                    throw new NoSuchAlgorithmException(digAlgorithm + " not suited for " + pubKeyIdentifier);
                }

                useSm3 = true;

                this.signingCertificate = Sm2Certificates.parse(this.signingCertificate.getEncoded());
                sm2Signer = Sm2Signer.getInstance();
                sm2Signer.initVerify(signingCertificate.getPublicKey());

                if (hasSignedAttributes) {
                    sm2Signer.update(signerInfo.d().f());
                    sm3Digest = new Sm3Digest();
                }
            } else {

                if ("SM3".equalsIgnoreCase(digAlgorithm)) {
                    throw new NoSuchAlgorithmException(digAlgorithm + " not suited for " + pubKeyIdentifier);
                }

                javaSignature = Signature.getInstance(getSignatureAlgorithm());
                javaSignature.initVerify(signingCertificate.getPublicKey());

                if (hasSignedAttributes) {
                    javaSignature.update(signerInfo.d().f());
                    digest = MessageDigest.getInstance(digAlgorithm);
                }

            }

        } else {
            throw new SecurityException("Not a valid PKCS#7 object - not a sequence");
        }
    }

    //
    // Sign constructors
    //

    public Pkcs7Signature(PrivateKey key, Certificate[] chain, CRL[] crlList, String digAlgorithm, Date signingDate,
            boolean attr)
            throws InvalidKeyException, NoSuchAlgorithmException {
        hasSignedAttributes = attr;
        signingKey = key;
        isSigning = key != null;
        signsDirectly = !attr && isSigning;
        signingTime = signingDate == null ? new Date() : signingDate;

        signerVersion = 1;
        signedDataVersion = 1;

        certificates = new ArrayList();
        crls = new ArrayList();
        digestAlgorithmOids = new HashSet();

        // Find the Digest algorithm
        az digestId = DigestAlgorithms.getOid(digAlgorithm);
        String shortName = DigestAlgorithms.getName(digestId);
        if (!DigestAlgorithms.algorithms.containsKey(shortName)) {
            throw new NoSuchAlgorithmException("Unknown Hash Algorithm " + digAlgorithm);
        }
        digestOid = digestId.a();
        if ("SM3".equalsIgnoreCase(shortName)) {
            useSm3 = true;
        } else {
            useSm3 = false;
            digestAlgorithmOids.add(digestOid);
        }

        // Set the signing certificate
        signingCertificate = (X509Certificate) chain[0];

        // Copy in the certificates and CRLs
        for (int i = 0; i < chain.length; i++) {
            certificates.add(chain[i]);
        }

        if (crlList != null) {
            for (int i = 0; i < crlList.length; i++) {
                crls.add(crlList[i]);
            }
        }

        // Find the signing algorithm from the key, or from the certificate
        // when no key is given
        signatureAlgorithmOid = EncryptionAlgorithms.getOid(isSigning ? key.getAlgorithm()
                : SignatureAlgorithms.getEncryptionAlgorithm(
                        SignatureAlgorithms.getName(new az(signingCertificate.getSigAlgOID())))).a();

        useSm3 = "SM3".equalsIgnoreCase(DigestAlgorithms.getName(new az(digestOid)))
                || signatureAlgorithmOid.equals(sm2Oid);

        if (isSigning) {
            if (useSm3) {
                sm2Signer = Sm2Signer.getInstance();
                sm2Signer.initSign(signingKey);
            } else {
                javaSignature = Signature.getInstance(getSignatureAlgorithm());
                javaSignature.initSign(signingKey);
            }
        }

        if (useSm3) {
            sm3Digest = new Sm3Digest();
            if (!hasSignedAttributes) {
                Sm2PublicKey sm2 = Sm2PublicKey.fromEncoded((signingCertificate.getPublicKey().getEncoded()));
                Sm2Context cxt = new Sm2Context();
                e ecDomain = cxt.curve.decodePoint(sm2.getEncodedPoint());
                byte[] z = cxt.computeZ("1234567812345678".getBytes(), ecDomain);
                sm3Digest.update(z, 0, z.length);
            }
        } else {
            digest = MessageDigest.getInstance(shortName);
        }
    }

    /**
     * Constructor that populates the PKCS7 signature.
     *
     * @param key the private key of the signer
     * @param certChain the signer's certificate chain
     * @param digAlgorithm the digest algorithm to use
     * @throws InvalidKeyException on error
     * @throws NoSuchAlgorithmException on error
     */
    public Pkcs7Signature(PrivateKey key, Certificate[] certChain, String digAlgorithm, Date signingDate)
            throws InvalidKeyException, NoSuchAlgorithmException {
        this(key, certChain, null, digAlgorithm, signingDate, true);
    }

    public static bg createSignedAttributes(
            byte[] messageDigest,
            Date signingTime) {
        d_2 contentType = new d_2();
        contentType.a(new az("1.2.840.113549.1.9.3"));
        contentType.a(new bg(new az("1.2.840.113549.1.7.1")));

        d_2 signingTimeSeq = new d_2();
        signingTimeSeq.a(new az("1.2.840.113549.1.9.5"));
        bg signingTimeSet = new bg(new t(signingTime));
        signingTimeSeq.a(signingTimeSet);

        d_2 messageDigestAttr = new d_2();
        messageDigestAttr.a(new az("1.2.840.113549.1.9.4"));
        bg messageDigestSet = new bg(new ba(messageDigest));
        messageDigestAttr.a(messageDigestSet);

        d_2 signedAttributes = new d_2();
        signedAttributes.a(new be(contentType));
        signedAttributes.a(new be(signingTimeSeq));
        signedAttributes.a(new be(messageDigestAttr));

        bg signedAttributeSet = new bg(signedAttributes);

        return signedAttributeSet;
    }

    public static byte[] encodeDigestInfo(byte[] digest, String digAlgorithm) throws IOException {
        // calculate digest info
        az oid = DigestAlgorithms.getOid(digAlgorithm);
        h di = new h(new org.a.a.i.a_2(oid, aw.a),
                digest);
        return di.e();
    }

    public static byte[] computeDigest(byte[] message, String digestAlgorithm, PublicKey key)
            throws NoSuchAlgorithmException {
        String shortName = DigestAlgorithms.getName(DigestAlgorithms.getOid(digestAlgorithm));
        if ("SM3".equals(shortName)) {
            Sm2PublicKey sm2 = Sm2PublicKey.fromEncoded((key.getEncoded()));
            Sm2Context cxt = new Sm2Context();
            e ecDomain = cxt.curve.decodePoint(sm2.getEncodedPoint());
            byte[] z = cxt.computeZ("1234567812345678".getBytes(), ecDomain);

            Sm3Digest sm3 = new Sm3Digest();

            sm3.update(z, 0, z.length);
            sm3.update(message, 0, message.length);

            byte[] degestOut = new byte[32];
            sm3.doFinal(degestOut, 0);
            return degestOut;
        }
        MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);

        return digest.digest(message);
    }

    /**
     * Get the ASN.1 encoded PKCS7 signed data. All the attributes are added to
     * the signature.
     *
     * @param signature the signature value
     * @return the ASN.1 encoded PKCS7 signed data
     * @throws RuntimeException on error
     */
    public byte[] encodeSignedData(byte[] signature) {
        try {
            // Create the set of Hash algorithms
            d_2 digestAlgorithmsSet = new d_2();

            Iterator it = digestAlgorithmOids.iterator();
            while (it.hasNext()) {
                org.a.a.i.a_2 algId = new org.a.a.i.a_2(new az((String) it.next()), null);

                digestAlgorithmsSet.a(algId);
            }

            bg digestAlgorithms = new bg(digestAlgorithmsSet);

            // Create the contentInfo.
            be contentInfo = new be(new az("1.2.840.113549.1.7.1"));

            // Get all the certificates
            d_2 certificatesSet = new d_2();

            it = certificates.iterator();
            while (it.hasNext()) {
                X509Certificate cert = (X509Certificate) it.next();

                e_2 tempstream = new e_2(new ByteArrayInputStream(cert.getEncoded()));
                certificatesSet.a(tempstream.c());
            }

            bg certificates = new bg(certificatesSet);

            // Add the signerInfo version
            d_2 signerInfo = new d_2();

            signerInfo.a(new av(signerVersion));

            // Add the signerInfo
            // Issuer Name
            x issuerName = new x((l) decodeContent(signingCertificate.getTBSCertificate()));

            signerInfo.a(new org.a.a.e.e(issuerName, new av(signingCertificate.getSerialNumber())));

            // Add the digestAlgorithm
            org.a.a.i.a_2 digestAlgorithm = new org.a.a.i.a_2(new az(digestOid), new aw());

            signerInfo.a(digestAlgorithm);

            if (hasSignedAttributes) {
                // add the authenticated attribute if present
                signerInfo.a(new bk(false, 0, this.contentInfo));
            }

            // add the digestEncryptionAlgorithm
            signerInfo.a(new org.a.a.i.a_2(new az(signatureAlgorithmOid), new aw()));

            signerInfo.a(new ba(signature));

            d_2 signerInfoSeq = new d_2();

            signerInfoSeq.a(new av(signedDataVersion));
            signerInfoSeq.a(digestAlgorithms);
            signerInfoSeq.a(contentInfo);
            signerInfoSeq.a(new bk(false, 0, certificates));

            // Add the crls
            if (crls.size() > 0) {
                d_2 crlsSet = new d_2();

                it = crls.iterator();
                while (it.hasNext()) {
                    X509CRL tcrl = (X509CRL) it.next();

                    ByteArrayInputStream bout = new ByteArrayInputStream(tcrl.getEncoded());
                    e_2 din = new e_2(bout);
                    crlsSet.a(din.c());
                }

                bg crls = new bg(crlsSet);
                signerInfoSeq.a(new bk(false, 1, crls));
            }

            bg signerInfoSet = new bg(new be(signerInfo));
            signerInfoSeq.a(signerInfoSet);

            // Finally build the body out of all the components above
            d_2 body = new d_2();
            body.a(new az(signedDataOid));
            body.a(new bk(0, new be(signerInfoSeq)));

            // Now we have the PKCS7 object, encode it
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            bc derOutputStream = new bc(bOut);

            derOutputStream.a(new be(body));
            derOutputStream.close();
            return bOut.toByteArray();
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Returns the data to be signed: the digest of the signed attributes,
     * wrapped in a DigestInfo unless SM3 is used.
     *
     * @return the data to be signed
     */
    public byte[] getSigningInput() throws IOException, NoSuchAlgorithmException {

        if (useSm3) {
            return getAttributesDigest();
        }
        // calculate digest info
        return encodeDigestInfo(getAttributesDigest(), digestOid);
    }

    /**
     * Computes the digest of the DER-encoded signed attributes.
     *
     * @return the digest of the signed attributes
     * @throws IOException on error
     * @throws NoSuchAlgorithmException on error
     */
    public byte[] getAttributesDigest() throws IOException, NoSuchAlgorithmException {
        return computeDigest(getEncodedAttributes(), DigestAlgorithms.getName(new az(digestOid)),
                signingCertificate.getPublicKey());
    }

    /**
     * Builds the signed attributes and returns their DER encoding.
     *
     * @return the DER-encoded signed attributes
     * @throws IOException on error
     */
    public byte[] getEncodedAttributes() throws IOException {

        // Create the set for the message digest and time
        contentInfo = createSignedAttributes(getContentDigest(), signingTime);

        // Encode the attribute set
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        bc dout = new bc(bOut);
        dout.a(contentInfo);
        dout.close();

        return bOut.toByteArray();
    }

    /**
     * Gets the message digest to be used in the signature blob
     *
     * @return the message digest
     */
    public byte[] getContentDigest() {
        if (signedMessageDigest == null || signedMessageDigest.length == 0) {
            if (useSm3) {
                signedMessageDigest = new byte[32];
                sm3Digest.doFinal(signedMessageDigest, 0);
            } else {
                signedMessageDigest = digest.digest();
            }
        }

        return signedMessageDigest;
    }

    // Returns the issuer name from a DER-encoded TBSCertificate
    public static ay decodeContent(byte[] derEncoding) {
        ByteArrayInputStream bIn = new ByteArrayInputStream(derEncoding);
        e_2 dIn = new e_2(bIn);

        try {
            l derObject = (l) dIn.c();
            return (ay) derObject.a(derObject.a(0) instanceof bk ? 3 : 2);
        } catch (IOException ex) {
            throw new Error("IOException reading from ByteArray: " + ex);
        }
    }

    /**
     * Gets the algorithm used to sign this object
     *
     * @return the name of the algorithm
     */
    public String getSignatureAlgorithm() {
        // Convert the oid in to something useful
        String encAlg = signatureAlgorithmOid;
        String digAlg = digestOid;

        if (digestOid.equals(md5Oid)) {
            digAlg = "MD5";
        } else if (digestOid.equals(md2Oid)) {
            digAlg = "MD2";
        } else if (digestOid.equals(sha1Oid)) {
            digAlg = "SHA1";
        } else if (digestOid.equals(sha224Oid)) {
            digAlg = "SHA224";
        } else if (digestOid.equals(sha256Oid)) {
            digAlg = "SHA256";
        } else if (digestOid.equals(sha384Oid)) {
            digAlg = "SHA384";
        } else if (digestOid.equals(sha512Oid)) {
            digAlg = "SHA512";
        }

        if (signatureAlgorithmOid.equals(rsaEncryptionOid)) {
            encAlg = "RSA";
        } else if (signatureAlgorithmOid.equals(dsaOid)) {
            encAlg = "DSA";
        }

        return digAlg + "with" + encAlg;
    }

    /**
     * Feeds data to the signature, or to the content digest when signed
     * attributes are used.
     *
     * @param content the data
     * @throws SignatureException on error
     */
    public void update(byte[] content) throws SignatureException {
        update(content, 0, content.length);
    }

    public void update(byte[] content, int offset, int length) throws SignatureException {
        if (signsDirectly) {
            if (useSm3) {
                sm2Signer.update(content, offset, length);
            } else {
                javaSignature.update(content, offset, length);
            }
        } else {
            if (useSm3) {
                sm3Digest.update(content, offset, length);
            } else {
                digest.update(content, offset, length);
            }
        }
    }

    /**
     * Returns verification of signature.
     *
     * @return true if the signature checks out, false otherwise
     */
    public boolean verify() throws SignatureException {
        if(useSm3){
            boolean signSchemValidate = sm2Signer.verify(signatureBytes);
            if (signsDirectly) return signSchemValidate;
            byte[] contentDigest = new byte[32];
            sm3Digest.doFinal(contentDigest, 0);

            boolean digestValidate = Arrays.equals(contentDigest, signedMessageDigest);
            return signSchemValidate && digestValidate;
        } else {

            boolean signSchemValidate = javaSignature.verify(signatureBytes);
            if (signsDirectly) return signSchemValidate;


            boolean digestValidate = Arrays.equals(digest.digest(), signedMessageDigest);
            return signSchemValidate && digestValidate;
        }

    }

}
