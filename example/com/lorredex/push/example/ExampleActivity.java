package com.lorredex.push.example;

import android.app.Activity;

/**
 * The example app's activity: notifications open it.
 */
public class ExampleActivity extends Activity {
}
