/*
 * Client of the connected stores: each store is reached with its own key and an optional
 * language, and the ones that answered are kept in the "tiendas" entry of the "notas"
 * preferences as {tienda: {clave, idioma, sincronizado}}. Requests run on a new thread, go to the
 * same server setting as NubeSync, and report back through the Listener with the store's name.
 */
package com.pelrotec.notas;

import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Tiendas conectadas: conexión con clave, sincronización y estado sin claves.
 */
final class TiendaSync {

    interface Listener {
        void onDatos(String tienda, String json);
        void onError(String tienda, String mensaje);
    }

    private final SharedPreferences prefs;
    private final Listener listener;

    TiendaSync(SharedPreferences p, Listener l) { prefs = p; listener = l; }

    private JSONObject guardadas() {
        try { return new JSONObject(prefs.getString("tiendas", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Tiendas conectadas con su idioma y su última sincronización; la clave nunca sale de aquí. */
    String estadoJson() {
        try {
            JSONObject todas = guardadas(), estado = new JSONObject();
            for (Iterator<String> it = todas.keys(); it.hasNext(); ) {
                String tienda = it.next();
                JSONObject t = todas.getJSONObject(tienda);
                estado.put(tienda, new JSONObject().put("idioma", t.optString("idioma", ""))
                    .put("sincronizado", t.optLong("sincronizado", 0)));
            }
            return estado.toString();
        } catch (Exception e) { return "{}"; }
    }

    void conectar(String tienda, String clave, String idiomaOtro) {
        if (tienda == null || tienda.trim().isEmpty() || clave == null || clave.isEmpty()) {
            listener.onError(tienda, "Escribe el nombre de la tienda y su clave."); return;
        }
        traer(tienda.trim(), clave, idiomaOtro == null ? "" : idiomaOtro);
    }

    void sincronizar(String tienda) {
        JSONObject t = guardadas().optJSONObject(tienda == null ? "" : tienda);
        if (t == null) { listener.onError(tienda, "Esa tienda no está conectada."); return; }
        traer(tienda, t.optString("clave"), t.optString("idioma"));
    }

    synchronized void desconectar(String tienda) {
        JSONObject todas = guardadas();
        todas.remove(tienda == null ? "" : tienda);
        prefs.edit().putString("tiendas", todas.toString()).apply();
    }

    /** Pide los datos de la tienda; solo si responde se guarda con su clave, idioma y hora. */
    private void traer(final String tienda, final String clave, final String idioma) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONObject r = NubeSync.post(prefs, "/tienda/datos", "tienda", tienda, "clave", clave, "idioma", idioma);
                synchronized (TiendaSync.this) {
                    JSONObject todas = guardadas();
                    todas.put(tienda, new JSONObject().put("clave", clave).put("idioma", idioma)
                        .put("sincronizado", System.currentTimeMillis()));
                    prefs.edit().putString("tiendas", todas.toString()).apply();
                }
                listener.onDatos(tienda, r.toString());
            } catch (Exception e) { listener.onError(tienda, e.getMessage()); }
        }}).start();
    }
}
