package com.welritor.vr.androidmanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * JSON and icon conversions for Unity, and the system packages that the launcher lists.
 */
public class Utils {

    // System packages shown in the app list, first and typed System.
    private static final String[] WHITE_LIST = {"org.chromium.chrome"};

    public static String objectToJson(Object obj) {
        // A new Gson per call; null fields are left out, as the tests' JSON shows for a missing
        // className.
        return new Gson().toJson(obj);
    }

    /**
     * Draws the drawable into a bitmap of its own size and returns it as PNG bytes.
     */
    public static byte[] drawable2Byte(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // Drawables with no intrinsic size report -1, and createBitmap throws on a size of 0 or
        // less, so each side is at least 1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static ArrayList<String> getWhiteList() {
        // A new list on each call, so callers may change it without touching WHITE_LIST.
        return new ArrayList<>(Arrays.asList(WHITE_LIST));
    }
}
