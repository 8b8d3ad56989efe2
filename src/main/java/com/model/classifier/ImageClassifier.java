/*
 * Memory-maps a model file into a TensorFlow Lite interpreter. The constructor sizes a pixel
 * array, a direct input buffer and a one-row output array from the shared config, and every call
 * reuses them. classify packs the bitmap into the input buffer according to color mode,
 * normalization, scale and channel order. It then runs the interpreter, records the elapsed time
 * and returns the output row. close clears the interpreter, so later classify calls throw.
 */
package com.model.classifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.model.data.ClassifierConfig;
import com.model.error.ClassifierException;
import com.melvarex.util.LibraryDirs;
import com.melvarex.util.Logger2;

import org.tensorflow.lite.Interpreter;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Runs a TensorFlow Lite image classification model on bitmaps.
 */
public class ImageClassifier {
    /**
     * The caller holds the same object, and pixel packing reads it on every call, so later changes
     * to it alter the packing.
     */
    private ClassifierConfig config;
    private Interpreter interpreter;
    private long inferenceTime = 0;
    /**
     * One ARGB int per input pixel, sized width times height at construction.
     */
    private int intValues[];

    /*
     * bytesPerChannel change with colorMode
     * colorMode == 1 bytesPerChannel = 1;
     *   */
    private int bytesPerChannel = 4; // a 32-bit float value requires 4 bytes
    private ByteBuffer imageData = null;
    /**
     * Shape {1, labelSize}; the interpreter overwrites row 0 on each run, and classify returns
     * that same row.
     */
    private float[][] output = null;

    /**
     * When modelFromDir is true the identifier is resolved inside the library directory; when
     * false it is treated as a full path. Buffer size example: batch 1, 224 by 224, 3 channels and
     * 4 bytes give 602112 bytes, while color mode 1 gives 150528.
     */
    public ImageClassifier(Context context, String modelIdentifier, ClassifierConfig classifierConfig, boolean modelFromDir) {
        config = classifierConfig;
        if (modelFromDir) {
            interpreter = new Interpreter(loadModelFromDir(context, modelIdentifier));
        } else {
            interpreter = new Interpreter(loadModelFromPath(context, modelIdentifier));
        }
        intValues = new int[classifierConfig.getWidth() * classifierConfig.getHeight()];
        setBytesPerChannel(classifierConfig.getColorMode());
        imageData =
                ByteBuffer.allocateDirect(
                        classifierConfig.getBatchSize()
                                * classifierConfig.getWidth()
                                * classifierConfig.getHeight()
                                * 3
                                * bytesPerChannel);
        // The interpreter reads multi-byte floats in native byte order, so the input buffer must
        // use the same order.
        imageData.order(ByteOrder.nativeOrder());
        Logger2.debug("ImageClassifier", "ImageClassifier imageData length = " + imageData.array().length);
        int[] shape = {1, classifierConfig.getLabelSize()};
        output = (float[][]) Array.newInstance(Float.TYPE, shape);
        Logger2.debug("ImageClassifier", "Created a Tensorflow Lite Image Classifier.");
    }

    /**
     * Maps the file read-only, so the interpreter reads the weights without copying them onto the
     * heap. Any exception, checked or not, is rethrown unchanged through sneakyThrow.
     */
    private MappedByteBuffer loadModelFromDir(Context context, String dirPath) {
        try {
            FileInputStream inputStream = new FileInputStream(LibraryDirs.getLibsDir(context).getAbsolutePath() + File.separator + dirPath);
            FileChannel channel = inputStream.getChannel();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Only mode 1 uses one byte per channel, holding raw 8-bit values; every other mode writes
     * four-byte floats.
     */
    private void setBytesPerChannel(int actualMode) {
        switch (actualMode) {
            case 1:
                bytesPerChannel = 1;
                break;
            case 2:
                bytesPerChannel = 4;
                break;
            default:
                bytesPerChannel = 4;
                break;
        }
    }

    private MappedByteBuffer loadModelFromPath(Context context, String path) {
        try {
            FileInputStream inputStream = new FileInputStream(path);
            FileChannel fileChannel = inputStream.getChannel();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Writes three channel values per pixel; pixel simply walks intValues in order, and the loop
     * bounds multiply to width times height. The buffer is rewound first, so each call overwrites
     * it from the start. Float example with means of 127.5 and a scale of 127.5: red 200 becomes
     * (200 - 127.5) / 127.5 = 0.5686.
     */
    private void convertBitmapToByteBuffer(Bitmap bitmap) {
        float b;
        float g;
        float r;
        if (this.imageData == null) {
            return;
        }
        this.imageData.rewind();
        // The stride equals the bitmap width; the bitmap must match the configured size, because
        // intValues has exactly width times height slots.
        bitmap.getPixels(this.intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Logger2.debug("ImageClassifier", "imageData length = " + this.imageData.array().length);
        int pixel = 0;
        for (int i = 0; i < this.config.getWidth(); i++) {
            int j = 0;
            while (j < this.config.getHeight()) {
                int next = pixel + 1;
                int val = this.intValues[pixel];
                if (this.config.getColorMode() == 1) {
                    // In an ARGB int, bits 16-23 hold red, 8-15 green and 0-7 blue; alpha is
                    // dropped.
                    this.imageData.put((byte) ((val >> 16) & 255));
                    this.imageData.put((byte) ((val >> 8) & 255));
                    this.imageData.put((byte) (val & 255));
                } else if (this.config.getColorMode() == 2 || this.config.getColorMode() == 3) {
                    r = (float) ((val >> 16) & 255);
                    g = (float) ((val >> 8) & 255);
                    b = (float) (val & 255);
                    if (this.config.getNormalization() != null) {
                        b -= this.config.getNormalization().getMeanBlue();
                        g -= this.config.getNormalization().getMeanGreen();
                        r -= this.config.getNormalization().getMeanRed();

                    }
                    // With the builder's default scale of 1, values stay at 0..255 minus the
                    // means.
                    b /= this.config.getScale();
                    g /= this.config.getScale();
                    r /= this.config.getScale();
                    // 602 writes blue, green, red; 601 writes red, green, blue.
                    if (this.config.getChannelOrder() == 602) {
                        this.imageData.putFloat(b);
                        this.imageData.putFloat(g);
                        this.imageData.putFloat(r);
                    } else if (this.config.getChannelOrder() == 601) {
                        this.imageData.putFloat(r);
                        this.imageData.putFloat(g);
                        this.imageData.putFloat(b);
                    }
                }
                j++;
                pixel = next;
            }
        }
    }

    /**
     * Releases the interpreter's native resources; nulling the field makes classify throw
     * afterwards.
     */
    public void close() {
        this.interpreter.close();
        this.interpreter = null;
    }

    /**
     * Input is packed before timing starts, so inferenceTime covers only interpreter.run. The
     * returned array is reused by the next call, so callers that keep results must copy them.
     */
    public float[] classify(Bitmap bitmap) {
        if (this.interpreter == null) {
            Logger2.error("ImageClassifier", "Image classifier has not been initialized; Skipped.");
            throw new ClassifierException("classifier not initialized");
        }
        convertBitmapToByteBuffer(bitmap);
        long startTime = SystemClock.uptimeMillis();
        ByteBuffer bb = ByteBuffer.wrap(this.imageData.array());
        bb.order(ByteOrder.nativeOrder());
        this.interpreter.run(this.imageData, this.output);
        this.inferenceTime = SystemClock.uptimeMillis() - startTime;
        Logger2.debug("ImageClassifier", "Timecost to run model inference: " + Long.toString(this.inferenceTime));
        return this.output[0];
    }

    public long getInferenceTime() {
        return this.inferenceTime;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is unchecked, so the original throwable escapes as it is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
