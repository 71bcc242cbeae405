package com.albeto.sdk.internalimpl

import sdk.audio.AudioExporter

/**
 * 音频导出
 */
suspend fun deltaProcessorCore(audioExporter: AudioExporter) =
    audioExporter.exportAudio(null, null, null, null, 0)
