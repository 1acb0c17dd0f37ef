package app.crypto.core.digest;

import app.crypto.engine.Sm3Digest;

/**
 * The digest of the PIN hashes: SM3.
 */
public class HashDigest extends Sm3Digest {
}
