package com.jalvoro.javaclient;

import java.awt.Container;

/**
 * A viewer's resources: its localizer of window texts and its image paths.
 */
public class ClientResources {
    private final int index;

    private ClientResources(int index) {
        this.index = index;
    }

    public static ClientResources forIndex(int index) {
        return new ClientResources(index);
    }

    public ClientResources getLocalizer() {
        return this;
    }

    public ClientResources getImages() {
        return this;
    }

    /**
     * The texts are written in the one language the client ships, so nothing changes.
     */
    public void localize(Container container) {
    }

    /**
     * The transparency preview shows the product logo.
     */
    public String getTransparencyPreviewPath() {
        return ApplicationRegistry.forSession(index).getProductInfo().getLogoPath();
    }
}
