/*
 * Native part of ru.gartavio.clayer.LayerIIIFrame: MPEG audio frames are decoded by libmpg123 in
 * feed mode, and the five-band equalizer with gain runs on the 16-bit stereo PCM.
 */
#include <jni.h>
#include <math.h>
#include <string.h>
#include <mpg123.h>

#define STEREO_SAMPLES 2304
#define MONO_SAMPLES 1152
#define MAX_FRAME 1736
#define SAMPLE_RATE 44100.0f

static mpg123_handle *decoder;

/* Band k holds what lies between crossover k-1 and k: band 0 is below the first, band 4 above the
 * last. With every band at 1.0 they add up to the input again. */
static const float CROSSOVERS[4] = { 250.0f, 1000.0f, 4000.0f, 10000.0f };
static float coefficients[4];
static float low_pass[2][4];
static float bands[5] = { 1.0f, 1.0f, 1.0f, 1.0f, 1.0f };
static float gain = 1.0f;

static const short BITRATES[2][3][15] = {
    { { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
      { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
      { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } },
    { { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
      { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
      { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } } };
static const int RATES[4][3] = { { 11025, 12000, 8000 }, { 0, 0, 0 }, { 22050, 24000, 16000 }, { 44100, 48000, 32000 } };

/* Length of the frame whose header starts at h, 0 when the header is not valid. */
static int frame_length(const unsigned char *h) {
    int version = (h[1] >> 3) & 3, layer = 4 - ((h[1] >> 1) & 3);
    int bitrate_index = h[2] >> 4, rate_index = (h[2] >> 2) & 3, padding = (h[2] >> 1) & 1;
    if (version == 1 || layer == 4 || bitrate_index == 0 || bitrate_index == 15 || rate_index == 3)
        return 0;
    int bitrate = BITRATES[version == 3][layer - 1][bitrate_index] * 1000;
    int rate = RATES[version][rate_index];
    if (layer == 1)
        return (12 * bitrate / rate + padding) * 4;
    return (layer == 3 && version != 3 ? 72 : 144) * bitrate / rate + padding;
}

static void open_decoder(void) {
    if (decoder == NULL) {
        mpg123_init();
        decoder = mpg123_new(NULL, NULL);
        /* Streams at other rates, such as MPEG-2's 22.05 kHz, are resampled to the output's 44.1 kHz. */
        mpg123_param(decoder, MPG123_FLAGS, MPG123_AUTO_RESAMPLE | MPG123_FORCE_STEREO | MPG123_QUIET, 0);
        mpg123_format_none(decoder);
        mpg123_format(decoder, 44100, MPG123_STEREO, MPG123_ENC_SIGNED_16);
    } else {
        mpg123_close(decoder);
    }
    mpg123_open_feed(decoder);
    memset(low_pass, 0, sizeof(low_pass));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    for (int i = 0; i < 4; i++)
        coefficients[i] = 1.0f - expf(-2.0f * (float) M_PI * CROSSOVERS[i] / SAMPLE_RATE);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_ru_gartavio_clayer_LayerIIIFrame_initDecoder(JNIEnv *env, jclass cls, jint effect_max_length) {
    open_decoder();
}

JNIEXPORT void JNICALL Java_ru_gartavio_clayer_LayerIIIFrame_clean(JNIEnv *env, jclass cls) {
    if (decoder != NULL)
        open_decoder();
}

JNIEXPORT void JNICALL Java_ru_gartavio_clayer_LayerIIIFrame_readFrame(JNIEnv *env, jclass cls, jbyteArray data) {
    unsigned char frame[MAX_FRAME];
    (*env)->GetByteArrayRegion(env, data, 0, MAX_FRAME, (jbyte *) frame);
    int length = frame_length(frame);
    if (length > MAX_FRAME)
        length = MAX_FRAME;
    if (length > 0 && decoder != NULL)
        mpg123_feed(decoder, frame, length);
}

JNIEXPORT void JNICALL Java_ru_gartavio_clayer_LayerIIIFrame_decodeFrame(JNIEnv *env, jclass cls, jshortArray data, jshortArray mono_data) {
    short pcm[STEREO_SAMPLES], mono[MONO_SAMPLES];
    unsigned char *audio = NULL;
    size_t bytes = 0;
    off_t frame_number;
    int result = MPG123_NEW_FORMAT;
    while (decoder != NULL && result == MPG123_NEW_FORMAT)
        result = mpg123_decode_frame(decoder, &frame_number, &audio, &bytes);
    if (result != MPG123_OK)
        bytes = 0;
    if (bytes > sizeof(pcm))
        bytes = sizeof(pcm);
    memset(pcm, 0, sizeof(pcm));
    memcpy(pcm, audio, bytes);
    for (int i = 0; i < MONO_SAMPLES; i++)
        mono[i] = (short) ((pcm[2 * i] + pcm[2 * i + 1]) / 2);
    (*env)->SetShortArrayRegion(env, data, 0, STEREO_SAMPLES, pcm);
    (*env)->SetShortArrayRegion(env, mono_data, 0, MONO_SAMPLES, mono);
}

JNIEXPORT void JNICALL Java_ru_gartavio_clayer_LayerIIIFrame_adjustEQBandsAndGain(JNIEnv *env, jclass cls, jfloatArray new_bands, jfloat new_gain) {
    (*env)->GetFloatArrayRegion(env, new_bands, 0, 5, bands);
    gain = new_gain;
}

JNIEXPORT void JNICALL Java_ru_gartavio_clayer_LayerIIIFrame_performEqualization(JNIEnv *env, jclass cls, jshortArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jshort *pcm = (*env)->GetShortArrayElements(env, data, NULL);
    for (jsize i = 0; i < length; i++) {
        float *lp = low_pass[i & 1];
        float in = pcm[i], out = 0.0f, below = 0.0f;
        for (int k = 0; k < 4; k++) {
            lp[k] += coefficients[k] * (in - lp[k]);
            out += bands[k] * (lp[k] - below);
            below = lp[k];
        }
        out = (out + bands[4] * (in - below)) * gain;
        pcm[i] = (jshort) fmaxf(-32768.0f, fminf(32767.0f, roundf(out)));
    }
    (*env)->ReleaseShortArrayElements(env, data, pcm, 0);
}
