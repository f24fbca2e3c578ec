/*
 * Library BravaRel: ImageFilter.nativeApplyFilter. Reads sourceBmp (and the masks) with
 * Bitmap.getPixels, writes the result into bitmap with Bitmap.setPixels.
 * Each filter is one rule per pixel on the 0..255 channels c = r, g, b; alpha is kept, results
 * are clamped to 0..255, Y = (77r + 150g + 29b) >> 8, m and t = Y of the mask and maskTouch pixel.
 *   original     c' = c
 *   albion       cool tint: r' = r*7/8, b' = b + (255-b)/4
 *   killowatt    high contrast: c' = 128 + (c-128)*3/2
 *   infatuation  warm tint: r' = r + (255-r)/4, b' = b*7/8
 *   zeitgeist    vivid: c' = Y + (c-Y)*2
 *   gammanation  gamma 2: c' = c*c/255
 *   dreamy       faded: c' = 64 + c*3/4
 *   ralston      muted: c' = (c+Y)/2
 *   cuttlefish   sepia: r' = (101r+197g+48b)>>8, g' = (89r+176g+43b)>>8, b' = (70r+137g+34b)>>8
 *   hipster      yellowed: r' = 32 + r*7/8, g' = 32 + g*7/8, b' = b*3/4
 *   incognito    greyscale: c' = Y
 *   craftwerk    posterize: c' = (c/64)*85
 *   mache        paper grey under vignette-2: r' = Y*m/255, g' = (Y*15/16)*m/255, b' = (Y*13/16)*m/255
 *   oblique      killowatt, then vignette and bright-center: a = c1*m/255, c' = a + (255-a)*t/510
 */
#include <jni.h>
#include <string.h>

enum { ORIGINAL, ALBION, KILLOWATT, INFATUATION, ZEITGEIST, GAMMANATION, DREAMY, RALSTON,
	CUTTLEFISH, HIPSTER, INCOGNITO, CRAFTWERK, MACHE, OBLIQUE, FILTER_COUNT };

static const char *filter_names[FILTER_COUNT] = { "original", "albion", "killowatt", "infatuation",
	"zeitgeist", "gammanation", "dreamy", "ralston", "cuttlefish", "hipster", "incognito",
	"craftwerk", "mache", "oblique" };

/* An unknown name leaves the picture as it is, like original. */
static int filter_index(const char *name)
{
	int i;
	for (i = 0; i < FILTER_COUNT; i++) {
		if (strcmp(name, filter_names[i]) == 0) {
			return i;
		}
	}
	return ORIGINAL;
}

static int clamp(int c)
{
	return c < 0 ? 0 : (c > 255 ? 255 : c);
}

static int luma(jint argb)
{
	return (77 * ((argb >> 16) & 0xff) + 150 * ((argb >> 8) & 0xff) + 29 * (argb & 0xff)) >> 8;
}

static int contrast(int c)
{
	return clamp(128 + (c - 128) * 3 / 2);
}

/* m and t are the brightness of the mask and maskTouch pixel (255 and 0 when absent). */
static jint filter_pixel(int filter, jint argb, int m, int t)
{
	int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
	int y = luma(argb);
	int nr = r, ng = g, nb = b;

	switch (filter) {
	case ALBION:
		nr = r * 7 / 8; nb = b + (255 - b) / 4;
		break;
	case KILLOWATT:
		nr = contrast(r); ng = contrast(g); nb = contrast(b);
		break;
	case INFATUATION:
		nr = r + (255 - r) / 4; nb = b * 7 / 8;
		break;
	case ZEITGEIST:
		nr = y + (r - y) * 2; ng = y + (g - y) * 2; nb = y + (b - y) * 2;
		break;
	case GAMMANATION:
		nr = r * r / 255; ng = g * g / 255; nb = b * b / 255;
		break;
	case DREAMY:
		nr = 64 + r * 3 / 4; ng = 64 + g * 3 / 4; nb = 64 + b * 3 / 4;
		break;
	case RALSTON:
		nr = (r + y) / 2; ng = (g + y) / 2; nb = (b + y) / 2;
		break;
	case CUTTLEFISH:
		nr = (101 * r + 197 * g + 48 * b) >> 8;
		ng = (89 * r + 176 * g + 43 * b) >> 8;
		nb = (70 * r + 137 * g + 34 * b) >> 8;
		break;
	case HIPSTER:
		nr = 32 + r * 7 / 8; ng = 32 + g * 7 / 8; nb = b * 3 / 4;
		break;
	case INCOGNITO:
		nr = ng = nb = y;
		break;
	case CRAFTWERK:
		nr = r / 64 * 85; ng = g / 64 * 85; nb = b / 64 * 85;
		break;
	case MACHE:
		nr = y * m / 255; ng = y * 15 / 16 * m / 255; nb = y * 13 / 16 * m / 255;
		break;
	case OBLIQUE:
		nr = contrast(r) * m / 255; ng = contrast(g) * m / 255; nb = contrast(b) * m / 255;
		nr += (255 - nr) * t / 510; ng += (255 - ng) * t / 510; nb += (255 - nb) * t / 510;
		break;
	}
	return (jint) (((unsigned) argb & 0xff000000u) | (clamp(nr) << 16) | (clamp(ng) << 8) | clamp(nb));
}

/* Calls bmp.getPixels or bmp.setPixels(pixels, 0, w, 0, 0, w, h). */
static void bitmap_pixels(JNIEnv *env, jobject bmp, const char *method, jintArray pixels, jint w, jint h)
{
	jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), method, "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bmp, mid, pixels, 0, w, 0, 0, w, h);
}

static jintArray read_pixels(JNIEnv *env, jobject bmp, jint w, jint h)
{
	jintArray pixels = (*env)->NewIntArray(env, w * h);
	if (pixels != NULL) {
		bitmap_pixels(env, bmp, "getPixels", pixels, w, h);
	}
	return pixels;
}

JNIEXPORT void JNICALL Java_com_bravarel_pojo_ImageFilter_nativeApplyFilter(JNIEnv *env, jclass clazz,
		jstring filterName, jobject bitmap, jobject sourceBmp, jobject mask, jobject maskTouch)
{
	const char *name = (*env)->GetStringUTFChars(env, filterName, NULL);
	int filter = filter_index(name);
	jclass bitmapClass = (*env)->GetObjectClass(env, sourceBmp);
	jint w = (*env)->CallIntMethod(env, sourceBmp, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
	jint h = (*env)->CallIntMethod(env, sourceBmp, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
	jintArray src, maskPixels = NULL, touchPixels = NULL;
	jint *s, *mp = NULL, *tp = NULL;
	jint i;

	(*env)->ReleaseStringUTFChars(env, filterName, name);
	src = read_pixels(env, sourceBmp, w, h);
	if (mask != NULL && !(*env)->ExceptionCheck(env)) {
		maskPixels = read_pixels(env, mask, w, h);
	}
	if (maskTouch != NULL && !(*env)->ExceptionCheck(env)) {
		touchPixels = read_pixels(env, maskTouch, w, h);
	}
	/* A Java exception (e.g. a recycled bitmap) goes back to applyFilter, which returns null. */
	if ((*env)->ExceptionCheck(env)) {
		return;
	}

	s = (*env)->GetIntArrayElements(env, src, NULL);
	if (maskPixels != NULL) {
		mp = (*env)->GetIntArrayElements(env, maskPixels, NULL);
	}
	if (touchPixels != NULL) {
		tp = (*env)->GetIntArrayElements(env, touchPixels, NULL);
	}
	for (i = 0; i < w * h; i++) {
		s[i] = filter_pixel(filter, s[i], mp != NULL ? luma(mp[i]) : 255, tp != NULL ? luma(tp[i]) : 0);
	}
	if (mp != NULL) {
		(*env)->ReleaseIntArrayElements(env, maskPixels, mp, JNI_ABORT);
	}
	if (tp != NULL) {
		(*env)->ReleaseIntArrayElements(env, touchPixels, tp, JNI_ABORT);
	}
	(*env)->ReleaseIntArrayElements(env, src, s, 0);
	bitmap_pixels(env, bitmap, "setPixels", src, w, h);
}
