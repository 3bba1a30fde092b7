// Stand-in for the neural-network engine that native-lib runs (no registry serves it).
// A "network" here is plain text: a line "sharpness width", then one reference colour "r g b"
// (0..255) a category, in categories.txt order; lines starting with # are comments. Its input is
// the normalised 3 x H x W frame; each category's score is a softmax over how near the frame's
// mean colour lies to that category's reference, normalised with the same mean and std.
#pragma once

#include <cmath>
#include <sstream>
#include <string>
#include <vector>

struct ColourNet {
    float mean[3], stdev[3];
    float sharpness = 0, width = 1;
    std::vector<float> references;  // normalised, three a category

    bool build(const std::string &net, const float *inputMean, const float *inputStdev) {
        std::istringstream lines(net);
        std::string line;
        std::vector<float> numbers;
        for (int c = 0; c < 3; c++) {
            mean[c] = inputMean[c];
            stdev[c] = inputStdev[c];
        }
        while (std::getline(lines, line)) {
            if (line.empty() || line[0] == '#')
                continue;
            std::istringstream values(line);
            float v;
            while (values >> v)
                numbers.push_back(v);
        }
        if (numbers.size() < 5 || (numbers.size() - 2) % 3 != 0)
            return false;
        sharpness = numbers[0];
        width = numbers[1];
        for (size_t i = 2; i < numbers.size(); i++)
            references.push_back((numbers[i] / 255.f - mean[(i - 2) % 3]) / stdev[(i - 2) % 3]);
        return true;
    }

    std::vector<float> forward(const float *input, int pixels) const {
        float frame[3] = {0, 0, 0};
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < pixels; i++)
                frame[c] += input[c * pixels + i];
            frame[c] /= pixels;
        }
        size_t categories = references.size() / 3;
        std::vector<float> scores(categories);
        float sum = 0;
        for (size_t k = 0; k < categories; k++) {
            float distance = 0;
            for (int c = 0; c < 3; c++)
                distance += (frame[c] - references[k * 3 + c]) * (frame[c] - references[k * 3 + c]);
            scores[k] = std::exp(sharpness * std::exp(-distance / width));
            sum += scores[k];
        }
        for (float &score : scores)
            score /= sum;
        return scores;
    }
};
