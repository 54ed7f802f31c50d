/*
 * Writes per-game bet records for one date into SharedPreferences named after the game and the
 * date. It then picks that date through the main screen's history button and opens the history
 * screen from the intent that it starts. Finally it checks the screen's text, the red total and
 * the back button.
 */
package com.selrora.enviarnumeros;

import static com.selrora.enviarnumeros.Telemovel.abrirApp;
import static com.selrora.enviarnumeros.Telemovel.escolherData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class HistoricoTest {

    /**
     * Besides opening the screen, checks that the main screen passes the picked date as an ISO
     * string under "data_consulta".
     */
    private static HistoricoActivity consultar(MainActivity main, LocalDate data) {
        escolherData(main, R.id.btnHistorico, data);
        Intent pedido = shadowOf(main).getNextStartedActivity();
        assertEquals(data.toString(), pedido.getStringExtra("data_consulta"));
        return Robolectric.buildActivity(HistoricoActivity.class, pedido).setup().get();
    }

    @Test
    public void mostraOsTotaisDeCadaJogoDaData() {
        MainActivity main = abrirApp();
        LocalDate data = LocalDate.now().minusDays(2);
        // Stored out of order; the screen lists them by number, two to a line split by a tab.
        main.getSharedPreferences("dezena_" + data, Context.MODE_PRIVATE).edit()
                .putString("apostas", "{\"42\":30,\"07\":10,\"13\":40}").commit();
        // An empty record gives no section at all.
        main.getSharedPreferences("centena_" + data, Context.MODE_PRIVATE).edit()
                .putString("apostas", "{}").commit();
        main.getSharedPreferences("euromilhoes5_" + data, Context.MODE_PRIVATE).edit()
                .putString("apostas", "{\"05\":45}").commit();

        HistoricoActivity historico = consultar(main, data);
        assertEquals("Data: " + data, ((TextView) historico.findViewById(R.id.tvDataConsulta)).getText().toString());
        CharSequence texto = ((TextView) historico.findViewById(R.id.tvConteudoHistorico)).getText();
        String linha = "──────────────────────────────\n";
        // Each total is the stake sum over the game's divisor: Dezena 80 / 40 = 2.00 and
        // EuroMilhões 5 45 / 30 = 1.50, formatted in the default locale.
        assertEquals(String.format("DEZENA\n07→10\t13→40\n42→30\nTotal: %.2f\n%sEURO 5\n05→45\nTotal: %.2f\n%s",
                2.0, linha, 1.5, linha), texto.toString());
        Spanned spans = (Spanned) texto;
        int total = texto.toString().indexOf("Total");
        // Takes the colour spans that cover the first letter of the first "Total"; indexing [0]
        // fails the test if there is none.
        ForegroundColorSpan vermelho = spans.getSpans(total, total + 1, ForegroundColorSpan.class)[0];
        assertEquals(Color.RED, vermelho.getForegroundColor());

        historico.findViewById(R.id.btnVoltar).performClick();
        assertTrue(historico.isFinishing());
    }

    @Test
    public void semRegistosNaData() {
        MainActivity main = abrirApp();
        HistoricoActivity historico = consultar(main, LocalDate.now().minusDays(30));
        // With nothing stored for that date, the text starts with two line breaks.
        assertEquals("\n\nSem registos para esta data.",
                ((TextView) historico.findViewById(R.id.tvConteudoHistorico)).getText().toString());
    }
}
