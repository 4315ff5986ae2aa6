package com.elnemex.utility;

import com.elnemex.models.Photo;

/**
 * Told when the user flips the like of a gallery photo; value is the new like state.
 */
public interface LikeListener {
    void onClickOnLikeListener(int position, Photo photo, boolean value);
}
