/*
 * Stand-in for the app's SQL Server (servidor.example:1433, database dbapostas), which can't be had
 * here. It is a small TDS 7.1 listener, written from the protocol as the jTDS driver speaks it: it
 * accepts the login of user dbapostas to database dbapostas, answers every request as done, and
 * prints each statement that it receives with its parameter values. It is not a SQL engine: it
 * keeps no tables and runs nothing.
 */
package sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class ServidorSql implements Closeable {
    public static final String UTILIZADOR = "dbapostas";
    public static final String BASE_DADOS = "dbapostas";

    private static final int SQL_BATCH = 0x01, RPC = 0x03, LOGIN7 = 0x10, RESPOSTA = 0x04;
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    /** The procedures that TDS 7.1 names by number. */
    private static final Map<Integer, String> PROCEDIMENTOS = Map.of(10, "sp_executesql", 11, "sp_prepare", 12, "sp_execute");

    /** A statement that reached the server, and the values of its parameters in order. */
    public static final class Pedido {
        public final String sql;
        public final List<Object> valores;
        /** Which message brought it: the calls of one batch share it. */
        public final int mensagem;

        Pedido(String sql, List<Object> valores, int mensagem) {
            this.sql = sql;
            this.valores = valores;
            this.mensagem = mensagem;
        }

        @Override
        public String toString() {
            return sql.replaceAll("\\s+", " ").trim() + "  <- " + valores;
        }
    }

    private final ServerSocket servidor;
    private final List<Pedido> recebidos = new CopyOnWriteArrayList<>();
    private final AtomicInteger mensagens = new AtomicInteger();

    public ServidorSql(int porta) throws IOException {
        // Only connections from this machine reach it, because the socket is bound to the loopback
        // address, whereas the real server takes connections over the network.
        servidor = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress());
        Thread aceitar = new Thread(this::aceitar, "ServidorSql");
        aceitar.setDaemon(true);
        aceitar.start();
    }

    public List<Pedido> recebidos() {
        return recebidos;
    }

    @Override
    public void close() throws IOException {
        servidor.close();
    }

    private void aceitar() {
        while (!servidor.isClosed()) {
            try {
                Socket cliente = servidor.accept();
                Thread sessao = new Thread(() -> atender(cliente), "ServidorSql-sessao");
                sessao.setDaemon(true);
                sessao.start();
            } catch (IOException fechado) {
                return;
            }
        }
    }

    private void atender(Socket cliente) {
        try (Socket s = cliente) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int[] tipo = new int[1];
                ByteBuffer pedido = lerMensagem(in, tipo);
                if (pedido == null) return;
                ByteArrayOutputStream resposta = new ByteArrayOutputStream();
                if (tipo[0] == LOGIN7) {
                    if (!login(pedido, resposta)) {
                        enviar(out, resposta.toByteArray());
                        return;
                    }
                } else if (tipo[0] == SQL_BATCH) {
                    String sql = texto(pedido, pedido.remaining() / 2);
                    registar(new Pedido(sql, List.of(), mensagens.incrementAndGet()));
                    // Apart from the driver's precision check, no batch gets columns or rows back,
                    // so any query the app sends reads as an empty result.
                    if (sql.contains("@@MAX_PRECISION")) maxPrecision(resposta);
                    done(resposta, 0xFD, 0, 0);
                } else if (tipo[0] == RPC) {
                    rpc(pedido, resposta);
                } else {
                    done(resposta, 0xFD, 0, 0);
                }
                enviar(out, resposta.toByteArray());
            }
        } catch (IOException | RuntimeException e) {
            // Malformed or unexpected input just closes the connection, with no error token sent
            // first as a real server would, and the real server would also keep the session open.
            System.out.println("[SQL Server stand-in] ligação terminada: " + e);
        }
    }

    private void registar(Pedido pedido) {
        recebidos.add(pedido);
        System.out.println("[SQL Server stand-in] " + pedido);
    }

    /** Reads the packets of one message up to the one marked as its last. */
    private static ByteBuffer lerMensagem(DataInputStream in, int[] tipo) throws IOException {
        ByteArrayOutputStream dados = new ByteArrayOutputStream();
        int estado;
        do {
            int t = in.read();
            if (t < 0) return null;
            tipo[0] = t;
            estado = in.readUnsignedByte();
            int comprimento = in.readUnsignedShort();
            in.skipBytes(4);
            byte[] corpo = new byte[comprimento - 8];
            in.readFully(corpo);
            dados.write(corpo);
        } while ((estado & 0x01) == 0);
        return ByteBuffer.wrap(dados.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void enviar(OutputStream out, byte[] tokens) throws IOException {
        ByteBuffer pacote = ByteBuffer.allocate(8 + tokens.length).order(ByteOrder.BIG_ENDIAN);
        pacote.put((byte) RESPOSTA).put((byte) 0x01).putShort((short) (8 + tokens.length))
                .putShort((short) 0).put((byte) 1).put((byte) 0).put(tokens);
        out.write(pacote.array());
        out.flush();
    }

    private static String texto(ByteBuffer b, int caracteres) {
        byte[] bytes = new byte[caracteres * 2];
        b.get(bytes);
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    private static String campoLogin(ByteBuffer login, int posicao) {
        int inicio = login.getShort(posicao) & 0xFFFF;
        int caracteres = login.getShort(posicao + 2) & 0xFFFF;
        return texto(login.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(inicio), caracteres);
    }

    /**
     * Only the user name and database in the login record are read, and the password is never
     * checked, whereas a real SQL Server rejects a wrong password.
     */
    private boolean login(ByteBuffer pedido, ByteArrayOutputStream resposta) throws IOException {
        String utilizador = campoLogin(pedido, 40);
        String baseDados = campoLogin(pedido, 68);
        System.out.println("[SQL Server stand-in] login de " + utilizador + " em " + baseDados);
        if (!UTILIZADOR.equals(utilizador) || !BASE_DADOS.equals(baseDados)) {
            erro(resposta, 18456, "Login failed for user '" + utilizador + "'.");
            done(resposta, 0xFD, 0x02, 0);
            return false;
        }
        ByteArrayOutputStream env = new ByteArrayOutputStream();
        env.write(1);
        bVarchar(env, baseDados);
        bVarchar(env, "master");
        token(resposta, 0xE3, env.toByteArray());
        env.reset();
        env.write(7);
        env.write(COLLATION.length);
        env.write(COLLATION);
        env.write(0);
        token(resposta, 0xE3, env.toByteArray());
        ByteArrayOutputStream ack = new ByteArrayOutputStream();
        ack.write(1);
        ack.write(new byte[] {0x71, 0x00, 0x00, 0x01});
        bVarchar(ack, "Stand-in SQL Server");
        ack.write(new byte[] {8, 0, 0, 0});
        token(resposta, 0xAD, ack.toByteArray());
        done(resposta, 0xFD, 0, 0);
        return true;
    }

    /** The one-row answer to the driver's SELECT @@MAX_PRECISION at connection. */
    private static void maxPrecision(ByteArrayOutputStream resposta) {
        resposta.write(0x81);
        resposta.writeBytes(new byte[] {1, 0, 0, 0, 0, 0, 0x26, 4});
        resposta.write(0);
        resposta.write(0xD1);
        resposta.writeBytes(new byte[] {4, 38, 0, 0, 0});
    }

    /** Each remote procedure call in the message, e.g. sp_executesql with the statement first. */
    private void rpc(ByteBuffer b, ByteArrayOutputStream resposta) {
        int mensagem = mensagens.incrementAndGet();
        List<Pedido> chamadas = new ArrayList<>();
        while (b.hasRemaining()) {
            int nome = b.getShort() & 0xFFFF;
            String procedimento = nome == 0xFFFF ? PROCEDIMENTOS.getOrDefault((int) b.getShort(), "proc") : texto(b, nome);
            b.getShort();
            List<Object> valores = new ArrayList<>();
            while (b.hasRemaining() && (b.get(b.position()) & 0xFF) != 0x80) {
                int nomeParametro = b.get() & 0xFF;
                b.position(b.position() + 2 * nomeParametro + 1); // its name and status flags
                valores.add(valor(b));
            }
            if (b.hasRemaining()) b.get();
            // Only sp_executesql is unpacked into its statement and values, with its parameter
            // declarations dropped, and sp_prepare gets no handle back here, unlike on a real
            // server, which returns one as an output parameter.
            chamadas.add(procedimento.equals("sp_executesql")
                    ? new Pedido((String) valores.get(0), valores.subList(2, valores.size()), mensagem)
                    : new Pedido(procedimento, valores, mensagem));
        }
        for (int i = 0; i < chamadas.size(); i++) {
            registar(chamadas.get(i));
            boolean ultima = i == chamadas.size() - 1;
            // Each call reports one row affected whatever it did, where a real server reports the
            // true count.
            done(resposta, 0xFE, ultima ? 0x10 : 0x11, 1);
        }
    }

    /** A parameter's value, read after its TYPE_INFO, for the types that jTDS sends. */
    private static Object valor(ByteBuffer b) {
        int tipo = b.get() & 0xFF;
        switch (tipo) {
            case 0xE7: case 0xA7: { // NVARCHAR, VARCHAR
                b.getShort();
                b.position(b.position() + 5);
                int n = b.getShort() & 0xFFFF;
                if (n == 0xFFFF) return null;
                byte[] bytes = new byte[n];
                b.get(bytes);
                return new String(bytes, tipo == 0xE7 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
            }
            case 0x63: { // NTEXT
                b.getInt();
                b.position(b.position() + 5);
                int n = b.getInt();
                return texto(b, n / 2);
            }
            case 0x26: case 0x6D: case 0x6F: case 0x68: { // INTN, FLTN, DATETIMN, BITN
                b.get();
                int n = b.get() & 0xFF;
                if (n == 0) return null;
                if (tipo == 0x6F) {
                    LocalDate dia = LocalDate.of(1900, 1, 1).plusDays(b.getInt());
                    return LocalDateTime.of(dia, java.time.LocalTime.MIDNIGHT).plusNanos(b.getInt() * 10_000_000L / 3);
                }
                if (tipo == 0x6D) return n == 8 ? b.getDouble() : (double) b.getFloat();
                if (tipo == 0x68) return b.get() != 0;
                return n == 8 ? b.getLong() : (long) b.getInt();
            }
            case 0x6A: case 0x6C: { // DECIMALN, NUMERICN
                b.get();
                b.get();
                int escala = b.get();
                int n = b.get() & 0xFF;
                if (n == 0) return null;
                boolean positivo = b.get() == 1;
                byte[] magnitude = new byte[n - 1];
                b.get(magnitude);
                byte[] bigEndian = new byte[magnitude.length];
                for (int i = 0; i < magnitude.length; i++) bigEndian[i] = magnitude[magnitude.length - 1 - i];
                BigInteger inteiro = new BigInteger(1, bigEndian);
                return new BigDecimal(positivo ? inteiro : inteiro.negate(), escala);
            }
            default:
                // Any other parameter type, such as binary data, ends the session through the
                // catch in atender instead of being accepted as a real server would.
                throw new IllegalStateException("tipo TDS 0x" + Integer.toHexString(tipo) + " não previsto");
        }
    }

    private static void bVarchar(ByteArrayOutputStream out, String s) {
        out.write(s.length());
        out.writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
    }

    private static void token(ByteArrayOutputStream out, int token, byte[] dados) {
        out.write(token);
        out.write(dados.length & 0xFF);
        out.write(dados.length >> 8);
        out.writeBytes(dados);
    }

    private static void erro(ByteArrayOutputStream out, int numero, String mensagem) {
        ByteBuffer e = ByteBuffer.allocate(4 + 2 + 2 + mensagem.length() * 2 + 1 + 1 + 2).order(ByteOrder.LITTLE_ENDIAN);
        e.putInt(numero).put((byte) 1).put((byte) 14).putShort((short) mensagem.length())
                .put(mensagem.getBytes(StandardCharsets.UTF_16LE)).put((byte) 0).put((byte) 0).putShort((short) 0);
        token(out, 0xAA, e.array());
    }

    private static void done(ByteArrayOutputStream out, int token, int estado, int linhas) {
        ByteBuffer d = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        d.put((byte) token).putShort((short) estado).putShort((short) 0).putInt(linhas);
        out.writeBytes(d.array());
    }
}
