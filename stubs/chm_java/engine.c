/* Stand-in for the native library chm_java, which can't be had: a plain HL7 engine (Engine,
 * Config) that reads its own small definition file and works on segments and fields only.
 * See ../../README.md. */
#define _GNU_SOURCE
#include "chm.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct config {
    obj hdr;
    char *name;
    int d[4]; /* segment, field, component, subcomponent */
    int esc, rep;
} config;

typedef struct msgdef {
    char *name;
    int nid, ncol;
    char **ids;
    char **seg; /* each column's segment */
    int *field; /* each column's field, 0 for a Table column */
    table *layout;
} msgdef;

typedef struct engine {
    obj hdr;
    int ncfg, cur, in, out, nmsg, ack, ignore, reject, nkv;
    config **cfg;
    msgdef *msg;
    char **kv;
    jweak listener;
} engine;

/* A message read with its own delimiters: segments split into fields, f[0] the segment's name. */
typedef struct seg {
    char *raw;
    int nf;
    char **f;
} seg;

typedef struct hl7 {
    int nseg;
    seg *segs, *msh;
    char fs[2], enc[5]; /* field; component, repeat, escape, subcomponent */
} hl7;

static const char *type_names[] = {"String", "Integer", "Double", "", "DateTime"};

static void config_destroy(obj *o)
{
    free(((config *)o)->name);
    free(o);
}

static config *config_new(const char *name, const char *chars)
{
    config *c = obj_new(sizeof(config), config_destroy);
    c->name = strdup(name);
    c->d[0] = '\r';
    c->d[1] = chars[0];
    c->d[2] = chars[1];
    c->rep = chars[2];
    c->esc = chars[3];
    c->d[3] = chars[4];
    obj_addref(c);
    return c;
}

static void defs_free(engine *g)
{
    for (int i = 0; i < g->ncfg; i++) obj_release(g->cfg[i]);
    for (int i = 0; i < g->nmsg; i++) {
        msgdef *d = &g->msg[i];
        for (int k = 0; k < d->nid; k++) free(d->ids[k]);
        for (int k = 0; k < d->ncol; k++) free(d->seg[k]);
        free(d->ids);
        free(d->seg);
        free(d->field);
        free(d->name);
        obj_release(d->layout);
    }
    free(g->cfg);
    free(g->msg);
}

static void engine_destroy(obj *o)
{
    engine *g = (engine *)o;
    defs_free(g);
    for (int i = 0; i < 2 * g->nkv; i++) free(g->kv[i]);
    free(g->kv);
    if (g->listener) (*chm_env())->DeleteWeakGlobalRef(chm_env(), g->listener);
    free(g);
}

#define ENG ((engine *)PTR(h))

static int in_range(JNIEnv *e, int index, int low, int high, const char *what)
{
    char b[24];
    if (index >= low && index < high) return 1;
    chm_throw(e, "index out of range", what, num(b, index), NULL);
    return 0;
}

JF(jlong, Engine, CHMengineCreate)(JNIEnv *e, jobject self)
{
    engine *g = obj_new(sizeof(engine), engine_destroy);
    g->cfg = malloc(sizeof(config *));
    g->cfg[0] = config_new("default", "|^~\\&");
    g->ncfg = 1;
    g->ack = g->ignore = g->in = g->out = -1;
    return HANDLE(g);
}

JF(jlong, Engine, CHMengineAddListener)(JNIEnv *e, jobject self, jlong h)
{
    ENG->listener = (*e)->NewWeakGlobalRef(e, self);
    return 1;
}

JF(void, Engine, CHMengineAddRef)(JNIEnv *e, jobject self, jlong h) { obj_addref(ENG); }
JF(void, Engine, CHMengineRelease)(JNIEnv *e, jobject self, jlong h, jlong ev) { obj_release(ENG); }

/* ---- the definition file ---- */

static int add_column(msgdef *d, char *word)
{
    char *type = strchr(word, ':'), *dash = strchr(word, '-'), *end;
    int t = T_STRING;
    long field = 0;
    size_t len = strlen(word);
    table *sub = NULL;
    if (type) {
        *type++ = 0;
        for (t = 0; t < 5 && (t == T_TABLE || strcmp(type, type_names[t])); t++) {}
        if (t == 5) return 0;
    }
    if (!type && len > 1 && word[len - 1] == '*') {
        word[len - 1] = 0;
        t = T_TABLE;
        sub = table_new(word);
        table_addcol(sub, word, T_STRING, NULL);
    } else if (!dash || dash == word || (field = strtol(dash + 1, &end, 10)) <= 0 || *end) return 0;
    d->seg = realloc(d->seg, sizeof(char *) * (d->ncol + 1));
    d->field = realloc(d->field, sizeof(int) * (d->ncol + 1));
    d->seg[d->ncol] = sub ? strdup(word) : strndup(word, dash - word);
    d->field[d->ncol++] = (int)field;
    table_addcol(d->layout, word, t, sub);
    return 1;
}

static int find_message(engine *g, const char *name)
{
    int i = g->nmsg - 1;
    while (i >= 0 && strcmp(g->msg[i].name, name)) i--;
    return i;
}

JF(void, Engine, CHMengineLoad)(JNIEnv *e, jobject self, jlong h, jstring file)
{
    char *name = jstr(e, file), line[4096], *w[256], *save, num_b[24];
    char *ack = NULL, *ignore = NULL;
    int n = 0, ack_line = 0, ignore_line = 0, bad = 0;
    engine d = {.ack = -1, .ignore = -1};
    FILE *f = fopen(name, "r");
    if (!f) {
        chm_throw(e, "cannot open the definition file", "file", name, NULL);
        free(name);
        return;
    }
    while (!bad && fgets(line, sizeof line, f)) {
        int nw = 0;
        n++;
        line[strcspn(line, "#")] = 0;
        for (char *p = strtok_r(line, " \t\r\n", &save); p && nw < 256; p = strtok_r(NULL, " \t\r\n", &save)) w[nw++] = p;
        if (!nw) continue;
        if (!strcmp(w[0], "config") && (nw == 2 || (nw == 3 && strlen(w[2]) == 5))) {
            d.cfg = realloc(d.cfg, sizeof(config *) * (d.ncfg + 1));
            d.cfg[d.ncfg++] = config_new(w[1], nw == 3 ? w[2] : "|^~\\&");
        } else if (!strcmp(w[0], "message") && nw >= 3) {
            d.msg = realloc(d.msg, sizeof(msgdef) * (d.nmsg + 1));
            msgdef *m = memset(&d.msg[d.nmsg++], 0, sizeof(msgdef));
            m->name = strdup(w[1]);
            obj_addref(m->layout = table_new(w[1]));
            for (char *p = strtok_r(w[2], ",", &save); p; p = strtok_r(NULL, ",", &save)) {
                m->ids = realloc(m->ids, sizeof(char *) * (m->nid + 1));
                m->ids[m->nid++] = strdup(p);
            }
            for (int i = 3; i < nw && !bad; i++) bad = !add_column(m, w[i]);
        } else if (!strcmp(w[0], "ack") && nw == 2 && !ack) {
            ack = strdup(w[1]);
            ack_line = n;
        } else if (!strcmp(w[0], "ignore") && nw == 2 && !ignore) {
            ignore = strdup(w[1]);
            ignore_line = n;
        } else bad = 1;
    }
    fclose(f);
    if (!bad && ack && (d.ack = find_message(&d, ack)) < 0) bad = 1, n = ack_line;
    if (!bad && ignore && (d.ignore = find_message(&d, ignore)) < 0) bad = 1, n = ignore_line;
    if (bad) {
        chm_throw(e, "cannot read the definition file", "file", name, "line", num(num_b, n), NULL);
        defs_free(&d);
    } else {
        if (!d.ncfg) {
            d.cfg = malloc(sizeof(config *));
            d.cfg[d.ncfg++] = config_new("default", "|^~\\&");
        }
        defs_free(ENG);
        ENG->cfg = d.cfg;
        ENG->ncfg = d.ncfg;
        ENG->msg = d.msg;
        ENG->nmsg = d.nmsg;
        ENG->ack = d.ack;
        ENG->ignore = d.ignore;
        ENG->cur = 0;
        ENG->in = ENG->out = -1;
    }
    free(ack);
    free(ignore);
    free(name);
}

/* ---- reading and writing messages ---- */

static void hl7_free(hl7 *m)
{
    for (int i = 0; i < m->nseg; i++) {
        for (int k = 0; k < m->segs[i].nf; k++) free(m->segs[i].f[k]);
        free(m->segs[i].f);
        free(m->segs[i].raw);
    }
    free(m->segs);
}

static seg *add_seg(hl7 *m, const char *name)
{
    m->segs = realloc(m->segs, sizeof(seg) * (m->nseg + 1));
    seg *s = memset(&m->segs[m->nseg++], 0, sizeof(seg));
    s->f = malloc(sizeof(char *));
    s->f[0] = strdup(name);
    s->nf = 1;
    return s;
}

static void set_field(seg *s, int k, char *value)
{
    if (k >= s->nf) {
        s->f = realloc(s->f, sizeof(char *) * (k + 1));
        memset(s->f + s->nf, 0, sizeof(char *) * (k + 1 - s->nf));
        s->nf = k + 1;
    }
    free(s->f[k]);
    s->f[k] = value;
}

/* Segments end at CR or LF; the delimiters are those of the message's MSH. Throws without one. */
static int hl7_read(JNIEnv *e, const char *text, hl7 *m)
{
    int msh = -1;
    memset(m, 0, sizeof *m);
    for (const char *p = text; *p; p += *p != 0) {
        size_t len = strcspn(p, "\r\n");
        if (len) {
            m->segs = realloc(m->segs, sizeof(seg) * (m->nseg + 1));
            m->segs[m->nseg++] = (seg){strndup(p, len), 0, NULL};
        }
        if (len > 3 && msh < 0 && !strncmp(p, "MSH", 3)) msh = m->nseg - 1;
        p += len;
    }
    if (msh < 0) {
        hl7_free(m);
        chm_throw(e, "the message has no MSH segment", NULL);
        return 0;
    }
    m->msh = &m->segs[msh];
    m->fs[0] = m->msh->raw[3];
    for (int k = 0, stop = 0; k < 4; k++) {
        stop = stop || !m->msh->raw[4 + k] || m->msh->raw[4 + k] == m->fs[0];
        m->enc[k] = stop ? "^~\\&"[k] : m->msh->raw[4 + k];
    }
    for (int i = 0; i < m->nseg; i++) {
        const char *p = m->segs[i].raw;
        for (int k = 0;; k++) {
            size_t len = strcspn(p, m->fs);
            set_field(&m->segs[i], k, strndup(p, len));
            if (!p[len]) break;
            p += len + 1;
        }
    }
    return 1;
}

/* Field n as HL7 counts it: MSH-1 is the field separator, MSH-2 the other delimiters. */
static const char *field(hl7 *m, seg *s, int n)
{
    if (s == m->msh && n-- == 1) return m->fs;
    return n > 0 && n < s->nf ? s->f[n] : NULL;
}

static int is_msh(const seg *s) { return !strcmp(s->f[0], "MSH"); }

/* Writes a segment with configuration c; from maps the message's own delimiters to c's. */
static void write_seg(buf *o, config *c, seg *s, const char *from)
{
    const char to[4] = {(char)c->d[2], (char)c->rep, (char)c->esc, (char)c->d[3]};
    buf_adds(o, s->f[0]);
    if (is_msh(s)) buf_printf(o, "%c%.4s", c->d[1], to);
    for (int k = is_msh(s) ? 2 : 1; k < s->nf; k++) {
        buf_addc(o, (char)c->d[1]);
        for (const char *p = s->f[k]; p && *p; p++) {
            const char *at = from ? memchr(from, *p, 4) : NULL;
            buf_addc(o, at ? to[at - from] : *p);
        }
    }
    buf_addc(o, (char)c->d[0]);
}

/* The definition whose identity equals MSH-9 or is followed there by a further component. */
static int find_def(JNIEnv *e, engine *g, hl7 *m, int *matched)
{
    const char *type = field(m, m->msh, 9);
    if (!type) type = "";
    *matched = 1;
    for (int i = 0; i < g->nmsg; i++)
        for (int j = 0; j < g->msg[i].nid; j++) {
            const char *id = g->msg[i].ids[j];
            int k = 0;
            while (id[k] && type[k] == (id[k] == '^' ? m->enc[0] : id[k])) k++;
            if (!id[k] && (!type[k] || type[k] == m->enc[0])) return i;
        }
    *matched = 0;
    if (g->ignore < 0) chm_throw(e, "no message definition has the message's identity", "identity", type, NULL);
    return g->ignore;
}

static jstring result(JNIEnv *e, buf *o)
{
    jstring s = (*e)->ExceptionCheck(e) ? NULL : newstr(e, buf_str(o));
    buf_free(o);
    return s;
}

static void convert(JNIEnv *e, jobject listener, table *t, int c, const char *text)
{
    cell *x = &t->cells[c];
    char *end = "";
    if (!text || !*text) return;
    if (!strcmp(text, "\"\"")) {
        x->state = PRESENT_NULL;
        return;
    }
    if (t->cols[c].type == T_STRING) x->s = strdup(text);
    if (t->cols[c].type == T_INTEGER) x->i = strtol(text, &end, 10);
    if (t->cols[c].type == T_DOUBLE) x->d = strtod(text, &end);
    if (t->cols[c].type == T_DATETIME && !dt_parse(x->t, text)) end = "?";
    x->state = *end ? INVALID : VALID;
    if (*end) {
        jobject ex = chm_exception(e, "the field does not convert to the column's type", "column", t->cols[c].name, NULL);
        chm_call(e, listener, NULL, "errorEvent", "(Ljava/lang/Exception;Ljava/lang/String;)V", ex, newstr(e, text));
    }
}

static void fill(JNIEnv *e, engine *g, msgdef *d, hl7 *m, table *t)
{
    jobject listener = (*e)->NewLocalRef(e, g->listener);
    char *done = calloc(d->ncol + 1, 1);
    table_layout(t, d->layout);
    table_addrow(t);
    for (int i = 0; i < m->nseg && !(*e)->ExceptionCheck(e); i++) {
        seg *s = &m->segs[i];
        int named = is_msh(s);
        for (int c = 0; c < d->ncol; c++) {
            if (strcmp(d->seg[c], s->f[0])) continue;
            named = 1;
            if (d->field[c] && !done[c]++) convert(e, listener, t, c, field(m, s, d->field[c]));
            if (!d->field[c]) {
                table *sub = t->cells[c].sub;
                int row = table_addrow(sub);
                sub->cells[row].s = strdup(s->raw);
                sub->cells[row].state = VALID;
            }
        }
        if (!named && g->reject) chm_throw(e, "the segment is not in the message definition", "segment", s->f[0], NULL);
        if (!named && !g->reject) {
            buf b = {0};
            buf_printf(&b, "segment %s skipped: it is not in the message definition %s", s->f[0], d->name);
            chm_call(e, listener, chm_engine_class, "log", "(Ljava/lang/String;)V", newstr(e, b.p));
            buf_free(&b);
        }
    }
    free(done);
}

JF(jint, Engine, CHMengineParseMessage)(JNIEnv *e, jobject self, jlong h, jstring message, jlong th)
{
    char *text = jstr(e, message);
    int index = -1, matched;
    hl7 m;
    if (hl7_read(e, text, &m)) {
        index = find_def(e, ENG, &m, &matched);
        if (matched) fill(e, ENG, &ENG->msg[index], &m, PTR(th));
        hl7_free(&m);
    }
    free(text);
    return index;
}

/* MSH first, then each other segment in the order its first column stands in the definition. */
static int seg_order(msgdef *d, const char **order)
{
    int n = 1;
    order[0] = "MSH";
    for (int c = 0; c < d->ncol; c++) {
        int k = 0;
        while (k < n && strcmp(order[k], d->seg[c])) k++;
        if (k == n) order[n++] = d->seg[c];
    }
    return n;
}

JF(jstring, Engine, CHMengineGenerateMessage)(JNIEnv *e, jobject self, jlong h, jint index, jlong th)
{
    table *t = PTR(th);
    if (!in_range(e, index, 0, ENG->nmsg, "index")) return NULL;
    msgdef *d = &ENG->msg[index];
    config *c = ENG->cfg[ENG->cur];
    if (t->nrow < 1 || t->ncol != d->ncol) {
        chm_throw(e, "the table holds no row of the message", "table", t->name, NULL);
        return NULL;
    }
    const char *order[d->ncol + 1];
    buf o = {0};
    for (int i = 0, n = seg_order(d, order); i < n; i++) {
        int msh = !strcmp(order[i], "MSH"), max = msh ? 9 : 0;
        for (int k = 0; k < d->ncol; k++)
            if (!strcmp(d->seg[k], order[i]) && d->field[k] > max) max = d->field[k];
        if (max) buf_adds(&o, order[i]);
        if (msh) buf_printf(&o, "%c%c%c%c%c", c->d[1], c->d[2], c->rep, c->esc, c->d[3]);
        for (int f = msh ? 3 : 1; f <= max; f++) {
            int k = 0;
            while (k < d->ncol && (d->field[k] != f || strcmp(d->seg[k], order[i]))) k++;
            buf_addc(&o, (char)c->d[1]);
            if (k < d->ncol && t->cells[k].state != EMPTY) cell_text(&t->cells[k], t->cols[k].type, &o);
            else if (msh && f == 9)
                for (const char *p = d->ids[0]; *p; p++) buf_addc(&o, *p == '^' ? (char)c->d[2] : *p);
        }
        if (max) buf_addc(&o, (char)c->d[0]);
        for (int k = 0; k < d->ncol; k++) {
            if (d->field[k] || strcmp(d->seg[k], order[i])) continue;
            table *sub = t->cells[k].sub;
            for (int r = 0; r < sub->nrow; r++) {
                cell_text(&sub->cells[r], T_STRING, &o);
                buf_addc(&o, (char)c->d[0]);
            }
        }
    }
    return result(e, &o);
}

JF(void, Engine, CHMengineCreateEmptyMessageTable)(JNIEnv *e, jobject self, jlong h, jint index, jlong th)
{
    if (in_range(e, index, 0, ENG->nmsg, "index")) table_layout(PTR(th), ENG->msg[index].layout);
}

static void xml_text(buf *o, const char *s)
{
    for (; *s; s++) {
        if (*s == '&') buf_adds(o, "&amp;");
        else if (*s == '<') buf_adds(o, "&lt;");
        else if (*s == '>') buf_adds(o, "&gt;");
        else buf_addc(o, *s);
    }
}

JF(jstring, Engine, CHMengineTranslateMessageToXml)(JNIEnv *e, jobject self, jlong h, jstring message)
{
    char *text = jstr(e, message);
    int matched, index;
    hl7 m;
    buf o = {0};
    if (hl7_read(e, text, &m)) {
        if ((index = find_def(e, ENG, &m, &matched)) >= 0) {
            buf_printf(&o, "<%s>", ENG->msg[index].name);
            for (int i = 0; i < m.nseg; i++) {
                seg *s = &m.segs[i];
                buf_printf(&o, "<%s>", s->f[0]);
                for (int k = 1; field(&m, s, k); k++) {
                    if (!*field(&m, s, k)) continue;
                    buf_printf(&o, "<%s.%d>", s->f[0], k);
                    xml_text(&o, field(&m, s, k));
                    buf_printf(&o, "</%s.%d>", s->f[0], k);
                }
                buf_printf(&o, "</%s>", s->f[0]);
            }
            buf_printf(&o, "</%s>", ENG->msg[index].name);
        }
        hl7_free(&m);
    }
    free(text);
    return result(e, &o);
}

/* Reads <name> or </name> after any white space. */
static int xml_tag(const char **p, char *name, int *closing)
{
    const char *s = *p;
    while (isspace((unsigned char)*s)) s++;
    if (*s++ != '<') return 0;
    *closing = *s == '/';
    s += *closing;
    size_t n = strcspn(s, "<>");
    if (s[n] != '>' || !n || n > 63) return 0;
    memcpy(name, s, n);
    name[n] = 0;
    *p = s + n + 1;
    return 1;
}

static int xml_field(const char **p, const char *segname, hl7 *m)
{
    static const char *entity[] = {"&amp;", "&", "&lt;", "<", "&gt;", ">"};
    char tag[64], end[64];
    int closing, k = 0;
    size_t len = strlen(segname);
    long n = 0;
    buf v = {0};
    if (!xml_tag(p, tag, &closing)) return 0;
    if (closing) return strcmp(tag, segname) ? 0 : 2;
    if (strncmp(tag, segname, len) || tag[len] != '.' || (n = strtol(tag + len + 1, NULL, 10)) <= 0) return 0;
    while (**p && **p != '<') {
        for (k = 0; k < 6 && strncmp(*p, entity[k], strlen(entity[k])); k += 2) {}
        if (**p == '&' && k == 6) break;
        buf_addc(&v, k < 6 ? entity[k + 1][0] : **p);
        *p += k < 6 ? strlen(entity[k]) : 1;
    }
    if (!xml_tag(p, end, &closing) || !closing || strcmp(end, tag)) {
        buf_free(&v);
        return 0;
    }
    seg *s = &m->segs[m->nseg - 1];
    if (!is_msh(s) || n > 2) set_field(s, is_msh(s) ? (int)n - 1 : (int)n, strdup(buf_str(&v)));
    buf_free(&v);
    return 1;
}

JF(jstring, Engine, CHMengineTranslateXmlToMessage)(JNIEnv *e, jobject self, jlong h, jstring xml)
{
    char *text = jstr(e, xml), root[64], tag[64];
    const char *p = text;
    int closing, ok = xml_tag(&p, root, &closing) && !closing, r;
    hl7 m = {0};
    buf o = {0};
    while (ok && (ok = xml_tag(&p, tag, &closing)) && !closing) {
        add_seg(&m, tag);
        while ((r = xml_field(&p, tag, &m)) == 1) {}
        ok = r == 2;
    }
    while (ok && isspace((unsigned char)*p)) p++;
    if (ok && closing && !strcmp(tag, root) && !*p)
        for (int i = 0; i < m.nseg; i++) write_seg(&o, ENG->cfg[ENG->cur], &m.segs[i], NULL);
    else chm_throw(e, "cannot read the XML message", NULL);
    hl7_free(&m);
    free(text);
    return result(e, &o);
}

JF(jstring, Engine, CHMengineGenerateAckFromMessage)(JNIEnv *e, jobject self, jlong h, jstring message)
{
    static const int swapped[] = {5, 6, 3, 4};
    char *text = jstr(e, message);
    hl7 m;
    buf o = {0};
    if (hl7_read(e, text, &m)) {
        char fs = m.fs[0];
        const char *type = field(&m, m.msh, 9), *event = type ? strchr(type, m.enc[0]) : NULL;
#define F(n) (field(&m, m.msh, n) ? field(&m, m.msh, n) : "")
        buf_printf(&o, "MSH%c%.4s", fs, m.enc);
        for (int i = 0; i < 4; i++) buf_printf(&o, "%c%s", fs, F(swapped[i]));
        buf_addc(&o, fs);
        dt_now(&o);
        buf_printf(&o, "%c%cACK%c%.*s", fs, fs, m.enc[0], event ? (int)strcspn(event + 1, m.enc) : 0,
                   event ? event + 1 : "");
        for (int k = 10; k <= 12; k++) buf_printf(&o, "%c%s", fs, F(k));
        buf_printf(&o, "\rMSA%cAA%c%s\r", fs, fs, F(10));
        hl7_free(&m);
    }
    free(text);
    return result(e, &o);
}

JF(jstring, Engine, CHMengineTransformMessage)(JNIEnv *e, jobject self, jlong h, jstring message, jint index,
                                               jint options)
{
    char *text = jstr(e, message);
    hl7 m;
    buf o = {0};
    if (in_range(e, index, 0, ENG->ncfg, "config") && hl7_read(e, text, &m)) {
        for (int i = 0; i < m.nseg; i++) write_seg(&o, ENG->cfg[index], &m.segs[i], m.enc);
        ENG->in = ENG->cur;
        ENG->out = index;
        hl7_free(&m);
    }
    free(text);
    return result(e, &o);
}

JF(void, Engine, CHMengineGenerateSchema)(JNIEnv *e, jobject self, jlong h, jstring file)
{
    char *name = jstr(e, file);
    FILE *f = fopen(name, "w");
    if (f) {
        fputs("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
              "  <xs:complexType name=\"segment\"><xs:sequence>"
              "<xs:any processContents=\"skip\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>"
              "</xs:sequence></xs:complexType>\n", f);
        for (int i = 0; i < ENG->nmsg; i++) {
            const char *order[ENG->msg[i].ncol + 1];
            fprintf(f, "  <xs:element name=\"%s\"><xs:complexType><xs:sequence>\n", ENG->msg[i].name);
            for (int k = 0, n = seg_order(&ENG->msg[i], order); k < n; k++)
                fprintf(f, "    <xs:element name=\"%s\" type=\"segment\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n",
                        order[k]);
            fputs("  </xs:sequence></xs:complexType></xs:element>\n", f);
        }
        fputs("</xs:schema>\n", f);
    }
    if (!f || fclose(f)) chm_throw(e, "cannot write the schema file", "file", name, NULL);
    free(name);
}

JF(jstring, Engine, CHMengineMakeMessagePrintable)(JNIEnv *e, jobject self, jlong h, jstring value)
{
    char *text = jstr(e, value);
    buf o = {0};
    chm_printable(&o, text, "\t\n", 1);
    free(text);
    return result(e, &o);
}

JF(void, Engine, CHMengineSetPythonKeyValuePair)(JNIEnv *e, jobject self, jlong h, jstring key, jstring value)
{
    char *k = jstr(e, key);
    int i = 0;
    while (i < ENG->nkv && strcmp(ENG->kv[2 * i], k)) i++;
    if (i == ENG->nkv) {
        ENG->kv = realloc(ENG->kv, sizeof(char *) * 2 * ++ENG->nkv);
        ENG->kv[2 * i] = k;
    } else {
        free(k);
        free(ENG->kv[2 * i + 1]);
    }
    ENG->kv[2 * i + 1] = jstr(e, value);
}

JF(void, Engine, CHMengineSetRejectBadSegmentGrammarFlag)(JNIEnv *e, jobject self, jlong h, jboolean flag)
{
    ENG->reject = flag;
}

JF(jint, Engine, CHMengineGetMajorVersion)(JNIEnv *e, jobject self, jlong h) { return 1; }
JF(jint, Engine, CHMengineGetMinorVersion)(JNIEnv *e, jobject self, jlong h) { return 0; }
JF(jint, Engine, CHMengineGetBuildNumber)(JNIEnv *e, jobject self, jlong h) { return 1; }
JF(jint, Engine, CHMengineCountOfMessage)(JNIEnv *e, jobject self, jlong h) { return ENG->nmsg; }
JF(jint, Engine, CHMengineGetCountOfConfig)(JNIEnv *e, jobject self, jlong h) { return ENG->ncfg; }
JF(jint, Engine, CHMengineConfigIndex)(JNIEnv *e, jobject self, jlong h) { return ENG->cur; }
JF(jint, Engine, CHMengineInConfigIndex)(JNIEnv *e, jobject self, jlong h) { return ENG->in < 0 ? ENG->cur : ENG->in; }
JF(jint, Engine, CHMengineOutConfigIndex)(JNIEnv *e, jobject self, jlong h) { return ENG->out < 0 ? ENG->cur : ENG->out; }
JF(jint, Engine, CHMengineAckMessageIndex)(JNIEnv *e, jobject self, jlong h) { return ENG->ack; }
JF(jint, Engine, CHMengineIgnoreMessageIndex)(JNIEnv *e, jobject self, jlong h) { return ENG->ignore; }
JF(jlong, Engine, CHMengineConfigHandle)(JNIEnv *e, jobject self, jlong h) { return HANDLE(ENG->cfg[ENG->cur]); }

JF(void, Engine, CHMengineSetConfigIndex)(JNIEnv *e, jobject self, jlong h, jint index)
{
    if (in_range(e, index, 0, ENG->ncfg, "config")) ENG->cur = index;
}

JF(jstring, Engine, CHMengineGetNameOfConfig)(JNIEnv *e, jobject self, jlong h, jint index)
{
    return in_range(e, index, 0, ENG->ncfg, "config") ? newstr(e, ENG->cfg[index]->name) : NULL;
}

JF(jstring, Engine, CHMengineMessageName)(JNIEnv *e, jobject self, jlong h, jint index)
{
    return in_range(e, index, 0, ENG->nmsg, "index") ? newstr(e, ENG->msg[index].name) : NULL;
}

JF(jint, Engine, CHMengineCountOfMessageIdentifier)(JNIEnv *e, jobject self, jlong h, jint index)
{
    return in_range(e, index, 0, ENG->nmsg, "index") ? ENG->msg[index].nid : 0;
}

JF(jstring, Engine, CHMengineMessageIdentifier)(JNIEnv *e, jobject self, jlong h, jint index, jint instance)
{
    if (!in_range(e, index, 0, ENG->nmsg, "index") || !in_range(e, instance, 1, ENG->msg[index].nid + 1, "instance"))
        return NULL;
    return newstr(e, ENG->msg[index].ids[instance - 1]);
}

/* ---- configurations: delimiter offsets 0 segment, 1 field, 2 component, 3 subcomponent ---- */

#define CFG ((config *)PTR(h))

JF(void, Config, CHMconfigAddRef)(JNIEnv *e, jobject self, jlong h) { obj_addref(CFG); }
JF(void, Config, CHMconfigRelease)(JNIEnv *e, jobject self, jlong h) { obj_release(CFG); }
JF(jint, Config, CHMconfigCountOfDelimiter)(JNIEnv *e, jobject self, jlong h) { return 4; }
JF(void, Config, CHMconfigSetEscapeChar)(JNIEnv *e, jobject self, jlong h, jint v) { CFG->esc = v; }
JF(jint, Config, CHMconfigGetEscapeChar)(JNIEnv *e, jobject self, jlong h) { return CFG->esc; }
JF(void, Config, CHMconfigSetRepeatChar)(JNIEnv *e, jobject self, jlong h, jint v) { CFG->rep = v; }
JF(jint, Config, CHMconfigGetRepeatChar)(JNIEnv *e, jobject self, jlong h) { return CFG->rep; }

JF(void, Config, CHMconfigSetDelimiterChar)(JNIEnv *e, jobject self, jlong h, jint offset, jint v)
{
    if (in_range(e, offset, 0, 4, "offset")) CFG->d[offset] = v;
}

JF(jint, Config, CHMconfigGetDelimiterChar)(JNIEnv *e, jobject self, jlong h, jint offset)
{
    return in_range(e, offset, 0, 4, "offset") ? CFG->d[offset] : 0;
}
