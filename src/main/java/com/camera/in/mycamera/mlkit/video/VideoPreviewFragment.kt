/*
 * Shows a recorded video and its OTP, both taken from the fragment's arguments. It then reports
 * the user's choice to the previous screen through the fragment result API and pops itself off the
 * navigation back stack.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.findNavController
import res.R

/**
 * Plays the recorded video with its OTP; "use" or "retake" goes back to the video screen as the
 * "video_preview" result {fileUri, retake}.
 */
class VideoPreviewFragment : Fragment(R.layout.torvenor_video_preview) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val file = requireArguments().getParcelable<Uri>("filePath")
        view.findViewById<TextView>(R.id.video_preview_otp).text = requireArguments().getString("otp")
        view.findViewById<VideoView>(R.id.video_preview_player).setVideoURI(file)
        view.findViewById<View>(R.id.video_preview_use).setOnClickListener { finish(file, false) }
        // Retake sends a null fileUri, so the listener has to check the retake flag rather than
        // expect a file.
        view.findViewById<View>(R.id.video_preview_retake).setOnClickListener { finish(null, true) }
    }

    private fun finish(file: Uri?, retake: Boolean) {
        // The result is posted before popping, so the listening screen receives it once it is back
        // on top.
        setFragmentResult("video_preview", bundleOf("fileUri" to file, "retake" to retake))
        findNavController().popBackStack()
    }
}
