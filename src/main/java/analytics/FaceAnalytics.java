/*
 * Keeps one process-wide instance that passes each frame's face list to every registered listener
 * on the thread that calls setFaces. Its copy-on-write list iterates over a snapshot, so a
 * listener can be added or removed during delivery without breaking the loop.
 */
package analytics;

import com.google.mlkit.vision.face.Face;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the faces of each analyzed frame to the screens that listen for them.
 */
public final class FaceAnalytics {
    private static final FaceAnalytics instance = new FaceAnalytics();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static FaceAnalytics getInstance() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setFaces(List<Face> faces) {
        for (Listener listener : listeners) {
            // Every listener gets the same list object.
            listener.onFacesDetected(faces);
        }
    }

    public interface Listener {
        void onFacesDetected(List<Face> faces);
    }
}
