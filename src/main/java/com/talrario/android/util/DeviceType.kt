package com.talrario.android.util

enum class DeviceType { PHONE, TABLET, TV, HEAD_UNIT }
