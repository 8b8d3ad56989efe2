/*
 * Loads a binary filter file once into a shared instance: a seven-value header of sizes and class
 * counts, then a table of integer coefficients that it scales to floats and widens for four
 * channels. loadFilter reads the whole file and passes the bytes to parseFilter. It marks the
 * instance loaded only if parsing returned normally. The getters then expose the header values and
 * the float table, which ShaderProvider.configure copies.
 */
package com.telvelia.sdk.gl;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

public class FilterInfo {

    private static FilterInfo instance;

    private File filterFile = null;

    /**
     * Fixed at 4; parseFilter repeats every source row, and every triple of coefficients, this
     * many times.
     */
    private int channels = 4;
    private int zoomFactor = 1;
    private int patchSize;
    private int ctSize;
    private int qangle;
    private int qcoherence;
    private int qstrength;

    private float[] filterData;
    /**
     * Per-channel row width in floats: patchSize squared rounded up to a multiple of 3, times
     * zoomFactor squared.
     */
    private int rowLength;
    private int filterCount;

    private FilterInfo() {}

    /**
     * Lazily creates the single instance; synchronized so two threads cannot each create one.
     */
    public static synchronized FilterInfo getInstance() {
        if (instance == null) {
            instance = new FilterInfo();
        }
        return instance;
    }

    private void parseFilter(byte[] bytes) {
        short[] data = toShortArray(bytes);

        zoomFactor = data[0];
        patchSize = data[1];
        ctSize = data[2];
        qangle = data[3];
        qcoherence = data[4];
        qstrength = data[5];
        // Divisor applied to every coefficient below, so the file stores each coefficient as an
        // integer scaled by this ratio.
        float ratio = data[6];

        Log.i("TelveLiaFilterInfo", "mZoomFactor = " + zoomFactor
                + ", mPatchSize = " + patchSize
                + ", mCtSize = " + ctSize
                + ", mQangle = " + qangle
                + ", mQcoherence = " + qcoherence
                + ", mQstrength = " + qstrength
                + ", ratio = " + ratio);

        int rawLength = patchSize * patchSize;
        int rowSize = zoomFactor * rawLength * zoomFactor;
        // Example: patchSize 11 gives rawLength 121, rounded up to 123 coefficients (41 triples);
        // with zoomFactor 2 that makes rowLength 492, while the unpadded rowSize is 484.
        rowLength = (rawLength + 3 - 1) / 3 * zoomFactor * zoomFactor * 3;
        // One filter per angle, strength and coherence class, e.g. 24 * 3 * 3 = 216.
        filterCount = qcoherence * qstrength * qangle;

        short[] temp = Arrays.copyOfRange(data, 7, data.length);
        // Each source filter becomes channels output rows of rowLength * channels floats, so the
        // table is channels squared times the padded size.
        filterData = new float[rowLength * filterCount * channels * channels];
        // When rawLength is a multiple of 3, rowLength equals rowSize and each source row is
        // copied whole. j / channels repeats each source row for 4 output rows, and k / 12 * 3 + k
        // % 3 repeats each coefficient triple 4 times; e.g. k = 13 reads source offset 4.
        if (rawLength % 3 == 0) {
            for (int j = 0; j < filterCount * channels; j++) {
                for (int k = 0; k < rowLength * channels; k++) {
                    filterData[j * rowLength * channels + k] = temp[(j / channels) * rowLength + k / (channels * 3) * 3 + k % 3] / ratio;
                }
            }
        } else {
            // Without a multiple of 3, slots at or past length in each rowLength segment take the
            // last coefficient of block k / rowLength. Earlier slots index the rowSize-strided
            // source with the triple index k / 12 adjusted by the segment number k / rowLength.
            int length = rawLength - 1;
            length = zoomFactor * zoomFactor * length;
            for (int j = 0; j < filterCount * channels; j++) {
                for (int k = 0; k < rowLength * channels; k++) {
                    if (k % rowLength < length) {
                        filterData[j * rowLength * channels + k] = temp[(j / channels) * rowSize + (k / (channels * 3) - k / rowLength) * 3 + k % 3 + k / rowLength] / ratio;
                    } else {
                        filterData[j * rowLength * channels + k] = temp[(j / channels) * rowSize + (k / rowLength + 1) * rawLength - 1] / ratio;
                    }
                }
            }
        }
    }

    /**
     * Pairs bytes little-endian, low byte first, so bytes 0x34, 0x12 become 0x1234; an odd
     * trailing byte is dropped.
     */
    private short[] toShortArray(byte[] data) {
        short[] data_new = new short[data.length >> 1];
        for(int i = 0; i < (data.length >> 1); i++){
            data_new[i] = (short) ((data[i * 2 + 1] & 0xff) << 8 | (data[i * 2] & 0xff));
        }
        return data_new;
    }

    public void loadFilter(File filterFile) {
        // Only the first successful load is kept; later calls return at once, even with a
        // different file.
        if (this.filterFile != null) {
            return;
        }
        if (filterFile == null) {
            return;
        }
        try {
            InputStream inputStream = new FileInputStream(filterFile);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = inputStream.read()) != -1) {
                out.write(b);
            }
            byte[] filterContent = out.toByteArray();
            out.close();
            inputStream.close();
            parseFilter(filterContent);
            // Set only after parseFilter returns, so a failed read or parse leaves isLoaded false
            // and a later call can retry.
            this.filterFile = filterFile;
        } catch (Exception e) {
            Log.i("TelveLiaFilterInfo", "initGL filter file exception: msg = " + e.getMessage());
            e.printStackTrace();
        }
    }

    public int getChannels() {
        return channels;
    }

    public int getZoomFactor() {
        return zoomFactor;
    }

    public int getPatchSize() {
        return patchSize;
    }

    public int getCtSize() {
        return ctSize;
    }

    public int getQangle() {
        return qangle;
    }

    public int getQstrength() {
        return qstrength;
    }

    public int getQcoherence() {
        return qcoherence;
    }

    public float[] getFilterData() {
        return filterData;
    }

    public int getRowLength() {
        return rowLength;
    }

    public int getFilterCount() {
        return filterCount;
    }

    public boolean isLoaded() {
        return filterFile != null;
    }
}
