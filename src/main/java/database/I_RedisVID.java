package database;

import org.json.JSONObject;

/**
 * Vehicle records, keyed by vid, and IP bans.
 */
public interface I_RedisVID extends AutoCloseable {

    JSONObject getVId( long _vid ) throws Exception;

    boolean setVId( long _vid , JSONObject _rec ) throws Exception;

    void setBaneo( String _ip , long _vid ) throws Exception;

    /**
     * The gestor refuses a connection when this is above zero.
     */
    int getBaneo( String _ip ) throws Exception;

    @Override void close() throws Exception;

}
