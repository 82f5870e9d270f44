// Stand-in for the KYC SDK's microphone recorder (PCM recording and its WAV conversion). There is
// no microphone: startRecording writes the audio its caller has put in [AudioRecorder.audio], and
// convertToWav copies the recording as it is.
package audio

import java.io.File

class AudioRecordingManager {
    var audioRecorder: AudioRecorder? = AudioRecorder()

    class AudioRecorder {
        var audio = ByteArray(0)

        fun startRecording(file: File) = file.writeBytes(audio)

        fun convertToWav(pcm: File, wav: File) {
            pcm.copyTo(wav, overwrite = true)
        }
    }

    companion object {
        private val instance = AudioRecordingManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
