/*
 * Stand-in for libPELib.so, the native media engine behind com.huawei.PELib.PowerEngine.
 * It is not the engine: it plays YUV4MPEG2 files (4:2:0 only) named by a path or file:// URL,
 * with no audio, no network and no overlay or GL drawing, and answers with PowerEngine's event
 * codes from a thread of its own, as the engine does.
 *
 * The thread works in turns, sleeping timerSleep ms (at least 1) between them. Each turn it
 * delivers the events queued since the last turn, reads one frame if buffering, then shows the
 * frames whose time has come. Calls only queue events, and no event is delivered while the lock
 * is held, because the event handlers call back into these natives.
 */
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

/* events, as PowerEngine.PEChangeEventFunc reads them */
enum {
	EV_OPEN_OK = 1, EV_OPEN_FAILED = 2, EV_UNSUPPORTED_FORMAT = 8, EV_TRANSMISSION_ERROR = 12,
	EV_PLAYBACK_START = 13, EV_PLAYBACK_STOP = 14, EV_END_OF_STREAM = 15, EV_BUFFERING = 16,
	EV_PLAY_TIME = 17, EV_SEEK_OK = 18, EV_SEEK_FAILED = 19, EV_END_OF_BUFFER = 21,
	EV_CLOSE_OK = 23, EV_SETCONFIG_OK = 24
};
/* render types, as PowerEngine names them */
enum { RENDER_TYPE_OPENGLES = 1, RENDER_TYPE_CANVAS = 3 };

#define QUEUE_SIZE 256

static JavaVM *vm;
static jclass engineClass;
static jmethodID eventFunc, renderCanvasFunc, requestRenderFunc;

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_t thread;
static int running;
static int timerSleep = 100;
static int renderType;

static int queue[QUEUE_SIZE];
static int queued;

/* the open clip; fd is -1 with nothing open */
static int fd = -1;
static long dataStart;
static int width, height, period, frameCount, frameSize;
static int framesRead, framesPlayed, buffering, playing;
static long nextDue;
static unsigned char *lastFrame;
static int hasLastFrame;

static void post(int event)
{
	if (queued < QUEUE_SIZE) {
		queue[queued++] = event;
	}
}

static long nowMs(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static long frameOffset(int frame)
{
	return dataStart + (long)frame * (6 + frameSize);
}

static void callStatic(JNIEnv *env, jmethodID method, int event)
{
	(*env)->CallStaticVoidMethod(env, engineClass, method, event);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void render(JNIEnv *env, int type)
{
	if (RENDER_TYPE_CANVAS == type) {
		callStatic(env, renderCanvasFunc, 0);
	} else if (RENDER_TYPE_OPENGLES == type) {
		callStatic(env, requestRenderFunc, 0);
	}
}

static void closeClip(void)
{
	if (fd >= 0) {
		close(fd);
	}
	fd = -1;
	free(lastFrame);
	lastFrame = NULL;
	hasLastFrame = 0;
	playing = buffering = 0;
	framesRead = framesPlayed = 0;
}

/* with the lock held: buffers the next frame, checking its FRAME mark */
static void bufferFrame(void)
{
	char mark[6];

	if (!buffering) {
		return;
	}
	if (pread(fd, mark, sizeof mark, frameOffset(framesRead)) != sizeof mark
		|| memcmp(mark, "FRAME\n", sizeof mark) != 0) {
		buffering = 0;
		post(EV_TRANSMISSION_ERROR);
		return;
	}
	framesRead++;
	post(EV_BUFFERING);
	if (framesRead == frameCount) {
		buffering = 0;
		post(EV_END_OF_BUFFER);
	}
}

/* shows the next frame if its time has come; returns the render type to draw it with, or -1 */
static int showDueFrame(void)
{
	int type = -1;

	pthread_mutex_lock(&mutex);
	if (playing && framesPlayed < framesRead && nowMs() >= nextDue
		&& pread(fd, lastFrame, frameSize, frameOffset(framesPlayed) + 6) == frameSize) {
		hasLastFrame = 1;
		framesPlayed++;
		nextDue += period;
		post(EV_PLAY_TIME);
		if (framesPlayed == frameCount) {
			playing = 0;
			post(EV_END_OF_STREAM);
		}
		type = renderType;
	}
	pthread_mutex_unlock(&mutex);
	return type;
}

static void *engineLoop(void *unused)
{
	JNIEnv *env;
	int events[QUEUE_SIZE];
	int count, sleepMs, type, i;

	(void)unused;
	(*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
	for (;;) {
		pthread_mutex_lock(&mutex);
		if (!running) {
			pthread_mutex_unlock(&mutex);
			break;
		}
		count = queued;
		memcpy(events, queue, count * sizeof(int));
		queued = 0;
		sleepMs = timerSleep < 1 ? 1 : timerSleep;
		pthread_mutex_unlock(&mutex);

		for (i = 0; i < count; i++) {
			callStatic(env, eventFunc, events[i]);
		}

		pthread_mutex_lock(&mutex);
		bufferFrame();
		pthread_mutex_unlock(&mutex);

		while ((type = showDueFrame()) != -1) {
			render(env, type);
		}
		usleep(sleepMs * 1000);
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* reads the YUV4MPEG2 header; returns 0 when it describes a 4:2:0 clip */
static int readHeader(void)
{
	char line[512];
	char *token, *save;
	ssize_t n = pread(fd, line, sizeof line - 1, 0);
	char *end;
	long size;
	int num = 0, den = 0;

	if (n <= 0) {
		return 1;
	}
	line[n] = '\0';
	end = strchr(line, '\n');
	if (NULL == end || strncmp(line, "YUV4MPEG2 ", 10) != 0) {
		return 1;
	}
	*end = '\0';
	width = height = 0;
	for (token = strtok_r(line + 10, " ", &save); token; token = strtok_r(NULL, " ", &save)) {
		if ('W' == token[0]) {
			width = atoi(token + 1);
		} else if ('H' == token[0]) {
			height = atoi(token + 1);
		} else if ('F' == token[0]) {
			sscanf(token + 1, "%d:%d", &num, &den);
		} else if ('C' == token[0] && strncmp(token + 1, "420", 3) != 0) {
			return 1;
		}
	}
	if (width <= 0 || height <= 0 || num <= 0 || den <= 0) {
		return 1;
	}
	period = 1000 * den / num;
	frameSize = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
	dataStart = end - line + 1;
	size = lseek(fd, 0, SEEK_END);
	frameCount = (int)((size - dataStart) / (6 + frameSize));
	return (period <= 0 || frameCount <= 0) ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_huawei_PELib_PowerEngine_PEInit(JNIEnv *env, jobject thiz)
{
	(*env)->GetJavaVM(env, &vm);
	if (engineClass) {
		(*env)->DeleteGlobalRef(env, engineClass);
	}
	engineClass = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
	eventFunc = (*env)->GetStaticMethodID(env, engineClass, "PEChangeEventFunc", "(I)V");
	renderCanvasFunc = (*env)->GetStaticMethodID(env, engineClass, "renderCanvas", "()V");
	requestRenderFunc = (*env)->GetStaticMethodID(env, engineClass, "requestRender", "()V");

	pthread_mutex_lock(&mutex);
	closeClip();
	queued = 0;
	running = 1;
	pthread_mutex_unlock(&mutex);
	pthread_create(&thread, NULL, engineLoop, NULL);
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PERelease(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&mutex);
	running = 0;
	pthread_mutex_unlock(&mutex);
	if (!pthread_equal(thread, pthread_self())) {
		pthread_join(thread, NULL);
	}
	pthread_mutex_lock(&mutex);
	closeClip();
	pthread_mutex_unlock(&mutex);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PESetConfigInfoNative(JNIEnv *env,
	jobject thiz, jobject params)
{
	jclass paramsClass = (*env)->GetObjectClass(env, params);
	jobject config = (*env)->GetObjectField(env, params, (*env)->GetFieldID(env, paramsClass,
		"videoConfig", "Lcom/huawei/PELib/PEVideoConfig;"));
	int sleepMs = (*env)->GetIntField(env, params,
		(*env)->GetFieldID(env, paramsClass, "timerSleep", "I"));
	int type = (*env)->GetIntField(env, config, (*env)->GetFieldID(env,
		(*env)->GetObjectClass(env, config), "renderType", "I"));

	pthread_mutex_lock(&mutex);
	timerSleep = sleepMs;
	renderType = type;
	post(EV_SETCONFIG_OK);
	pthread_mutex_unlock(&mutex);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PEOpen(JNIEnv *env, jobject thiz,
	jstring url)
{
	const char *chars = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
	const char *path = chars;

	if (path && 0 == strncmp(path, "file://", 7)) {
		path += 7;
	}
	pthread_mutex_lock(&mutex);
	closeClip();
	fd = path ? open(path, O_RDONLY) : -1;
	if (fd < 0) {
		post(EV_OPEN_FAILED);
	} else if (readHeader() != 0) {
		closeClip();
		post(EV_UNSUPPORTED_FORMAT);
	} else {
		lastFrame = malloc(frameSize);
		buffering = 1;
		post(EV_OPEN_OK);
	}
	pthread_mutex_unlock(&mutex);
	if (chars) {
		(*env)->ReleaseStringUTFChars(env, url, chars);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PEPlay(JNIEnv *env, jobject thiz)
{
	int ret = 1;

	pthread_mutex_lock(&mutex);
	if (fd >= 0) {
		playing = 1;
		nextDue = nowMs();
		post(EV_PLAYBACK_START);
		ret = 0;
	}
	pthread_mutex_unlock(&mutex);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PEPause(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&mutex);
	if (playing) {
		playing = 0;
		post(EV_PLAYBACK_STOP);
	}
	pthread_mutex_unlock(&mutex);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PESeek(JNIEnv *env, jobject thiz,
	jint msec)
{
	pthread_mutex_lock(&mutex);
	if (fd < 0 || msec < 0 || msec >= frameCount * period) {
		post(EV_SEEK_FAILED);
	} else {
		if (playing) {
			playing = 0;
			post(EV_PLAYBACK_STOP);
		}
		framesPlayed = framesRead = msec / period;
		buffering = 1;
		post(EV_SEEK_OK);
	}
	pthread_mutex_unlock(&mutex);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PEClose(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&mutex);
	closeClip();
	post(EV_CLOSE_OK);
	pthread_mutex_unlock(&mutex);
	return 0;
}

/* nothing is held for a surface here */
JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PESuspend(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PEWriteFrameNative(JNIEnv *env,
	jobject thiz)
{
	int type;

	pthread_mutex_lock(&mutex);
	type = hasLastFrame ? renderType : -1;
	pthread_mutex_unlock(&mutex);
	render(env, type);
	return 0;
}

/* the value, read by the caller, while a clip is open, else 0 */
static jint whileOpen(int value)
{
	pthread_mutex_lock(&mutex);
	value = fd >= 0 ? value : 0;
	pthread_mutex_unlock(&mutex);
	return value;
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PEGetMediaTimeLen(JNIEnv *env,
	jobject thiz)
{
	return whileOpen(frameCount * period);
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PEGetMediaVideoWidth(JNIEnv *env,
	jobject thiz)
{
	return whileOpen(width);
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PEGetMediaVideoHeight(JNIEnv *env,
	jobject thiz)
{
	return whileOpen(height);
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PEGetPlayTime(JNIEnv *env, jobject thiz)
{
	return whileOpen(framesPlayed * period);
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PowerEngine_PEGetBufferingTime(JNIEnv *env,
	jobject thiz)
{
	return whileOpen((framesRead - framesPlayed) * period);
}

static int clamp(int value)
{
	return value < 0 ? 0 : (value > 255 ? 255 : value);
}

/* the last shown frame, BT.601 to opaque ARGB, scaled nearest-neighbour to outWidth x outHeight */
JNIEXPORT jint JNICALL Java_com_huawei_PELib_PECanvasVideoRenderer_PEGetFrameNative(JNIEnv *env,
	jobject thiz, jintArray pixels, jint outWidth, jint outHeight)
{
	int chromaWidth, chromaHeight;
	jint *argb;
	int x, y;

	pthread_mutex_lock(&mutex);
	if (!hasLastFrame) {
		pthread_mutex_unlock(&mutex);
		return 1;
	}
	chromaWidth = (width + 1) / 2;
	chromaHeight = (height + 1) / 2;
	argb = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (y = 0; y < outHeight; y++) {
		int sy = y * height / outHeight;
		for (x = 0; x < outWidth; x++) {
			int sx = x * width / outWidth;
			int chroma = (sy / 2) * chromaWidth + sx / 2;
			int c = 298 * (lastFrame[sy * width + sx] - 16) + 128;
			int d = lastFrame[width * height + chroma] - 128;
			int e = lastFrame[width * height + chromaWidth * chromaHeight + chroma] - 128;
			argb[y * outWidth + x] = (jint)(0xFF000000u
				| (unsigned)clamp((c + 409 * e) >> 8) << 16
				| (unsigned)clamp((c - 100 * d - 208 * e) >> 8) << 8
				| (unsigned)clamp((c + 516 * d) >> 8));
		}
	}
	pthread_mutex_unlock(&mutex);
	(*env)->ReleaseIntArrayElements(env, pixels, argb, 0);
	return 0;
}

/* there is no GL here: the GL renderer's callbacks have nothing to draw */
JNIEXPORT jint JNICALL Java_com_huawei_PELib_PEGLVideoRenderer_PEGLInit(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PEGLVideoRenderer_PEGLResize(JNIEnv *env,
	jobject thiz, jint w, jint h)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_huawei_PELib_PEGLVideoRenderer_PEGLRender(JNIEnv *env,
	jobject thiz)
{
	return 0;
}
