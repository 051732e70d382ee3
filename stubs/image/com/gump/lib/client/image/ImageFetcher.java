/*
 * Stand-in for the maker's image library, which no registry serves: a small working replacement
 * with only the call this SDK makes. It downloads a picture into the app's cache folder.
 */
package com.gump.lib.client.image;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageFetcher {

    /**
     * Downloads url into the cache folder, one file per address, and returns that file.
     */
    public static File downloadBitmap(Context context, String url) throws IOException {
        File file = new File(context.getCacheDir(), "img_" + Integer.toHexString(url.hashCode()));
        InputStream in = new URL(url).openStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }
}
