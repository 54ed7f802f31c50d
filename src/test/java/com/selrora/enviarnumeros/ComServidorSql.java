package com.selrora.enviarnumeros;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.util.List;

import sqlserver.ServidorSql;

/** Tests whose bets reach the SQL Server stand-in, started on port 1433 for the class. */
public abstract class ComServidorSql {
    static ServidorSql servidor;

    @BeforeClass
    public static void ligar() throws Exception {
        servidor = new ServidorSql(1433);
    }

    @AfterClass
    public static void desligar() throws Exception {
        servidor.close();
    }

    /** The statements received so far on the bet tables, beyond the driver's own. */
    static List<ServidorSql.Pedido> pedidosDasApostas() {
        return servidor.recebidos().stream().filter(p -> p.sql.contains("TbNumeros")).toList();
    }

    /** Waits for the statements on the bet tables that SqlHelper's threads send. */
    static List<ServidorSql.Pedido> esperarPedidos(int quantos) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List<ServidorSql.Pedido> pedidos = pedidosDasApostas();
            if (pedidos.size() >= quantos) return pedidos;
            Thread.sleep(50);
        }
        throw new AssertionError("não chegaram " + quantos + " pedidos: " + servidor.recebidos());
    }
}
