/*
 * Stand-in for Fresco's native memory (the six native methods of NativeMemoryChunk in the AAR's
 * libimagepipeline.so, which the JVM under Robolectric cannot load): each allocated chunk keeps its
 * bytes in a Java array at an address of its own, so the reads, writes and copies that the chunk makes
 * at its address plus an offset reach those bytes. A Robolectric shadow, registered in
 * src/test/resources/robolectric.properties for the tests and the start command.
 */
package stubs.fresco;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeMemoryChunk.class)
public class ShadowNativeMemoryChunk {

    /** The live chunks by their first address; addresses of two chunks never meet. */
    private static final TreeMap<Long, byte[]> CHUNKS = new TreeMap<>();
    private static long nextAddress = 16;

    @Implementation
    protected static synchronized long nativeAllocate(int size) {
        // Each chunk starts zero-filled and no address is handed out twice, unlike Fresco's native
        // malloc, whose memory starts unset and may be reused.
        long address = nextAddress;
        nextAddress += size + 16;
        CHUNKS.put(address, new byte[size]);
        return address;
    }

    @Implementation
    protected static synchronized void nativeFree(long address) {
        CHUNKS.remove(address);
    }

    @Implementation
    protected static void nativeCopyToByteArray(long from, byte[] array, int offset, int count) {
        Map.Entry<Long, byte[]> chunk = chunkAt(from);
        System.arraycopy(chunk.getValue(), (int) (from - chunk.getKey()), array, offset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long to, byte[] array, int offset, int count) {
        Map.Entry<Long, byte[]> chunk = chunkAt(to);
        System.arraycopy(array, offset, chunk.getValue(), (int) (to - chunk.getKey()), count);
    }

    @Implementation
    protected static void nativeMemcpy(long to, long from, int count) {
        Map.Entry<Long, byte[]> source = chunkAt(from);
        Map.Entry<Long, byte[]> target = chunkAt(to);
        System.arraycopy(source.getValue(), (int) (from - source.getKey()), target.getValue(),
                (int) (to - target.getKey()), count);
    }

    @Implementation
    protected static byte nativeReadByte(long from) {
        Map.Entry<Long, byte[]> chunk = chunkAt(from);
        return chunk.getValue()[(int) (from - chunk.getKey())];
    }

    private static synchronized Map.Entry<Long, byte[]> chunkAt(long address) {
        return CHUNKS.floorEntry(address);
    }
}
