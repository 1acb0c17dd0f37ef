/*
 * Parses, verifies and builds PKCS#7 SignedData with exactly one signer, using the in-house SM2
 * signer and SM3 digest when SM2/SM3 is selected and java.security.Signature with MessageDigest
 * otherwise. For verification, the byte-array constructor decodes the blob, finds the signer
 * certificate and primes the verifier with the DER signed attributes; the caller then feeds the
 * content through update and calls verify once. For signing, a key-based constructor sets up the
 * digest and signer; the caller feeds content through update and calls getSigningInput, which
 * finalizes the content digest and builds the signed attributes into the contentInfo field. The
 * caller produces the signature from that input and passes it to encodeSignedData, which reads
 * contentInfo, so getSigningInput or getEncodedAttributes must run first.
 */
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
import java.security.Security;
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

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Holds the state of a single signer for either direction; which fields are filled depends on
 * which constructor ran.
 */
public class Pkcs7Signature implements PKCSObjectIdentifiers {

    static {
        // X509CertificateObject.getPublicKey() reads keys through the BouncyCastle provider's converters
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Stays true after parsing; the sign constructor sets it false when no private key is given,
     * and then no signer object is initialized.
     */
    public boolean isSigning = true;

    /**
     * When true, update feeds content straight into the signer; when false, content goes to the
     * running digest that later fills or checks the messageDigest attribute.
     */
    public boolean signsDirectly = false;

    // Signer information
    private int signerVersion;

    /**
     * Either supplied by the caller or found in the embedded certificates by issuer and serial
     * number.
     */
    private X509Certificate signingCertificate;

    /**
     * Used only when useSm3 is true; otherwise javaSignature does the signing or verifying.
     */
    public Sm2Signer sm2Signer;

    private Signature javaSignature;

    private String digestOid;

    private String signatureAlgorithmOid;

    /**
     * In verify mode, holds the value of the messageDigest signed attribute; in sign mode, it
     * caches the finalized content digest computed by getContentDigest.
     */
    public byte[] signedMessageDigest;

    /**
     * Filled only by the parsing constructor and checked in verify.
     */
    private byte[] signatureBytes;

    public Date signingTime;

    public PrivateKey signingKey;

    /**
     * Chooses between the SM2 signer with the SM3 digest and the JCA Signature with MessageDigest
     * in every later step.
     */
    public boolean useSm3 = false;

    public boolean hasSignedAttributes = true;

    /**
     * Dotted OIDs: getSignatureAlgorithm compares against the digest and key OIDs to build a JCA
     * algorithm name, and encodeSignedData writes the signedDataOid as the outer content type.
     */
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
    /**
     * Dotted OID strings written as the SignedData digestAlgorithms set.
     */
    private Set digestAlgorithmOids;
    private Collection certificates;
    private Collection crls;
    /**
     * Holds the signed-attributes set, not a ContentInfo; getEncodedAttributes sets it and
     * encodeSignedData writes it as the [0] attributes of the SignerInfo.
     */
    public DERSet contentInfo;
    /**
     * Running content digest for non-SM3 signing, or for verifying when signed attributes are
     * present; it is null when verifying without attributes.
     */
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
        // Passing null makes the other constructor search the certificates embedded in the message
        // for the signer.
        this(message, null);
    }

    public Pkcs7Signature(byte[] message, X509Certificate cert) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, CRLException, CertificateEncodingException {
        this.signingCertificate = cert;
        // Reads only the first DER object; any trailing bytes are ignored.
        ASN1InputStream dis = new ASN1InputStream(new ByteArrayInputStream(message));

        ASN1Primitive derObject;
        try {
            derObject = dis.readObject();
        } catch (IOException ex) {
            // A decode failure is reported as a SecurityException, so callers see it as an
            // unchecked error.
            throw new SecurityException("can't decode EnginePKCS7 object");
        }

        if (derObject instanceof ASN1Sequence) {

            // Accepts either the standard PKCS#7 signedData content type or the SM2 signed-data
            // OID; anything else is rejected.
            org.bouncycastle.asn1.pkcs.ContentInfo contentInfo = org.bouncycastle.asn1.pkcs.ContentInfo.getInstance(derObject);
            // Check that we have the right sort of object
            if (!contentInfo.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
                // Wasn't a SignedData
                if (!contentInfo.getContentType().equals(Sm2ObjectIdentifiers.SM2_SIGNED_DATA)) {
                    throw new SecurityException(
                            "Not a valid PKCS#7 signed-data object - wrong header " + contentInfo.getContentType().getId());
                }
            }

            // Get the signed data
            SignedData signedData = SignedData.getInstance(contentInfo.getContent());

            // Grab the signing certs
            if (this.signingCertificate == null) {
                // Embedded certificates are collected only when no certificate was supplied; with
                // a supplied certificate, this collection stays null.
                certificates = new ArrayList();

                if (signedData.getCertificates() != null) {
                    Enumeration certificateObjects = ASN1Set.getInstance(signedData.getCertificates()).getObjects();
                    while (certificateObjects.hasMoreElements()) {
                        try {
                            certificates.add(new X509CertificateObject(org.bouncycastle.asn1.x509.Certificate.getInstance(certificateObjects.nextElement())));
                        } catch (CertificateParsingException e) {
                            throw new SecurityException(e.toString());
                        }
                    }
                }
            }

            // and grab the CRLs
            crls = new ArrayList();

            // CRLs are optional; when absent the list stays empty.
            if (signedData.getCRLs() != null) {
                Enumeration crlObjects = ASN1Set.getInstance(signedData.getCRLs()).getObjects();
                while (crlObjects.hasMoreElements()) {
                    crls.add(new org.bouncycastle.jce.provider.X509CRLObject(org.bouncycastle.asn1.x509.CertificateList.getInstance(crlObjects.nextElement())));
                }
            }

            signedDataVersion = signedData.getVersion().getValue().intValue();

            // Recorded for completeness only; verification uses the SignerInfo's own digest
            // algorithm.
            digestAlgorithmOids = new HashSet();
            Enumeration digestAlgorithms = signedData.getDigestAlgorithms().getObjects();
            while (digestAlgorithms.hasMoreElements()) {
                ASN1Sequence digestAlgorithmId = (ASN1Sequence) digestAlgorithms.nextElement();
                digestAlgorithmOids.add(((ASN1ObjectIdentifier) digestAlgorithmId.getObjectAt(0)).getId());
            }

            // Now grab the SignerInfo
            ASN1Set signerInfos = signedData.getSignerInfos();

            // Zero signer infos are rejected here as well, despite the message.
            if (signerInfos.size() != 1) {
                throw new SecurityException(
                        "This PKCS#7 object has multiple SignerInfos - only one is supported at this time");
            }

            SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(0));

            signerVersion = signerInfo.getVersion().getValue().intValue();

            org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber signerId = signerInfo.getIssuerAndSerialNumber();

            BigInteger sigSerial = signerId.getCertificateSerialNumber().getValue();

            // The issuer and serial pair identifies the signer certificate; both must match.
            X509Principal issuer = new X509Principal(signerId.getName());

            // Look up the signing certificate when none was given
            if (this.signingCertificate == null) {
                // The first matching certificate wins; a duplicate later in the set is ignored.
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

            digestOid = signerInfo.getDigestAlgorithm().getAlgorithm().getId();

            // The encrypted digest is the raw signature value checked by verify.
            signatureBytes = signerInfo.getEncryptedDigest().getOctets();
            signatureAlgorithmOid = signerInfo.getDigestEncryptionAlgorithm().getAlgorithm().getId();
            String pubKeyIdentifier = EncryptionAlgorithms.getName(new ASN1ObjectIdentifier(signatureAlgorithmOid));
            String digAlgorithm = DigestAlgorithms.getName(new ASN1ObjectIdentifier(digestOid));
            // Without authenticated attributes, the signature covers the content itself, so update
            // goes straight to the verifier.
            hasSignedAttributes = signerInfo.getAuthenticatedAttributes() != null;
            signsDirectly = !hasSignedAttributes;

            if (hasSignedAttributes) {
                // Takes the first value of the messageDigest attribute; verify later compares the
                // content digest with it.
                ASN1Set signedAttributeSet = new AttributeTable(signerInfo.getAuthenticatedAttributes()).get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest).getAttrValues();
                ASN1OctetString signedMessageDigestAttr = (ASN1OctetString) signedAttributeSet.getObjectAt(0);
                signedMessageDigest = signedMessageDigestAttr.getOctets();
            }

            // An SM2 key must pair with SM3, and a non-SM2 key must not use SM3; either mismatch
            // throws NoSuchAlgorithmException.
            if ("SM2".equalsIgnoreCase(pubKeyIdentifier) || "SM3WITHSM2SIGN".equals(pubKeyIdentifier)) {
                if (!"SM3".equalsIgnoreCase(digAlgorithm)) {
                    throw new NoSuchAlgorithmException(digAlgorithm + " not suited for " + pubKeyIdentifier);
                }

                useSm3 = true;

                // Re-parses the certificate's DER encoding with Sm2Certificates before its public
                // key is handed to the SM2 verifier.
                this.signingCertificate = Sm2Certificates.parse(this.signingCertificate.getEncoded());
                sm2Signer = Sm2Signer.getInstance();
                sm2Signer.initVerify(signingCertificate.getPublicKey());

                // With signed attributes, the signature covers their DER encoding, so it is fed
                // now; the content later goes to sm3Digest to be checked against the messageDigest
                // attribute.
                if (hasSignedAttributes) {
                    sm2Signer.update(signerInfo.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER));
                    sm3Digest = new Sm3Digest();
                }
            } else {

                if ("SM3".equalsIgnoreCase(digAlgorithm)) {
                    throw new NoSuchAlgorithmException(digAlgorithm + " not suited for " + pubKeyIdentifier);
                }

                // The name is built from the two OIDs, for example SHA256withRSA.
                javaSignature = Signature.getInstance(getSignatureAlgorithm());
                javaSignature.initVerify(signingCertificate.getPublicKey());

                if (hasSignedAttributes) {
                    // The attributes are fed to the verifier here for the same reason as in the
                    // SM2 branch, and the content digest is created by the digest's short name.
                    javaSignature.update(signerInfo.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER));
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
            throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        // Signing state: signer and digest are set up here; the signature value itself is supplied
        // later to encodeSignedData.
        hasSignedAttributes = attr;
        signingKey = key;
        // A null key gives a preparation-only object: no signer is created, and the signature
        // algorithm is taken from the certificate.
        isSigning = key != null;
        // Content is signed directly only when a key exists and no signed attributes are used.
        signsDirectly = !attr && isSigning;
        // Defaults to the current time; this value goes into the signingTime attribute.
        signingTime = signingDate == null ? new Date() : signingDate;

        signerVersion = 1;
        signedDataVersion = 1;

        certificates = new ArrayList();
        crls = new ArrayList();
        digestAlgorithmOids = new HashSet();

        // Find the Digest algorithm
        ASN1ObjectIdentifier digestId = DigestAlgorithms.getOid(digAlgorithm);
        String shortName = DigestAlgorithms.getName(digestId);
        if (!DigestAlgorithms.algorithms.containsKey(shortName)) {
            throw new NoSuchAlgorithmException("Unknown Hash Algorithm " + digAlgorithm);
        }
        digestOid = digestId.getId();
        // Only non-SM3 digest OIDs go into the set that encodeSignedData writes as
        // digestAlgorithms.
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
                        SignatureAlgorithms.getName(new ASN1ObjectIdentifier(signingCertificate.getSigAlgOID())))).getId();

        // Recomputed here so an SM2 key also selects the SM3 path, overriding the earlier value.
        useSm3 = "SM3".equalsIgnoreCase(DigestAlgorithms.getName(new ASN1ObjectIdentifier(digestOid)))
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

        // Without signed attributes, the SM3 digest is seeded with Z, computed from the
        // certificate's public point and the fixed ID bytes, so getContentDigest yields SM3(Z ||
        // content).
        if (useSm3) {
            sm3Digest = new Sm3Digest();
            if (!hasSignedAttributes) {
                Sm2PublicKey sm2 = Sm2PublicKey.fromEncoded(signingCertificate.getPublicKey().getEncoded());
                Sm2Context cxt = new Sm2Context();
                ECPoint ecDomain = cxt.curve.decodePoint(sm2.getEncodedPoint());
                byte[] z = cxt.computeZ("1234567812345678".getBytes(), ecDomain);
                sm3Digest.update(z, 0, z.length);
            }
        } else {
            // Without SM3, the content digest comes from the JCA by short name.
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
            throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        // Uses no CRLs and always includes signed attributes.
        this(key, certChain, null, digAlgorithm, signingDate, true);
    }

    /**
     * Builds the contentType (data), signingTime and messageDigest attributes; DERSet puts its
     * elements into DER order, so these exact bytes are what gets hashed and signed.
     */
    public static DERSet createSignedAttributes(
            byte[] messageDigest,
            Date signingTime) {
        ASN1EncodableVector contentType = new ASN1EncodableVector();
        contentType.add(PKCSObjectIdentifiers.pkcs_9_at_contentType);
        contentType.add(new DERSet(PKCSObjectIdentifiers.data));

        ASN1EncodableVector signingTimeSeq = new ASN1EncodableVector();
        signingTimeSeq.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
        DERSet signingTimeSet = new DERSet(new Time(signingTime));
        signingTimeSeq.add(signingTimeSet);

        ASN1EncodableVector messageDigestAttr = new ASN1EncodableVector();
        messageDigestAttr.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
        DERSet messageDigestSet = new DERSet(new DEROctetString(messageDigest));
        messageDigestAttr.add(messageDigestSet);

        ASN1EncodableVector signedAttributes = new ASN1EncodableVector();
        signedAttributes.add(new DERSequence(contentType));
        signedAttributes.add(new DERSequence(signingTimeSeq));
        signedAttributes.add(new DERSequence(messageDigestAttr));

        return new DERSet(signedAttributes);
    }

    /**
     * Wraps a digest in a DER DigestInfo with NULL parameters, the form an RSA PKCS#1 v1.5
     * signature covers; a 32-byte SHA-256 digest becomes 51 bytes.
     */
    public static byte[] encodeDigestInfo(byte[] digest, String digAlgorithm) throws IOException {
        // calculate digest info
        ASN1ObjectIdentifier oid = DigestAlgorithms.getOid(digAlgorithm);
        DigestInfo di = new DigestInfo(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(oid, DERNull.INSTANCE),
                digest);
        return di.getEncoded(ASN1Encoding.DER);
    }

    /**
     * For SM3, it returns the 32-byte SM3(Z || message), with Z derived from the public key's
     * point and the fixed ID bytes; for any other name, it returns a plain JCA digest of the
     * message.
     */
    public static byte[] computeDigest(byte[] message, String digestAlgorithm, PublicKey key)
            throws NoSuchAlgorithmException, IOException {
        String shortName = DigestAlgorithms.getName(DigestAlgorithms.getOid(digestAlgorithm));
        if ("SM3".equals(shortName)) {
            Sm2PublicKey sm2 = Sm2PublicKey.fromEncoded(key.getEncoded());
            Sm2Context cxt = new Sm2Context();
            ECPoint ecDomain = cxt.curve.decodePoint(sm2.getEncodedPoint());
            byte[] z = cxt.computeZ("1234567812345678".getBytes(), ecDomain);

            Sm3Digest sm3 = new Sm3Digest();

            sm3.update(z, 0, z.length);
            sm3.update(message, 0, message.length);

            byte[] degestOut = new byte[32];
            sm3.doFinal(degestOut, 0);
            return degestOut;
        }
        // The non-SM3 path ignores the key.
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
        // Assembles ContentInfo(signedData) around the given signature, with detached content; any
        // failure is rethrown as a RuntimeException that carries only the message text.
        try {
            // Create the set of Hash algorithms
            ASN1EncodableVector digestAlgorithmsSet = new ASN1EncodableVector();

            Iterator it = digestAlgorithmOids.iterator();
            while (it.hasNext()) {
                // These identifiers are built with null parameters, which leaves them absent,
                // whereas the SignerInfo's digest algorithm below carries an explicit NULL.
                org.bouncycastle.asn1.x509.AlgorithmIdentifier algId = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(new ASN1ObjectIdentifier((String) it.next()), null);

                digestAlgorithmsSet.add(algId);
            }

            DERSet digestAlgorithms = new DERSet(digestAlgorithmsSet);

            // Create the contentInfo.
            DERSequence contentInfo = new DERSequence(PKCSObjectIdentifiers.data);

            // Get all the certificates
            ASN1EncodableVector certificatesSet = new ASN1EncodableVector();

            it = certificates.iterator();
            while (it.hasNext()) {
                X509Certificate cert = (X509Certificate) it.next();

                // Each certificate is re-read from its DER encoding so it enters the set as an
                // ASN.1 object.
                ASN1InputStream tempstream = new ASN1InputStream(new ByteArrayInputStream(cert.getEncoded()));
                certificatesSet.add(tempstream.readObject());
            }

            DERSet certificates = new DERSet(certificatesSet);

            // Add the signerInfo version
            ASN1EncodableVector signerInfo = new ASN1EncodableVector();

            signerInfo.add(new ASN1Integer(signerVersion));

            // Add the signerInfo
            // Issuer Name
            X509Name issuerName = new X509Name((ASN1Sequence) decodeContent(signingCertificate.getTBSCertificate()));

            signerInfo.add(new org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber(issuerName, new ASN1Integer(signingCertificate.getSerialNumber())));

            // Add the digestAlgorithm
            org.bouncycastle.asn1.x509.AlgorithmIdentifier digestAlgorithm = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid), new DERNull());

            signerInfo.add(digestAlgorithm);

            // Requires that contentInfo has already been built by getEncodedAttributes; it is
            // written under an implicit [0] tag.
            if (hasSignedAttributes) {
                // add the authenticated attribute if present
                signerInfo.add(new DERTaggedObject(false, 0, this.contentInfo));
            }

            // add the digestEncryptionAlgorithm
            signerInfo.add(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(new ASN1ObjectIdentifier(signatureAlgorithmOid), new DERNull()));

            signerInfo.add(new DEROctetString(signature));

            ASN1EncodableVector signerInfoSeq = new ASN1EncodableVector();

            signerInfoSeq.add(new ASN1Integer(signedDataVersion));
            signerInfoSeq.add(digestAlgorithms);
            signerInfoSeq.add(contentInfo);
            // The certificate set is always written under [0], even when empty.
            signerInfoSeq.add(new DERTaggedObject(false, 0, certificates));

            // Add the crls
            if (crls.size() > 0) {
                ASN1EncodableVector crlsSet = new ASN1EncodableVector();

                it = crls.iterator();
                while (it.hasNext()) {
                    X509CRL tcrl = (X509CRL) it.next();

                    ByteArrayInputStream bout = new ByteArrayInputStream(tcrl.getEncoded());
                    ASN1InputStream din = new ASN1InputStream(bout);
                    crlsSet.add(din.readObject());
                }

                DERSet crls = new DERSet(crlsSet);
                signerInfoSeq.add(new DERTaggedObject(false, 1, crls));
            }

            DERSet signerInfoSet = new DERSet(new DERSequence(signerInfo));
            signerInfoSeq.add(signerInfoSet);

            // Finally build the body out of all the components above
            ASN1EncodableVector body = new ASN1EncodableVector();
            body.add(new ASN1ObjectIdentifier(signedDataOid));
            // The SignedData sequence sits under an explicit [0] tag after the content-type OID.
            body.add(new DERTaggedObject(0, new DERSequence(signerInfoSeq)));

            // Now we have the PKCS7 object, encode it
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DEROutputStream derOutputStream = new DEROutputStream(bOut);

            derOutputStream.writeObject(new DERSequence(body));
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

        // SM2 signs the raw 32-byte attribute digest, while the other algorithms receive a
        // DigestInfo.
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
        // Hashes the DER signed attributes; on the SM3 path, Z comes from the signing
        // certificate's key, so the signer must match that certificate.
        return computeDigest(getEncodedAttributes(), DigestAlgorithms.getName(new ASN1ObjectIdentifier(digestOid)),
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
        DEROutputStream dout = new DEROutputStream(bOut);
        dout.writeObject(contentInfo);
        dout.close();

        return bOut.toByteArray();
    }

    /**
     * Gets the message digest to be used in the signature blob
     *
     * @return the message digest
     */
    public byte[] getContentDigest() {
        // Finalizes the running digest only once and caches the result, because finalizing resets
        // the digest and a second call would return the digest of no data; an empty array is
        // treated like null.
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
    public static ASN1Primitive decodeContent(byte[] derEncoding) {
        ByteArrayInputStream bIn = new ByteArrayInputStream(derEncoding);
        ASN1InputStream dIn = new ASN1InputStream(bIn);

        try {
            ASN1Sequence derObject = (ASN1Sequence) dIn.readObject();
            return (ASN1Primitive) derObject.getObjectAt(derObject.getObjectAt(0) instanceof DERTaggedObject ? 3 : 2);
        } catch (IOException ex) {
            // Reading from an in-memory array, the failure is rethrown as an Error.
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

    /**
     * Routes content to the signer when signing directly, otherwise to the SM3 or JCA digest; the
     * target objects must have been created by the constructor for that mode.
     */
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
        // Checks the signature and, with signed attributes, also compares the content digest with
        // the messageDigest attribute; call it once, since it finalizes the signer and the digest.
        if(useSm3){
            boolean signSchemValidate = sm2Signer.verify(signatureBytes);
            if (signsDirectly) return signSchemValidate;
            byte[] contentDigest = new byte[32];
            // The SM3 output is always 32 bytes, so a fixed buffer holds it.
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
