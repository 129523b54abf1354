/*
 * Server reply whose data is a single InviteUser, read through getData.
 */
package com.android.tools;

public class ConfigResponse extends BaseResponse {

    public InviteUser getData() {
        return data;
    }

    private InviteUser data;
}
