package com.pelrotec.notas;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Abre MainActivity como lo hace el sistema y lee lo que el puente envía a la página. */
final class Pagina {
    final MainActivity activity;
    final WebView web;
    final MainActivity.Bridge android;

    Pagina() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT)).getChildAt(0);
        android = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
    }

    /** Corre las tareas del hilo principal hasta que la página recibe una llamada con el texto dado. */
    String esperar(String fragmento) throws InterruptedException {
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        long fin = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < fin) {
            String ultimo = shadowOf(web).getLastEvaluatedJavascript();
            if (ultimo != null && ultimo.contains(fragmento)) return ultimo;
            if (principal.isIdle()) Thread.sleep(10); else principal.runOneTask();
        }
        fail("La página no recibió " + fragmento + "; lo último fue " + shadowOf(web).getLastEvaluatedJavascript());
        return null;
    }
}
