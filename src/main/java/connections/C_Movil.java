/*
 * Keeps at most one R_Runners link for a mobile unit and carries its checksum and consecutive
 * counter across reconnections. Acoplar first tries to reconnect the current runner; otherwise it
 * takes one from the shared stack or, while the quota allows, creates one, then starts it with the
 * handshake fields and the shared counters. Desacoplar either returns the runner to the stack or
 * drops it and gives its quota back. The "exe" flag written into the handshake tells the caller
 * which path Acoplar took.
 */
package connections;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.time.Instant;
import java.util.AbstractQueue;
import java.util.Optional;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;

public class C_Movil {

    private final Logger LOG = C_Logger.getLogger(C_Movil.class);
    private final AbstractQueue<String> BUFFER;

    /**
     * Seeded from the constructor and passed by reference to each runner in Proceder, so updates
     * made by the runner survive a change of runner and can be read through getCheckSum.
     */
    private final AtomicInteger CSUMPREVIO = new AtomicInteger(0);
    private final AtomicInteger CONSEC = new AtomicInteger(0);
    //Controles Runners
    private final AtomicInteger RUNNABLES;
    /**
     * Pool of idle runners shared with other instances; Acoplar pops from it and Desacoplar pushes
     * back to it.
     */
    private final Stack<R_Runners> STACKHILOS;
    private Optional<R_Runners> ENLACE = Optional.empty();
    //Tool HashCode
    private int x_hash = 0;
    
    public C_Movil(AbstractQueue<String> _buffer, Stack<R_Runners> _hilos, AtomicInteger _runnables, int _csum, int _consec) {
        this.BUFFER = _buffer;
        this.STACKHILOS = _hilos;
        this.RUNNABLES = _runnables;
        this.CSUMPREVIO.set(_csum);
        this.CONSEC.set(_consec);
    }

    /**
     * The handshake must contain tipo, tango, csum and trama (and vid when a runner is started),
     * or a JSONException is thrown. Returns null only when the stack is empty and the quota is
     * zero or below.
     */
    public R_Runners Acoplar(Socket _soc, BufferedInputStream _ent, BufferedOutputStream _sal,
            BlockingQueue<Long> _descon, String _ip, JSONObject _handshake) {
        //Se necesita reconectar
        if (ENLACE.isPresent() && ENLACE.get().Reconexion(_soc, _ent, _sal, _ip,
                _handshake.getInt("tipo"), _handshake.getInt("tango"), _handshake.getInt("csum"),
                _handshake.getString("trama"))) {
            // "exe" false means the existing runner took over the new socket, so Proceder is not
            // called again.
            _handshake.put("exe", false);
            return ENLACE.get();
        } else if (STACKHILOS.empty()) {
            //Check Enlaces Stack
            if (RUNNABLES.get() <= 0) {
                //Si no hay Task disponibles
                return null;
            } else {
                //Se crea un Runner nuevo y se descuenta del cupo
                ENLACE = Optional.of(new R_Runners(BUFFER, _descon));
                // The new runner uses one unit of the shared quota; the log shows the units left.
                LOG.info("Pila de Moviles: " + RUNNABLES.decrementAndGet());
            }
        } else {
            //Se reutiliza un Runner de la pila
            ENLACE = Optional.of(STACKHILOS.pop());
        }
        // Starts the runner, either fresh or popped from the stack, on this socket with the
        // handshake values and the shared CONSEC and CSUMPREVIO counters.
        ENLACE.get().Proceder(_handshake.getLong("vid"), _soc, _ent, _sal, _ip, _handshake.getInt("tipo"),
                _handshake.getInt("tango"), _handshake.getInt("csum"), _handshake.getString("trama"),
                CONSEC, CSUMPREVIO);
        _handshake.put("exe", true);
        // Records the attached runner's hashCode so that Desacoplar can tell whether the runner
        // still in ENLACE is the one attached here.
        x_hash = ENLACE.get().hashCode();
        return ENLACE.get();
    }

    /**
     * Returns true when the runner went back to the stack or nothing was attached, and false when
     * the runner was dropped and its quota released.
     */
    public boolean Desacoplar() {
        if (ENLACE.isPresent()) {
            if (ENLACE.get().hashCode() == x_hash) {
                //Regresa a la pila para su reutilización
                STACKHILOS.push(ENLACE.get());
                ENLACE = Optional.empty();
                return true;
            } else {
                //Devuelve el cupo de Runners, con tope de 3000
                if (RUNNABLES.incrementAndGet() > 3000) {
                    RUNNABLES.set(3000);
                }
                ENLACE = Optional.empty();
                return false;
            }
        }
        return true;
    }

    /**
     * The result is inverted: false means the attached runner sent the OTA, and true means a "No
     * enviado" record was queued, with keys "nombre" and "msg" instead of the "iop" and "mensaje"
     * keys that EncolarOta uses.
     */
    public boolean EnviarOTA(long _vid, String _ota, String _tag) {
        if (ENLACE.isPresent()) {
            if(ENLACE.get().SendOTA(_ota, _tag))
                return false;
        }
        //Sin enlace o sin envío: se registra como no enviado
        BUFFER.offer("{"
                + "\"nombre\":\"" + Iop.CONF.getNombre() + "\","
                + "\"vid\":" + _vid + ",\"tipo\":-1,"
                + "\"iux_time\":" + Instant.now().getEpochSecond() + ","
                + "\"ota\":" + JSONObject.quote(_ota) + ","
                + "\"tag\":" + JSONObject.quote(_tag) + ","
                + "\"msg\":\"No enviado\",\"ip\":\"0.0.0.0\"}");
        return true;
    }
    
    public int getCheckSum(){
        return CSUMPREVIO.get();
    }

    public int getConsecutivo(){
        return CONSEC.get();
    }
    
    /**
     * Only signals the attached runner; ENLACE stays set, so Desacoplar still has to run to
     * release it.
     */
    public void setApagar(){
        ENLACE.ifPresent(R_Runners::Apagar);
    }
}
