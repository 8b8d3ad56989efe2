// Stand-in for the ZBar decoder library (com.zbar.lib.ZbarManager over the native libzbar), which no
// registry serves: decodes the QR code in the given grey (Y) plane, within the crop rectangle, with
// the served ZXing core instead of the native scanner; returns the text, or null when none is found.
package com.zbar.lib;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

public class ZbarManager {

    public String decode(byte[] data, int width, int height, boolean isCrop, int x, int y, int cwidth, int cheight) {
        if (!isCrop) {
            x = 0;
            y = 0;
            cwidth = width;
            cheight = height;
        }
        // A crop outside the frame would make the source throw: keep it inside.
        x = Math.max(0, Math.min(x, width - 1));
        y = Math.max(0, Math.min(y, height - 1));
        cwidth = Math.max(1, Math.min(cwidth, width - x));
        cheight = Math.max(1, Math.min(cheight, height - y));
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, x, y, cwidth, cheight, false);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
