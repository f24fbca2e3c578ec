/*
 * Abstract activity base implementing IAuthCallback that defines two string constants naming
 * authentication success and error outcomes.
 */
package com.bravarel.fragment.base;

import android.support.v4.app.FragmentActivity;

import com.bravarel.auth.IAuthCallback;

public abstract class AuthFragment  extends FragmentActivity implements IAuthCallback {
    public static final String AUTHENTICATED_SUCCESS = "authenticated_success";
    public static final String AUTHENTICATED_ERROR = "authenticated_error";
}
