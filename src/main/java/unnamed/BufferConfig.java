package unnamed;

/**
 * The BufferConfig class holds a source together with a buffer size, 512 by
 * default.
 */
public class BufferConfig {
	public RandomSource output;
	public int bufferSize;

	public BufferConfig(final RandomSource output) {
		this.output = output;
		// This default stays unless a caller overwrites the public field.
		this.bufferSize = 512;
	}
}
