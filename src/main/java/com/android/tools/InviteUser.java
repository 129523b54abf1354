/*
 * Invited-user record with ID, invite code and gender. Only the boxed ID is readable, and it may
 * be null.
 */
package com.android.tools;

import java.io.Serializable;

public class InviteUser implements Serializable {

    /**
     * 用户id
     */
    private Integer id;

    /**
     * 邀请码
     */
    private String invite_code;

    /**
     * 性别
     */
    private Integer gender;

    public Integer getId() {
        return id;
    }
}
