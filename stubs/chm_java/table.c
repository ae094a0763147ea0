/* Stand-in for the native library chm_java, which can't be had: tables of typed cells (Table,
 * Message) with sub-tables. See ../../README.md. */
#define _GNU_SOURCE
#include "chm.h"

#include <stdlib.h>
#include <string.h>

static void table_clear(table *t)
{
    for (int i = 0; i < t->nrow * t->ncol; i++) {
        free(t->cells[i].s);
        if (t->cells[i].t) obj_release(t->cells[i].t);
        if (t->cells[i].sub) obj_release(t->cells[i].sub);
    }
    for (int i = 0; i < t->ncol; i++) {
        free(t->cols[i].name);
        if (t->cols[i].sub) obj_release(t->cols[i].sub);
    }
    free(t->cells);
    free(t->cols);
    free(t->name);
    t->cells = NULL;
    t->cols = NULL;
    t->name = NULL;
    t->ncol = t->nrow = 0;
}

static void table_destroy(obj *o)
{
    table_clear((table *)o);
    free(o);
}

table *table_new(const char *name)
{
    table *t = obj_new(sizeof(table), table_destroy);
    t->name = strdup(name);
    return t;
}

void table_addcol(table *t, const char *name, int type, table *sub)
{
    t->cols = realloc(t->cols, sizeof(col) * (t->ncol + 1));
    t->cols[t->ncol].name = strdup(name);
    t->cols[t->ncol].type = type;
    t->cols[t->ncol].sub = sub;
    if (sub) obj_addref(sub);
    t->ncol++;
}

void table_layout(table *dst, const table *src)
{
    table_clear(dst);
    dst->name = strdup(src->name);
    for (int i = 0; i < src->ncol; i++) table_addcol(dst, src->cols[i].name, src->cols[i].type, src->cols[i].sub);
}

int table_addrow(table *t)
{
    t->cells = realloc(t->cells, sizeof(cell) * t->ncol * (t->nrow + 1));
    cell *row = t->cells + t->nrow * t->ncol;
    memset(row, 0, sizeof(cell) * t->ncol);
    for (int i = 0; i < t->ncol; i++) {
        row[i].state = EMPTY;
        if (t->cols[i].type == T_DATETIME) obj_addref(row[i].t = dt_new());
        if (t->cols[i].type == T_TABLE) {
            obj_addref(row[i].sub = table_new(""));
            if (t->cols[i].sub) table_layout(row[i].sub, t->cols[i].sub);
        }
    }
    return t->nrow++;
}

void cell_text(const cell *c, int type, buf *out)
{
    if (c->state == PRESENT_NULL) buf_adds(out, "\"\"");
    if (c->state != VALID) return;
    if (type == T_STRING) buf_adds(out, c->s);
    if (type == T_INTEGER) buf_printf(out, "%ld", c->i);
    if (type == T_DOUBLE) buf_printf(out, "%.15g", c->d);
    if (type == T_DATETIME) dt_format(c->t, out);
}

static void dump(table *t, buf *out, int depth)
{
    buf_printf(out, "%*s%s\n", depth, "", t->name);
    buf_printf(out, "%*s", depth, "");
    for (int c = 0; c < t->ncol; c++) buf_printf(out, "%s%s", c ? "\t" : "", t->cols[c].name);
    buf_addc(out, '\n');
    for (int r = 0; r < t->nrow; r++) {
        buf_printf(out, "%*s", depth, "");
        for (int c = 0; c < t->ncol; c++) {
            if (c) buf_addc(out, '\t');
            cell_text(&t->cells[r * t->ncol + c], t->cols[c].type, out);
        }
        buf_addc(out, '\n');
        for (int c = 0; c < t->ncol; c++)
            if (t->cols[c].type == T_TABLE) dump(t->cells[r * t->ncol + c].sub, out, depth + 1);
    }
}

#define TB ((table *)PTR(h))

static cell *cell_at(JNIEnv *e, jlong h, int row, int column, int type)
{
    char r[24], c[24];
    if (row >= 0 && row < TB->nrow && column >= 0 && column < TB->ncol &&
        (type < 0 || TB->cols[column].type == type))
        return &TB->cells[row * TB->ncol + column];
    chm_throw(e, "no cell of that type at that row and column", "row", num(r, row), "column", num(c, column), NULL);
    return NULL;
}

static col *column_at(JNIEnv *e, jlong h, int index)
{
    char b[24];
    if (index >= 0 && index < TB->ncol) return &TB->cols[index];
    chm_throw(e, "no such column", "column", num(b, index), NULL);
    return NULL;
}

JF(jlong, Table, CHMtableCreate)(JNIEnv *e, jobject self) { return HANDLE(table_new("")); }
JF(void, Table, CHMtableAddRef)(JNIEnv *e, jobject self, jlong h) { obj_addref(TB); }
JF(void, Table, CHMtableRelease)(JNIEnv *e, jobject self, jlong h) { obj_release(TB); }
JF(jstring, Table, CHMtableName)(JNIEnv *e, jobject self, jlong h) { return newstr(e, TB->name); }
JF(jint, Table, CHMtableCountOfColumn)(JNIEnv *e, jobject self, jlong h) { return TB->ncol; }
JF(jint, Table, CHMtableCountOfRow)(JNIEnv *e, jobject self, jlong h) { return TB->nrow; }
JF(void, Table, CHMtableAddRow)(JNIEnv *e, jobject self, jlong h) { table_addrow(TB); }

JF(jlong, Table, CHMtableSubTable)(JNIEnv *e, jobject self, jlong h, jint row, jint column)
{
    cell *c = cell_at(e, h, row, column, T_TABLE);
    return c ? HANDLE(c->sub) : 0;
}

JF(jint, Table, CHMtableCountOfSubTable)(JNIEnv *e, jobject self, jlong h)
{
    int n = 0;
    for (int i = 0; i < TB->ncol; i++) n += TB->cols[i].type == T_TABLE;
    return n;
}

JF(jint, Table, CHMtableColumnType)(JNIEnv *e, jobject self, jlong h, jint index)
{
    col *c = column_at(e, h, index);
    return c ? c->type : 0;
}

JF(jstring, Table, CHMtableColumnName)(JNIEnv *e, jobject self, jlong h, jint index)
{
    col *c = column_at(e, h, index);
    return c ? newstr(e, c->name) : NULL;
}

JF(jint, Table, CHMtableColumnIndex)(JNIEnv *e, jobject self, jlong h, jstring name)
{
    char *n = jstr(e, name);
    int i = TB->ncol - 1;
    while (i >= 0 && strcmp(TB->cols[i].name, n)) i--;
    free(n);
    return i;
}

JF(jboolean, Table, CHMtableIsNull)(JNIEnv *e, jobject self, jlong h, jint row, jint column)
{
    cell *c = cell_at(e, h, row, column, -1);
    return c && (c->state == EMPTY || c->state == PRESENT_NULL);
}

JF(jint, Table, CHMtableState)(JNIEnv *e, jobject self, jlong h, jint row, jint column)
{
    if (row < 0 || row >= TB->nrow || column < 0 || column >= TB->ncol) return INVALID;
    return TB->cells[row * TB->ncol + column].state;
}

JF(jstring, Table, CHMtableGetString)(JNIEnv *e, jobject self, jlong h, jint row, jint column)
{
    cell *c = cell_at(e, h, row, column, T_STRING);
    return c ? newstr(e, c->state == VALID ? c->s : "") : NULL;
}

JF(jdouble, Table, CHMtableGetDouble)(JNIEnv *e, jobject self, jlong h, jint row, jint column)
{
    cell *c = cell_at(e, h, row, column, T_DOUBLE);
    return c && c->state == VALID ? c->d : 0.0;
}

JF(jint, Table, CHMtableGetInteger)(JNIEnv *e, jobject self, jlong h, jint row, jint column)
{
    cell *c = cell_at(e, h, row, column, T_INTEGER);
    return c && c->state == VALID ? (jint)c->i : 0;
}

JF(jlong, Table, CHMtableGetDateTime)(JNIEnv *e, jobject self, jlong h, jint row, jint column)
{
    cell *c = cell_at(e, h, row, column, T_DATETIME);
    return c ? HANDLE(c->t) : 0;
}

JF(void, Table, CHMtableSetString)(JNIEnv *e, jobject self, jlong h, jint row, jint column, jstring value)
{
    cell *c = cell_at(e, h, row, column, T_STRING);
    if (!c) return;
    free(c->s);
    c->s = jstr(e, value);
    c->state = VALID;
}

JF(void, Table, CHMtableSetDouble)(JNIEnv *e, jobject self, jlong h, jint row, jint column, jdouble value)
{
    cell *c = cell_at(e, h, row, column, T_DOUBLE);
    if (c) c->d = value, c->state = VALID;
}

JF(void, Table, CHMtableSetInteger)(JNIEnv *e, jobject self, jlong h, jint row, jint column, jint value)
{
    cell *c = cell_at(e, h, row, column, T_INTEGER);
    if (c) c->i = value, c->state = VALID;
}

JF(void, Table, CHMtableSetDateTime)(JNIEnv *e, jobject self, jlong h, jint row, jint column, jlong value)
{
    cell *c = cell_at(e, h, row, column, T_DATETIME);
    if (!c) return;
    obj hdr = c->t->hdr;
    *c->t = *(dt *)PTR(value);
    c->t->hdr = hdr;
    c->state = VALID;
}

JF(jstring, Table, CHMtableDump)(JNIEnv *e, jobject self, jlong h)
{
    buf out = {0};
    dump(TB, &out, 0);
    jstring s = newstr(e, out.p);
    buf_free(&out);
    return s;
}
