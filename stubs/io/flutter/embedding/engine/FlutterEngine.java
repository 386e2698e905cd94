// Stand-in for the Flutter engine (a host, served by no registry here): it runs no Dart, its
// messenger plays the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** A destroyed engine's messenger delivers nothing more, in either direction. */
    public void destroy() {
        dartExecutor.getBinaryMessenger().detach();
    }
}
