package com.jalvoro.javaclient;

import java.util.HashMap;
import java.util.Map;

/**
 * Connection parameters of a viewer, given as "Key=Value" strings: Host, ServPt, Username,
 * Password, ConnID, R1Flag, PublicKey, PrivateKey (hex), Key, AccessLevel, LoginType,
 * ConnType (2 = view only), Auth, Embedded, Shortcut. The product options are those of the
 * session's product.
 */
public class CommandChannel {

    private final AppContext context;
    private final Map<String, String> params = new HashMap<String, String>();
    private Object handler;

    CommandChannel(AppContext context) {
        this.context = context;
    }

    public void setParams(String[] args) {
        for (int i = 0; args != null && i < args.length; i++) {
            int eq = args[i] == null ? -1 : args[i].indexOf('=');
            if (eq > 0) {
                params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
    }

    public void setHandler(Object handler) {
        this.handler = handler;
    }

    private int getInt(String key) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (Exception e) {
            return 0;
        }
    }

    public String getHost() { return params.get("Host"); }
    public String getPort() { return params.get("ServPt"); }
    public String getUserName() { return params.get("Username"); }
    public String getPassword() { return params.get("Password"); }
    public String getKey() { return params.get("Key"); }
    public String getFlags() { return params.get("R1Flag"); }
    public String getAccessLevel() { return params.get("AccessLevel"); }
    public String getLoginId() { return params.get("ConnID"); }
    public int getLoginType() { return getInt("LoginType"); }
    public String getEncodedUser() { return params.get("PublicKey"); }
    public String getEncodedKey() { return params.get("PrivateKey"); }
    public int getConnectionType() { return getInt("ConnType"); }
    public boolean requiresAuth() { return getInt("Auth") != 0; }
    public boolean isEmbedded() { return getInt("Embedded") != 0; }
    public String getShortcutText() { return params.get("Shortcut"); }

    public ProductInfo getOptions() {
        return context.getProductInfo();
    }
}
