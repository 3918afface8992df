// Stand-in for the games sign-in helper's listener (BaseGameUtils' GameHelperListener).
package com.common.util;

public interface GameHelperListener {
    void onSignInFailed();

    void onSignInSucceeded();
}
