package com.elsalia.ncspdc.utilities;

import android.os.Environment;

import java.io.File;

public class FileUtility
{
    /**
     * The public Download folder, created if absent. OTA files are downloaded into it and the
     * *_update files are looked up there.
     */
    public static File getOTAPublicDirectory()
    {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * True when the file is gone afterwards, so a file that never existed also gives true.
     */
    public boolean deleteFile(String path)
    {
        File file = new File(path);
        return !file.exists() || file.delete();
    }
}
