/*
 * Stand-in, not the real service: a small HTTP server that takes the place of the PelroTec account
 * service (NubeSync) and of the store services (TiendaSync), which this machine lacks. Plain JDK
 * (com.sun.net.httpserver). Accounts and stores come from the data file named on the command
 * line; tokens are random and each account's blob is kept in memory only.
 *
 *   java stubs/ServidorNotas.java 8089 stubs/datos.txt
 *
 * Data file lines (fields separated by spaces, the last one takes the rest of the line):
 *   cuenta <email> <contraseña> <clave de recuperación> <alias>
 *   tienda <nombre> <clave> <registros en JSON>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServidorNotas {

    static final Map<String, String[]> cuentas = new HashMap<>();   // email → clave, recuperación, alias
    static final Map<String, String[]> tiendas = new HashMap<>();   // nombre → clave, registros
    static final Map<String, String> sesiones = new ConcurrentHashMap<>(); // token → email
    static final Map<String, String> blobs = new ConcurrentHashMap<>();    // email → blob

    public static void main(String[] args) throws Exception {
        int puerto = Integer.parseInt(args[0]);
        for (String linea : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            String[] c = linea.trim().split("\\s+", 5);
            if (c[0].equals("cuenta") && c.length == 5) cuentas.put(c[1], new String[]{c[2], c[3], c[4]});
            else if (c[0].equals("tienda")) {
                String[] t = linea.trim().split("\\s+", 4);
                tiendas.put(t[1], new String[]{t[2], t[3]});
            }
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
        servidor.createContext("/", ServidorNotas::atender);
        servidor.start();
        System.out.println("Servidor de Notas en http://localhost:" + puerto);
    }

    static void atender(HttpExchange ex) {
        try {
            Map<String, String> f = formulario(ex.getRequestBody());
            String ruta = ex.getRequestURI().getPath();
            String[] cuenta = cuentas.get(f.getOrDefault("email", ""));
            String email = sesiones.get(f.getOrDefault("token", ""));
            switch (ruta) {
                case "/cuenta/ingresar":
                    if (cuenta == null || !cuenta[0].equals(f.get("clave"))) { responder(ex, 401, error("Correo o contraseña incorrectos.")); return; }
                    responder(ex, 200, sesionNueva(f.get("email"), cuenta)); return;
                case "/cuenta/recuperar":
                    if (cuenta == null || !cuenta[1].equals(f.get("clave"))) { responder(ex, 401, error("La clave de recuperación no es correcta.")); return; }
                    responder(ex, 200, sesionNueva(f.get("email"), cuenta)); return;
                case "/cuenta/datos":
                    if (email == null) { responder(ex, 401, error("La sesión ya no es válida. Ingresa de nuevo.")); return; }
                    String blob = blobs.get(email);
                    responder(ex, 200, "{\"blob\":" + (blob == null ? "null" : texto(blob)) + ",\"alias\":" + texto(cuentas.get(email)[2]) + "}"); return;
                case "/cuenta/subir":
                    if (email == null) { responder(ex, 401, error("La sesión ya no es válida. Ingresa de nuevo.")); return; }
                    blobs.put(email, f.getOrDefault("blob", ""));
                    responder(ex, 200, "{\"ok\":true}"); return;
                case "/cuenta/cerrar":
                    sesiones.remove(f.getOrDefault("token", ""));
                    responder(ex, 200, "{\"ok\":true}"); return;
                case "/tienda/datos":
                    String[] tienda = tiendas.get(f.getOrDefault("tienda", ""));
                    if (tienda == null) { responder(ex, 404, error("Esa tienda no existe.")); return; }
                    if (!tienda[0].equals(f.get("clave"))) { responder(ex, 401, error("La clave de la tienda no es correcta.")); return; }
                    responder(ex, 200, "{\"tienda\":" + texto(f.get("tienda")) + ",\"idioma\":" + texto(f.getOrDefault("idioma", ""))
                        + ",\"registros\":" + tienda[1] + "}"); return;
                default:
                    responder(ex, 404, error("Ruta desconocida."));
            }
        } catch (Exception e) {
            try { responder(ex, 500, error("Error del servidor.")); } catch (Exception ignorar) {}
        }
    }

    static String sesionNueva(String email, String[] cuenta) {
        byte[] azar = new byte[16];
        new SecureRandom().nextBytes(azar);
        StringBuilder token = new StringBuilder();
        for (byte b : azar) token.append(String.format("%02x", b));
        sesiones.put(token.toString(), email);
        return "{\"token\":" + texto(token.toString()) + ",\"alias\":" + texto(cuenta[2]) + "}";
    }

    static Map<String, String> formulario(InputStream in) throws Exception {
        ByteArrayOutputStream leido = new ByteArrayOutputStream();
        in.transferTo(leido);
        Map<String, String> campos = new HashMap<>();
        for (String par : leido.toString(StandardCharsets.UTF_8).split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) campos.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
        }
        return campos;
    }

    static String error(String mensaje) { return "{\"error\":" + texto(mensaje) + "}"; }

    /** Cadena JSON entre comillas, con sus caracteres de escape. */
    static String texto(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    static void responder(HttpExchange ex, int codigo, String json) throws Exception {
        byte[] cuerpo = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(cuerpo); }
    }
}
