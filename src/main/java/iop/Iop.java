package iop;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import process.T_Gestor;

/**
 * Starts the gestor with the configuration in args[0] (iop.json by default), then answers the
 * console's commands, one a line.
 */
public class Iop {

    public static C_Config CONF;

    public static void main(String[] args) throws Exception {
        // CONF is set before the gestor is built, because its constructor reads the port from it.
        CONF = new C_Config(args.length > 0 ? args[0] : "iop.json");
        T_Gestor y_gestor;
        try {
            y_gestor = new T_Gestor();
        } catch (Exception e) {
            C_Logger.getLogger(Iop.class).error(e.getMessage());
            System.exit(1);
            return;
        }
        y_gestor.start();
        BufferedReader y_con = new BufferedReader(new InputStreamReader(System.in));
        String y_lin;
        while ((y_lin = y_con.readLine()) != null) {
            System.out.println(y_gestor.Comando(y_lin));
            // Checked after each answer, so "apagar" ends the process once its reply is printed.
            if (T_Gestor.S_OFF != 0) {
                System.exit(0);
            }
        }
    }
}
