/*
 * Small helpers for error logging and for boolean flags kept in one private shared-preferences
 * store.
 */
package com.calverio.centralplainscities.util

import android.content.Context
import android.util.Log

private const val SP_NAME = "centralplainscities"

fun logE(tag: String, msg: String) {
    Log.e(tag, msg)
}

/**
 * A key that was never written reads as false.
 */
fun getSpBoolean(context: Context, key: String): Boolean {
    return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(key, false)
}

fun setSpBoolean(context: Context, key: String, value: Boolean) {
    context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
}
