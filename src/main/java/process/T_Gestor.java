/*
 * Runs the server side: a printer loop on this thread, plus a listener and a disconnect handler on
 * a cached pool, all stopping once S_OFF leaves 0. Each accepted socket is checked against the IP
 * bans, its first line is read as the handshake, its vid is looked up, and the connection is
 * handed to that vid's C_Movil, whose runner may then run on the same pool thread. Runners that
 * finish post their vid to DESCON, where the movil is detached and its csum and consec are saved.
 * The constructor reloads any backed-up queue from Redis, and Apagar writes the remainder back.
 */
package process;

import connections.C_Movil;
import connections.R_Runners;
import database.C_Redis;
import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Owns the queue, the runners and the moviles: prints the queue, listens for devices, handles
 * their disconnects and answers the console. C_Redis("vid") holds one connection, so every use of
 * REDIS and of the moviles runs under this gestor's lock.
 */
public class T_Gestor extends Thread {

    /**
     * 0 while running, 1 after "apagar", -1 when Redis could not be reached.
     */
    public static volatile int S_OFF = 0;

    private final Logger LOG = C_Logger.getLogger(T_Gestor.class);
    private final ArrayBlockingQueue<String> BUFFER = new ArrayBlockingQueue<>(100000);
    /**
     * Shared by every movil; the runner tests show that a runner released by one movil is handed
     * to another.
     */
    private final Stack<R_Runners> STACKHILOS = new Stack<>();
    /**
     * Passed to every C_Movil; the runner tests show that Acoplar returns null once it is used up.
     */
    private final AtomicInteger RUNNABLES = new AtomicInteger(3000);
    private final BlockingQueue<Long> DESCON = new LinkedBlockingQueue<>();
    private final Map<Long, C_Movil> MOVILES = new ConcurrentHashMap<>();
    private final ExecutorService HILOS = Executors.newCachedThreadPool();
    private final C_Redis REDIS;
    private final ServerSocket SERVIDOR;

    public T_Gestor() throws Exception {
        // S_OFF is static, so it is reset here to let a new gestor run after an earlier one was
        // shut down.
        S_OFF = 0;
        REDIS = new C_Redis("vid");
        //Recupera el respaldo de la cola
        try (C_Redis y_bkp = new C_Redis("bkp")) {
            // The total is read once and entries 0 to total-1 are loaded in order. The backup is
            // deleted only after every entry has been read, and offer drops entries silently once
            // BUFFER holds 100000.
            for (long y_n = 0, y_t = y_bkp.getTotalBKP(); y_n < y_t; y_n++) {
                BUFFER.offer(y_bkp.getBKP(y_n));
            }
            y_bkp.getEliminarBKP();
        }
        // The port is opened last, so a Redis failure throws before anything listens.
        SERVIDOR = new ServerSocket(Iop.CONF.getPuerto());
    }

    @Override
    public void run() {
        HILOS.execute(this::Escuchar);
        HILOS.execute(this::Desconectar);
        while (S_OFF == 0) {
            try {
                // The one-second timeout lets the loop notice S_OFF even when the queue stays
                // empty.
                String y_rec = BUFFER.poll(1, TimeUnit.SECONDS);
                if (y_rec != null) {
                    System.out.println(y_rec);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void Escuchar() {
        while (S_OFF == 0) {
            try {
                Socket y_soc = SERVIDOR.accept();
                // Each connection gets its own pool thread, so a slow handshake does not stall
                // accept.
                HILOS.execute(() -> Atender(y_soc));
            } catch (Exception e) {
                // After apagar, SERVIDOR.close makes accept throw; that expected failure is not
                // logged.
                if (S_OFF == 0) {
                    LOG.warn("Escucha: " + e.getMessage());
                }
            }
        }
    }

    private void Atender(Socket _soc) {
        String y_ip = _soc.getInetAddress().getHostAddress();
        try {
            // REDIS holds one connection, so even the ban check takes the lock.
            synchronized (this) {
                if (REDIS.getBaneo(y_ip) > 0) {
                    throw new Exception("IP baneada");
                }
            }
            BufferedInputStream y_ent = new BufferedInputStream(_soc.getInputStream());
            BufferedOutputStream y_sal = new BufferedOutputStream(_soc.getOutputStream());
            // The first line is both the identity (vid) and the first frame, which is why the
            // whole handshake is passed to Acoplar.
            JSONObject y_hs = new JSONObject(R_Runners.LeerLinea(y_ent));
            long y_vid = y_hs.getLong("vid");
            R_Runners y_run;
            synchronized (this) {
                JSONObject y_rec = REDIS.getVId(y_vid);
                if (!y_rec.getBoolean("ok")) {
                    // Bans the IP, so later connections from that address are refused at the check
                    // above even when they carry a registered vid.
                    REDIS.setBaneo(y_ip, y_vid);
                    throw new Exception("VId no registrado " + y_vid);
                }
                y_run = getMovil(y_vid, y_rec).Acoplar(_soc, y_ent, y_sal, DESCON, y_ip, y_hs);
            }
            if (y_run == null) {
                throw new Exception("Sin Runners disponibles");
            }
            // Acoplar writes exe into the handshake; when it is true, this pool thread becomes the
            // runner's reader until the connection ends, and otherwise the thread returns.
            if (y_hs.getBoolean("exe")) {
                y_run.run();
            }
        } catch (Exception e) {
            // Closing the socket on any failure makes the device read end of stream.
            LOG.warn("Conexion de " + y_ip + " cerrada: " + e.getMessage());
            try {
                _soc.close();
            } catch (Exception x) {
                //Ya cerrado
            }
        }
    }

    private void Desconectar() {
        while (S_OFF == 0) {
            try {
                // The timed poll lets the loop notice S_OFF within a second.
                Long y_vid = DESCON.poll(1, TimeUnit.SECONDS);
                if (y_vid != null) {
                    synchronized (this) {
                        MOVILES.get(y_vid).Desacoplar();
                        Guardar(y_vid);
                    }
                }
            } catch (Exception e) {
                LOG.warn("Desconexion: " + e.getMessage());
            }
        }
    }

    private C_Movil getMovil(long _vid, JSONObject _rec) {
        // The movil is created once per vid, with csum and consec seeded from the stored record (0
        // when absent); later calls ignore _rec.
        return MOVILES.computeIfAbsent(_vid, V -> new C_Movil(BUFFER, STACKHILOS, RUNNABLES,
                _rec.optInt("csum"), _rec.optInt("consec")));
    }

    //Guarda csum y consec del movil en su registro
    private void Guardar(long _vid) throws Exception {
        C_Movil y_m = MOVILES.get(_vid);
        JSONObject y_rec = REDIS.getVId(_vid);
        // Saves only while the record still exists, so a deleted vid is not written back.
        if (y_rec.getBoolean("ok")) {
            REDIS.setVId(_vid, y_rec.put("csum", y_m.getCheckSum()).put("consec", y_m.getConsecutivo()));
        }
    }

    /**
     * Answers one console line.
     */
    public synchronized String Comando(String _lin) {
        // Limit 4 keeps spaces in the OTA text: "ota 42 v2 NUEVA VERSION" gives ota, 42, v2 and
        // NUEVA VERSION.
        String[] y_p = _lin.trim().split("\\s+", 4);
        try {
            switch (y_p[0]) {
                case "vid":
                    return REDIS.setVIdAB(y_p[1]);
                case "lista":
                    return "Moviles:" + REDIS.ListaVIds();
                case "ota":
                    String y_r = REDIS.setOTA(y_p[1], y_p[3]);
                    if (!y_r.startsWith("Registro de OTA Exitoso")) {
                        return y_r;
                    }
                    long y_vid = Long.parseLong(y_p[1]);
                    // The fourth piece is the text and the third the tag; a true result means the
                    // movil had no connection.
                    boolean y_no = getMovil(y_vid, REDIS.getVId(y_vid)).EnviarOTA(y_vid, y_p[3], y_p[2]);
                    return y_r + (y_no ? ", No enviado: movil sin conexion" : ", enviado al movil");
                case "apagar":
                    Apagar();
                    return "Apagado";
                default:
            }
        } catch (Exception e) {
            // Missing arguments throw ArrayIndexOutOfBoundsException, which is logged here, and
            // the help text is returned.
            LOG.warn("Comando: " + e.getMessage());
        }
        return "Comandos: vid N | vid !N | lista | ota N TAG TEXTO | apagar";
    }

    private void Apagar() throws Exception {
        // Set first so the loops, the listener and Iop's console all stop; closing SERVIDOR
        // unblocks accept.
        S_OFF = 1;
        SERVIDOR.close();
        for (long y_vid : MOVILES.keySet()) {
            MOVILES.get(y_vid).setApagar();
            Guardar(y_vid);
        }
        //Respalda lo que queda en la cola
        try (C_Redis y_bkp = new C_Redis("bkp")) {
            int y_n = 0;
            // The queue is drained in order from index 0, which matches the order the constructor
            // restores.
            for (String y_rec = BUFFER.poll(); y_rec != null; y_rec = BUFFER.poll()) {
                y_bkp.setBKP(y_n++, y_rec);
            }
        }
        REDIS.close();
        // Running tasks are not interrupted; their loops end within a second because S_OFF is no
        // longer 0.
        HILOS.shutdown();
    }
}
