/*
 * Stand-in for the native crypto module IssacWebSE_JNI that the applet's native methods bind to,
 * written on OpenSSL's libcrypto. It keeps named 16-byte keys in memory for the life of the
 * process. A failure throws a Java exception with a message, which the applet's wrappers log
 * before they return "".
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>
#include "elbevo_issacweb_pro_client_IssacWebSE.h"

#define CONFIG_PREFIX "CIS_CC_HMAC_PATH="
#define KEY_LEN 16
#define IV_LEN 16
#define SEED_RANDOM_LEN 16

struct key {
    char *name;
    unsigned char value[KEY_LEN];
    struct key *next;
};

static int ready;
static struct key *keys;

static void fail(JNIEnv *env, const char *message)
{
    if (!(*env)->ExceptionCheck(env))
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), message);
}

/* Every call but JNI_cis_initialize begins here. */
static int check_ready(JNIEnv *env)
{
    if (!ready)
        fail(env, "module not initialized");
    return ready;
}

/* A NUL-terminated copy of a Java byte array, which the caller frees; NULL after an exception. */
static char *copy(JNIEnv *env, jbyteArray array, int *len)
{
    char *out;
    int n;
    if (array == NULL) {
        fail(env, "null argument");
        return NULL;
    }
    n = (*env)->GetArrayLength(env, array);
    out = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *)out);
    out[n] = 0;
    if (len)
        *len = n;
    return out;
}

/* The UTF-8 bytes of a Java string, as copy gives them. */
static char *utf8(JNIEnv *env, jstring text, int *len)
{
    jbyteArray bytes = NULL;
    if (text != NULL)
        bytes = (*env)->CallObjectMethod(env, text, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, text), "getBytes", "(Ljava/lang/String;)[B"),
            (*env)->NewStringUTF(env, "UTF-8"));
    return copy(env, bytes, len);
}

/* Hands a result to Java and frees it; NULL once an exception is pending. */
static jstring result(JNIEnv *env, char *text)
{
    jstring out = NULL;
    if (text != NULL && !(*env)->ExceptionCheck(env))
        out = (*env)->NewStringUTF(env, text);
    free(text);
    return out;
}

static jbyteArray result_bytes(JNIEnv *env, const unsigned char *bytes, int len)
{
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)bytes);
    return out;
}

static char *base64(const unsigned char *in, int len)
{
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *)out, in, len);
    return out;
}

/* The bytes that a base64 Java string stands for, which the caller frees; NULL after an exception. */
static unsigned char *unbase64(JNIEnv *env, jstring text, int *len)
{
    int n, part = 0, last = 0;
    char *in = utf8(env, text, &n);
    unsigned char *out;
    EVP_ENCODE_CTX *ctx;
    if (in == NULL)
        return NULL;
    out = malloc(n + 1);
    ctx = EVP_ENCODE_CTX_new();
    EVP_DecodeInit(ctx);
    if (EVP_DecodeUpdate(ctx, out, &part, (unsigned char *)in, n) < 0
            || EVP_DecodeFinal(ctx, out + part, &last) != 1) {
        fail(env, "bad base64");
        free(out);
        out = NULL;
    }
    *len = part + last;
    EVP_ENCODE_CTX_free(ctx);
    free(in);
    return out;
}

/* SHA-256 of first followed by second. */
static void sha256(const void *first, int first_len, const void *second, int second_len,
                   unsigned char *digest)
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
    EVP_DigestUpdate(ctx, first, first_len);
    EVP_DigestUpdate(ctx, second, second_len);
    EVP_DigestFinal_ex(ctx, digest, NULL);
    EVP_MD_CTX_free(ctx);
}

/* Where the key of that name is, or where it would go. */
static struct key **slot(const char *name)
{
    struct key **k = &keys;
    while (*k != NULL && strcmp((*k)->name, name) != 0)
        k = &(*k)->next;
    return k;
}

/* Keeps value under name, in place of any key of that name; 0 after an exception. */
static int store(JNIEnv *env, jstring name, const unsigned char *value)
{
    char *text = utf8(env, name, NULL);
    struct key **k;
    if (text == NULL)
        return 0;
    k = slot(text);
    if (*k == NULL) {
        *k = calloc(1, sizeof **k);
        (*k)->name = text;
    } else {
        free(text);
    }
    memcpy((*k)->value, value, KEY_LEN);
    return 1;
}

/* The key kept under name; NULL after an exception. */
static const unsigned char *lookup(JNIEnv *env, jstring name)
{
    char *text = utf8(env, name, NULL);
    struct key *k = text != NULL ? *slot(text) : NULL;
    if (k == NULL)
        fail(env, "no key of that name");
    free(text);
    return k != NULL ? k->value : NULL;
}

static void drop(JNIEnv *env, jstring name)
{
    char *text;
    struct key **k, *gone;
    if (!check_ready(env) || (text = utf8(env, name, NULL)) == NULL)
        return;
    k = slot(text);
    if ((gone = *k) != NULL) {
        *k = gone->next;
        OPENSSL_cleanse(gone->value, KEY_LEN);
        free(gone->name);
        free(gone);
    }
    free(text);
}

static const EVP_CIPHER *cipher(JNIEnv *env, jint cipherId)
{
    if (cipherId == 1)
        return EVP_aes_128_cbc();
    if (cipherId == 2)
        return EVP_aria_128_cbc();
    fail(env, "unknown cipher id");
    return NULL;
}

/* in encrypted or decrypted with an RSA key and PKCS#1 v1.5 padding, which the caller frees;
 * NULL after an exception. Frees pkey. */
static unsigned char *rsa(JNIEnv *env, EVP_PKEY *pkey, int encrypting, const unsigned char *in,
                          int len, size_t *out_len)
{
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(pkey, NULL);
    int (*init)(EVP_PKEY_CTX *) = encrypting ? EVP_PKEY_encrypt_init : EVP_PKEY_decrypt_init;
    int (*run)(EVP_PKEY_CTX *, unsigned char *, size_t *, const unsigned char *, size_t) =
        encrypting ? EVP_PKEY_encrypt : EVP_PKEY_decrypt;
    unsigned char *out = NULL;
    if (ctx == NULL || init(ctx) <= 0 || EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) <= 0
            || run(ctx, NULL, out_len, in, len) <= 0 || (out = malloc(*out_len)) == NULL
            || run(ctx, out, out_len, in, len) <= 0) {
        fail(env, encrypting ? "RSA encryption failed" : "RSA decryption failed");
        free(out);
        out = NULL;
    }
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pkey);
    return out;
}

/* base64 of msg encrypted for an RSA public key; frees pkey. */
static char *rsa_encrypt(JNIEnv *env, EVP_PKEY *pkey, const unsigned char *msg, int len)
{
    size_t out_len;
    unsigned char *out;
    char *text;
    if (pkey == NULL) {
        fail(env, "bad public key");
        return NULL;
    }
    if ((out = rsa(env, pkey, 1, msg, len, &out_len)) == NULL)
        return NULL;
    text = base64(out, out_len);
    free(out);
    return text;
}

/* A fresh key kept under keyName, wrapped in base64 for the SubjectPublicKeyInfo in pubKey. */
static char *new_wrapped_key(JNIEnv *env, jstring keyName, jstring pubKey, unsigned char *key)
{
    int len;
    unsigned char *der = unbase64(env, pubKey, &len);
    const unsigned char *p = der;
    char *wrapped;
    if (der == NULL)
        return NULL;
    RAND_bytes(key, KEY_LEN);
    wrapped = rsa_encrypt(env, d2i_PUBKEY(NULL, &p, len), key, KEY_LEN);
    free(der);
    if (wrapped != NULL && !store(env, keyName, key)) {
        free(wrapped);
        wrapped = NULL;
    }
    return wrapped;
}

/* base64 of msg encrypted under key: after a fresh IV when ivFlag is set, else with a zero IV. */
static char *encrypt(JNIEnv *env, const unsigned char *key, jint cipherId, jint ivFlag,
                     jbyteArray msg)
{
    const EVP_CIPHER *algorithm = cipher(env, cipherId);
    unsigned char iv[IV_LEN] = {0}, *out;
    int len, part = 0, last = 0, start = ivFlag ? IV_LEN : 0;
    char *in, *text = NULL;
    EVP_CIPHER_CTX *ctx;
    if (algorithm == NULL || (in = copy(env, msg, &len)) == NULL)
        return NULL;
    if (ivFlag)
        RAND_bytes(iv, IV_LEN);
    out = malloc(start + len + IV_LEN);
    memcpy(out, iv, start);
    ctx = EVP_CIPHER_CTX_new();
    if (EVP_EncryptInit_ex(ctx, algorithm, NULL, key, iv)
            && EVP_EncryptUpdate(ctx, out + start, &part, (unsigned char *)in, len)
            && EVP_EncryptFinal_ex(ctx, out + start + part, &last))
        text = base64(out, start + part + last);
    else
        fail(env, "encryption failed");
    EVP_CIPHER_CTX_free(ctx);
    free(out);
    free(in);
    return text;
}

JNIEXPORT void JNICALL Java_elbevo_issacweb_pro_client_IssacWebSE_JNI_1cis_1initialize(
    JNIEnv *env, jobject self, jstring cisConfig)
{
    struct stat st;
    char *text = utf8(env, cisConfig, NULL);
    if (text == NULL)
        return;
    if (strncmp(text, CONFIG_PREFIX, strlen(CONFIG_PREFIX)) == 0
            && stat(text + strlen(CONFIG_PREFIX), &st) == 0 && S_ISDIR(st.st_mode))
        ready = 1;
    else
        fail(env, "CIS_CC_HMAC_PATH is not an existing folder");
    free(text);
}

JNIEXPORT void JNICALL Java_elbevo_issacweb_pro_client_IssacWebSE_JNI_1delete_1key(
    JNIEnv *env, jobject self, jstring keyName)
{
    drop(env, keyName);
}

JNIEXPORT void JNICALL Java_elbevo_issacweb_pro_client_IssacWebSE_JNI_1session_1key_1clear(
    JNIEnv *env, jobject self, jstring keyName)
{
    drop(env, keyName);
}

JNIEXPORT jstring JNICALL Java_elbevo_issacweb_pro_client_IssacWebSE_JNI_1session_1key_1get_1seed(
    JNIEnv *env, jobject self, jstring domain)
{
    unsigned char random[SEED_RANDOM_LEN], digest[EVP_MAX_MD_SIZE];
    int len;
    char *text;
    if (!check_ready(env) || (text = utf8(env, domain, &len)) == NULL)
        return NULL;
    RAND_bytes(random, SEED_RANDOM_LEN);
    sha256(text, len, random, SEED_RANDOM_LEN, digest);
    free(text);
    return result(env, base64(digest, KEY_LEN));
}

JNIEXPORT jstring JNICALL Java_elbevo_issacweb_pro_client_IssacWebSE_JNI_1get_1session_1key_1with_1pubkey(
    JNIEnv *env, jobject self, jstring keyName, jstring pubKey)
{
    unsigned char key[KEY_LEN];
    if (!check_ready(env))
        return NULL;
    return result(env, new_wrapped_key(env, keyName, pubKey, key));
}

JNIEXPORT jbyteArray JNICALL Java_elbevo_issacweb_pro_client_IssacWebSE_JNI_1decrypt_1ex_1s(
    JNIEnv *env, jobject self, jstring encMsg, jstring keyName, jint cipherId, jint ivFlag)
{
    const unsigned char *key;
    const EVP_CIPHER *algorithm;
    unsigned char iv[IV_LEN] = {0}, *in, *out;
    int len, part = 0, last = 0, start = ivFlag ? IV_LEN : 0;
    EVP_CIPHER_CTX *ctx;
    jbyteArray plain = NULL;
    if (!check_ready(env) || (key = lookup(env, keyName)) == NULL
            || (algorithm = cipher(env, cipherId)) == NULL
            || (in = unbase64(env, encMsg, &len)) == NULL)
        return NULL;
    if (len < start) {
        fail(env, "message shorter than its IV");
        free(in);
        return NULL;
    }
    memcpy(iv, in, start);
    out = malloc(len + IV_LEN);
    ctx = EVP_CIPHER_CTX_new();
    if (EVP_DecryptInit_ex(ctx, algorithm, NULL, key, iv)
            && EVP_DecryptUpdate(ctx, out, &part, in + start, len - start)
            && EVP_DecryptFinal_ex(ctx, out + part, &last))
        plain = result_bytes(env, out, part + last);
    else
        fail(env, "wrong key or padding");
    EVP_CIPHER_CTX_free(ctx);
    free(out);
    free(in);
    return plain;
}

JNIEXPORT jstring JNICALL Java_elbevo_issacweb_pro_client_IssacWebSE_JNI_1encrypt_1ex_1s(
    JNIEnv *env, jobject self, jbyteArray msg, jstring keyName, jint cipherId, jint ivFlag)
{
    const unsigned char *key;
    if (!check_ready(env) || (key = lookup(env, keyName)) == NULL)
        return NULL;
    return result(env, encrypt(env, key, cipherId, ivFlag, msg));
}

JNIEXPORT void JNICALL Java_elbevo_issacweb_pro_client_IssacWebSE_JNI_1session_1key_1set(
    JNIEnv *env, jobject self, jstring keyName, jstring clientFactor, jstring serverFactor)
{
    unsigned char digest[EVP_MAX_MD_SIZE];
    int client_len, server_len;
    char *client, *server = NULL;
    if (!check_ready(env) || (client = utf8(env, clientFactor, &client_len)) == NULL)
        return;
    if ((server = utf8(env, serverFactor, &server_len)) != NULL) {
        sha256(client, client_len, server, server_len, digest);
        store(env, keyName, digest);
        OPENSSL_cleanse(digest, sizeof digest);
    }
    free(client);
    free(server);
}

JNIEXPORT jstring JNICALL Java_elbevo_issacweb_pro_client_IssacWebSE_JNI_1hybrid_1encrypt_1ex_1s(
    JNIEnv *env, jobject self, jbyteArray msg, jstring pubKey, jstring keyName, jint cipherId,
    jint ivFlag)
{
    unsigned char key[KEY_LEN];
    char *wrapped, *encrypted, *joined = NULL;
    if (!check_ready(env) || (wrapped = new_wrapped_key(env, keyName, pubKey, key)) == NULL)
        return NULL;
    if ((encrypted = encrypt(env, key, cipherId, ivFlag, msg)) != NULL) {
        joined = malloc(strlen(wrapped) + strlen(encrypted) + 2);
        sprintf(joined, "%s:%s", wrapped, encrypted);
    }
    free(wrapped);
    free(encrypted);
    return result(env, joined);
}

JNIEXPORT jstring JNICALL Java_elbevo_issacweb_pro_client_IssacWebSE_JNI_1publickey_1encrypt_1s(
    JNIEnv *env, jobject self, jbyteArray msg, jstring cert)
{
    int der_len, len;
    unsigned char *der;
    const unsigned char *p;
    char *in, *text = NULL;
    X509 *x509;
    if (!check_ready(env) || (der = unbase64(env, cert, &der_len)) == NULL)
        return NULL;
    p = der;
    x509 = d2i_X509(NULL, &p, der_len);
    if (x509 == NULL)
        fail(env, "bad certificate");
    else if ((in = copy(env, msg, &len)) != NULL) {
        text = rsa_encrypt(env, X509_get_pubkey(x509), (unsigned char *)in, len);
        free(in);
    }
    X509_free(x509);
    free(der);
    return result(env, text);
}

JNIEXPORT jbyteArray JNICALL Java_elbevo_issacweb_pro_client_IssacWebSE_JNI_1publickey_1decrypt_1s(
    JNIEnv *env, jobject self, jstring msg, jstring privInfo)
{
    int der_len, len;
    unsigned char *der, *in, *out = NULL;
    const unsigned char *p;
    size_t out_len;
    EVP_PKEY *pkey;
    jbyteArray plain = NULL;
    if (!check_ready(env) || (der = unbase64(env, privInfo, &der_len)) == NULL)
        return NULL;
    p = der;
    pkey = d2i_AutoPrivateKey(NULL, &p, der_len);
    free(der);
    if (pkey == NULL)
        fail(env, "bad private key");
    else if ((in = unbase64(env, msg, &len)) == NULL)
        EVP_PKEY_free(pkey);
    else {
        if ((out = rsa(env, pkey, 0, in, len, &out_len)) != NULL)
            plain = result_bytes(env, out, out_len);
        free(out);
        free(in);
    }
    return plain;
}
