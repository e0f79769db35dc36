package com.pelrotec.notas;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Arranque de la app bajo Robolectric (comando del README, con el servidor de stubs/ en el puerto
 * 8089): abre MainActivity por su ciclo de vida real e imprime lo que cargó.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test public void arrancar() throws Exception {
        Pagina p = new Pagina();
        System.out.println("MainActivity cargó " + shadowOf(p.web).getLastLoadedUrl());
        System.out.println("Puente \"Android\" registrado: " + (p.android != null));
        p.android.tiendaConectar("centro", "clave-centro", "");
        System.out.println("La página recibe: " + p.esperar("window.__tienda"));
    }
}
