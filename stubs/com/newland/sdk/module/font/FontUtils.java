// Stand-in for the device SDK's font helper: draws text as a 16-dot-high dot matrix, 16 columns
// per CJK character and 8 per other character, column bytes top half first, one bit per dot.
package com.newland.sdk.module.font;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

public class FontUtils {
    public byte[] getDot_16x16(Context context, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Paint paint = new Paint();
        paint.setTextSize(16);
        paint.setColor(Color.BLACK);
        for (char c : text.toCharArray()) {
            int width = c > 0xFF ? 16 : 8;
            Bitmap bitmap = Bitmap.createBitmap(width, 16, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawText(String.valueOf(c), 0, 14, paint);
            for (int half = 0; half < 2; half++) {
                for (int x = 0; x < width; x++) {
                    int bits = 0;
                    for (int y = 0; y < 8; y++) {
                        bits |= (Color.alpha(bitmap.getPixel(x, half * 8 + y)) > 127 ? 1 : 0) << y;
                    }
                    out.write(bits);
                }
            }
        }
        return out.toByteArray();
    }
}
