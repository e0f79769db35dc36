/*
 * Tests the account and store calls of the bridge against the stub server, started once as a child
 * JVM on a free port. Before each test, the "servidor" preference is pointed at that server. Each
 * test opens MainActivity through Pagina and waits for the JavaScript that the page receives. All
 * tests share the one server process, with its in-memory sessions and blobs, and depend on the
 * accounts and stores listed in stubs/datos.txt.
 */
package com.pelrotec.notas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** La cuenta y las tiendas contra el servidor de stubs/, iniciado como lo indica el README. */
@RunWith(RobolectricTestRunner.class)
public class CuentaYTiendasTest {

    private static Process servidor;
    private static String direccion;

    /**
     * Binding port 0 lets the system choose a free port, and the socket is closed again at once.
     * The port is used to start the server and, in one test, as an address where the server is not
     * listening.
     */
    static int puertoLibre() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @BeforeClass public static void iniciarServidor() throws Exception {
        int puerto = puertoLibre();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        servidor = new ProcessBuilder(java, "stubs/ServidorNotas.java", String.valueOf(puerto), "stubs/datos.txt")
            .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no test runs before it is listening.
        // Because stderr is merged into stdout, a startup error also unblocks this.
        new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
        direccion = "http://localhost:" + puerto;
    }

    @AfterClass public static void detenerServidor() { servidor.destroy(); }

    /**
     * Robolectric gives each test a fresh application and preferences, so the address has to be
     * set again every time.
     */
    @Before public void apuntarAlServidor() {
        servidor(direccion);
    }

    private void servidor(String url) {
        // commit rather than apply, so the value is stored before the activity that reads it is
        // opened.
        RuntimeEnvironment.getApplication().getSharedPreferences("notas", 0).edit().putString("servidor", url).commit();
    }

    /**
     * The second Pagina shares the first one's preferences, so the remembered token lets reanudar
     * fetch the blob that was just uploaded. The first fetch gives null because nothing had been
     * uploaded yet.
     */
    @Test public void ingresaSubeYOtraAperturaReanudaConElBlob() throws Exception {
        Pagina p = new Pagina();
        p.android.cuentaIngresar("ana@ejemplo.com", "secreta1", true);
        assertTrue(p.esperar("__syncDatos").contains("__syncDatos(null,\"Ana Pérez\")"));
        p.android.cuentaSubir("blob-cifrado-1");
        p.esperar("Datos subidos");

        Pagina otra = new Pagina();
        assertEquals("ana@ejemplo.com", otra.android.cuentaEmail());
        otra.android.cuentaReanudar();
        assertTrue(otra.esperar("__syncDatos").contains("__syncDatos(\"blob-cifrado-1\",\"Ana Pérez\")"));
    }

    /**
     * A rejected sign-in leaves no remembered address.
     */
    @Test public void unaContrasenaMalaDaError() throws Exception {
        Pagina p = new Pagina();
        p.android.cuentaIngresar("ana@ejemplo.com", "otra", true);
        assertTrue(p.esperar("__syncError").contains("Correo o contraseña incorrectos."));
        assertEquals("", p.android.cuentaEmail());
    }

    /**
     * The wrong password is tried first only to set the address that recuperar uses. After cerrar,
     * both email and token are gone, so reanudar answers "Sin sesión" without a request.
     */
    @Test public void recuperaConLaClaveCorrectaYCierraLaSesion() throws Exception {
        Pagina p = new Pagina();
        p.android.cuentaIngresar("ana@ejemplo.com", "otra", true);
        p.esperar("__syncError");
        p.android.cuentaRecuperar("CLAVE-FALSA");
        p.esperar("La clave de recuperación no es correcta.");
        p.android.cuentaRecuperar("RECUPERA-4821");
        p.esperar("__syncRecuperarOk");
        p.esperar("Conectado");
        assertEquals("ana@ejemplo.com", p.android.cuentaEmail());
        p.android.cuentaCerrar();
        p.esperar("Sesión cerrada");
        assertEquals("", p.android.cuentaEmail());
        p.android.cuentaReanudar();
        p.esperar("Sin sesión");
    }

    /**
     * The preset token is unknown to the server, which answers 401. That is not an IOException, so
     * the token is forgotten and subir then fails locally. Next, a port with no listener makes
     * both clients fail with the no-connection message.
     */
    @Test public void sinServidorOConUnaSesionVencidaAvisa() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("notas", 0).edit()
            .putString("nube_email", "ana@ejemplo.com").putString("nube_token", "vencido").commit();
        Pagina p = new Pagina();
        p.android.cuentaReanudar();
        assertTrue(p.esperar("__syncError").contains("La sesión ya no es válida"));
        p.android.cuentaSubir("x");
        p.esperar("Ingresa a tu cuenta primero.");

        servidor("http://localhost:" + puertoLibre());
        Pagina sinRed = new Pagina();
        sinRed.android.cuentaIngresar("ana@ejemplo.com", "secreta1", false);
        assertTrue(sinRed.esperar("__syncError").contains("Sin conexión con el servidor."));
        sinRed.android.tiendaConectar("centro", "clave-centro", "");
        assertTrue(sinRed.esperar("__tiendaError").contains("Sin conexión con el servidor."));
    }

    /**
     * The store's reply reaches the page escaped inside the evaluated script, so its quotes appear
     * as \". tiendaEstado must not contain the key, and sincronizar reuses the stored key and
     * language.
     */
    @Test public void conectaSincronizaYDesconectaUnaTienda() throws Exception {
        Pagina p = new Pagina();
        p.android.tiendaConectar("centro", "clave-centro", "en");
        String datos = p.esperar("__tiendaDatos");
        assertTrue(datos.contains("Café molido") && datos.contains("\\\"idioma\\\":\\\"en\\\""));
        JSONObject estado = new JSONObject(p.android.tiendaEstado());
        assertEquals("en", estado.getJSONObject("centro").getString("idioma"));
        assertFalse(p.android.tiendaEstado().contains("clave-centro"));

        p.android.tiendaSincronizar("centro");
        assertTrue(p.esperar("__tiendaDatos").contains("Azúcar"));
        p.android.tiendaDesconectar("centro");
        assertEquals("{}", p.android.tiendaEstado());
    }

    /**
     * A rejected connection stores nothing. sincronizar for a store that was never connected fails
     * locally, without any request.
     */
    @Test public void unaClaveMalaOUnaTiendaSinConectarDanError() throws Exception {
        Pagina p = new Pagina();
        p.android.tiendaConectar("norte", "clave-vieja", "");
        assertTrue(p.esperar("__tiendaError").contains("La clave de la tienda no es correcta."));
        assertEquals("{}", p.android.tiendaEstado());
        p.android.tiendaSincronizar("sur");
        p.esperar("Esa tienda no está conectada.");
    }
}
