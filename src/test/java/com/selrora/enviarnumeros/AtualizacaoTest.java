/*
 * Runs MainActivity under Robolectric against a local update server that serves a version file
 * from a temporary folder, and checks the dialog the app shows for a newer or an equal version.
 * Each test writes the version, starts the app and waits for the server to log a request for
 * "/versao.txt". It then idles the main looper until the update dialog appears or a time limit
 * passes. The newer-version test also accepts the update and inspects the DownloadManager request.
 */
package com.selrora.enviarnumeros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import atualizacoes.ServidorAtualizacoes;

/** The update check at start, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AtualizacaoTest {
    /**
     * Shared by both tests, so each launch overwrites versao.txt before starting the app.
     */
    static Path pasta;
    static ServidorAtualizacoes servidor;

    @BeforeClass
    public static void ligar() throws Exception {
        pasta = Files.createTempDirectory("atualizacoes");
        // Started once for the class on port 443 with a keystore from the build output, and closed
        // in desligar.
        servidor = new ServidorAtualizacoes(443, pasta, Paths.get("target/stubs/servidor.jks"));
    }

    @AfterClass
    public static void desligar() {
        servidor.close();
    }

    /** Starts the app with the given version served and waits until it has read it. */
    private static MainActivity arrancar(String versao) throws Exception {
        Files.writeString(pasta.resolve("versao.txt"), versao + "\n");
        // Requests served so far, so the wait below reacts only to this launch's own request.
        int antes = servidor.servidos().size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 200 times at 50 ms, about 10 seconds, for a new request.
        for (int i = 0; i < 200 && servidor.servidos().size() == antes; i++) Thread.sleep(50);
        assertEquals("/versao.txt", servidor.servidos().get(antes));
        // The check answers on the main thread once it has compared the versions.
        for (int i = 0; i < 40 && dialogo("Atualização Obrigatória") == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return main;
    }

    private static AlertDialog dialogo(String titulo) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf also turns a missing title into "null", which matches none of the
            // wanted titles.
            if (d instanceof AlertDialog && d.isShowing() && titulo.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void versaoMaisRecenteObrigaADescarregar() throws Exception {
        MainActivity main = arrancar("2");
        AlertDialog atualizar = dialogo("Atualização Obrigatória");
        assertEquals("Atualizar Agora", atualizar.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        atualizar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Accepting must queue exactly one download, whose destination file name is checked below.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request pedido = shadowOf(downloads).getRequest(0);
        assertEquals("https://www.app-updates.example/Enviar_Numeros.apk", shadowOf(pedido).getUri().toString());
        assertTrue(shadowOf(pedido).getDestination().getPath().endsWith("/Enviar_Numeros.apk"));
    }

    @Test
    public void mesmaVersaoNaoPedeNada() throws Exception {
        arrancar("1");
        // With no newer version no update dialog appears, and the dialog showing is the password
        // prompt.
        assertEquals(null, dialogo("Atualização Obrigatória"));
        assertTrue(dialogo("Acesso Restrito").isShowing());
    }
}
