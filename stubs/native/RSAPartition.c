/*
 * Stand-in for the vendor's native library RSAPartition (libRSAPartition.so), which cannot be had.
 * It computes the phone's half of the split RSA key (d = d1 + d2 mod phi(n)) with OpenSSL libcrypto,
 * in these formats:
 *   key    DER SEQUENCE { INTEGER n, INTEGER x }  (public key: x = e; client share: x = d1)
 *   blocks big-endian unsigned, left-padded to the modulus length
 * Bad input gives null (byte[] functions) or a non-zero int; nothing throws.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/asn1.h>
#include <openssl/bn.h>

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
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)buf);
    return arr;
}

/* Reads SEQUENCE { INTEGER n, INTEGER x } from a Java byte[]; n > 1, x > 0. */
static int parse_key(JNIEnv *env, jbyteArray key, BIGNUM **n, BIGNUM **x)
{
    unsigned char *der;
    const unsigned char *p;
    int len = 0, ok = 0;
    STACK_OF(ASN1_TYPE) *seq = NULL;
    ASN1_TYPE *t0, *t1;

    *n = NULL;
    *x = NULL;
    der = get_bytes(env, key, &len);
    if (der == NULL)
        return 0;
    p = der;
    seq = d2i_ASN1_SEQUENCE_ANY(NULL, &p, len);
    if (seq == NULL || p != der + len || sk_ASN1_TYPE_num(seq) != 2)
        goto done;
    t0 = sk_ASN1_TYPE_value(seq, 0);
    t1 = sk_ASN1_TYPE_value(seq, 1);
    if (t0->type != V_ASN1_INTEGER || t1->type != V_ASN1_INTEGER)
        goto done;
    *n = ASN1_INTEGER_to_BN(t0->value.integer, NULL);
    *x = ASN1_INTEGER_to_BN(t1->value.integer, NULL);
    if (*n == NULL || *x == NULL || BN_is_negative(*n) || BN_is_negative(*x)
            || BN_cmp(*n, BN_value_one()) <= 0 || BN_is_zero(*x))
        goto done;
    ok = 1;
done:
    if (!ok) {
        BN_free(*n);
        BN_free(*x);
        *n = NULL;
        *x = NULL;
    }
    sk_ASN1_TYPE_pop_free(seq, ASN1_TYPE_free);
    free(der);
    return ok;
}

/* Reads a Java byte[] as an unsigned big-endian integer below n. */
static BIGNUM *parse_block(JNIEnv *env, jbyteArray arr, const BIGNUM *n)
{
    int len = 0;
    unsigned char *buf = get_bytes(env, arr, &len);
    BIGNUM *v;

    if (buf == NULL)
        return NULL;
    v = BN_bin2bn(buf, len, NULL);
    free(buf);
    if (v != NULL && BN_cmp(v, n) >= 0) {
        BN_free(v);
        v = NULL;
    }
    return v;
}

/* Returns v as a byte[] of the modulus length. */
static jbyteArray block_to_java(JNIEnv *env, const BIGNUM *v, const BIGNUM *n)
{
    int len = BN_num_bytes(n);
    unsigned char *buf = malloc((size_t)len);
    jbyteArray out = NULL;

    if (buf == NULL)
        return NULL;
    if (BN_bn2binpad(v, buf, len) == len)
        out = new_bytes(env, buf, len);
    free(buf);
    return out;
}

/* signPartitionRSA(type, key, data): data^x mod n for key (n, x). */
JNIEXPORT jbyteArray JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_RequestMethodRSA_signPartitionRSA(
        JNIEnv *env, jobject self, jint type, jbyteArray key, jbyteArray data)
{
    BIGNUM *n = NULL, *x = NULL, *m = NULL, *r = NULL;
    BN_CTX *ctx = NULL;
    jbyteArray out = NULL;

    (void)self;
    (void)type;
    if (!parse_key(env, key, &n, &x))
        return NULL;
    BN_set_flags(x, BN_FLG_CONSTTIME);
    m = parse_block(env, data, n);
    ctx = BN_CTX_new();
    r = BN_new();
    if (m != NULL && ctx != NULL && r != NULL && BN_mod_exp(r, m, x, n, ctx))
        out = block_to_java(env, r, n);
    BN_free(n);
    BN_clear_free(x);
    BN_free(m);
    BN_clear_free(r);
    BN_CTX_free(ctx);
    return out;
}

/* combinePartitionRSASignature(key, serverPart, clientPart): serverPart * clientPart mod n. */
JNIEXPORT jbyteArray JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_RequestMethodRSA_combinePartitionRSASignature(
        JNIEnv *env, jobject self, jbyteArray key, jbyteArray serverPart, jbyteArray clientPart)
{
    BIGNUM *n = NULL, *x = NULL, *a = NULL, *b = NULL, *r = NULL;
    BN_CTX *ctx = NULL;
    jbyteArray out = NULL;

    (void)self;
    if (!parse_key(env, key, &n, &x))
        return NULL;
    a = parse_block(env, serverPart, n);
    b = parse_block(env, clientPart, n);
    ctx = BN_CTX_new();
    r = BN_new();
    if (a != NULL && b != NULL && ctx != NULL && r != NULL && BN_mod_mul(r, a, b, n, ctx))
        out = block_to_java(env, r, n);
    BN_free(n);
    BN_clear_free(x);
    BN_free(a);
    BN_free(b);
    BN_free(r);
    BN_CTX_free(ctx);
    return out;
}

/* verifyPartitionRSASignature(type, pubKey, padded, sig): 0 when sig^e mod n == padded, else non-zero. */
JNIEXPORT jint JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_RequestMethodRSA_verifyPartitionRSASignature(
        JNIEnv *env, jobject self, jint type, jbyteArray pubKey, jbyteArray padded, jbyteArray sig)
{
    BIGNUM *n = NULL, *e = NULL, *m = NULL, *s = NULL, *r = NULL;
    BN_CTX *ctx = NULL;
    jint result = -1;

    (void)self;
    (void)type;
    if (!parse_key(env, pubKey, &n, &e))
        return -1;
    m = parse_block(env, padded, n);
    s = parse_block(env, sig, n);
    ctx = BN_CTX_new();
    r = BN_new();
    if (m != NULL && s != NULL && ctx != NULL && r != NULL && BN_mod_exp(r, s, e, n, ctx))
        result = BN_cmp(r, m) == 0 ? 0 : 1;
    BN_free(n);
    BN_free(e);
    BN_free(m);
    BN_free(s);
    BN_free(r);
    BN_CTX_free(ctx);
    return result;
}
