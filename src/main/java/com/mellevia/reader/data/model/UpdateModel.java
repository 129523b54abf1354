package com.mellevia.reader.data.model;

import java.io.Serializable;

/**
 * The update offer carried by the online parameter UPDATE_PARAM.
 */
public class UpdateModel implements Serializable {
}
