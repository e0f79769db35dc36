/*
 * Runs on each daily alarm: it re-arms the schedule, then forces the notification past the
 * same-day fingerprint check.
 */
package com.pelrotec.notas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AvisosReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        // Alarma diaria: vuelve a programar y muestra el aviso aunque
        // ya se haya mostrado lo mismo hoy.
        Avisos.programar(c);
        Avisos.mostrarSiToca(c, true);
    }
}
