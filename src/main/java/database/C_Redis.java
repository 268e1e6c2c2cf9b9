/*
 * Stores device records and IP block entries in Redis through one Jedis connection. Device records
 * are JSON strings in one hash, keyed by device id and named from the configured server name plus
 * the operation given to the constructor; backup records share that hash. The constructor opens
 * the connection. The writing and listing methods reopen it when it is missing or broken, while
 * the plain readers return empty results instead. Block entries are separate expiring keys, and
 * the admin methods build on getVId and setVId.
 */
package database;

import iop.Iop;

import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

import process.T_Gestor;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class C_Redis implements I_RedisVID, I_RedisBKP, I_RedisAB {

    /**
     * Redis settings read in the constructor, with the keys ok, msg, uri, pto and an optional
     * pass.
     */
    private final JSONObject REDISPA;
    private final String NOMBRE;
    /**
     * Lifetime in seconds of an IP block entry; zero or less turns blocking off.
     */
    private final int IPTTL;
    /**
     * Stays empty until a connection succeeds, and again after close.
     */
    private Optional<Jedis> x_jedis = Optional.empty();

    public C_Redis(String _op) throws Exception {
        try {
            IPTTL = Iop.CONF.getRojaTimeOut();
            REDISPA = Iop.CONF.getRedis();
            if( !REDISPA.getBoolean("ok") )
                throw new Exception( REDISPA.getString("msg") );
            // For example, the operation "bkp" gives the hash name "server:<configured name>:bkp".
            NOMBRE = "server:".concat(Iop.CONF.getNombre()).concat(":").concat(_op);
            JedisConnect();
        } catch (Exception e) {
            // Only a failed "vid" connection sets the shared S_OFF flag before the error is
            // rethrown.
            if( _op.equals("vid") )
                T_Gestor.S_OFF = -1;
            throw new Exception("No se pudo conectar a Redis " + _op + ": " + e.getMessage());
        }
    }

    private void JedisConnect() throws Exception {
        // The password is only passed to the pool when the configuration provides one
        try ( JedisPool y_jed = !REDISPA.has("pass") ?
                                 new JedisPool( new JedisPoolConfig() , REDISPA.getString("uri") , REDISPA.getInt("pto") , 2000 ) :
                                 new JedisPool( new JedisPoolConfig() , REDISPA.getString("uri") , REDISPA.getInt("pto") , 2000 , REDISPA.getString("pass") ) ) {
            x_jedis = Optional.of(y_jed.getResource());
        }
    }

    @Override
    public JSONObject getVId(long _vid) throws Exception {
        // Does not reconnect, so with no connection it reports the record as absent.
        if ( x_jedis.isPresent() && x_jedis.get().hexists( NOMBRE , String.valueOf( _vid ) ) ) {
            String y_j = x_jedis.get().hget(NOMBRE, String.valueOf( _vid ) );
            try {
                return new JSONObject(y_j).put("ok", true);
            } catch (JSONException e) {
                 // A stored value that is not valid JSON still counts as present, with no fields.
                 return new JSONObject().put("ok", true);
            }
        }
        return new JSONObject().put("ok", false);
    }

    @Override
    public boolean setVId(long _vid, JSONObject _rec ) throws Exception {
        if ( !x_jedis.isPresent() || x_jedis.get().isBroken() ) {
            try {
                JedisConnect();
            } catch (Exception e) {
                close();
                return false;
            }
        }
        try {
            // Drops the ok flag that getVId adds, so it is not stored inside the record.
            if( _rec.has("ok") )
                _rec.remove("ok");
            x_jedis.get().hset(NOMBRE, String.valueOf( _vid ) , _rec.toString() );
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void setBaneo(String _ip, long _vid) throws Exception {
        // With blocking off, no key is written.
        if( IPTTL <= 0 )
            return;
        if ( !x_jedis.isPresent() || x_jedis.get().isBroken() ) {
            try {
                JedisConnect();
            } catch (Exception e) {
                close();
                return;
            }
        }
        // The key "ip:<ip>" holds the device id and expires after IPTTL seconds.
        x_jedis.get().setex( "ip:".concat(_ip) , IPTTL , String.valueOf( _vid ) );
    }

    @Override
    public int getBaneo(String _ip) throws Exception {
        if( IPTTL <= 0 )
            return 0;
        if ( !x_jedis.isPresent() || x_jedis.get().isBroken() ) {
            try {
                JedisConnect();
            } catch (Exception e) {
                close();
                return 0;
            }
        }
        // Redis returns a negative TTL for a missing key or one with no expiry, and both map to 0.
        // For example, with IPTTL 300, a lookup 100 seconds after setBaneo returns 200.
        int y_ttl = (int) x_jedis.get().ttl( "ip:".concat(_ip) );
        if (y_ttl > 0)
            return y_ttl;
        return 0;
    }

    @Override
    public long getTotalBKP() throws Exception {
        // Counts the fields in the shared hash, or 0 with no connection.
        if (x_jedis.isPresent())
            return x_jedis.get().hlen(NOMBRE);
        return 0;
    }

    @Override
    public void getEliminarBKP() throws Exception {
        // Deletes the whole hash, including every device record under this name.
        if (x_jedis.isPresent())
            x_jedis.get().del(NOMBRE);
    }

    @Override
    public String getBKP(long _n) throws Exception {
        if (x_jedis.isPresent())
            return x_jedis.get().hget(NOMBRE, String.valueOf( _n ) );
        return null;
    }

    @Override
    public boolean setBKP(int _n, String _rec) throws Exception {
        if ( !x_jedis.isPresent() || x_jedis.get().isBroken() ) {
            try {
                JedisConnect();
            } catch (Exception e) {
                close();
                return false;
            }
        }
        try {
            x_jedis.get().hset(NOMBRE, String.valueOf( _n ) , _rec );
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void close(){
        // Once emptied, the next reconnecting method opens a new connection.
        x_jedis.ifPresent( J -> J.close() );
        x_jedis = Optional.empty();
    }

    @Override
    public String setVIdAB(String _vid) throws Exception {
        try {
            // A leading "!" means delete, so "!123" removes field "123" if getVId finds it.
            if (_vid.startsWith("!")) {
                long y_vid = Long.parseLong( _vid.substring(1) );
                JSONObject y_a = getVId( y_vid );
                if (y_a.getBoolean("ok")) {
                    // The connection is present here because getVId reports ok only when one
                    // exists.
                    x_jedis.get().hdel(NOMBRE, String.valueOf( y_vid ));
                    return "Eliminado el Movil " + _vid.substring(1);
                }
                return "Movil No Registrado: " + _vid.substring(1);
            }
            long y_vid = Long.parseLong( _vid );
            JSONObject y_a = getVId ( y_vid );
            if (y_a.getBoolean("ok"))
                return "VId Movil Ya Existe: " + _vid;
            // Clears the ok=false flag from the lookup so a new record starts with only csum and
            // consec at 0.
            y_a.clear();
            y_a.put("csum", 0);
            y_a.put("consec", 0);
            if( !setVId( y_vid , y_a ) )
                return "Error de Registro de Movil: " + _vid;
            return "VId Registro de Movil Exitoso: " + _vid;
        } catch (Exception e) {
            // A non-numeric id also ends here, through the failed parse.
            return "Error de Registro de Movil: " + _vid;
        }
    }

    @Override
    public String ListaVIds() throws Exception {

        if ( !x_jedis.isPresent() || x_jedis.get().isBroken() ) {
            try {
                JedisConnect();
            } catch (Exception e) {
                close();
                // Returns null rather than an error text when reconnecting fails.
                return null;
            }
        }

        try {

            Map<String, String> y_vids = x_jedis.get().hgetAll(NOMBRE);
            StringBuilder y_v = new StringBuilder();
            // Puts each device on its own line as "vid: <id> : <stored JSON>".
            y_vids.forEach((V, H) -> y_v.append("\r\n    vid: ").append(V).append(" : ").append(H));
            return y_v.toString();

        } catch (Exception e) {
            return "Error de Listado de Moviles";
        }

    }

    @Override
    public String setOTA(String _vid, String _ota) throws Exception {
        try {
            long y_vid = Long.parseLong( _vid );
            JSONObject y_a = getVId( y_vid );
            if (!y_a.getBoolean("ok"))
                return "VId Movil No Encontrado " + _vid;
            // Adds or replaces only the ota field and writes back every other stored field
            // unchanged.
            y_a.put("ota", _ota);
            if( !setVId( y_vid , y_a ) )
                return "Error de Registro de OTA: " + _vid;
            return "Registro de OTA Exitoso: " + _vid;
        } catch (Exception e) {
            return "Error de Registro de OTA: " + _vid;
        }
    }


}
