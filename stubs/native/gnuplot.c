/*
 * Stand-in for the appliance's gnuplot_library (JNI): writes the gnuplot command file and the
 * data file for the graphs of ParameterForm2 and RawDataForm2; the servlet then runs gnuplot on
 * the command file, which draws the PNG into the output file.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>

/* Writes the lines both graphs share; returns the open command file, or NULL. */
static FILE *command_file(JNIEnv *env, jstring commandfile, jstring outputfile, jstring title,
		jstring xlabel, jstring ylabel, jint width, jint height)
{
	const char *name = (*env)->GetStringUTFChars(env, commandfile, NULL);
	FILE *f = fopen(name, "w");
	(*env)->ReleaseStringUTFChars(env, commandfile, name);
	if (f == NULL)
		return NULL;
	const char *out = (*env)->GetStringUTFChars(env, outputfile, NULL);
	const char *t = (*env)->GetStringUTFChars(env, title, NULL);
	const char *x = (*env)->GetStringUTFChars(env, xlabel, NULL);
	const char *y = (*env)->GetStringUTFChars(env, ylabel, NULL);
	fprintf(f, "set term png background \"#f3fbfb\" small size %d, %d\n", (int) width, (int) height);
	fprintf(f, "set out \"%s\"\n", out);
	fprintf(f, "set datafile missing \"NaN\"\n");
	fprintf(f, "set title \"%s\"\n", t);
	fprintf(f, "set style data l\n");
	fprintf(f, "set grid\n");
	fprintf(f, "set xlabel \"%s\"\n", x);
	fprintf(f, "set ylabel \"[%s]\"\n", y);
	(*env)->ReleaseStringUTFChars(env, outputfile, out);
	(*env)->ReleaseStringUTFChars(env, title, t);
	(*env)->ReleaseStringUTFChars(env, xlabel, x);
	(*env)->ReleaseStringUTFChars(env, ylabel, y);
	return f;
}

/* Ends the command file with the plot of the data file under the key label; 0 if all was written. */
static int plot(JNIEnv *env, FILE *f, jstring datafile, jstring keylabel)
{
	const char *data = (*env)->GetStringUTFChars(env, datafile, NULL);
	const char *key = (*env)->GetStringUTFChars(env, keylabel, NULL);
	fprintf(f, "plot \"%s\" using 1:2 title \"%s\"\n", data, key);
	(*env)->ReleaseStringUTFChars(env, datafile, data);
	(*env)->ReleaseStringUTFChars(env, keylabel, key);
	return fclose(f) == 0 ? 0 : -1;
}

static FILE *data_file(JNIEnv *env, jstring datafile)
{
	const char *name = (*env)->GetStringUTFChars(env, datafile, NULL);
	FILE *f = fopen(name, "w");
	(*env)->ReleaseStringUTFChars(env, datafile, name);
	return f;
}

/* Points at x seconds since the epoch (already shifted to local time), x range timestart..timeend. */
JNIEXPORT jint JNICALL Java_nl_dralevan_wgs_servlet_presentation_ParameterForm2_createGnuplotParameterFiles(
		JNIEnv *env, jclass cls, jlong timestart, jlong timeend, jstring doctitle, jstring commandfile,
		jstring datafile, jstring outputfile, jstring xlabel, jstring ylabel, jstring keylabel,
		jint graphwidth, jint graphheight, jlongArray x, jfloatArray y, jint n)
{
	FILE *d = data_file(env, datafile);
	if (d == NULL)
		return -1;
	jlong *xs = (*env)->GetLongArrayElements(env, x, NULL);
	jfloat *ys = (*env)->GetFloatArrayElements(env, y, NULL);
	for (int i = 0; i < n; i++) {
		if (isnan(ys[i]))
			fprintf(d, "%lld NaN\n", (long long) xs[i]);
		else
			fprintf(d, "%lld %g\n", (long long) xs[i], ys[i]);
	}
	(*env)->ReleaseLongArrayElements(env, x, xs, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, y, ys, JNI_ABORT);
	if (fclose(d) != 0)
		return -1;
	FILE *c = command_file(env, commandfile, outputfile, doctitle, xlabel, ylabel, graphwidth, graphheight);
	if (c == NULL)
		return -1;
	fprintf(c, "set xdata time\n");
	fprintf(c, "set timefmt \"%%s\"\n");
	fprintf(c, "set format x \"%%H:%%M\"\n");
	fprintf(c, "set xrange [\"%lld\":\"%lld\"]\n", (long long) timestart, (long long) timeend);
	return plot(env, c, datafile, keylabel);
}

/* Points at x seconds relative to the request time, x range t_min..t_max. */
JNIEXPORT jint JNICALL Java_nl_dralevan_wgs_servlet_presentation_RawDataForm2_createGnuplotMeasurementFiles(
		JNIEnv *env, jclass cls, jlong t_min, jlong t_max, jstring requestTime, jstring commandName,
		jstring dataName, jstring graphName, jstring xUnit, jstring yUnit, jstring name,
		jint width, jint height, jfloatArray xPoint, jfloatArray yPoint, jint nrPoints)
{
	FILE *d = data_file(env, dataName);
	if (d == NULL)
		return -1;
	jfloat *xs = (*env)->GetFloatArrayElements(env, xPoint, NULL);
	jfloat *ys = (*env)->GetFloatArrayElements(env, yPoint, NULL);
	for (int i = 0; i < nrPoints; i++) {
		if (isnan(ys[i]))
			fprintf(d, "%g NaN\n", xs[i]);
		else
			fprintf(d, "%g %g\n", xs[i], ys[i]);
	}
	(*env)->ReleaseFloatArrayElements(env, xPoint, xs, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, yPoint, ys, JNI_ABORT);
	if (fclose(d) != 0)
		return -1;
	FILE *c = command_file(env, commandName, graphName, requestTime, xUnit, yUnit, width, height);
	if (c == NULL)
		return -1;
	if (t_max > t_min)
		fprintf(c, "set xrange [%lld:%lld]\n", (long long) t_min, (long long) t_max);
	return plot(env, c, dataName, name);
}
