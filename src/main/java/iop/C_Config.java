package iop;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * The configuration, read from a JSON file: nombre, puerto, roja and redis (uri, pto and, when
 * set, pass).
 */
public class C_Config {

    private final JSONObject CONF;

    public C_Config(String _archivo) throws Exception {
        CONF = new JSONObject(Files.readString(Path.of(_archivo)));
    }

    public String getNombre() {
        return CONF.getString("nombre");
    }

    public int getPuerto() {
        return CONF.getInt("puerto");
    }

    //Segundos de baneo de una IP; 0 o menos lo desactiva
    public int getRojaTimeOut() {
        return CONF.optInt("roja", 0);
    }

    public JSONObject getRedis() {
        JSONObject y_r = CONF.optJSONObject("redis");
        // Missing settings come back as ok false with a message, not as an exception; the caller
        // checks ok.
        if (y_r == null || !y_r.has("uri") || !y_r.has("pto"))
            return new JSONObject().put("ok", false).put("msg", "Faltan redis.uri o redis.pto en la configuracion");
        // ok is put on the configured object itself.
        return y_r.put("ok", true);
    }
}
