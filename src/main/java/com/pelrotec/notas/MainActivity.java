/*
 * Hosts the app's HTML interface in a WebView and exposes a Bridge object named "Android" to its
 * script, which sends results back by evaluating guarded calls such as window.__name(...) through
 * js(). Notes and related lists are kept as opaque strings in one private SharedPreferences file,
 * which also holds the PIN salt and hash. File export and import go through the system document
 * picker: a Bridge call stores pending content in a field and starts the picker, and
 * onActivityResult takes and clears that field. Import has two steps: the picked file is parsed
 * and held in respaldoPendienteImportar, then importBackup decrypts it with a key the user types.
 * Account and store calls are forwarded to NubeSync and TiendaSync, whose listeners pass events
 * back to the page.
 */
package com.pelrotec.notas;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Notas PelroTec Android: WebView con la interfaz y un puente nativo para
 * almacenamiento, respaldos cifrados, PIN, huella, cuenta, tiendas y avisos.
 */
public class MainActivity extends Activity {

    /**
     * Used for every conversion between strings and bytes (backup file, CSV, decrypted notes), so
     * the encoding never depends on the device default.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Request codes that onActivityResult uses to tell the three picker flows apart, so they must
     * stay distinct.
     */
    private static final int REQ_EXPORTAR = 41;
    private static final int REQ_IMPORTAR = 42;
    private static final int REQ_EXPORTAR_CSV = 43;
    /**
     * 20 MiB, which is 20,971,520 bytes; the import reader aborts once the bytes it has gathered
     * exceed this.
     */
    private static final int MAX_RESPALDO_BYTES = 20 * 1024 * 1024;

    /**
     * Null-checked in js and onBackPressed before use.
     */
    private WebView web;
    /**
     * Serialized encrypted backup waiting for the save picker; set on the exportBackup worker
     * thread, read and cleared in onActivityResult.
     */
    private String respaldoPendienteGuardar;
    /**
     * CSV text waiting for its save picker; set by exportCsv and cleared in onActivityResult or
     * when the picker fails to launch.
     */
    private String csvPendienteGuardar;
    /**
     * A parsed backup file that passed the shape check but is still encrypted; importBackup
     * consumes it, and cancelImport or a failed read clears it.
     */
    private JSONObject respaldoPendienteImportar;
    /**
     * Both sync helpers are created in onCreate; the Bridge methods null-check them before
     * forwarding.
     */
    private NubeSync nube;
    private TiendaSync tiendas;

    /**
     * The listeners and the bridge are set up before loadUrl, so the page can already reach the
     * Android object when its scripts run. A plain WebViewClient keeps link navigation inside this
     * WebView.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());

        // Single preferences file shared by the bridge storage methods and the PIN check, and
        // handed to both sync helpers.
        SharedPreferences prefs = getSharedPreferences("notas", MODE_PRIVATE);

        // Each listener turns its event into a page call; JSONObject.quote makes every value a
        // quoted, escaped JS string literal, and the window.__x&& guard makes the call a no-op
        // when the page has not defined that handler.
        nube = new NubeSync(prefs, new NubeSync.Listener() {
            @Override public void onEstado(String estado) {
                js("window.__syncEstado&&window.__syncEstado(" + JSONObject.quote(estado) + ")");
            }
            // A null blob reaches the page as JS null, while a null alias becomes an empty string.
            @Override public void onDatos(String blob, String alias) {
                js("window.__syncDatos&&window.__syncDatos("
                    + (blob == null ? "null" : JSONObject.quote(blob)) + ","
                    + JSONObject.quote(alias == null ? "" : alias) + ")");
            }
            @Override public void onError(String mensaje) {
                js("window.__syncError&&window.__syncError(" + JSONObject.quote(mensaje) + ")");
            }
            @Override public void onRecuperarOk() {
                js("window.__syncRecuperarOk&&window.__syncRecuperarOk()");
            }
        });

        // Store events carry the store name first, so one page handler can serve every store.
        tiendas = new TiendaSync(prefs, new TiendaSync.Listener() {
            @Override public void onDatos(String tienda, String json) {
                js("window.__tiendaDatos&&window.__tiendaDatos("
                    + JSONObject.quote(tienda) + "," + JSONObject.quote(json) + ")");
            }
            @Override public void onError(String tienda, String mensaje) {
                js("window.__tiendaError&&window.__tiendaError("
                    + JSONObject.quote(tienda) + "," + JSONObject.quote(mensaje) + ")");
            }
        });

        // Only methods marked @JavascriptInterface on Bridge can be called from the page through
        // this name.
        web.addJavascriptInterface(new Bridge(prefs), "Android");
        web.setBackgroundColor(0xFF04060D);
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    /**
     * A null Intent gives a null uri, which every branch treats as cancellation. The export
     * branches read and clear their pending field before any check, so a cancelled picker never
     * leaves old content for a later save.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        Uri uri = data == null ? null : data.getData();
        if (req == REQ_EXPORTAR) {
            String contenido = respaldoPendienteGuardar;
            respaldoPendienteGuardar = null;
            if (res != RESULT_OK || uri == null || contenido == null) {
                js("window.__respaldoCancelado&&window.__respaldoCancelado('exportar')");
                return;
            }
            try {
                // Mode "wt" truncates the target, so a shorter backup written over a longer
                // existing file leaves none of the old bytes behind.
                OutputStream output = getContentResolver().openOutputStream(uri, "wt");
                if (output == null) throw new Exception("sin salida");
                try { output.write(contenido.getBytes(UTF8)); output.flush(); } finally { output.close(); }
                js("window.__respaldoExportado&&window.__respaldoExportado()");
            } catch (Exception e) {
                js("window.__respaldoError&&window.__respaldoError(" +
                    JSONObject.quote("No se pudo guardar el archivo. Elige otra carpeta e inténtalo de nuevo.") + ")");
            }
        } else if (req == REQ_EXPORTAR_CSV) {
            String contenido = csvPendienteGuardar;
            csvPendienteGuardar = null;
            // CSV cancellation uses its own page handler, while write failures below share the
            // backup error handler.
            if (res != RESULT_OK || uri == null || contenido == null) {
                // Cancelar o fallar al abrir el selector NO debe afectar los datos:
                // simplemente no se escribe nada.
                js("window.__csvCancelado&&window.__csvCancelado()");
                return;
            }
            try {
                OutputStream output = getContentResolver().openOutputStream(uri, "wt");
                if (output == null) throw new Exception("sin salida");
                try { output.write(contenido.getBytes(UTF8)); output.flush(); } finally { output.close(); }
                js("window.__csvExportado&&window.__csvExportado()");
            } catch (Exception e) {
                js("window.__respaldoError&&window.__respaldoError(" +
                    JSONObject.quote("No se pudo guardar el archivo. Elige otra carpeta e inténtalo de nuevo.") + ")");
            }
        } else if (req == REQ_IMPORTAR) {
            // Import keeps no pending field before the picker, so cancellation only tells the page
            // which flow ended.
            if (res != RESULT_OK || uri == null) {
                js("window.__respaldoCancelado&&window.__respaldoCancelado('importar')");
                return;
            }
            // The file is read and parsed off the UI thread; results reach the page through js,
            // which posts back to the UI thread.
            new Thread(new Runnable() { @Override public void run() {
                try {
                    InputStream input = getContentResolver().openInputStream(uri);
                    if (input == null) throw new Exception("sin entrada");
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192]; int leidos;
                    // Reads in 8192-byte chunks and checks the total after each one, so a 25 MiB
                    // file is rejected just after about 20 MiB have been read, without loading the
                    // rest; the input is closed on every path.
                    try {
                        while ((leidos = input.read(buffer)) != -1) {
                            output.write(buffer, 0, leidos);
                            if (output.size() > MAX_RESPALDO_BYTES) throw new Exception("muy grande");
                        }
                    } finally { input.close(); }
                    // Surrounding whitespace is trimmed before parsing; text that is not a JSON
                    // object throws and ends in the catch below.
                    JSONObject archivo = new JSONObject(new String(output.toByteArray(), UTF8).trim());
                    // The app marker and the kdf, salt, iv and datos keys must be present.
                    // "iteraciones" is not checked here; a file without it fails later in
                    // importBackup at getInt.
                    if (!"notas-pelrotec".equals(archivo.optString("app")) || !archivo.has("kdf") ||
                        !archivo.has("salt") || !archivo.has("iv") || !archivo.has("datos")) {
                        throw new Exception("no es respaldo");
                    }
                    // Holds the file until the page asks for the key and calls importBackup.
                    respaldoPendienteImportar = archivo;
                    js("window.__respaldoArchivoListo&&window.__respaldoArchivoListo()");
                } catch (Exception e) {
                    // Any failure clears the held file, so a file picked earlier cannot be
                    // decrypted in place of the rejected one.
                    respaldoPendienteImportar = null;
                    js("window.__respaldoError&&window.__respaldoError(" +
                        JSONObject.quote("Ese archivo no es un respaldo de Notas PelroTec. Tus datos no se tocaron.") + ")");
                }
            }}).start();
        }
    }

    /**
     * evaluateJavascript must run on the UI thread, and js is called from bridge and worker
     * threads, so every call is posted through runOnUiThread; the result callback is null, so
     * return values are dropped.
     */
    private void js(final String code) {
        runOnUiThread(new Runnable() { @Override public void run() {
            if (web != null) web.evaluateJavascript(code, null);
        }});
    }

    /**
     * Back presses go only to the page's __back handler; super is not called, so the activity does
     * not close here by itself.
     */
    @Override public void onBackPressed() {
        if (web != null) web.evaluateJavascript("window.__back&&window.__back()", null);
    }

    /**
     * Derives the PIN hash with PBKDF2 over HMAC-SHA256 and 60000 iterations, and uses HMAC-SHA1
     * with the same salt and count if the first call throws. The char copy of the PIN is wiped in
     * finally on both paths.
     */
    private static byte[] hashPin(String pin, byte[] salt) throws Exception {
        char[] clave = pin.toCharArray();
        try {
            try { return RespaldoCrypto.derivarBytes(clave, "PBKDF2WithHmacSHA256", salt, 60000); }
            catch (Exception compatible) { return RespaldoCrypto.derivarBytes(clave, "PBKDF2WithHmacSHA1", salt, 60000); }
        } finally { Arrays.fill(clave, '\0'); }
    }

    /**
     * Returns false for a null PIN or when no hash is stored. Otherwise it recomputes the hash
     * with the stored salt and compares with MessageDigest.isEqual. Any exception, such as bad
     * Base64 in the stored values, also gives false.
     */
    private static boolean verificarPin(SharedPreferences prefs, String pin) {
        try {
            if (pin == null || !prefs.contains("pin_hash")) return false;
            byte[] salt = Base64.decode(prefs.getString("pin_salt", ""), Base64.DEFAULT);
            byte[] esperado = Base64.decode(prefs.getString("pin_hash", ""), Base64.DEFAULT);
            return MessageDigest.isEqual(esperado, hashPin(pin, salt));
        } catch (Exception e) { return false; }
    }

    /**
     * WebView calls these methods on a background thread, which is why UI work such as pickers and
     * prompts is posted with runOnUiThread.
     */
    public class Bridge {
        private final SharedPreferences prefs;
        Bridge(SharedPreferences p) { prefs = p; }

        /**
         * Each load/save pair stores one opaque string under its own key; a missing key loads as
         * "[]". save uses apply, so new values are readable at once while the disk write happens
         * later, and nothing is parsed or validated.
         */
        @JavascriptInterface public String load() { return prefs.getString("notes", "[]"); }
        @JavascriptInterface public void save(String data) { prefs.edit().putString("notes", data).apply(); }
        @JavascriptInterface public String loadAccounts() { return prefs.getString("accounts", "[]"); }
        @JavascriptInterface public void saveAccounts(String data) { prefs.edit().putString("accounts", data).apply(); }
        @JavascriptInterface public String loadProviders() { return prefs.getString("providers", "[]"); }
        @JavascriptInterface public void saveProviders(String data) { prefs.edit().putString("providers", data).apply(); }
        @JavascriptInterface public String loadDeleted() { return prefs.getString("deleted", "[]"); }
        @JavascriptInterface public void saveDeleted(String data) { prefs.edit().putString("deleted", data).apply(); }
        @JavascriptInterface public String loadHistory() { return prefs.getString("history", "[]"); }
        @JavascriptInterface public void saveHistory(String data) { prefs.edit().putString("history", data).apply(); }

        // ── Notificaciones ────────────────────────────────────────────────────
        @JavascriptInterface public boolean notifPermisoOk() { return Avisos.permisoOk(MainActivity.this); }
        /**
         * Runtime notification permission exists only from API 33, so older devices skip the
         * request. Launch errors are swallowed, and this class does not pass the outcome to the
         * page, which can poll notifPermisoOk.
         */
        @JavascriptInterface public void notifPedir() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Avisos.permisoOk(MainActivity.this)) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    try { MainActivity.this.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7004); } catch (Exception e) {}
                }});
            }
        }
        @JavascriptInterface public void notifActualizar(String jsonFechas) { Avisos.actualizar(MainActivity.this, jsonFechas); }
        /**
         * Copies the text as a plain-text clip; if the clipboard service is missing, nothing
         * happens.
         */
        @JavascriptInterface public void copy(String text) {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("PelroTec", text));
        }
        // ── CSV de apuntes (sin cifrar, el usuario elige dónde guardarlo) ─────
        @JavascriptInterface public void exportCsv(String csvTexto) {
            // The CSV is stored before the picker opens so onActivityResult can find it; if the
            // picker cannot launch, it is cleared and the page gets an error.
            csvPendienteGuardar = csvTexto;
            runOnUiThread(new Runnable() { @Override public void run() {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/csv");
                // The suggested name uses today's date as yyyy-MM-dd with Locale.US, so its digits
                // are ASCII whatever the device locale.
                intent.putExtra(Intent.EXTRA_TITLE, "pelrotec-apuntes-" +
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".csv");
                try { startActivityForResult(intent, REQ_EXPORTAR_CSV); }
                catch (Exception e) { csvPendienteGuardar = null; js("window.__respaldoError&&window.__respaldoError(" +
                    JSONObject.quote("No se pudo abrir el selector de archivos.") + ")"); }
            }});
        }

        // Solo se abren enlaces de WhatsApp.
        @JavascriptInterface public void openUrl(String url) {
            // This prefix check is the whole filter; any other or null URL is ignored silently,
            // and launch errors such as having no app to handle the link are swallowed.
            if (url == null || !url.startsWith("https://wa.me/")) return;
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception ignorar) {}
        }

        // ── Respaldos cifrados (opt-in, solo archivos manuales) ──────────────

        @JavascriptInterface public void exportBackup(final String claveTexto, final String jsonNotas) {
            // Encryption runs on a new thread. A null key becomes an empty char array, and the key
            // copy is wiped in finally. The file holds the app marker, version 1, kdf, iteraciones
            // and NO_WRAP Base64 salt, iv and datos, which covers every field the import check
            // requires.
            new Thread(new Runnable() { @Override public void run() {
                char[] clave = claveTexto == null ? new char[0] : claveTexto.toCharArray();
                try {
                    RespaldoCrypto.Cifrado cifrado = RespaldoCrypto.cifrar(clave, jsonNotas.getBytes(UTF8));
                    JSONObject archivo = new JSONObject();
                    archivo.put("app", "notas-pelrotec"); archivo.put("version", 1);
                    archivo.put("kdf", cifrado.kdf); archivo.put("iteraciones", cifrado.iteraciones);
                    archivo.put("salt", Base64.encodeToString(cifrado.salt, Base64.NO_WRAP));
                    archivo.put("iv", Base64.encodeToString(cifrado.iv, Base64.NO_WRAP));
                    archivo.put("datos", Base64.encodeToString(cifrado.datos, Base64.NO_WRAP));
                    // Set before the picker is posted, so onActivityResult finds the content when
                    // the user picks a location.
                    respaldoPendienteGuardar = archivo.toString();
                    runOnUiThread(new Runnable() { @Override public void run() {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TITLE, "notas-pelrotec-respaldo-" +
                            new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".txt");
                        // If the picker cannot open, the pending backup is dropped so it cannot be
                        // saved by a later, unrelated result.
                        try { startActivityForResult(intent, REQ_EXPORTAR); }
                        catch (Exception e) { respaldoPendienteGuardar = null; js("window.__respaldoError&&window.__respaldoError(" +
                            JSONObject.quote("No se pudo abrir el selector de archivos.") + ")"); }
                    }});
                } catch (Exception e) {
                    // Covers encryption or JSON failures, including a null jsonNotas throwing at
                    // getBytes.
                    js("window.__respaldoError&&window.__respaldoError(" +
                        JSONObject.quote("No se pudo crear el respaldo. Inténtalo de nuevo.") + ")");
                } finally { Arrays.fill(clave, '\0'); }
            }}).start();
        }

        /**
         * The picker accepts any type and only suggests three MIME types; the real check is made
         * on the content in onActivityResult.
         */
        @JavascriptInterface public void importPick() {
            runOnUiThread(new Runnable() { @Override public void run() {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain", "application/octet-stream", "application/json"});
                try { startActivityForResult(intent, REQ_IMPORTAR); }
                catch (Exception e) { js("window.__respaldoError&&window.__respaldoError(" +
                    JSONObject.quote("No se pudo abrir el selector de archivos.") + ")"); }
            }});
        }

        /**
         * Decrypts the held file on a new thread. getString and getInt throw on missing fields,
         * and any failure, whether a wrong key, bad Base64 or no held file, is reported as
         * __respaldoClaveMala. The held file is cleared only on success, so the user can retry
         * with another key.
         */
        @JavascriptInterface public void importBackup(final String claveTexto) {
            new Thread(new Runnable() { @Override public void run() {
                char[] clave = claveTexto == null ? new char[0] : claveTexto.toCharArray();
                try {
                    JSONObject archivo = respaldoPendienteImportar;
                    if (archivo == null) throw new IllegalStateException("sin archivo");
                    byte[] clear = RespaldoCrypto.descifrar(clave, archivo.getString("kdf"),
                        archivo.getInt("iteraciones"), Base64.decode(archivo.getString("salt"), Base64.DEFAULT),
                        Base64.decode(archivo.getString("iv"), Base64.DEFAULT),
                        Base64.decode(archivo.getString("datos"), Base64.DEFAULT));
                    respaldoPendienteImportar = null; // el texto plano nunca se persiste automáticamente
                    // The plaintext bytes are zeroed once they become a String; the notes then go
                    // to the page as a quoted JS literal.
                    String jsonNotas = new String(clear, UTF8); Arrays.fill(clear, (byte) 0);
                    js("window.__respaldoDescifrado&&window.__respaldoDescifrado(" + JSONObject.quote(jsonNotas) + ")");
                } catch (Exception e) {
                    js("window.__respaldoClaveMala&&window.__respaldoClaveMala()");
                } finally { Arrays.fill(clave, '\0'); }
            }}).start();
        }

        /**
         * Drops the held file so a later importBackup throws "sin archivo" and reports a bad key.
         */
        @JavascriptInterface public void cancelImport() { respaldoPendienteImportar = null; }

        // ── Cuenta opcional de PelroTec Suite ───────────────────────────────

        @JavascriptInterface public String cuentaEmail() {
            // Returns an empty string rather than null when the account helper is missing.
            return nube == null ? "" : nube.emailGuardado();
        }

        /**
         * Each account method only forwards to NubeSync; the listener set in onCreate is its path
         * back to the page.
         */
        @JavascriptInterface public void cuentaIngresar(String email, String clave, boolean recordar) {
            if (nube != null) nube.ingresar(email, clave, recordar);
        }

        @JavascriptInterface public void cuentaReanudar() {
            if (nube != null) nube.reanudar();
        }

        @JavascriptInterface public void cuentaSubir(String blobCifrado) {
            if (nube != null) nube.subir(blobCifrado);
        }

        @JavascriptInterface public void cuentaRecuperar(String claveRecuperacion) {
            if (nube != null) nube.recuperar(claveRecuperacion);
        }

        @JavascriptInterface public void cuentaCerrar() {
            if (nube != null) nube.cerrarSesion();
        }

        @JavascriptInterface public String tiendaEstado() {
            // An empty JSON object stands for "no store state" when the store helper is missing.
            return tiendas == null ? "{}" : tiendas.estadoJson();
        }

        @JavascriptInterface public void tiendaConectar(String tienda, String clave, String idiomaOtro) {
            if (tiendas != null) tiendas.conectar(tienda, clave, idiomaOtro);
        }

        @JavascriptInterface public void tiendaSincronizar(String tienda) {
            if (tiendas != null) tiendas.sincronizar(tienda);
        }

        @JavascriptInterface public void tiendaDesconectar(String tienda) {
            if (tiendas != null) tiendas.desconectar(tienda);
        }

        // ── PIN seguro (PBKDF2; no se guarda PIN en plano) ───────────────────

        @JavascriptInterface public boolean pinActivo() { return prefs.contains("pin_hash"); }
        /**
         * Verifies against the stored salt and hash; false when no PIN is set.
         */
        @JavascriptInterface public boolean pinVerificar(String pin) { return verificarPin(prefs, pin); }

        /**
         * Returns "ok" or a message for the page to show. The new PIN must be exactly four ASCII
         * digits, so "0123" passes while "123" and "12a4" fail. The current PIN is needed only
         * when one is already stored.
         */
        @JavascriptInterface public String pinGuardar(String pinActual, String pinNuevo) {
            if (pinNuevo == null || !pinNuevo.matches("[0-9]{4}")) return "El PIN debe ser de 4 dígitos.";
            if (prefs.contains("pin_hash") && !verificarPin(prefs, pinActual)) return "El PIN actual no es correcto.";
            try {
                // A fresh 16-byte random salt is drawn on every save, so saving the same PIN twice
                // stores different hashes.
                byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
                byte[] hash = hashPin(pinNuevo, salt);
                // Salt and hash go in one edit so they are always replaced together.
                prefs.edit().putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                     .putString("pin_hash", Base64.encodeToString(hash, Base64.NO_WRAP)).apply();
                return "ok";
            } catch (Exception e) { return "No se pudo guardar el PIN."; }
        }

        @JavascriptInterface public String pinQuitar(String pinActual) {
            // With no PIN stored, nothing is checked, the removes have no effect, and "ok" is
            // returned.
            if (prefs.contains("pin_hash") && !verificarPin(prefs, pinActual)) return "El PIN actual no es correcto.";
            prefs.edit().remove("pin_salt").remove("pin_hash").apply(); return "ok";
        }

        // ── Huella / desbloqueo biométrico opcional (BiometricPrompt) ───────
        // El botón "Usar PIN" (negativeButton) siempre queda como alternativa.
        @JavascriptInterface public boolean huellaDisponible() {
            // Below API 28 biometric unlock is reported as unavailable; any exception from the
            // service lookup also gives false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
            try {
                BiometricManager bm = (BiometricManager) getSystemService(BIOMETRIC_SERVICE);
                return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            } catch (Exception e) { return false; }
        }

        @JavascriptInterface public void huellaDesbloquear() {
            // Older devices get an immediate error so the page can fall back to PIN entry.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { js("window.__huellaError&&window.__huellaError()"); return; }
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    // Runs the prompt callbacks on the UI thread.
                    Executor exec = new Executor() { @Override public void execute(Runnable r) { runOnUiThread(r); } };
                    BiometricPrompt prompt = new BiometricPrompt.Builder(MainActivity.this)
                        .setTitle("Notas PelroTec")
                        .setSubtitle("Toca el sensor para desbloquear")
                        .setNegativeButton("Usar PIN", exec, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) { js("window.__huellaError&&window.__huellaError()"); }
                        })
                        .build();
                    // Only success and errors, which include user cancellation, reach the page. A
                    // failed match does not end the prompt, since onAuthenticationFailed is not
                    // overridden.
                    prompt.authenticate(new CancellationSignal(), exec, new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            js("window.__huellaOk&&window.__huellaOk()");
                        }
                        @Override public void onAuthenticationError(int code, CharSequence err) {
                            js("window.__huellaError&&window.__huellaError()");
                        }
                    });
                } catch (Exception e) { js("window.__huellaError&&window.__huellaError()"); }
            }});
        }
    }
}
