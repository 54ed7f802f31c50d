/*
 * Drives the configuration screen under Robolectric. MainActivity's password dialog must first
 * reject a wrong password, and the intent it starts after the right one is then used to build
 * ConfiguracoesActivity. One test seeds the "configuracoes" preferences, checks that the fields
 * show them, enters untidy values and checks what is stored. The other seeds dated preference
 * files and checks that clearing history, once confirmed, removes only the files dated more than 7
 * days back.
 */
package com.selrora.enviarnumeros;

import static com.selrora.enviarnumeros.Telemovel.abrirApp;
import static com.selrora.enviarnumeros.Telemovel.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracoesTest {

    /**
     * Opens the password dialog from the configure button, types into its view and confirms, then
     * waits through esperar before the caller checks the outcome.
     */
    private static void password(MainActivity main, String password) {
        main.findViewById(R.id.btnConfigurar).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Acesso Restrito", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar();
    }

    /**
     * The wrong attempt must show a toast and start no activity before the correct password is
     * tried.
     */
    private static ConfiguracoesActivity abrirConfiguracoes() {
        MainActivity main = abrirApp();
        password(main, "1234");
        assertEquals("Password Incorreta!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        password(main, "1893");
        Intent pedido = shadowOf(main).getNextStartedActivity();
        // The started intent is replayed to build the screen, so the screen gets whatever extras
        // MainActivity put on it.
        return Robolectric.buildActivity(ConfiguracoesActivity.class, pedido).setup().get();
    }

    private static String texto(ConfiguracoesActivity ecra, int id) {
        return ((EditText) ecra.findViewById(id)).getText().toString();
    }

    @Test
    public void guardaOsDadosDoCliente() {
        // Written with commit before the screen opens, so the values are already stored when it
        // reads them.
        SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("configuracoes", Context.MODE_PRIVATE);
        prefs.edit().putString("nome_cliente", "Ana").putString("email_cliente", "ana@exemplo.pt")
                .putFloat("comissao_dezena", 1.5f).putBoolean("esconde_teclas", false).commit();
        ConfiguracoesActivity ecra = abrirConfiguracoes();
        assertEquals("Ana", texto(ecra, R.id.editNomeCliente));
        assertEquals("ana@exemplo.pt", texto(ecra, R.id.editEmailCliente));
        assertEquals("1.5", texto(ecra, R.id.editComDezena));
        // An unset commission is shown as "0.0".
        assertEquals("0.0", texto(ecra, R.id.editComCentena));
        assertFalse(((CheckBox) ecra.findViewById(R.id.checkEscondeTeclas)).isChecked());

        ((EditText) ecra.findViewById(R.id.editNomeCliente)).setText("Rui ");
        ((EditText) ecra.findViewById(R.id.editEmailCliente)).setText("  rui@exemplo.pt ");
        ((EditText) ecra.findViewById(R.id.editComDezena)).setText("2,5");
        ((EditText) ecra.findViewById(R.id.editComCentena)).setText("");
        ((EditText) ecra.findViewById(R.id.editComBola)).setText("abc");
        ((CheckBox) ecra.findViewById(R.id.checkEscondeTeclas)).setChecked(true);
        // Saving normalizes the entries checked below: a trailing space in the name is kept, the
        // e-mail is trimmed, "2,5" is read as 2.5, and an empty or non-numeric commission becomes
        // 0.
        ecra.findViewById(R.id.btnGuardarConfig).performClick();

        assertEquals("Configurações Guardadas!", ShadowToast.getTextOfLatestToast());
        // Saving also closes the screen.
        assertTrue(ecra.isFinishing());
        assertEquals("Rui ", prefs.getString("nome_cliente", null));
        assertEquals("rui@exemplo.pt", prefs.getString("email_cliente", null));
        assertEquals(2.5f, prefs.getFloat("comissao_dezena", -1), 0);
        assertEquals(0f, prefs.getFloat("comissao_centena", -1), 0);
        assertEquals(0f, prefs.getFloat("comissao_bola", -1), 0);
        assertTrue(prefs.getBoolean("esconde_teclas", false));
    }

    @Test
    public void limpaSoOsRegistosComMaisDe7Dias() {
        ConfiguracoesActivity ecra = abrirConfiguracoes();
        LocalDate hoje = LocalDate.now();
        // Dated 8 and 30 days back, 6 days back and 3 days ahead, plus the undated settings file;
        // only the first two should be removed.
        String[] ficheiros = {"dezena_" + hoje.minusDays(8), "euromilhoes5_" + hoje.minusDays(30),
                "totoloto1_" + hoje.minusDays(6), "centena_" + hoje.plusDays(3), "configuracoes"};
        for (String nome : ficheiros) {
            // commit writes each file synchronously, so it exists on disk before the checks.
            ecra.getSharedPreferences(nome, Context.MODE_PRIVATE).edit().putString("apostas", "{}").commit();
        }
        // The preference files are kept as name.xml under the app's shared_prefs folder.
        File pasta = new File(ecra.getApplicationInfo().dataDir, "shared_prefs");

        ecra.findViewById(R.id.btnLimparHistorico).performClick();
        AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Limpar Histórico Antigo", shadowOf(confirmar).getTitle().toString());
        // Cancelling must leave every file in place.
        confirmar.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        esperar();
        for (String nome : ficheiros) assertTrue(nome, new File(pasta, nome + ".xml").exists());

        ecra.findViewById(R.id.btnLimparHistorico).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar();
        // Entries 0 and 1 are removed, which gives the count of 2 in the toast.
        assertEquals("Limpeza concluída! 2 registos removidos.", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < ficheiros.length; i++) {
            // Each file's existence must equal i >= 2: the two old ones are gone and the rest
            // remain.
            assertEquals(ficheiros[i], i >= 2, new File(pasta, ficheiros[i] + ".xml").exists());
        }
    }
}
