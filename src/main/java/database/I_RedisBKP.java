package database;

/**
 * Backup of the queue, one entry a position.
 */
public interface I_RedisBKP extends AutoCloseable {

    long getTotalBKP() throws Exception;

    void getEliminarBKP() throws Exception;

    /**
     * _n runs from 0 to below getTotalBKP().
     */
    String getBKP( long _n ) throws Exception;

    boolean setBKP( int _n , String _rec ) throws Exception;

    @Override void close() throws Exception;

}
