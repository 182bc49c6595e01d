/*
 * Stand-in for FFT_library, the native FFT behind nl.dralevan.wgs.util.FFT (the radar's own
 * library can't be had). Written from its callers (FFT, Spectrum, RadCan, RadCan873):
 *
 * calcSpectrum(short[] antenna, int[] fft, int[] intermediates, int overflow, int filter, int divisor)
 * - the first `divisor` samples of `antenna` are used, the rest of the array is zero padding; with
 *   filter HANNING (1) they are weighted by a Hanning window of `divisor` points;
 * - fft[k] is the power of bin k of the DFT over the whole array, |X[k]|^2 / divisor^2, times
 *   `scale`, for k = 0 .. n-1;
 * - intermediates: [0] error code (0 none, 2 array wrong size), [1] scale, [2] power in (mean
 *   square of the used samples), [3] power out (the power of the spectrum, Parseval: equals the
 *   mean square of the weighted samples), [4] filtered power in (mean square of the weighted
 *   samples). Spectrum takes fft / scale / (out / in) as the power of a bin.
 * - overflow != 0: scale is the largest power of two (at most 2^30) that keeps every bin within
 *   an int; overflow == 0: scale 1 and bins clipped to the int range.
 * The array length must be a power of two of at least 4, fft as long as antenna, intermediates at
 * least 5, and divisor 1 .. length; otherwise the error code is 2 and nothing else is filled.
 */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <stdlib.h>

static void transform(double *re, double *im, int n) {
  for (int i = 1, j = 0; i < n; i++) {
    int bit = n >> 1;
    for (; j & bit; bit >>= 1) j ^= bit;
    j ^= bit;
    if (i < j) {
      double t = re[i]; re[i] = re[j]; re[j] = t;
      t = im[i]; im[i] = im[j]; im[j] = t;
    }
  }
  for (int len = 2; len <= n; len <<= 1) {
    double a = -2 * M_PI / len;
    for (int i = 0; i < n; i += len) {
      for (int k = 0; k < len / 2; k++) {
        double wr = cos(a * k), wi = sin(a * k);
        double ur = re[i + k], ui = im[i + k];
        double vr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi;
        double vi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr;
        re[i + k] = ur + vr; im[i + k] = ui + vi;
        re[i + k + len / 2] = ur - vr; im[i + k + len / 2] = ui - vi;
      }
    }
  }
}

JNIEXPORT void JNICALL Java_nl_dralevan_wgs_util_FFT_calcSpectrum(JNIEnv *env, jobject self, jshortArray antenna,
    jintArray fft, jintArray intermediates, jint overflow, jint filter, jint divisor) {
  int n = (*env)->GetArrayLength(env, antenna);
  jint out[5] = {2, 0, 0, 0, 0};
  int count = (*env)->GetArrayLength(env, intermediates);
  if (n < 4 || (n & (n - 1)) || (*env)->GetArrayLength(env, fft) != n || count < 5 || divisor < 1 || divisor > n) {
    (*env)->SetIntArrayRegion(env, intermediates, 0, count < 5 ? count : 5, out);
    return;
  }
  jshort *samples = (*env)->GetShortArrayElements(env, antenna, NULL);
  double *re = calloc(n, sizeof(double)), *im = calloc(n, sizeof(double)), *power = malloc(n * sizeof(double));
  jint *bins = malloc(n * sizeof(jint));
  double in = 0, filtered = 0, total = 0, max = 0;
  for (int i = 0; i < divisor; i++) {
    double w = filter == 1 ? 0.5 * (1 - cos(2 * M_PI * i / divisor)) : 1;
    in += (double) samples[i] * samples[i];
    re[i] = w * samples[i];
    filtered += re[i] * re[i];
  }
  (*env)->ReleaseShortArrayElements(env, antenna, samples, JNI_ABORT);
  transform(re, im, n);
  for (int k = 0; k < n; k++) {
    power[k] = (re[k] * re[k] + im[k] * im[k]) / ((double) divisor * divisor);
    total += power[k];
    if (power[k] > max) max = power[k];
  }
  double scale = 1;
  if (overflow) {
    scale = 1 << 30;
    while (scale > 1 && max * scale > INT_MAX) scale /= 2;
  }
  for (int k = 0; k < n; k++) {
    double v = power[k] * scale + 0.5;
    bins[k] = v > INT_MAX ? INT_MAX : (jint) v;
  }
  (*env)->SetIntArrayRegion(env, fft, 0, n, bins);
  out[0] = 0;
  out[1] = (jint) scale;
  out[2] = (jint) lround(in / divisor);
  out[3] = (jint) lround(total * divisor / n);
  out[4] = (jint) lround(filtered / divisor);
  (*env)->SetIntArrayRegion(env, intermediates, 0, 5, out);
  free(re); free(im); free(power); free(bins);
}
