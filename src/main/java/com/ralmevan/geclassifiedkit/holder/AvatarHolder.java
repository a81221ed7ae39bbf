package com.ralmevan.geclassifiedkit.holder;

import android.graphics.Bitmap;

/** A sign-up's avatar: the one picked from the gallery, and the one downloaded from the sign-in service. */
public class AvatarHolder {
    public Bitmap selected;
    public Bitmap downloaded;
}
