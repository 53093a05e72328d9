/*
 * On each timer tick, requests a range that covers the full server geometry, with zero for the
 * first two values and zoom off. Logging an IOException instead of rethrowing it keeps the Timer
 * alive, since an uncaught exception in a TimerTask stops its Timer.
 */
package com.jalvoro.javaclient.product.cn8000;

import java.io.IOException;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

class PollTask extends TimerTask {

    final CN8000ProductImp product;

    PollTask(CN8000ProductImp aProduct) {
        super();
        this.product = aProduct;
    }

    @Override
    public void run() {
        try {
            this.product.protocolWriter.sendRange(0, 0, this.product.serverInfo.geometry.width, this.product.serverInfo.geometry.height, false);
        } catch (IOException ex) {
            Logger.getLogger(CN8000ProductImp.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
};
