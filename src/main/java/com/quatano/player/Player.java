package com.quatano.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * A view that plays one stream. VideoView is the player the screen creates.
 */
public abstract class Player extends View {

    public Player(Context context) {
        super(context);
    }

    public abstract boolean play(String url, int channel, int subStream, StreamTypez streamType);

    public abstract void stop();

    public abstract Bitmap getBitmap();

    public abstract void setShowSize(int width, int height);

    public abstract void ptz(String chars);
}
