package torvinor.apk.Utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import torvinor.apk.R;

/**
 * Saves the screen of an activity as a PNG and offers it to other apps. The files go to the
 * pictures folder's Screenshots with the prefix bp01ScreenShot_, which the chart removes when it
 * is created from scratch.
 */
public class ScreenShot {
    private static final String LOG_TAG = "[ScreenShot]";

    /**
     * Returns the path of the saved PNG, or "" when the window has no size yet or the file can't
     * be written.
     */
    public static String snapShoot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // Before layout the decor view has a zero size. Bitmap.createBitmap throws for a width or
        // height of 0.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            Log.w(LOG_TAG, "#W The window has no size");
            return "";
        }

        // ARGB_8888 takes 4 bytes per pixel, so a 1080x1920 window needs about 8.3 MB. That memory
        // is freed in the finally block.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        // The isDirectory check comes first because mkdirs returns false for a folder that already
        // exists.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.w(LOG_TAG, "#W Can't create " + folder.getAbsolutePath());
            return "";
        }

        File file = new File(folder, "bp01ScreenShot_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value of 100.
            boolean bSaved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The stream is closed before the result is checked, so the file can still be deleted
            // if saving failed.
            out.close();
            if (!bSaved) {
                file.delete();
                return "";
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "#W Can't write " + file.getAbsolutePath() + ": " + e.getMessage());
            file.delete();
            return "";
        } finally {
            // Runs on every path once the bitmap exists. The bitmap can't be drawn or compressed
            // after recycle.
            bitmap.recycle();
        }

        return file.getAbsolutePath();
    }

    public static void shareImage(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        // path is the value snapShoot returned, which is not "".
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.Btn_select_share)));
    }
}
