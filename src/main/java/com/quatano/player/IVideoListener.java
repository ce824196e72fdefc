/*
 * Receives each rendered frame as a bitmap with its width and height.
 */
package com.quatano.player;

import android.graphics.Bitmap;

public interface IVideoListener {
    void onVideo(Bitmap bitmap, int width, int height);
}
