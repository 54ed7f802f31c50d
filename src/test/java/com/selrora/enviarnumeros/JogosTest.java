/*
 * Drives each game from the main screen to a saved bet. jogar sets the client name and
 * commissions, picks a date on the game's weekday and opens the game from the started intent. It
 * then bets twice, deletes the newest bet, reopens the screen and leaves it. Along the way it
 * checks the list and total, the INSERT, UPDATE and DELETE requests recorded by the SQL server
 * inherited from ComServidorSql, and the JSON left in the game's SharedPreferences. The game tests
 * differ only in the ids, weekday, divisor, table and tariff passed to jogar; a last test checks
 * the stake that reopened screens reuse.
 */
package com.selrora.enviarnumeros;

import static com.selrora.enviarnumeros.Telemovel.abrirApp;
import static com.selrora.enviarnumeros.Telemovel.abrirJogo;
import static com.selrora.enviarnumeros.Telemovel.escolherData;
import static com.selrora.enviarnumeros.Telemovel.proxima;
import static com.selrora.enviarnumeros.Telemovel.sair;
import static com.selrora.enviarnumeros.Telemovel.teclar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import sqlserver.ServidorSql;

/** The six game screens, each opened from the main screen as its user does. */
@RunWith(RobolectricTestRunner.class)
public class JogosTest extends ComServidorSql {
    /**
     * Bets 10 on the first number and 20 on the second, deletes the second, reopens the screen
     * and leaves it, checking the list, the total, the kept records, what reached the server and
     * the totals that the main screen keeps for the history.
     */
    private void jogar(int botao, DayOfWeek dia, Class<? extends Activity> classe, int numeroId, int totalId,
                       String jogo, String primeiro, String segundo, double divisor, String tabela, long tarifa)
            throws Exception {
        MainActivity main = abrirApp();
        // These settings feed the values sent: the name at index 0 and the commission at index 6,
        // e.g. 1.5f arriving as BigDecimal 1.5.
        main.getSharedPreferences("configuracoes", Context.MODE_PRIVATE).edit().putString("nome_cliente", "Ana")
                .putFloat("comissao_dezena", 1.5f).putFloat("comissao_centena", 2f).putFloat("comissao_bola", 2.5f).commit();
        // Each game test passes a weekday on which MainActivityTest's table shows that game's
        // button, e.g. Friday for EuroMilhões 5.
        LocalDate data = proxima(dia);
        escolherData(main, R.id.tvDataSelecionada, data);
        // Drops requests recorded before this point, so the counts below cover this game only.
        servidor.recebidos().clear();
        Activity ecra = abrirJogo(main, botao, classe).get();

        teclar(ecra, primeiro);
        // Once the number has all its digits, the focus leaves the number field, so the next keys
        // go to the stake.
        assertEquals("o número completo passa à aposta", true,
                ecra.getWindow().getDecorView().findFocus().getId() != numeroId);
        teclar(ecra, "10#" + segundo + "20#");
        assertEquals(List.of(segundo, primeiro), numeros(ecra));
        // The total is the stake sum over the divisor, e.g. Dezena 30 / 40 = 0.75.
        assertTotal(ecra, totalId, 30 / divisor);

        // Row 0 holds the second, newest bet, so this deletes it.
        linha(ecra, 0).findViewById(R.id.btnExcluir).performClick();
        Telemovel.esperar();
        assertEquals(List.of(primeiro), numeros(ecra));
        assertTotal(ecra, totalId, 10 / divisor);

        // Four requests are awaited, and the checks below pick them by content, not by position.
        List<ServidorSql.Pedido> pedidos = esperarPedidos(4);
        // SqlHelper sends each call from its own thread, so they may arrive in any order.
        ServidorSql.Pedido gravado = pedidos.stream().filter(p -> primeiro.equals(p.valores.get(1))).findFirst().get();
        assertTrue(gravado.sql, gravado.sql.contains("INSERT INTO [dbo].[" + tabela + "]"));
        // The stake goes as a double and the date as midnight of the picked day; index 4 is not
        // checked, and index 5 is the tariff as a long.
        assertEquals(List.of("Ana", primeiro, data.atStartOfDay(), 10.0), gravado.valores.subList(0, 4));
        assertEquals(tarifa, gravado.valores.get(5));
        // BigDecimal equality includes scale, so Centena's 2f must arrive as 2.0, not 2.
        assertEquals(new BigDecimal(jogo.equals("dezena") ? "1.5" : jogo.equals("centena") ? "2.0" : "2.5"),
                gravado.valores.get(6));
        // The delete reaches only the row of the chosen date.
        assertTrue(pedidos.stream().anyMatch(p -> p.sql.startsWith("UPDATE [dbo].[" + tabela + "] SET Aposta = Aposta -")
                && p.valores.equals(List.of(20.0, "Ana", segundo, data.atStartOfDay()))));
        // Together with the UPDATE that subtracts 20.0, this matches the deleted second bet by
        // name, number and date.
        assertTrue(pedidos.stream().anyMatch(p -> p.sql.startsWith("DELETE FROM [dbo].[" + tabela + "]")
                && p.valores.equals(List.of("Ana", segundo, data.atStartOfDay()))));

        // Read only after sair has handed the game's result to the main screen; the record then
        // holds the remaining bet as JSON, e.g. {"07":10} for Dezena.
        SharedPreferences guardado = main.getSharedPreferences(jogo + "_" + data, Context.MODE_PRIVATE);
        // A fresh instance with the same intent again shows only the first bet and its total.
        Activity reaberto = Robolectric.buildActivity(classe, ecra.getIntent()).setup().get();
        assertEquals(List.of(primeiro), numeros(reaberto));
        assertTotal(reaberto, totalId, 10 / divisor);

        sair(main, reaberto);
        assertEquals("{\"" + primeiro + "\":10}", guardado.getString("apostas", null));
    }

    private static ViewGroup linha(Activity ecra, int posicao) {
        return (ViewGroup) Telemovel.linhas(ecra).getChildAt(posicao);
    }

    private static List<String> numeros(Activity ecra) {
        ViewGroup lista = Telemovel.linhas(ecra);
        java.util.ArrayList<String> numeros = new java.util.ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            numeros.add(((TextView) lista.getChildAt(i).findViewById(R.id.textViewNumeroRegistro)).getText().toString());
        }
        return numeros;
    }

    private static void assertTotal(Activity ecra, int totalId, double total) {
        assertEquals(String.format(Locale.getDefault(), "Total: %.2f", total),
                ((TextView) ecra.findViewById(totalId)).getText().toString());
    }

    /** Reopened, the bet screens offer the most recent stake, which an empty stake field reuses. */
    @Test
    public void reabrirPropoeAApostaMaisRecente() {
        Intent intent = new Intent().putExtra("data_selecionada", proxima(DayOfWeek.SATURDAY).toString());
        for (Class<? extends Activity> classe : List.of(Totoloto1Activity.class, Totoloto5Activity.class,
                EuroMilhoes1Activity.class, EuroMilhoes5Activity.class)) {
            Activity ecra = Robolectric.buildActivity(classe, intent).setup().get();
            Telemovel.esperar();
            // Two bets, 07 with 10 and then 08 with 20, make 20 the most recent stake.
            teclar(ecra, "0710#0820#");
            Activity reaberto = Robolectric.buildActivity(classe, intent).setup().get();
            Telemovel.esperar();
            // After 09 completes the number, the two '<' presses fall on the stake field and '#'
            // saves; the new row, listed first, must still show stake 20.
            teclar(reaberto, "09<<#");
            assertEquals(classe.getSimpleName(), "20",
                    ((TextView) linha(reaberto, 0).findViewById(R.id.textViewApostaRegistro)).getText().toString());
        }
    }

    @Test
    public void dezena() throws Exception {
        // Divisor and tariff are both 40 here, so after the delete the total reads 10 / 40 = 0.25.
        jogar(R.id.btnDezena, DayOfWeek.TUESDAY, DezenaActivity.class, R.id.editTextNumeroJogo, R.id.tvTotalDezena,
                "dezena", "07", "42", 40, "TbNumerosR2", 40);
    }

    @Test
    public void centena() throws Exception {
        jogar(R.id.btnCentena, DayOfWeek.THURSDAY, CentenaActivity.class, R.id.editTextNumeroJogo, R.id.tvTotalCentena,
                "centena", "123", "987", 500, "TbNumerosR3", 500);
    }

    @Test
    public void totoloto1() throws Exception {
        jogar(R.id.btnTotoloto1, DayOfWeek.WEDNESDAY, Totoloto1Activity.class, R.id.editTextNumeroTotoloto1,
                R.id.tvTotalTotoloto1, "totoloto1", "07", "49", 30, "TbNumerosR49", 30);
    }

    @Test
    public void totoloto5() throws Exception {
        jogar(R.id.btnTotoloto5, DayOfWeek.SATURDAY, Totoloto5Activity.class, R.id.editTextNumeroJogo,
                R.id.tvTotalTotoloto5, "totoloto5", "01", "33", 30, "TbNumerosR49QB", 30);
    }

    @Test
    public void euroMilhoes1() throws Exception {
        jogar(R.id.btnEuroMilhoes1, DayOfWeek.TUESDAY, EuroMilhoes1Activity.class, R.id.editTextNumeroJogo,
                R.id.tvTotalEuro1, "euromilhoes1", "50", "12", 30, "TbNumerosR50", 30);
    }

    @Test
    public void euroMilhoes5() throws Exception {
        jogar(R.id.btnEuroMilhoes5, DayOfWeek.FRIDAY, EuroMilhoes5Activity.class, R.id.editTextNumeroJogo,
                R.id.tvTotalEuro5, "euromilhoes5", "05", "44", 30, "TbNumerosR50QB", 30);
    }
}
