/*
 * Public entry point that wraps an image classifier. The nested Builder collects input size, label
 * count, color mode, normalization and ordering, and build copies them into a config that starts
 * at 224 by 224. downloadDefaultModel fetches model files and reports the result asynchronously
 * through the listener. loadModel must then be called with a file name before recognize, which
 * otherwise throws. recognize runs inference, copies the scores into a list and optionally
 * reverses it; close releases the underlying interpreter.
 */
package com.model.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.model.classifier.ImageClassifier;
import com.model.data.ClassifierConfig;
import com.model.data.Normalization;
import com.model.download.ModelManager;
import com.model.error.ClassifierException;
import com.melvarex.util.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Classifier {

    /**
     * The ImageClassifier stores this same object, so builder values must be in place before
     * loadModel creates it.
     */
    private ClassifierConfig config;
    private Context context;
    private ImageClassifier imageClassifier;
    private List<String> labels;
    private boolean reverseOrder;
    /**
     * Milliseconds of the last inference, copied from ImageClassifier after each classify call;
     * stays 0 until the first run.
     */
    private long inferenceTime;

    /**
     * Private so that instances come only from Builder.build, which overwrites the config fields
     * after this constructor sets the 224 by 224 default.
     */
    private Classifier(Context context) {
        this.imageClassifier = null;
        this.reverseOrder = false;
        this.inferenceTime = 0;
        this.context = context;
        this.config = new ClassifierConfig(224, 224);
    }

    /**
     * @param bitmap bitmap of the image
     * @return scores as List<Float> of elements with index from every probability of corresponding label.
     */

    private List<Float> runInference(Bitmap bitmap) {
        // Guards calls made before loadModel has created the classifier.
        if (this.imageClassifier == null) {
            throw new ClassifierException("Classifier not initialized.");
        }
        // The returned array is the classifier's reusable output row, so its values are copied
        // into a new list instead of keeping the array.
        float[] scores = this.imageClassifier.classify(bitmap);
        this.inferenceTime = this.imageClassifier.getInferenceTime();
        List<Float> results = new ArrayList();
        for (float score : scores) {
            results.add(score);
        }
        return results;
    }

    /**
     * Scores keep label index order unless reverseOrder is set; for example [0.1, 0.9] becomes
     * [0.9, 0.1] when reversed. Throws ClassifierException if no model has been loaded.
     */
    public List<Float> recognize(Bitmap bitmap) {
        List<Float> ranks = runInference(bitmap);
        if (this.reverseOrder) {
            Collections.reverse(ranks);
        }
        return ranks;
    }

    /**
     * Does nothing when no model was loaded; after closing, recognize throws, because the
     * classifier's interpreter has been cleared.
     */
    public void close() {
        if (imageClassifier != null) {
            imageClassifier.close();
        }
    }

    /**
     * Hands an embedded release description to ModelManager, which picks the release for version
     * 1.0.0, checks local files by checksum and downloads missing ones. Results arrive on listener
     * callbacks, possibly on the HTTP client's worker threads.
     */
    public void downloadDefaultModel(ClassifierListener listener) {
        Logger2.debug("TFLite", "init default nsfw model from net");
        ModelManager manager = new ModelManager();
        manager.loadModels(this.context,
                "{\n" +
                "  \"projectInfo\": {\n" +
                "    \"platform\": \"Android\",\n" +
                "    \"packageName\": \"com.dlframe\",\n" +
                "    \"title\": \"DLFrame\",\n" +
                "    \"repo\": \"empty\",\n" +
                "    \"developers\": [],\n" +
                "    \"description\": \"model files for deep learning framework\",\n" +
                "    \"offline_groups\": [],\n" +
                "    \"risk_groups\": []\n" +
                "  },\n" +
                "  \"releases\": [\n" +
                "    {\n" +
                "      \"pkgInfo\": {\n" +
                "        \"versionCode\": 10000,\n" +
                "        \"versionName\": \"1.0.0\",\n" +
                "        \"fileSize\": 23587396,\n" +
                "        \"checksum\": \"6500371faeff3ce2bd6ac16a49fa42a0ad72872611c7d70a6774aff8e828fc6a\",\n" +
                "        \"installerURL\": \"http://models.example/apks/releases/20171120/" +
                "6500371faeff3ce2bd6ac16a49fa42a0ad72872611c7d70a6774aff8e828fc6a" +
                "nsfw.tflite\",\n" +
                "        \"releaseNote\": \"Default release node...\",\n" +
                "        \"support_abis\": [],\n" +
                "        \"groups\": []\n" +
                "      }\n" +
                "    }\n" +
                "  ],\n" +
                "  \"client_groups\": []\n" +
                "}", "1.0.0",listener);
    }

    /**
     * Creates the classifier from a file name resolved inside the library directory, using the
     * config as it stands now.
     */
    public void loadModel(String path) {
        this.imageClassifier = new ImageClassifier(this.context, path, this.config, true);
    }

    /**
     * Collects settings for build: label size is required, and input size falls back to 224 by
     * 224. Color mode defaults to 2, channel order to 601, scale to 1, and logging is on.
     */
    public static class Builder {
        private int labelSize;
        private List<String> labels;
        private boolean reverseOrder;
        private int inputWidth;
        private int inputHeight;
        private Normalization normalization;
        private int colorMode;
        private int channelOrder;
        private float scale;
        private boolean logging;
        private Context context;

        public Builder(Context context) {
            this.context = context;
            this.labelSize = 0;
            this.labels = null;
            this.reverseOrder = false;
            this.inputWidth = 0;
            this.inputHeight = 0;
            this.normalization = null;
            this.colorMode = 2;
            this.channelOrder = 601;
            this.scale = 1.0f;
            this.logging = true;
        }

        /**
         * These means are subtracted from each channel before dividing by scale, only in the float
         * color modes.
         */
        public Builder setNormalization(float meanred, float meanGreen, float meanBlue) {
            this.normalization = new Normalization(meanred, meanGreen, meanBlue);
            return this;
        }

        public Builder setLabelSize(int labelSize) {
            this.labelSize = labelSize;
            return this;
        }

        public Builder setInputSize(int width, int height) {
            this.inputWidth = width;
            this.inputHeight = height;
            return this;
        }

        public Builder setReverseOrder(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
            return this;
        }

        public Classifier build() {
            // A zero label size would give the model output array no columns, so build refuses it.
            if (this.labelSize == 0) {
                throw new ClassifierException("Label size not set");
            }
            Classifier instance = new Classifier(this.context);
            instance.config.setLabelSize(this.labelSize);
            instance.labels = this.labels;
            // Both sides must be non-zero to override the default; setInputSize(0, 300) keeps 224
            // by 224.
            if (!(this.inputWidth == 0 || this.inputHeight == 0)) {
                instance.config.setWidth(this.inputWidth);
                instance.config.setHeight(this.inputHeight);
            }
            instance.config.setNormalization(this.normalization);
            instance.config.setColorMode(this.colorMode);
            instance.config.setChannelOrder(this.channelOrder);
            instance.config.setScale(this.scale);
            instance.reverseOrder = this.reverseOrder;
            // Logging is switched through a static call, so it affects every instance rather than
            // just this one.
            Logger2.setEnabled(this.logging);
            return instance;
        }

        /**
         * Any value other than 1 or 2 maps to 3; for example 5 becomes 3, which ImageClassifier
         * packs like 2, as four-byte floats.
         */
        public Builder setColorMode(int actualMode) {
            int colorMode;
            switch (actualMode) {
                case 1:
                    colorMode = 1;
                    break;
                case 2:
                    colorMode = 2;
                    break;
                default:
                    colorMode = 3;
                    break;
            }
            this.colorMode = colorMode;
            return this;
        }
    }
}
