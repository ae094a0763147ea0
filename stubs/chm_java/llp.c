/* Stand-in for the native library chm_java, which can't be had: LLP servers, clients and
 * connections (LlpServer, LlpClient, LlpConnection), whose I/O and callbacks run only inside
 * runMessageLoop, on the thread that called it. See ../../README.md. */
#define _GNU_SOURCE
#include "chm.h"

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define CONN "Lcom/velrovex/chameleon/LlpConnection;"
#define STR "Ljava/lang/String;"

enum { SERVER, CLIENT, CONNECTION };

typedef struct llp {
    obj hdr;
    int kind, fd, id, port, closing, connected_event; /* closing: 1 after what is queued, 2 reset */
    jint ip;
    struct llp *server, *next;
    jweak self;     /* the LlpServer or LlpClient */
    jobject jconn;  /* a connection's LlpConnection while it is open */
    char *host, addr[16];
    buf header, trailer, in, out;
} llp;

static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static llp *open_list; /* every object with an open socket, each holding a reference here */
static int wake[2], stopping, next_id;

__attribute__((constructor)) static void llp_init(void)
{
    if (pipe2(wake, O_CLOEXEC | O_NONBLOCK)) wake[0] = wake[1] = -1;
}

static void llp_destroy(obj *p)
{
    llp *o = (llp *)p;
    JNIEnv *e = chm_env();
    if (o->fd >= 0) close(o->fd);
    if (o->server) obj_release(o->server);
    if (o->jconn) (*e)->DeleteGlobalRef(e, o->jconn);
    if (o->self) (*e)->DeleteWeakGlobalRef(e, o->self);
    buf_free(&o->header);
    buf_free(&o->trailer);
    buf_free(&o->in);
    buf_free(&o->out);
    free(o->host);
    free(o);
}

static jlong llp_new(int kind)
{
    llp *o = obj_new(sizeof(llp), llp_destroy);
    o->kind = kind;
    o->fd = -1;
    o->host = strdup("");
    o->id = kind == CONNECTION ? __atomic_add_fetch(&next_id, 1, __ATOMIC_SEQ_CST) : 0;
    buf_adds(&o->header, "\x0b");
    buf_adds(&o->trailer, "\x1c\r");
    return HANDLE(o);
}

#define LL ((llp *)PTR(h))

static void enlist(llp *o, int fd)
{
    llp **end = &open_list;
    o->fd = fd;
    o->closing = 0;
    obj_addref(o);
    while (*end) end = &(*end)->next;
    *end = o;
    o->next = NULL;
    chm_wake(wake[1]);
}

/* Closes o's socket and drops the list's reference; the caller holds another. */
static void delist(llp *o)
{
    llp **p = &open_list;
    while (*p && *p != o) p = &(*p)->next;
    if (*p) *p = o->next;
    if (o->kind == SERVER) shutdown(o->fd, SHUT_RDWR); /* stops listening now, even while the loop polls it */
    close(o->fd);
    o->fd = -1;
    o->in.n = o->out.n = 0;
    obj_release(o);
}

static jobject owner(JNIEnv *e, llp *o) { return (*e)->NewLocalRef(e, o->kind == CONNECTION ? o->server->self : o->self); }

/* Calls a server's (connection, text) or a client's (text) dispatcher. */
static void dispatch(JNIEnv *e, llp *o, jobject who, jobject conn, const char *name, jstring text)
{
    if (o->kind == CONNECTION) chm_call(e, who, chm_server_class, name, "(" CONN STR ")V", conn, text);
    else chm_call(e, who, chm_client_class, name, "(" STR ")V", text);
}

static void close_with_events(JNIEnv *e, llp *o, int err)
{
    static const struct linger reset = {1, 0};
    jobject who = owner(e, o), conn = o->jconn;
    if (o->closing == 2) setsockopt(o->fd, SOL_SOCKET, SO_LINGER, &reset, sizeof reset);
    o->jconn = NULL;
    delist(o);
    pthread_mutex_unlock(&lock);
    if (err && o->kind == CONNECTION)
        chm_call(e, who, chm_server_class, "clientErrorReceived", "(" CONN STR "I)V", conn, newstr(e, strerror(err)), err);
    if (err && o->kind == CLIENT) chm_call(e, who, chm_client_class, "errorReceived", "(" STR "I)V", newstr(e, strerror(err)), err);
    if (o->kind == CONNECTION) chm_call(e, who, chm_server_class, "clientDisconnected", "(" CONN ")V", conn);
    else chm_call(e, who, chm_client_class, "closed", "()V");
    if (conn) (*e)->DeleteGlobalRef(e, conn);
    pthread_mutex_lock(&lock);
}

/* A new LlpConnection on c, which takes its own reference. */
static jobject new_connection(JNIEnv *e, llp *c)
{
    jmethodID ctor = (*e)->GetMethodID(e, chm_connection_class, "<init>", "(J)V");
    return (*e)->NewObject(e, chm_connection_class, ctor, HANDLE(c));
}

static void on_accept(JNIEnv *e, llp *s)
{
    int fd = accept4(s->fd, NULL, NULL, SOCK_CLOEXEC), err = errno;
    jobject who = owner(e, s);
    if (fd < 0) {
        pthread_mutex_unlock(&lock);
        if (err != EAGAIN && err != EINTR)
            chm_call(e, who, chm_server_class, "errorReceived", "(" STR "I)V", newstr(e, strerror(err)), err);
        pthread_mutex_lock(&lock);
        return;
    }
    llp *c = PTR(llp_new(CONNECTION));
    obj_addref(c->server = s);
    c->header.n = c->trailer.n = 0;
    buf_add(&c->header, s->header.p, s->header.n);
    buf_add(&c->trailer, s->trailer.p, s->trailer.n);
    c->ip = chm_peer_ip(fd, c->addr);
    jobject conn = new_connection(e, c);
    c->jconn = (*e)->NewGlobalRef(e, conn);
    enlist(c, fd);
    pthread_mutex_unlock(&lock);
    chm_call(e, who, chm_server_class, "clientConnected", "(" CONN ")V", conn);
    pthread_mutex_lock(&lock);
}

static void on_readable(JNIEnv *e, llp *o)
{
    char data[65536];
    ssize_t r = recv(o->fd, data, sizeof data, MSG_DONTWAIT);
    if (r < 0 && (errno == EAGAIN || errno == EINTR)) return;
    if (r <= 0) {
        close_with_events(e, o, r < 0 ? errno : 0);
        return;
    }
    buf_add(&o->in, data, r);
    for (int more = 1; more && o->fd >= 0;) {
        buf ignored = {0}, msg = {0};
        more = chm_frame(&o->in, &o->header, &o->trailer, &ignored, &msg);
        jstring is = ignored.n ? chm_decode(e, ignored.p, ignored.n) : NULL;
        jstring ms = more ? chm_decode(e, buf_str(&msg), msg.n) : NULL;
        jobject who = owner(e, o), conn = o->jconn ? (*e)->NewLocalRef(e, o->jconn) : NULL;
        buf_free(&ignored);
        buf_free(&msg);
        pthread_mutex_unlock(&lock);
        if (is) dispatch(e, o, who, conn, "dataIgnored", is);
        if (ms) dispatch(e, o, who, conn, "messageReceived", ms);
        pthread_mutex_lock(&lock);
    }
}

static void step(JNIEnv *e, llp *o, short revents)
{
    pthread_mutex_lock(&lock);
    if (o->fd >= 0 && o->kind == SERVER && (revents & POLLIN)) on_accept(e, o);
    if (o->fd >= 0 && o->connected_event) {
        jobject who = owner(e, o);
        o->connected_event = 0;
        pthread_mutex_unlock(&lock);
        chm_call(e, who, chm_client_class, "connected", "()V");
        pthread_mutex_lock(&lock);
    }
    if (o->fd >= 0 && o->kind != SERVER && o->out.n && (revents & POLLOUT)) {
        ssize_t w = send(o->fd, o->out.p, o->out.n, MSG_DONTWAIT | MSG_NOSIGNAL);
        if (w > 0) buf_cut(&o->out, w);
        else if (errno != EAGAIN && errno != EINTR) close_with_events(e, o, errno);
    }
    if (o->fd >= 0 && o->kind != SERVER && (revents & (POLLIN | POLLHUP | POLLERR))) on_readable(e, o);
    if (o->fd >= 0 && (o->closing == 2 || (o->closing == 1 && !o->out.n))) close_with_events(e, o, 0);
    pthread_mutex_unlock(&lock);
}

static void run_loop(JNIEnv *e)
{
    char drain[64];
    for (;;) {
        pthread_mutex_lock(&lock);
        if (stopping) {
            stopping = 0;
            pthread_mutex_unlock(&lock);
            return;
        }
        int n = 1, busy = 0;
        for (llp *o = open_list; o; o = o->next) n++;
        struct pollfd fds[n];
        llp *objs[n];
        fds[0] = (struct pollfd){wake[0], POLLIN, 0};
        n = 1;
        for (llp *o = open_list; o; o = o->next, n++) {
            obj_addref(objs[n] = o);
            fds[n] = (struct pollfd){o->fd, (short)(POLLIN | (o->out.n ? POLLOUT : 0)), 0};
            busy |= o->connected_event || o->closing == 2 || (o->closing == 1 && !o->out.n);
        }
        pthread_mutex_unlock(&lock);
        poll(fds, n, busy ? 0 : -1);
        while (read(wake[0], drain, sizeof drain) > 0) {}
        (*e)->PushLocalFrame(e, 64);
        for (int k = 1; k < n; k++) {
            step(e, objs[k], fds[k].revents);
            obj_release(objs[k]);
        }
        (*e)->PopLocalFrame(e, NULL);
    }
}

static void stop_loop(void)
{
    pthread_mutex_lock(&lock);
    stopping = 1;
    chm_wake(wake[1]);
    pthread_mutex_unlock(&lock);
}

/* Release with a listener: drops it and closes what the object owns, with no events. */
static void release(JNIEnv *e, llp *o, jlong listener)
{
    pthread_mutex_lock(&lock);
    if (listener) {
        for (llp *c = open_list, *next; c; c = next) {
            next = c->next;
            if (c->server == o) {
                if (c->jconn) (*e)->DeleteGlobalRef(e, c->jconn);
                c->jconn = NULL;
                delist(c);
            }
        }
        if (o->fd >= 0) delist(o);
        if (o->self) (*e)->DeleteWeakGlobalRef(e, o->self);
        o->self = NULL;
    }
    pthread_mutex_unlock(&lock);
    obj_release(o);
}

static void transmit(JNIEnv *e, llp *o, jstring message)
{
    size_t len;
    char *data = chm_encode(e, message, &len), b[24];
    pthread_mutex_lock(&lock);
    int open = o->fd >= 0 && !o->closing;
    if (open) {
        buf_add(&o->out, o->header.p, o->header.n);
        buf_add(&o->out, data, len);
        buf_add(&o->out, o->trailer.p, o->trailer.n);
        chm_wake(wake[1]);
    }
    pthread_mutex_unlock(&lock);
    if (!open) chm_throw(e, "not connected", "id", num(b, o->id), NULL);
    free(data);
}

static void disconnect(llp *o, int how)
{
    pthread_mutex_lock(&lock);
    if (o->fd >= 0 && o->closing < how) o->closing = how;
    chm_wake(wake[1]);
    pthread_mutex_unlock(&lock);
}

static jstring printable(JNIEnv *e, jstring message, jstring additional, jint max)
{
    char *text = jstr(e, message), *keep = jstr(e, additional);
    buf out = {0};
    chm_printable(&out, text, keep, 0);
    buf_str(&out);
    if (max > 0 && out.n > (size_t)max) out.p[out.n = max] = 0;
    jstring s = newstr(e, out.p);
    buf_free(&out);
    free(text);
    free(keep);
    return s;
}

/* Keeps the LlpServer or LlpClient, weakly, for its callbacks. */
static jlong add_listener(JNIEnv *e, jobject self, jlong h)
{
    LL->self = (*e)->NewWeakGlobalRef(e, self);
    return 1;
}

static jstring get_block(JNIEnv *e, buf *b) { return newstr(e, buf_str(b)); }

static void set_block(JNIEnv *e, buf *b, jstring value)
{
    char *s = jstr(e, value);
    pthread_mutex_lock(&lock);
    b->n = 0;
    buf_adds(b, s);
    pthread_mutex_unlock(&lock);
    free(s);
}

/* ---- LlpServer ---- */

JF(jlong, LlpServer, CHMlistenerCreate)(JNIEnv *e, jobject self) { return llp_new(SERVER); }

JF(jlong, LlpServer, CHMlistenerAddListener)(JNIEnv *e, jobject self, jlong h) { return add_listener(e, self, h); }

JF(void, LlpServer, CHMlistenerAddRef)(JNIEnv *e, jobject self, jlong h) { obj_addref(LL); }
JF(void, LlpServer, CHMlistenerRelease)(JNIEnv *e, jobject self, jlong h, jlong ev) { release(e, LL, ev); }
JF(jint, LlpServer, CHMlistenerGetPort)(JNIEnv *e, jobject self, jlong h) { return LL->port; }
JF(jstring, LlpServer, CHMlistenerGetHost)(JNIEnv *e, jobject self, jlong h) { return newstr(e, LL->host); }
JF(jstring, LlpServer, CHMlistenerGetHeaderBlock)(JNIEnv *e, jobject self, jlong h) { return get_block(e, &LL->header); }
JF(void, LlpServer, CHMlistenerSetHeaderBlock)(JNIEnv *e, jobject self, jlong h, jstring v) { set_block(e, &LL->header, v); }
JF(jstring, LlpServer, CHMlistenerGetTrailerBlock)(JNIEnv *e, jobject self, jlong h) { return get_block(e, &LL->trailer); }
JF(void, LlpServer, CHMlistenerSetTrailerBlock)(JNIEnv *e, jobject self, jlong h, jstring v) { set_block(e, &LL->trailer, v); }
JF(jboolean, LlpServer, CHMlistenerGetIsListening)(JNIEnv *e, jobject self, jlong h) { return LL->fd >= 0; }
JF(void, LlpServer, CHMlistenerStopMessageLoop)(JNIEnv *e, jobject self, jlong h) { stop_loop(); }
JF(void, LlpServer, CHMlistenerRunMessageLoop)(JNIEnv *e, jclass c) { run_loop(e); }

JF(jstring, LlpServer, CHMlistenerMakePrintable)(JNIEnv *e, jobject self, jlong h, jstring m, jstring a, jint max)
{
    return printable(e, m, a, max);
}

JF(void, LlpServer, CHMlistenerSetHost)(JNIEnv *e, jobject self, jlong h, jstring host)
{
    free(LL->host);
    LL->host = jstr(e, host);
}

/* The index-th open connection of server h, or NULL. */
static llp *connection_at(jlong h, int index)
{
    llp *c = open_list;
    for (; c; c = c->next)
        if (c->server == LL && index-- == 0) break;
    return c;
}

JF(jobject, LlpServer, CHMlistenerGetConnection)(JNIEnv *e, jobject self, jlong h, jint index)
{
    char b[24];
    jobject conn = NULL;
    pthread_mutex_lock(&lock);
    llp *c = index >= 0 ? connection_at(h, index) : NULL;
    if (c) conn = new_connection(e, c);
    pthread_mutex_unlock(&lock);
    if (!c) chm_throw(e, "no such connection", "index", num(b, index), NULL);
    return conn;
}

JF(jint, LlpServer, CHMlistenerCountOfConnection)(JNIEnv *e, jobject self, jlong h)
{
    int n = 0;
    pthread_mutex_lock(&lock);
    while (connection_at(h, n)) n++;
    pthread_mutex_unlock(&lock);
    return n;
}

JF(void, LlpServer, CHMlistenerStartListen)(JNIEnv *e, jobject self, jlong h, jint port)
{
    struct sockaddr_in a;
    socklen_t len = sizeof a;
    int fd = chm_listen(e, LL->host, port);
    if (fd < 0) return;
    fcntl(fd, F_SETFL, O_NONBLOCK);
    getsockname(fd, (struct sockaddr *)&a, &len);
    pthread_mutex_lock(&lock);
    if (LL->fd >= 0) delist(LL);
    LL->port = ntohs(a.sin_port);
    enlist(LL, fd);
    pthread_mutex_unlock(&lock);
}

JF(void, LlpServer, CHMlistenerStopListen)(JNIEnv *e, jobject self, jlong h)
{
    pthread_mutex_lock(&lock);
    if (LL->fd >= 0) delist(LL);
    pthread_mutex_unlock(&lock);
}

JF(void, LlpServer, CHMlistenerCloseAll)(JNIEnv *e, jobject self, jlong h)
{
    pthread_mutex_lock(&lock);
    for (llp *c = open_list; c; c = c->next)
        if (c->server == LL) disconnect(c, 1);
    pthread_mutex_unlock(&lock);
}

/* ---- LlpClient ---- */

JF(jlong, LlpClient, CHMclientCreate)(JNIEnv *e, jobject self) { return llp_new(CLIENT); }

JF(jlong, LlpClient, CHMclientAddListener)(JNIEnv *e, jobject self, jlong h) { return add_listener(e, self, h); }

JF(void, LlpClient, CHMclientAddRef)(JNIEnv *e, jobject self, jlong h) { obj_addref(LL); }
JF(void, LlpClient, CHMclientRelease)(JNIEnv *e, jobject self, jlong h, jlong ev) { release(e, LL, ev); }
JF(jstring, LlpClient, CHMclientGetHeaderBlock)(JNIEnv *e, jobject self, jlong h) { return get_block(e, &LL->header); }
JF(void, LlpClient, CHMclientSetHeaderBlock)(JNIEnv *e, jobject self, jlong h, jstring v) { set_block(e, &LL->header, v); }
JF(jstring, LlpClient, CHMclientGetTrailerBlock)(JNIEnv *e, jobject self, jlong h) { return get_block(e, &LL->trailer); }
JF(void, LlpClient, CHMclientSetTrailerBlock)(JNIEnv *e, jobject self, jlong h, jstring v) { set_block(e, &LL->trailer, v); }
JF(jboolean, LlpClient, CHMclientGetIsConnected)(JNIEnv *e, jobject self, jlong h) { return LL->fd >= 0; }
JF(void, LlpClient, CHMclientStopMessageLoop)(JNIEnv *e, jobject self, jlong h) { stop_loop(); }
JF(void, LlpClient, CHMclientRunMessageLoop)(JNIEnv *e, jclass c) { run_loop(e); }
JF(void, LlpClient, CHMclientClose)(JNIEnv *e, jobject self, jlong h) { disconnect(LL, 1); }
JF(void, LlpClient, CHMclientHardClose)(JNIEnv *e, jobject self, jlong h) { disconnect(LL, 2); }
JF(void, LlpClient, CHMclientSendMessage)(JNIEnv *e, jobject self, jlong h, jstring m) { transmit(e, LL, m); }

JF(jstring, LlpClient, CHMclientMakePrintable)(JNIEnv *e, jobject self, jlong h, jstring m, jstring a, jint max)
{
    return printable(e, m, a, max);
}

JF(void, LlpClient, CHMclientConnect)(JNIEnv *e, jobject self, jlong h, jstring host, jint port)
{
    char *name = jstr(e, host);
    int fd = chm_connect(e, name, port);
    free(name);
    if (fd < 0) return;
    pthread_mutex_lock(&lock);
    if (LL->fd >= 0) delist(LL);
    LL->connected_event = 1;
    enlist(LL, fd);
    pthread_mutex_unlock(&lock);
}

/* ---- LlpConnection ---- */

JF(jlong, LlpConnection, CHMconnectionCreate)(JNIEnv *e, jobject self) { return llp_new(CONNECTION); }
JF(void, LlpConnection, CHMconnectionAddRef)(JNIEnv *e, jobject self, jlong h) { obj_addref(LL); }
JF(void, LlpConnection, CHMconnectionRelease)(JNIEnv *e, jobject self, jlong h, jlong ev) { obj_release(LL); }
JF(jint, LlpConnection, CHMconnectionGetId)(JNIEnv *e, jobject self, jlong h) { return LL->id; }
JF(jint, LlpConnection, CHMconnectionGetRemoteIpAddress)(JNIEnv *e, jobject self, jlong h) { return LL->ip; }
JF(jstring, LlpConnection, CHMconnectionGetRemoteIpAddressAsString)(JNIEnv *e, jobject self, jlong h) { return newstr(e, LL->addr); }
JF(void, LlpConnection, CHMconnectionSendMessage)(JNIEnv *e, jobject self, jlong h, jstring m) { transmit(e, LL, m); }
JF(void, LlpConnection, CHMconnectionClose)(JNIEnv *e, jobject self, jlong h) { disconnect(LL, 1); }
JF(void, LlpConnection, CHMconnectionHardClose)(JNIEnv *e, jobject self, jlong h) { disconnect(LL, 2); }

JF(jstring, LlpConnection, CHMconnectionGetRemoteHostName)(JNIEnv *e, jobject self, jlong h)
{
    struct sockaddr_in a = {.sin_family = AF_INET};
    char name[NI_MAXHOST] = "";
    if (inet_pton(AF_INET, LL->addr, &a.sin_addr) == 1) getnameinfo((struct sockaddr *)&a, sizeof a, name, sizeof name, NULL, 0, 0);
    return newstr(e, name);
}
