/*
 * Reports whether the app may use the device's shared storage and hands out its root only when
 * that is true. Which grant counts depends on the API level.
 */
package org.zalvotix.libreencrypt.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment

import java.io.File

/**
 * Access to the device's own folders (Downloads and the rest) — the
 * same shared storage every other file manager on the device reads.
 *
 * Uses the platform's full-folder access (Android 11+) or legacy storage
 * permission (below 11). This class only reads the grant.
 */
object DeviceFolders {

  /** True once the app may read and write the device's own folders. */
  fun allowed(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // On API 30 (R) and up, only all-files access counts.
      Environment.isExternalStorageManager()
    } else {
      // Below API 30, the runtime write-storage grant is the test.
      context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
        PackageManager.PERMISSION_GRANTED
    }

  /** The device's primary shared storage, or null until access has
   *  been granted. */
  fun root(context: Context): File? =
    if (allowed(context)) Environment.getExternalStorageDirectory() else null
}
