package com.lanmefen.gtrack.classes;

import android.os.Build;

import com.lanmefen.gtrack.classes.utils.LFTools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe helper che serve a definire le informazioni di base e dei metodi che
 * possono servire per instaurare una comunicazione con un responder
 * Risorsa DS.
 *
 * Dal responder vengono interpretate delle stringhe JSON, le cui risposte
 * possono essere lette tramite {@link ResponseObject}.
 */
public class DSHelper {
    private DSHelper() {}

    public static final String SERVICE_PATH = "/testapp";
    public static final String SERVICE_RESPONDER = "index.php";
    public static final String SESSION_NAME = "PHPSESSID";
    public static final String PRIMARY_DOMAIN = "mobile.service.example";
    public static final int PRIMARY_PORT = 80;
    public static final String BACKUP_DOMAIN = "mobile.service.example";
    public static final int BACKUP_PORT = 80;

    private static final Pattern VERSION_MATCHER = Pattern.compile("(\\d+?)(\\d{2})(\\d{3})$");


    /**
     * Lista statica con le variabili nominate <b>X-DS-</b>, queste vengono utilizzate
     * per identificare cos'è questa applicazione al responder remoto.
     */
    public static final Map<String, String> REQUEST_HEADERS = new HashMap<String, String>() {{
        put("X-DS-oID",             String.valueOf(1));
        put("X-DS-ClientID",        String.valueOf(1));
        put("X-DS-ClientVersion",   getVersionString());
        put("X-DS-SoftwareID",      "android");
        put("X-DS-SoftwareVersion", String.valueOf(Build.VERSION.SDK_INT));
    }};

    /**
     * Rielaborazione del numero di versione dell'app (es. 101000) in una stringa puntata
     * @return Stringa version number dell'applicazione in n.nn.nnn
     */
    public static String getVersionString() {
        String str = String.valueOf(101000);
        Matcher matcher = VERSION_MATCHER.matcher(str);
        if(matcher.matches()) {
            str = String.format( Locale.US, "%s.%s.%s", matcher.group(1), matcher.group(2), matcher.group(3) );
        }
        return str;
    }


    /**
     * Parametri da inviare a questo responder per effettuare il login
     */
    public static String[] getLoginParams(String user, String pass) {
        return new String[] { "ActionCode", "UTENTE.applogin",
                              "user",       user,
                              "password",   pass,
                              "out",        "json"
        };
    }

    /**
     * Parametri da inviare a questo responder per effettuare la registrazione del token
     */
    public static String[] getTokenParams(String token) {
        return new String[] { "ActionCode", "UTENTE.regtoken",
                              "token",      token,
                              "out",        "json"
        };
    }

    /**
     * Parametri da inviare a questo responder per effettuare il logout
     */
    public static String[] getLogoutParams(String token) {
        return new String[] { "ActionCode", "UTENTE.applogout",
                              "token",      token,
                              "out",        "json"
        };
    }


    public static final class ResponseObject {
        private JSONObject response = new JSONObject();

        public ResponseObject(String json) {
            LFTools.JSON.tryParseJSONObject(json, response, null);
        }

        public ResponseObject(byte[] data) {
            LFTools.JSON.tryParseJSONObject(data, "UTF-8", response, null);
        }

        public boolean isOk() {
            return getErrorID() == 0;
        }

        public int getErrorID() {
            return ifset(-1, "Response", "Error", "ErrorID");
        }

        public String getErrorDS() {
            return ifset("Errore sconosciuto", "Response", "Error", "ErrorDS");
        }

        public <R> R ifset(R def, String... keys) {
            try {
                Object response = this.response;
                for (String key : keys) {
                    if(response instanceof JSONObject) {
                        response = LFTools.JSON.ifset((JSONObject) response, key);
                    } else if(response instanceof JSONArray) {
                        response = LFTools.JSON.ifset((JSONArray) response, Integer.valueOf(key));
                    } else {
                        break;
                    }
                }

                if(response == null) {
                    return def;
                } else {
                    return (R) response;
                }
            } catch (Exception ignored) { }

            return def;
        }
    }
}
