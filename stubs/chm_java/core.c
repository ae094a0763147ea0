/* Stand-in for the native library chm_java, which can't be had: reference-counted handles,
 * buffers, errors (ChameleonException), callbacks, encodings (ChameleonEncoding), framing and TCP
 * helpers, and a licence whose licence server always refuses. See ../../README.md. */
#define _GNU_SOURCE
#include "chm.h"

#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

JavaVM *chm_vm;
jclass chm_engine_class, chm_server_class, chm_client_class, chm_connection_class;
static jclass exception_class, string_class;

static jclass global_class(JNIEnv *e, const char *name)
{
    jclass c = (*e)->FindClass(e, name);
    return c ? (*e)->NewGlobalRef(e, c) : NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *e;
    chm_vm = vm;
    if ((*vm)->GetEnv(vm, (void **)&e, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    exception_class = global_class(e, "com/velrovex/chameleon/ChameleonException");
    string_class = global_class(e, "java/lang/String");
    chm_engine_class = global_class(e, "com/velrovex/chameleon/Engine");
    chm_server_class = global_class(e, "com/velrovex/chameleon/LlpServer");
    chm_client_class = global_class(e, "com/velrovex/chameleon/LlpClient");
    chm_connection_class = global_class(e, "com/velrovex/chameleon/LlpConnection");
    return JNI_VERSION_1_6;
}

JNIEnv *chm_env(void)
{
    JNIEnv *e = NULL;
    (*chm_vm)->GetEnv(chm_vm, (void **)&e, JNI_VERSION_1_6);
    return e;
}

/* ---- handles ---- */

void *obj_new(size_t size, void (*destroy)(obj *))
{
    obj *o = calloc(1, size);
    o->destroy = destroy;
    return o;
}

void obj_addref(void *o)
{
    __atomic_add_fetch(&((obj *)o)->refs, 1, __ATOMIC_SEQ_CST);
}

void obj_release(void *p)
{
    obj *o = p;
    if (o && __atomic_sub_fetch(&o->refs, 1, __ATOMIC_SEQ_CST) <= 0) {
        if (o->destroy) o->destroy(o);
        else free(o);
    }
}

/* ---- buffers and strings ---- */

void buf_add(buf *b, const void *data, size_t len)
{
    if (b->n + len + 1 > b->cap) {
        b->cap = (b->n + len + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    if (len) memcpy(b->p + b->n, data, len);
    b->n += len;
    b->p[b->n] = 0;
}

void buf_adds(buf *b, const char *s) { buf_add(b, s, strlen(s)); }
void buf_addc(buf *b, char c) { buf_add(b, &c, 1); }

void buf_printf(buf *b, const char *fmt, ...)
{
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    buf_add(b, tmp, len < (int)sizeof tmp ? (size_t)len : sizeof tmp - 1);
}

void buf_cut(buf *b, size_t len)
{
    memmove(b->p, b->p + len, b->n - len);
    b->n -= len;
    if (b->p) b->p[b->n] = 0;
}

void buf_free(buf *b)
{
    free(b->p);
    b->p = NULL;
    b->n = b->cap = 0;
}

const char *buf_str(buf *b)
{
    if (!b->p) buf_add(b, "", 0);
    return b->p;
}

char *jstr(JNIEnv *e, jstring s)
{
    if (!s) return strdup("");
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *r = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

jstring newstr(JNIEnv *e, const char *s) { return s ? (*e)->NewStringUTF(e, s) : NULL; }

const char *num(char b[24], long v)
{
    snprintf(b, 24, "%ld", v);
    return b;
}

/* ---- errors ---- */

typedef struct err {
    obj hdr;
    char *msg;
    int n;
    char **kv;
} err;

static void err_destroy(obj *o)
{
    err *r = (err *)o;
    for (int i = 0; i < 2 * r->n; i++) free(r->kv[i]);
    free(r->kv);
    free(r->msg);
    free(r);
}

static jobject exception_v(JNIEnv *e, const char *msg, va_list ap)
{
    err *r = obj_new(sizeof(err), err_destroy);
    r->msg = strdup(msg);
    for (const char *k; (k = va_arg(ap, const char *));) {
        const char *v = va_arg(ap, const char *);
        r->kv = realloc(r->kv, sizeof(char *) * 2 * (r->n + 1));
        r->kv[2 * r->n] = strdup(k);
        r->kv[2 * r->n + 1] = strdup(v ? v : "");
        r->n++;
    }
    jmethodID ctor = (*e)->GetMethodID(e, exception_class, "<init>", "(J)V");
    return (*e)->NewObject(e, exception_class, ctor, HANDLE(r));
}

jobject chm_exception(JNIEnv *e, const char *msg, ...)
{
    va_list ap;
    va_start(ap, msg);
    jobject x = exception_v(e, msg, ap);
    va_end(ap);
    return x;
}

void chm_throw(JNIEnv *e, const char *msg, ...)
{
    if ((*e)->ExceptionCheck(e)) return;
    va_list ap;
    va_start(ap, msg);
    jobject x = exception_v(e, msg, ap);
    va_end(ap);
    if (x) (*e)->Throw(e, x);
}

void chm_call(JNIEnv *e, jobject o, jclass declaring, const char *name, const char *sig, ...)
{
    if (!o) return;
    jclass c = declaring ? declaring : (*e)->GetObjectClass(e, o);
    jmethodID m = (*e)->GetMethodID(e, c, name, sig);
    va_list ap;
    va_start(ap, sig);
    if (m && declaring) (*e)->CallNonvirtualVoidMethodV(e, o, c, m, ap);
    else if (m) (*e)->CallVoidMethodV(e, o, m, ap);
    va_end(ap);
    if ((*e)->ExceptionCheck(e)) (*e)->ExceptionDescribe(e);
    if (!declaring) (*e)->DeleteLocalRef(e, c);
}

JF(jlong, ChameleonException, CHMchameleonExceptionCreate)(JNIEnv *e, jobject self, jstring message)
{
    err *r = obj_new(sizeof(err), err_destroy);
    r->msg = jstr(e, message);
    return HANDLE(r);
}

JF(void, ChameleonException, CHMchameleonExceptionAddRef)(JNIEnv *e, jobject self, jlong h) { obj_addref(PTR(h)); }
JF(void, ChameleonException, CHMchameleonExceptionRelease)(JNIEnv *e, jobject self, jlong h) { obj_release(PTR(h)); }

JF(jstring, ChameleonException, CHMchameleonExceptionGetMessage)(JNIEnv *e, jobject self, jlong h)
{
    return newstr(e, ((err *)PTR(h))->msg);
}

JF(jstring, ChameleonException, CHMchameleonExceptionGetParameter)(JNIEnv *e, jobject self, jlong h, jstring key)
{
    err *r = PTR(h);
    char *k = jstr(e, key);
    const char *v = NULL;
    for (int i = 0; i < r->n && !v; i++)
        if (!strcmp(r->kv[2 * i], k)) v = r->kv[2 * i + 1];
    free(k);
    return newstr(e, v);
}

JF(jint, ChameleonException, CHMchameleonExceptionGetCountOfParameter)(JNIEnv *e, jobject self, jlong h)
{
    return ((err *)PTR(h))->n;
}

JF(jstring, ChameleonException, CHMchameleonExceptionGetKey)(JNIEnv *e, jobject self, jlong h, jint index)
{
    err *r = PTR(h);
    return index >= 0 && index < r->n ? newstr(e, r->kv[2 * index]) : NULL;
}

/* ---- encodings ---- */

static const char *locales[] = {"UTF-8", "ISO-8859-1"};
static int current_locale;

char *chm_encode(JNIEnv *e, jstring s, size_t *len)
{
    jbyteArray a = NULL;
    if (s) {
        jmethodID m = (*e)->GetMethodID(e, string_class, "getBytes", "(Ljava/lang/String;)[B");
        a = (*e)->CallObjectMethod(e, s, m, (*e)->NewStringUTF(e, locales[current_locale]));
    }
    *len = a ? (size_t)(*e)->GetArrayLength(e, a) : 0;
    char *p = malloc(*len + 1);
    if (a) (*e)->GetByteArrayRegion(e, a, 0, (jsize)*len, (jbyte *)p);
    p[*len] = 0;
    return p;
}

jstring chm_decode(JNIEnv *e, const char *p, size_t len)
{
    jbyteArray a = (*e)->NewByteArray(e, (jsize)len);
    (*e)->SetByteArrayRegion(e, a, 0, (jsize)len, (const jbyte *)p);
    jmethodID ctor = (*e)->GetMethodID(e, string_class, "<init>", "([BLjava/lang/String;)V");
    return (*e)->NewObject(e, string_class, ctor, a, (*e)->NewStringUTF(e, locales[current_locale]));
}

JF(jlong, ChameleonEncoding, CHMchameleonEncodingCreate)(JNIEnv *e, jobject self) { return HANDLE(obj_new(sizeof(obj), NULL)); }
JF(void, ChameleonEncoding, CHMchameleonEncodingAddRef)(JNIEnv *e, jobject self, jlong h) { obj_addref(PTR(h)); }
JF(void, ChameleonEncoding, CHMchameleonEncodingRelease)(JNIEnv *e, jobject self, jlong h, jlong unused) { obj_release(PTR(h)); }

JF(jstring, ChameleonEncoding, CHMchameleonEncodingGetCurrentTranslationLocale)(JNIEnv *e, jclass c)
{
    return newstr(e, locales[current_locale]);
}

JF(void, ChameleonEncoding, CHMchameleonEncodingSetCurrentTranslationLocale)(JNIEnv *e, jclass c, jstring locale)
{
    char *name = jstr(e, locale);
    int i = 0;
    while (i < 2 && strcmp(locales[i], name)) i++;
    if (i < 2) current_locale = i;
    else chm_throw(e, "unknown translation locale", "locale", name, NULL);
    free(name);
}

JF(jint, ChameleonEncoding, CHMchameleonEncodingCountOfTranslationLocale)(JNIEnv *e, jclass c) { return 2; }

JF(jstring, ChameleonEncoding, CHMchameleonEncodingTranslationLocale)(JNIEnv *e, jclass c, jint index)
{
    char b[24];
    if (index >= 0 && index < 2) return newstr(e, locales[index]);
    chm_throw(e, "translation locale index out of range", "index", num(b, index), NULL);
    return NULL;
}

/* ---- text, framing and sockets shared by the engine, NET and LLP ---- */

void chm_printable(buf *out, const char *s, const char *keep, int cr_to_lf)
{
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (cr_to_lf && c == '\r') buf_addc(out, '\n');
        else if ((c < 0x20 || c == 0x7f) && !strchr(keep, c)) buf_printf(out, "\\x%02X", c);
        else buf_addc(out, (char)c);
    }
}

int chm_frame(buf *in, const buf *header, const buf *trailer, buf *ignored, buf *msg)
{
    char *start = in->n ? memmem(in->p, in->n, header->p, header->n) : NULL;
    if (!start) {
        size_t keep = header->n > 0 ? header->n - 1 : 0;
        if (in->n > keep) {
            buf_add(ignored, in->p, in->n - keep);
            buf_cut(in, in->n - keep);
        }
        return 0;
    }
    buf_add(ignored, in->p, start - in->p);
    buf_cut(in, start - in->p);
    char *body = in->p + header->n;
    char *end = memmem(body, in->n - header->n, trailer->p, trailer->n);
    if (!end) return 0;
    buf_add(msg, body, end - body);
    buf_cut(in, end + trailer->n - in->p);
    return 1;
}

static int tcp_socket(JNIEnv *e, const char *host, int port, int listening)
{
    struct addrinfo hints = {0}, *res = NULL;
    char ps[24];
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = listening ? AI_PASSIVE : 0;
    int fd = -1, one = 1;
    if (!getaddrinfo(host && *host ? host : NULL, num(ps, port), &hints, &res)) {
        fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
        if (listening) setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        if (listening ? bind(fd, res->ai_addr, res->ai_addrlen) || listen(fd, 16)
                      : connect(fd, res->ai_addr, res->ai_addrlen)) {
            close(fd);
            fd = -1;
        }
        freeaddrinfo(res);
    } else errno = EHOSTUNREACH;
    if (fd < 0) {
        buf m = {0};
        buf_printf(&m, "cannot %s %s:%d: %s", listening ? "listen on" : "connect to",
                   host && *host ? host : "*", port, strerror(errno));
        chm_throw(e, m.p, "host", host ? host : "", "port", ps, NULL);
        buf_free(&m);
    }
    return fd;
}

int chm_connect(JNIEnv *e, const char *host, int port) { return tcp_socket(e, host, port, 0); }
int chm_listen(JNIEnv *e, const char *host, int port) { return tcp_socket(e, host, port, 1); }

jint chm_peer_ip(int fd, char *dotted)
{
    struct sockaddr_in a = {0};
    socklen_t len = sizeof a;
    getpeername(fd, (struct sockaddr *)&a, &len);
    const unsigned char *b = (const unsigned char *)&a.sin_addr;
    if (dotted) inet_ntop(AF_INET, &a.sin_addr, dotted, INET_ADDRSTRLEN);
    return (jint)((unsigned)b[0] | (unsigned)b[1] << 8 | (unsigned)b[2] << 16 | (unsigned)b[3] << 24);
}

void chm_wake(int fd)
{
    if (write(fd, "w", 1) < 0) { /* the loop wakes anyway */ }
}

/* ---- licence: the licence server can't be had, and its stand-in refuses every request ---- */

typedef struct lic {
    obj hdr;
    char *proxy;
} lic;

static void lic_destroy(obj *o)
{
    free(((lic *)o)->proxy);
    free(o);
}

static void refused(JNIEnv *e) { chm_throw(e, "the licence server refused the request", NULL); }

JF(jlong, License, CHMlicenseCreate)(JNIEnv *e, jobject self)
{
    lic *l = obj_new(sizeof(lic), lic_destroy);
    l->proxy = strdup("");
    return HANDLE(l);
}

JF(void, License, CHMlicenseAddRef)(JNIEnv *e, jobject self, jlong h) { obj_addref(PTR(h)); }
JF(void, License, CHMlicenseRelease)(JNIEnv *e, jobject self, jlong h, jlong ev) { obj_release(PTR(h)); }
JF(jboolean, License, CHMlicenseGetIsLicensed)(JNIEnv *e, jobject self, jlong h) { return JNI_FALSE; }
JF(jstring, License, CHMlicenseGetProxy)(JNIEnv *e, jobject self, jlong h) { return newstr(e, ((lic *)PTR(h))->proxy); }

JF(void, License, CHMlicenseSetProxy)(JNIEnv *e, jobject self, jlong h, jstring proxy)
{
    lic *l = PTR(h);
    free(l->proxy);
    l->proxy = jstr(e, proxy);
}

JF(jstring, License, CHMlicenseGetMachineId)(JNIEnv *e, jobject self, jlong h)
{
    char b[24];
    snprintf(b, sizeof b, "%08lx", (unsigned long)gethostid() & 0xffffffffUL);
    return newstr(e, b);
}

JF(jstring, License, CHMlicenseFetchRegistrationCode)(JNIEnv *e, jobject self, jlong h, jstring a, jstring b,
                                                      jstring c, jstring d)
{
    refused(e);
    return NULL;
}

JF(void, License, CHMlicenseRegisterHost)(JNIEnv *e, jobject self, jlong h, jstring code) { refused(e); }

JF(jstring, License, CHMlicenseFetchTrialRegistrationCode)(JNIEnv *e, jobject self, jlong h, jobject expiry,
                                                           jstring a, jstring b, jstring c, jstring d)
{
    refused(e);
    return NULL;
}

JF(jstring, License, CHMlicenseGetRegistrationCode)(JNIEnv *e, jobject self, jlong h, jobject expiry, jstring a,
                                                    jstring b, jstring c, jstring d, jstring f)
{
    refused(e);
    return NULL;
}

JF(void, License, CHMlicenseRegisterTrialHost)(JNIEnv *e, jobject self, jlong h, jstring code, jobject expiry)
{
    refused(e);
}
