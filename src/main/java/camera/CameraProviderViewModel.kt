/*
 * The first read of cameraProviderLiveData starts CameraX initialisation, and the provider is
 * posted on the main thread once the future completes. A failure is only logged, so observers then
 * get no value.
 */
package camera

import android.app.Application
import android.util.Log
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** Delivers CameraX's camera provider once it is ready; a device without a camera delivers nothing. */
class CameraProviderViewModel(application: Application) : AndroidViewModel(application) {
    val cameraProviderLiveData: LiveData<ProcessCameraProvider> by lazy {
        val liveData = MutableLiveData<ProcessCameraProvider>()
        val future = ProcessCameraProvider.getInstance(application)
        future.addListener({
            try {
                // Setting the value directly is allowed because the listener runs on the main
                // executor.
                liveData.value = future.get()
            } catch (e: Exception) {
                Log.e("Torvenor", "Camera provider unavailable", e)
            }
        }, ContextCompat.getMainExecutor(application))
        liveData
    }
}
