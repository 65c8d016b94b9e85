/*
 * Serves Google Maps tiles from PNG files bundled in the app's assets rather than fetching them.
 * getTile asks readTileImage for the bytes stored at the path built by getTileFilename and wraps
 * them in a 256x256 Tile, or returns null when the file can't be read.
 */
package com.evlemex.festyvent;

import android.content.res.AssetManager;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CustomMapTileProvider implements TileProvider {
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;
    private static final int BUFFER_SIZE = 16 * 1024;
    private AssetManager mAssets;

    public CustomMapTileProvider(AssetManager assets) {
        mAssets = assets;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        byte[] image = readTileImage(x, y, zoom);
        return image == null ? null : new Tile(TILE_WIDTH, TILE_HEIGHT, image);
    }

    private byte[] readTileImage(int x, int y, int zoom) {
        InputStream buffer = null;
        OutputStream out = null;

        try {
            buffer = mAssets.open(getTileFilename(x, y, zoom));
            out = new ByteArrayOutputStream();

            byte[] data = new byte[BUFFER_SIZE];
            int count;

            // Copies in 16 KB chunks until read returns -1, so a tile of any size is read in full.
            while ((count = buffer.read(data, 0, BUFFER_SIZE)) != -1)
                out.write(data, 0, count);

            out.flush();
            return ((ByteArrayOutputStream)out).toByteArray();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        finally {
            if (buffer != null)
                try { buffer.close(); }
                catch (Exception e){}
            if (out != null)
                try { out.close(); }
                catch (Exception e){}
        }
        return null;
    }

    /**
     * Example: x=3, y=5, zoom=12 gives Tiles/12/3/5.png, with the x folder above the y file.
     */
    private String getTileFilename(int x, int y, int zoom) {
        return "Tiles/" + zoom + "/" + x + "/" + y + ".png";
    }
}
