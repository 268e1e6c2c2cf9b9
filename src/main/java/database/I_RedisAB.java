/*
 * Admin operations on device records that return readable text: register or delete, list, set OTA.
 */
package database;

public interface I_RedisAB extends AutoCloseable {

    String setVIdAB( String _vid ) throws Exception;

    String ListaVIds() throws Exception;

    String setOTA( String _vid , String _ota ) throws Exception;

    @Override void close() throws Exception;

}
