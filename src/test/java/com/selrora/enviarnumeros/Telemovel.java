package com.selrora.enviarnumeros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

/** The user's hands on the phone: what the tests do as a person would. */
final class Telemovel {
    private Telemovel() {
    }

    /** Starts the app from the launcher and gives the access password. */
    static MainActivity abrirApp() {
        return abrirApp(Robolectric.buildActivity(MainActivity.class));
    }

    static MainActivity abrirApp(ActivityController<MainActivity> controller) {
        MainActivity main = controller.setup().get();
        AlertDialog acesso = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(acesso).getView()).setText("1976");
        acesso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar();
        return main;
    }

    /** The first date from next week on that falls on the given weekday. */
    static LocalDate proxima(java.time.DayOfWeek dia) {
        return LocalDate.now().plusWeeks(1).with(TemporalAdjusters.nextOrSame(dia));
    }

    /** Answers the date picker that the view opens with the given date. */
    static void escolherData(Activity activity, int viewId, LocalDate data) {
        activity.findViewById(viewId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(data.getYear(), data.getMonthValue() - 1, data.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
    }

    static void semInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    /** Taps the game's button on the main screen and opens the screen that it starts. */
    static <T extends Activity> ActivityController<T> abrirJogo(MainActivity main, int botao, Class<T> jogo) {
        main.findViewById(botao).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(jogo.getName(), pedido.intent.getComponent().getClassName());
        ActivityController<T> ecra = Robolectric.buildActivity(jogo, pedido.intent).setup();
        esperar();
        return ecra;
    }

    /** Taps "Sair" on a game screen and hands its result back to the main screen. */
    static void sair(MainActivity main, Activity jogo) {
        jogo.findViewById(R.id.btnSair).performClick();
        assertEquals(true, jogo.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, jogo.getClass()),
                shadowOf(jogo).getResultCode(), shadowOf(jogo).getResultIntent());
    }

    /** Types on the screen's own keypad, e.g. "07" then '#' for "Gravar". */
    static void teclar(Activity activity, String teclas) {
        int[] digitos = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
                R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
        for (char c : teclas.toCharArray()) {
            int id = c == '#' ? R.id.key_gravar : c == '<' ? R.id.key_del : digitos[c - '0'];
            // Robolectric's getCurrentFocus() only answers what it is told: the window's focus
            shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
            activity.findViewById(id).performClick();
        }
        esperar();
    }

    /** The rows that the screen's list shows, in order. */
    static android.view.ViewGroup linhas(Activity ecra) {
        android.view.ViewGroup lista = ecra.findViewById(R.id.recyclerViewRegistros);
        return (android.view.ViewGroup) lista.getChildAt(0);
    }

    static void esperar() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Waits for the toasts that SqlHelper's threads post to the screen. */
    static void esperarAvisos(int quantos) throws InterruptedException {
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() < quantos; i++) {
            Thread.sleep(50);
            esperar();
        }
    }

    /** Runs what closes the app, which ends in System.exit, without letting it end the tests. */
    static void esperarFecho(Runnable acao) {
        SecurityManager antes = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            acao.run();
            fail("the app did not close");
        } catch (SecurityException esperado) {
            assertEquals("System.exit(0)", esperado.getMessage());
        } finally {
            System.setSecurityManager(antes);
        }
    }
}
