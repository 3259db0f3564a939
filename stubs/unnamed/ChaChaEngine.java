package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Stand-in for the bundled crypto library's ChaCha20 base: key setup, the 20 rounds and the keystream XOR (RFC 8439). */
public abstract class ChaChaEngine {
    public final int[] key;
    public final int initialCounter;

    public ChaChaEngine(byte[] key, int initialCounter) {
        if (key.length != 32) {
            throw new IllegalArgumentException("ChaCha20 needs a 256-bit key");
        }
        this.key = toInts(key);
        this.initialCounter = initialCounter;
    }

    public abstract int getNonceSize();

    public abstract int[] initState(int[] nonce, int counter);

    public static void setSigmaAndKey(int[] state, int[] key) {
        state[0] = 0x61707865;
        state[1] = 0x3320646e;
        state[2] = 0x79622d32;
        state[3] = 0x6b206574;
        System.arraycopy(key, 0, state, 4, 8);
    }

    /** Encrypts, or decrypts (the same XOR), from the initial block counter on. */
    public byte[] encrypt(byte[] nonce, byte[] input) {
        if (nonce.length != getNonceSize()) {
            throw new IllegalArgumentException("nonce of " + nonce.length + " bytes");
        }
        int[] n = toInts(nonce);
        byte[] out = new byte[input.length];
        for (int block = 0; block * 64 < input.length; block++) {
            int[] x = initState(n, initialCounter + block);
            int[] s = x.clone();
            for (int i = 0; i < 10; i++) {
                quarterRound(s, 0, 4, 8, 12);
                quarterRound(s, 1, 5, 9, 13);
                quarterRound(s, 2, 6, 10, 14);
                quarterRound(s, 3, 7, 11, 15);
                quarterRound(s, 0, 5, 10, 15);
                quarterRound(s, 1, 6, 11, 12);
                quarterRound(s, 2, 7, 8, 13);
                quarterRound(s, 3, 4, 9, 14);
            }
            for (int i = 0; i < 64 && block * 64 + i < input.length; i++) {
                int word = s[i / 4] + x[i / 4];
                out[block * 64 + i] = (byte) (input[block * 64 + i] ^ (word >>> (8 * (i % 4))));
            }
        }
        return out;
    }

    static void quarterRound(int[] s, int a, int b, int c, int d) {
        s[a] += s[b];
        s[d] = Integer.rotateLeft(s[d] ^ s[a], 16);
        s[c] += s[d];
        s[b] = Integer.rotateLeft(s[b] ^ s[c], 12);
        s[a] += s[b];
        s[d] = Integer.rotateLeft(s[d] ^ s[a], 8);
        s[c] += s[d];
        s[b] = Integer.rotateLeft(s[b] ^ s[c], 7);
    }

    static int[] toInts(byte[] bytes) {
        int[] ints = new int[bytes.length / 4];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(ints);
        return ints;
    }
}
