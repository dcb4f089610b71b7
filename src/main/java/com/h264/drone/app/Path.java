package com.h264.drone.app;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names the files that photos and local recordings are written to, in the app's photo and video
 * folders on external storage.
 */
public class Path {
    private Context context = null;

    public Path(Context context) {
        this.context = context;
    }

    public String getPhotoPath() {
        return newFile("photo", ".jpg");
    }

    public String getVideoPath() {
        return newFile("video", ".mp4");
    }

    private String newFile(String folder, String ext) {
        // getExternalFilesDir creates the folder when it is missing.
        File dir = context.getExternalFilesDir(folder);
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, name + ext).getPath();
    }
}
