/*
 * Checks the main screen as a user meets it. It covers the password dialog that guards the screen,
 * the exit paths that end in System.exit, the date picker and the game buttons each weekday shows,
 * and when a game may open. Most tests start through Telemovel.abrirApp, which gives the password,
 * and read results through Robolectric's shadows of toasts, dialogs and started intents.
 */
package com.selrora.enviarnumeros;

import static com.selrora.enviarnumeros.Telemovel.abrirApp;
import static com.selrora.enviarnumeros.Telemovel.escolherData;
import static com.selrora.enviarnumeros.Telemovel.esperar;
import static com.selrora.enviarnumeros.Telemovel.esperarFecho;
import static com.selrora.enviarnumeros.Telemovel.proxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The order of the buttons matches the digits of the strings that visiveis returns.
     */
    private static final int[] JOGOS = {R.id.btnDezena, R.id.btnCentena, R.id.btnTotoloto1,
            R.id.btnTotoloto5, R.id.btnEuroMilhoes1, R.id.btnEuroMilhoes5};

    @Test
    public void acessoPedePasswordAntesDeDescobrirOEcra() {
        // Built without abrirApp, so the access dialog is still open for the test to answer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Acesso Restrito", shadowOf(dialog).getTitle().toString());
        EditText input = (EditText) shadowOf(dialog).getView();
        // An overlay that stays visible until the password is accepted.
        View bloqueio = main.findViewById(R.id.viewBloqueio);

        input.setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Password Incorreta!", ShadowToast.getTextOfLatestToast());
        // A wrong password clears the field and leaves the dialog usable, since its positive
        // button is clicked again below.
        assertEquals("", input.getText().toString());
        assertEquals(View.VISIBLE, bloqueio.getVisibility());

        input.setText("1976");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Acesso autorizado", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, bloqueio.getVisibility());
    }

    @Test
    public void sairDoDialogoDeAcessoFechaAApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // esperarFecho makes System.exit throw instead and requires exit status 0.
        esperarFecho(() -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        });
        assertTrue(main.isFinishing());
    }

    @Test
    public void sairFechaAApp() {
        MainActivity main = abrirApp();
        esperarFecho(() -> main.findViewById(R.id.btnSair).performClick());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDataEscolhidaMostraOsJogosDoDia() {
        // The controller is kept so that the activity can later be paused and resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = abrirApp(controller);
        LocalDate terca = proxima(DayOfWeek.TUESDAY);
        escolherData(main, R.id.tvDataSelecionada, terca);

        String dia = terca.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.getDefault());
        // The full weekday name in the default locale gets an upper-case first letter, and the
        // date follows on a second line as day/month/year.
        assertEquals(dia.substring(0, 1).toUpperCase() + dia.substring(1) + "\n"
                        + terca.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                ((TextView) main.findViewById(R.id.tvDataSelecionada)).getText().toString());
        assertEquals("Data alterada", ShadowToast.getTextOfLatestToast());

        // Dezena, Centena, Totoloto 1, Totoloto 5, EuroMilhões 1, EuroMilhões 5
        String[][] esperado = {
                {"MONDAY", "000000"}, {"TUESDAY", "110011"}, {"WEDNESDAY", "001100"},
                {"THURSDAY", "110000"}, {"FRIDAY", "110011"}, {"SATURDAY", "111100"}, {"SUNDAY", "000000"}};
        // Each digit is one button in JOGOS order; e.g. SATURDAY "111100" shows Dezena, Centena
        // and both Totoloto buttons and hides both EuroMilhões ones.
        for (String[] caso : esperado) {
            escolherData(main, R.id.tvDataSelecionada, proxima(DayOfWeek.valueOf(caso[0])));
            assertEquals(caso[0], caso[1], visiveis(main));
        }

        // With "esconde_teclas" false, the last picked date is still a Sunday, whose "000000"
        // becomes "111111" once the screen is paused and resumed.
        main.getSharedPreferences("configuracoes", Context.MODE_PRIVATE).edit()
                .putBoolean("esconde_teclas", false).commit();
        controller.pause().resume();
        assertEquals("111111", visiveis(main));
    }

    private static String visiveis(MainActivity main) {
        StringBuilder s = new StringBuilder();
        for (int id : JOGOS) s.append(main.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
        return s.toString();
    }

    @Test
    public void umJogoNaoAbreParaDataPassadaNemSemInternet() {
        MainActivity main = abrirApp();
        // A week ago is a past date, so the tap only shows a toast and starts nothing.
        escolherData(main, R.id.tvDataSelecionada, LocalDate.now().minusDays(7));
        main.findViewById(R.id.btnDezena).performClick();
        assertEquals("Não é possível registar para data passada.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        LocalDate sexta = proxima(DayOfWeek.FRIDAY);
        escolherData(main, R.id.tvDataSelecionada, sexta);
        // Empty network capabilities on the active network make the app see no internet.
        Telemovel.semInternet(main);
        main.findViewById(R.id.btnEuroMilhoes5).performClick();
        // Idles so that the dialog the tap leads to is shown before it is read.
        esperar();
        assertEquals("Sem Ligação Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void umJogoAbreComADataEscolhida() {
        MainActivity main = abrirApp();
        LocalDate sabado = proxima(DayOfWeek.SATURDAY);
        escolherData(main, R.id.tvDataSelecionada, sabado);
        main.findViewById(R.id.btnTotoloto5).performClick();
        Intent aberto = shadowOf(main).getNextStartedActivity();
        assertEquals(Totoloto5Activity.class.getName(), aberto.getComponent().getClassName());
        // The date travels as an ISO string under "data_selecionada", the key that the game
        // screens read in the other tests.
        assertEquals(sabado.toString(), aberto.getStringExtra("data_selecionada"));
    }
}
