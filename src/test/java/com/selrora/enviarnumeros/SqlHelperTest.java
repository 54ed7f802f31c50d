/*
 * Calls SqlHelper directly against the SQL server inherited from ComServidorSql. A batch insert
 * must send one INSERT per entry, and calls that fail after connecting must each post a toast and
 * write nothing.
 */
package com.selrora.enviarnumeros;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sqlserver.ServidorSql;

@RunWith(RobolectricTestRunner.class)
public class SqlHelperTest extends ComServidorSql {
    @Test
    public void inserirApostasEnviaUmaInstrucaoPorNumeroNumLote() throws Exception {
        servidor.recebidos().clear();
        // Insertion order fixes which request holds "07" and which holds "42".
        Map<String, Integer> dados = new LinkedHashMap<>();
        dados.put("07", 10);
        dados.put("42", 25);
        // The table name reaches the SQL bracketed as [dbo].[TbNumerosR2], and the date string
        // arrives as midnight of that day.
        new SqlHelper(RuntimeEnvironment.getApplication()).inserirApostas("dbo.TbNumerosR2", "Maria", dados, 40, 2.5f, "2027-03-02");

        List<ServidorSql.Pedido> pedidos = esperarPedidos(2);
        assertEquals(2, pedidos.size());
        // Both requests share one message, because the two INSERTs travel in one batch.
        assertEquals(pedidos.get(0).mensagem, pedidos.get(1).mensagem);
        for (int i = 0; i < 2; i++) {
            ServidorSql.Pedido p = pedidos.get(i);
            assertEquals(true, p.sql.contains("INSERT INTO [dbo].[TbNumerosR2]"));
            assertEquals(List.of("Maria", i == 0 ? "07" : "42"), p.valores.subList(0, 2));
            assertEquals(LocalDateTime.of(2027, 3, 2, 0, 0), p.valores.get(2));
            // Int stakes arrive as doubles, the tariff 40 as a long and the commission 2.5f as
            // BigDecimal 2.5.
            assertEquals(i == 0 ? 10.0 : 25.0, p.valores.get(3));
            assertEquals(40L, p.valores.get(5));
            assertEquals(new BigDecimal("2.5"), p.valores.get(6));
        }
    }

    /** A bet that fails after the connection is reported on the screen, one toast a call. */
    @Test
    public void falhaDepoisDaLigacaoAvisaOUtilizador() throws Exception {
        servidor.recebidos().clear();
        SqlHelper helper = new SqlHelper(RuntimeEnvironment.getApplication());
        // An empty date string cannot be parsed, so each call fails after connecting and its toast
        // joins its own prefix to the parse error.
        helper.gravarApostaUnica("dbo.TbNumerosR2", "Maria", "07", 10, 40, 0f, "");
        helper.inserirApostas("dbo.TbNumerosR2", "Maria", Map.of("07", 10), 40, 0f, "");
        Telemovel.esperarAvisos(2);
        assertEquals(true, ShadowToast.showedToast("Erro na gravação em tempo real: Unparseable date: \"\""));
        assertEquals(true, ShadowToast.showedToast("Erro no processamento Batch: Unparseable date: \"\""));
        // No request reached the bet tables.
        assertEquals(List.of(), pedidosDasApostas());
    }
}
