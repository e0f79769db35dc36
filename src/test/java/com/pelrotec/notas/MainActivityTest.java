/*
 * Drives MainActivity and its JavaScript bridge under Robolectric. The tests cover the launch, the
 * stored lists, the due-date notification and its daily alarm, CSV and encrypted-backup export and
 * import, the PIN, the clipboard, opening links, fingerprint availability and the back key. Each
 * test opens a new activity through Pagina. Document pickers are simulated by registering streams
 * with the shadow content resolver and handing the picker result back through
 * ShadowActivity.receiveResult. Outcomes visible to the page are awaited with Pagina.esperar.
 */
package com.pelrotec.notas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Un documento elegido en el selector: escribe en salida o da los bytes de entrada. */
    private Intent documento(Activity a, String nombre, ByteArrayOutputStream salida, byte[] entrada) {
        // When salida is given, whatever the activity writes to the URI goes into it; otherwise
        // reads from the URI return entrada. The returned Intent carries the URI as the picker's
        // result data.
        Uri uri = Uri.parse("content://documentos/" + nombre);
        if (salida != null) shadowOf(a.getContentResolver()).registerOutputStream(uri, salida);
        else shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(entrada));
        return new Intent().setData(uri);
    }

    /**
     * The launcher intent must resolve to MainActivity, and the page must load from the assets
     * with JavaScript and DOM storage enabled.
     */
    @Test public void abreDesdeElLanzadorConLaPaginaYElPuente() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage("com.pelrotec.notas");
        assertEquals(MainActivity.class.getName(), lanzador.getComponent().getClassName());
        Pagina p = new Pagina();
        assertEquals("file:///android_asset/index.html", shadowOf(p.web).getLastLoadedUrl());
        assertTrue(p.web.getSettings().getJavaScriptEnabled());
        assertTrue(p.web.getSettings().getDomStorageEnabled());
        assertNotNull(p.android);
        assertTrue(p.activity.getAssets().open("index.html").read() > 0);
    }

    /**
     * A second, new activity reads what the first one saved, so the lists survive outside the
     * activity instance. Lists never saved come back as "[]".
     */
    @Test public void lasCincoListasSeGuardanYUnaClaveFaltanteDaVacio() {
        MainActivity.Bridge a = new Pagina().android;
        assertEquals("[]", a.load());
        assertEquals("[]", a.loadHistory());
        a.save("[\"n\"]"); a.saveAccounts("[\"c\"]"); a.saveProviders("[\"p\"]");
        a.saveDeleted("[\"d\"]"); a.saveHistory("[\"h\"]");
        MainActivity.Bridge otra = new Pagina().android;
        assertEquals("[\"n\"]", otra.load());
        assertEquals("[\"c\"]", otra.loadAccounts());
        assertEquals("[\"p\"]", otra.loadProviders());
        assertEquals("[\"d\"]", otra.loadDeleted());
        assertEquals("[\"h\"]", otra.loadHistory());
    }

    /**
     * With 8 items, the title counts 8, the body lists the first 6, and the last line gives 8 − 6
     * = 2 more. json.toString() later still holds the same list, because append changed json in
     * place. A second update on the same day posts nothing, while the alarm's receiver posts
     * again.
     */
    @Test public void avisaLosVencimientosUnaVezAlDiaSalvoLaAlarma() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        MainActivity.Bridge a = new Pagina().android;
        assertTrue(a.notifPermisoOk());
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= 8; i++) json.append(i > 1 ? "," : "").append("{\"texto\":\"Cuenta ").append(i).append("\"}");
        a.notifActualizar(json.append("]").toString());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7001);
        assertEquals("vencimientos", n.getChannelId());
        assertEquals("🔔 8 cuentas por vencer", n.extras.getString(Notification.EXTRA_TITLE));
        String detalle = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        assertTrue(detalle.startsWith("• Cuenta 1\n"));
        assertTrue(detalle.endsWith("• Cuenta 6\n… y 2 más"));

        ShadowAlarmManager alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarma = alarmas.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarma.getIntervalMs());
        assertEquals(AvisosReceiver.class.getName(),
            shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());

        nm.cancelAll();
        a.notifActualizar(json.toString());
        assertNull(shadowOf(nm).getNotification(7001));
        new AvisosReceiver().onReceive(app, new Intent());
        assertNotNull(shadowOf(nm).getNotification(7001));
    }

    /**
     * The save picker gets a date-based file name. An OK result writes the CSV text byte for byte,
     * and a cancel is reported to the page.
     */
    @Test public void exportaElCsvOAvisaQueSeCancelo() throws Exception {
        Pagina p = new Pagina();
        ShadowActivity sombra = shadowOf(p.activity);
        p.android.exportCsv("\"texto\"\n\"hola\"");
        Intent selector = sombra.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, selector.getAction());
        assertTrue(selector.getStringExtra(Intent.EXTRA_TITLE).matches("pelrotec-apuntes-\\d{4}-\\d{2}-\\d{2}\\.csv"));
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        sombra.receiveResult(selector, Activity.RESULT_OK, documento(p.activity, "apuntes.csv", csv, null));
        p.esperar("__csvExportado");
        assertEquals("\"texto\"\n\"hola\"", csv.toString("UTF-8"));

        p.android.exportCsv("otro");
        sombra.receiveResult(sombra.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        p.esperar("__csvCancelado");
    }

    @Test public void elRespaldoCifradoVuelveSoloConSuClave() throws Exception {
        Pagina p = new Pagina();
        ShadowActivity sombra = shadowOf(p.activity);
        String json = "{\"notes\":[\"ñandú\"],\"history\":[]}";
        p.android.exportBackup("clave buena", json);
        ShadowActivity.IntentForResult guardar = null;
        // The save picker does not appear as soon as exportBackup returns, so the loop sleeps and
        // runs the main looper until it does. The loop has no time limit.
        while (guardar == null) { Thread.sleep(20); shadowOf(android.os.Looper.getMainLooper()).idle(); guardar = sombra.getNextStartedActivityForResult(); }
        ByteArrayOutputStream respaldo = new ByteArrayOutputStream();
        sombra.receiveResult(guardar.intent, Activity.RESULT_OK, documento(p.activity, "respaldo.txt", respaldo, null));
        p.esperar("__respaldoExportado");
        // The plaintext must not appear in the saved file.
        assertFalse(respaldo.toString("UTF-8").contains("ñandú"));

        p.android.importPick();
        sombra.receiveResult(sombra.getNextStartedActivityForResult().intent, Activity.RESULT_OK, documento(p.activity, "elegido.txt", null, respaldo.toByteArray()));
        p.esperar("__respaldoArchivoListo");
        // Choosing the file and decrypting are separate steps. A wrong key fails the GCM tag check
        // in RespaldoCrypto.descifrar and is reported as a bad key.
        p.android.importBackup("clave mala");
        p.esperar("__respaldoClaveMala");
        p.android.importBackup("clave buena");
        assertTrue(p.esperar("__respaldoDescifrado").contains("ñandú"));

        p.android.importPick();
        // Valid JSON that lacks the backup's fields is rejected as not a backup.
        sombra.receiveResult(sombra.getNextStartedActivityForResult().intent, Activity.RESULT_OK, documento(p.activity, "otro.txt", null, "{\"app\":\"otra\"}".getBytes("UTF-8")));
        assertTrue(p.esperar("__respaldoError").contains("no es un respaldo"));
    }

    /**
     * "123" is refused as too short, while "0123" is accepted, leading zero included. Changing or
     * removing the PIN requires the current one.
     */
    @Test public void elPinSeGuardaCambiaVerificaYQuita() {
        MainActivity.Bridge a = new Pagina().android;
        assertEquals("El PIN debe ser de 4 dígitos.", a.pinGuardar("", "123"));
        assertFalse(a.pinActivo());
        assertEquals("ok", a.pinGuardar("", "0123"));
        assertTrue(a.pinActivo());
        assertEquals("El PIN actual no es correcto.", a.pinGuardar("9999", "4321"));
        assertTrue(a.pinVerificar("0123"));
        assertFalse(a.pinVerificar("4321"));
        assertEquals("El PIN actual no es correcto.", a.pinQuitar("9999"));
        assertEquals("ok", a.pinQuitar("0123"));
        assertFalse(a.pinActivo());
    }

    /**
     * openUrl starts an activity for the wa.me link but ignores the other https link.
     * huellaDisponible follows the shadow BiometricManager, and the back key is passed to the page
     * as window.__back().
     */
    @Test public void copiaAbreSoloWhatsappSigueLaHuellaYLlevaAtras() throws Exception {
        Pagina p = new Pagina();
        p.android.copy("nota copiada");
        ClipboardManager cm = (ClipboardManager) p.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("nota copiada", cm.getPrimaryClip().getItemAt(0).getText().toString());

        p.android.openUrl("https://ejemplo.com/?text=hola");
        assertNull(shadowOf(p.activity).getNextStartedActivity());
        p.android.openUrl("https://wa.me/?text=hola");
        assertEquals("https://wa.me/?text=hola", shadowOf(p.activity).getNextStartedActivity().getDataString());

        ShadowBiometricManager bm = Shadow.extract(p.activity.getSystemService(Context.BIOMETRIC_SERVICE));
        bm.setCanAuthenticate(false);
        assertFalse(p.android.huellaDisponible());
        bm.setCanAuthenticate(true);
        assertTrue(p.android.huellaDisponible());

        p.activity.onBackPressed();
        p.esperar("window.__back()");
    }

    /**
     * derivarBytes lets an unknown algorithm's exception escape; this is the failure that cifrar
     * catches before it retries with the SHA-1 variant.
     */
    @Test(expected = Exception.class) public void derivarBytesFallaConUnAlgoritmoQueNoExiste() throws Exception {
        RespaldoCrypto.derivarBytes("0123".toCharArray(), "PBKDF2ConAlgoInventado", new byte[16], 10);
    }
}
