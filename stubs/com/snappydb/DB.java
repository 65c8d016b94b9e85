// Stand-in for SnappyDB (served only with native libraries that can't load here): a key-value store with one file per key, objects written with Kryo.
package com.snappydb;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.objenesis.strategy.StdInstantiatorStrategy;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File names are the URL-encoded keys. A write goes to a "~" file first and is then renamed, so a
 * reader never sees half a value. Kryo failures reach the caller as KryoException.
 */
public class DB {
    private static final String TEMP_PREFIX = "~";

    private final File dir;
    private final Kryo kryo = new Kryo();

    /**
     * Where SnappyDB opens a native LevelDB database with Snappy compression, this stub only makes
     * sure the directory exists, and values are stored uncompressed, each key in its own file.
     */
    DB(File dir) throws SnappydbException {
        this.dir = dir;
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new SnappydbException("Cannot create " + dir);
        // Classes without a no-arg constructor are still readable.
        Kryo.DefaultInstantiatorStrategy instantiators = new Kryo.DefaultInstantiatorStrategy();
        instantiators.setFallbackInstantiatorStrategy(new StdInstantiatorStrategy());
        kryo.setInstantiatorStrategy(instantiators);
    }

    public Kryo getKryoInstance() {
        return kryo;
    }

    public synchronized void put(String key, Object value) throws SnappydbException {
        Output output = new Output(4096, -1);
        kryo.writeObject(output, value);
        write(key, output.toBytes());
    }

    public synchronized <T> T getObject(String key, Class<T> className) throws SnappydbException {
        return kryo.readObject(new Input(read(key)), className);
    }

    public synchronized void putLong(String key, long value) throws SnappydbException {
        write(key, ByteBuffer.allocate(8).putLong(value).array());
    }

    public synchronized long getLong(String key) throws SnappydbException {
        byte[] bytes = read(key);
        if (bytes.length != 8)
            throw new SnappydbException("Not a long: " + key);
        return ByteBuffer.wrap(bytes).getLong();
    }

    /** Deleting a missing key is not an error. */
    public synchronized void del(String key) throws SnappydbException {
        File file = file(key);
        if (file.exists() && !file.delete())
            throw new SnappydbException("Cannot delete " + key);
    }

    /** Keys starting with prefix, sorted. */
    public synchronized String[] findKeys(String prefix) throws SnappydbException {
        String[] names = dir.list();
        if (names == null)
            throw new SnappydbException("Cannot list " + dir);
        List<String> keys = new ArrayList<>();
        try {
            for (String name : names) {
                String key = URLDecoder.decode(name, "UTF-8");
                if (!name.startsWith(TEMP_PREFIX) && key.startsWith(prefix))
                    keys.add(key);
            }
        } catch (UnsupportedEncodingException e) {
            throw new SnappydbException(e.getMessage());
        }
        Collections.sort(keys);
        return keys.toArray(new String[0]);
    }

    private File file(String key) throws SnappydbException {
        try {
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new SnappydbException(e.getMessage());
        }
    }

    private byte[] read(String key) throws SnappydbException {
        File file = file(key);
        if (!file.isFile())
            throw new SnappydbException("Key not found: " + key);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            throw new SnappydbException("Cannot read " + key + ": " + e.getMessage());
        }
    }

    private void write(String key, byte[] bytes) throws SnappydbException {
        File file = file(key);
        File temp = new File(dir, TEMP_PREFIX + file.getName());
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new SnappydbException("Cannot write " + key + ": " + e.getMessage());
        }
        if (!temp.renameTo(file))
            throw new SnappydbException("Cannot write " + key);
    }
}
