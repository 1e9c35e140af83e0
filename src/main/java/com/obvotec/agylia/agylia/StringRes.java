/*
 * Maps code-facing names onto Android string resource ids. Each constant copies one R.string id,
 * which callers pass to getString. If a resource is renamed, only the right-hand side changes.
 */
package com.obvotec.agylia.agylia;

/**
 * Strings, by the names the code uses.
 */
public final class StringRes {
    public static final int content_description_text = R.string.content_description_text;
    public static final int email_hint = R.string.email_hint;
    public static final int enrolMessage = R.string.enrolMessage;
    public static final int enrolPositive = R.string.enrolPositive;
    public static final int loginRequired = R.string.loginRequired;
    public static final int password_error = R.string.password_error;
    public static final int password_regex = R.string.password_regex;
    public static final int registerInterest = R.string.registerInterest;
    public static final int registered = R.string.registered;
    public static final int unenrolMessage = R.string.unenrolMessage;
    public static final int unenrolPositive = R.string.unenrolPositive;
}
