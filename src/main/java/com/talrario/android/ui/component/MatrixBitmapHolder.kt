/*
 * Keeps one mutable Bitmap reference that callers can share.
 */
package com.talrario.android.ui.component

import android.graphics.Bitmap

/** Держатель bitmap матрицы. */
class MatrixBitmapHolder {
    /**
     * Null until assigned, so readers must handle the empty case.
     */
    var bitmap : Bitmap? = null
}
