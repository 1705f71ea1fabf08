/*
 * Shared strings: the site's base and post URLs, the local broadcast action for a lost connection,
 * a notification name and channel, and custom intent action names for profile, conversation and
 * login.
 */
package com.callefen.my6love;

public class Constants {
    public static final String ADDRESS = "https://www.datingsite.example/";
    public static final String ADDRESS_POST = "https://www.datingsite.example/post/";
    public static final String NOTIFICATION_NAME = "notifier";
    static final String NO_INTERNET = "No internet connection";
    static final String NOTIFICATION_CHANNEL = "rwh";
    public static final String ACTION_PROFILE = "com.callefen.my6love.PROFILE";
    public static final String ACTION_CONVERSATION = "com.callefen.my6love.CONVERSATION";
    public static final String ACTION_LOGIN = "com.callefen.my6love.LOGIN";

}
