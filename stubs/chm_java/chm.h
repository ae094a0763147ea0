/* Stand-in for the native library chm_java, which can't be had: shared declarations of the small
 * C replacement that the build compiles into libchm_java.so. See ../../README.md. */
#ifndef CHM_H
#define CHM_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

#define JF(ret, cls, name) JNIEXPORT ret JNICALL Java_com_velrovex_chameleon_##cls##_##name
#define PTR(h) ((void *)(intptr_t)(h))
#define HANDLE(p) ((jlong)(intptr_t)(p))

/* Every native object starts with this header: a reference count and what frees it at 0. */
typedef struct obj {
    int refs;
    void (*destroy)(struct obj *);
} obj;

void *obj_new(size_t size, void (*destroy)(obj *));
void obj_addref(void *o);
void obj_release(void *o);

/* A growing byte buffer, kept NUL-terminated. */
typedef struct buf {
    char *p;
    size_t n, cap;
} buf;

void buf_add(buf *b, const void *data, size_t len);
void buf_adds(buf *b, const char *s);
void buf_addc(buf *b, char c);
void buf_printf(buf *b, const char *fmt, ...);
void buf_cut(buf *b, size_t len);
void buf_free(buf *b);
const char *buf_str(buf *b);

extern JavaVM *chm_vm;
extern jclass chm_engine_class, chm_server_class, chm_client_class, chm_connection_class;
JNIEnv *chm_env(void);

char *jstr(JNIEnv *e, jstring s);
jstring newstr(JNIEnv *e, const char *s);
const char *num(char b[24], long v);

/* A ChameleonException on a new native error; the varargs are key/value pairs ending with NULL. */
jobject chm_exception(JNIEnv *e, const char *msg, ...);
void chm_throw(JNIEnv *e, const char *msg, ...);
/* Calls a void method; declaring names the class of a private one, or NULL for a virtual call.
 * A Java exception it throws is printed and cleared. */
void chm_call(JNIEnv *e, jobject o, jclass declaring, const char *name, const char *sig, ...);

/* Text and bytes in the current translation locale. */
char *chm_encode(JNIEnv *e, jstring s, size_t *len);
jstring chm_decode(JNIEnv *e, const char *p, size_t len);

/* Control characters not in keep become \xNN; with cr_to_lf a CR becomes LF. */
void chm_printable(buf *out, const char *s, const char *keep, int cr_to_lf);

/* Finds the next frame header..trailer in in: bytes before it go to ignored, its content to msg.
 * Returns 1 when a whole frame was taken out of in. */
int chm_frame(buf *in, const buf *header, const buf *trailer, buf *ignored, buf *msg);

/* TCP helpers; on failure they throw with host and port, and return -1. */
int chm_connect(JNIEnv *e, const char *host, int port);
int chm_listen(JNIEnv *e, const char *host, int port);
jint chm_peer_ip(int fd, char *dotted);
void chm_wake(int fd);

/* Date-times. */
typedef struct dt {
    obj hdr;
    double date;
    short zone, offset, defined;
    int isnull;
} dt;

dt *dt_new(void);
double dt_from_fields(int y, int mo, int d, int h, int mi, int s);
int dt_parse(dt *t, const char *text);
void dt_format(dt *t, buf *out);
void dt_now(buf *out);

/* Tables: typed columns (0 String, 1 Integer, 2 Double, 3 Table, 4 DateTime) and rows of cells. */
enum { VALID, PRESENT_NULL, EMPTY, INVALID };
enum { T_STRING, T_INTEGER, T_DOUBLE, T_TABLE, T_DATETIME };

typedef struct table table;
typedef struct col {
    char *name;
    int type;
    table *sub; /* a Table column's layout: a table with columns and no rows */
} col;
typedef struct cell {
    int state;
    char *s;
    long i;
    double d;
    dt *t;
    table *sub;
} cell;
struct table {
    obj hdr;
    char *name;
    int ncol, nrow;
    col *cols;
    cell *cells;
};

table *table_new(const char *name);
void table_addcol(table *t, const char *name, int type, table *sub);
void table_layout(table *dst, const table *src);
int table_addrow(table *t);
void cell_text(const cell *c, int type, buf *out);

#endif
