// Makes src/main/assets/cash_train/serialized_cash.sift, in the form CashMode's loadFromAssets reads,
// from one picture a bill named LABEL.png:
// g++ -o train_cash train_cash.cpp $(pkg-config --cflags --libs opencv4) && ./train_cash OUT BILL.png...
#include <cstdint>
#include <fstream>
#include <string>

#include <opencv2/features2d.hpp>
#include <opencv2/imgcodecs.hpp>

int main(int argc, char **argv) {
    std::ofstream out(argv[1], std::ios::binary);
    int32_t count = argc - 2;
    out.write(reinterpret_cast<char *>(&count), 4);
    for (int i = 2; i < argc; i++) {
        std::string path = argv[i];
        std::string label = path.substr(path.find_last_of('/') + 1);
        label = label.substr(0, label.find('.'));
        std::vector<cv::KeyPoint> keypoints;
        cv::Mat descriptors;
        cv::SIFT::create(400)->detectAndCompute(cv::imread(path, cv::IMREAD_GRAYSCALE), cv::noArray(), keypoints, descriptors);
        int32_t length = label.size(), rows = descriptors.rows, cols = descriptors.cols;
        out.write(reinterpret_cast<char *>(&length), 4);
        out.write(label.data(), length);
        out.write(reinterpret_cast<char *>(&rows), 4);
        out.write(reinterpret_cast<char *>(&cols), 4);
        out.write(reinterpret_cast<char *>(descriptors.data), rows * cols * sizeof(float));
    }
}
