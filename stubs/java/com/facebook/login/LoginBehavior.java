// Stand-in for the Facebook SDK (login): how to log in; the stand-in login ignores it.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
