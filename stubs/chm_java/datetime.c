/* Stand-in for the native library chm_java, which can't be had: date-times (ChameleonDateTime),
 * held as a DATE, days since 1899-12-30. See ../../README.md. */
#define _GNU_SOURCE
#include "chm.h"

#include <ctype.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define DAYS_TO_1970 25569.0

dt *dt_new(void)
{
    dt *t = obj_new(sizeof(dt), NULL);
    t->isnull = 1;
    return t;
}

double dt_from_fields(int y, int mo, int d, int h, int mi, int s)
{
    struct tm tm = {.tm_year = y - 1900, .tm_mon = mo - 1, .tm_mday = d, .tm_hour = h, .tm_min = mi, .tm_sec = s};
    return (double)timegm(&tm) / 86400.0 + DAYS_TO_1970;
}

static void dt_tm(double date, struct tm *tm)
{
    time_t t = (time_t)llround((date - DAYS_TO_1970) * 86400.0);
    gmtime_r(&t, tm);
}

/* An HL7 TS: YYYY[MM[DD[HH[MM[SS[.S...]]]]]][+/-HHMM]. */
int dt_parse(dt *t, const char *s)
{
    static const int width[6] = {4, 2, 2, 2, 2, 2}, low[6] = {0, 1, 1, 0, 0, 0}, high[6] = {9999, 12, 31, 23, 59, 59};
    int v[6] = {0, 1, 1, 0, 0, 0}, i, k, defined = 0, offset = 0;
    for (i = 0; i < 6 && isdigit((unsigned char)*s); i++, s += width[i - 1]) {
        for (k = 0, v[i] = 0; k < width[i]; k++) {
            if (!isdigit((unsigned char)s[k])) return 0;
            v[i] = v[i] * 10 + s[k] - '0';
        }
        if (v[i] < low[i] || v[i] > high[i]) return 0;
    }
    if (i == 0) return 0;
    if (*s == '.' && i == 6)
        for (s++; isdigit((unsigned char)*s); s++) {}
    if (*s == '+' || *s == '-') {
        for (k = 1; k <= 4; k++)
            if (!isdigit((unsigned char)s[k])) return 0;
        offset = ((s[1] - '0') * 10 + s[2] - '0') * 60 + (s[3] - '0') * 10 + s[4] - '0';
        if (*s == '-') offset = -offset;
        defined = 1;
        s += 5;
    }
    if (*s) return 0;
    t->date = dt_from_fields(v[0], v[1], v[2], v[3], v[4], v[5]);
    t->offset = (short)offset;
    t->defined = (short)defined;
    t->isnull = 0;
    return 1;
}

void dt_format(dt *t, buf *out)
{
    struct tm tm;
    if (t->isnull) return;
    dt_tm(t->date, &tm);
    buf_printf(out, "%04d%02d%02d%02d%02d%02d", tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday, tm.tm_hour,
               tm.tm_min, tm.tm_sec);
    if (t->defined)
        buf_printf(out, "%c%02d%02d", t->offset < 0 ? '-' : '+', abs(t->offset) / 60, abs(t->offset) % 60);
}

void dt_now(buf *out)
{
    char b[32];
    time_t now = time(NULL);
    struct tm tm;
    strftime(b, sizeof b, "%Y%m%d%H%M%S", localtime_r(&now, &tm));
    buf_adds(out, b);
}

#define DT ((dt *)PTR(h))

JF(jlong, ChameleonDateTime, CHMdateTimeCreate)(JNIEnv *e, jobject self) { return HANDLE(dt_new()); }
JF(void, ChameleonDateTime, CHMdateTimeAddRef)(JNIEnv *e, jobject self, jlong h) { obj_addref(DT); }
JF(void, ChameleonDateTime, CHMdateTimeRelease)(JNIEnv *e, jobject self, jlong h) { obj_release(DT); }
JF(jdouble, ChameleonDateTime, CHMdateTimeGetDATE)(JNIEnv *e, jobject self, jlong h) { return DT->isnull ? 0 : DT->date; }
JF(jshort, ChameleonDateTime, CHMdateTimeGetZone)(JNIEnv *e, jobject self, jlong h) { return DT->zone; }
JF(jshort, ChameleonDateTime, CHMdateTimeGetOffsetInMinutes)(JNIEnv *e, jobject self, jlong h) { return DT->offset; }
JF(jshort, ChameleonDateTime, CHMdateTimeGetOffsetIsDefined)(JNIEnv *e, jobject self, jlong h) { return DT->defined; }
JF(jboolean, ChameleonDateTime, CHMdateTimeIsNull)(JNIEnv *e, jobject self, jlong h) { return DT->isnull ? JNI_TRUE : JNI_FALSE; }
JF(void, ChameleonDateTime, CHMdateTimeSetZone)(JNIEnv *e, jobject self, jlong h, jshort v) { DT->zone = v; }

JF(void, ChameleonDateTime, CHMdateTimeSetDATE)(JNIEnv *e, jobject self, jlong h, jdouble v)
{
    DT->date = v;
    DT->isnull = 0;
}

JF(void, ChameleonDateTime, CHMdateTimeSetOffsetInMinutes)(JNIEnv *e, jobject self, jlong h, jshort v, jshort defined)
{
    DT->offset = v;
    DT->defined = defined;
}

JF(jstring, ChameleonDateTime, CHMdateTimeFormat)(JNIEnv *e, jobject self, jlong h, jstring format)
{
    char out[512] = "";
    if (!DT->isnull) {
        struct tm tm;
        char *f = jstr(e, format);
        dt_tm(DT->date, &tm);
        strftime(out, sizeof out, f, &tm);
        free(f);
    }
    return newstr(e, out);
}
