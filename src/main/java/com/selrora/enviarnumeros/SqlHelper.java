/*
 * Sends betting records from an Android app to a SQL Server table over the jTDS JDBC driver. Each
 * public method starts its own background thread, opens a fresh connection through conectar, runs
 * parameterized statements and reports any failure through erro, which logs it and shows a toast
 * on the main thread. Writes add to the bet already stored for the same client, number and
 * extraction day, or insert a new row. Deletion subtracts an amount and then removes rows whose
 * bet fell to zero or below. Nothing here orders one call's thread against another's, so callers
 * get no completion signal beyond the log and toast.
 */
package com.selrora.enviarnumeros;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kotlin.text.StringsKt;
import net.sourceforge.jtds.jdbc.Driver;

/**
 * Holds only final settings and the context, so one instance can serve calls from several threads
 * at once.
 */
public final class SqlHelper {

    // Configurações de ligação
    private final String hostAnfitriao = "servidor.example";
    private final String porta = "1433";
    private final String baseDados = "dbapostas";
    private final String utilizador = "dbapostas";
    private final String senha = "CHANGE_ME";

    // Ecrã onde as falhas são mostradas ao utilizador
    private final Context context;

    /**
     * The context is kept only so erro can show toasts, which it does from the worker threads.
     */
    public SqlHelper(Context context) {
        this.context = context;
    }

    // Regista a falha e mostra-a no ecrã, para que nenhuma aposta se perca sem aviso.
    private void erro(String mensagem) {
        // Every failure path in the public methods ends here, so each failed write is both logged
        // and shown to the user.
        Log.e("SQL_ERROR", mensagem);
        // Posting to the main looper is needed because erro runs on worker threads without a
        // Looper, where Toast cannot be shown directly.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show());
    }

    /**
     * Returns null after reporting the error; every caller checks for null and skips its work, so
     * a failed connection produces only the toast.
     */
    private final Connection conectar() {
        try {
            // Referência ao driver jTDS para garantir que a classe é carregada
            int tdsVersion = Driver.TDS42;
            // Built from the fields above; loginTimeout caps how long the login may wait before
            // getConnection fails.
            String url = "jdbc:jtds:sqlserver://" + hostAnfitriao + ":" + porta + "/" + baseDados
                    + ";loginTimeout=10";
            return DriverManager.getConnection(url, utilizador, senha);
        } catch (Exception e) {
            erro("Erro ao conectar: " + e.getMessage());
            return null;
        }
    }

    /**
     * Quotes each dot-separated part as a SQL Server identifier: "dbo.Apostas" becomes
     * "[dbo].[Apostas]", and "a]b" becomes "[a]]b]" because a closing bracket is escaped by
     * doubling it.
     */
    private static String nomeTabela(String tabela) {
        // The limit of -1 keeps trailing empty parts, so "x." yields "[x].[]" rather than dropping
        // the last part.
        String[] partes = tabela.split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < partes.length; i++) {
            if (i > 0) sb.append('.');
            sb.append('[').append(partes[i].replace("]", "]]")).append(']');
        }
        return sb.toString();
    }

    /**
     * Grava uma aposta única de forma independente (Modo Tempo Real).
     */
    public final void gravarApostaUnica(String tabela, String nomeCliente, String numero, int valor, int tarifa,
                                        float comissao, String dataSelecionada) {
        // The method returns before the write happens; success is visible only in the log and
        // failure only through erro.
        new Thread(() -> {
            Connection connection = conectar();
            if (connection != null) {
                // try-with-resources closes the connection on every exit from the block, including
                // when a statement throws.
                try (connection) {
                    Timestamp agora = new Timestamp(System.currentTimeMillis());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    // Parsing turns the chosen day into a timestamp at local midnight; text that
                    // does not match the pattern throws and ends in erro.
                    Date dataObjeto = sdf.parse(dataSelecionada);
                    Timestamp dataExtracaoFixa = new Timestamp((dataObjeto != null ? dataObjeto : new Date()).getTime());

                    // Going through String.valueOf keeps the float's short decimal form, so 0.1f
                    // is stored as 0.1 rather than its exact binary value
                    // 0.100000001490116119384765625.
                    BigDecimal comissaoDecimal = new BigDecimal(String.valueOf(comissao));

                    // SQL com verificação rigorosa por Data
                    String sql = StringsKt.trimIndent(
                            "\n" +
                                    "                        IF EXISTS (SELECT 1 FROM " + nomeTabela(tabela) + " WHERE NomeCliente = ? AND Numero = ? AND CAST(DataDaExtracao AS DATE) = CAST(? AS DATE))\n" +
                                    "                        BEGIN\n" +
                                    "                            UPDATE " + nomeTabela(tabela) + " \n" +
                                    "                            SET Aposta = Aposta + ?, DataDaExtracao = ?, Tarifa = ?, Comissao = ?, DataDoRegisto = ? \n" +
                                    "                            WHERE NomeCliente = ? AND Numero = ? AND CAST(DataDaExtracao AS DATE) = CAST(? AS DATE)\n" +
                                    "                        END\n" +
                                    "                        ELSE\n" +
                                    "                        BEGIN\n" +
                                    "                            INSERT INTO " + nomeTabela(tabela) + " (NomeCliente, Numero, Aposta, DataDaExtracao, Tarifa, Comissao, DataDoRegisto) \n" +
                                    "                            VALUES (?, ?, ?, ?, ?, ?, ?)\n" +
                                    "                        END\n" +
                                    "                    "
                    );

                    PreparedStatement stmt = connection.prepareStatement(sql);

                    // 1. IF (Verificação: Nome, Número, Data)
                    stmt.setString(1, nomeCliente);
                    stmt.setString(2, numero);
                    stmt.setTimestamp(3, dataExtracaoFixa); // Bate com a data da extração

                    // 2. UPDATE
                    stmt.setDouble(4, (double) valor);
                    stmt.setTimestamp(5, dataExtracaoFixa);
                    stmt.setInt(6, tarifa);
                    stmt.setBigDecimal(7, comissaoDecimal);
                    // The same registration time goes to both branches, so it matches whichever
                    // one runs.
                    stmt.setTimestamp(8, agora);

                    // 3. WHERE (Sincronizado com o IF)
                    stmt.setString(9, nomeCliente);
                    stmt.setString(10, numero);
                    stmt.setTimestamp(11, dataExtracaoFixa);

                    // 4. INSERT
                    stmt.setString(12, nomeCliente);
                    stmt.setString(13, numero);
                    stmt.setDouble(14, (double) valor);
                    stmt.setTimestamp(15, dataExtracaoFixa);
                    stmt.setInt(16, tarifa);
                    stmt.setBigDecimal(17, comissaoDecimal);
                    stmt.setTimestamp(18, agora);

                    // The IF, UPDATE and INSERT travel as one batch in a single executeUpdate
                    // call.
                    stmt.executeUpdate();

                    stmt.close();
                    connection.close();
                    Log.d("SQL_SUCCESS", "Aposta única (Nº " + numero + ") gravada com sucesso!");
                } catch (Exception e) {
                    erro("Erro na gravação em tempo real: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Grava uma lista de números (Batch).
     */
    public final void inserirApostas(String tabela, String nomeCliente, Map<String, Integer> dados, int tarifa,
                                     float comissao, String dataSelecionada) {
        // An empty map returns at once, with no thread and no connection.
        if (dados.isEmpty()) return;

        new Thread(() -> {
            Connection connection = conectar();
            if (connection != null) {
                try (connection) {
                    // One timestamp is taken for the whole batch, so every row written by this
                    // call shares the same DataDoRegisto.
                    Timestamp agora = new Timestamp(System.currentTimeMillis());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date dataObjeto = sdf.parse(dataSelecionada);
                    Timestamp dataExtracaoFixa = new Timestamp((dataObjeto != null ? dataObjeto : new Date()).getTime());

                    BigDecimal comissaoDecimal = new BigDecimal(String.valueOf(comissao));

                    String sql = StringsKt.trimIndent(
                            "\n" +
                                    "                        IF EXISTS (SELECT 1 FROM " + nomeTabela(tabela) + " WHERE NomeCliente = ? AND Numero = ? AND CAST(DataDaExtracao AS DATE) = CAST(? AS DATE))\n" +
                                    "                        BEGIN\n" +
                                    "                            UPDATE " + nomeTabela(tabela) + " \n" +
                                    "                            SET Aposta = Aposta + ?, DataDaExtracao = ?, Tarifa = ?, Comissao = ?, DataDoRegisto = ? \n" +
                                    "                            WHERE NomeCliente = ? AND Numero = ? AND CAST(DataDaExtracao AS DATE) = CAST(? AS DATE)\n" +
                                    "                        END\n" +
                                    "                        ELSE\n" +
                                    "                        BEGIN\n" +
                                    "                            INSERT INTO " + nomeTabela(tabela) + " (NomeCliente, Numero, Aposta, DataDaExtracao, Tarifa, Comissao, DataDoRegisto) \n" +
                                    "                            VALUES (?, ?, ?, ?, ?, ?, ?)\n" +
                                    "                        END\n" +
                                    "                    "
                    );

                    PreparedStatement stmt = connection.prepareStatement(sql);

                    // Map keys are unique, so each number is bound at most once per batch. A null
                    // amount throws on unboxing before executeBatch, so none of the entries are
                    // sent.
                    for (Map.Entry<String, Integer> entry : dados.entrySet()) {
                        String num = entry.getKey();
                        int val = entry.getValue();

                        stmt.setString(1, nomeCliente);
                        stmt.setString(2, num);
                        stmt.setTimestamp(3, dataExtracaoFixa);

                        stmt.setDouble(4, (double) val);
                        stmt.setTimestamp(5, dataExtracaoFixa);
                        stmt.setInt(6, tarifa);
                        stmt.setBigDecimal(7, comissaoDecimal);
                        stmt.setTimestamp(8, agora);

                        stmt.setString(9, nomeCliente);
                        stmt.setString(10, num);
                        stmt.setTimestamp(11, dataExtracaoFixa);

                        stmt.setString(12, nomeCliente);
                        stmt.setString(13, num);
                        stmt.setDouble(14, (double) val);
                        stmt.setTimestamp(15, dataExtracaoFixa);
                        stmt.setInt(16, tarifa);
                        stmt.setBigDecimal(17, comissaoDecimal);
                        stmt.setTimestamp(18, agora);

                        // addBatch stores a copy of the current 18 parameters, so the next entry
                        // can overwrite them.
                        stmt.addBatch();
                    }
                    // All entries are sent together after the loop, each running the same upsert
                    // as gravarApostaUnica.
                    stmt.executeBatch();

                    stmt.close();
                    connection.close();
                    Log.d("SQL_SUCCESS", "Batch de apostas gravado com sucesso!");
                } catch (Exception e) {
                    erro("Erro no processamento Batch: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Exclui ou subtrai valor de uma aposta específica, só na data da extração escolhida.
     */
    public final void excluirAposta(String tabela, String nomeCliente, String numero, int valorParaSubtrair,
                                    String dataSelecionada) {
        // Uses the same thread-and-connection pattern as the writes; there is no fallback date
        // here, so bad date text ends in erro.
        new Thread(() -> {
            Connection connection = conectar();
            if (connection != null) {
                try (connection) {
                    Timestamp dataExtracao = new Timestamp(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dataSelecionada).getTime());
                    // If no row matches, zero rows change and the delete that follows finds
                    // nothing to remove.
                    String sqlUpdate = "UPDATE " + nomeTabela(tabela) + " SET Aposta = Aposta - ? WHERE NomeCliente = ? AND Numero = ? AND CAST(DataDaExtracao AS DATE) = CAST(? AS DATE)";
                    PreparedStatement stmtUpdate = connection.prepareStatement(sqlUpdate);
                    stmtUpdate.setDouble(1, (double) valorParaSubtrair);
                    stmtUpdate.setString(2, nomeCliente);
                    stmtUpdate.setString(3, numero);
                    stmtUpdate.setTimestamp(4, dataExtracao);
                    stmtUpdate.executeUpdate();

                    // Must run after the subtraction. For example, a bet of 10 minus 10 leaves 0
                    // and the row is removed, while 10 minus 4 leaves 6 and the row stays.
                    String sqlDelete = "DELETE FROM " + nomeTabela(tabela) + " WHERE NomeCliente = ? AND Numero = ? AND CAST(DataDaExtracao AS DATE) = CAST(? AS DATE) AND Aposta <= 0";
                    PreparedStatement stmtDelete = connection.prepareStatement(sqlDelete);
                    stmtDelete.setString(1, nomeCliente);
                    stmtDelete.setString(2, numero);
                    stmtDelete.setTimestamp(3, dataExtracao);
                    stmtDelete.executeUpdate();

                    stmtUpdate.close();
                    stmtDelete.close();
                    connection.close();
                    // Logged even when neither statement matched a row, since neither update count
                    // is checked.
                    Log.d("SQL_SUCCESS", "Registo excluído/atualizado no servidor.");
                } catch (Exception e) {
                    erro("Erro ao excluir: " + e.getMessage());
                }
            }
        }).start();
    }
}
