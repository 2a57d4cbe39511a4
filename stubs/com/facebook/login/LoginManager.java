// Stand-in for Facebook Login's LoginManager (a sign-in service, so not used here). No Facebook session
// is ever opened in this build, so logging out has nothing to close.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
