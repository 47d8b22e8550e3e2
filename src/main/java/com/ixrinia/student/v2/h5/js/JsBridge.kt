package com.ixrinia.student.v2.h5.js

import android.app.Activity
import android.webkit.WebView

/**
 * The object the H5 page reaches as "tsn". It holds the screen and its web view; the page calls
 * no method on it, so it offers none.
 */
class JsBridge(val activity: Activity, val webView: WebView)
