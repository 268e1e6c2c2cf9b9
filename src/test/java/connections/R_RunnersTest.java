/*
 * Exercises the runner through C_Movil.Acoplar over real loopback sockets and checks the JSON
 * records placed in the queue: each frame type, duplicates, malformed input, a full queue,
 * reconnection of the same movil, and reuse of a released runner once the shared count is used up.
 * The tests share one queue, runner stack and DESCON, and each builds its own moviles.
 */
package connections;

import static org.junit.jupiter.api.Assertions.*;

import iop.C_Config;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class R_RunnersTest {

    private ArrayBlockingQueue<String> z_buffer = new ArrayBlockingQueue<>(100);
    private final BlockingQueue<Long> DESCON = new LinkedBlockingQueue<>();
    private final Stack<R_Runners> PILA = new Stack<>();
    private R_Runners z_run;

    @BeforeEach
    void Configurar() throws Exception {
        // Records carry the configured name, which tramasDeCadaTipo expects to be prueba.
        Iop.CONF = new C_Config("src/test/resources/prueba.json");
    }

    //Conecta un dispositivo al movil como lo hace el gestor; devuelve el socket del dispositivo
    private Socket Acoplar(C_Movil _movil, String _handshake) throws Exception {
        // Port 0 picks a free port; closing the listening socket after accept leaves the accepted
        // connection open.
        try (ServerSocket y_srv = new ServerSocket(0)) {
            Socket y_dev = new Socket(InetAddress.getLoopbackAddress(), y_srv.getLocalPort());
            Socket y_soc = y_srv.accept();
            JSONObject y_hs = new JSONObject(_handshake);
            z_run = _movil.Acoplar(y_soc, new BufferedInputStream(y_soc.getInputStream()),
                    new BufferedOutputStream(y_soc.getOutputStream()), DESCON, "127.0.0.1", y_hs);
            // Starts a thread in the same case as the gestor's Atender: only when Acoplar sets
            // exe.
            if (z_run != null && y_hs.getBoolean("exe")) {
                new Thread(z_run).start();
            }
            return y_dev;
        }
    }

    private JSONObject Enviar(Socket _dev, String _lin) throws Exception {
        _dev.getOutputStream().write((_lin + "\n").getBytes(StandardCharsets.UTF_8));
        return Registro();
    }

    private JSONObject Registro() throws Exception {
        // Waits up to five seconds; a timeout yields null, so the test fails here instead of
        // hanging.
        return new JSONObject(z_buffer.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void tramasDeCadaTipo() throws Exception {
        // The movil starts with a count of 5, csum 0 and consec 0.
        C_Movil y_m = new C_Movil(z_buffer, PILA, new AtomicInteger(5), 0, 0);
        Socket y_dev = Acoplar(y_m, "{\"vid\":42,\"tipo\":0,\"tango\":1,\"csum\":1,\"trama\":\"hola\"}");
        JSONObject y_r = Registro();
        assertEquals("prueba", y_r.getString("iop"));
        assertEquals("hola", y_r.getString("trama"));
        assertEquals(1, y_r.getInt("consec"));
        assertEquals(7, Enviar(y_dev, "{\"tipo\":1,\"tango\":2,\"csum\":2,\"trama\":\"7\"}").getInt("razon"));
        y_r = Enviar(y_dev, "{\"tipo\":2,\"tango\":3,\"csum\":3,\"trama\":\"19.4,-99.1,2240,0,-1\"}");
        // From "19.4,-99.1,2240,0,-1", the first four fields fill gnss and the fifth does not
        // appear in it.
        assertTrue(new JSONObject("{\"latlon\":[19.4,-99.1],\"alt\":2240,\"vel\":0}").similar(y_r.getJSONObject("gnss")));
        y_r = Enviar(y_dev, "{\"tipo\":3,\"tango\":4,\"csum\":4,\"trama\":\"19.4,-99.1,2240,50,90,5\"}");
        assertEquals(90, y_r.getJSONObject("gnss").getInt("azm"));
        assertEquals(5, y_r.getInt("razon"));
        // Same csum 4 as the frame before, so the record is a duplicate even though the content
        // matches.
        y_r = Enviar(y_dev, "{\"tipo\":3,\"tango\":4,\"csum\":4,\"trama\":\"19.4,-99.1,2240,50,90,5\"}");
        assertEquals("duplicado", y_r.getString("mensaje"));
        // A line that is not JSON becomes tipo -9, with the raw line as payload.
        y_r = Enviar(y_dev, "basura");
        assertEquals(-9, y_r.getInt("tipo"));
        assertEquals("basura", y_r.getString("payload"));
        String y_mal = "{\"tipo\":2,\"tango\":5,\"csum\":5,\"trama\":\"19.4\"}";
        // A parse failure after a valid JSON envelope keeps the whole line as payload, not just
        // the trama.
        assertEquals(y_mal, Enviar(y_dev, y_mal).getString("payload"));
        // Seven records: the handshake, types 1 to 3, the duplicate and both errors. csum 5 comes
        // from the malformed frame, because the csum is stored before parsing.
        assertEquals(7, y_m.getConsecutivo());
        assertEquals(5, y_m.getCheckSum());
    }

    @Test
    void colaLlenaPierdeLaTramaSinCortar() throws Exception {
        // With a queue of one, the handshake "a" fills it, so "b" is dropped; reading "c"
        // afterwards proves the connection survived.
        z_buffer = new ArrayBlockingQueue<>(1);
        Socket y_dev = Acoplar(new C_Movil(z_buffer, PILA, new AtomicInteger(5), 0, 0),
                "{\"vid\":42,\"tipo\":0,\"tango\":1,\"csum\":1,\"trama\":\"a\"}");
        y_dev.getOutputStream().write("{\"tipo\":0,\"tango\":2,\"csum\":2,\"trama\":\"b\"}\n".getBytes());
        Thread.sleep(500);
        assertEquals("a", Registro().getString("trama"));
        assertEquals("c", Enviar(y_dev, "{\"tipo\":0,\"tango\":3,\"csum\":3,\"trama\":\"c\"}").getString("trama"));
    }

    @Test
    void reconexionTomaElSocketNuevo() throws Exception {
        C_Movil y_m = new C_Movil(z_buffer, PILA, new AtomicInteger(5), 0, 0);
        Socket y_viejo = Acoplar(y_m, "{\"vid\":42,\"tipo\":0,\"tango\":1,\"csum\":1,\"trama\":\"a\"}");
        R_Runners y_run = z_run;
        Registro();
        // A second connection with the same vid while the first is active reuses the same runner,
        // closes the old socket and feeds the new stream.
        Socket y_nuevo = Acoplar(y_m, "{\"vid\":42,\"tipo\":0,\"tango\":2,\"csum\":2,\"trama\":\"b\"}");
        assertSame(y_run, z_run);
        assertEquals("b", Registro().getString("trama"));
        assertEquals(-1, y_viejo.getInputStream().read());
        assertEquals("c", Enviar(y_nuevo, "{\"tipo\":0,\"tango\":3,\"csum\":3,\"trama\":\"c\"}").getString("trama"));
    }

    @Test
    void cupoAgotadoYRunnerReutilizado() throws Exception {
        // One shared count lets only one of the two moviles get a runner; after that runner ends
        // and is detached, the other movil receives the same object.
        AtomicInteger y_cupo = new AtomicInteger(1);
        C_Movil y_a = new C_Movil(z_buffer, PILA, y_cupo, 0, 0);
        C_Movil y_b = new C_Movil(z_buffer, PILA, y_cupo, 0, 0);
        Socket y_dev = Acoplar(y_a, "{\"vid\":1,\"tipo\":0,\"tango\":1,\"csum\":1,\"trama\":\"a\"}");
        R_Runners y_run = z_run;
        Acoplar(y_b, "{\"vid\":2,\"tipo\":0,\"tango\":1,\"csum\":1,\"trama\":\"b\"}");
        assertNull(z_run);
        y_dev.close();
        assertEquals(1L, DESCON.poll(5, TimeUnit.SECONDS));
        assertTrue(y_a.Desacoplar());
        Acoplar(y_b, "{\"vid\":2,\"tipo\":0,\"tango\":1,\"csum\":1,\"trama\":\"b\"}");
        assertSame(y_run, z_run);
    }
}
