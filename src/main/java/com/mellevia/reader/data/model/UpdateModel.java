package com.mellevia.reader.data.model;

import java.io.Serializable;

/**
 * The update offer carried by the online parameter UPDATE_PARAM, in the shape of the update
 * check answer.
 */
public class UpdateModel implements Serializable {
    private String update;
    private String version;
    private String update_log;
    private String path;
    private String new_md5;
    private boolean delta;
    private String origin;
    private String patch_md5;
    private String size;
    private String target_size;
}
