// Stand-in for ChatKit (com.stfalcon:chatkit) ImageLoader: the callback the lists use to load pictures.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {

    void loadImage(ImageView imageView, String url, Object payload);
}
