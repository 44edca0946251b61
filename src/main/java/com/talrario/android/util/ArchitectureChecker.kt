package com.talrario.android.util

import android.os.Build
import android.util.Log

/**
 * Сведения об архитектуре процессора устройства (по Build.SUPPORTED_ABIS).
 */
object ArchitectureChecker {
    private const val TAG = "ArchitectureChecker"

    /** ABI, которые приложение поддерживает. */
    private val SUPPORTED = setOf("arm64-v8a", "armeabi-v7a")

    /**
     * Есть ли среди ABI устройства 64-битный (arm64-v8a или x86_64).
     * Заодно пишет список ABI и версию SDK в лог.
     */
    fun is64Bit(): Boolean {
        val abis = Build.SUPPORTED_ABIS
        Log.i(TAG, "Device ABIs: ${abis.joinToString()}, SDK=${Build.VERSION.SDK_INT}")
        // x86_64 counts as 64-bit but is not in SUPPORTED, so this can be true while isSupported()
        // is false.
        return abis.any { it == "arm64-v8a" || it == "x86_64" }
    }

    /**
     * Нет ни одного 64-битного ABI.
     */
    fun is32BitOnly(): Boolean {
        val abis = Build.SUPPORTED_ABIS
        return !abis.any { it == "arm64-v8a" || it == "x86_64" }
    }

    /**
     * Есть ли у устройства хотя бы один поддерживаемый ABI.
     */
    fun isSupported(): Boolean {
        val abis = Build.SUPPORTED_ABIS
        return abis.any { it in SUPPORTED }
    }

    /**
     * Основной ABI устройства или "unknown".
     */
    fun primaryAbi(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"

    /**
     * Описание типа архитектуры
     */
    fun getDescription(): String {
        val abi = primaryAbi()
        // Called only for its log line; the result is unused.
        is64Bit()
        return when {
            // Order matters: "x86_64" contains "x86", so x86_64 must be tested before x86.
            abi.contains("arm64") -> "ARM64 (64-bit)"
            abi.contains("armeabi") -> "ARM (32-bit)"
            abi.contains("x86_64") -> "x86_64 (64-bit)"
            abi.contains("x86") -> "x86 (32-bit)"
            else -> abi
        }
    }
}
