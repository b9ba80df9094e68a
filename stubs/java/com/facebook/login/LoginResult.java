// Stand-in for the Facebook SDK (login): the result of a successful login; the callers read nothing from it.
package com.facebook.login;

public class LoginResult {

    LoginResult() {
    }
}
