package com.jalvoro.javaclient.product.session;

/**
 * Cache of decoded tiles kept by Video; the plain tile coding of FrameDecoder draws every tile
 * straight into the raster, so the cache holds nothing.
 */
class TileCache {
}
