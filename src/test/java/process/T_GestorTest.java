/*
 * Runs a full T_Gestor against local Redis and drives it the way the console and devices do:
 * commands go through Comando, devices are loopback sockets on port 17071, and output is captured
 * by replacing System.out. Each test starts with the prueba keys deleted and vid 42 registered.
 * Each ends with apagar and join, so the port is closed and the queue is backed up before the next
 * test.
 */
package process;

import static org.junit.jupiter.api.Assertions.*;

import database.C_Redis;
import iop.C_Config;
import iop.Iop;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

class T_GestorTest {

    private final ByteArrayOutputStream SALIDA = new ByteArrayOutputStream();
    private T_Gestor z_gestor;

    @BeforeEach
    void Iniciar() throws Exception {
        Iop.CONF = new C_Config("src/test/resources/prueba.json");
        try (Jedis y_j = new Jedis("localhost", 6379)) {
            y_j.del("server:prueba:vid", "server:prueba:bkp", "ip:127.0.0.1");
        }
        // Replaced before the gestor exists so that everything it prints lands in SALIDA;
        // autoflush is on.
        System.setOut(new PrintStream(SALIDA, true));
        z_gestor = new T_Gestor();
        z_gestor.Comando("vid 42");
    }

    @AfterEach
    void Apagar() throws Exception {
        if (z_gestor != null) {
            z_gestor.Comando("apagar");
            // On a gestor that was never started, join returns at once.
            z_gestor.join();
        }
        try (Jedis y_j = new Jedis("localhost", 6379)) {
            // Removes any ban on the loopback address so later tests can connect.
            y_j.del("ip:127.0.0.1");
        }
    }

    private Socket Dispositivo(String _lineas) throws Exception {
        Socket y_dev = new Socket(InetAddress.getLoopbackAddress(), 17071);
        y_dev.setSoTimeout(5000);
        y_dev.getOutputStream().write(_lineas.getBytes());
        return y_dev;
    }

    private static void Esperar(BooleanSupplier _cond) throws Exception {
        // Polls up to 50 times, 100 ms apart (about five seconds), then asserts a final time.
        for (int y_i = 0; y_i < 50 && !_cond.getAsBoolean(); y_i++) {
            Thread.sleep(100);
        }
        assertTrue(_cond.getAsBoolean());
    }

    private JSONObject Registro(long _vid) throws Exception {
        try (C_Redis y_r = new C_Redis("vid")) {
            return y_r.getVId(_vid);
        }
    }

    @Test
    void tramasDeUnMovilRegistradoSeImprimen() throws Exception {
        z_gestor.start();
        Dispositivo("{\"vid\":42,\"tipo\":0,\"tango\":1,\"csum\":1,\"trama\":\"hola\"}\n");
        Esperar(() -> SALIDA.toString().contains("\"vid\":42,\"tipo\":0,"));
        assertTrue(SALIDA.toString().contains("\"trama\":\"hola\",\"ip\":\"127.0.0.1\"}"));
    }

    @Test
    void vidNoRegistradoBaneaLaIp() throws Exception {
        z_gestor.start();
        Socket y_dev = Dispositivo("{\"vid\":7,\"tipo\":0,\"tango\":1,\"csum\":1,\"trama\":\"a\"}\n");
        // The unregistered vid 7 gets its socket closed and bans the address; the registered 42
        // from that address is then refused too, and nothing is printed.
        assertEquals(-1, y_dev.getInputStream().read());
        try (C_Redis y_r = new C_Redis("vid")) {
            assertTrue(y_r.getBaneo("127.0.0.1") > 0);
        }
        y_dev = Dispositivo("{\"vid\":42,\"tipo\":0,\"tango\":1,\"csum\":1,\"trama\":\"a\"}\n");
        assertEquals(-1, y_dev.getInputStream().read());
        assertEquals("", SALIDA.toString());
    }

    @Test
    void desconexionGuardaCsumYConsec() throws Exception {
        z_gestor.start();
        // The OTA is stored before any connection; the saved record must keep it while gaining
        // csum 11 and consec 2 from the two frames.
        z_gestor.Comando("ota 42 t1 X");
        Socket y_dev = Dispositivo("{\"vid\":42,\"tipo\":0,\"tango\":1,\"csum\":10,\"trama\":\"a\"}\n"
                + "{\"tipo\":0,\"tango\":2,\"csum\":11,\"trama\":\"b\"}\n");
        Esperar(() -> SALIDA.toString().contains("\"trama\":\"b\""));
        y_dev.close();
        Esperar(() -> {
            try {
                return Registro(42).similar(new JSONObject("{\"ok\":true,\"csum\":11,\"consec\":2,\"ota\":\"X\"}"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void otaAMovilConectadoYDesconectado() throws Exception {
        z_gestor.start();
        z_gestor.Comando("vid 43");
        Socket y_dev = Dispositivo("{\"vid\":42,\"tipo\":0,\"tango\":1,\"csum\":1,\"trama\":\"a\"}\n");
        Esperar(() -> SALIDA.toString().contains("\"trama\":\"a\""));
        assertEquals("Registro de OTA Exitoso: 42, enviado al movil", z_gestor.Comando("ota 42 v2 NUEVA VERSION"));
        // "NUEVA VERSION" is 13 bytes, the exact OTA line without its newline.
        assertEquals("NUEVA VERSION", new String(y_dev.getInputStream().readNBytes(13)));
        Esperar(() -> SALIDA.toString().contains("\"ota\":\"NUEVA VERSION\",\"tag\":\"v2\",\"mensaje\":\"enviado\""));
        // 43 is registered but never connected, so the send fails and a tipo -1 record with "No
        // enviado" is printed.
        assertTrue(z_gestor.Comando("ota 43 v2 X").endsWith("No enviado: movil sin conexion"));
        Esperar(() -> SALIDA.toString().contains("\"vid\":43,\"tipo\":-1,"));
        assertTrue(SALIDA.toString().contains("\"msg\":\"No enviado\""));
    }

    @Test
    void apagarRespaldaLaColaYElSiguienteLaRecupera() throws Exception {
        // The gestor was never started, so the OTA record stays unprinted in the queue, goes to
        // the backup on apagar, and is printed by the next gestor, which empties the backup.
        z_gestor.Comando("ota 42 v2 X");
        assertEquals("Apagado", z_gestor.Comando("apagar"));
        assertFalse(SALIDA.toString().contains("No enviado"));
        z_gestor = new T_Gestor();
        z_gestor.start();
        Esperar(() -> SALIDA.toString().contains("\"vid\":42,\"tipo\":-1,"));
        try (C_Redis y_bkp = new C_Redis("bkp")) {
            assertEquals(0, y_bkp.getTotalBKP());
        }
    }

    @Test
    void redisInalcanzable(@TempDir Path _dir) throws Exception {
        z_gestor.Comando("apagar");
        // Cleared so the after-test shutdown skips it; port 1 makes the constructor fail, which
        // leaves S_OFF at -1.
        z_gestor = null;
        Path y_conf = Files.writeString(_dir.resolve("c.json"),
                "{\"nombre\":\"prueba\",\"puerto\":17071,\"redis\":{\"uri\":\"localhost\",\"pto\":1}}");
        Iop.CONF = new C_Config(y_conf.toString());
        assertThrows(Exception.class, T_Gestor::new);
        assertEquals(-1, T_Gestor.S_OFF);
    }
}
