package com.jalvoro.javaclient;

import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Map;

import com.jalvoro.javaclient.product.session.DebugUtil;

/**
 * Per-device context, one per session (target) id: the product description, the connection
 * parameters, the product, the session and its display settings.
 */
public class AppContext {

    private static final Map<Integer, AppContext> contexts = new HashMap<Integer, AppContext>();
    private static final DebugUtil debugLog = new DebugUtil();

    private final DisplaySettings settings;
    private final CommandChannel channel = new CommandChannel(this);
    private ProductInfo productInfo;
    private int contextType;
    private Product product;
    private ClientSession session;

    private AppContext(int id) {
        settings = new DisplaySettings(id);
    }

    public static synchronized AppContext forTarget(int id) {
        AppContext c = contexts.get(id);
        if (c == null) {
            c = new AppContext(id);
            contexts.put(id, c);
        }
        return c;
    }

    public static DebugUtil getDebugLog() {
        return debugLog;
    }

    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    public static void reportError(Exception e) {
        DebugUtil.logException("error", e);
    }

    public static void reportMessage(String message) {
        DebugUtil.log(message);
    }

    public ProductInfo createProductInfo(int productId) {
        productInfo = new ProductInfo(productId);
        return productInfo;
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public void setContextType(int type) {
        contextType = type;
    }

    public CommandChannel getCommandChannel() {
        return channel;
    }

    public void register(Product p) {
        product = p;
    }

    public Object getCommandHandler() {
        return product;
    }

    public void attachSession(ClientSession s) {
        session = s;
    }

    public ClientSession getSession() {
        return session;
    }

    public DisplaySettings getSettings() {
        return settings;
    }
}
