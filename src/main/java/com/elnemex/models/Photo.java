package com.elnemex.models;

import java.io.Serializable;

/**
 * One photo of an event gallery. The field names are the JSON keys, both of the gallery replies
 * and of the Gson list that travels in the "gallery" extra.
 */
public class Photo implements Serializable {

    private String photo_id;
    /** Full-size image URL. */
    private String path;
    private String path_thumb;
    /** "yyyy-MM-dd HH:mm:ss" */
    private String timestamp;
    private int likes;
    /** true when the current user likes the photo. */
    private boolean like;
    private boolean is_favourite;

    public Photo() {
    }

    public String getPhoto_id() {
        return photo_id;
    }

    public void setPhoto_id(String photo_id) {
        this.photo_id = photo_id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath_thumb() {
        return path_thumb;
    }

    public void setPath_thumb(String path_thumb) {
        this.path_thumb = path_thumb;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public boolean is_favourite() {
        return is_favourite;
    }

    public void setIs_favourite(boolean is_favourite) {
        this.is_favourite = is_favourite;
    }
}
