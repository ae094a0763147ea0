/* Stand-in for the native library chm_java, which can't be had: the NET transports
 * (Hl7ClientSocket, Hl7ServerSocket, Client) over real TCP, with one networking thread that
 * watches every socket and makes every callback. See ../../README.md. */
#define _GNU_SOURCE
#include "chm.h"

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

enum { ON_CONNECT, ON_MESSAGE, ON_CLOSE, ON_ERROR };

typedef struct transport {
    int id, fd, kind; /* kind 0: an Hl7ClientSocket, 1: a Client */
    jobject target;   /* a global reference while open */
    buf in;
} transport;

typedef struct server {
    int fd;
    jobject target;
} server;

/* A connect or close event waiting for the networking thread; it owns its global reference. */
typedef struct event {
    jobject target;
    int kind, type, id;
    struct event *next;
} event;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static transport **transports;
static server **servers;
static event *events;
static int ntransport, nserver, running, wake[2];
static pthread_t thread;
static const buf frame_header = {"\x0b", 1, 2}, frame_trailer = {"\x1c\r", 2, 3};

__attribute__((constructor)) static void net_init(void)
{
    if (pipe2(wake, O_CLOEXEC | O_NONBLOCK)) wake[0] = wake[1] = -1;
}

static transport *find(jlong id) { return id > 0 && id <= ntransport ? transports[id - 1] : NULL; }

static void queue(jobject target, int kind, int type, int id)
{
    event *v = calloc(1, sizeof(event)), **end = &events;
    *v = (event){target, kind, type, id, NULL};
    while (*end) end = &(*end)->next;
    *end = v;
}

static void notify(JNIEnv *e, jobject o, int kind, int type, int id, int code, const char *text)
{
    static const char *names[2][4] = {{"onConnect", "onMessage", "onClose", "onTransportError"},
                                      {"OnConnect", "OnMessage", "OnClose", "OnTransportError"}};
    static const char *sigs[2][4] = {{"(J)V", "(JLjava/lang/String;)V", "(J)V", "(JILjava/lang/String;)V"},
                                     {"(I)V", "(ILjava/lang/String;)V", "(I)V", "(IILjava/lang/String;)V"}};
    jvalue a[3];
    if (kind) a[0].i = id;
    else a[0].j = id;
    a[1].l = a[2].l = type == ON_MESSAGE ? chm_decode(e, text, strlen(text)) : newstr(e, text);
    if (type == ON_ERROR) a[1].i = code;
    jclass c = (*e)->GetObjectClass(e, o);
    jmethodID m = (*e)->GetMethodID(e, c, names[kind][type], sigs[kind][type]);
    if (m) (*e)->CallVoidMethodA(e, o, m, a);
    if ((*e)->ExceptionCheck(e)) (*e)->ExceptionDescribe(e);
}

static void drop(JNIEnv *e, transport *t)
{
    if (t->fd >= 0) close(t->fd);
    if (t->target) (*e)->DeleteGlobalRef(e, t->target);
    t->fd = -1;
    t->target = NULL;
    buf_free(&t->in);
}

static void stop_server(JNIEnv *e, server *s)
{
    if (s->fd < 0) return;
    shutdown(s->fd, SHUT_RDWR); /* stops listening now, even while the networking thread polls it */
    close(s->fd);
    s->fd = -1;
    (*e)->DeleteGlobalRef(e, s->target);
    for (int i = 0; i < nserver; i++)
        if (servers[i] == s) servers[i] = servers[--nserver];
}

/* A new transport, not open yet; the caller holds the lock. */
static int add_transport(int kind)
{
    transports = realloc(transports, sizeof(transport *) * (ntransport + 1));
    transport *t = transports[ntransport++] = calloc(1, sizeof(transport));
    *t = (transport){ntransport, -1, kind, NULL, {0}};
    return ntransport;
}

static void on_accept(JNIEnv *e, server *s)
{
    int fd = accept4(s->fd, NULL, NULL, SOCK_CLOEXEC), err = errno;
    jobject so = (*e)->NewLocalRef(e, s->target), client = NULL;
    if (fd < 0 && err != EAGAIN && err != EINTR) {
        pthread_mutex_unlock(&lock);
        chm_call(e, so, NULL, "onError", "(ILjava/lang/String;)V", err, newstr(e, strerror(err)));
        pthread_mutex_lock(&lock);
    }
    if (fd < 0) return;
    int id = add_transport(0);
    transport *t = find(id);
    t->fd = fd; /* open while onNewConnection runs */
    pthread_mutex_unlock(&lock);
    jclass c = (*e)->GetObjectClass(e, so);
    jmethodID m = (*e)->GetMethodID(e, c, "onNewConnection", "(J)Lcom/velrovex/chameleon/Hl7ClientSocket;");
    if (m) client = (*e)->CallObjectMethod(e, so, m, (jlong)id);
    if ((*e)->ExceptionCheck(e)) (*e)->ExceptionDescribe(e);
    pthread_mutex_lock(&lock);
    if ((t = find(id)) && t->fd == fd) {
        if (client) t->target = (*e)->NewGlobalRef(e, client);
        else drop(e, t);
    }
}

static void on_readable(JNIEnv *e, transport *t)
{
    char data[65536];
    ssize_t r = recv(t->fd, data, sizeof data, MSG_DONTWAIT);
    int id = t->id, kind = t->kind, fd = t->fd, err = r < 0 ? errno : 0;
    if (r < 0 && (err == EAGAIN || err == EINTR)) return;
    if (r <= 0) {
        jobject o = t->target;
        t->target = NULL;
        drop(e, t);
        pthread_mutex_unlock(&lock);
        if (err) notify(e, o, kind, ON_ERROR, id, err, strerror(err));
        notify(e, o, kind, ON_CLOSE, id, 0, NULL);
        (*e)->DeleteGlobalRef(e, o);
        pthread_mutex_lock(&lock);
        return;
    }
    buf_add(&t->in, data, r);
    jobject o = (*e)->NewLocalRef(e, t->target);
    buf ignored = {0}, msg = {0};
    while ((t = find(id)) && t->fd == fd && chm_frame(&t->in, &frame_header, &frame_trailer, &ignored, &msg)) {
        pthread_mutex_unlock(&lock);
        notify(e, o, kind, ON_MESSAGE, id, 0, buf_str(&msg));
        pthread_mutex_lock(&lock);
        msg.n = 0;
    }
    buf_free(&ignored);
    buf_free(&msg);
}

static void *run(void *unused)
{
    JNIEnv *e;
    struct pollfd *fds = NULL;
    void **who = NULL;
    char drain[64];
    (*chm_vm)->AttachCurrentThreadAsDaemon(chm_vm, (void **)&e, NULL);
    pthread_mutex_lock(&lock);
    while (running) {
        (*e)->PushLocalFrame(e, 64);
        for (event *v; (v = events);) {
            events = v->next;
            pthread_mutex_unlock(&lock);
            notify(e, v->target, v->kind, v->type, v->id, 0, NULL);
            (*e)->DeleteGlobalRef(e, v->target);
            free(v);
            pthread_mutex_lock(&lock);
        }
        int n = 1;
        fds = realloc(fds, sizeof(struct pollfd) * (1 + nserver + ntransport));
        who = realloc(who, sizeof(void *) * (1 + nserver + ntransport));
        fds[0] = (struct pollfd){wake[0], POLLIN, 0};
        for (int i = 0; i < nserver; i++, n++) fds[n] = (struct pollfd){servers[i]->fd, POLLIN, 0}, who[n] = servers[i];
        for (int i = 0; i < ntransport; i++)
            if (transports[i] && transports[i]->fd >= 0)
                fds[n] = (struct pollfd){transports[i]->fd, POLLIN, 0}, who[n++] = (void *)(intptr_t)(i + 1);
        pthread_mutex_unlock(&lock);
        poll(fds, n, -1);
        while (read(wake[0], drain, sizeof drain) > 0) {}
        pthread_mutex_lock(&lock);
        for (int k = 1; k < n && running; k++) {
            if (!fds[k].revents) continue;
            int i = 0;
            while (i < nserver && (servers[i] != who[k] || servers[i]->fd != fds[k].fd)) i++;
            transport *t = find((intptr_t)who[k]);
            if (i < nserver) on_accept(e, servers[i]);
            else if (t && t->fd == fds[k].fd) on_readable(e, t);
        }
        (*e)->PopLocalFrame(e, NULL);
    }
    pthread_mutex_unlock(&lock);
    free(fds);
    free(who);
    (*chm_vm)->DetachCurrentThread(chm_vm);
    return NULL;
}

static void start(void)
{
    if (!running) {
        running = 1;
        pthread_create(&thread, NULL, run, NULL);
    }
    chm_wake(wake[1]);
}

static int create(int kind)
{
    pthread_mutex_lock(&lock);
    int id = add_transport(kind);
    pthread_mutex_unlock(&lock);
    return id;
}

static void connect_to(JNIEnv *e, jobject self, jlong id, jstring host, jint port)
{
    char *name = jstr(e, host), b[24];
    int fd = chm_connect(e, name, port);
    free(name);
    if (fd < 0) return;
    pthread_mutex_lock(&lock);
    transport *t = find(id);
    if (t) {
        drop(e, t);
        t->fd = fd;
        t->target = (*e)->NewGlobalRef(e, self);
        queue((*e)->NewGlobalRef(e, self), t->kind, ON_CONNECT, t->id);
        start();
    } else close(fd);
    pthread_mutex_unlock(&lock);
    if (!t) chm_throw(e, "no such transport", "id", num(b, id), NULL);
}

static void send_to(JNIEnv *e, jlong id, jstring message)
{
    size_t len;
    char *data = chm_encode(e, message, &len), b[24];
    buf frame = {0};
    pthread_mutex_lock(&lock);
    transport *t = find(id);
    int fd = t && t->fd >= 0 ? dup(t->fd) : -1;
    pthread_mutex_unlock(&lock);
    buf_add(&frame, frame_header.p, frame_header.n);
    buf_add(&frame, data, len);
    buf_add(&frame, frame_trailer.p, frame_trailer.n);
    ssize_t w = 0;
    for (size_t done = 0; fd >= 0 && done < frame.n && w >= 0; done += w)
        w = send(fd, frame.p + done, frame.n - done, MSG_NOSIGNAL);
    if (fd < 0 || w < 0) chm_throw(e, fd < 0 ? "the transport is not open" : strerror(errno), "id", num(b, id), NULL);
    if (fd >= 0) close(fd);
    buf_free(&frame);
    free(data);
}

static void close_transport(JNIEnv *e, jlong id, int hard)
{
    static const struct linger reset = {1, 0};
    pthread_mutex_lock(&lock);
    transport *t = find(id);
    if (t && t->fd >= 0) {
        if (hard) setsockopt(t->fd, SOL_SOCKET, SO_LINGER, &reset, sizeof reset);
        if (t->target) queue(t->target, t->kind, ON_CLOSE, t->id);
        t->target = NULL;
        drop(e, t);
        chm_wake(wake[1]);
    }
    pthread_mutex_unlock(&lock);
}

JF(jlong, Hl7ClientSocket, NETtransportCreate)(JNIEnv *e, jobject self) { return create(0); }

JF(void, Hl7ClientSocket, NETtransportDestroy)(JNIEnv *e, jobject self, jlong id)
{
    pthread_mutex_lock(&lock);
    transport *t = find(id);
    if (t) {
        drop(e, t);
        free(t);
        transports[id - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JF(void, Hl7ClientSocket, NETtransportConnect)(JNIEnv *e, jobject self, jlong id, jstring host, jint port)
{
    connect_to(e, self, id, host, port);
}

JF(void, Hl7ClientSocket, NETtransportSendMessage)(JNIEnv *e, jobject self, jlong id, jstring m) { send_to(e, id, m); }
JF(void, Hl7ClientSocket, NETtransportCloseConnection)(JNIEnv *e, jobject self, jlong id) { close_transport(e, id, 0); }

JF(jint, Hl7ClientSocket, NETtransportGetIpAddress)(JNIEnv *e, jobject self, jlong id)
{
    char b[24];
    pthread_mutex_lock(&lock);
    transport *t = find(id);
    jint ip = t && t->fd >= 0 ? chm_peer_ip(t->fd, NULL) : 0;
    pthread_mutex_unlock(&lock);
    if (!t || t->fd < 0) chm_throw(e, "the transport is not open", "id", num(b, id), NULL);
    return ip;
}

static void net_stop(JNIEnv *e)
{
    pthread_mutex_lock(&lock);
    if (!running) {
        pthread_mutex_unlock(&lock);
        return;
    }
    running = 0;
    for (int i = 0; i < ntransport; i++)
        if (transports[i]) drop(e, transports[i]);
    while (nserver) stop_server(e, servers[0]);
    for (event *v; (v = events); free(v)) {
        events = v->next;
        (*e)->DeleteGlobalRef(e, v->target);
    }
    pthread_t t = thread;
    chm_wake(wake[1]);
    pthread_mutex_unlock(&lock);
    if (pthread_equal(t, pthread_self())) pthread_detach(t);
    else pthread_join(t, NULL);
}

JF(void, Hl7ClientSocket, NETstop)(JNIEnv *e, jclass c) { net_stop(e); }
JF(void, Hl7ServerSocket, NETstop)(JNIEnv *e, jclass c) { net_stop(e); }

JF(jlong, Hl7ServerSocket, NETserverCreate)(JNIEnv *e, jobject self)
{
    server *s = calloc(1, sizeof(server));
    s->fd = -1;
    return HANDLE(s);
}

JF(void, Hl7ServerSocket, NETserverListen)(JNIEnv *e, jobject self, jlong h, jint port)
{
    server *s = PTR(h);
    int fd = chm_listen(e, NULL, port);
    if (fd < 0) return;
    fcntl(fd, F_SETFL, O_NONBLOCK);
    pthread_mutex_lock(&lock);
    stop_server(e, s);
    s->fd = fd;
    s->target = (*e)->NewGlobalRef(e, self);
    servers = realloc(servers, sizeof(server *) * (nserver + 1));
    servers[nserver++] = s;
    start();
    pthread_mutex_unlock(&lock);
}

JF(void, Hl7ServerSocket, NETserverStopListening)(JNIEnv *e, jobject self, jlong h)
{
    pthread_mutex_lock(&lock);
    stop_server(e, PTR(h));
    chm_wake(wake[1]);
    pthread_mutex_unlock(&lock);
}

JF(void, Hl7ServerSocket, NETserverDestroy)(JNIEnv *e, jobject self, jlong h)
{
    if (!h) return;
    Java_com_velrovex_chameleon_Hl7ServerSocket_NETserverStopListening(e, self, h);
    free(PTR(h));
}

JF(void, Hl7ServerSocket, NETtransportSendMessage)(JNIEnv *e, jobject self, jlong id, jstring m) { send_to(e, id, m); }
JF(void, Hl7ServerSocket, NETtransportCloseConnection)(JNIEnv *e, jobject self, jlong id) { close_transport(e, id, 0); }
JF(void, Hl7ServerSocket, NETtransportHardCloseConnection)(JNIEnv *e, jobject self, jlong id) { close_transport(e, id, 1); }

JF(jint, Client, NETtransportConnect)(JNIEnv *e, jobject self, jstring host, jint port)
{
    int id = create(1);
    connect_to(e, self, id, host, port);
    return id;
}

JF(void, Client, NETtransportSendMessage)(JNIEnv *e, jobject self, jint id, jstring m) { send_to(e, id, m); }
JF(void, Client, NETtransportCloseConnection)(JNIEnv *e, jobject self, jint id) { close_transport(e, id, 0); }
