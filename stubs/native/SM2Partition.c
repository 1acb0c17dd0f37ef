/*
 * Stand-in for the vendor's native library SM2Partition (libSM2Partition.so), which cannot be had.
 * It computes the phone's half of the split SM2 key (phone d1, server d2, public P = d2^-1 * P1 - G)
 * on curve sm2p256v1 with SM3, using OpenSSL libcrypto, in these formats:
 *   Ecc blob, 100 bytes    lead int (little-endian 256) | a 32 | b 32 | c 32
 *   public-key blob, 68    lead int (little-endian 256) | x 32 | y 32
 *   points                 x 32 | y 32; scalars 32 bytes big-endian
 *   raw ciphertext         x1 32 | y1 32 | C3 32 | C2 (at least one byte)
 * Bad input gives null / false; nothing throws.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/crypto.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>

#define LEAD_BITS 256

/* Everything one call needs: the curve, its order and prime, a BN context. */
typedef struct {
    EC_GROUP *group;
    const BIGNUM *order;
    BIGNUM *p;
    BN_CTX *ctx;
} Curve;

static int curve_open(Curve *c)
{
    memset(c, 0, sizeof(*c));
    c->group = EC_GROUP_new_by_curve_name(NID_sm2);
    c->ctx = BN_CTX_new();
    c->p = BN_new();
    if (c->group == NULL || c->ctx == NULL || c->p == NULL
            || !EC_GROUP_get_curve(c->group, c->p, NULL, NULL, c->ctx))
        return 0;
    c->order = EC_GROUP_get0_order(c->group);
    return c->order != NULL;
}

static void curve_close(Curve *c)
{
    EC_GROUP_free(c->group);
    BN_free(c->p);
    BN_CTX_free(c->ctx);
}

/* Copies a Java byte[] into a new buffer; NULL for null or empty arrays. */
static unsigned char *get_bytes(JNIEnv *env, jbyteArray arr, int *len)
{
    unsigned char *buf;
    jsize n;

    if (arr == NULL)
        return NULL;
    n = (*env)->GetArrayLength(env, arr);
    if (n <= 0)
        return NULL;
    buf = malloc((size_t)n);
    if (buf == NULL)
        return NULL;
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)buf);
    *len = (int)n;
    return buf;
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *buf, int len)
{
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (arr == NULL)
        return NULL;
    if (len > 0)
        (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)buf);
    return arr;
}

static void put_lead(unsigned char *out)
{
    out[0] = LEAD_BITS & 0xff;
    out[1] = (LEAD_BITS >> 8) & 0xff;
    out[2] = (LEAD_BITS >> 16) & 0xff;
    out[3] = (LEAD_BITS >> 24) & 0xff;
}

static int sm3(const unsigned char *in, size_t len, unsigned char *out32)
{
    return EVP_Digest(in, len, out32, NULL, EVP_sm3(), NULL);
}

/* SM2 KDF: SM3(z || ct) for ct = 1, 2, ... (32-bit big-endian), truncated to len bytes. */
static int kdf(const unsigned char *z, size_t zlen, unsigned char *out, size_t len)
{
    unsigned char block[32];
    unsigned int ct = 1;
    size_t done = 0, take;
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    unsigned char cbuf[4];
    int ok = md != NULL;

    while (ok && done < len) {
        cbuf[0] = (unsigned char)(ct >> 24);
        cbuf[1] = (unsigned char)(ct >> 16);
        cbuf[2] = (unsigned char)(ct >> 8);
        cbuf[3] = (unsigned char)ct;
        ok = EVP_DigestInit_ex(md, EVP_sm3(), NULL) && EVP_DigestUpdate(md, z, zlen)
                && EVP_DigestUpdate(md, cbuf, 4) && EVP_DigestFinal_ex(md, block, NULL);
        take = len - done < 32 ? len - done : 32;
        memcpy(out + done, block, take);
        done += take;
        ct++;
    }
    EVP_MD_CTX_free(md);
    OPENSSL_cleanse(block, sizeof(block));
    return ok;
}

/* A scalar in [1, n-1] from len big-endian bytes; NULL otherwise. */
static BIGNUM *scalar_from(const Curve *c, const unsigned char *buf, int len)
{
    BIGNUM *v = BN_bin2bn(buf, len, NULL);

    if (v != NULL && (BN_is_zero(v) || BN_cmp(v, c->order) >= 0)) {
        BN_clear_free(v);
        v = NULL;
    }
    if (v != NULL)
        BN_set_flags(v, BN_FLG_CONSTTIME);
    return v;
}

/* A Java byte[] holding one scalar in [1, n-1]. */
static BIGNUM *scalar_from_java(JNIEnv *env, const Curve *c, jbyteArray arr)
{
    int len = 0;
    unsigned char *buf = get_bytes(env, arr, &len);
    BIGNUM *v = NULL;

    if (buf == NULL)
        return NULL;
    if (len <= 32)
        v = scalar_from(c, buf, len);
    OPENSSL_cleanse(buf, (size_t)len);
    free(buf);
    return v;
}

static BIGNUM *random_scalar(const Curve *c)
{
    BIGNUM *v = BN_new();

    if (v == NULL)
        return NULL;
    do {
        if (!BN_priv_rand_range(v, c->order)) {
            BN_free(v);
            return NULL;
        }
    } while (BN_is_zero(v));
    BN_set_flags(v, BN_FLG_CONSTTIME);
    return v;
}

/* A point of the curve from x 32 | y 32; NULL when off the curve. */
static EC_POINT *point_from(const Curve *c, const unsigned char *buf64)
{
    BIGNUM *x = BN_bin2bn(buf64, 32, NULL);
    BIGNUM *y = BN_bin2bn(buf64 + 32, 32, NULL);
    EC_POINT *pt = EC_POINT_new(c->group);
    int ok = x != NULL && y != NULL && pt != NULL
            && BN_cmp(x, c->p) < 0 && BN_cmp(y, c->p) < 0
            && EC_POINT_set_affine_coordinates(c->group, pt, x, y, c->ctx)
            && EC_POINT_is_on_curve(c->group, pt, c->ctx) == 1;

    BN_free(x);
    BN_free(y);
    if (!ok) {
        EC_POINT_free(pt);
        pt = NULL;
    }
    return pt;
}

/* x 32 | y 32 of a point; 0 for the point at infinity. */
static int point_to(const Curve *c, const EC_POINT *pt, unsigned char *out64)
{
    BIGNUM *x = BN_new(), *y = BN_new();
    int ok = x != NULL && y != NULL && !EC_POINT_is_at_infinity(c->group, pt)
            && EC_POINT_get_affine_coordinates(c->group, pt, x, y, c->ctx)
            && BN_bn2binpad(x, out64, 32) == 32 && BN_bn2binpad(y, out64 + 32, 32) == 32;

    BN_free(x);
    BN_free(y);
    return ok;
}

/* Ecc blob: lead | s | (m * G), where m = s^-1 when invert, else s; s is random. */
static jbyteArray random_key_blob(JNIEnv *env, int invert)
{
    Curve c;
    BIGNUM *s = NULL, *m = NULL;
    EC_POINT *pt = NULL;
    unsigned char out[100];
    jbyteArray res = NULL;

    if (curve_open(&c) && (s = random_scalar(&c)) != NULL) {
        m = invert ? BN_mod_inverse(NULL, s, c.order, c.ctx) : BN_dup(s);
        pt = EC_POINT_new(c.group);
        put_lead(out);
        if (m != NULL && pt != NULL && EC_POINT_mul(c.group, pt, m, NULL, NULL, c.ctx)
                && BN_bn2binpad(s, out + 4, 32) == 32 && point_to(&c, pt, out + 36))
            res = new_bytes(env, out, 100);
    }
    OPENSSL_cleanse(out, sizeof(out));
    BN_clear_free(s);
    BN_clear_free(m);
    EC_POINT_free(pt);
    curve_close(&c);
    return res;
}

/* clientRegister(ignored): lead | d1 | P1 with d1 random and P1 = d1^-1 * G. */
JNIEXPORT jbyteArray JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_RequestMethodSM2_clientRegister(
        JNIEnv *env, jobject self, jbyteArray data)
{
    (void)self;
    (void)data;
    return random_key_blob(env, 1);
}

/* clientBusiness(ignored): lead | k1 | Q1 with k1 random and Q1 = k1 * G. */
JNIEXPORT jbyteArray JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_RequestMethodSM2_clientBusiness(
        JNIEnv *env, jobject self, jbyteArray data)
{
    (void)self;
    (void)data;
    return random_key_blob(env, 0);
}

/*
 * combineSign(d1, k1, parts): parts = lead | r | s2 | s3 (100 bytes);
 * s = d1*k1*s2 + d1*s3 - r (mod n); returns r | s, empty when s = 0 or s + r = n.
 */
JNIEXPORT jbyteArray JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_RequestMethodSM2_combineSign(
        JNIEnv *env, jobject self, jbyteArray random, jbyteArray sPrvC, jbyteArray signParts)
{
    Curve c;
    BIGNUM *d1 = NULL, *k1 = NULL, *r = NULL, *s2 = NULL, *s3 = NULL, *s = NULL, *t = NULL;
    unsigned char *parts = NULL;
    unsigned char out[64];
    int len = 0;
    jbyteArray res = NULL;

    (void)self;
    if (!curve_open(&c))
        goto done;
    d1 = scalar_from_java(env, &c, random);
    k1 = scalar_from_java(env, &c, sPrvC);
    parts = get_bytes(env, signParts, &len);
    if (d1 == NULL || k1 == NULL || parts == NULL || len < 100)
        goto done;
    r = scalar_from(&c, parts + 4, 32);
    s2 = scalar_from(&c, parts + 36, 32);
    s3 = scalar_from(&c, parts + 68, 32);
    s = BN_new();
    t = BN_new();
    if (r == NULL || s2 == NULL || s3 == NULL || s == NULL || t == NULL
            || !BN_mod_mul(s, d1, k1, c.order, c.ctx)
            || !BN_mod_mul(s, s, s2, c.order, c.ctx)
            || !BN_mod_mul(t, d1, s3, c.order, c.ctx)
            || !BN_mod_add(s, s, t, c.order, c.ctx)
            || !BN_mod_sub(s, s, r, c.order, c.ctx)
            || !BN_mod_add(t, s, r, c.order, c.ctx))
        goto done;
    if (BN_is_zero(s) || BN_is_zero(t)) {
        res = new_bytes(env, out, 0);
        goto done;
    }
    if (BN_bn2binpad(r, out, 32) == 32 && BN_bn2binpad(s, out + 32, 32) == 32)
        res = new_bytes(env, out, 64);
done:
    if (parts != NULL) {
        OPENSSL_cleanse(parts, (size_t)len);
        free(parts);
    }
    BN_clear_free(d1);
    BN_clear_free(k1);
    BN_free(r);
    BN_free(s2);
    BN_free(s3);
    BN_clear_free(s);
    BN_clear_free(t);
    curve_close(&c);
    return res;
}

/* clientDecrypt(d1, raw ciphertext): T1 = d1^-1 * C1 as x | y. */
JNIEXPORT jbyteArray JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_RequestMethodSM2_clientDecrypt(
        JNIEnv *env, jobject self, jbyteArray key, jbyteArray content)
{
    Curve c;
    BIGNUM *d1 = NULL, *inv = NULL;
    EC_POINT *c1 = NULL, *t1 = NULL;
    unsigned char *cipher = NULL;
    unsigned char out[64];
    int len = 0;
    jbyteArray res = NULL;

    (void)self;
    if (!curve_open(&c))
        goto done;
    d1 = scalar_from_java(env, &c, key);
    cipher = get_bytes(env, content, &len);
    if (d1 == NULL || cipher == NULL || len <= 96)
        goto done;
    c1 = point_from(&c, cipher);
    inv = BN_mod_inverse(NULL, d1, c.order, c.ctx);
    t1 = EC_POINT_new(c.group);
    if (c1 != NULL && inv != NULL && t1 != NULL
            && EC_POINT_mul(c.group, t1, NULL, c1, inv, c.ctx) && point_to(&c, t1, out))
        res = new_bytes(env, out, 64);
done:
    free(cipher);
    BN_clear_free(d1);
    BN_clear_free(inv);
    EC_POINT_free(c1);
    EC_POINT_free(t1);
    curve_close(&c);
    return res;
}

/*
 * combineDecrypt(T2, raw ciphertext): (x2, y2) = T2 - C1, M = C2 xor KDF(x2 | y2);
 * returns M, or an empty array unless C3 = SM3(x2 | M | y2).
 */
JNIEXPORT jbyteArray JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_RequestMethodSM2_combineDecrypt(
        JNIEnv *env, jobject self, jbyteArray combineData, jbyteArray c2CipherData)
{
    Curve c;
    EC_POINT *t2 = NULL, *c1 = NULL, *p2 = NULL;
    unsigned char *tbuf = NULL, *cipher = NULL, *msg = NULL, *hin = NULL;
    unsigned char xy[64], u[32];
    int tlen = 0, len = 0, mlen, i, nonzero = 0;
    jbyteArray res = NULL;

    (void)self;
    if (!curve_open(&c))
        goto done;
    tbuf = get_bytes(env, combineData, &tlen);
    cipher = get_bytes(env, c2CipherData, &len);
    if (tbuf == NULL || tlen != 64 || cipher == NULL || len <= 96)
        goto done;
    mlen = len - 96;
    t2 = point_from(&c, tbuf);
    c1 = point_from(&c, cipher);
    p2 = EC_POINT_new(c.group);
    msg = malloc((size_t)mlen);
    hin = malloc((size_t)mlen + 64);
    if (t2 == NULL || c1 == NULL || p2 == NULL || msg == NULL || hin == NULL
            || !EC_POINT_invert(c.group, c1, c.ctx)
            || !EC_POINT_add(c.group, p2, t2, c1, c.ctx)
            || !point_to(&c, p2, xy)
            || !kdf(xy, 64, msg, (size_t)mlen))
        goto done;
    for (i = 0; i < mlen; i++) {
        nonzero |= msg[i];
        msg[i] ^= cipher[96 + i];
    }
    memcpy(hin, xy, 32);
    memcpy(hin + 32, msg, (size_t)mlen);
    memcpy(hin + 32 + mlen, xy + 32, 32);
    if (!nonzero || !sm3(hin, (size_t)mlen + 64, u) || CRYPTO_memcmp(u, cipher + 64, 32) != 0)
        res = new_bytes(env, u, 0);
    else
        res = new_bytes(env, msg, mlen);
done:
    if (msg != NULL) {
        OPENSSL_cleanse(msg, (size_t)mlen);
        free(msg);
    }
    if (hin != NULL) {
        OPENSSL_cleanse(hin, (size_t)mlen + 64);
        free(hin);
    }
    OPENSSL_cleanse(xy, sizeof(xy));
    free(tbuf);
    free(cipher);
    EC_POINT_free(t2);
    EC_POINT_free(c1);
    EC_POINT_free(p2);
    curve_close(&c);
    return res;
}

/* A public key from the 68-byte blob lead | x | y. */
static EC_POINT *public_from_java(JNIEnv *env, const Curve *c, jbyteArray pub)
{
    int len = 0;
    unsigned char *buf = get_bytes(env, pub, &len);
    EC_POINT *pt = NULL;

    if (buf != NULL && len >= 68)
        pt = point_from(c, buf + 4);
    free(buf);
    return pt;
}

/* encrypt(pub68, M): standard SM2 encryption, returned as x1 | y1 | C3 | C2. */
JNIEXPORT jbyteArray JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_RequestMethodSM2_encrypt(
        JNIEnv *env, jobject self, jbyteArray pub_key, jbyteArray plainData)
{
    Curve c;
    EC_POINT *pub = NULL, *c1 = NULL, *kp = NULL;
    BIGNUM *k = NULL;
    unsigned char *msg = NULL, *out = NULL, *hin = NULL;
    unsigned char xy[64];
    int mlen = 0, i, nonzero;
    jbyteArray res = NULL;

    (void)self;
    if (!curve_open(&c))
        goto done;
    pub = public_from_java(env, &c, pub_key);
    msg = get_bytes(env, plainData, &mlen);
    if (pub == NULL || msg == NULL)
        goto done;
    out = malloc((size_t)mlen + 96);
    hin = malloc((size_t)mlen + 64);
    c1 = EC_POINT_new(c.group);
    kp = EC_POINT_new(c.group);
    if (out == NULL || hin == NULL || c1 == NULL || kp == NULL)
        goto done;
    do {
        BN_clear_free(k);
        if ((k = random_scalar(&c)) == NULL
                || !EC_POINT_mul(c.group, c1, k, NULL, NULL, c.ctx)
                || !EC_POINT_mul(c.group, kp, NULL, pub, k, c.ctx)
                || !point_to(&c, c1, out)
                || !point_to(&c, kp, xy)
                || !kdf(xy, 64, out + 96, (size_t)mlen))
            goto done;
        nonzero = 0;
        for (i = 0; i < mlen; i++)
            nonzero |= out[96 + i];
    } while (!nonzero);
    for (i = 0; i < mlen; i++)
        out[96 + i] ^= msg[i];
    memcpy(hin, xy, 32);
    memcpy(hin + 32, msg, (size_t)mlen);
    memcpy(hin + 32 + mlen, xy + 32, 32);
    if (sm3(hin, (size_t)mlen + 64, out + 64))
        res = new_bytes(env, out, mlen + 96);
done:
    if (msg != NULL) {
        OPENSSL_cleanse(msg, (size_t)mlen);
        free(msg);
    }
    if (hin != NULL) {
        OPENSSL_cleanse(hin, (size_t)mlen + 64);
        free(hin);
    }
    OPENSSL_cleanse(xy, sizeof(xy));
    free(out);
    BN_clear_free(k);
    EC_POINT_free(pub);
    EC_POINT_free(c1);
    EC_POINT_free(kp);
    curve_close(&c);
    return res;
}

/* verify(pub68, e32, r | s): standard SM2 verification over the digest e. */
JNIEXPORT jboolean JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_RequestMethodSM2_verify(
        JNIEnv *env, jobject self, jbyteArray pub_key, jbyteArray data, jbyteArray signData)
{
    Curve c;
    EC_POINT *pub = NULL, *pt = NULL;
    BIGNUM *e = NULL, *r = NULL, *s = NULL, *t = NULL, *x1 = NULL, *rr = NULL;
    unsigned char *dig = NULL, *sig = NULL;
    int dlen = 0, slen = 0;
    jboolean ok = JNI_FALSE;

    (void)self;
    if (!curve_open(&c))
        goto done;
    pub = public_from_java(env, &c, pub_key);
    dig = get_bytes(env, data, &dlen);
    sig = get_bytes(env, signData, &slen);
    if (pub == NULL || dig == NULL || dlen != 32 || sig == NULL || slen != 64)
        goto done;
    r = scalar_from(&c, sig, 32);
    s = scalar_from(&c, sig + 32, 32);
    e = BN_bin2bn(dig, 32, NULL);
    t = BN_new();
    x1 = BN_new();
    rr = BN_new();
    pt = EC_POINT_new(c.group);
    if (r == NULL || s == NULL || e == NULL || t == NULL || x1 == NULL || rr == NULL || pt == NULL
            || !BN_mod_add(t, r, s, c.order, c.ctx) || BN_is_zero(t)
            || !EC_POINT_mul(c.group, pt, s, pub, t, c.ctx)
            || EC_POINT_is_at_infinity(c.group, pt)
            || !EC_POINT_get_affine_coordinates(c.group, pt, x1, NULL, c.ctx)
            || !BN_mod_add(rr, e, x1, c.order, c.ctx))
        goto done;
    ok = BN_cmp(rr, r) == 0 ? JNI_TRUE : JNI_FALSE;
done:
    free(dig);
    free(sig);
    BN_free(e);
    BN_free(r);
    BN_free(s);
    BN_free(t);
    BN_free(x1);
    BN_free(rr);
    EC_POINT_free(pub);
    EC_POINT_free(pt);
    curve_close(&c);
    return ok;
}

/* hashwithSM3(s): lower-case hex of SM3 over the string's UTF-8 bytes. */
JNIEXPORT jstring JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_RequestMethodSM2_hashwithSM3(
        JNIEnv *env, jobject self, jstring plainData)
{
    static const char hexdig[] = "0123456789abcdef";
    jclass cls;
    jmethodID getBytes;
    jstring charset;
    jbyteArray utf8;
    unsigned char *buf = NULL;
    unsigned char dig[32];
    char hex[65];
    int len = 0, i;
    jstring res = NULL;

    (void)self;
    if (plainData == NULL)
        return NULL;
    cls = (*env)->GetObjectClass(env, plainData);
    getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (getBytes == NULL || charset == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    utf8 = (jbyteArray)(*env)->CallObjectMethod(env, plainData, getBytes, charset);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    if (utf8 != NULL && (*env)->GetArrayLength(env, utf8) > 0) {
        buf = get_bytes(env, utf8, &len);
        if (buf == NULL)
            return NULL;
    }
    if (sm3(buf != NULL ? buf : (const unsigned char *)"", (size_t)len, dig)) {
        for (i = 0; i < 32; i++) {
            hex[2 * i] = hexdig[dig[i] >> 4];
            hex[2 * i + 1] = hexdig[dig[i] & 15];
        }
        hex[64] = '\0';
        res = (*env)->NewStringUTF(env, hex);
    }
    free(buf);
    return res;
}
