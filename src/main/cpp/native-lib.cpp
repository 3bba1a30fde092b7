#include <jni.h>

#include <cstdint>
#include <cstring>
#include <mutex>
#include <sstream>
#include <string>
#include <vector>

#include <opencv2/features2d.hpp>

#include "colour_net.h"

// Every model reads the same frame, scaled to this size.
static const int kSize = 224;

static jobject assetManager = nullptr;
static std::mutex frameLock;
static std::vector<uint8_t> sharedFrame;  // kSize x kSize RGB, interleaved

// Reads a whole asset by calling AssetManager.open and InputStream.read.
static bool readAsset(JNIEnv *env, jstring path, std::string &out) {
    if (assetManager == nullptr)
        return false;
    jclass managerClass = env->GetObjectClass(assetManager);
    jmethodID open = env->GetMethodID(managerClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject stream = env->CallObjectMethod(assetManager, open, path);
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        return false;
    }
    jclass streamClass = env->GetObjectClass(stream);
    jmethodID read = env->GetMethodID(streamClass, "read", "([B)I");
    jbyteArray buffer = env->NewByteArray(65536);
    jint n;
    out.clear();
    while ((n = env->CallIntMethod(stream, read, buffer)) > 0) {
        size_t at = out.size();
        out.resize(at + n);
        env->GetByteArrayRegion(buffer, 0, n, reinterpret_cast<jbyte *>(&out[at]));
    }
    env->CallVoidMethod(stream, env->GetMethodID(streamClass, "close", "()V"));
    bool ok = !env->ExceptionCheck();
    env->ExceptionClear();
    return ok;
}

// A YUV_420_888 frame's plane addresses, looked up once a frame.
struct Planes {
    const uint8_t *Y, *U, *V;

    Planes(JNIEnv *env, jobject yBuffer, jobject uBuffer, jobject vBuffer)
            : Y(static_cast<uint8_t *>(env->GetDirectBufferAddress(yBuffer))),
              U(static_cast<uint8_t *>(env->GetDirectBufferAddress(uBuffer))),
              V(static_cast<uint8_t *>(env->GetDirectBufferAddress(vBuffer))) {}
};

// One YUV_420_888 pixel to RGB (full range BT.601, as camera frames are). U and V share U's strides.
static void yuvToRgb(const Planes &planes, int x, int y, int yRowStride, int yPixelStride, int uRowStride,
                     int uPixelStride, float *rgb) {
    const uint8_t *Y = planes.Y, *U = planes.U, *V = planes.V;
    float luma = Y[y * yRowStride + x * yPixelStride];
    int chroma = (y / 2) * uRowStride + (x / 2) * uPixelStride;
    float u = U[chroma] - 128.f, v = V[chroma] - 128.f;
    float values[3] = {luma + 1.402f * v, luma - 0.344136f * u - 0.714136f * v, luma + 1.772f * u};
    for (int c = 0; c < 3; c++)
        rgb[c] = values[c] < 0 ? 0 : values[c] > 255 ? 255 : values[c];
}

extern "C" {

JNIEXPORT void JNICALL
Java_com_dranerex_vision_Feather_setup(JNIEnv *env, jobject, jobject manager) {
    if (assetManager != nullptr)
        env->DeleteGlobalRef(assetManager);
    assetManager = env->NewGlobalRef(manager);
}

JNIEXPORT jobject JNICALL
Java_com_dranerex_vision_Feather_loadModelFromAssets(JNIEnv *env, jobject, jstring modelPath, jstring statPath) {
    std::string net, stat;
    if (!readAsset(env, modelPath, net) || !readAsset(env, statPath, stat))
        return nullptr;
    // stat.t7: the input mean on one line, its std on the next, one value a channel.
    std::istringstream stats(stat);
    float mean[3], stdev[3];
    if (!(stats >> mean[0] >> mean[1] >> mean[2] >> stdev[0] >> stdev[1] >> stdev[2]))
        return nullptr;
    auto *engine = new ColourNet();
    if (!engine->build(net, mean, stdev)) {
        delete engine;
        return nullptr;
    }
    return env->NewDirectByteBuffer(engine, sizeof(ColourNet));
}

JNIEXPORT void JNICALL
Java_com_dranerex_vision_Model_prepareImage(JNIEnv *env, jobject, jint width, jint height, jobject yBuffer,
                                             jobject uBuffer, jobject vBuffer, jint yRowStride, jint yPixelStride,
                                             jint uRowStride, jint uPixelStride) {
    std::vector<uint8_t> frame(kSize * kSize * 3);
    Planes planes(env, yBuffer, uBuffer, vBuffer);
    float rgb[3];
    for (int y = 0; y < kSize; y++)
        for (int x = 0; x < kSize; x++) {
            yuvToRgb(planes, x * width / kSize, y * height / kSize, yRowStride,
                     yPixelStride, uRowStride, uPixelStride, rgb);
            for (int c = 0; c < 3; c++)
                frame[(y * kSize + x) * 3 + c] = static_cast<uint8_t>(rgb[c] + 0.5f);
        }
    std::lock_guard<std::mutex> guard(frameLock);
    sharedFrame.swap(frame);
}

JNIEXPORT jfloatArray JNICALL
Java_com_dranerex_vision_Model_processImage(JNIEnv *env, jobject, jobject enginePtr, jobject) {
    auto *engine = static_cast<ColourNet *>(env->GetDirectBufferAddress(enginePtr));
    const int pixels = kSize * kSize;
    std::vector<float> input(pixels * 3);
    {
        std::lock_guard<std::mutex> guard(frameLock);
        if (sharedFrame.empty())
            return env->NewFloatArray(0);
        for (int i = 0; i < pixels; i++)
            for (int c = 0; c < 3; c++)
                input[c * pixels + i] = (sharedFrame[i * 3 + c] / 255.f - engine->mean[c]) / engine->stdev[c];
    }
    std::vector<float> scores = engine->forward(input.data(), pixels);
    jfloatArray result = env->NewFloatArray(scores.size());
    env->SetFloatArrayRegion(result, 0, scores.size(), scores.data());
    return result;
}

static bool colourReady = false;
static int centreColour[3];

JNIEXPORT void JNICALL
Java_com_dranerex_vision_modes_ColorMode_prepareImage(JNIEnv *env, jobject, jint width, jint height, jobject yBuffer,
                                                       jobject uBuffer, jobject vBuffer, jint yRowStride,
                                                       jint yPixelStride, jint uRowStride, jint uPixelStride) {
    // The crosshair covers a small patch at the centre; its colour is the patch's average.
    int radius = std::max(1, std::min(width, height) / 40);
    Planes planes(env, yBuffer, uBuffer, vBuffer);
    float sum[3] = {0, 0, 0}, rgb[3];
    int count = 0;
    for (int y = height / 2 - radius; y <= height / 2 + radius; y++)
        for (int x = width / 2 - radius; x <= width / 2 + radius; x++, count++) {
            yuvToRgb(planes, x, y, yRowStride, yPixelStride, uRowStride, uPixelStride, rgb);
            for (int c = 0; c < 3; c++)
                sum[c] += rgb[c];
        }
    for (int c = 0; c < 3; c++)
        centreColour[c] = static_cast<int>(sum[c] / count + 0.5f);
    colourReady = true;
}

JNIEXPORT jstring JNICALL
Java_com_dranerex_vision_modes_ColorMode_processImage(JNIEnv *env, jobject) {
    if (!colourReady)
        return nullptr;
    std::string rgb = std::to_string(centreColour[0]) + "," + std::to_string(centreColour[1]) + "," +
                      std::to_string(centreColour[2]);
    return env->NewStringUTF(rgb.c_str());
}

// A bill is named when at least this many of its descriptors match the frame well.
static const int kMinGoodMatches = 20;
static std::vector<std::pair<std::string, cv::Mat>> bills;
static cv::Mat greyFrame;

// serialized_cash.sift: int32 count, then per bill int32 label length, the label, int32 rows,
// int32 cols and rows x cols float32 SIFT descriptors (little endian).
JNIEXPORT void JNICALL
Java_com_dranerex_vision_modes_CashMode_loadFromAssets(JNIEnv *env, jobject, jstring path) {
    std::string data;
    bills.clear();
    if (!readAsset(env, path, data))
        return;
    size_t at = 0;
    auto next = [&](void *to, size_t size) {
        if (at + size > data.size())
            return false;
        memcpy(to, data.data() + at, size);
        at += size;
        return true;
    };
    int32_t count = 0, length, rows, cols;
    next(&count, 4);
    for (int i = 0; i < count && next(&length, 4); i++) {
        std::string label(length, ' ');
        cv::Mat descriptors;
        if (!next(&label[0], length) || !next(&rows, 4) || !next(&cols, 4))
            return;
        descriptors.create(rows, cols, CV_32F);
        if (!next(descriptors.data, rows * cols * sizeof(float)))
            return;
        bills.emplace_back(label, descriptors);
    }
}

JNIEXPORT void JNICALL
Java_com_dranerex_vision_modes_CashMode_prepareImage(JNIEnv *env, jobject, jint width, jint height, jobject yBuffer,
                                                      jint yRowStride, jint yPixelStride) {
    auto *Y = static_cast<uint8_t *>(env->GetDirectBufferAddress(yBuffer));
    greyFrame.create(height, width, CV_8U);
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
            greyFrame.at<uint8_t>(y, x) = Y[y * yRowStride + x * yPixelStride];
}

JNIEXPORT jstring JNICALL
Java_com_dranerex_vision_modes_CashMode_processImage(JNIEnv *env, jobject) {
    if (greyFrame.empty() || bills.empty())
        return nullptr;
    std::vector<cv::KeyPoint> keypoints;
    cv::Mat descriptors;
    cv::SIFT::create()->detectAndCompute(greyFrame, cv::noArray(), keypoints, descriptors);
    if (descriptors.rows < 2)
        return nullptr;
    cv::BFMatcher matcher(cv::NORM_L2);
    const std::string *best = nullptr;
    int bestGood = kMinGoodMatches - 1;
    for (auto &bill : bills) {
        std::vector<std::vector<cv::DMatch>> matches;
        matcher.knnMatch(descriptors, bill.second, matches, 2);
        int good = 0;
        for (auto &m : matches)
            if (m.size() == 2 && m[0].distance < 0.75f * m[1].distance)
                good++;
        if (good > bestGood) {
            bestGood = good;
            best = &bill.first;
        }
    }
    return best == nullptr ? nullptr : env->NewStringUTF(best->c_str());
}

}
