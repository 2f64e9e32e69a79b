package fennebex.util;

/**
 * How a list of commands is run: one after another on this machine, in parallel on this machine,
 * or as grid engine jobs, the numbered grid types reserving that many slots per job.
 */
public enum BatchType {
	LOCAL_SEQUENTIAL(0),
	LOCAL_PARALLEL_MAKE(0),
	GRID_ENGINE(1),
	GRID_ENGINE_2(2),
	GRID_ENGINE_3(3),
	GRID_ENGINE_4(4),
	GRID_ENGINE_6(6),
	GRID_ENGINE_8(8);

	private final int slots;

	private BatchType(int slots) {
		this.slots = slots;
	}

	/**
	 * Slots reserved per grid job; 0 for the local types.
	 */
	public int getSlots() {
		return slots;
	}

	public boolean isGrid() {
		return slots > 0;
	}

	/**
	 * The grid type reserving numSlots slots per job (1, 2, 3, 4, 6 or 8). Any other count throws.
	 */
	public static BatchType getSlotsType(int numSlots) {
		for (BatchType type : values()) {
			if (type.isGrid() && type.slots == numSlots)
				return type;
		}
		throw new RuntimeException("ERROR! No grid engine batch type for " + numSlots
				+ " slots per job! Valid values are 1, 2, 3, 4, 6, 8.");
	}
}
