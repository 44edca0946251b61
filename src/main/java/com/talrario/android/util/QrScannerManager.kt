package com.talrario.android.util

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

class QrScannerManager @Inject constructor(
    @ApplicationContext private val context: Context,
)
