/*
 * Reads newline-delimited JSON frames from one device socket and turns each into a queue record
 * through the inherited Encolar methods; it can also write OTA text back down the same socket.
 * Proceder sets up the runner with a first connection and processes its handshake frame, then
 * run() reads lines outside the lock. Reconexion can install a new socket at any time and close
 * the old one, so the blocked read fails and run() continues on the new stream. When a stream ends
 * with no replacement, run() closes the socket and posts the vid to DESCON.
 */
package connections;

import iop.C_Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.AbstractQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Serves one device connection: each line {"tipo":T,"tango":N,"csum":C,"trama":"..."} becomes one
 * record on the queue. Frame handling, Reconexion and SendOTA share PAYLOAD and TRAMA, so they
 * run under the runner's lock.
 */
public class R_Runners extends A_QueuesAdmin implements Runnable {

    private final Logger LOG = C_Logger.getLogger(R_Runners.class);
    /**
     * Shared with the owner; it receives this runner's vid once its connection has ended for good.
     */
    private final BlockingQueue<Long> DESCON;

    /**
     * Volatile so that Apagar, which takes no lock, sees the socket most recently installed by
     * Proceder or Reconexion.
     */
    private volatile Socket z_soc;
    private BufferedInputStream z_ent;
    private BufferedOutputStream z_sal;
    /**
     * Holds the last accepted csum and is passed in by Proceder, so the caller sees every update.
     */
    private AtomicInteger z_csumprevio;
    /**
     * True from Proceder until run() finds its socket unchanged after a read ends; Reconexion and
     * SendOTA refuse while it is false.
     */
    private boolean z_activo = false;

    public R_Runners(AbstractQueue<String> _buffer, BlockingQueue<Long> _descon) {
        super(_buffer);
        this.DESCON = _descon;
    }

    /**
     * Reads one line up to '\n' ('\r' dropped), or null at the end of the stream.
     */
    public static String LeerLinea(BufferedInputStream _ent) throws IOException {
        ByteArrayOutputStream y_lin = new ByteArrayOutputStream();
        int y_b;
        // Bytes are read one at a time, so nothing past the newline is consumed and run() can keep
        // reading the stream the handshake came from; collecting bytes before decoding keeps
        // multibyte UTF-8 characters whole.
        while ((y_b = _ent.read()) != '\n') {
            if (y_b < 0) {
                // A partial last line is still returned at end of stream; null comes only when
                // nothing was read, while an empty line ended by a newline gives "".
                return y_lin.size() == 0 ? null : y_lin.toString(StandardCharsets.UTF_8);
            }
            if (y_b != '\r') {
                y_lin.write(y_b);
            }
        }
        return y_lin.toString(StandardCharsets.UTF_8);
    }

    /**
     * Must run before run(), since it fills the fields that run() snapshots; the handshake frame
     * becomes the first record.
     */
    public synchronized void Proceder(long _vid, Socket _soc, BufferedInputStream _ent, BufferedOutputStream _sal,
            String _ip, int _tipo, int _tan, int _csum, String _trama, AtomicInteger _consec, AtomicInteger _csumprevio) {
        setInicializa(_vid, _ip, _consec);
        z_soc = _soc;
        z_ent = _ent;
        z_sal = _sal;
        z_csumprevio = _csumprevio;
        z_activo = true;
        Tramar(_trama, _tipo, _tan, _csum, _trama);
    }

    /**
     * Takes over a new connection of the same movil while this one is still open; the running
     * thread goes on reading the new stream.
     */
    public synchronized boolean Reconexion(Socket _soc, BufferedInputStream _ent, BufferedOutputStream _sal,
            String _ip, int _tipo, int _tan, int _csum, String _trama) {
        if (!z_activo) {
            return false;
        }
        // The old socket is closed only after its replacement is installed, so the reading thread
        // finds z_soc changed when its read fails and does not end.
        Socket y_viejo = z_soc;
        z_soc = _soc;
        z_ent = _ent;
        z_sal = _sal;
        z_ip = _ip;
        Cerrar(y_viejo);
        Tramar(_trama, _tipo, _tan, _csum, _trama);
        return true;
    }

    @Override
    public void run() {
        Socket y_soc;
        BufferedInputStream y_ent;
        // Fields are snapshotted under the lock and read outside it, so a waiting read never
        // blocks Proceder, Reconexion or SendOTA.
        synchronized (this) {
            y_soc = z_soc;
            y_ent = z_ent;
        }
        while (true) {
            try {
                String y_lin;
                while ((y_lin = LeerLinea(y_ent)) != null) {
                    Tramar(y_lin);
                }
            } catch (IOException e) {
                //Desconexion
            }
            synchronized (this) {
                // Same socket means the connection really ended; a different one means Reconexion
                // replaced it during the read.
                if (y_soc == z_soc) {
                    z_activo = false;
                    break;
                }
                //Reconexion cambio el socket
                y_soc = z_soc;
                y_ent = z_ent;
            }
        }
        // Runs after the lock is released; the owner uses the vid to detach and save this movil.
        Cerrar(y_soc);
        DESCON.offer(z_vid);
    }

    private synchronized void Tramar(String _lin) {
        try {
            JSONObject y_t = new JSONObject(_lin);
            // A missing key or wrong type throws JSONException, which turns the whole line into an
            // error record.
            Tramar(_lin, y_t.getInt("tipo"), y_t.getInt("tango"), y_t.getInt("csum"), y_t.getString("trama"));
        } catch (JSONException e) {
            EncolarError(_lin);
        }
    }

    /**
     * _crudo goes to the error record when the frame does not parse.
     */
    private synchronized void Tramar(String _crudo, int _tipo, int _tan, int _csum, String _trama) {
        try {
            // Checked before any parsing, so a repeated csum is reported as a duplicate even when
            // its trama would not parse.
            if (_csum == z_csumprevio.get()) {
                EncolarDuplicado(_tan);
                return;
            }
            // Stored before parsing, so a frame that later fails still becomes the previous csum.
            z_csumprevio.set(_csum);
            z_tipo = _tipo;
            TRAMA.setLength(0);
            TRAMA.append(_trama);
            String[] y_c = _trama.split(",");
            switch (_tipo) {
                case 0 -> EncolarTrama0(_tan);
                // Type 1 needs the whole trama as one integer, type 2 needs five fields and type 3
                // needs six; "19.4" under type 2 throws ArrayIndexOutOfBoundsException and becomes
                // an error record.
                case 1 -> EncolarTrama1(_tan, Integer.parseInt(_trama));
                case 2 -> EncolarTrama2(_tan, Float.parseFloat(y_c[0]), Float.parseFloat(y_c[1]),
                        Float.parseFloat(y_c[2]), Float.parseFloat(y_c[3]), Integer.parseInt(y_c[4]));
                case 3 -> EncolarTrama3(_tan, Float.parseFloat(y_c[0]), Float.parseFloat(y_c[1]),
                        Float.parseFloat(y_c[2]), Float.parseFloat(y_c[3]), Integer.parseInt(y_c[4]),
                        Integer.parseInt(y_c[5]));
                default -> EncolarError(_crudo);
            }
        } catch (RuntimeException e) {
            EncolarError(_crudo);
        } catch (Exception e) {
            // Parse failures are RuntimeExceptions, so this branch handles only exceptions from
            // the Encolar calls; the frame is lost but the connection stays up.
            LOG.warn("Movil " + z_vid + ": " + e.getMessage());
        }
    }

    /**
     * Puts the raw text into TRAMA for the inherited no-argument EncolarError; callers already
     * hold the lock.
     */
    private void EncolarError(String _crudo) {
        TRAMA.setLength(0);
        TRAMA.append(_crudo);
        try {
            EncolarError();
        } catch (Exception e) {
            LOG.warn("Movil " + z_vid + ": " + e.getMessage());
        }
    }

    public synchronized boolean SendOTA(String _ota, String _tag) {
        if (!z_activo) {
            return false;
        }
        try {
            // A failed write returns false without queuing an OTA record.
            z_sal.write((_ota + "\n").getBytes(StandardCharsets.UTF_8));
            z_sal.flush();
        } catch (IOException e) {
            return false;
        }
        try {
            EncolarOta(_ota, _tag);
        } catch (Exception e) {
            LOG.warn("Movil " + z_vid + ": " + e.getMessage());
        }
        return true;
    }

    /**
     * Takes no lock; once the socket is closed, the reading thread finds its socket unchanged and
     * ends normally, reporting its vid.
     */
    public void Apagar() {
        if (z_soc != null) {
            Cerrar(z_soc);
        }
    }

    /**
     * A failure to close is ignored.
     */
    private static void Cerrar(Socket _soc) {
        try {
            _soc.close();
        } catch (IOException e) {
            //Ya cerrado
        }
    }
}
