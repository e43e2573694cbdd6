package com.zenririo.tcsdk.voc.openapi;

import android.content.Context;

import com.zenririo.tcsdk.voc.conf.ConfServiceImpl;
import com.zenririo.tcsdk.voc.conf.user.LoginUser;

/**
 * Entry point of the SDK for an account (tel) and its password.
 */
public class ITCApiCreator {

    /**
     * Each call builds a new ConfServiceImpl; tel becomes the LoginUser's account.
     */
    public static ITCApi create(Context context, String tel, String pwd) {
        return new ConfServiceImpl(context, new LoginUser(tel, pwd));
    }
}
