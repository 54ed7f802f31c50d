/*
 * Stand-in for the app's update server, https://www.app-updates.example, which can't be had here:
 * an HTTPS server on this machine that serves the files of one folder (versao.txt, and the
 * Enviar_Numeros.apk that the app downloads). Its key and certificate are made at run time by
 * stubs/certificado.sh into target/stubs, and the JVM trusts them through -Djavax.net.ssl.trustStore.
 */
package atualizacoes;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServidorAtualizacoes implements Closeable {
    private static final char[] SENHA = "changeit".toCharArray();

    private final HttpsServer servidor;
    private final List<String> servidos = new CopyOnWriteArrayList<>();

    public ServidorAtualizacoes(int porta, Path pasta, Path chaves) throws IOException, GeneralSecurityException {
        KeyStore loja = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(chaves.toFile())) {
            loja.load(in, SENHA);
        }
        KeyManagerFactory chavesFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        chavesFactory.init(loja, SENHA);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(chavesFactory.getKeyManagers(), null, null);

        servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/", troca -> {
            Path ficheiro = pasta.resolve(troca.getRequestURI().getPath().substring(1)).normalize();
            boolean existe = ficheiro.startsWith(pasta) && Files.isRegularFile(ficheiro);
            System.out.println("[update server stand-in] " + troca.getRequestMethod() + " "
                    + troca.getRequestURI() + (existe ? " 200" : " 404"));
            if (existe) {
                byte[] conteudo = Files.readAllBytes(ficheiro);
                troca.sendResponseHeaders(200, conteudo.length);
                try (OutputStream out = troca.getResponseBody()) {
                    out.write(conteudo);
                }
            } else {
                troca.sendResponseHeaders(404, -1);
            }
            troca.close();
            servidos.add(troca.getRequestURI().getPath());
        });
        servidor.start();
    }

    /** The paths asked for so far, answered or not. */
    public List<String> servidos() {
        return servidos;
    }

    @Override
    public void close() {
        servidor.stop(0);
    }
}
