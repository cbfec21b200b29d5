package com.belrito.android.common.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Base activity that finishes itself when no UC configuration exists, unless a subclass opts out
 * through isLoginExempt.
 */
public class BaseActivity2 extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Close the activity unless it is exempt or a configuration is available.
        if (!isLoginExempt() && !ClientCommonApplication.getInstance().hasUcConfiguration()) finish();
    }

    /**
     * isLoginExempt provides the marker to tell whether the class should always be active, irrespective of being logged in 
     * or out, where overriding to return true provides the benefit of the base class is bypassing the fact we might 
     * not be logged in and inadvertantly applying a teardown of the activity.
     * @return - true if this activity should always be active irrespective of being logged in or out, false otherwise to tear down
     * the incorporating activity on logout.
     */
    protected boolean isLoginExempt()
    {
        return false;
    }
}
