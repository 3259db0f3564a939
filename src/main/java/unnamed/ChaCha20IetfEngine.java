/*
 * Builds the 16-word ChaCha20 state for the 96-bit-nonce form: the parent helper fills the
 * constants and key, word 12 holds the counter, and words 13 to 15 hold the nonce.
 */
package unnamed;

/**
 * ChaCha20 variant with a 96-bit nonce and a 32-bit block counter.
 */
public class ChaCha20IetfEngine extends ChaChaEngine {

    public ChaCha20IetfEngine(byte[] key, int rounds) {
        super(key, rounds);
    }

    @Override
    public int getNonceSize() {
        return 12;
    }

    @Override
    public int[] initState(int[] nonce, int counter) {
        // A 2-word nonce is rejected as a 64-bit nonce.
        if (nonce.length != 3) {
            throw new IllegalArgumentException(String.format("ChaCha20 uses 96-bit nonces, but got a %d-bit nonce", nonce.length * 32));
        }

        int[] state = new int[16];

        setSigmaAndKey(state, key);

        state[12] = counter;

        System.arraycopy(nonce, 0, state, 13, nonce.length);

        return state;
    }
}
