/*
 * Defines an Android activity that hosts Flutter content, adding nothing to what FlutterActivity
 * already does.
 */
package com.selbevik.washeng.waqu

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {}
