/*
 * Stand-in for the support library's AppCompatActivity (appcompat-v7), which no package registry
 * here serves. The app's activities use only what the served support-v4 FragmentActivity has.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Empty, so appcompat-v7's additions, such as getSupportActionBar, are missing.
 */
public class AppCompatActivity extends FragmentActivity {
}
