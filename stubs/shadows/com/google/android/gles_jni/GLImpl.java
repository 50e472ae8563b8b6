package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's GL context object, part of the device's EGL stand-in (see EGLImpl
 * beside it): android-all's GLImpl can only fail on its natives here. Nothing calls into it.
 */
public class GLImpl implements GL {
}
