/*
 * Stand-in for the native SWAP wave analysis library (system property Swap_library), written
 * from its callers nl.dralevan.wgs.dataprocessor.swap.SWAPDataProcessor and SWAPDirDataProcessor.
 *
 * Both calls get the sample times (ms), the heights (and for the directional call the slopes x
 * and y), the capacity of the wave tables (aSonicCount), the parameter ids and the result array.
 * The results are written in the order of the ids; each id takes getDataTypeSize(id) slots, as
 * the Java callers read them. A parameter is recognised by its name in the program's data types
 * (StorableData.getName, a '/' read as '_'); one this stand-in does not compute is filled with
 * Float.MAX_VALUE, the program's invalid value.
 *
 * Invalid samples (NaN, infinite or Float.MAX_VALUE, in any of the series) are left out and
 * counted as missing points, Nv_z. What is computed, from the other samples minus their mean:
 * - zero down-crossing waves: AG/AG1/AG2 (count; Float.MAX_VALUE when there is none), WTBH/WTBT
 *   (height and period of each wave), GGH/GGT (means), H1_3/TH1_3, H1_10, H1_50 (means of the
 *   highest third, tenth, fiftieth), T1_3 (mean of the longest third of the periods), Hmax,
 *   THmax (period of the highest wave), Tmax (longest period), HCM (highest crest);
 * - a periodogram of the record (Fourier sums at k/T Hz up to 0.5 Hz and below the Nyquist
 *   frequency): M0 (= m0), Hm0 (4 sqrt m0),
 *   Tm02 (sqrt(m0/m2)), Tm0_1 (m-1/m0), Czz10/Czz5 (variance density in 10/5 mHz bins from 0 Hz),
 *   Fp/Tp (peak of the 10 mHz density);
 * - directional only, from the cross spectra of height and slopes: A1, B1, A2, B2, Th010 and
 *   S0bh10 per 10 mHz bin, Th0 and S0bh over all frequencies (degrees; directions turned by
 *   aOrientation).
 */
#include <jni.h>
#include <float.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define INVALID FLT_MAX
#define FMAX 0.5

typedef struct {
    int n, missing;
    double *t, *z, *x, *y;
    double orientation;
} Record;

typedef struct {
    int count;
    double *h, *p, crest;
} Waves;

static int valid(float v)
{
    return isfinite(v) && v != INVALID;
}

/* Fourier sums of one series at frequency f: a = sum v cos, b = sum v sin, scaled by 2/n */
static void fourier(const Record *r, const double *v, double f, double *a, double *b)
{
    double sa = 0, sb = 0;
    for (int i = 0; i < r->n; i++) {
        double w = 2 * M_PI * f * r->t[i];
        sa += v[i] * cos(w);
        sb += v[i] * sin(w);
    }
    *a = 2 * sa / r->n;
    *b = 2 * sb / r->n;
}

/* the record's length: its time span plus one sample step */
static double duration(const Record *r)
{
    if (r->n < 2) return 0;
    return (r->t[r->n - 1] - r->t[0]) * r->n / (r->n - 1);
}

/* Zero down-crossing waves, at most capacity of them */
static Waves findWaves(const Record *r, int capacity)
{
    Waves w = {0, malloc(sizeof(double) * (capacity + 1)), malloc(sizeof(double) * (capacity + 1)), -DBL_MAX};
    double start = -1, hi = -DBL_MAX, lo = DBL_MAX;
    for (int i = 1; i < r->n && w.count < capacity; i++) {
        if (start >= 0) {
            if (r->z[i] > hi) hi = r->z[i];
            if (r->z[i] < lo) lo = r->z[i];
        }
        if (r->z[i - 1] >= 0 && r->z[i] < 0) {
            double cross = r->t[i - 1] + (r->t[i] - r->t[i - 1]) * r->z[i - 1] / (r->z[i - 1] - r->z[i]);
            if (start >= 0) {
                w.h[w.count] = hi - lo;
                w.p[w.count] = cross - start;
                w.count++;
                if (hi > w.crest) w.crest = hi;
            }
            start = cross;
            hi = r->z[i];
            lo = r->z[i];
        }
    }
    return w;
}

static int descending(const void *a, const void *b)
{
    double d = *(const double *)b - *(const double *)a;
    return d > 0 ? 1 : d < 0 ? -1 : 0;
}

/* mean height (which=0) or period (which=1) of the highest 1/part of the waves */
static float highest(const Waves *w, int part, int which)
{
    int k = w->count / part;
    if (k == 0) return INVALID;
    double *key = malloc(sizeof(double) * 2 * w->count);
    for (int i = 0; i < w->count; i++) {
        key[2 * i] = w->h[i];
        key[2 * i + 1] = w->p[i];
    }
    qsort(key, w->count, 2 * sizeof(double), descending);
    double sum = 0;
    for (int i = 0; i < k; i++) sum += key[2 * i + which];
    free(key);
    return (float)(sum / k);
}

static float longestPeriods(const Waves *w, int part)
{
    int k = w->count / part;
    if (k == 0) return INVALID;
    double *p = malloc(sizeof(double) * w->count);
    memcpy(p, w->p, sizeof(double) * w->count);
    qsort(p, w->count, sizeof(double), descending);
    double sum = 0;
    for (int i = 0; i < k; i++) sum += p[i];
    free(p);
    return (float)(sum / k);
}

/*
 * Spectra at the record's Fourier frequencies k/T: czz (variance per frequency step), and for a
 * directional record the co- and quad-spectra needed for the directional moments.
 */
typedef struct {
    int m;
    double df, *f, *czz, *cxx, *cyy, *cxy, *qzx, *qzy;
} Spectrum;

static Spectrum spectrum(const Record *r)
{
    Spectrum s;
    double T = duration(r);
    s.df = T > 0 ? 1.0 / T : 0;
    s.m = T > 0 ? (int)(FMAX * T) : 0;
    if (s.m > (r->n - 1) / 2) s.m = (r->n - 1) / 2; /* below the Nyquist frequency */
    s.f = calloc(s.m + 1, sizeof(double));
    s.czz = calloc(s.m + 1, sizeof(double));
    s.cxx = calloc(s.m + 1, sizeof(double));
    s.cyy = calloc(s.m + 1, sizeof(double));
    s.cxy = calloc(s.m + 1, sizeof(double));
    s.qzx = calloc(s.m + 1, sizeof(double));
    s.qzy = calloc(s.m + 1, sizeof(double));
    for (int k = 1; k <= s.m; k++) {
        double az, bz, ax, bx, ay, by;
        s.f[k] = k * s.df;
        fourier(r, r->z, s.f[k], &az, &bz);
        s.czz[k] = (az * az + bz * bz) / 2;
        if (r->x) {
            fourier(r, r->x, s.f[k], &ax, &bx);
            fourier(r, r->y, s.f[k], &ay, &by);
            s.cxx[k] = (ax * ax + bx * bx) / 2;
            s.cyy[k] = (ay * ay + by * by) / 2;
            s.cxy[k] = (ax * ay + bx * by) / 2;
            s.qzx[k] = (az * bx - bz * ax) / 2;
            s.qzy[k] = (az * by - bz * ay) / 2;
        }
    }
    return s;
}

static void freeSpectrum(Spectrum *s)
{
    free(s->f); free(s->czz); free(s->cxx); free(s->cyy); free(s->cxy); free(s->qzx); free(s->qzy);
}

static double moment(const Spectrum *s, int order)
{
    double m = 0;
    for (int k = 1; k <= s->m; k++) m += pow(s->f[k], order) * s->czz[k];
    return m;
}

/* sums of the spectra over the bin of width bw centred on bin*bw; returns the number of steps */
static int binSums(const Spectrum *s, int bin, double bw, double sum[6])
{
    int steps = 0;
    memset(sum, 0, 6 * sizeof(double));
    for (int k = 1; k <= s->m; k++) {
        if (s->f[k] >= (bin - 0.5) * bw && s->f[k] < (bin + 0.5) * bw) {
            sum[0] += s->czz[k]; sum[1] += s->cxx[k]; sum[2] += s->cyy[k];
            sum[3] += s->cxy[k]; sum[4] += s->qzx[k]; sum[5] += s->qzy[k];
            steps++;
        }
    }
    return steps;
}

/* directional moments a1 b1 a2 b2 of summed spectra */
static int directional(const double sum[6], double abab[4])
{
    double slopes = sum[1] + sum[2];
    if (sum[0] <= 0 || slopes <= 0) return 0;
    abab[0] = sum[4] / sqrt(sum[0] * slopes);
    abab[1] = sum[5] / sqrt(sum[0] * slopes);
    abab[2] = (sum[1] - sum[2]) / slopes;
    abab[3] = 2 * sum[3] / slopes;
    return 1;
}

static float direction(const double abab[4], double orientation)
{
    double d = fmod(atan2(abab[1], abab[0]) * 180 / M_PI + orientation, 360);
    return (float)(d < 0 ? d + 360 : d);
}

static float spreading(const double abab[4])
{
    double r1 = sqrt(abab[0] * abab[0] + abab[1] * abab[1]);
    return (float)(sqrt(2 * fabs(1 - r1)) * 180 / M_PI);
}

/* fills one parameter's slots; returns 0 when the name is not known here */
static int fill(const char *name, float *out, int size, const Record *r, const Waves *w, const Spectrum *s)
{
    double m0 = moment(s, 0), sum[6], abab[4];
    if (!strcmp(name, "AG") || !strcmp(name, "AG1") || !strcmp(name, "AG2")) {
        out[0] = w->count > 0 ? (float)w->count : INVALID;
    } else if (!strcmp(name, "WTBH") || !strcmp(name, "WTBT")) {
        for (int i = 0; i < size; i++)
            out[i] = i < w->count ? (float)(name[3] == 'H' ? w->h[i] : w->p[i]) : INVALID;
    } else if (!strcmp(name, "GGH") || !strcmp(name, "GGT")) {
        double total = 0;
        for (int i = 0; i < w->count; i++) total += name[2] == 'H' ? w->h[i] : w->p[i];
        out[0] = w->count > 0 ? (float)(total / w->count) : INVALID;
    } else if (!strcmp(name, "H1_3")) {
        out[0] = highest(w, 3, 0);
    } else if (!strcmp(name, "TH1_3")) {
        out[0] = highest(w, 3, 1);
    } else if (!strcmp(name, "H1_10")) {
        out[0] = highest(w, 10, 0);
    } else if (!strcmp(name, "H1_50")) {
        out[0] = highest(w, 50, 0);
    } else if (!strcmp(name, "T1_3")) {
        out[0] = longestPeriods(w, 3);
    } else if (!strcmp(name, "Hmax")) {
        out[0] = highest(w, w->count > 0 ? w->count : 1, 0);
    } else if (!strcmp(name, "THmax")) {
        out[0] = highest(w, w->count > 0 ? w->count : 1, 1);
    } else if (!strcmp(name, "Tmax")) {
        out[0] = longestPeriods(w, w->count > 0 ? w->count : 1);
    } else if (!strcmp(name, "HCM")) {
        out[0] = w->count > 0 ? (float)w->crest : INVALID;
    } else if (!strcmp(name, "Nv_z")) {
        out[0] = (float)r->missing;
    } else if (!strcmp(name, "M0")) {
        out[0] = s->m > 0 ? (float)m0 : INVALID;
    } else if (!strcmp(name, "Hm0")) {
        out[0] = s->m > 0 ? (float)(4 * sqrt(m0)) : INVALID;
    } else if (!strcmp(name, "Tm02")) {
        out[0] = m0 > 0 ? (float)sqrt(m0 / moment(s, 2)) : INVALID;
    } else if (!strcmp(name, "Tm0_1")) {
        out[0] = m0 > 0 ? (float)(moment(s, -1) / m0) : INVALID;
    } else if (!strcmp(name, "Czz10") || !strcmp(name, "Czz5")) {
        double bw = name[3] == '1' ? 0.01 : 0.005;
        for (int i = 0; i < size; i++) {
            int steps = binSums(s, i, bw, sum);
            out[i] = steps > 0 ? (float)(sum[0] / (steps * s->df)) : INVALID;
        }
    } else if (!strcmp(name, "Fp") || !strcmp(name, "Tp")) {
        int peak = -1;
        double best = 0;
        for (int i = 1; i * 0.01 <= FMAX; i++) {
            int steps = binSums(s, i, 0.01, sum);
            if (steps > 0 && sum[0] / steps > best) {
                best = sum[0] / steps;
                peak = i;
            }
        }
        out[0] = peak < 0 ? INVALID : (float)(name[0] == 'F' ? peak * 0.01 : 1 / (peak * 0.01));
    } else if (r->x && (!strcmp(name, "A1") || !strcmp(name, "B1") || !strcmp(name, "A2")
            || !strcmp(name, "B2") || !strcmp(name, "Th010") || !strcmp(name, "S0bh10"))) {
        for (int i = 0; i < size; i++) {
            out[i] = INVALID;
            if (binSums(s, i, 0.01, sum) > 0 && directional(sum, abab)) {
                if (name[0] == 'A' || name[0] == 'B')
                    out[i] = (float)abab[(name[1] - '1') * 2 + (name[0] == 'B')];
                else
                    out[i] = name[0] == 'T' ? direction(abab, r->orientation) : spreading(abab);
            }
        }
    } else if (r->x && (!strcmp(name, "Th0") || !strcmp(name, "S0bh"))) {
        binSums(s, 0, 2 * FMAX + 1, sum);
        out[0] = directional(sum, abab) ? (name[0] == 'T' ? direction(abab, r->orientation) : spreading(abab)) : INVALID;
    } else {
        return 0;
    }
    return 1;
}

static jint analyse(JNIEnv *env, jintArray aTimes, jfloatArray aZ, jfloatArray aX, jfloatArray aY,
        jfloat aOrientation, jint aSonicCount, jintArray aIds, jfloatArray aResults)
{
    jclass types = (*env)->FindClass(env, "nl/dralevan/wgs/data/StorableData");
    if (types == NULL) return -1;
    jmethodID getName = (*env)->GetStaticMethodID(env, types, "getName", "(I)Ljava/lang/String;");
    jmethodID getSize = (*env)->GetStaticMethodID(env, types, "getDataTypeSize", "(I)I");
    if (getName == NULL || getSize == NULL) return -1;

    Record r;
    r.n = (*env)->GetArrayLength(env, aTimes);
    r.orientation = aOrientation;
    r.t = malloc(sizeof(double) * (r.n + 1));
    r.z = malloc(sizeof(double) * (r.n + 1));
    r.x = aX ? malloc(sizeof(double) * (r.n + 1)) : NULL;
    r.y = aY ? malloc(sizeof(double) * (r.n + 1)) : NULL;
    jint *times = (*env)->GetIntArrayElements(env, aTimes, NULL);
    jfloat *z = (*env)->GetFloatArrayElements(env, aZ, NULL);
    jfloat *x = aX ? (*env)->GetFloatArrayElements(env, aX, NULL) : NULL;
    jfloat *y = aY ? (*env)->GetFloatArrayElements(env, aY, NULL) : NULL;
    double mz = 0, mx = 0, my = 0;
    int n = r.n;
    r.n = 0;
    for (int i = 0; i < n; i++) {
        if (!valid(z[i]) || (x && (!valid(x[i]) || !valid(y[i])))) continue;
        r.t[r.n] = times[i] / 1000.0;
        mz += r.z[r.n] = z[i];
        if (x) { mx += r.x[r.n] = x[i]; my += r.y[r.n] = y[i]; }
        r.n++;
    }
    r.missing = n - r.n;
    if (r.n > 0) { mz /= r.n; mx /= r.n; my /= r.n; }
    for (int i = 0; i < r.n; i++) {
        r.z[i] -= mz;
        if (x) { r.x[i] -= mx; r.y[i] -= my; }
    }
    (*env)->ReleaseIntArrayElements(env, aTimes, times, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, aZ, z, JNI_ABORT);
    if (x) (*env)->ReleaseFloatArrayElements(env, aX, x, JNI_ABORT);
    if (y) (*env)->ReleaseFloatArrayElements(env, aY, y, JNI_ABORT);

    Waves w = findWaves(&r, aSonicCount);
    Spectrum s = spectrum(&r);
    jint nIds = (*env)->GetArrayLength(env, aIds);
    jint nResults = (*env)->GetArrayLength(env, aResults);
    jint *ids = (*env)->GetIntArrayElements(env, aIds, NULL);
    jfloat *results = (*env)->GetFloatArrayElements(env, aResults, NULL);
    int at = 0;
    for (int j = 0; j < nIds && !(*env)->ExceptionCheck(env); j++) {
        int size = (*env)->CallStaticIntMethod(env, types, getSize, ids[j]);
        jstring jname = (*env)->CallStaticObjectMethod(env, types, getName, ids[j]);
        if ((*env)->ExceptionCheck(env) || at + size > nResults) break;
        const char *utf = (*env)->GetStringUTFChars(env, jname, NULL);
        char name[64];
        strncpy(name, utf, sizeof(name) - 1);
        name[sizeof(name) - 1] = 0;
        (*env)->ReleaseStringUTFChars(env, jname, utf);
        for (char *c = name; *c; c++)
            if (*c == '/') *c = '_'; /* H1/3 is H1_3 */
        if (!fill(name, results + at, size, &r, &w, &s))
            for (int i = 0; i < size; i++) results[at + i] = INVALID;
        (*env)->DeleteLocalRef(env, jname);
        at += size;
    }
    (*env)->ReleaseIntArrayElements(env, aIds, ids, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, aResults, results, 0);
    freeSpectrum(&s);
    free(w.h); free(w.p);
    free(r.t); free(r.z); free(r.x); free(r.y);
    return r.n;
}

JNIEXPORT jint JNICALL Java_nl_dralevan_wgs_dataprocessor_swap_SWAPDataProcessor_swapGetHLevelFromSamples(
        JNIEnv *env, jobject self, jintArray aSampleTimes, jfloatArray aSampleHeights, jint aSonicCount,
        jintArray aParameterIds, jfloatArray aResults)
{
    return analyse(env, aSampleTimes, aSampleHeights, NULL, NULL, 0, aSonicCount, aParameterIds, aResults);
}

JNIEXPORT jint JNICALL Java_nl_dralevan_wgs_dataprocessor_swap_SWAPDirDataProcessor_swapGetHDLevelFromSamples(
        JNIEnv *env, jobject self, jintArray aSampleTimes, jfloatArray aSampleHeights, jfloatArray aSampleX,
        jfloatArray aSampleY, jfloat aOrientation, jint aSonicCount, jintArray aParameterIds, jfloatArray aResults)
{
    return analyse(env, aSampleTimes, aSampleHeights, aSampleX, aSampleY, aOrientation, aSonicCount, aParameterIds, aResults);
}
