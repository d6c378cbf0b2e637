/*
 * Fields are private, snake_case and have only getters, so only deserialization by field name
 * fills them; unset fields stay 0 or null.
 */
package com.velletia.camera.core.data;

import java.io.Serializable;

/**
 * One dress (face-swap) video of the video_list reply, filled by Gson and passed between screens.
 */
public class DressInfo implements Serializable {
    private int id;
    private String name;
    private String video_url;
    private String cover_image_url;
    private String image_url;

    public int getId() { return id; }

    public String getName() { return name; }

    public String getVideo_url() { return video_url; }

    public String getCover_image_url() { return cover_image_url; }

    public String getImage_url() { return image_url; }
}
