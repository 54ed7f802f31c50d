/*
 * Opens each bet screen straight from an intent, types on its keypad and checks that the bet is
 * refused. abrir builds the screen and clears its toasts, and recusa types the keys, compares the
 * latest toast and checks that the list holds no row. One test instead lets a valid bet through
 * with no SQL Server listening, then checks the connection-error toast and that the row stays in
 * the list.
 */
package com.selrora.enviarnumeros;

import static com.selrora.enviarnumeros.Telemovel.teclar;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.util.List;

/** The bets that each game screen refuses, and a server that can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class ErrosDeApostaTest {
    private static final List<Class<? extends Activity>> ECRAS = List.of(DezenaActivity.class, CentenaActivity.class,
            Totoloto1Activity.class, Totoloto5Activity.class, EuroMilhoes1Activity.class, EuroMilhoes5Activity.class);

    private static Activity abrir(Class<? extends Activity> classe) {
        Intent intent = new Intent().putExtra("data_selecionada", Telemovel.proxima(DayOfWeek.SATURDAY).toString());
        Activity ecra = Robolectric.buildActivity(classe, intent).setup().get();
        // Idles the main looper before the reset, so toasts posted while the screen opens are
        // dropped and only those caused by the typed keys are compared.
        Telemovel.esperar();
        ShadowToast.reset();
        return ecra;
    }

    /** Types the keys and checks the toast that answers, with no bet in the list. */
    private static void recusa(Class<? extends Activity> classe, String teclas, String aviso) {
        Activity ecra = abrir(classe);
        if (teclas.startsWith("aposta:")) {
            // A leading "aposta:" puts focus on the stake field first, so the number stays empty;
            // Totoloto 1 uses its own stake field id.
            ecra.findViewById(classe == Totoloto1Activity.class ? R.id.editTextApostaTotoloto1 : R.id.editTextApostaJogo).requestFocus();
            // Seven characters drop the prefix: "aposta:10#" becomes "10#".
            teclas = teclas.substring(7);
        }
        teclar(ecra, teclas);
        // A null expected toast means that the keys must raise none.
        assertEquals(classe.getSimpleName() + " " + teclas, aviso, ShadowToast.getTextOfLatestToast());
        assertEquals(0, Telemovel.linhas(ecra).getChildCount());
    }

    @Test
    public void apostaVaziaSemApostaAnterior() {
        for (Class<? extends Activity> classe : ECRAS) {
            // Centena numbers take three digits and the others two; once the number is complete,
            // '#' tries to save with an empty stake.
            recusa(classe, classe == CentenaActivity.class ? "123#" : "12#", "Digite o valor.");
        }
    }

    @Test
    public void numeroForaDosLimites() {
        recusa(Totoloto1Activity.class, "5010#", "Número inválido (01-49).");
        recusa(Totoloto5Activity.class, "0010#", "Número inválido (01-49).");
        recusa(EuroMilhoes1Activity.class, "5110#", "Número inválido (01-50).");
        recusa(EuroMilhoes5Activity.class, "0010#", "Número inválido (01-50).");
    }

    @Test
    public void apostaQueNaoEMultiploPositivoDe5() {
        // Number 12 with stake 12 is not a multiple of 5, and Centena's 123 with stake 0 is not
        // positive; these two screens show no toast, yet still add no row.
        recusa(DezenaActivity.class, "1212#", null);
        recusa(CentenaActivity.class, "1230#", null);
        recusa(Totoloto1Activity.class, "1212#", "Aposta deve ser múltiplo de 5.");
        recusa(Totoloto5Activity.class, "120#", "Aposta múltipla de 5.");
        recusa(EuroMilhoes1Activity.class, "1212#", "Aposta múltipla de 5.");
        recusa(EuroMilhoes5Activity.class, "120#", "Aposta múltipla de 5.");
    }

    /** With no SQL Server listening, the bet stays on the phone and the user is told it didn't reach it. */
    @Test
    public void servidorInacessivelAvisaOUtilizador() throws Exception {
        Activity ecra = abrir(DezenaActivity.class);
        teclar(ecra, "0710#");
        // Polls up to 200 times, 50 ms apart, for the toast that a SqlHelper thread posts.
        Telemovel.esperarAvisos(1);
        assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith("Erro ao conectar: "));
        assertEquals(1, Telemovel.linhas(ecra).getChildCount());
    }

    @Test
    public void numeroVazioNaDezenaENaCentena() {
        recusa(DezenaActivity.class, "aposta:10#", "Insira o número.");
        recusa(CentenaActivity.class, "aposta:10#", "Insira o número.");
    }
}
