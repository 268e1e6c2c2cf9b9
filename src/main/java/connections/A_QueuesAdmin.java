/*
 * Builds one JSON text per event in a reused StringBuilder and offers it to the queue given at
 * construction. A subclass calls setInicializa to fix the vehicle id, ip, shared counter and link
 * time, sets z_tipo, writes the raw frame into TRAMA, then calls one Encolar method. Each Encolar
 * method empties PAYLOAD, appends its fields in a fixed order and offers the result, throwing when
 * the queue refuses it. PAYLOAD and TRAMA are plain instance fields with no synchronization here,
 * so calls on one instance have to run one at a time or their contents mix.
 */
package connections;

import iop.Iop;

import java.time.Instant;
import java.util.AbstractQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public abstract class A_QueuesAdmin {

    /**
     * Destination queue; offer does not block and returns false when a bounded queue is full,
     * which every Encolar method turns into an Exception.
     */
    private final AbstractQueue<String> BUFFER;
    /**
     * Read once from Iop.CONF at construction and written between literal quotes into each
     * message's "iop" field without JSONObject.quote, unlike the other strings.
     */
    private final String SERV;
    
    //IO
    protected final StringBuilder PAYLOAD = new StringBuilder();
    /**
     * Raw frame text that the subclass fills before calling an Encolar method; it is copied
     * through JSONObject.quote, so quotes and control characters inside it are escaped, and it is
     * never cleared here.
     */
    protected final StringBuilder TRAMA = new StringBuilder();

    //DATOS POR VALIDAR
    protected AtomicInteger z_consec;
    /**
     * Stays -1 until setInicializa runs, so messages built before that carry "vid":-1.
     */
    protected long z_vid = -1;
    /**
     * Epoch seconds when the link was set up; it goes out as "mux_time", while "iux_time" is taken
     * fresh at each enqueue.
     */
    protected long z_tim;
    /**
     * Never assigned in this class, so it is 0 unless a subclass sets it before enqueuing.
     */
    protected int z_tipo;
    protected String z_ip = "";

    public A_QueuesAdmin(AbstractQueue<String> _buffer) {
        this.BUFFER = _buffer;
        this.SERV = Iop.CONF.getNombre();
    }
    
    /**
     * Must run before any Encolar method except EncolarOta, because those call
     * z_consec.incrementAndGet and z_consec is null until set here.
     */
    protected void setInicializa(long _vid, String _ip, AtomicInteger _consec){
        z_vid = _vid;
        z_ip = _ip;
        z_consec = _consec;
        z_tim = Instant.now().getEpochSecond();
    }
    
    /**
     * Plain event message. For example, with vid 7, tipo 2, tango 5 and the counter at 10, it
     * yields
     * {"iop":"…","vid":7,"tipo":2,"mux_time":…,"iux_time":…,"consec":11,"tango":5,"trama":"…","ip":"…"}.
     */
    protected void EncolarTrama0(int _tan) throws Exception {
        // setLength(0) clears the previous message while keeping the builder's capacity for reuse.
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        PAYLOAD.append("{").append("\"iop\":\"").append(SERV).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(z_tipo).append(",")
                .append("\"mux_time\":").append(z_tim).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
                .append("\"tango\":").append(_tan).append(",")
                .append("\"trama\":").append(JSONObject.quote(TRAMA.toString())).append(",")
                .append("\"ip\":").append(JSONObject.quote(z_ip))
                .append("}");
        // The counter was already incremented while building, so a refused message still uses up
        // its consec number. The exception text itself contains double quotes.
        if (!BUFFER.offer(PAYLOAD.toString())) {//Cola llena
            throw new Exception("\"Saturacion de Buffer\"");
        }
    }

    /**
     * Same layout as EncolarTrama0, with the cause code placed as "razon" between "tango" and
     * "trama".
     */
    protected void EncolarTrama1(int _tan, int _raz) throws Exception {
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        PAYLOAD.append("{").append("\"iop\":\"").append(SERV).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(z_tipo).append(",")
                .append("\"mux_time\":").append(z_tim).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
                .append("\"tango\":").append(_tan).append(",")
                .append("\"razon\":").append(_raz).append(",")//CAUSA
                .append("\"trama\":").append(JSONObject.quote(TRAMA.toString())).append(",")
                .append("\"ip\":").append(JSONObject.quote(z_ip))
                .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) {//Cola llena
            throw new Exception("\"Saturacion de Buffer\"");
        }
    }

    /**
     * Adds a nested "gnss" object. For example, lat 19.5, lon -99.1, alt 2240.0, vel 0.0 and azm
     * -1 produce "gnss":{"latlon":[19.5,-99.1],"alt":2240.0,"vel":0.0}.
     */
    protected void EncolarTrama2(int _tan, float _lat, float _lon, float _alt, float _vel, int _azm) throws Exception {
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        PAYLOAD.append("{").append("\"iop\":\"").append(SERV).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(z_tipo).append(",")
                .append("\"mux_time\":").append(z_tim).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
                .append("\"tango\":").append(_tan).append(",")
                .append("\"gnss\":").append("{\"latlon\":[").append(_lat).append(",").append(_lon).append("],")//Registro de Coordenadas
                .append("\"alt\":").append(_alt).append(",")
                .append("\"vel\":").append(_vel);
        // A negative azimuth omits the "azm" key; either branch closes the gnss object and leaves
        // the trailing comma that "trama" needs.
        if (_azm < 0) {//Sin azimut
            PAYLOAD.append("},");
        } else {
            PAYLOAD.append(",\"azm\":").append(_azm).append("},");
        }
        PAYLOAD.append("\"trama\":").append(JSONObject.quote(TRAMA.toString())).append(",")
                .append("\"ip\":").append(JSONObject.quote(z_ip))
                .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) {//Cola llena
            throw new Exception("\"Saturacion de Buffer\"");
        }
    }

    /**
     * Combines the gnss block of EncolarTrama2 with the cause code, though here "razon" comes
     * before "consec" rather than after "tango".
     */
    protected void EncolarTrama3(int _tan, float _lat, float _lon, float _alt, float _vel, int _azm, int _raz)
            throws Exception {
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        PAYLOAD.append("{").append("\"iop\":\"").append(SERV).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(z_tipo).append(",")
                .append("\"mux_time\":").append(z_tim).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"razon\":").append(_raz).append(",")//CAUSA    
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
                .append("\"tango\":").append(_tan).append(",")//EVENTO    
                .append("\"gnss\":").append("{\"latlon\":[").append(_lat).append(",").append(_lon).append("],")//Registro de Coordenadas
                .append("\"alt\":").append(_alt).append(",")
                .append("\"vel\":").append(_vel);
        if (_azm < 0) {//Sin azimut
            PAYLOAD.append("},");
        } else {
            PAYLOAD.append(",\"azm\":").append(_azm).append("},");
        }
        PAYLOAD.append("\"trama\":").append(JSONObject.quote(TRAMA.toString())).append(",")
                .append("\"ip\":").append(JSONObject.quote(z_ip))
                .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) {//Cola llena
            throw new Exception("\"Saturacion de Buffer\"");
        }
    }

    //OTA
    protected void EncolarOta(String _ota, String _tag) throws Exception {
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        // Uses the fixed tipo -1 and leaves out mux_time and consec, so this message does not
        // advance the shared counter and can run before setInicializa.
        PAYLOAD.append("{").append("\"iop\":\"").append(SERV).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(-1).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"ota\":").append(JSONObject.quote(_ota)).append(",")
                .append("\"tag\":").append(JSONObject.quote(_tag)).append(",")
                .append("\"mensaje\":\"enviado\",")
                .append("\"ip\":").append(JSONObject.quote(z_ip))
                .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) {//Cola llena
            throw new Exception("\"Saturacion de Buffer\"");
        }
    }

    //DUPLICADO
    protected void EncolarDuplicado(int _tan) throws Exception {
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        // Carries no "trama" field, only the fixed marker "mensaje":"duplicado", and it still
        // consumes a consec number.
        PAYLOAD.append("{").append("\"iop\":\"").append(SERV).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(z_tipo).append(",")
                .append("\"mux_time\":").append(z_tim).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
                .append("\"tango\":").append(_tan).append(",")
                .append("\"mensaje\":\"duplicado\",")
                .append("\"ip\":").append(JSONObject.quote(z_ip))
                .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) {//Cola llena
            throw new Exception("\"Saturacion de Buffer\"");
        }
    }

    protected void EncolarError() throws Exception {
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        // Fixed tipo -9 with the raw frame under the key "payload" instead of "trama"; it has no
        // tango or mux_time.
        PAYLOAD.append("{").append("\"iop\":\"").append(SERV).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(-9).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
                .append("\"payload\":").append(JSONObject.quote(TRAMA.toString())).append(",")
                .append("\"ip\":").append(JSONObject.quote(z_ip))
                .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) {//Cola llena
            throw new Exception("\"Saturacion de Buffer\"");
        }
    }
}
