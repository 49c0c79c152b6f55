/*
 * Writes the speech bytes to the file, replacing any existing content.
 */
package com.ralledor.assistant.wear

import java.io.File

internal suspend fun writeSpeechAudio(
    audioFile: File,
    speech: WearApiClient.SpeechAudio,
) {
    audioFile.writeBytes(speech.bytes)
}
