/*
 * Checks C_Redis against a Redis server on localhost:6379. It covers the reply texts of the
 * administration commands, IP bans with the roja timeout on and off, and write failures under a
 * memory limit and after a killed connection. Each test first deletes the vid and ban keys of the
 * prueba name so it starts empty.
 */
package database;

import static org.junit.jupiter.api.Assertions.*;

import iop.C_Config;
import iop.Iop;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.args.ClientType;
import redis.clients.jedis.params.ClientKillParams;

class C_RedisTest {

    @BeforeEach
    void Limpiar() throws Exception {
        Iop.CONF = new C_Config("src/test/resources/prueba.json");
        try (Jedis y_j = new Jedis("localhost", 6379)) {
            y_j.del("server:prueba:vid", "ip:prueba");
        }
    }

    @Test
    void respuestasDeAdministracion() throws Exception {
        try (C_Redis y_r = new C_Redis("vid")) {
            assertEquals("VId Registro de Movil Exitoso: 42", y_r.setVIdAB("42"));
            assertEquals("VId Movil Ya Existe: 42", y_r.setVIdAB("42"));
            assertEquals("Error de Registro de Movil: x", y_r.setVIdAB("x"));
            assertEquals("Registro de OTA Exitoso: 42", y_r.setOTA("42", "v2"));
            assertEquals("VId Movil No Encontrado 7", y_r.setOTA("7", "v2"));
            // Each listed movil begins with a CRLF, four spaces and "vid: 42 : ", followed by its
            // stored JSON, which now includes the ota text.
            assertTrue(y_r.ListaVIds().matches("\r\n    vid: 42 : \\{.*\"ota\":\"v2\".*"));
            assertEquals("Eliminado el Movil 42", y_r.setVIdAB("!42"));
            assertEquals("Movil No Registrado: 42", y_r.setVIdAB("!42"));
        }
    }

    @Test
    void baneos(@TempDir Path _dir) throws Exception {
        try (C_Redis y_r = new C_Redis("vid")) {
            y_r.setBaneo("prueba", 9);
            assertTrue(y_r.getBaneo("prueba") > 0);
        }
        // roja 0 disables banning, so the same setBaneo call leaves getBaneo at 0.
        Path y_conf = Files.writeString(_dir.resolve("c.json"),
                "{\"nombre\":\"prueba\",\"roja\":0,\"redis\":{\"uri\":\"localhost\",\"pto\":6379}}");
        Iop.CONF = new C_Config(y_conf.toString());
        try (C_Redis y_r = new C_Redis("vid")) {
            y_r.setBaneo("prueba", 9);
            assertEquals(0, y_r.getBaneo("prueba"));
        }
    }

    @Test
    void escriturasFallidas() throws Exception {
        try (C_Redis y_r = new C_Redis("vid"); Jedis y_j = new Jedis("localhost", 6379)) {
            // A one-byte memory limit makes the write fail; the finally block restores the limit
            // so later tests can write.
            y_j.configSet("maxmemory", "1");
            try {
                assertEquals("Error de Registro de Movil: 43", y_r.setVIdAB("43"));
            } finally {
                y_j.configSet("maxmemory", "0");
            }
            //Redis corta la conexion: la siguiente escritura reconecta
            y_j.clientKill(new ClientKillParams().type(ClientType.NORMAL));
            // The failed write returns false instead of throwing.
            assertFalse(y_r.setVId(43, new JSONObject()));
            assertTrue(y_r.setVId(43, new JSONObject()));
        }
    }
}
