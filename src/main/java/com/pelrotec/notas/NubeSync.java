/*
 * Client of the optional PelroTec account: signs in with email and password, keeps the session
 * token (in prefs only when the user asks to be remembered), and downloads or replaces the
 * account's blob, which the page encrypts before it is sent. Every request runs on a new thread
 * and reports back through the Listener. The server's base address is the "servidor" setting of
 * the "notas" preferences, with a localhost default.
 */
package com.pelrotec.notas;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Cuenta opcional de PelroTec Suite: sesión, descarga y subida del respaldo cifrado.
 */
final class NubeSync {

    /**
     * Callbacks for every request; apart from the input checks, which call back on the caller's
     * thread, they are invoked from the worker thread that the request started, not from the
     * thread that made the call.
     */
    interface Listener {
        void onEstado(String estado);
        void onDatos(String blob, String alias);
        void onError(String mensaje);
        void onRecuperarOk();
    }

    /**
     * Used by post whenever the preferences have no "servidor" entry.
     */
    static final String SERVIDOR_POR_DEFECTO = "http://localhost:8089";

    private final SharedPreferences prefs;
    private final Listener listener;
    /**
     * These three fields are volatile because they are written on worker threads, for example
     * token in abrirSesion, and read on the caller's thread, for example the token check in subir.
     */
    private volatile String email;
    private volatile String token;
    private volatile boolean recordar;

    /**
     * The token is only persisted when the user asked to be remembered, so a saved token is the
     * sign that recordar was on. With no saved token, recordar starts false.
     */
    NubeSync(SharedPreferences p, Listener l) {
        prefs = p; listener = l;
        email = p.getString("nube_email", "");
        token = p.getString("nube_token", null);
        recordar = token != null;
    }

    /**
     * Reads the preferences, not the email field, so it shows only a remembered address: a failed
     * or unremembered sign-in changes the field but leaves this empty.
     */
    String emailGuardado() { return prefs.getString("nube_email", ""); }

    /**
     * Validation and the assignments to email and recordar happen on the caller's thread before
     * the request. A failed attempt still leaves its address in email, which recuperar then uses.
     */
    void ingresar(final String correo, final String clave, final boolean recordarSesion) {
        if (correo == null || correo.trim().isEmpty() || clave == null || clave.isEmpty()) {
            listener.onError("Escribe tu correo y tu contraseña."); return;
        }
        email = correo.trim();
        recordar = recordarSesion;
        new Thread(new Runnable() { @Override public void run() {
            try {
                listener.onEstado("Conectando…");
                // The session must be stored before traerDatos, which posts the token that
                // abrirSesion has just saved.
                abrirSesion(post(prefs, "/cuenta/ingresar", "email", email, "clave", clave));
                traerDatos();
            } catch (Exception e) { listener.onError(e.getMessage()); }
        }}).start();
    }

    void reanudar() {
        if (token == null) { listener.onEstado("Sin sesión"); return; }
        // An IOException, meaning no connection, keeps the token so that a later call can resume.
        // Any other failure, such as the server rejecting an expired token or a reply that is not
        // JSON, forgets the session.
        new Thread(new Runnable() { @Override public void run() {
            try { traerDatos(); }
            catch (IOException e) { listener.onError(e.getMessage()); }
            catch (Exception e) { olvidarSesion(); listener.onError(e.getMessage()); }
        }}).start();
    }

    /**
     * The token is checked when the call is made. The blob is posted unchanged and the server's
     * JSON reply is ignored.
     */
    void subir(final String blob) {
        if (token == null) { listener.onError("Ingresa a tu cuenta primero."); return; }
        new Thread(new Runnable() { @Override public void run() {
            try {
                post(prefs, "/cuenta/subir", "token", token, "blob", blob);
                listener.onEstado("Datos subidos");
            } catch (Exception e) { listener.onError(e.getMessage()); }
        }}).start();
    }

    /**
     * The address comes from the email field (the saved one or the last ingresar attempt), not
     * from a parameter, so this needs one of those first. recordar is also kept from before.
     */
    void recuperar(final String claveRecuperacion) {
        if (email == null || email.isEmpty() || claveRecuperacion == null || claveRecuperacion.trim().isEmpty()) {
            listener.onError("Escribe tu correo y tu clave de recuperación."); return;
        }
        new Thread(new Runnable() { @Override public void run() {
            try {
                abrirSesion(post(prefs, "/cuenta/recuperar", "email", email, "clave", claveRecuperacion.trim()));
                // Reported before traerDatos, so the page learns that recovery worked even if the
                // data fetch that follows fails.
                listener.onRecuperarOk();
                traerDatos();
            } catch (Exception e) { listener.onError(e.getMessage()); }
        }}).start();
    }

    void cerrarSesion() {
        // The token is captured before the thread starts, so the server is told to close the
        // session that was current at the time of the call.
        final String anterior = token;
        new Thread(new Runnable() { @Override public void run() {
            String error = null;
            try { if (anterior != null) post(prefs, "/cuenta/cerrar", "token", anterior); }
            catch (Exception e) { error = e.getMessage(); }
            // Local state is cleared even when the server request failed; that error is reported
            // only afterwards. With no token, no request is sent and "Sesión cerrada" is reported.
            olvidarSesion();
            email = "";
            prefs.edit().remove("nube_email").apply();
            if (error != null) listener.onError(error); else listener.onEstado("Sesión cerrada");
        }}).start();
    }

    /** Guarda el token recibido; con recordar también el correo, sin él borra la sesión guardada. */
    private void abrirSesion(JSONObject r) throws Exception {
        // getString throws when the reply has no "token". The callers pass that error to onError.
        token = r.getString("token");
        // Without recordar, this also erases a previously remembered email and token, so an
        // unremembered sign-in leaves no older session on disk.
        if (recordar) prefs.edit().putString("nube_email", email).putString("nube_token", token).apply();
        else prefs.edit().remove("nube_email").remove("nube_token").apply();
    }

    private void traerDatos() throws Exception {
        JSONObject r = post(prefs, "/cuenta/datos", "token", token);
        // The isNull check makes a JSON null reach onDatos as a Java null rather than as text. A
        // missing alias becomes "".
        listener.onDatos(r.isNull("blob") ? null : r.getString("blob"), r.optString("alias", ""));
        listener.onEstado("Conectado");
    }

    /**
     * Only the token is dropped. The email and the recordar flag stay as they are.
     */
    private void olvidarSesion() {
        token = null;
        prefs.edit().remove("nube_token").apply();
    }

    /**
     * POST de un formulario; devuelve el JSON de la respuesta. Sin red lanza IOException con
     * "Sin conexión con el servidor."; un rechazo lanza Exception con el mensaje del servidor.
     */
    static JSONObject post(SharedPreferences prefs, String ruta, String... campos) throws Exception {
        StringBuilder cuerpo = new StringBuilder();
        for (int i = 0; i < campos.length; i += 2) {
            if (i > 0) cuerpo.append('&');
            cuerpo.append(campos[i]).append('=')
                  .append(URLEncoder.encode(campos[i + 1] == null ? "" : campos[i + 1], "UTF-8"));
        }
        HttpURLConnection con;
        int codigo;
        String texto;
        try {
            // The server address is read on every call, so changing the setting affects the next
            // request. A malformed address raises MalformedURLException, an IOException, so it too
            // ends as "Sin conexión con el servidor.".
            con = (HttpURLConnection) new URL(prefs.getString("servidor", SERVIDOR_POR_DEFECTO) + ruta).openConnection();
            // The connect timeout is 10 s and the read timeout is 20 s. A timeout is an
            // IOException, so it gets the same no-connection message.
            con.setConnectTimeout(10000); con.setReadTimeout(20000);
            con.setRequestMethod("POST"); con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream output = con.getOutputStream();
            output.write(cuerpo.toString().getBytes("UTF-8")); output.close();
            codigo = con.getResponseCode();
            // Codes of 400 and above take their body from the error stream. That stream can be
            // null, hence the null checks, and a null stream leaves the text empty.
            InputStream input = codigo < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream leido = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int n;
            while (input != null && (n = input.read(buffer)) != -1) leido.write(buffer, 0, n);
            if (input != null) input.close();
            con.disconnect();
            texto = leido.toString("UTF-8");
        } catch (IOException e) { throw new IOException("Sin conexión con el servidor."); }
        // An empty body is parsed as {}, so a bodiless rejection gets the default message. A body
        // that is not JSON throws here, outside the try, so it is not turned into the
        // no-connection message.
        JSONObject r = new JSONObject(texto.isEmpty() ? "{}" : texto);
        if (codigo >= 400) throw new Exception(r.optString("error", "El servidor rechazó la solicitud."));
        return r;
    }
}
