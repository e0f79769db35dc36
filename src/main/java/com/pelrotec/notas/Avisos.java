/*
 * Keeps a JSON array of due items in the private "notas" preferences, arms a repeating alarm near
 * 9:00 local time, and posts one notification that summarises the items. actualizar saves the
 * list, then calls programar and mostrarSiToca in that order, and the alarm's receiver calls those
 * two again. mostrarSiToca posts only when its stored fingerprint, today's date plus a hash of the
 * array text, has changed, unless it is forced. Exceptions in scheduling or posting are caught and
 * dropped.
 */
package com.pelrotec.notas;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Avisos locales de vencimiento, con una alarma diaria a las 9:00.
 * Deduplicamos por fecha y CONTENIDO: no repite un aviso con la misma
 * fecha y los mismos vencimientos.
 */
public final class Avisos {

    /**
     * The id is fixed, so each post replaces the previous notification instead of stacking a new
     * one.
     */
    private static final int NOTIF_ID = 7001;
    static final String CANAL = "vencimientos";

    private Avisos() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("notas", Context.MODE_PRIVATE);
    }

    /**
     * Before Android 13 there is no runtime notification permission, so it counts as granted.
     */
    static boolean permisoOk(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** Guarda la lista de vencimientos, programa la alarma y avisa si toca. */
    static void actualizar(Context c, String json) {
        // A null list is stored as "[]", so the call to mostrarSiToca below returns early without
        // posting.
        prefs(c).edit().putString("avisos_json", json == null ? "[]" : json).apply();
        programar(c);
        mostrarSiToca(c, false);
    }

    static void programar(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // The same request code and target give an equal PendingIntent, so each call replaces
            // the earlier alarm rather than adding a second one.
            PendingIntent pi = PendingIntent.getBroadcast(c, 7002,
                    new Intent(c, AvisosReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 9);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Example: at 10:30 today's 9:00 has passed, so the first trigger is 9:00 tomorrow; at
            // 8:00 it stays today.
            if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);
            // With an inexact repeat the system may shift the delivery time, and the alarm then
            // recurs about every day.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pi);
        } catch (Exception ignored) {}
    }

    /** forzar=true: avisa aunque hoy ya se haya avisado lo mismo. */
    static void mostrarSiToca(Context c, boolean forzar) {
        try {
            SharedPreferences p = prefs(c);
            // Malformed stored JSON throws here, and the catch at the end means nothing is posted.
            JSONArray arr = new JSONArray(p.getString("avisos_json", "[]"));
            if (arr.length() == 0) return;
            if (!permisoOk(c)) return;                 // sin permiso no se guarda la huella
            // Huella = fecha + hash del contenido de los vencimientos. Avisa
            // también si la fecha es la misma pero CAMBIARON las cuentas.
            String fecha = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            String huella = fecha + "|" + arr.toString().hashCode();
            if (!forzar && huella.equals(p.getString("avisos_ultimo", ""))) return; // ya se avisó lo mismo
            // The fingerprint is saved before the notification is built, so a later failure in
            // this method still marks this content as notified for today.
            p.edit().putString("avisos_ultimo", huella).apply();

            JSONObject primero = arr.getJSONObject(0);
            String titulo = arr.length() == 1 ? "🔔 1 cuenta por vencer"
                    : "🔔 " + arr.length() + " cuentas por vencer";
            String resumen = primero.optString("texto", "Revisa tus vencimientos en Libreta Demo");
            StringBuilder det = new StringBuilder();
            // At most six lines are listed. Example: with 8 items, items 0 to 5 are shown and the
            // tail reads "… y 2 más".
            for (int i = 0; i < Math.min(arr.length(), 6); i++) {
                if (i > 0) det.append('\n');
                det.append("• ").append(arr.getJSONObject(i).optString("texto", ""));
            }
            if (arr.length() > 6) det.append("\n… y ").append(arr.length() - 6).append(" más");

            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Android 8 and later need a channel, and creating it again with the same id keeps a
            // single channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(CANAL, "Vencimientos",
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("Avisos de cuentas de clientes y proveedores por vencer");
                nm.createNotificationChannel(ch);
            }
            Intent abrir = new Intent(c, MainActivity.class);
            abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent click = PendingIntent.getActivity(c, 7003, abrir,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The launcher icon is looked up by name, and 0 means it was not found, so the system
            // info icon is used.
            int iconId = c.getResources().getIdentifier("ic_launcher", "mipmap", c.getPackageName());
            if (iconId == 0) iconId = android.R.drawable.ic_dialog_info;
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, CANAL)
                    : new Notification.Builder(c);
            b.setSmallIcon(iconId)
             .setContentTitle(titulo)
             .setContentText(resumen)
             .setStyle(new Notification.BigTextStyle().bigText(det.toString()))
             .setContentIntent(click)
             .setAutoCancel(true);
            nm.notify(NOTIF_ID, b.build());
        } catch (Exception ignored) {}
    }
}
