/*
 * Callback for an image download: the bitmap with its name and view, or a failure.
 */
package com.alnora.gsjyg.total.imagedownloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageDownloadedReturn {
    void onSuccess(Bitmap bmp, Object name, ImageView iv, boolean isFromMemory);

    void onFailed();
}
